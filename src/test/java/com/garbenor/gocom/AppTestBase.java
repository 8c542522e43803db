package com.garbenor.gocom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.PlainDomStruct;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.im.VCardProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.Encrypter;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.imserver.ImServer;

/**
 * Runs the app under Robolectric against the stand-in IM server, started once in this JVM on free
 * loopback ports. Robolectric starts no service or activity by itself: {@link #followServices()}
 * plays the system's part for the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public abstract class AppTestBase {

	protected static final String DOMAIN = "garbenor.com";

	protected static ImServer sServer;

	protected GCApplication app;

	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<XMPPConnection> mPeers = new ArrayList<XMPPConnection>();

	@Before
	public void startApp() throws Exception {
		if (sServer == null) {
			sServer = ImServer.start(0, 0);
		}
		app = (GCApplication) RuntimeEnvironment.getApplication();
		resetStatics();
		GCApplication.getGoComIMConfig().set("127.0.0.1", sServer.getXmlPort(), DOMAIN);
	}

	@After
	public void stopApp() throws Exception {
		for (XMPPConnection peer : mPeers) {
			peer.disconnect();
		}
		for (ServiceController<? extends Service> controller : mServices.values()) {
			controller.destroy();
		}
		idle();
	}

	/**
	 * The app's singletons live as long as the JVM, while Robolectric gives each test a new
	 * application: the state one test left in them is dropped here.
	 */
	private void resetStatics() throws Exception {
		setStatic(SharedPreferenceManager.class, "sp", SharedPreferenceManager.getSharedPreferences(app));
		setStatic(GCApplication.class, "sGoComIMConfig", null);
		setStatic(VCardProvider.class, "sInstance", null);
		GCApplication.setIMConnectionSuccess(false);
		if (GCIMSystem.mConnection != null) {
			GCIMSystem.mConnection.disconnect();
			GCIMSystem.mConnection = null;
		}
		AndroidEventManager em = AndroidEventManager.getInstance();
		for (String name : new String[] { "mMapCodeToListener", "mMapCodeToListenerUseOnce", "mMapEventToListenerEx", "mSetRunningEvent" }) {
			Field f = AndroidEventManager.class.getDeclaredField(name);
			f.setAccessible(true);
			synchronized (em) {
				((java.util.Collection<?>) (f.get(em) instanceof Map ? ((Map<?, ?>) f.get(em)).keySet() : f.get(em))).clear();
			}
		}
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs what the main thread has queued. */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Lets the app's threads work until the condition holds, running the main thread meanwhile. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			followServices();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Creates and starts the services the app asked for, and ends those that stopped themselves, as
	 * the system would.
	 */
	@SuppressWarnings("unchecked")
	protected void followServices() {
		for (Class<?> c : new ArrayList<Class<?>>(mServices.keySet())) {
			if (shadowOf(mServices.get(c).get()).isStoppedBySelf()) {
				mServices.remove(c).destroy();
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> controller = mServices.get(c);
				if (controller == null) {
					controller = Robolectric.buildService(c, intent).create();
					mServices.put(c, controller);
				}
				controller.withIntent(intent).startCommand(0, 0);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Collects the events of a code as the app's listeners get them. */
	protected static class EventRecorder implements EventManager.OnEventListener {
		public final List<Event> events = new ArrayList<Event>();

		public EventRecorder(int... codes) {
			for (int code : codes) {
				AndroidEventManager.getInstance().addEventListener(code, this, false);
			}
		}

		@Override
		public void onEventRunEnd(Event event) {
			events.add(event);
		}

		public Event last() {
			return events.isEmpty() ? null : events.get(events.size() - 1);
		}

		public Event first(int code) {
			for (Event e : events) {
				if (e.getEventCode() == code) {
					return e;
				}
			}
			return null;
		}
	}

	/** Logs the app in through the login screen's event, GC_Login, and waits for IM_Login. */
	protected Event login(String user, String pwd) throws Exception {
		final EventRecorder recorder = new EventRecorder(EventCode.IM_Login);
		AndroidEventManager.getInstance().pushEvent(EventCode.GC_Login, user + "@" + DOMAIN, pwd, "127.0.0.1",
				sServer.getXmlPort());
		waitFor("IM_Login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recorder.last() != null;
			}
		});
		return recorder.last();
	}

	/**
	 * Another user's own connection to the server, as another phone would have it: the plain
	 * client library with the app's packet classes, so that it leaves the app's settings alone.
	 */
	protected XMPPConnection connectPeer(String user, String pwd) throws Exception {
		Class.forName(GoComConnection.class.getName()); // registers the app's packet providers
		XMPPConnection peer = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", sServer.getXmlPort()));
		peer.connect();
		Sys login = new Sys();
		login.mAttris.addAttribute("type", "login");
		login.mAttris.addAttribute("userid", user + "@" + DOMAIN);
		login.mAttris.addAttribute("password", Encrypter.encryptByMD5(pwd));
		PacketCollector collector = peer.createPacketCollector(new PacketTypeFilter(Sys.class));
		peer.sendPacket(login);
		Sys reply = (Sys) collector.nextResult(5000);
		collector.cancel();
		assertTrue("peer login", reply != null && reply.isResultAttrOk());
		mPeers.add(peer);
		return peer;
	}

	/** A one-to-one text message as the app itself builds it. */
	protected static Msg textMessage(String to, String text) {
		Msg msg = new Msg();
		msg.mAttris.addAttribute("type", "p2p");
		msg.mAttris.addAttribute("to", to + "@" + DOMAIN);
		msg.mAttris.addAttribute("msgtype", "text");
		msg.mAttris.addAttribute("tag", XMessage.buildMessageId());
		msg.mAttris.addAttribute("datetime", GoComConnection.DF_MSGTIME.format(new Date()));
		msg.addSubElement(PlainDomStruct.buildTextSubElement(text));
		return msg;
	}

	protected <T extends Activity> T startActivity(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	protected static boolean isMainLooper() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
