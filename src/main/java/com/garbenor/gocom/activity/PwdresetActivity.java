/*
 * Drives a password reset in two requests: asking for a verification code by phone number, then
 * submitting the new password with that code. Each request is pushed as an event that this
 * activity runs itself in onEventRun, as an HTTP POST whose response string becomes the event's
 * return value. onEventRunEnd parses the "result" field of that JSON and shows a toast, starts a
 * 60-second countdown on the get-code button, or opens login. telephoneNum links the two requests.
 * isGetValidateBtnEnable and myHandler coordinate the countdown thread with the UI.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.utils.CommonValidator;
import com.garbenor.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** 
 * @ClassName: PwdresetActivity 
 * @Description: 重置密码界面
 */
public class PwdresetActivity extends GCBaseActivity implements View.OnClickListener, EventManager.OnEventRunner,
		TextWatcher {
	private EditText mEtRestPwdOnce;	// 重置密码
	private EditText mEtRestPwdTwice;	// 再次输入密码
	private EditText mEtRestPwdValidateCode; // 验证码
	private Button mBtRestPwdSubmitBtn;	// 提交按钮
	private Button mBtRestPwdGetValidateCode; // 获取验证码
	private TextView mTvResetPwdSendValidateCode; // 验证码已发送
	private TextView mTvResetPwdAreaNum;	// 手机号码专号
	private Handler myHandler; 
	/**
	 * Set only when a code request is sent for a number that passes both phone checks. Submit
	 * sends whatever it holds, so "" if no code was requested first.
	 */
	private String telephoneNum = ""; // 手机号码
	private String registerServerIP = "172.20.90.201";
	private String registerServerPort = "9901";
	/**
	 * Runs the countdown. onDestroy interrupts it if it has not terminated.
	 */
	private Thread updateValidateThread;
	/**
	 * Turned false by a result-3 code response and back to true by the handler's what=1 message.
	 * While false, get-code taps are ignored without feedback.
	 */
	private boolean isGetValidateBtnEnable = true;
	
	public static void launch(Activity activity){
		Intent it = new Intent(activity, PwdresetActivity.class);
		activity.startActivity(it);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEtRestPwdOnce = (EditText) findViewById(R.id.etRestPwdOncePwd);
		mEtRestPwdTwice = (EditText) findViewById(R.id.etRestPwdTwicePwd);
		mEtRestPwdValidateCode = (EditText) findViewById(R.id.etRestPwdValidateCode);
		mBtRestPwdSubmitBtn = (Button) findViewById(R.id.btnRestPwdSubmit);
		mBtRestPwdGetValidateCode = (Button) findViewById(R.id.btnRestPwdGetValidateCode);
		mTvResetPwdSendValidateCode = (TextView) findViewById(R.id.tv_resetpwd_send_validate_code);
		mTvResetPwdAreaNum = (TextView) findViewById(R.id.tvResetPwdAreaNum);
		
		mBtRestPwdGetValidateCode.setOnClickListener(this);
		mBtRestPwdSubmitBtn.setOnClickListener(this);
		mEtRestPwdValidateCode.addTextChangedListener(this);
		mEtRestPwdOnce.addTextChangedListener(this);
		mEtRestPwdTwice.addTextChangedListener(this);
		
		mBtRestPwdSubmitBtn.setEnabled(false);
		mBtRestPwdSubmitBtn.setBackgroundResource(R.drawable.btn_disabled); 
		
		// Created on the main thread in onCreate, so it uses that thread's looper and the
		// countdown thread can update views through it. Example: what=0 with count 42 sets the
		// label to the retry text, a line break and "(42s)"; what=1 restores the plain text and
		// blue background.
		myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					int count = msg.getData().getInt("count");
					// A count of 0 returns before super.handleMessage. The countdown never sends 0
					// because its loop stops first.
					if(count != 0)
						mBtRestPwdGetValidateCode.setText(getResources().getString(R.string.retry_get_validate_code) + "\r\n(" + count +"s)");
					else
						return;
					break;
				case 1:
					isGetValidateBtnEnable = true;
					mBtRestPwdGetValidateCode.setText(getResources().getString(R.string.retry_get_validate_code));
					mBtRestPwdGetValidateCode.setBackgroundResource(R.drawable.yzm_blue);
					break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		};
		
		// Registers this activity as the runner for both codes, so events pushed from onClick are
		// executed in onEventRun.
		addAndManageEventListener(EventCode.IM_ReSetPwd, true);
		addAndManageEventListener(EventCode.IM_GetRegValidateCode, true);
		AndroidEventManager manager = AndroidEventManager.getInstance(); 
		manager.registerEventRunner(EventCode.IM_ReSetPwd, this);
		manager.registerEventRunner(EventCode.IM_GetRegValidateCode, this);
	}
	//TextWatcher===
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * The same watcher is attached to all three fields, so any edit re-evaluates the submit
	 * button. toString never returns null, so only the lengths decide. Example: code and first
	 * password filled but second empty gives a disabled, grey button.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// 三个输入框都有内容时才允许提交
			if(
				mEtRestPwdValidateCode.getText().toString() != null && mEtRestPwdValidateCode.getText().toString().length() >0
				&& mEtRestPwdOnce.getText().toString() != null && mEtRestPwdOnce.getText().toString().length()>0
				&& mEtRestPwdTwice.getText().toString() != null && mEtRestPwdTwice.getText().toString().length()>0){
			mBtRestPwdSubmitBtn.setEnabled(true);
			mBtRestPwdSubmitBtn.setBackgroundResource(R.drawable.btn_yellow_login); 
		}else{
			mBtRestPwdSubmitBtn.setEnabled(false);
			mBtRestPwdSubmitBtn.setBackgroundResource(R.drawable.btn_disabled); 
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting ends the countdown loop early; its run method still posts the final what=1
		// message.
		if(updateValidateThread != null && updateValidateThread.getState() != Thread.State.TERMINATED)
			updateValidateThread.interrupt();
		AndroidEventManager manager = AndroidEventManager.getInstance();
		manager.removeEventListener(EventCode.IM_ReSetPwd, this);
		manager.removeEventListener(EventCode.IM_GetRegValidateCode, this);
		telephoneNum = "";
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.reset_pwd;
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnRestPwdGetValidateCode){
			// The number is read from mEtRestPwdValidateCode, the same field later submitted as
			// the code. An empty field or a running countdown makes the tap do nothing.
			String phoneNum = mEtRestPwdValidateCode.getText().toString();
			Pattern phonePattern = Patterns.PHONE;
			if(phoneNum != null && phoneNum.length()> 0 && isGetValidateBtnEnable){
				// Both checks must pass: Patterns.PHONE uses find, so a match anywhere in the text
				// counts, plus CommonValidator.validateMobile.
				if(phonePattern.matcher(phoneNum).find() && CommonValidator.validateMobile(phoneNum)) {
					telephoneNum = phoneNum;
					mEventManager.pushEvent(EventCode.IM_GetRegValidateCode, phoneNum);
				}
				else {
					mToastManager.show(R.string.toast_telehpnenum_bad_format);
				}
			}
			
		}else if(v.getId() == R.id.btnRestPwdSubmit){
			String pwdOnce = mEtRestPwdOnce.getText().toString().trim();
			String pwdTwice = mEtRestPwdTwice.getText().toString().trim();
			String validateCode = mEtRestPwdValidateCode.getText().toString().trim();
			// Checked after trimming: 6 to 20 ASCII letters or digits. "abc12" is rejected and
			// "abc123" accepted. The mismatch and empty-code checks only run once this passes.
			if(pwdOnce.length() == 0 || !pwdOnce.matches("[0-9a-zA-Z]{6,20}")) { //窜密码输入格式
				mToastManager.show(R.string.password_bad_format_hit);
			} else {
				if(!pwdOnce.equals(pwdTwice)){
					mToastManager.show(R.string.toast_twice_pwd_inconsistent);
				}else{
					if(validateCode.length() == 0){
						mToastManager.show(R.string.validate_can_not_be_null);
					}else{
						// Parameter order (password, phone, code) must match getParamAtIndex 0, 1
						// and 2 in onEventRun. Index 1 is read again in onEventRunEnd to prefill
						// login.
						mEventManager.pushEvent(EventCode.IM_ReSetPwd, pwdOnce, telephoneNum, validateCode);
					}
				}
			}
		}
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		if (EventCode.IM_GetRegValidateCode == event.getEventCode()) {  //获取验证码
			String mobile = (String) event.getParamAtIndex(0);
			// The raw response string is stored as return parameter 0, which onEventRunEnd reads
			// back and skips when null.
			String jsonResult = getValidateCode(mobile);					
			event.addReturnParam(jsonResult);		
		} else if (EventCode.IM_ReSetPwd == event.getEventCode()) {// 重置密码 
			String pwd = (String) event.getParamAtIndex(0); 
			String mobile = (String) event.getParamAtIndex(1);  
			String validateCode = (String) event.getParamAtIndex(2);  
			String jsonResult = submitResetPassword(pwd, mobile,  validateCode);  
			event.addReturnParam(jsonResult);  
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		if (EventCode.IM_GetRegValidateCode == event.getEventCode()) {//获取验证码
			String validateJson = (String) event.getReturnParamAtIndex(0);
			if(validateJson != null) {
				JSONTokener jsonTokener;
				try {
					jsonTokener = new JSONTokener((String) event.getReturnParamAtIndex(0));   
					JSONObject object = (JSONObject) jsonTokener.nextValue();
					String result = (String) object.getString("result");
					// "result" is trimmed and parsed as an int. Codes outside 0 to 5 produce no
					// feedback.
					int resultCode = Integer.parseInt(result.trim());
					// Code 3 greys the button, blocks further requests, starts the countdown
					// thread, clears the field with a new hint and hides the area-number label.
					if(resultCode == 3){
						mBtRestPwdGetValidateCode.setBackgroundResource(R.drawable.yzm_gray);
						isGetValidateBtnEnable = false;
						updateValidateThread = new Thread(new UpdateValidateBtnRunable());
						updateValidateThread.start();
						mEtRestPwdValidateCode.setText("");
						mEtRestPwdValidateCode.setHint(R.string.not_input_code);
						mTvResetPwdSendValidateCode.setText(getResources().getString(R.string.validate_code_have_been_sent));
						mTvResetPwdAreaNum.setVisibility(View.GONE);
					}else if(resultCode == 0){
						mToastManager.show(R.string.tell_is_not_exist);
					}else if(resultCode == 1){
						mToastManager.show(R.string.code_input_much);
					}else if(resultCode == 2){
						mToastManager.show(R.string.not_input_code);
					}else if(resultCode == 4){
						mToastManager.show(R.string.tell_is_null);
					}else if(resultCode == 5){
						mToastManager.show(R.string.have_abnormal);
					}
				} catch (JSONException e) {
					// Unparseable JSON or a missing "result" key shows the generic abnormal toast.
					mToastManager.show(R.string.have_abnormal);
					
				}
			}
		}else if (EventCode.IM_ReSetPwd == event.getEventCode()) { // 重置密码
			String validateJson = (String) event.getReturnParamAtIndex(0);
			if(validateJson != null) {
				JSONTokener jsonTokener;
				try {
					jsonTokener = new JSONTokener((String) event.getReturnParamAtIndex(0));
					JSONObject object = (JSONObject) jsonTokener.nextValue();
					
					String result = (String) object.getString("result");
					// Compared as strings here, unlike the code response. "1" shows success,
					// launches login with the phone number from parameter 1 and finishes. A
					// JSONException here is swallowed with no toast.
					if(result.equals("1")){
						mToastManager.show(R.string.reset_pwd_ok);
		                LoginActivity.launchFromResetPassWord(this, (String) event.getParamAtIndex(1));
						finish();
					}else if(result.equals("0")){
						mToastManager.show(R.string.validatecode_is_invalid);
					}else if(result.equals("2")){
						mToastManager.show(R.string.reset_pwd_failed);
					}else if(result.equals("3")){
						mToastManager.show(R.string.reset_pwd_failed);
					}
				} catch (JSONException e) {
					
				}
			}
			
		} 
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Posts the number under the key "moblie" to the getResetCode path and returns whatever
	 * HttpUtils gives back.
	 */
	public String getValidateCode(String telephoneNum){
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("moblie", telephoneNum);
		String jsonString = HttpUtils.doPostWithParameters("http://" + registerServerIP + ":" + registerServerPort  +"/GoComWebService/restful/GoComeRestful/getResetCode", parameters);
		return jsonString;
	}
	
	/**
	 * Posts password, mobile and code as form parameters to the resetPassword path.
	 */
	public String submitResetPassword(String password, String mobile, String validateCode){
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("password", password);
		parameters.put("mobile", mobile);
		parameters.put("code", validateCode);
		String jsonString = HttpUtils.doPostWithParameters("http://" + registerServerIP + ":" + registerServerPort  +"/GoComWebService/restful/GoComeRestful/resetPassword", parameters);
		return jsonString;
	}
	
	// 验证码按钮倒计时
	class UpdateValidateBtnRunable implements Runnable{

		@Override
		public void run() {
			// Sends counts 60, 59, … 1, one per second, then exits when count reaches 0 or the
			// thread is interrupted. The what=1 message after the loop is always sent, on either
			// exit path.
			int count = 60;
			while(!Thread.currentThread().isInterrupted()){
				if(count <= 0)
					break;				
				Message msg = new Message();
				msg.what = 0;
				msg.getData().putInt("count", count);
				myHandler.sendMessage(msg);
					try {
						Thread.sleep(1000);
						count --;
					} catch (InterruptedException e) {
						// Catching InterruptedException clears the interrupt flag. Setting it
						// again lets the while condition see it and leave the loop; count is not
						// decremented on that path.
						Thread.currentThread().interrupt();
					}
			}
			Message msg = new Message();
			msg.what = 1;
			myHandler.sendMessage(msg);
		}	
	}
}
