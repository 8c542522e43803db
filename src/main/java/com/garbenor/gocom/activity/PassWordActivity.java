/*
 * Settings screen for the lock password stored under "lockpwd" in shared preferences. On open, the
 * switch shows whether a password exists and the "change" row is visible only then. Toggling the
 * switch launches InputPasswordActivity in mode 1 (on) or mode 2 (off) under one request code, and
 * tapping the row launches mode 1 under a separate code. Results for the switch's code flip the
 * row on success or restore the switch otherwise. Request codes are generated only when first
 * needed.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.view.SlideSwitchView;

public class PassWordActivity extends GCBaseActivity implements View.OnClickListener, SlideSwitchView.OnSwitchChangedListener {

	private int mRequestCodeChangePwd;
	
	private int mRequestCodeSetPwd;
	
	private SlideSwitchView mSlideSwitchViewPassLock = null;
	private View changeLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		initControl();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.password_switch;
		ba.mAddBackButton = true;
	}
	
	
	public static void launch(Activity activity){
		Intent it = new Intent(activity, PassWordActivity.class);
		// CLEAR_TOP brings an existing instance in the task forward by clearing the activities
		// above it.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
	
	private void initControl() {
		mSlideSwitchViewPassLock = (SlideSwitchView)findViewById(R.id.mSlideSwitchViewPassLock);
		
		changeLayout = findViewById(R.id.password_change);
		
		String lockPwd = SharedPreferenceManager.getSharedPreferences(this).getString("lockpwd", "");
		if(TextUtils.isEmpty(lockPwd)){
			mSlideSwitchViewPassLock.setChecked(false);
			changeLayout.setVisibility(View.GONE);
			
		}else{
			mSlideSwitchViewPassLock.setChecked(true);
			changeLayout.setVisibility(View.VISIBLE);
		}
		mSlideSwitchViewPassLock.setOnChangeListener(this);
		
		changeLayout.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == mRequestCodeSetPwd){
				// On success the row's visibility is flipped rather than re-reading "lockpwd": for
				// example, with the row hidden (no password) and the switch turned on, RESULT_OK
				// makes the row visible.
				if(changeLayout.getVisibility()==View.VISIBLE){
					changeLayout.setVisibility(View.GONE);
				}else{
					changeLayout.setVisibility(View.VISIBLE);
				}
			}
		}else{
			if(requestCode == mRequestCodeSetPwd){
				// reset the switch without triggering the listener
				mSlideSwitchViewPassLock.setOnChangeListener(null);
				// A cancelled or failed attempt sets the switch back to match the row, since a
				// visible row means a password exists.
				mSlideSwitchViewPassLock.setChecked(changeLayout.getVisibility()==View.VISIBLE);
				mSlideSwitchViewPassLock.setOnChangeListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == changeLayout.getId()){
			// A value of 0 means no code has been assigned yet; once generated, the code is kept
			// and reused for every later tap.
			if(mRequestCodeChangePwd == 0)
				mRequestCodeChangePwd = generateRequestCode();
			InputPasswordActivity.launchForResult(this, mRequestCodeChangePwd, 1);
		}
	}

	@Override
	public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
		if(isChecked){//设置密码
			if(mRequestCodeSetPwd == 0)
				mRequestCodeSetPwd = generateRequestCode();
			InputPasswordActivity.launchForResult(this, mRequestCodeSetPwd, 1);
		}else{
			if(mRequestCodeSetPwd == 0)
				mRequestCodeSetPwd = generateRequestCode();
			InputPasswordActivity.launchForResult(this, mRequestCodeSetPwd, 2);
		}
	}
	
	
	
}
