/*
 * Records a new unlock pattern, or hands off to GestureVerifyActivity when one is already stored.
 * onCreate reads the local user's stored pattern and, unless the type is set or reset, forwards
 * the type to the verify screen and finishes. Otherwise the user draws twice inside a
 * GestureContentView. onGestureCodeInput length-checks and keeps the first drawing, then compares
 * the second against it before saving. The static launch helpers let other screens enter with a
 * flow type.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.ShareActivity;
import com.garbenor.gocom.activity.lightapp_center.AppCenterViewsActivity;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.gesture.utils.AppManager;
import com.garbenor.view.gesture.weiget.GestureContentView;
import com.garbenor.view.gesture.weiget.GestureDrawline;
import com.garbenor.view.gesture.weiget.LockIndicator;

public class InputPasswordActivity extends GCBaseActivity {
	
	private LockIndicator mLockIndicator;
	private TextView mTextTip;
	private FrameLayout mGestureContainer;
	private GestureContentView mGestureContentView;
	
	/**
	 * Flow types passed in the "type" extra and forwarded to GestureVerifyActivity as "mType";
	 * TYPE_AUTH is also what a missing extra yields.
	 */
	public static final int TYPE_AUTH = 0;
	public static final int TYPE_SET = 1;
	public static final int TYPE_REMOVE = 2;
	public static final int TYPE_RESET = 3;
	public static final int TYPE_FromSplash = 4;
	public static final int TYPE_FromShare = 5;
	public static final int TYPE_FromMain = 6;
	
	// 第一次输入
	private boolean mIsFirstInput = true;
	// 用户首次输入的密码
	private String mFirstPassword = null;
	private int mType;
	// SharedPreference
	public SharedPreferences sp = XApplication.getApplication()
				.getSharedPreferences("Gocom", Activity.MODE_PRIVATE);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already sees it during its own onCreate.
		mCheckProcessInfo = false;
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		String gesturePsw =  "gesturePsw"+GCApplication.getLocalUser();
		gesturePsw = (String) SharedPreferenceManager.getSPValue("gesturePsw_encrypt"+GCApplication.getLocalUser(), gesturePsw, "");
		mType = getIntent().getIntExtra("type", 0);
		// Set and reset always record a new pattern; any other type with a stored pattern goes to
		// the verify screen. finish() does not end onCreate, so setUpViews below still runs.
		if (!TextUtils.isEmpty(gesturePsw)
				&& mType != InputPasswordActivity.TYPE_SET
				&& mType != InputPasswordActivity.TYPE_RESET) {//有手势图案
			Intent intent = new Intent(this,GestureVerifyActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("gesturePsw", gesturePsw);
			intent.putExtra("mType", mType);
            startActivity(intent);
            finish();
        }
		// 初始化控件及对象
		setUpViews();

	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.password_gesture;
		ba.mAddBackButton = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mType = TYPE_AUTH;
		// Static flags read by other screens are reset to false whenever this screen is destroyed.
		GCBaseActivity.isClicked = false;
		AppCenterViewsActivity.isClicked = false;
		ShareActivity.mFromShare = false;
	}

	@Override
	public void onBackPressed(){
		if (mType == TYPE_SET 
				|| mType == TYPE_RESET|| mType == TYPE_REMOVE){
			super.onBackPressed();
		}
	}
	
	private void setUpViews() {
		mLockIndicator = (LockIndicator) findViewById(R.id.lock_indicator);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);

		// Unlike GestureVerifyActivity, this passes false and no stored code. The check callbacks
		// below stay empty, and both drawings are handled in onGestureCodeInput.
		mGestureContentView = new GestureContentView(this, false, "",
				new GestureDrawline.GestureCallBack() {

					@Override
					public void onGestureCodeInput(String inputCode) {

						if (mIsFirstInput) {
							// A too-short first drawing returns early, so mIsFirstInput stays true
							// and the next drawing counts as a first one again; for example a
							// 3-character code is rejected and a 4-character one is kept.
							if (!isInputPassValidate(inputCode)) {
								mTextTip.setText(Html.fromHtml("<font color='#ff3153'>最少连接4个点, 请重新输入</font>"));
								mGestureContentView.clearDrawlineState(0L);
								return;
							}
							mFirstPassword = inputCode;
							updateCodeList(inputCode);
							mGestureContentView.clearDrawlineState(0L);
							mTextTip.setText("请再一次绘制解锁图案");
						} else {
							// A mismatch leaves mIsFirstInput false, so the user retries the
							// second drawing against the same first one rather than starting over.
							if (inputCode.equals(mFirstPassword)) {
								ToastManager.getInstance(InputPasswordActivity.this).show("设置成功");
								// Saved under the same per-user key that onCreate and
								// GestureVerifyActivity read.
								SharedPreferenceManager.putSPValue("gesturePsw_encrypt"+GCApplication.getLocalUser(), inputCode);
								mGestureContentView.clearDrawlineState(0L);
								finish();
							} else {
								mTextTip.setText(Html.fromHtml("<font color='#ff3153'>与上一次绘制不一致，请重新绘制</font>"));
								// 左右移动动画
								Animation shakeAnimation = AnimationUtils
										.loadAnimation(InputPasswordActivity.this,
												R.anim.shake);
								mTextTip.startAnimation(shakeAnimation);
								// 保持绘制的线，1.5秒后清除
								mGestureContentView.clearDrawlineState(1500L);
							}
						}
						mIsFirstInput = false;
					}

					@Override
					public void checkedSuccess() {
					}

					@Override
					public void checkedFail() {
					}
				});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView(mGestureContainer);
		updateCodeList("");
	}

	private void updateCodeList(String inputCode) {
		// 更新选择的图案
		mLockIndicator.setPath(inputCode,false);
	}

	/**
	 * 检查用户输入的手势密码格式是否合法
	 * @param inputPassword
	 * @return 合法true,不合法false
	 */
	private boolean isInputPassValidate(String inputPassword) {
		// Null, empty or any code under 4 characters is rejected.
		if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
			return false;
		}
		return true;
	}

	public static void launch(Activity activity,int type) {
		Intent intent = new Intent(activity, InputPasswordActivity.class);
		intent.putExtra("type", type);
		// SINGLE_TOP reuses an instance already at the top instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
	
	public static void launchForResult(Activity activity,int requestCode,int type){
		Intent intent = new Intent(activity, InputPasswordActivity.class);
		intent.putExtra("type", type);
		// CLEAR_TOP brings back an existing instance and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, requestCode);
	}

}
