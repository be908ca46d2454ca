/*
 * Thin wrappers over android.util.Log that tag every message with "atlas", the same string as
 * Common.APP_TAG.
 */
package jp.qualevel.anywherescannerfree.util;

import android.util.Log;

public class Logger {
	
	private static final String TAG = "atlas";
	
	public static void d(String message) {
		
		Log.d(TAG, message);
	}

	public static void i(String message) {
		
		Log.i(TAG, message);
	}

	public static void w(String message) {
		
		Log.w(TAG, message);
	}
	
	public static void e(String message) {
		
		Log.e(TAG, message);
	}
}
