/*
 * Passes a tag and a message straight to android.util.Log at debug, info or error level.
 */
package com.lanmerix.lib;

import android.util.Log;

public class ecLogUtil {
	public static void ecLogDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void ecLogInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void ecLogError(String tag, String message) {
		Log.e(tag, message);
	}
}
