package com.garbenor.base;

import android.util.Log;

/**
 * Reports caught exceptions to the log.
 */
public class Exceptions {

	private static final String TAG = "Exceptions";

	public static void printStackTrace(Throwable t) {
		Log.e(TAG, Log.getStackTraceString(t));
	}
}
