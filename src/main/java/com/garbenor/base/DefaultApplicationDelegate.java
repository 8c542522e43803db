/*
 * No-op implementation of BaseApplicationDelegate. Every lifecycle callback does nothing and every
 * lookup returns null; the only state kept is the Application passed to the constructor.
 * Subclasses override only the hooks they need and reach the application through mApplication or
 * getApplication.
 */
package com.garbenor.base;

import android.app.Application;
import android.content.res.Configuration;

public class DefaultApplicationDelegate implements BaseApplicationDelegate {

    // ================================================================================================================
    //
    // PROTECTED FIELD
    //
    // ================================================================================================================

    protected Application mApplication;


    // ================================================================================================================
    //
    // CONSTRUCTOR
    //
    // ================================================================================================================

    DefaultApplicationDelegate(Application pApplication) {
        // The constructor is package-private, so subclasses must sit in this package.
        // BaseApplicationRevision's reflective getConstructor also cannot use it, so a subclass it
        // creates must declare its own public constructor.
        mApplication = pApplication;
    }

    // ================================================================================================================
    //
    // METHODS
    //
    // ================================================================================================================

    @Override
    public void onCreate() {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(final int level) {
    }

    @Override
    public Configuration getDB() {
        // Null is returned unless a subclass overrides this, so callers must accept the absence of
        // a Configuration.
        return null;
    }

    @Override
    public void onInitializeCrashHandler() {

    }

    @Override
    public Object getController(Class< ? > pControllerClass) {
        // Null here means no controller, and stays that way: setController below drops what it is
        // given.
        return null;
    }

    @Override
    public void setController(Class< ? > pControllerClass, Object pController) {
    }

    @Override
    public Object getService(Class< ? > pClass) {
        // Lookups for services and preference stores all return null in this base class.
        return null;
    }

    @Override
    public Object getPreferenceStore(String pGroupName, int pMode) {
        return null;
    }

    public Application getApplication() {
        return mApplication;
    }
}
