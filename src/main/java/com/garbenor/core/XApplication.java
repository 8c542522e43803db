package com.garbenor.core;

import android.os.Environment;
import android.util.DisplayMetrics;

import com.garbenor.base.BaseApplicationRevision;

/**
 * The application base that the rest of the code reaches statically: the instance, the screen size
 * and the log switch.
 */
public class XApplication extends BaseApplicationRevision {

	public static boolean mLogToggle = false;

	private static XApplication sApplication;

	public static XApplication getApplication() {
		return sApplication;
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private static DisplayMetrics getDisplayMetrics() {
		return sApplication.getResources().getDisplayMetrics();
	}

	public static boolean checkExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onCreate() {
		sApplication = this;
		super.onCreate();
	}
}
