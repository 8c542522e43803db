/*
 * Start screen that loads libraries, repairs the stored first-login marker, records third-party
 * login extras and, after a delay, routes to the login, migration or main screen. The route is
 * chosen inside mStartRunnable, which is posted to mHandler; onPause removes it and onResume posts
 * it again with the full delay, so the wait restarts each time the screen comes back. Static
 * fields share state with other screens: isTransfer marks an old database file that needs
 * migration, and intentThird keeps the launching intent.
 */
package com.garbenor.gocom.activity.login_step;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.ShareActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.im.IMDatabaseManager;
import com.garbenor.utils.SystemUtils;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import org.xwalk.core.XWalkInitializer;

public class StartActivity extends Activity {

	String dhGroupId, dhGroupName;
	String operationId, sourceType;
	String otherUserId, otherPwd;
	/**
	 * Set to true when a database file named after IMDatabaseManager.username exists; the start
	 * runnable then opens the migration screen.
	 */
	public static boolean isTransfer = false;
	public static Intent intentThird;
	public static boolean isFromSplash = true;
	public static boolean isSplashForSceen = true;
	private final Handler mHandler = new Handler();
	private Runnable mStartRunnable;
	private long mStartDelay;
	public SharedPreferences sp = XApplication.getApplication().getSharedPreferences(
			"Gocom", Context.MODE_PRIVATE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		ShareActivity.sharedData = null;
		ShareActivity.mFromShare = false;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		Appsee.start("YOUR_APPSEE_API_KEY");
		// 开启Appsee的屏幕记录
		Appsee.startScreen(GCApplication.getInstance().getClassName(this));
		initUmengConfig();
		intentThird = getIntent();
		// When this launch only brings an existing task to the front, this instance finishes at
		// once and skips all setup and routing.
		if (0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)) {
			finish();
			return;
		}
		// 清空发出的意向请求串
		SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		// Loads the SQLCipher native libraries before any encrypted database is opened.
		SQLiteDatabase.loadLibs(this);// 设置SQLCipher
		// 查看新旧db是否有迁移冲突
		if (IMDatabaseManager.username != null) {
			File file = getDatabasePath(IMDatabaseManager.username);
			if (file.exists()) {
				// 需要迁移
				StartActivity.isTransfer = true;
			}
		}
		String accessTokenOlder = (String) SharedPreferenceManager.getSPValue(
				"accesstoken", "", "");
		String pwdMD5NewSecret = (String) SharedPreferenceManager.getSPValue(
				"pwd_md5_encrpt", "pwd_md5", "");
		if (TextUtils.isEmpty(pwdMD5NewSecret)) {
			pwdMD5NewSecret = (String) SharedPreferenceManager.getSPValue(
					"pwd_encrypt", "pwd", "");
		}
		String pwdNewSecret = (String) SharedPreferenceManager.getSPValue(
				"pwd_encrypt", "", "");
		String isLoginMark = (String) SharedPreferenceManager.getSPValue(
				"ifnotfirstlogin_encrypt", "ifnotfirstlogin", "");
		// 有账户记录、但未成功登录
		if (TextUtils.isEmpty(accessTokenOlder) && TextUtils.isEmpty(isLoginMark)
				&& !TextUtils.isEmpty(pwdMD5NewSecret)) {
			// Writing the marker makes ifFirst non-empty below, so a user with a stored password
			// but no token or marker skips the first-use reset.
			SharedPreferenceManager.putSPValue("ifnotfirstlogin_encrypt", "successlogin");
		}
		// Read after the repair above; an empty value means first use and selects the
		// reset-to-defaults branch of the start runnable.
		final String ifFirst = (String) SharedPreferenceManager.getSPValue(
				"ifnotfirstlogin_encrypt", "ifnotfirstlogin", "");
		// 提取传入的userid、pwd
		otherUserId = getIntent().getStringExtra("userId");
		otherPwd = getIntent().getStringExtra("pwd");
		// 第三方对接参数
		operationId = getIntent().getStringExtra("operationId");
		sourceType = getIntent().getStringExtra("sourceType");
		// Group id and name are only read for operation 2; otherwise they stay null when passed to
		// setLoginParm.
		if (operationId != null && operationId.equals("2")) {
			dhGroupId = getIntent().getStringExtra("groupId");
			dhGroupName = getIntent().getStringExtra("groupName");
		}
		// 存储对接登录参数
		GCApplication.getInstance().dhLogin.setLoginParm(otherUserId, otherPwd, operationId,
				sourceType, dhGroupId, dhGroupName);

