/*
 * Gates android.util.Log behind one static switch shared by every caller: the d, i, e and v
 * methods pass through to Log only while setLogging(true) is in effect, and otherwise return -1.
 */
package com.zalralin.cordova.util;

import android.util.Log;

public class Logger {

	/**
	 * Starts false by Java default, so nothing goes through these methods until setLogging(true)
	 * is called.
	 */
	static boolean enableLogging;
	
	public static void setLogging(boolean enableLogging) {
		Logger.enableLogging  = enableLogging;
	}

	public static int d(String tag, String msg) {
		if (!enableLogging)
			return -1;
		return Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		if (!enableLogging)
			return -1;
		return Log.i(tag, msg);
	}

	public static int e(String tag, String msg) {
		if (!enableLogging)
			return -1;
		return Log.e(tag, msg);
	}

	public static int v(String tag, String msg) {
		if (!enableLogging)
			return -1;
		return Log.v(tag, msg);

	}

	public static void e(String tag, String msg, Exception e) {
		Log.e(tag,msg, e);
	}

}
