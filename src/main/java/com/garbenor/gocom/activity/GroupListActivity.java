/*
 * Shows the group list inside the container of the AddressBooksNewActivity host, taking the list
 * behaviour from GroupListBaseActivity. It adds a create-group button to the title bar. Back
 * navigation, progress dialogs and the overlay indicator all use the static
 * AddressBooksNewActivity.group host as their context and window owner, not this activity. Back
 * swaps the container's content for AddressBooksActivity, started through the host's
 * LocalActivityManager.
 */
package com.garbenor.gocom.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.utils.SystemUtils;

public class GroupListActivity extends GroupListBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addImageButtonInTitleRight(R.drawable.selector_creategrp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.group;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		// Starts group creation with a null second argument.
		CreateGroupFromActivity.launch(this,null);
	}
	@Override
	protected ListView addNewListViewWithAdapter(OrgListAdapter adapter) {
		// Each nested list pushed onto the screen makes the back button visible;
		// onWillBackFirstList sets its text to back_null.
		mButtonBack.setVisibility(View.VISIBLE);
		return super.addNewListViewWithAdapter(adapter);
	}

	@Override
	protected void onWillBackFirstList() {
		setBackButtonText(R.string.back_null);
	}

	@Override
	protected View addImageButtonInTitleRight(int imageResourceId) {
		ImageButton ibNew = new ImageButton(this);
		ibNew.setBackgroundColor(0);
		ibNew.setImageResource(imageResourceId);
		// The 60 left padding is in raw pixels, not converted from dip, and it widens the button's
		// clickable area to the left.
		ibNew.setPadding(60, 0, 0, 0);

		int margin = SystemUtils.dipToPixel(this, 14);
		addViewInTitleRight(ibNew, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				margin,SystemUtils.dipToPixel(this, 2));
		return ibNew;
	}
	
	@Override
	public void onBackPressed() {
		// The container is cleared first so that only the address-book view remains.
		// FLAG_ACTIVITY_CLEAR_TOP and the fixed id "AddressBooksActivity" let the host's
		// LocalActivityManager reuse that child.
		AddressBooksNewActivity.container.removeAllViews();
		Intent intent = new Intent(this, AddressBooksActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window w = AddressBooksNewActivity.group.getLocalActivityManager().startActivity("AddressBooksActivity", intent);
		View view = w.getDecorView();
		AddressBooksNewActivity.container.addView(view);
	}
	
	@Override
	protected void showProgressDialog(String strTitle, String strMessage) {
		// A dialog is created only when none exists, so repeated calls keep the first title and
		// message. It is indeterminate and can't be cancelled by the user.
		if(mProgressDialog == null){
			mProgressDialog = ProgressDialog.show(AddressBooksNewActivity.group, strTitle, strMessage,true,false);
		}
	}
	
	@Override
	protected void dismissProgressDialog() {
		// Errors from dismiss are ignored, and the field is cleared either way, so the next show
		// builds a new dialog.
		try{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
		}catch (Exception e) {
		}
		mProgressDialog = null;
	}

	 
	@Override
	protected void showXProgressDialog() {
		// Adds a 60dp square of semi-transparent black with a centered 50dp spinner as a separate
		// window. FLAG_NOT_TOUCH_MODAL lets touches outside the square reach the window behind.
		// The showing flag is set only after addView succeeds, so a failed add leaves the state
		// "not showing".
		if(mIsXProgressDialogShowing == false)
		{
			try {
				FrameLayout layout = new FrameLayout(AddressBooksNewActivity.group);
				layout.setBackgroundColor(0x90000000);
				ProgressBar pb = new ProgressBar(AddressBooksNewActivity.group);
				pb.setIndeterminate(true);
				int pbSize = SystemUtils.dipToPixel(AddressBooksNewActivity.group, 50);
				FrameLayout.LayoutParams lpPb = new FrameLayout.LayoutParams(pbSize, pbSize);
				lpPb.gravity = Gravity.CENTER;
				layout.addView(pb,lpPb);
				
				int size = SystemUtils.dipToPixel(AddressBooksNewActivity.group, 60);
				WindowManager windowManager = (WindowManager)AddressBooksNewActivity.group.getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						size, size, 
						WindowManager.LayoutParams.TYPE_APPLICATION, 
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.RGBA_8888);
				lp.gravity = Gravity.CENTER;
				windowManager.addView(layout,lp);
				mViewXProgressDialog = layout;
				mIsXProgressDialogShowing = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void dismissXProgressDialog() {
		// The flag guard turns a second dismiss into a no-op, and the view is removed through the
		// same host window manager that added it.
		if(mIsXProgressDialogShowing)
		{
			WindowManager windowManager = (WindowManager)AddressBooksNewActivity.group.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(mViewXProgressDialog);
			mViewXProgressDialog = null;
			mIsXProgressDialogShowing = false;
		}
	}
	
}
