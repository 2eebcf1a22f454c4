package com.sytalix.android.ta00030;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
