/*
 * Drives a registration screen: the user requests a verification code for a phone number, then
 * submits a username, password and that code. Clicks push events through the event manager,
 * onEventRun performs the blocking HTTP POST for each event, and onEventRunEnd parses the JSON
 * reply and updates the UI. The phone number typed for the code request is kept in telephoneNum
 * and reused at submit time. A background countdown thread posts messages to myHandler, which owns
 * every change to the code button while the countdown runs.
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
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.login_step.RegistersuccessActivity;
import com.garbenor.utils.CommonValidator;
import com.garbenor.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener, event runner and text watcher for all three input fields, so one
 * set of callbacks serves the whole screen.
 */
public class RegisterActivity extends GCBaseActivity implements
		View.OnClickListener, EventManager.OnEventRunner,TextWatcher {
	private EditText mEtReisgerUserName;
	private EditText mEtRegisterPwd;
	private EditText mEtValidateCode;
	private TextView mTvSendValidateCode;
	private Button mBtRegisterBtn;
	private Button mBtGetValidateCode;
	private TextView mTvRegisterAreaNum;
	/**
	 * Holds the code read at submit time; it stays null when no code request was ever pushed, and
	 * submission is then skipped.
	 */
	private String validateCode = null;
	/**
	 * Set as soon as a code request is pushed, whether or not the server accepts it; it is cleared
	 * only after a successful registration.
	 */
	private String telephoneNum = "";
	/**
	 * Created in onCreate and used by the countdown thread to hand UI updates back to the thread
	 * this handler was created on.
	 */
	private Handler myHandler;
	private Thread updateValidateThread;
	private String registerServerIP = "172.20.95.152";
	private String registerServerPort = "9901";
	/**
	 * Set to false while the 60-second countdown runs, which makes repeated taps on the code
	 * button do nothing until message 1 resets it.
	 */
	private boolean isGetValidateBtnEnable = true;
	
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
		// The register button starts disabled; onTextChanged enables it once the fields are
		// filled.
		mBtRegisterBtn.setEnabled(false);
		mBtRegisterBtn.setBackgroundResource(R.drawable.btn_disabled);
		mTvRegisterAreaNum = (TextView) findViewById(R.id.tvRegisterAreaNum);
		mEtValidateCode.addTextChangedListener(this);
		mEtReisgerUserName.addTextChangedListener(this);
		mEtRegisterPwd.addTextChangedListener(this);
		GCApplication.getGoComIMConfig();
		// Message 0 carries the remaining seconds and updates the button label, for example
		// "(42s)". Message 1 ends the countdown by restoring the label and background and
		// re-enabling requests.
		myHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					int count = msg.getData().getInt("count");
					// The countdown thread never sends 0, because its loop stops before that, so
					// this check only guards the label against "(0s)".
					if (count == 0) {
						return;
					}
					mBtGetValidateCode.setText(getResources().getString(
							R.string.retry_get_validate_code)
							+ "\r\n(" + count + "s)");
					break;
				case 1:
					isGetValidateBtnEnable = true;
					mBtGetValidateCode.setText(getResources().getString(
							R.string.retry_get_validate_code));
					mBtGetValidateCode
							.setBackgroundResource(R.drawable.yzm_blue);
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
		// The listener is added for both codes and the runner is registered for both, so this
		// activity both executes each request and receives its result.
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

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Enables the button only when the code, username and password fields are all non-empty.
		// The password format is checked only on click.
		if (!(mEtValidateCode.getText().toString() == null || mEtValidateCode
				.getText().toString().length() <= 0)
				&& (mEtReisgerUserName.getText().toString() != null && mEtReisgerUserName
						.getText().toString().length() > 0)
				&& (mEtRegisterPwd.getText().toString() != null && mEtRegisterPwd
						.getText().toString().length() > 0)) {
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
		// Interrupting stops the countdown early so it no longer sends messages to this destroyed
		// screen.
		if (updateValidateThread != null
				&& updateValidateThread.getState() != Thread.State.TERMINATED) {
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

	/**
	 * 类描述：启动注册页面
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, RegisterActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		// The phone number is taken from the mEtValidateCode field. It is only sent when it passes
		// both Patterns.PHONE and CommonValidator.validateMobile.
		if (v.getId() == R.id.btnGetValidateCode) {
			String getSimSerialNumber = mEtValidateCode.getText().toString();
			Pattern p = Patterns.PHONE;
			// 点击获取验证码
			if (getSimSerialNumber != null
					&& getSimSerialNumber.length() > 0
					&& isGetValidateBtnEnable
					) {
				if(!p.matcher(getSimSerialNumber).find() || !CommonValidator.validateMobile(getSimSerialNumber) ){
					mToastManager.show(R.string.toast_telehpnenum_bad_format);
					return;
				}
				
				telephoneNum = getSimSerialNumber;
				mEventManager.pushEvent(EventCode.IM_GetRegValidateCode,
						getSimSerialNumber);
			}

		} else if (v.getId() == R.id.btnRegister) {
			// 注册
			String username = mEtReisgerUserName.getText().toString().trim();
			String password = mEtRegisterPwd.getText().toString().trim();
			// Accepts 6 to 20 ASCII letters or digits after trimming. For example, "abc12" fails
			// on length and "abc 123" fails on the space.
			boolean isPwdCheck = password.matches("[0-9a-zA-Z]{6,20}");

			if (username.length() != 0) {
				if (isPwdCheck) { 
					// With no prior code request, validateCode becomes null and the event below is
					// not pushed. No toast is shown in that case.
					validateCode = telephoneNum.length() == 0 ? null : mEtValidateCode.getText().toString().trim();
					if (validateCode != null && validateCode.length() > 0) {
						// The parameter order is username, password, phone, code, domain;
						// onEventRun reads the values back by these same indexes.
						mEventManager.pushEvent(EventCode.IM_Register,
								username, password, telephoneNum, validateCode,
								"oa");
					}
				} else {
					mToastManager.show(R.string.password_bad_format_hit);
				}
			} else {
				mToastManager.show(R.string.username_can_no_be_null);
			}
		}
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		// Each branch blocks on its HTTP POST and stores the raw response string as return
		// parameter 0 for onEventRunEnd.
		if (EventCode.IM_Register == event.getEventCode()) {
			String username = (String) event.getParamAtIndex(0);
			String password = (String) event.getParamAtIndex(1);
			String mobile = (String) event.getParamAtIndex(2);
			String code = (String) event.getParamAtIndex(3);
			String domain = (String) event.getParamAtIndex(4);
			String result = registerSubmit(username, password, mobile, code,
					domain);
			event.addReturnParam(result);
		} else if (EventCode.IM_GetRegValidateCode == event.getEventCode()) {
			String mobile = (String) event.getParamAtIndex(0);
			String result = getValidateCode(mobile);
			event.addReturnParam(result);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (EventCode.IM_Register == event.getEventCode()) {
			String registerResult = (String) event.getReturnParamAtIndex(0);
			try {
				// A missing response is routed into the JSONException handler so it shows the same
				// failure toast as a malformed reply.
				if (registerResult == null) {
					throw new JSONException("empty result");
				}
				JSONTokener jsonTokener = new JSONTokener(registerResult);
				JSONObject object = (JSONObject) jsonTokener.nextValue();
				String resultCode = object.getString("result");

				if (resultCode != null && resultCode.trim().length() > 0) {
					int result = Integer.parseInt(resultCode.trim());
					// Reply codes: 3 means success, 0 an invalid code, 1 a phone already in use, 2
					// a taken username and 4 a failed registration. Any other number is ignored
					// without a message.
					if (result == 3) {
						SharedPreferenceManager.putSPValue(
								"domain_encrypt", "guest");
						RegistersuccessActivity
								.launch(this,
										(String) event.getParamAtIndex(2));
						// Clearing telephoneNum means a later submit needs a new code request.
						telephoneNum = "";
						this.finish();
					} else if (result == 0) {
						mToastManager.show(R.string.code_is_invalid);
					} else if (result == 1) {
						mToastManager.show(R.string.the_tell_is_exist);
					} else if (result == 2) {
						mToastManager.show(R.string.the_name_is_exist);
					} else if(result == 4){
						mToastManager.show(R.string.have_abnormal_register);
					}
				}

			} catch (JSONException e) {
				mToastManager.show(R.string.have_abnormal_register);
			} catch (NumberFormatException e) {
				mToastManager.show(R.string.have_abnormal_register);
			}
		} else if (EventCode.IM_GetRegValidateCode == event.getEventCode()) {
			String resultJsonString = (String) event.getReturnParamAtIndex(0);
			// A null response is ignored here, so the user sees no feedback and the button stays
			// usable.
			if (resultJsonString != null) {
				try {
					JSONTokener jsonTokener = new JSONTokener(
							(String) event.getReturnParamAtIndex(0));
					JSONObject object = (JSONObject) jsonTokener.nextValue();
					String result = object.getString("result");
					// Code 1 means the code was sent and starts the countdown; codes 0, 2 and 3
					// only show a toast.
					int resultNum = Integer.parseInt(result.trim());
					if (resultNum == 1) {
						mBtGetValidateCode
								.setBackgroundResource(R.drawable.yzm_gray);
						isGetValidateBtnEnable = false;
						updateValidateThread = new Thread(
								new UpdateValidateBtnRunable());
						updateValidateThread.start();
						String mobile = (String) event.getParamAtIndex(0);
						// The number is masked by replacing characters 3 to 6. For example,
						// "13812345678" gives "1234", which becomes "138****5678". Every
						// occurrence of that substring in the number is replaced.
						String newString = mobile.substring(3, 7);
						String tel = mobile.replace(newString, "****");
						mEtValidateCode.setText("");
						mEtValidateCode.setHint(R.string.not_input_code);
						mTvSendValidateCode.setText(getResources().getString(
								R.string.validate_code_have_been_sent)
								+ tel);
						mTvRegisterAreaNum.setVisibility(View.GONE);
					} else if (resultNum == 0) {
						mToastManager.show(R.string.the_tell_is_exist);
					} else if (resultNum == 2) {
						mToastManager.show(R.string.have_abnormal);
					} else if (resultNum == 3) {
						mToastManager.show(R.string.tell_is_null);
					}
				} catch (JSONException e) {
					mToastManager.show(R.string.have_abnormal);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 类描述：发送请求获取验证码
	 */
	public String getValidateCode(String telephoneNum) {

		// The request sends the number as a single form parameter and returns the raw response
		// body from HttpUtils.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("moblie", telephoneNum);
		String url = "http://" + registerServerIP + ":" + registerServerPort
				+ "/GoComWebService/restful/GoComeRestful/getRegistCode";
		String result = HttpUtils.doPostWithParameters(url, parameters);

		return result;
	}

	/**
	 * 类描述：提交注册
	 */
	public String registerSubmit(String username, String password,
			String mobile, String code, String domain) {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("username", username);
		parameters.put("password", password);
		parameters.put("mobile", mobile);
		parameters.put("code", code);
		parameters.put("domain", domain);
		// The server address comes from the registerServerIP and registerServerPort fields, the
		// same ones getValidateCode uses.
		String url = "http://" + registerServerIP + ":" + registerServerPort
				+ "/GoComWebService/restful/GoComeRestful/userRegist";
		String result = HttpUtils.doPostWithParameters(url, parameters);

		return result;
	}

	class UpdateValidateBtnRunable implements Runnable {

		@Override
		public void run() {
			// Sends counts from 60 down to 1, one per second, then stops.
			int count = 60;
			while (!Thread.currentThread().isInterrupted()) {
				if (count <= 0) {
					break;
				}
				Message message = new Message();
				message.what = 0;
				message.getData().putInt("count", count);
				myHandler.sendMessage(message);
				count--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();

				}
			}
			// Sent even after an interrupt, so the handler always gets the message that resets the
			// button state.
			Message message = new Message();
			message.what = 1;
			myHandler.sendMessage(message);
		}
	}

}
