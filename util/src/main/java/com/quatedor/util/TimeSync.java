package com.quatedor.util;

/**
 * The device clock corrected by the error learned from servers' Date headers.
 */
public class TimeSync
{
	private static final String LOG_ID = "TimeSync";

	// server time minus device time, in ms
	private static long _error = 0;

	/**
	 * The device clock plus the learned error.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() + _error;
	}

	/**
	 * c0 and c2 are the device clock before and after the request; the server's time is taken to
	 * fall half way between them. A Date header only has whole seconds, so an error under a second
	 * counts as none.
	 */
	public static synchronized void adjustError(long c0, long serverTime, long c2) {
		long e = serverTime - (c0 + c2) / 2;
		_error = (Math.abs(e) < 1000) ? 0 : e;
		Log.i(LOG_ID, "adjustError(): error = " + _error);
	}

	/**
	 * The current error in ms.
	 */
	public static long error() {
		return _error;
	}
}
