/*
 * Changes the login password after checking the old one against the stored config. Pressing the
 * sure button shows a progress dialog, compares the old-password field with GoComIMConfig's
 * password, and requires the two new-password fields to match. It then pushes Chang_PWD with the
 * new password: MD5-hashed when the config's password type is "md5", plain text when the type is
 * null. The outcome arrives as a Result_Chang_PWD event. On "ok", the new password is saved in the
 * "Gocom" shared preferences, written back into the config, and the screen finishes; any other
 * value only dismisses the dialog and shows a toast.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.ToastManager;

public class ChangPasswordActivity extends GCBaseActivity implements View.OnClickListener {

	ImageView old_Clear, new_Clear, re_new_Clear;
	EditText old_Edit, new_Edit, re_new_Edit;
	Button sure;

	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		addAndManageEventListener(EventCode.Result_Chang_PWD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.chang_paw;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, ChangPasswordActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == sure) {
			// The dialog is shown before validation; each failure branch below dismisses it, while
			// the success path leaves it open until Result_Chang_PWD arrives.
			progressDialog.show();

			if (old_Edit.getText().toString().equals(GCApplication.getGoComIMConfig().getPwd())) {
				if (new_Edit.getText().toString().equals(re_new_Edit.getText().toString())) {
					if(GCApplication.getGoComIMConfig().getmPwdType() ==null){
						// At this point the two new fields are already known to be equal, so
						// re_new_Edit carries the same text as new_Edit.
						AndroidEventManager.getInstance().pushEvent(EventCode.Chang_PWD, re_new_Edit.getText().toString());
					}
					else if (GCApplication.getGoComIMConfig().getmPwdType().equals("md5")) {
						AndroidEventManager.getInstance().pushEvent(EventCode.Chang_PWD,
								Encrypter.encryptByMD5(re_new_Edit.getText().toString()));
					}

				} else {
					ToastManager.getInstance(this).show(R.string.new_pwd_fail);
					progressDialog.dismiss();
				}

			} else {
				ToastManager.getInstance(this).show(R.string.old_pwd_fail);
				progressDialog.dismiss();
			}

		} else if (v == old_Clear) {
			old_Edit.setText(null);
		} else if (v == new_Clear) {
			new_Edit.setText(null);
		} else if (v == re_new_Clear) {
			re_new_Edit.setText(null);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.Result_Chang_PWD) {
			// The first parameter must be a String; the comparison with "ok" is exact and
			// case-sensitive.
			if (((String)event.getParamAtIndex(0)).equals("ok")) {
				progressDialog.dismiss();
				SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", MODE_PRIVATE);
				// commit writes synchronously, so the read on the next lines returns the value
				// just stored, which is the field text as typed.
				sp.edit().putString("pwd", new_Edit.getText().toString()).commit();
				GoComIMConfig config = GCApplication.getGoComIMConfig();
				String mPwd = sp.getString("pwd", null);
				// Only the password changes; username, IP and port are passed back unchanged.
				config.set(config.getUsername(), mPwd, config.getIP(), config.getPort());
				ToastManager.getInstance(this).show(R.string.chang_pwd_ok);
				finish();
			}
			else {
				progressDialog.dismiss();
				ToastManager.getInstance(this).show(R.string.chang_pwd_ok);
			}
		}
	}

	private void init() {
		old_Clear = (ImageView) findViewById(R.id.old_Clear);
		new_Clear = (ImageView) findViewById(R.id.new_Clear);
		re_new_Clear = (ImageView) findViewById(R.id.re_new_Clear);
		old_Clear.setOnClickListener(this);
		new_Clear.setOnClickListener(this);
		re_new_Clear.setOnClickListener(this);

		old_Edit = (EditText) findViewById(R.id.old_Edit);
		new_Edit = (EditText) findViewById(R.id.new_Edit);
		re_new_Edit = (EditText) findViewById(R.id.re_new_Edit);

		sure = (Button) findViewById(R.id.sure);
		sure.setOnClickListener(this);

		// The dialog is built once and reused for every attempt; cancel-on-touch-outside is off so
		// a stray tap cannot hide it while the request is pending.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.commit_pwd));
		progressDialog.setCanceledOnTouchOutside(false);
	}

}
