package com.quatedor.util;

/**
 * The app's logging front: every call goes to android.util.Log under the same tag.
 */
public class Log
{
	public static void i(String tag, String message) {
		android.util.Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, String.valueOf(message));
	}
}
