/*
 * Holds fully qualified custom permission names as String constants in the nested permission
 * class, one per declared permission.
 */
package com.sytalix.android.ta00030;

public final class Manifest {
    public static final class permission {
        /**
         * GCMプッシュ用パーミッション
         */
        public static final String C2D_MESSAGE="com.sytalix.android.ta00030.permission.C2D_MESSAGE";
        /**
         * Map用パーミッション
         */
        public static final String MAPS_RECEIVE="com.sytalix.android.ta00030.permission.MAPS_RECEIVE";
    }
}
