package com.ixmerix.util;

import android.util.Log;

/**
 * Debug log of the group-send pages.
 */
public class Share {

	private static final String TAG = "Share";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