		initXWalk();
		long time = 3000;
		// Launches that carry a userId extra wait 1000 ms instead of 3000 ms.
		if (otherUserId != null) {
			time = 1000;
		}
		mStartDelay = time;
		mStartRunnable = new Runnable() {
			@Override
			public void run() {
				// First use: log out, and if no server IP was ever stored, apply the default IP,
				// port and domain from resources; any failure is printed and the login screen
				// still opens.
				if (TextUtils.isEmpty(ifFirst)) {
					// 用户第一次使用app，清除其他缓存
					try {
						GCApplication.loginOut();
						String beforeIp = (String) SharedPreferenceManager.getSPValue(
								"ip_encrypt", "ip", "");
						String ipDefault = getResources().getString(
								R.string.server_network_ip);
						int portDefault = Integer.parseInt(getResources().getString(
								R.string.server_network_port));
						String domainDefault = getResources().getString(
								R.string.server_network_domain);
						if (TextUtils.isEmpty(beforeIp))
							// 未改变ip，则将默认服务器ip赋予
							GCApplication.getGoComIMConfig().set(ipDefault, portDefault,
									domainDefault);
					} catch (Exception e) {
						e.printStackTrace();
					}
					LoginActivity.launch(StartActivity.this);
					otherLogin();
				} else if (GCApplication.getGoComIMConfig().canLogin(StartActivity.this)) {
					// Returning user whose config can log in: a pending migration takes priority,
					// then the show-login URI in the launching intent logs out and opens login;
					// otherwise the main screen opens.
					if (isTransfer) {
						// 需要迁移，加载新数据库
						DBTransferActivity.launch(StartActivity.this);
					} else if (null != intentThird && null != intentThird.getData()
							&& intentThird.getData().toString().equals("gocom://showlogin")) {
						GCApplication.loginOut();
						LoginActivity.launch(StartActivity.this);
					} else {
						MainActivity.launch(StartActivity.this);
					}
				} else {
					// 无法登录
					GCApplication.loginOut();
					// The stored config cannot log in, so the session is cleared and the login
					// screen shown, after which otherLogin may start a login with credentials from
					// the intent.
					LoginActivity.launch(StartActivity.this);
					otherLogin();
				}
				// Every branch finishes the start screen, so pressing back does not return to it.
				finish();
			}
		};
		// onResume runs next and removes and posts this runnable again, so in practice the delay
		// counts from the first resume.
		mHandler.postDelayed(mStartRunnable, time);
	}

	private void initXWalk() {
		final XWalkInitializer mXWalkInitializer = new XWalkInitializer(
				new XWalkInitializer.XWalkInitListener() {
					@Override
					public void onXWalkInitStarted() {
						// 此处可以显示下载进度
					}

					@Override
					public void onXWalkInitCancelled() {
					}

					@Override
					public void onXWalkInitFailed() {
					}

					@Override
					public void onXWalkInitCompleted() {
					}
				}, this);
		// Starts the embedded web view runtime asynchronously; every listener callback is empty,
		// so routing does not wait for it.
		mXWalkInitializer.initAsync();
	}

	/**
	 * 友盟统计设置
	 */
	public void initUmengConfig() {
		String appkey = "YOUR_UMENG_APP_KEY";
		String channel = (String) SharedPreferenceManager.getSPValue(
				"domain_encrypt",
				"domain",
				"imzzmetro");
		// The channel comes from the stored domain and defaults to imzzmetro; a stored hdkj is
		// replaced by the server domain resource.
		if (!TextUtils.isEmpty(channel) && channel.equals("hdkj")) {
			channel = getResources().getString(R.string.server_network_domain);
		}
		MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(this, appkey, channel);
		MobclickAgent.startWithConfigure(config);
	}

	public static String getVersion(Context context)// 获取版本号
	{
		String version = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the exception text is returned in place of a version name, so callers get
			// a string rather than an exception.
			version = e.toString();
		}

		return version;
	}

	private void otherLogin() {
		// Runs only when both userId and pwd extras were supplied: they are stored in the IM
		// config and, if that config can log in, the IM service is started with login and
		// reconnect requested.
		if (otherUserId != null && otherPwd != null) {
			GCApplication.getGoComIMConfig().set(otherUserId, otherPwd);
			if (GCApplication.getGoComIMConfig().canLogin(StartActivity.this)) {
				Intent i = new Intent(GCApplication.getInstance(), GCIMSystem.class);
				i.putExtra("login", true);
				i.putExtra("reconnect", true);
				startService(i);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 处理键盘内存泄露
		SystemUtils.fixInputMethodManagerLeak(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing before posting again leaves a single pending runnable, and onPause removes it,
		// so routing never fires while the screen is hidden.
		if (mStartRunnable != null) {
			mHandler.removeCallbacks(mStartRunnable);
			mHandler.postDelayed(mStartRunnable, mStartDelay);
		}
		// 开启Appsee的屏幕记录
		Appsee.startScreen(GCApplication.getInstance().getClassName(this));
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mStartRunnable != null) {
			mHandler.removeCallbacks(mStartRunnable);
		}
	}
}
