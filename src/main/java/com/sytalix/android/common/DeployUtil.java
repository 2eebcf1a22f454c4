/*
 * Writes a debug log line only when the running app was built debuggable, by testing the
 * FLAG_DEBUGGABLE bit of its application flags.
 */
package com.sytalix.android.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * デバッグ用ログ出力
 */
public class DeployUtil {

	/**
	 * デバッグ可能なビルドの場合のみAPIのURLをログに出力する
	 */
	public static void debugLog(Context context, String tag, String url) {
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Log.d(tag, url);
		}
	}
}
