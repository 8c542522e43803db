/*
 * Wraps android.util.Log so that each debug, error, verbose, warning and info call is written only
 * while XApplication.mLogToggle is true; otherwise the call does nothing. Every level has a
 * one-argument form that logs under TAG "gocomlog" and a two-argument form that takes its own tag.
 */
package com.garbenor.utils;

import android.util.Log;

import com.garbenor.core.XApplication;

public class LogUtil {
	public static final String TAG = "gocomlog";
	public static void d(String msg) {
		if (XApplication.mLogToggle)
			Log.d(TAG, msg);
		return;
	}

	public static void d(String tagName, String msg) {
		if (XApplication.mLogToggle)
			Log.d(tagName, msg);
		return;
	}

	public static void e(String msg) {
		if (XApplication.mLogToggle)
			Log.e(TAG, msg);
		return;
	}

	public static void e(String tagName, String msg) {
		if (XApplication.mLogToggle)
			Log.e(tagName, msg);
		return;
	}

	public static void v(String msg) {
		if (XApplication.mLogToggle)
			Log.v(TAG, msg);
		return;
	}

	public static void v(String tagName, String msg) {
		if (XApplication.mLogToggle)
			Log.v(tagName, msg);
		return;
	}

	public static void w(String msg) {
		if (XApplication.mLogToggle)
			Log.w(TAG, msg);
		return;
	}

	public static void w(String tagName, String msg) {
		if (XApplication.mLogToggle)
			Log.w(tagName, msg);
		return;
	}

	public static void i(String msg) {
		if (XApplication.mLogToggle)
			Log.i(TAG, msg);
		return;
	}

	public static void i(String tagName, String msg) {
		if (XApplication.mLogToggle)
			Log.i(tagName, msg);
		return;
	}

}
