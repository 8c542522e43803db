/*
 * Shows the registration success message and the account number passed in through launch, and its
 * button opens the login screen with that number.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;

/**
 * 功能：注册成功界面
 */
public class RegistersuccessActivity extends GCBaseActivity implements
		View.OnClickListener {

	private Button mBtRegGoLogin;
	private TextView mEtRegSuccessStatus;
	private TextView mEtRegSuccessAccountNum;
	private String accountNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEtRegSuccessStatus = (TextView) findViewById(R.id.tvRegSuccessStatus);
		mEtRegSuccessStatus.setText(getResources().getString(
				R.string.register_success));

		// RegisterActivity passes the registered mobile number here; if the extra is missing, null
		// is passed to setText and the field shows no text.
		accountNum = getIntent().getStringExtra("accountNum");
		mEtRegSuccessAccountNum = (TextView) findViewById(R.id.etRegSuccessAccountNum);
		mEtRegSuccessAccountNum.setText(accountNum);

		mBtRegGoLogin = (Button) findViewById(R.id.btnRegGoLogin);
		mBtRegGoLogin.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRegGoLogin) {
			// Hands the account number to the login screen and finishes, so pressing back does not
			// return here.
			LoginActivity.launchFromRegister(this, accountNum);
			finish();
		}

	}

	public static void launch(Activity activity,String acountNum) {
		Intent intent = new Intent(activity, RegistersuccessActivity.class);
		intent.putExtra("accountNum", acountNum);
		activity.startActivity(intent);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.register_success;
		ba.mAddBackButton = true;
	}
}
