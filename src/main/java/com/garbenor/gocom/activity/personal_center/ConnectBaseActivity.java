/*
 * Base activity that overlays a connection-status banner on the window while the IM connection is
 * down. onCreate registers for connection-interrupt, login and login-start events. If not
 * connected, it adds the banner in its connecting state and pushes a login event. onEventRunEnd
 * then switches the banner between its connecting and normal child views, or removes it once login
 * succeeds. onDestroy unregisters the listeners and removes any banner still held. Screen tracking
 * is started with Appsee on create and on each resume.
 */
package com.garbenor.gocom.activity.personal_center;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.appsee.Appsee;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

public class ConnectBaseActivity extends FragmentActivity implements EventManager.OnEventListener{
	
	protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();

	/**
	 * mViewPromptConnection is non-null exactly while a banner has been created; the two child
	 * views are looked up inside it and are only touched when it exists.
	 */
	private View mViewPromptConnection,mViewConnecting,mViewNormal;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Appsee.start("YOUR_APPSEE_API_KEY");
		Appsee.startScreen(GCApplication.getInstance().getClassName(this));
		mEventManager.addEventListener(EventCode.IM_ConnectionInterrupt, this, false);
		mEventManager.addEventListener(EventCode.IM_Login, this, false);
		mEventManager.addEventListener(EventCode.IM_LoginStart, this, false);
		if(!GCApplication.isIMConnectionSuccess()) {
			addConnectionPromptView();
			mEventManager.pushEvent(EventCode.IM_Login, 0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Appsee.startScreen(GCApplication.getInstance().getClassName(this));
	}
	
	private void addConnectionPromptView(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		mViewPromptConnection = LayoutInflater.from(this).inflate(R.layout.prompt_connection, null);
		mViewConnecting = mViewPromptConnection.findViewById(R.id.viewConnecting);
		mViewNormal = mViewPromptConnection.findViewById(R.id.viewNormal);
		mViewConnecting.setVisibility(View.VISIBLE);
		mViewNormal.setVisibility(View.GONE);
		// Uses an application window that is neither focusable nor touch-modal, so touches outside
		// the banner reach the activity beneath. It spans the full width, sits at the top and is
		// offset 50dp down.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION,LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
		lp.y = SystemUtils.dipToPixel(this, 50);
		lp.gravity = Gravity.TOP;
		// Skipped for a finishing activity, so no window is added to one being torn down; the view
		// then stays created but unattached.
		if (!isFinishing()) {
			wm.addView(mViewPromptConnection, lp);
		}
		
	}
	private void removeConnectionPromptView(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The view may never have been attached if the add was skipped, so removal happens only
		// when it has a parent.
		if (mViewPromptConnection.getParent() != null) {
			wm.removeView(mViewPromptConnection);
		}
		// Clearing the reference lets a later interrupt or login-start event create a fresh
		// banner.
		mViewPromptConnection = null;
	}
	private void removeAllListener(){
		mEventManager.removeEventListener(EventCode.IM_ConnectionInterrupt, this);
		mEventManager.removeEventListener(EventCode.IM_Login, this);
		mEventManager.removeEventListener(EventCode.IM_LoginStart, this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeAllListener();
		if (mViewPromptConnection != null) {
			removeConnectionPromptView();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		// When login ends, success removes the banner. Failure keeps it but switches from the
		// connecting view to the normal view.
		if(code==EventCode.IM_Login) {
			if (GCApplication.isIMConnectionSuccess()) {
				if (mViewPromptConnection != null) {
					removeConnectionPromptView();
				}
			} else {
				if (mViewPromptConnection != null) {
					mViewConnecting.setVisibility(View.GONE);
					mViewNormal.setVisibility(View.VISIBLE);
				}
			}
		}else if (code==EventCode.IM_ConnectionInterrupt) {
			// If there is no banner, a new one appears in its connecting state. If one already
			// exists, it switches to the normal view.
			if(mViewPromptConnection==null) {
				addConnectionPromptView();
			} else {
				mViewConnecting.setVisibility(View.GONE);
				mViewNormal.setVisibility(View.VISIBLE);
			}
		}else if (code==EventCode.IM_LoginStart) {
			if(mViewPromptConnection==null) {
				addConnectionPromptView();
			}
			// Forces the connecting state even when the banner already existed and was showing the
			// normal view.
			mViewConnecting.setVisibility(View.VISIBLE);
			mViewNormal.setVisibility(View.GONE);
		}
	}

}
