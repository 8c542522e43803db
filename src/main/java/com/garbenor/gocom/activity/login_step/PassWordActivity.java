/*
 * Screen with a slide switch that turns a per-user gesture lock on or off, plus a row for changing
 * the gesture. initControl derives the switch state and the visibility of the change row and
 * divider from the gesture password stored for the current local user; an empty value means off.
 * Turning the switch on, or tapping the change row, opens InputPasswordActivity for a result.
 * Turning the switch off clears the stored password and the lock flag. Every result ends with
 * initControl re-reading storage, so the screen follows what was saved.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.SlideSwitch;

/**
 * 手势设置
 */

public class PassWordActivity extends GCBaseActivity implements View.OnClickListener,SlideSwitch.SlideListener{
	private SlideSwitch mSlideSwitchViewPassLock = null;
	private View changeLayout = null;
	
	/**
	 * Both request codes are 0 until generateRequestCode creates them on first use; they are then
	 * reused, which lets onActivityResult tell the set launch from the change launch.
	 */
	private int mRequestCodeSetPwd;
	private int mRequestCodeChangePwd;
	private View line;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlideSwitchViewPassLock = (SlideSwitch)findViewById(R.id.mSlideSwitchViewPassLock);
		changeLayout = findViewById(R.id.password_change);
		line=findViewById(R.id.line);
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
		Intent intent = new Intent(activity,PassWordActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	private void initControl() {
		// The preference name and the key both include the local user, so each account keeps its
		// own gesture password.
		String key = "gesturePsw" + GCApplication.getLocalUser();
		String lockPwd = (String) SharedPreferenceManager.getSPValue("gesturePsw_encrypt" + GCApplication.getLocalUser(), key, "");
		if (TextUtils.isEmpty(lockPwd)) {
			mSlideSwitchViewPassLock.setChecked(false);
			changeLayout.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		} else {
			mSlideSwitchViewPassLock.setChecked(true);
			changeLayout.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}
		mSlideSwitchViewPassLock.setSlideListener(this);
		changeLayout.setOnClickListener(this);
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful set result toggles the change row and divider; a cancelled or failed set
		// result forces the switch back off. The final initControl call then re-syncs both with
		// the stored password.
		if(resultCode == RESULT_OK){
			if (requestCode == mRequestCodeSetPwd) {
				if (changeLayout.getVisibility()==View.VISIBLE){
					changeLayout.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
				}else{
					changeLayout.setVisibility(View.VISIBLE);
					line.setVisibility(View.VISIBLE);
				}
			}}else {
				if (requestCode == mRequestCodeSetPwd) {
					mSlideSwitchViewPassLock.setChecked(false);
					mSlideSwitchViewPassLock.setSlideListener(this);
				}
			}
		initControl();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_change:
			if (mRequestCodeChangePwd==0) {
				mRequestCodeChangePwd = generateRequestCode();
			}
			InputPasswordActivity.launchForResult(this, mRequestCodeChangePwd,InputPasswordActivity.TYPE_SET);
			break;
		default:
			break;
		}
	}
	@Override
	public void open(SlideSwitch switchView) {
		if (mRequestCodeSetPwd==0) {
			mRequestCodeSetPwd = generateRequestCode();
		}
		InputPasswordActivity.launchForResult(this, mRequestCodeSetPwd,InputPasswordActivity.TYPE_SET);
	}
	@Override
	public void close(SlideSwitch switchView) {
		// Clearing the stored gesture and the per-user lock flag makes the following initControl
		// turn the switch off and hide the change row.
		SharedPreferenceManager.putSPValue("gesturePsw_encrypt"+GCApplication.getLocalUser(), "");
		SharedPreferenceManager.putSPValue("getislocked" + GCApplication.getLocalUser(), false);
		initControl();
		ToastManager.getInstance(this).show(R.string.gesture_password_cancellation);	
	}

}
