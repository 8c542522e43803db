/*
 * Keeps process-wide state about app updates: download, cancel and success flags, a force-update
 * value, an is-new flag and the installed version name. One instance is created lazily through
 * getVersionManager and shared. Its fields are plain values that any caller holding the instance
 * reads or writes.
 */
package com.garbenor.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionManager {

    public void setDownloadcancel(boolean downloadcancel) {
        download_cancel=downloadcancel;
    }
    public boolean getDownloadcancel(){
        return download_cancel;
    }

    public boolean isIsdownloading() {
        return isdownloading;
    }

    public void setIsdownloading(boolean isdownloading) {
        this.isdownloading = isdownloading;
    }

    public void setIssuccess(boolean issuccess) {
        this.isSuccess = issuccess;
    }
    public boolean getIssuccess(){
        return isSuccess;
    }

    private boolean isdownloading=false;
    private int forceupdate=0;
    private boolean isSuccess = false;//是否下载成功
    /*单例模式****************************/
    public static volatile VersionManager versionManager=null;
    private String now_version;
    private boolean download_cancel=false;
    /**
     * Double-checked locking: the volatile field lets the unsynchronised first check see a fully
     * built instance, and the lock makes sure only one is created when threads race.
     */
    public static VersionManager getVersionManager() {
        if (versionManager == null) {
            synchronized (VersionManager.class) {
                if (versionManager == null) {
                    versionManager = new VersionManager();
                }
            }
        }
        return versionManager;
    }
    public int getForceupdate() {
        return forceupdate;
    }

    public void setForceupdate(int forceupdate) {
        this.forceupdate = forceupdate;
    }

    public String getNow_version(){
        // The version name is read once from PackageManager and cached. If the lookup fails it
        // stays null and the next call tries again. A value given to setNow_version replaces the
        // cache, and while it is non-null no lookup runs.
        if (now_version==null){
            //当前应用的版本号信息
            PackageManager packageManager = XApplication.getApplication().getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(XApplication.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS);
                now_version=packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return now_version;
    }

    public void setNow_version(String now_version) {
        this.now_version = now_version;
    }

    private boolean isNew=false;
    //当前是否已经更新了
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    @SuppressLint("Instantiatable")
    public class LanguageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Intent.ACTION_LOCALE_CHANGED".equals(intent.getAction())) {
            }
        }
    }

}
