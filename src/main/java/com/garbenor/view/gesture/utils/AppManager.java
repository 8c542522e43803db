package com.garbenor.view.gesture.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the gesture-lock screens so that all of them can be closed at once after a successful
 * check.
 */
public class AppManager {

	private static AppManager sInstance;

	private List<Activity> mListActivity = new ArrayList<Activity>();

	public static AppManager getAppManager() {
		if (sInstance == null) {
			sInstance = new AppManager();
		}
		return sInstance;
	}

	public void addActivity(Activity activity) {
		mListActivity.add(activity);
	}

	/**
	 * Finishes every remembered activity that is not finishing yet and forgets them all.
	 */
	public void finishAllActivity() {
		for (Activity activity : mListActivity) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mListActivity.clear();
	}
}
