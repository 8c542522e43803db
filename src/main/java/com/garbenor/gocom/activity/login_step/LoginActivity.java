/*
 * Runs the login screen. It fills the username, password and server fields from the stored IM
 * config, checks the input when the user signs in, and pushes a GC_Login event carrying the
 * lowercased user, the password, the host and the port. The outcome arrives in onEventRunEnd as
 * IM_Login, which either opens the next screen and finishes, or re-enables the form and shows a
 * failure toast. The reset-password button pushes GC_GET_URL and arms a 20-second handler timeout,
 * which a GET_RESETPWD_URL result disarms through isTimeOut. On every resume, a pending
 * third-party intent in StartActivity.intentThird is used to log in without typing.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.im.IMDatabaseManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.processbutton.ActionProcessButton;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends GCBaseActivity implements TextWatcher,View.OnClickListener,View.OnFocusChangeListener{
	private EditText mEtUserName;
	private EditText mEtPwd;
	private EditText mEtServer;
	private ImageView ivClear;
	private ImageView isPwdvisible;
	private ImageView pwdClear;
	/**
	 * Set to true only on a successful IM_Login; onDestroy reads it to decide whether to clear the
	 * stored password and stop the IM service.
	 */
	private boolean mLoginSuccess = false;
	
	private ActionProcessButton 	btnSignIn 	= null;
	private Button btnResetPwd 	= null;
	private Button 	btnStartRegister 	= null;
	private Button 	btnLoginNetworkSettings 	= null;
	/**
	 * True while the password is shown as plain text; the eye icon flips it after swapping the
	 * transformation.
	 */
	private boolean mDisplay = false;
	/**
	 * True only after the user presses sign-in, so failure toasts appear for manual attempts and
	 * stay silent for logins started by thirdAppLogin.
	 */
	private boolean isClicked = false;
	/**
	 * Gates every reset-password toast, so a result that arrives after the timeout has already
	 * toasted does not toast again.
	 */
	private boolean isResetPwdClicked = false;
	/**
	 * Static, so it outlives this instance; this class only ever sets it to true. It sends a
	 * successful login to DBTransferActivity instead of MainActivity.
	 */
	public static boolean istran = false;
	private int IS_TIME_OUT = 1;
	/**
	 * Cleared when the reset URL result arrives, so the pending IS_TIME_OUT message is ignored by
	 * the handler.
	 */
	private boolean isTimeOut = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonUtils.getDeviceInfo(this);
		// Drops any events still queued from an earlier session before this screen registers its
		// listeners.
		AndroidEventManager.getInstance().cancelAllEvent();  
		mEtUserName = (EditText)findViewById(R.id.etUserName);
		mEtPwd = (EditText)findViewById(R.id.etPwd);
		mEtServer = (EditText)findViewById(R.id.etServer);
		
		
		btnSignIn = (ActionProcessButton) findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(this);
		btnLoginNetworkSettings = (Button) findViewById(R.id.btnLoginNetworkSettings);
		btnResetPwd = (Button) findViewById(R.id.btnResetPwd);
		btnStartRegister = (Button) findViewById(R.id.btnStartRegister);
		GoComIMConfig config = GCApplication.getGoComIMConfig();
		// With registration disabled, the register button is made INVISIBLE, which keeps its
		// layout space, and the reset-password row is shown; reset stays clickable in both
		// branches.
		if(config.getIsRegisterEnable()) {
			btnStartRegister.setOnClickListener(this);
			btnResetPwd.setOnClickListener(this);
		} else {
			btnStartRegister.setVisibility(View.INVISIBLE);
			findViewById(R.id.linearResetPwd).setVisibility(View.VISIBLE);
			btnResetPwd.setOnClickListener(this);
		}
		
		btnLoginNetworkSettings.setOnClickListener(this);

		mDestroyWhenLoginActivityLaunch = false;
		
		ivClear = (ImageView) findViewById(R.id.ivClear);
		pwdClear = (ImageView) findViewById(R.id.pwdClear);
		ivClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEtUserName.setText("");
			}
		});
		pwdClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEtPwd.setText("");
			}
		});
		isPwdvisible = (ImageView) findViewById(R.id.password_visible);
			isPwdvisible.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        if ( mDisplay ) {
		        	// 隐藏密码
		        	mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		        	isPwdvisible.setImageResource(R.drawable.icon_eye_close);
		        	// Moves the caret back to the end of the text after swapping the
		        	// transformation method.
		        	mEtPwd.setSelection(mEtPwd.getText().length());       

		        }else {
		        	// 显示密码
		        	mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		        	isPwdvisible.setImageResource(R.drawable.icon_eye_open);
		        	mEtPwd.setSelection(mEtPwd.getText().length()); 
		        }
		        mDisplay = !mDisplay;
			}
		});
		
		// Prefills the name without its domain, for example "alice@corp" becomes "alice", while
		// "alice" stays as it is.
		if(!TextUtils.isEmpty(config.getUsername())) {
			String fullname = config.getUsername();
			if(fullname != null && fullname.trim().length() > 0) {
				String[] stringparts = fullname.trim().split("@");
				if(stringparts.length > 1) {
					mEtUserName.setText(stringparts[0]);
				} else {
					mEtUserName.setText(fullname.trim());
				}
			}
			
			mEtPwd.setText(config.getPwd());
			if(config.getPort() != 0) mEtServer.setText(config.getIP() + ":" + config.getPort());
			else mEtServer.setText(config.getIP());
		}
		
		mEtUserName.addTextChangedListener(this);
		mEtPwd.addTextChangedListener(this);
		//设置用户名couldfocus
		mEtUserName.setFocusableInTouchMode(true);
		mEtUserName.requestFocus();
		mEtPwd.setFocusableInTouchMode(true);
		mEtUserName.setOnFocusChangeListener(this);
		
		
		// Listeners are registered before GC_LoginActivityCreated runs, so IM_Login and the
		// setting result reach onEventRunEnd.
		addAndManageEventListener(EventCode.IM_Login, true);	
		addAndManageEventListener(EventCode.GC_GetReciveMessageSetting, true);
		mEventManager.runEvent(EventCode.GC_LoginActivityCreated); 
		addAndManageEventListener(EventCode.IFWHITELISTOPEN); //白名单开关事件
		addAndManageEventListener(EventCode.GET_RESETPWD_URL); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a pending reset timeout so the handler does not run against a destroyed screen.
		handler.removeMessages(IS_TIME_OUT);
		// An abandoned login clears the saved password and stops the IM service.
		if(!mLoginSuccess) {
			GCApplication.getGoComIMConfig().clearPwd();
			Intent service = new Intent(this, GCIMSystem.class);
			this.stopService(service);
		}
		SystemUtils.fixInputMethodManagerLeak(this);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mHasTitle = false;
	}
	
	/**
	 * Records the caller's class name in "sourceclass"; onResume skips the reset server override
	 * when it is NetworksettingsActivity.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity,LoginActivity.class);
		intent.putExtra("sourceclass", activity.getClass().getName());
		activity.startActivity(intent);
	}
	
	public static void launchFromRegister(Activity activity,String usenamefromregister){
		
		
		Intent intent = new Intent(activity,LoginActivity.class);
		intent.putExtra("usenamefromregister", usenamefromregister);
		// CLEAR_TOP reuses an existing login instance in the task and removes the activities above
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	public static void launchFromResetPassWord(Activity activity,String usenamefromresetpassword){
		Intent intent = new Intent(activity,LoginActivity.class);
		intent.putExtra("userFromReset", usenamefromresetpassword);
		activity.startActivity(intent);
	}
	
	/**
	 * The port travels as a string and onResume parses it with Integer.parseInt, so it must be
	 * numeric.
	 */
	public static void launchFromResetPassWordForJs(Activity activity,String portFromReset,String demainFromReset, String ipFromReset, String usenamefromresetpassword){
		Intent intent = new Intent(activity,LoginActivity.class);
		intent.putExtra("portFromReset", portFromReset);
		intent.putExtra("demainFromReset", demainFromReset);
		intent.putExtra("ipFromReset", ipFromReset);
		intent.putExtra("userFromReset", usenamefromresetpassword);
		activity.startActivity(intent);
	}
	

	@Override
	public void onBackPressed() {
		// An enabled sign-in button means no login is pending, so back leaves the screen; while a
		// login is pending, back logs out and re-enables the form instead of leaving.
		if(btnSignIn.isEnabled()) {
			super.onBackPressed();
			GCApplication.loginOut();
		} else {
			GCApplication.loginOut();
			setViewEnable(true);
		}
	}
	
	@Override
	protected void onResume() {
		Intent intent = getIntent();
		super.onResume();
	
			final GoComIMConfig config = GCApplication.getGoComIMConfig();
			
			//弹出software keyboard
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				     InputMethodManager inputManager =
				                            (InputMethodManager)mEtUserName.getContext().
				                                getSystemService(Context.INPUT_METHOD_SERVICE);
				     
				     inputManager.showSoftInput(mEtUserName,1);
				     timer.cancel();
				}
			}, 998);
			
			//网络设置为空时，加载默认服务器
			if(config.getDomain().trim().length() == 0 && config.getIP().trim().length() == 0 && config.getPort() == 0) {
				config.set(getResources().getString(R.string.server_network_ip), Integer.parseInt(getResources().getString(R.string.server_network_port)), getResources().getString(R.string.server_network_domain));
			} 
			
			// 从局域网网络设置界面过来的就不load domain
			if(!TextUtils.isEmpty(getIntent().getStringExtra("portFromReset")) && !TextUtils.isEmpty(getIntent().getStringExtra("demainFromReset")) && !TextUtils.isEmpty(getIntent().getStringExtra("ipFromReset"))) {
				if(TextUtils.isEmpty(getIntent().getStringExtra("sourceclass")) || !getIntent().getStringExtra("sourceclass").equals(NetworksettingsActivity.class.getName())) config.set(getIntent().getStringExtra("ipFromReset"), Integer.parseInt(getIntent().getStringExtra("portFromReset")), getIntent().getStringExtra("demainFromReset"));
			}
			
			String fullname = config.getUsername();
			String usenamefromregister = intent.getStringExtra("usenamefromregister");
			String usenamefromresetpassword = intent.getStringExtra("usenamefromresetpassword");
			// The name comes from the first source present: register extra, then userFromReset
			// with its domain stripped, then usenamefromresetpassword, then the saved config. A
			// supplied name moves focus to the password field.
			if(usenamefromregister != null) {
				mEtUserName.setText(usenamefromregister.trim());
				mEtPwd.requestFocus();
			} else if(getIntent().getStringExtra("userFromReset") != null) {
				String[] stringparts = getIntent().getStringExtra("userFromReset").trim().split("@");
				mEtUserName.setText(stringparts[0]);
				mEtPwd.requestFocus();
			} else if(usenamefromresetpassword != null) {
				mEtUserName.setText(usenamefromresetpassword.trim());
				mEtPwd.requestFocus();
			} else {
				if(fullname != null && fullname.trim().length() > 0) {
					String[] stringparts = fullname.trim().split("@");
					if(stringparts.length > 1) {
						mEtUserName.setText(stringparts[0]);
					} else {
						mEtUserName.setText(fullname.trim());
					}
				}
			}
			// The password and server are refilled from config on every resume, replacing anything
			// typed before the pause.
			mEtPwd.setText(config.getPwd());
			if(config.getPort() != 0) mEtServer.setText(config.getIP() + ":" + config.getPort());
			else mEtServer.setText(config.getIP());

		// Runs last, after default server values may have been written above.
		thirdAppLogin();
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnSignIn:
			GestureVerifyActivity.isBackToLogin = false;
			isClicked = true;
			
			// getFullUserName may append the configured domain, so "bob" with domain "corp" is
			// validated as "bob@corp".
			String username = getFullUserName();
			String pwd = mEtPwd.getText().toString().trim();
			String server = mEtServer.getText().toString();
			// 不带@
			boolean isPlainString = username.matches("[0-9a-zA-Z-_.]+");
			//用户名@域名
			boolean isReuslt = username.matches("[0-9a-zA-Z-_.]+@[0-9a-zA-Z]+");
			//邮箱
			boolean isMail = username.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$");
			
		// The server is checked untrimmed, so a blank-only entry passes this check.
		if(TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(server)) {
			mToastManager.show(R.string.toast_please_fill_full);
		} else if(!isReuslt && !isMail && !isPlainString){
			mToastManager.show(R.string.toast_userorpass_error);
		}else {
				
				int pos = server.indexOf(":");
				if(pos >= 0){
					String ip = server.substring(0, pos);
					int port = 0;
					try{
						pos++;
						port = Integer.parseInt(server.substring(pos));
						btnSignIn.setProgress(50);
						setViewEnable(false);
						// The username is lowercased; the password was trimmed when it was read.
						mEventManager.pushEvent(EventCode.GC_Login, username.toLowerCase(),pwd,ip,port);
					}catch(Exception e){
						e.printStackTrace();
						mToastManager.show(R.string.toast_port_error);
					}
				} else {
					btnSignIn.setProgress(50);
					setViewEnable(false);
					mEventManager.pushEvent(EventCode.GC_Login,username.toLowerCase(),pwd,server,9902);
				}
			}
		break;
		case R.id.btnStartRegister:
			RegisterActivity.launch(this);
			break;	
		case R.id.btnLoginNetworkSettings:
			NetworksettingsActivity.launch(this);
			break;
		case R.id.btnResetPwd:
			// Shows the dialog, arms both reset flags, blocks double taps on the button, then
			// pushes GC_GET_URL and schedules the 20000 ms timeout.
			showXProgressDialog(); //转圈
			isTimeOut = true;
			isResetPwdClicked = true;
			btnResetPwd.setClickable(false);
			mEventManager.pushEvent(EventCode.GC_GET_URL);
			handler.sendEmptyMessageDelayed(IS_TIME_OUT, 20000);
			break;
		}

	}
	
