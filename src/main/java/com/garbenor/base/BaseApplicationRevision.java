/*
 * Application base that builds one delegate object by reflection at startup and forwards every
 * later lifecycle callback to it. onCreate stores the instance for getGlobalContext and starts
 * Fabric's AsyncTask when the GCApplication toggle is on. It then looks for the delegate class
 * under the meta-data key MainApplicationDelegate, or in a map filled through
 * registerApplicationDelegate, and constructs it with this Application. If no class is found or
 * construction fails, onCreate throws IllegalStateException. Each callback after that calls super
 * and then the delegate.
 */
package com.garbenor.base;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.garbenor.gocom.GCApplication;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.lang.reflect.Constructor;

/**
 * Application基类
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class BaseApplicationRevision extends Application {

    // ================================================================================================================
    //
    // PUBLIC FIELD
    //
    // ================================================================================================================
    /** the meta-data key naming the main application delegate class */
    public static final String KEY_MAIN_APPLICATION_DELEGATE = "MainApplicationDelegate";

    // ================================================================================================================
    //
    // PRIVATE FIELD
    //
    // ================================================================================================================

    private static BaseApplicationRevision sBaseApplication;
    /**
     * This is assigned once in onCreate. The other callbacks dereference it without a check,
     * because onCreate throws if it stays null.
     */
    private BaseApplicationDelegate mApplicationDelegate;
    /**
     * A fallback registry keyed by meta-data key, read only when the manifest has no value for
     * that key. A subclass must register its class before onCreate reaches the delegate lookup,
     * for example before calling super.onCreate().
     */
    private ArrayMap<String, Class< ? >> mApplicationDelegateClassMap = new ArrayMap<>();

    // ================================================================================================================
    //
    // STATIC METHODS
    //
    // ================================================================================================================

    public static BaseApplicationRevision getGlobalContext() {
        // This returns null until onCreate has run.
        return sBaseApplication;
    }


    // ================================================================================================================
    //
    // ON-OVERRIDE
    //
    // ================================================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // The static is set before the delegate is constructed, so the delegate constructor can
        // already reach the application through getGlobalContext.
        sBaseApplication = this;
        if(GCApplication.mFabricAndCrashHandlerToggle){
            AsyncTask.init();
        }
        mApplicationDelegate = onCreateApplicationDelegate();
        // Null covers all three cases: no class name in the manifest and none registered, a class
        // that cannot be loaded, and a reflective construction that failed.
        if (mApplicationDelegate == null) {
            throw new IllegalStateException("can not find application delegate meta data in the AndroidManifest.xml");
        } else {
            mApplicationDelegate.onCreate();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mApplicationDelegate.onTerminate();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mApplicationDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mApplicationDelegate.onLowMemory();
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // The trim level is passed to the delegate unchanged.
        mApplicationDelegate.onTrimMemory(level);
    }

    // ================================================================================================================
    //
    // METHODS
    //
    // ================================================================================================================

    protected void registerApplicationDelegate(String pApplicationDelegateClassName, Class< ? > pApplicationDelegateClass) {
        // Registering a second class under the same key replaces the first one.
        mApplicationDelegateClassMap.put(pApplicationDelegateClassName, pApplicationDelegateClass);
    }

    /**
     * Returns the {@link Configuration} supplied by the application delegate.
     */
    private Configuration onCreateConfiguration() {
        return mApplicationDelegate.getDB();
    }

    /**
     * Creates the main application delegate through its (Application) constructor.
     */
    private BaseApplicationDelegate onCreateApplicationDelegate() {
        Class< ? > activityClass = getApplicationDelegateClass(KEY_MAIN_APPLICATION_DELEGATE);
        if (activityClass == null) {
            return null;
        } else {
            try {
                // getConstructor finds only a public constructor with exactly one Application
                // parameter. The package-private constructor of DefaultApplicationDelegate is
                // therefore not enough, and the delegate class must declare a public one, as
                // MainApplicationDelegate does.
                Constructor< ? > cApplicationDelegate = activityClass.getConstructor(Application.class);
                // If the class does not implement BaseApplicationDelegate, the cast throws
                // ClassCastException. The catch below handles it like any other reflection
                // failure.
                return (BaseApplicationDelegate) cApplicationDelegate.newInstance(this);  //反射调用，生成一个applicationdelegate
            } catch (Exception e) {
                // Every failure becomes null here, which makes onCreate throw its
                // IllegalStateException.
                Exceptions.printStackTrace(e);
                return null;
            }
        }
    }

    public BaseApplicationDelegate getApplicationDelegate() {
        return mApplicationDelegate;
    }


    // ================================================================================================================
    //
    // PRIVATE METHODS   在AndroidManifest.xml中查找
    //
    // ================================================================================================================

    private Class< ? > getApplicationDelegateClass(String pApplicationDelegateNameKey) {
        Class< ? > applicationDelegateClass = null;
        // The default passed is null, so a missing meta-data entry comes back as an empty value
        // and leads to the map fallback.
        String applicationDelegateClassName = MetaDataResolver.resolveString(this, pApplicationDelegateNameKey, null);
        // A manifest value takes priority. Once it is non-empty, the registry is not consulted,
        // even if Class.forName fails.
        if(!TextUtils.isEmpty(applicationDelegateClassName)){
            try {
                // Class.forName needs a fully qualified name. On ClassNotFoundException the trace
                // is printed and null is returned.
                applicationDelegateClass = Class.forName(applicationDelegateClassName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            // This gives null when nothing was registered under the key.
            applicationDelegateClass = mApplicationDelegateClassMap.get(pApplicationDelegateNameKey);
        }
        return applicationDelegateClass;
    }
}
