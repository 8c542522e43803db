/*
 * Abstract FragmentActivity base that sets up the window and Appsee screen tracking when created,
 * then runs three subclass hooks in a fixed order: setContentAndFindViews, setScene,
 * setLogicProcess. onResume reports the screen to Appsee again, so a return to the activity is
 * also tracked. findView gives subclasses a typed view lookup that needs no cast at the call site.
 */
package com.garbenor.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.appsee.Appsee;
import com.garbenor.gocom.GCApplication;
import com.garbenor.utils.SystemUtils;

/**
 * Activity基类( FragmentActivity )
 */
public abstract class BaseActivityRevision extends FragmentActivity {

    // ================================================================================================================
    //
    // METHOD
    //
    // ================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before initBaseActivity runs. Android requires window
        // features to be requested before content is added, and the subclass sets its content view
        // only later, inside setContentAndFindViews.
        super.onCreate(savedInstanceState);
        //直接调用父类的requestWindowFeature
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SystemUtils.setStatusBar(this);  //设置状态栏和最近任务列表
        Appsee.start("YOUR_APPSEE_API_KEY");
        Appsee.startScreen(GCApplication.getInstance().getClassName(this));
        initBaseActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, so Appsee gets the screen name again and
        // not only at creation.
        Appsee.startScreen(GCApplication.getInstance().getClassName(this));
    }

    private void initBaseActivity() {
        // Views are set up first because setScene and setLogicProcess usually work with the views
        // found here.
        setContentAndFindViews();
        setScene();
        setLogicProcess();
    }

    // ================================================================================================================
    //
    // ABSTRACT METHOD
    //
    // ================================================================================================================

    /**
     * 设置布局文件和组件
     */
    public abstract void setContentAndFindViews();

    /**
     * 设置场景
     */
    public abstract void setScene();

    /**
     * setting logic.for example listener  存放监听这种普适的操作
     */
    public abstract void setLogicProcess();

    // ================================================================================================================
    //
    // OTHER METHOD
    //
    // ================================================================================================================

    public final <E extends View> E findView(int id) {
        try {
            // The cast is unchecked because of generic erasure. E is decided by the caller's
            // target type, so a wrong type shows up as a ClassCastException where the result is
            // assigned.
            return (E) this.findViewById(id);
        } catch (ClassCastException ex) {

            throw ex;
        }
    }
}
