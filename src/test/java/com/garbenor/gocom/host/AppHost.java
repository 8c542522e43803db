/*
 * Runs the app as a program: main starts ImServer on 9902 and 9901, passes an optional user and
 * password as system properties, runs run() through JUnit and exits with 0 on success or 1
 * otherwise. run() builds the start screen, then for up to sixty seconds idles the main looper,
 * starts each service and activity the app asked for and records each new screen with show(). It
 * stops at the main screen, or at the login screen when no user was given; with a user it fills
 * the login form once. show() prints the visible texts and saves a 480 by 800 PNG.
 */
package com.garbenor.gocom.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.ShadowSdkSandboxActivityAuthority;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.login_step.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.imserver.ImServer;

/**
 * The README's start command: starts the stand-in IM server, then runs the app with Robolectric as
 * its host — the real GCApplication and the manifest's launcher activity — following each activity
 * and service the app starts, printing each screen's visible texts and saving a picture of it under
 * app/target/screens/. With a user and a password it types them into the login screen.
 * <p>
 * Not a test: surefire does not run it (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/**
	 * One controller per service class: created on the first start and reused, so later starts
	 * reach the same instance's onStartCommand, as with a single running service.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * A relative path, resolved against the working directory.
	 */
	private final File mScreens = new File("target/screens");
	/**
	 * Numbers the saved screens in the order shown.
	 */
	private int mScreenCount;

	public static void main(String[] args) throws Exception {
		ImServer server = ImServer.start(9902, 9901);
		// The test runs in Robolectric's own class loader: the arguments reach it as properties.
		if (args.length > 1) {
			System.setProperty("host.user", args[0]);
			System.setProperty("host.password", args[1]);
		}
		// Failures are printed as traces, and the server is stopped before the exit code is set.
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		mScreens.mkdirs();
		String user = System.getProperty("host.user");
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		show(activity);
		// A wall-clock limit of sixty seconds for the whole walk.
		long end = System.currentTimeMillis() + 60000;
		boolean typed = false;
		while (System.currentTimeMillis() < end) {
			// Each round advances 500 ms of looper time while the short sleep below lets the app's
			// background threads progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			followServices(app);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				activity = startActivity(next);
				show(activity);
				if (activity instanceof MainActivity) {
					return;
				}
			} else if (activity instanceof LoginActivity) {
				if (user == null) {
					return;
				}
				if (!typed) {
					((EditText) activity.findViewById(R.id.etUserName)).setText(user);
					((EditText) activity.findViewById(R.id.etPwd)).setText(System.getProperty("host.password"));
					System.out.println("typed the user and the password; signing in");
					((Button) activity.findViewById(R.id.btnSignIn)).performClick();
					// Set after the first attempt so a failed sign-in is not retried every round.
					typed = true;
				}
			}
			Thread.sleep(50);
		}
		// Reached on timeout: the last screen is recorded once more.
		show(activity);
	}

	@SuppressWarnings("unchecked")
	private Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private void followServices(Application app) throws ClassNotFoundException {
		Intent intent;
		// Drains every service started since the last round.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = mServices.get(c);
			if (controller == null) {
				controller = Robolectric.buildService(c, intent).create();
				mServices.put(c, controller);
			}
			// Delivers the latest intent to the service with flags 0 and start id 0.
			controller.withIntent(intent).startCommand(0, 0);
		}
	}

	/** Prints the screen's visible texts and saves its picture. */
	private void show(Activity activity) throws Exception {
		// Idling first lets pending view updates apply before texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		// The third screen, a LoginActivity, gives "03-LoginActivity".
		String name = String.format("%02d-%s", ++mScreenCount, activity.getClass().getSimpleName());
		System.out.println("== screen " + name + ":" + texts);
		// Exact 480 by 800 measure and layout give the view tree a size to draw, whatever the
		// window's own layout was.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(mScreens, name + ".png"));
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Texts are trimmed and blank ones dropped; each is appended as " [text]".
			if (text != null && text.toString().trim().length() > 0) {
				texts.append(" [").append(text.toString().trim()).append(']');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
