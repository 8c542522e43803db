/*
 * Registers a new account in two server round trips: the user first requests a verification code
 * for a mobile number, then submits username, password, that number and the code. Both requests
 * are pushed as events. onEventRun performs the HTTP POST and stores the response text as the
 * first return parameter, and onEventRunEnd parses its numeric "result" field to update the screen
 * or show an error. One input field holds the mobile number until a code is sent, then is cleared
 * to take the code, while telephoneNum keeps the number. A worker thread drives a 60-second
 * countdown on the code button through myHandler, and isGetValidateBtnEnable blocks new requests
 * until the countdown ends.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Context;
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
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.utils.CommonValidator;
import com.garbenor.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 功能：注册账号
 */
public class RegisterActivity extends GCBaseActivity implements View.OnClickListener,
		EventManager.OnEventRunner, TextWatcher {
	private EditText mEtReisgerUserName;// 用户名
	private EditText mEtRegisterPwd;// 密码
	/**
	 * Holds the mobile number until a code has been sent, then is cleared and holds the
	 * verification code; both button handlers read it.
	 */
	private EditText mEtValidateCode;// 手机号码
	private TextView mTvSendValidateCode;// 发送验证码的手机号码
	private Button mBtRegisterBtn;// 注册
	private Button mBtGetValidateCode;// 获取验证码
	/**
	 * Only assigned in the register click handler, where null means no code request was ever
	 * pushed because telephoneNum is still empty.
	 */
	private String validateCode = null;// 验证码
	private TextView mTvRegisterAreaNum;
	/**
	 * Set when a code request is pushed, not when it succeeds; the register handler treats an
	 * empty value as no code requested and submits nothing.
	 */
	private String telephoneNum = "";//接收用户输入的手机号码,在获取验证码之后关闭该界面时需清空
	
	/**
	 * Created in onCreate on the main thread, so countdown messages from the worker thread update
	 * the button on the UI thread: what 0 shows the seconds left, what 1 restores the button.
	 */
	private Handler myHandler;
	private Thread updateValidateThread;
	
	/**
	 * Read once when the activity object is built, so config changes made later only affect new
	 * instances; both request URLs use this host with the fixed port below.
	 */
	private String registerServerIP = GCApplication.getGoComIMConfig().getIP();// 注册服务主机ip
	private String registerServerPort = "9901";// 注册服务主机port
	/**
	 * Cleared when a code is sent successfully and set again by handler message 1 at the end of
	 * the countdown; while false, taps on the code button are ignored.
	 */
	private boolean isGetValidateBtnEnable = true;// 获取验证码按钮是否可用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEtReisgerUserName = (EditText) findViewById(R.id.etReisgerUserName);
		mEtRegisterPwd = (EditText) findViewById(R.id.etRegisterPwd);
		mEtValidateCode = (EditText) findViewById(R.id.etValidateCode);
		mTvSendValidateCode = (TextView) findViewById(R.id.tv_send_validate_code);
		mBtRegisterBtn = (Button) findViewById(R.id.btnRegister);

		mBtRegisterBtn.setOnClickListener(this);

		mBtGetValidateCode = (Button) findViewById(R.id.btnGetValidateCode);
		mBtGetValidateCode.setOnClickListener(this);
		// The register button starts disabled; onTextChanged enables it once all three watched
		// fields have text.
		mBtRegisterBtn.setEnabled(false);
		mBtRegisterBtn.setBackgroundResource(R.drawable.btn_disabled);
		
		mTvRegisterAreaNum=(TextView) findViewById(R.id.tvRegisterAreaNum);
		
		mEtValidateCode.addTextChangedListener(this);
		mEtReisgerUserName.addTextChangedListener(this);
		mEtRegisterPwd.addTextChangedListener(this);
		
		myHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0://更新按钮文字
					int count=msg.getData().getInt("count");
					if(count!=0){
						mBtGetValidateCode.setText(getResources().getString(
								R.string.retry_get_validate_code) + "\r\n("+count+"s)");
					}
					
					break;
				case 1:
					// End of the countdown: allows new code requests and restores the plain label
					// and the blue background.
					isGetValidateBtnEnable = true;
					mBtGetValidateCode.setText(getResources().getString(
							R.string.retry_get_validate_code));
					mBtGetValidateCode.setBackgroundResource(R.drawable.yzm_blue);
					break;
					
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// Registers this activity as a listener for both event codes, so onEventRunEnd receives
		// results, and as their runner, so onEventRun performs the requests; onDestroy removes the
		// listeners.
		addAndManageEventListener(EventCode.IM_Register, true);
		addAndManageEventListener(EventCode.IM_GetRegValidateCode, true);
		AndroidEventManager.getInstance().registerEventRunner(
				EventCode.IM_Register, this);
		AndroidEventManager.getInstance().registerEventRunner(
				EventCode.IM_GetRegValidateCode, this);
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int before,
			int count) {
	}
	/**
	 * Runs after an edit in any of the three watched fields; for example, with username and
	 * password filled but the number/code field empty, the button stays disabled with the disabled
	 * drawable.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if ((mEtValidateCode.getText().toString() != null
				&& mEtValidateCode.getText().toString().length() > 0)
				&& (mEtReisgerUserName.getText().toString() != null && mEtReisgerUserName
						.getText().toString().length() > 0)
				&& (mEtRegisterPwd.getText().toString() != null && mEtRegisterPwd
						.getText().toString().length() > 0)) {
			// 全部输入完成后，按钮状态
			mBtRegisterBtn.setEnabled(true);
			mBtRegisterBtn.setBackgroundResource(R.drawable.btn_yellow_login);
		} else {
			mBtRegisterBtn.setEnabled(false);
			mBtRegisterBtn.setBackgroundResource(R.drawable.btn_disabled);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting ends the countdown loop at its next check, after which the runnable still
		// posts the final message 1.
		if(updateValidateThread!=null && updateValidateThread.getState() != Thread.State.TERMINATED){
			updateValidateThread.interrupt();
		}
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.IM_Register, this);
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.IM_GetRegValidateCode, this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.register;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, RegisterActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnGetValidateCode) {
			String getSimSerialNumber = mEtValidateCode.getText().toString();
			Pattern phonePattern=Patterns.PHONE;//android.util
			// A request is sent only when the field is non-empty, no countdown is running, and the
			// text passes both the platform phone pattern and CommonValidator.validateMobile; a
			// format failure shows a toast, while a running countdown silently ignores the tap.
			if (getSimSerialNumber != null && getSimSerialNumber.length() > 0
					&& isGetValidateBtnEnable) {
				if (phonePattern.matcher(getSimSerialNumber).find() && CommonValidator.validateMobile(getSimSerialNumber)) {
					// Remembered before the request so the register step can send the same number
					// after the field has been reused for the code.
					telephoneNum = getSimSerialNumber;
					mEventManager.pushEvent(
							EventCode.IM_GetRegValidateCode,
							getSimSerialNumber);
				}else{
					mToastManager.show(R.string.toast_telehpnenum_bad_format);
				}
				
			}
		} else if (v.getId() == R.id.btnRegister) {
			String username = mEtReisgerUserName.getText().toString().trim();
			String password = mEtRegisterPwd.getText().toString().trim();
			// The trimmed password must be 6 to 20 ASCII letters or digits: "abc123" passes, while
			// "abc12" (5 characters) and "abc 1234" (inner space) fail.
			boolean isPwdCheck = password.matches("[0-9a-zA-Z]{6,20}");
			if (username.length() == 0) {
				mToastManager.show(R.string.username_can_no_be_null);
			} else if (!isPwdCheck) {// 注册前，密码格式验证
				mToastManager.show(R.string.password_bad_format_hit);
			} else {
				// If no code was ever requested, telephoneNum is empty and validateCode becomes
				// null, so nothing is sent and no message is shown.
				validateCode = telephoneNum.length() == 0 ? null : mEtValidateCode.getText().toString().trim();
				if (validateCode == null || validateCode.length() == 0) {
					// 注册前，未获取或未输入验证码就不执行注册
				} else {//注册
					// Parameter order matters: onEventRun reads username, password, mobile, code
					// and domain back by index 0 to 4, and onEventRunEnd reads index 2 as the
					// mobile number.
					mEventManager.pushEvent(EventCode.IM_Register, username,
							password, telephoneNum, validateCode, "oa");
				}
			}
		}
	}

	@Override
	public void onEventRun(Event event) throws Exception {

		// Performs the HTTP request for the matching event and stores the raw response text as
		// return parameter 0, which onEventRunEnd parses.
		if (EventCode.IM_Register == event.getEventCode()) {
			String username = (String) event.getParamAtIndex(0);
			String password = (String) event.getParamAtIndex(1);
			String mobile = (String) event.getParamAtIndex(2);
			String code = (String) event.getParamAtIndex(3);
			String domain = (String) event.getParamAtIndex(4);
			String jsonResult = registerSubmit(username, password, mobile,
					code, domain);
			event.addReturnParam(jsonResult);
		} else if (EventCode.IM_GetRegValidateCode == event.getEventCode()) {
			String mobile = (String) event.getParamAtIndex(0);
			String jsonResult = getValidateCode(mobile);
			event.addReturnParam(jsonResult);
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Result codes are 3 success, 0 invalid code, 1 number already registered, 2 name taken
		// and 4 registration error; other values show nothing. Any exception, including a null or
		// non-JSON response or a non-numeric result, shows the registration error toast.
		if (EventCode.IM_Register == event.getEventCode()) {
			try {
				JSONTokener jsonTokener=new JSONTokener((String) event.getReturnParamAtIndex(0));
				JSONObject object=(JSONObject)jsonTokener.nextValue();
				String result=object.getString("result");
				if(result!=null && result.trim().length()>0){
					int resultCode=Integer.parseInt(result.trim());
					if (resultCode==3) {
						//注册成功
						XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
						// On success the stored domain is set to guest, then the success screen
						// opens with the registered mobile number and this screen closes.
						SharedPreferenceManager.putSPValue("domain_encrypt", "guest");
						RegistersuccessActivity.launch(this,(String) event.getParamAtIndex(2));
						finish();
					}else if(resultCode==0){
						mToastManager.show(R.string.code_is_invalid);
					}else if(resultCode==1) {
						mToastManager.show(R.string.the_tell_is_exist);
					}else if(resultCode==2) {
						mToastManager.show(R.string.the_name_is_exist);
					}else if(resultCode==4) {
						mToastManager.show(R.string.have_abnormal_register);
					}
					
				}
			} catch (Exception e) {
				mToastManager.show(R.string.have_abnormal_register);
			}
			
		} else if (EventCode.IM_GetRegValidateCode == event.getEventCode()) {
			String validateJson = (String) event.getReturnParamAtIndex(0);
			// A null response shows nothing. Result codes are 1 sent, 0 number already registered,
			// 2 server error and 3 empty number.
			if(validateJson!=null){
				try {
					JSONTokener jsonTokener=new JSONTokener((String) event.getReturnParamAtIndex(0));
					JSONObject object=(JSONObject)jsonTokener.nextValue();
					String result=object.getString("result");
					int resultCode=Integer.parseInt(result.trim());
					if (resultCode==1) {
						//验证码获取成功
						mBtGetValidateCode.setBackgroundResource(R.drawable.yzm_gray);
						
						// Blocks further requests until the countdown thread posts message 1.
						isGetValidateBtnEnable = false;
						//启动线程
						updateValidateThread=new Thread(new UpdateValidateBtnRunable());
						updateValidateThread.start();
						//隐藏手机号码中间四位
						String mobile = (String) event.getParamAtIndex(0);
						// Keeps the first three characters and everything from index 7, so
						// 12345678901 becomes 123****8901.
						String tel = mobile.substring(0, 3) + "****" + mobile.substring(7);
						// Empties the shared field so it can take the code; the hint changes to
						// ask for the code and the area-number label is hidden.
						mEtValidateCode.setText("");
						mEtValidateCode.setHint(R.string.not_input_code);
						//设置显示发送验证码的手机号码
						mTvSendValidateCode.setText(getResources().getString(R.string.validate_code_have_been_sent)+tel);
						mTvRegisterAreaNum.setVisibility(View.GONE);
					}else if(resultCode==0){
						mToastManager.show(R.string.the_tell_is_exist);
					}else if(resultCode==2) {
						mToastManager.show(R.string.have_abnormal);
					}else if(resultCode==3) {
						mToastManager.show(R.string.tell_is_null);
					}
				} catch (JSONException e) {
					mToastManager.show(R.string.have_abnormal);
				}
			}
		}
	}
	
	/**
	 * Counts from 60 down to 1, posting message 0 with the seconds left once per second, then
	 * posts message 1. Setting the interrupt flag again after an interrupted sleep lets the loop
	 * condition stop early: an interrupt during the 42-second wait ends the loop before 41 is
	 * posted.
	 */
	class UpdateValidateBtnRunable implements Runnable{
		@Override
		public void run() {
			for(int count=60;!Thread.currentThread().isInterrupted() && count>0;count--){//当线程未阻塞且未执行完
				Message message=new Message();
				message.what=0;
				message.getData().putInt("count", count);
				myHandler.sendMessage(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					//重置线程中断状态
					Thread.currentThread().interrupt();
				}
			}
			Message message=new Message();
			message.what=1;
			myHandler.sendMessage(message);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 功能：获取验证码
	 */
	public String getValidateCode(String telephoneNum) {
		// Posts the number as a form parameter to the code endpoint on registerServerIP and port
		// 9901 and returns the response body unparsed for onEventRunEnd.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("moblie", telephoneNum);
		String jsonString = HttpUtils
								.doPostWithParameters("http://" + registerServerIP + ":"
										+ registerServerPort
										+ "/GoComWebService/restful/GoComeRestful/getRegistCode",
										parameters);
		return jsonString;
	}

	/**
	 * 功能：提交注册信息
	 */
	public String registerSubmit(String username, String password,
			String mobile, String code, String domain) {

		// Sends all five fields to the registration endpoint on the same host and port; the
		// register click handler always passes the domain value oa.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("username", username);
		parameters.put("password", password);
		parameters.put("mobile", mobile);
		parameters.put("code", code);
		parameters.put("domain", domain);

		String jsonString = HttpUtils
								.doPostWithParameters("http://" + registerServerIP + ":"
										+ registerServerPort
										+ "/GoComWebService/restful/GoComeRestful/userRegist",
										parameters);

		return jsonString;
	}
}
