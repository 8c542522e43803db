package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.DatabaseManager;
import com.garbenor.core.VersionManager;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.login_step.DBTransferActivity;
import com.garbenor.gocom.activity.login_step.GestureVerifyActivity;
import com.garbenor.gocom.activity.login_step.InputPasswordActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.login_step.NetworksettingsActivity;
import com.garbenor.gocom.activity.login_step.PassWordActivity;
import com.garbenor.gocom.activity.login_step.PwdresetActivity;
import com.garbenor.gocom.activity.login_step.RegisterActivity;
import com.garbenor.gocom.activity.login_step.RegistersuccessActivity;
import com.garbenor.gocom.activity.login_step.StartActivity;
import com.garbenor.gocom.activity.personal_center.SystemSetActivity;
import com.garbenor.gocom.im.GCIMSystem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.imserver.ImServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The program's start: splash, login, network settings, gesture lock, main screen, logout. */
@Config(shadows = ShadowManagedDialogActivity.class)
public class StartTest extends AppTestBase {

	/** Waits for the next screen the app starts, checks its class and starts it as the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> next(Class<T> c) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(c.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(c.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(c, started[0]).setup();
	}

	private void signIn(LoginActivity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.etUserName)).setText(user);
		((EditText) login.findViewById(R.id.etPwd)).setText(pwd);
		login.findViewById(R.id.btnSignIn).performClick();
	}

	private void waitForToast(final int resId) throws Exception {
		waitFor("toast " + app.getString(resId), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private ActivityController<MainActivity> loginToMain() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "zhangsan", "123456");
		return next(MainActivity.class);
	}

	/** Chooses a tab of the main screen and returns its page (a tab's screen is a window of its own). */
	private static View tab(MainActivity main, int tabId) {
		main.findViewById(tabId).performClick();
		idle();
		ViewGroup container = (ViewGroup) main.findViewById(R.id.main_container);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
				return container.getChildAt(i);
			}
		}
		return null;
	}

	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws through the points (1 to 9, row by row) of a gesture screen's pad. */
	private static void draw(Activity screen, int... points) {
		View pad = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.gesture_container)).getChildAt(0)).getChildAt(0);
		float block = pad.getWidth() / 3f;
		assertTrue(block > 0);
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < points.length; i++) {
			x = block * ((points[i] - 1) % 3) + block / 2;
			y = block * ((points[i] - 1) / 3) + block / 2;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// the drawn path stays for up to 1.5 s before the pad takes the next one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	@Test
	public void theFirstStartOpensTheLoginScreenWithTheDefaultServer() throws Exception {
		SharedPreferenceManager.clearSp("ip_encrypt");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(LoginActivity.class);
		assertTrue(start.isFinishing());
		assertEquals("127.0.0.1", GCApplication.getGoComIMConfig().getIP());
		assertEquals(9902, GCApplication.getGoComIMConfig().getPort());
	}

	@Test
	public void aUserWhoLoggedInBeforeStartsAtTheMainScreenAndIsLoggedInAgain() throws Exception {
		loginToMain();
		// the app is started again: the password was only kept in memory, the server's token stays
		GCIMSystem.mConnection.disconnect();
		GCIMSystem.mConnection = null;
		GCApplication.setIMConnectionSuccess(false);
		setStatic(GCApplication.class, "sGoComIMConfig", null);
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(MainActivity.class);
		waitFor("the login with the token", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GCApplication.isIMConnectionSuccess();
			}
		});
	}

	@Test
	public void aLoginElsewhereIsToldAndLeadsBackToTheLoginScreen() throws Exception {
		MainActivity main = loginToMain().get();
		connectPeer("zhangsan", "123456");
		waitFor("the conflict dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals(app.getString(R.string.dialogmessage_logout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aGoodPasswordOpensTheMainScreenWithItsFourTabs() throws Exception {
		MainActivity main = loginToMain().get();
		assertNotNull(tab(main, R.id.tab_message).findViewById(R.id.lv));
		assertEquals(1, ((ViewGroup) tab(main, R.id.tab_addressbooks).findViewById(R.id.container)).getChildCount());
		assertNotNull(tab(main, R.id.tab_appcenter).findViewById(R.id.app_grid_container));
		assertNotNull(tab(main, R.id.tab_mine).findViewById(R.id.my));
		assertEquals(4, ((ViewGroup) main.findViewById(R.id.main_container)).getChildCount());
	}

	@Test
	public void anOldDatabaseIsMovedAtLoginAndKeptWhenATableCannotBeCopied() throws Exception {
		// An older version's plain database, whose message table lacks the later columns.
		File old = app.getDatabasePath("zhangsan@" + DOMAIN);
		old.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
		db.execSQL("CREATE TABLE folder (path TEXT PRIMARY KEY, name TEXT, filetype INTEGER)");
		db.execSQL("INSERT INTO folder VALUES ('/sdcard/a.pdf', 'a.pdf', 2)");
		db.execSQL("CREATE TABLE msglisi (autoid INTEGER PRIMARY KEY, messageid TEXT, messagetype INTEGER,"
				+ " userid TEXT, username TEXT, content TEXT, fromself INTEGER)");
		db.execSQL("INSERT INTO msglisi VALUES (1, 'm1', 1, 'lisi@" + DOMAIN + "', '李四', '你好', 0)");
		db.close();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "zhangsan", "123456");
		DBTransferActivity transfer = next(DBTransferActivity.class).get();
		next(MainActivity.class);
		assertTrue(transfer.isFinishing());
		Cursor folder = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY").query("folder", null, null, null, null, null, null);
		assertEquals(1, folder.getCount());
		folder.close();
		// The message table could not be copied, so the old file stays for the next start.
		assertTrue(old.exists());
		// and the closed screen is no longer updated
		Thread.sleep(100);
		idle();
		TextView progress = (TextView) transfer.findViewById(R.id.dbtransfer_number);
		progress.setText("");
		Thread.sleep(100);
		idle();
		assertEquals("", progress.getText().toString());
	}

	@Test
	public void aWrongPasswordIsToldAndTheLoginScreenStays() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "zhangsan", "wrong");
		waitForToast(R.string.toast_userorpass_error);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anEmptyUserIsRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "", "123456");
		assertEquals(app.getString(R.string.toast_please_fill_full), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	/** Waits until the text view reads the text, and gives the code last sent by SMS to the number. */
	private String smsCode(ByteArrayOutputStream console, String mobile, final TextView sent, final String text)
			throws Exception {
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(sent.getText().toString());
			}
		});
		Matcher code = Pattern.compile("sms to " + mobile + ": (\\d+)").matcher(console.toString("UTF-8"));
		String last = null;
		while (code.find()) {
			last = code.group(1);
		}
		return last;
	}

	@Test
	public void aNewUserRegistersAndResetsThePasswordWithTheCodesSentToThePhone() throws Exception {
		ImServer register = ImServer.start(0, 9901); // the register service's port is fixed
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			// The default settings keep registration off, so no screen opens these forms.
			RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			EditText field = (EditText) form.findViewById(R.id.etValidateCode);
			field.setText("13900009999");
			form.findViewById(R.id.btnGetValidateCode).performClick();
			String code = smsCode(console, "13900009999", (TextView) form.findViewById(R.id.tv_send_validate_code),
					app.getString(R.string.validate_code_have_been_sent) + "139****9999");
			assertEquals("", field.getText().toString());
			((EditText) form.findViewById(R.id.etReisgerUserName)).setText("zhengxin");
			((EditText) form.findViewById(R.id.etRegisterPwd)).setText("abc123");
			field.setText(code);
			form.findViewById(R.id.btnRegister).performClick();
			next(RegistersuccessActivity.class);

			PwdresetActivity reset = Robolectric.buildActivity(PwdresetActivity.class).setup().get();
			field = (EditText) reset.findViewById(R.id.etRestPwdValidateCode);
			field.setText("13900009999");
			reset.findViewById(R.id.btnRestPwdGetValidateCode).performClick();
			code = smsCode(console, "13900009999", (TextView) reset.findViewById(R.id.tv_resetpwd_send_validate_code),
					app.getString(R.string.validate_code_have_been_sent));
			assertEquals("", field.getText().toString());
			((EditText) reset.findViewById(R.id.etRestPwdOncePwd)).setText("xyz789");
			((EditText) reset.findViewById(R.id.etRestPwdTwicePwd)).setText("xyz789");
			field.setText(code);
			reset.findViewById(R.id.btnRestPwdSubmit).performClick();
			next(LoginActivity.class);
		} finally {
			System.setOut(stdout);
			register.stop();
		}
	}

	@Test
	public void savedNetworkSettingsAreUsedByTheNextLogin() throws Exception {
		GCApplication.getGoComIMConfig().set("127.0.0.1", 1, "other.com");
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.btnLoginNetworkSettings).performClick();
		login.pause();
		NetworksettingsActivity settings = next(NetworksettingsActivity.class).get();
		((EditText) settings.findViewById(R.id.etNetworkServerPort)).setText(String.valueOf(sServer.getXmlPort()));
		((EditText) settings.findViewById(R.id.etNetworkLoginDomain)).setText(DOMAIN);
		findByText(settings.getWindow().getDecorView(), app.getString(R.string.save)).performClick();
		assertTrue(settings.isFinishing());
		login.resume();
		signIn(login.get(), "zhangsan", "123456");
		next(MainActivity.class);
		assertEquals("zhangsan@" + DOMAIN, GCApplication.getLocalUser());
	}

	@Test
	public void aGestureIsAskedForAfterFiveMinutesAwayAndThreeMissesLeadToLogin() throws Exception {
		ActivityController<MainActivity> main = loginToMain();
		String user = GCApplication.getLocalUser();
		PassWordActivity settings = Robolectric.buildActivity(PassWordActivity.class).setup().get();
		settings.findViewById(R.id.mSlideSwitchViewPassLock).performClick();
		InputPasswordActivity input = next(InputPasswordActivity.class).get();
		draw(input, 1, 2, 3, 6);
		draw(input, 1, 2, 3, 6);
		assertTrue(input.isFinishing());
		assertEquals("1236", GCApplication.getLockPwd());

		// the app goes to the background, and comes back more than five minutes later
		RunningAppProcessInfo process = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().get(0);
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		main.pause().stop();
		main.restart();
		assertNull("back within five minutes: no lock", shadowOf(app).getNextStartedActivity());
		main.stop();
		SharedPreferenceManager.getSP().edit().putLong(SharedPreferenceManager.GET_BACKGROUNDTIME + user,
				System.currentTimeMillis() - 5 * 60 * 1000 - 1000).commit();
		main.restart();
		// it hands over to the check of the stored gesture and is gone
		next(InputPasswordActivity.class).pause().stop().destroy();
		GestureVerifyActivity verify = next(GestureVerifyActivity.class).get();
		draw(verify, 1, 2, 3, 5);
		draw(verify, 7, 8, 9, 6);
		assertNull(shadowOf(app).getNextStartedActivity());
		draw(verify, 1, 4, 7, 8);
		next(LoginActivity.class);
		assertFalse(GCApplication.isIMConnectionSuccess());
		assertEquals("", GCApplication.getLockPwd());
	}

	@Test
	public void theUpdateCheckFindsTheServersNewerVersion() throws Exception {
		MainActivity main = loginToMain().get();
		tab(main, R.id.tab_mine).findViewById(R.id.setup_updata).performClick();
		waitFor("the update dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本 1.1", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
		// the new version is fetched from the server's HTTP service
		dialog.findViewById(R.id.update_sure).performClick();
		waitForToast(R.string.download_ok);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "updata/gocom1.1.apk").length() > 0);
		// once done, the download no longer holds back another one or a logout
		waitFor("the download's end", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !VersionManager.getVersionManager().isIsdownloading();
			}
		});
	}

	@Test
	public void logoutLeadsBackToTheLoginScreen() throws Exception {
		MainActivity main = loginToMain().get();
		tab(main, R.id.tab_mine).findViewById(R.id.my).performClick();
		SystemSetActivity settings = next(SystemSetActivity.class).get();
		settings.findViewById(R.id.btnloginout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(LoginActivity.class);
		assertFalse(GCApplication.isIMConnectionSuccess());
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aMessageFromAnotherUserIsARowWithItsUnreadCount() throws Exception {
		MainActivity main = loginToMain().get();
		connectPeer("lisi", "123456").sendPacket(textMessage("zhangsan", "你好"));
		final ListView list = (ListView) tab(main, R.id.tab_message).findViewById(R.id.lv);
		waitFor("the row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("你好", ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvNumber).getVisibility());
	}
}