/**
 * Created as a field during construction, so it uses the looper of the thread that builds the
 * activity.
 */
private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Acts only if GET_RESETPWD_URL has not cleared isTimeOut. It dismisses the dialog,
			// cancels all events and disconnects the IM connection.
			if(msg.what == IS_TIME_OUT && isTimeOut){
				isTimeOut = true;
				dismissXProgressDialog();
				AndroidEventManager.getInstance().cancelAllEvent();
				try {
					// The disconnect runs on its own thread so connection teardown does not block
					// the UI thread.
					Thread connectionThread = new Thread(){  
		                @Override  
		                public void run() {  
		                    super.run();  
		                    if(GCIMSystem.mConnection != null) GCIMSystem.mConnection.disconnect();
		                }  
		            };  
		         connectionThread.start(); 
				}catch(Exception e){
					e.printStackTrace();
				}
				btnResetPwd.setClickable(true);
				// Clearing the flag first means a late URL result will not toast as well.
				if(isResetPwdClicked){
					isResetPwdClicked = false;
					mToastManager.show("网络连接失败");
				}
				
			}
		}
	};
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_Login){
			// Logins whose second parameter is "reset" are ignored entirely by this screen.
			String isReset = (String) event.getParamAtIndex(1);
			
			if(!"reset".equals(isReset)){
				if(IMDatabaseManager.username != null) {
					// A database file named after the IM user marks data that goes through
					// DBTransferActivity.
					File file = getDatabasePath(IMDatabaseManager.username);
					if(file.exists()) {
						istran = true;
					}
				}
				// On success, it pushes the receive-message setting for the local user. If the
				// transfer is needed, it stops the IM service and opens DBTransferActivity,
				// otherwise MainActivity. It then stores the first-login marker and finishes.
				if(event.isSuccess()) {
				mLoginSuccess = true;
				mEventManager.pushEvent(EventCode.GC_GetReciveMessageSetting, GCApplication.getLocalUser());
				if(istran == true){
					Intent service = new Intent(this, GCIMSystem.class);
					this.stopService(service);
					DBTransferActivity.launch(this);
			} else{				
				MainActivity.launch(this);
				}
				
				SharedPreferenceManager.putSPValue("ifnotfirstlogin_encrypt", "successlogin");
				finish();
			}else{
				// On failure, it resets the button, re-enables the inputs and clears the stored
				// password.
				btnSignIn.setProgress(0);
				setViewEnable(true);
				GCApplication.getGoComIMConfig().clearPwd();
				// Failure messages map to toasts only for manual attempts; for example "invalid
				// port" shows the port error, an unknown non-empty message is shown verbatim, and
				// an empty one shows the server error.
				if(isClicked){
					if(event.isFailByNet()){
						mToastManager.show(R.string.toast_server_error);
					} else if("noLoginRight".equals(event.getFailMessage())) {
						mToastManager.show(R.string.toast_network_disconnect);
					} else if("password error".equals(event.getFailMessage()) || "user or password error".equals(event.getFailMessage())) {
						mToastManager.show(R.string.toast_userorpass_error);
					} else if("nodomain".equals(event.getFailMessage())) {
						mToastManager.show(R.string.toast_please_fill_full);
					} else if("no userid node".equals(event.getFailMessage())) {
						mToastManager.show(R.string.toast_please_fill_full);
					} else if("invalid port".equals(event.getFailMessage())) {
						mToastManager.show(R.string.toast_port_error);
					} else if("license has expired".equals(event.getFailMessage())){
						mToastManager.show(R.string.toast_license); 
					} else if("license was out of range".equals(event.getFailMessage()) && isClicked){
						mToastManager.show(R.string.toast_license_limited);
					}else if(!TextUtils.isEmpty(event.getFailMessage())) {
						mToastManager.show(event.getFailMessage() );
					}else{
						mToastManager.show(R.string.toast_server_error);
						
					}
				}
				// Resets the manual flag and drops queued events so the next attempt starts fresh.
				isClicked = false;
				AndroidEventManager.getInstance().cancelAllEvent();
			}
			}
		}else if(code == EventCode.GET_RESETPWD_URL){
			// Disarms the timeout first. Result "ok" opens the returned url in a web view, "no"
			// reports the feature as disabled, and any other value asks for a server to be set. A
			// null result counts as a network failure.
			isTimeOut = false;
			btnResetPwd.setClickable(true);
			Sys result = (Sys) event.getParamAtIndex(0);
			if(result!=null){
				String isOk = result.mAttris.getAttributeValue("result");
				if("ok".equals(isOk)){
					String url = result.mAttris.getAttributeValue("url");
					NetAppWebViewActivity.launch(this, "", url);
				}else if("no".equals(isOk)){
					if(isResetPwdClicked){
						mToastManager.show("对不起，重置密码功能未启用，请联系管理员");
					}
				}else{
					if(isResetPwdClicked){
						mToastManager.show("您需要先设置登录服务器地址，再进行密码重置！");
					}
					isClicked = false;
				}
			}else{
				AndroidEventManager.getInstance().cancelAllEvent();
				if(isResetPwdClicked){
					mToastManager.show("网络连接失败");
				}
			}
			// Runs on every path, so the dialog is always dismissed and the flag cleared.
			isResetPwdClicked = false;
			dismissXProgressDialog();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
				
		// Both fields share this watcher, so both are re-checked whichever one changed; each icon
		// shows only while its field is non-empty.
		ivClear.setVisibility(mEtUserName.getText().length() > 0 ? View.VISIBLE
				: View.GONE);
		isPwdvisible.setVisibility(mEtPwd.getText().length() > 0 ? View.VISIBLE
				: View.GONE);
		pwdClear.setVisibility(mEtPwd.getText().length() > 0 ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	
	private String getFullUserName() {
		StringBuilder sb = new StringBuilder();
		GoComIMConfig config = GCApplication.getGoComIMConfig();
		String domain = config.getDomain();
		String usernameTx = mEtUserName.getText().toString().trim();
		int atindex = usernameTx.lastIndexOf('@');
		if((atindex <= 0 || atindex == (usernameTx.length() - 1)) && !TextUtils.isEmpty(usernameTx)){
			if(domain != null && domain.trim().length() > 0) {
				sb.append(usernameTx);
				sb.append("@" + domain);
			} else {
				sb.append(usernameTx);
			}
			usernameTx = sb.toString();
		}
		return usernameTx;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//username输入框失去焦点
		
		if(v.getId() == R.id.etUserName && (!hasFocus)){
			String usernameTx = mEtUserName.getText().toString().trim();
			if(usernameTx.length() != 0){
				if(usernameTx.charAt(usernameTx.length() - 1) == '@' && usernameTx.length()>= 2) {
					usernameTx = usernameTx.substring(0, usernameTx.length() - 1);
				}
				mEtUserName.setText(usernameTx);
			}
		}
	}
	
	//启用或禁用输入框和按钮
	private void setViewEnable(Boolean enable) {
		mEtPwd.setEnabled(enable);
		mEtUserName.setEnabled(enable);
		btnLoginNetworkSettings.setEnabled(enable);
		btnResetPwd.setEnabled(enable);
		btnStartRegister.setEnabled(enable);
		// A progress of 0 shows idle and 50 shows a login in progress; it always matches the
		// enabled state.
		btnSignIn.setProgress(enable?0:50);
		btnSignIn.setEnabled(enable);
	}
	
	/**
	 * Takes the pending intent and clears it at once, so it is consumed at most once. Credentials
	 * come from user_name and password, or else from a smartid decoded and split on "/-/". Any
	 * missing piece returns silently.
	 */
	public void thirdAppLoginFromBrowser() {
		String defaultDomain = (String)SharedPreferenceManager.getSPValue("domain_encrypt", "domain", "exampledomain");
		
		if(StartActivity.intentThird == null) {
			return;
		}
		Uri uri = StartActivity.intentThird.getData();
		StartActivity.intentThird = null;
		if(uri != null && uri.getScheme().equals("gocom")) {
			String username = uri.getQueryParameter("user_name");
			String password = uri.getQueryParameter("password");
			
			if(username == null || username.length() == 0) {
				String smartid = uri.getQueryParameter("smartid");
				if(smartid == null || smartid.length() <= 0) {
					return;
				}	
			
			
				smartid = CharactorUtils.decodeSmartId("<SMARTID_KEY>", "<SMARTID_IV>", smartid);
				if(smartid == null) {
					return;
				}
				String[] splits = smartid.split("/-/");
				if(splits == null || splits.length < 2) {
					return;
				}
				username = splits[0];
				password = splits[1];
			}
			
			// A name without '@' gets the saved domain, falling back to "exampledomain".
			if(username.indexOf("@") < 0) {
				username = username + "@" + defaultDomain;
			}
			SharedPreferenceManager.putSPValue("user_encrypt", username);
			
			String ip = (String)SharedPreferenceManager.getSPValue("ip_encrypt", "ip", "im.example");
			int port = (Integer)SharedPreferenceManager.getSPValue(null, "port", 9902);
			// The saved IP and port are used, defaulting to "im.example" and 9902.
			mEventManager.pushEvent(EventCode.GC_Login, username.toLowerCase(), password, ip, port);
			StartActivity.intentThird = null;
			
		}		
	}

	//第三方应用通过intent传入账号进行登录
	public void thirdAppLogin() {
		// Called on every resume. A smartid takes precedence over userId with pwd, and a name
		// without '@' gets the saved domain.
		Intent intent = StartActivity.intentThird;
		
		String demain = (String)SharedPreferenceManager.getSPValue("domain_encrypt", "domain", "exampledomain");
		String ip = (String)SharedPreferenceManager.getSPValue("ip_encrypt", "ip", "im.example");
		int port = (Integer)SharedPreferenceManager.getSPValue(null, "port", 9902);
		
		if(intent != null){
			Uri uri = intent.getData();
			if (uri != null) { 
				String smartid = uri.getQueryParameter("smartid"); 
				String userId = uri.getQueryParameter("userId");
				String pwd=uri.getQueryParameter("pwd");
				if (smartid!=null) {
					smartid = CharactorUtils.decodeSmartId("<SMARTID_KEY>", "<SMARTID_IV>", smartid);
					if(smartid == null) {
						return;
					}
					String[] splits = smartid.split("/-/");
					if(splits == null || splits.length < 2) {
						return;
					}

					String user = splits[0];
					if(!user.contains("@")){
						user = splits[0] + "@" + demain;
					}
					pwd = splits[1];
					
					// The decoded user is saved only when the smartid splits into three or more
					// parts.
					if(splits.length > 2) {
						SharedPreferenceManager.putSPValue("user_encrypt", user);
					}
					// isClicked stays false here, so a failure of this login shows no toast.
					mEventManager.pushEvent(EventCode.GC_Login, user.toLowerCase(), pwd, ip, port);
				}else if (userId!=null&&pwd!=null) {
					if(!userId.contains("@")){
						userId = userId + "@" + demain;
					}
					SharedPreferenceManager.putSPValue("user_encrypt", userId);
					mEventManager.pushEvent(EventCode.GC_Login, userId.toLowerCase(), pwd, ip, port);
				}
				// Reached only when the intent had a URI; the early returns above leave
				// intentThird set.
				StartActivity.intentThird = null;
			}
		}
	}

}
