/*
 * Password change screen with fields for the old password, the new one and the new one repeated.
 * Each field has a clear icon that shows only while that field has focus and text. The confirm
 * layout requires all three fields to be non-empty and the two new entries to match. It then
 * pushes Chang_PWD with the new password first and the old one second, hashed with MD5 when the
 * config's password type is "md5" and sent as typed when the type is null. The answer arrives as
 * Result_Chang_PWD. On "ok" the new password is stored and the screen closes; otherwise a dialog
 * reports the old password as wrong.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.base.baseviews.SelfDialog;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.GoComToast;

public class ChangPasswordActivity extends GCBaseActivity implements
		View.OnClickListener, TextWatcher{
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.chang_paw;
		ba.mAddBackButton = true;
	}

	EditText old_Edit, new_Edit, re_new_Edit;
	ImageView old_Clear, new_Clear, re_new_Clear;
	RelativeLayout sure;
	/**
	 * Built in init. It is shown before the match check and dismissed on a mismatch or when
	 * Result_Chang_PWD arrives.
	 */
	ProgressDialog progressDialog;
	private TextView pwdOkText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();

		addAndManageEventListener(EventCode.Result_Chang_PWD);
	}

	public static void launch(Activity activity) {
		Intent it = new Intent(activity,ChangPasswordActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
	/**
	 * Holds the most recent dialog so its yes listener can dismiss it; each setDialog call
	 * replaces it with a new instance.
	 */
	private SelfDialog selfDialog;
	@Override
	public void onClick(View arg0) {
		// The emptiness checks trim whitespace, so a field holding only spaces makes the click do
		// nothing, with no message. The equality check at the match step is not trimmed, so "abc "
		// and "abc" count as different.
		if (arg0 == sure) {
			if(TextUtils.isEmpty(old_Edit.getText().toString().trim())
					||TextUtils.isEmpty(new_Edit.getText().toString().trim())
					|| TextUtils.isEmpty(re_new_Edit.getText().toString().trim())) {
				return;
			}
			progressDialog.show();
			if(new_Edit.getText().toString().equals(re_new_Edit.getText().toString())){
				if(GCApplication.getGoComIMConfig().getmPwdType()==null){

					// Event parameters are ordered new password first, old password second, in
					// both the plain and the MD5 branch.
					AndroidEventManager.getInstance().pushEvent(
							EventCode.Chang_PWD,
							re_new_Edit.getText().toString(),
							old_Edit.getText().toString());

				}else if (GCApplication.getGoComIMConfig().getmPwdType().equals("md5")) {

					AndroidEventManager.getInstance().pushEvent(
							EventCode.Chang_PWD,
							Encrypter.encryptByMD5(re_new_Edit.getText().toString()),
							Encrypter.encryptByMD5((old_Edit.getText().toString())));

				}
			}else{
				// A mismatch shows a dialog saying the two new entries differ and takes down the
				// progress dialog that was just shown.
				setDialog("你两次输入的新密码不一样");
				progressDialog.dismiss();
			}
		} else if (arg0 == old_Clear) {
			old_Edit.setText(null);
		} else if (arg0 == new_Clear) {
			new_Edit.setText(null);
		} else if (arg0 == re_new_Clear) {
			re_new_Edit.setText(null);
		}
	}


	private void setDialog(String content){
		selfDialog = new SelfDialog(ChangPasswordActivity.this);
		selfDialog.setMessage(content);
		selfDialog.setYesOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				selfDialog.dismiss();
			}
		});
		selfDialog.show();

	}

	/**
	 * The result event carries the status string at index 0 and a reason string at index 1; only
	 * "ok" at index 0 counts as success.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(EventCode.Result_Chang_PWD == code){
			String result = (String) event.getParamAtIndex(0);
			String reason = (String) event.getParamAtIndex(1);
			if (result.equals("ok")) {
				progressDialog.dismiss();
				// The new password is kept for the next login, as the login keeps it.
				String newPwd = new_Edit.getText().toString();
				GoComIMConfig config = GCApplication.getGoComIMConfig();
				// The new value is read from the field when the result arrives, not when the
				// request was sent. It goes into three places: the config entry for the current
				// username, the static mLogPwd, and its MD5 hash under KEY_PWD_MD5_ENCRYPT.
				config.set(config.getUsername(), newPwd);
				GoComIMConfig.mLogPwd = newPwd;
				SharedPreferenceManager.putSPValue(SharedPreferenceManager.KEY_PWD_MD5_ENCRYPT,
						Encrypter.encryptByMD5(newPwd));

				GoComToast.makeText(this, "修改密码成功", Toast.LENGTH_SHORT, 0).show();
				this.finish();
			}else{
				progressDialog.dismiss();
				if(reason.equals("password error")){
					setDialog("旧密码不正确");
				}else{
					setDialog("旧密码不正确");
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Looks up the views, then attaches listeners. Focus listeners and the shared text watcher
	 * both drive the three clear icons.
	 */
	private void init() {
		old_Clear = (ImageView) findViewById(R.id.old_Clear);
		new_Clear = (ImageView) findViewById(R.id.new_Clear);
		re_new_Clear = (ImageView) findViewById(R.id.re_new_Clear);
		pwdOkText = (TextView) findViewById(R.id.pwd_ok);

		old_Clear.setOnClickListener(this);
		new_Clear.setOnClickListener(this);
		re_new_Clear.setOnClickListener(this);
		old_Edit = (EditText) findViewById(R.id.old_Edit);
		new_Edit = (EditText) findViewById(R.id.new_Edit);
		re_new_Edit = (EditText) findViewById(R.id.re_new_Edit);
		sure = (RelativeLayout) findViewById(R.id.sure);
		sure.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.commit_pwd));
		progressDialog.setCanceledOnTouchOutside(false);
		old_Edit.addTextChangedListener(this);
		new_Edit.addTextChangedListener(this);
		re_new_Edit.addTextChangedListener(this);
		// When focus leaves a field, its icon is hidden even if the field still has text.
		old_Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !TextUtils.isEmpty(old_Edit.getText().toString())) {
					old_Clear.setVisibility(View.VISIBLE);
				} else {
					old_Clear.setVisibility(View.GONE);
				}
			}
		});
		new_Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !TextUtils.isEmpty(new_Edit.getText().toString())) {
					new_Clear.setVisibility(View.VISIBLE);
				} else {
					new_Clear.setVisibility(View.GONE);
				}
			}
		});
		re_new_Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !TextUtils.isEmpty(re_new_Edit.getText().toString())) {
					re_new_Clear.setVisibility(View.VISIBLE);
				} else {
					re_new_Clear.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * One watcher serves all three fields, so it recomputes every icon instead of only the changed
	 * field's. Because only a focused field can show its icon, at most one icon is visible at a
	 * time.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (old_Edit.hasFocus()
				&& !TextUtils.isEmpty(old_Edit.getText().toString())) {
			old_Clear.setVisibility(View.VISIBLE);
		} else {
			old_Clear.setVisibility(View.GONE);
		}
		if (new_Edit.hasFocus()
				&& !TextUtils.isEmpty(new_Edit.getText().toString())) {
			new_Clear.setVisibility(View.VISIBLE);
		} else {
			new_Clear.setVisibility(View.GONE);
		}
		if (re_new_Edit.hasFocus()
				&& !TextUtils.isEmpty(re_new_Edit.getText().toString())) {
			re_new_Clear.setVisibility(View.VISIBLE);
		} else {
			re_new_Clear.setVisibility(View.GONE);
		}
	}

	/**
	 * Only recolours the hint text: blue once all three fields are non-empty, gray otherwise.
	 * Because this check does not trim, three fields of spaces turn the text blue while the
	 * confirm click still ignores them.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(!TextUtils.isEmpty(old_Edit.getText().toString())
				&&!TextUtils.isEmpty(new_Edit.getText().toString())
				&&!TextUtils.isEmpty(re_new_Edit.getText().toString())){

			pwdOkText.setTextColor(getResources().getColor(R.color.blue_text));

		}else {
			pwdOkText.setTextColor(getResources().getColor(R.color.text_gray));
		}
	}
}
