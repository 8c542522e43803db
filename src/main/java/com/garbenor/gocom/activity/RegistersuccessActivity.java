/*
 * Shows the account number produced by registration, passed in by launch as the "accountNum"
 * extra. Its button passes the same number to the login screen and then closes this screen.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;

public class RegistersuccessActivity extends GCBaseActivity implements View.OnClickListener{
	private TextView mEtRegSuccessStatus;
	private TextView mEtRegSuccessAccountNum;
	private Button mBtRegGoLogin;
	private String accountNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEtRegSuccessStatus = (TextView) findViewById(R.id.tvRegSuccessStatus);
		mEtRegSuccessStatus.setText(getResources().getString(R.string.register_success));
		
		//获取注册成功后的新帐号
		accountNum = getIntent().getStringExtra("accountNum");
		mEtRegSuccessAccountNum = (TextView) findViewById(R.id.etRegSuccessAccountNum);
		mEtRegSuccessAccountNum.setText(accountNum);
		
		//去登录
		mBtRegGoLogin = (Button) findViewById(R.id.btnRegGoLogin);
		mBtRegGoLogin.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegGoLogin:
			gotoLoginPage();
			break;
		}
	}

	private void gotoLoginPage() {
		// finish runs after the login screen is started, so pressing back from login does not
		// return here.
		LoginActivity.launchFromRegister(this, accountNum);
		finish();
	}

	/**
	 * The only writer of the "accountNum" extra that onCreate reads.
	 */
	public static void launch(Activity activity, String accountNum) {
		Intent intent = new Intent(activity, RegistersuccessActivity.class);
		intent.putExtra("accountNum", accountNum);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.register_success;
		ba.mAddBackButton = true;
	}
}
