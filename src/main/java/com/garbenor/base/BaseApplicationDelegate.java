package com.garbenor.base;

import android.content.res.Configuration;

/**
 * What BaseApplicationRevision forwards its lifecycle to: the application's real start-up work
 * lives in a delegate named in the manifest's meta-data.
 */
public interface BaseApplicationDelegate {

	void onCreate();

	void onTerminate();

	void onConfigurationChanged(Configuration newConfig);

	void onLowMemory();

	void onTrimMemory(int level);

	Configuration getDB();

	void onInitializeCrashHandler();

	Object getController(Class< ? > pControllerClass);

	void setController(Class< ? > pControllerClass, Object pController);

	Object getService(Class< ? > pClass);

	Object getPreferenceStore(String pGroupName, int pMode);
}
