/*
 * Checks a drawn unlock pattern against the one stored for the local user and routes the app by
 * the result. onCreate reads the stored pattern and the flow type, then builds a
 * GestureContentView around that pattern, which reports each attempt through checkedSuccess or
 * checkedFail. Success finishes this screen and opens the next one for the flow. Too many
 * failures, or the forget-password link, go through backToLogin, which logs out and wipes the
 * stored pattern.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.ShareActivity;
import com.garbenor.im.StatusBarManager;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.gesture.utils.AppManager;
import com.garbenor.view.gesture.weiget.GestureContentView;
import com.garbenor.view.gesture.weiget.GestureDrawline;
import com.garbenor.view.gesture.weiget.LockIndicator;

 public class GestureVerifyActivity extends GCBaseActivity {
	
	private LockIndicator mLockIndicator;
	private TextView mTextTip;
	private FrameLayout mGestureContainer;
	private GestureContentView mGestureContentView;
	private TextView mForgetPassword;
	/**
	 * Tries left in the unlock flows; each failed drawing takes one, and at zero checkedFail sends
	 * the user to login. The set, remove and reset flows ignore it.
	 */
	private int count = 3;
	
	// 手势密码
	private String gestureCode;
	// 验证类型
	private int mType;
	/**
	 * Static so other screens can see the user was sent back to login from here; only backToLogin
	 * sets it.
	 */
	public static boolean isBackToLogin = false;
	
	// SharedPreference
	public SharedPreferences sp = XApplication.getApplication()
				.getSharedPreferences("Gocom", Activity.MODE_PRIVATE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		addAndManageEventListener(EventCode.FINISH_TALKING);
		// 初始化控件及对象
		ObtainExtraData();
		// gestureCode must already be read, since setUpViews hands it to GestureContentView;
		// mTextTip is only assigned inside setUpViews, so the next two lines must follow it.
		setUpViews();
		mTextTip.setVisibility(View.VISIBLE);
		mTextTip.setText("请绘制解锁图案");
	}
	
	@Override
	public void onBackPressed(){
		// Back works only in the set, reset and remove flows; in the unlock flows it is swallowed,
		// so the pattern cannot be skipped.
		if (mType == InputPasswordActivity.TYPE_SET 
				|| mType == InputPasswordActivity.TYPE_RESET|| mType == InputPasswordActivity.TYPE_REMOVE){
			super.onBackPressed();
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.password_switch;
		ba.mAddBackButton = true;
	}
	
	private void ObtainExtraData(){
		Intent intent = getIntent();
		String gesturePsw = "gesturePsw"+GCApplication.getLocalUser();
		gestureCode = (String) SharedPreferenceManager.getSPValue("gesturePsw_encrypt"+GCApplication.getLocalUser(), gesturePsw, "");
		// The key is "mType", not the "type" extra InputPasswordActivity reads; a missing extra
		// gives 0, TYPE_AUTH.
		mType = intent.getIntExtra("mType", 0);
	}
	
	private void setUpViews() {
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
		// 获取忘记密码按钮，如需自定义显示效果去mForgetPassword的XML修改
		mForgetPassword = (TextView) findViewById(R.id.forgetpassword);
		// 设置手势解锁视图的忘记密码监听
		mForgetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backToLogin();
			}
		});

		// Passing true with the stored code makes the view judge each drawing itself and answer
		// through checkedSuccess or checkedFail.
		mGestureContentView = new GestureContentView(this, true, gestureCode,
				new GestureDrawline.GestureCallBack() {

					@Override
					public void onGestureCodeInput(String inputCode) {
						mLockIndicator.setPath(inputCode, true);
					}

					@Override
					public void checkedSuccess() {
						mGestureContentView.clearDrawlineState(0L);
						mTextTip.setVisibility(View.INVISIBLE);
						if (count > 0 || mType == InputPasswordActivity.TYPE_SET
								|| mType == InputPasswordActivity.TYPE_REMOVE|| mType == InputPasswordActivity.TYPE_RESET){
							mLockIndicator.setPath("", true);
							SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
							// Remove wipes the stored pattern, set goes on to draw a new one as
							// TYPE_RESET, splash and main open MainActivity, and share opens
							// ShareActivity; plain TYPE_AUTH opens nothing and only finishes.
							if (mType == InputPasswordActivity.TYPE_REMOVE){ // 取消手势
								SharedPreferenceManager.putSPValue("gesturePsw_encrypt"+GCApplication.getLocalUser(), "");
								ToastManager.getInstance(GestureVerifyActivity.this).show("手势密码取消");
							}else if (mType == InputPasswordActivity.TYPE_SET){
								InputPasswordActivity.launchForResult(GestureVerifyActivity.this, 0, InputPasswordActivity.TYPE_RESET);
							}else if (mType == InputPasswordActivity.TYPE_FromSplash || mType == InputPasswordActivity.TYPE_FromMain){
								MainActivity.launch(GestureVerifyActivity.this);
							}else if (mType == InputPasswordActivity.TYPE_FromShare){
								ShareActivity.launch(GestureVerifyActivity.this, true);
							}
							finish();
							// Also closes the activities registered with AppManager, as this one
							// was in onCreate.
							AppManager.getAppManager().finishAllActivity();
						}else {
							backToLogin();
						}
					}

					@Override
					public void checkedFail() {
						count --;
						// The wrong drawing stays on screen for 1.3 s before it is cleared.
						mGestureContentView.clearDrawlineState(1300L);
						// Edit flows show the error with no limit. Unlock flows count down:
						// starting from 3, the first miss shows 2 chances left, the second shows
						// 1, and the third brings count to 0 and logs out.
						if(mType == InputPasswordActivity.TYPE_SET || mType == InputPasswordActivity.TYPE_REMOVE || mType == InputPasswordActivity.TYPE_RESET){
							mTextTip.setVisibility(View.VISIBLE);
							mTextTip.setText(Html.fromHtml("<font color='#ff3153'>绘制密码错误</font>"));
							Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
							mTextTip.startAnimation(shakeAnimation);
						}
						else if (count > 0){
							mTextTip.setVisibility(View.VISIBLE);
							mTextTip.setText(Html.fromHtml("<font color='#ff3153'>绘制密码错误,您还有</font><font color='#ff3153'>"
									+ count + "</font><font color='#ff3153'>次机会</font>"));
							Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
							mTextTip.startAnimation(shakeAnimation);
						}else {
							backToLogin();
						}
					}
				});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
		// 初始化一个显示各个点的viewGroup
		mLockIndicator.setPath("", true);
	}

	public void backToLogin() {
		isBackToLogin = true;
		StatusBarManager.getInstance().clearStatusBar();
		// Ends any running talk session through the event registered in onCreate before logging
		// out.
		if (GCApplication.isLocalerTalkingPeriod()) {
			mEventManager.pushEvent(EventCode.FINISH_TALKING, "loginout");
		}
		GCApplication.loginOut();
		MainActivity.finishSource = 1;
		LoginActivity.launch(this);
		// Clearing the lock flag and the stored pattern means no gesture lock is left for the next
		// login.
		SharedPreferenceManager.putSPValue("getislocked"+GCApplication.getLocalUser(), false);
		SharedPreferenceManager.putSPValue("gesturePsw_encrypt"+GCApplication.getLocalUser(), "");
	}
}
