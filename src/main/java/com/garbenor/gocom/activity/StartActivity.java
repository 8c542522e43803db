/*
 * Splash screen that stores any login parameters passed in the launching intent, waits, then opens
 * the main or login screen. onCreate copies the extras into fields and the shared login holder,
 * then posts a delayed task that picks the next screen from them and finishes this activity.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.im.GCIMSystem;

/**
 * 启动界面,应用加载页面
 */
public class StartActivity extends Activity {
	String dhGroupId;
	String dhGroupName;
	String otherUserId;
	String otherPwd;
	String operationId;
	String sourceType;
	private final Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Empty when the flag was never stored; read once here and captured by the delayed task.
		final String ifFirst = SharedPreferenceManager.getSharedPreferences(this).getString("ifnotfirstlogin", "");
		
		otherUserId=getIntent().getStringExtra("userId");
		otherPwd=getIntent().getStringExtra("pwd");
		operationId=getIntent().getStringExtra("operationId");
		sourceType=getIntent().getStringExtra("sourceType");
		// Operations 1 and 2 both close a running main screen; only 2 also reads a group id and
		// name, which otherwise stay null.
		if(operationId!=null){
			if(operationId.equals("1")){
				if(MainActivity.sInstance!=null)
				MainActivity.sInstance.finish();
			}
			if(operationId.equals("2")){
				if(MainActivity.sInstance!=null)
					MainActivity.sInstance.finish();
				dhGroupId=getIntent().getStringExtra("groupId");
				dhGroupName=getIntent().getStringExtra("groupName");
			}
		}
		//存入公共类
		GCApplication.getInstance_2().dhLogin.setLoginParm(otherUserId,otherPwd,operationId,sourceType,dhGroupId,dhGroupName);
		
		setContentView(R.layout.activity_start);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//判断是否是第一次启动startActivity
			    if(TextUtils.isEmpty(ifFirst)||!TextUtils.isEmpty(otherUserId)&&!TextUtils.isEmpty(otherPwd)){
			    	try{
			    	GCApplication.loginOut();//清空之前登陆存储的账号
					GCApplication.getGoComIMConfig().set(getResources().getString(R.string.server_network_ip), 
							Integer.parseInt(getResources().getString(R.string.server_network_port)), 
							getResources().getString(R.string.server_network_domain));
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    	LoginActivity.launch(StartActivity.this);
			    	otherLogin();
			    }else{
			    	if(GCApplication.getGoComIMConfig().canLogin()){
			    		MainActivity.launch(StartActivity.this);
			    	}else{
			    		LoginActivity.launch(StartActivity.this);
			    		otherLogin();
			    	}
			    	
			    }
				finish();
			}
		}, otherUserId!=null?1000:3000);
	}
	@Override
	protected void onDestroy() {
		// Drops the pending routing task so it cannot launch a screen or finish after destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void otherLogin(){
		
		// Needs both extras; clears the previous account before setting these credentials, and
		// starts the IM service only if the config then reports it can log in.
		if(otherUserId!=null&&otherPwd!=null){
			GCApplication.loginOut();
			GCApplication.getGoComIMConfig().set(otherUserId, otherPwd);
			if(GCApplication.getGoComIMConfig().canLogin()){
				Intent intent=new Intent(GCApplication.getInstance_2(), GCIMSystem.class);
				intent.putExtra("login", true);
				intent.putExtra("reconnect", true);
				startService(intent);
			}
		}
	}
}
