/*
 * Checks the shared AndroidEventManager singleton under Robolectric: which thread runs an event
 * and which announces it, that runEvent blocks and a throwing runner fails the event, and how
 * use-once and per-event listeners are heard. Recorder records what listeners get, and each
 * asynchronous test polls with waitFor, which pumps the main looper so that callbacks posted there
 * run.
 */
package com.garbenor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AndroidEventManagerTest {

	/**
	 * Codes for the tests' runners and listeners on the shared manager.
	 */
	private static final int CODE = 100000;
	private static final int NOTICE = 100001;

	private final AndroidEventManager mManager = AndroidEventManager.getInstance();

	private static class Recorder implements EventManager.OnEventListener {
		final List<Event> events = new ArrayList<Event>();
		final List<Thread> threads = new ArrayList<Thread>();

		@Override
		public void onEventRunEnd(Event event) {
			events.add(event);
			threads.add(Thread.currentThread());
		}
	}

	/**
	 * Polls for up to 5 s, running main-looper tasks every 10 ms; on timeout it just returns, and
	 * the test's asserts report the shortfall.
	 */
	private static void waitFor(Recorder recorder, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (recorder.events.size() < count && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@Test
	public void pushedEventRunsOffTheMainThreadAndIsAnnouncedOnIt() throws Exception {
		final List<Thread> runnerThreads = new ArrayList<Thread>();
		mManager.registerEventRunner(CODE, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) {
				runnerThreads.add(Thread.currentThread());
				event.addReturnParam("done " + event.getParamAtIndex(0));
				event.setSuccess(true);
			}
		});
		Recorder recorder = new Recorder();
		mManager.addEventListener(CODE, recorder, false);
		mManager.pushEvent(CODE, "a");
		waitFor(recorder, 1);
		mManager.removeEventListener(CODE, recorder);

		assertEquals(1, recorder.events.size());
		Event event = recorder.events.get(0);
		assertTrue(event.isSuccess());
		assertEquals("done a", event.getReturnParamAtIndex(0));
		// The runner must run on a worker thread while the listener hears the end on the main
		// thread.
		assertNotSame(Looper.getMainLooper().getThread(), runnerThreads.get(0));
		assertSame(Looper.getMainLooper().getThread(), recorder.threads.get(0));
	}

	@Test
	public void runEventIsSynchronousAndAFailingRunnerFailsTheEvent() {
		mManager.registerEventRunner(CODE, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				throw new Exception("server gone");
			}
		});
		Recorder recorder = new Recorder();
		mManager.addEventListener(CODE, recorder, false);
		// runEvent returns only after the listener has heard the event, so no waiting is needed
		// before the asserts.
		Event event = mManager.runEvent(CODE);
		mManager.removeEventListener(CODE, recorder);

		assertTrue(!event.isSuccess());
		assertEquals(1, recorder.events.size());
		assertSame(event, recorder.events.get(0));
	}

	@Test
	public void aUseOnceListenerHearsOneEventAndAnExListenerOnlyItsOwn() throws Exception {
		Recorder once = new Recorder();
		Recorder ex = new Recorder();
		// The third argument true makes the listener use-once: of the three NOTICE events it hears
		// one.
		mManager.addEventListener(NOTICE, once, true);
		mManager.pushEventEx(NOTICE, ex, "mine");
		mManager.runEvent(NOTICE, "other");
		mManager.runEvent(NOTICE, "again");
		waitFor(ex, 1);

		assertEquals(1, once.events.size());
		assertEquals(1, ex.events.size());
		// The per-event listener hears just the event pushed with it, not the two run after.
		assertEquals("mine", ex.events.get(0).getParamAtIndex(0));
	}

	@Test
	public void anExListenerRemovedBeforeItsEventEndsHearsNothing() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		mManager.registerEventRunner(CODE, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				// Blocking here keeps the event running while removeEventEx detaches its listener.
				release.await();
			}
		});
		Recorder all = new Recorder();
		Recorder ex = new Recorder();
		mManager.addEventListener(CODE, all, true);
		mManager.pushEventEx(CODE, ex, "closed");
		mManager.removeEventEx(CODE, "closed");
		release.countDown();
		waitFor(all, 1);

		// The code's listener still hears the event; only the per-event listener is dropped.
		assertEquals(1, all.events.size());
		assertEquals(0, ex.events.size());
	}
}
