package com.garbenor.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's event manager. A code has at most one runner, which does the work; pushEvent runs it on
 * a worker thread, runEvent on the calling thread. When it ends (or at once, for a code with no
 * runner) the listeners of the code are called on the main thread. A listener added with bOnce is
 * called once and then dropped; pushEventEx adds a listener for that one event only.
 */
public class AndroidEventManager extends EventManager {

	private static AndroidEventManager sInstance;

	private final Map<Integer, OnEventRunner> mMapCodeToRunner = new HashMap<Integer, OnEventRunner>();
	private final Map<Integer, List<OnEventListener>> mMapCodeToListener = new HashMap<Integer, List<OnEventListener>>();
	private final Map<Integer, List<OnEventListener>> mMapCodeToListenerUseOnce = new HashMap<Integer, List<OnEventListener>>();
	private final Map<Event, List<OnEventListener>> mMapEventToListenerEx = new HashMap<Event, List<OnEventListener>>();
	private final Set<Event> mSetRunningEvent = Collections.newSetFromMap(new IdentityHashMap<Event, Boolean>());

	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private Handler mMainHandler;

	public static synchronized AndroidEventManager getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidEventManager();
		}
		return sInstance;
	}

	@Override
	public synchronized void registerEventRunner(int eventCode, OnEventRunner runner) {
		mMapCodeToRunner.put(eventCode, runner);
	}

	@Override
	public void addEventListener(int eventCode, OnEventListener listener, boolean bOnce) {
		Map<Integer, List<OnEventListener>> map = bOnce ? mMapCodeToListenerUseOnce : mMapCodeToListener;
		synchronized (this) {
			List<OnEventListener> listeners = map.get(eventCode);
			if (listeners == null) {
				listeners = new ArrayList<OnEventListener>();
				map.put(eventCode, listeners);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public synchronized void removeEventListener(int eventCode, OnEventListener listener) {
		remove(mMapCodeToListener, eventCode, listener);
	}

	public synchronized void removeListenerUserOnce(int eventCode, OnEventListener listener) {
		remove(mMapCodeToListenerUseOnce, eventCode, listener);
		for (Map.Entry<Event, List<OnEventListener>> entry : mMapEventToListenerEx.entrySet()) {
			if (entry.getKey().getEventCode() == eventCode) {
				entry.getValue().remove(listener);
			}
		}
	}

	private void remove(Map<Integer, List<OnEventListener>> map, int eventCode, OnEventListener listener) {
		List<OnEventListener> listeners = map.get(eventCode);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public Event runEvent(int eventCode, Object... params) {
		Event event = new Event(eventCode, params);
		execute(event, getRunner(eventCode));
		notifyEventRunEnd(event);
		return event;
	}

	@Override
	public void pushEvent(int eventCode, Object... params) {
		pushEvent(new Event(eventCode, params));
	}

	/**
	 * Pushes the event and calls the listener when this event, and no other, has run.
	 */
	public void pushEventEx(int eventCode, OnEventListener listener, Object... params) {
		Event event = new Event(eventCode, params);
		synchronized (this) {
			List<OnEventListener> listeners = mMapEventToListenerEx.get(event);
			if (listeners == null) {
				listeners = new ArrayList<OnEventListener>();
				mMapEventToListenerEx.put(event, listeners);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		pushEvent(event);
	}

	/**
	 * Forgets the listeners that pushEventEx gave for this event.
	 */
	public synchronized void removeEventEx(int eventCode, Object... params) {
		mMapEventToListenerEx.remove(new Event(eventCode, params));
	}

	/**
	 * Drops every pushed event that has not ended and the listeners waiting for them: their
	 * results are no longer announced.
	 */
	public synchronized void cancelAllEvent() {
		mSetRunningEvent.clear();
		mMapEventToListenerEx.clear();
	}

	private void pushEvent(final Event event) {
		final OnEventRunner runner = getRunner(event.getEventCode());
		if (runner == null) {
			notifyEventRunEnd(event);
			return;
		}
		synchronized (this) {
			mSetRunningEvent.add(event);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				execute(event, runner);
				boolean bCancelled;
				synchronized (AndroidEventManager.this) {
					bCancelled = !mSetRunningEvent.remove(event);
				}
				if (!bCancelled) {
					notifyEventRunEnd(event);
				}
			}
		});
	}

	private synchronized OnEventRunner getRunner(int eventCode) {
		return mMapCodeToRunner.get(eventCode);
	}

	private void execute(Event event, OnEventRunner runner) {
		if (runner != null) {
			try {
				runner.onEventRun(event);
			} catch (Exception e) {
				event.setSuccess(false);
				e.printStackTrace();
			}
		}
	}

	private void notifyEventRunEnd(final Event event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callListeners(event);
		} else {
			synchronized (this) {
				if (mMainHandler == null) {
					mMainHandler = new Handler(Looper.getMainLooper());
				}
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					callListeners(event);
				}
			});
		}
	}

	private void callListeners(Event event) {
		List<OnEventListener> listeners = new ArrayList<OnEventListener>();
		synchronized (this) {
			List<OnEventListener> list = mMapCodeToListener.get(event.getEventCode());
			if (list != null) {
				listeners.addAll(list);
			}
			list = mMapCodeToListenerUseOnce.remove(event.getEventCode());
			if (list != null) {
				listeners.addAll(list);
			}
			list = mMapEventToListenerEx.remove(event);
			if (list != null) {
				listeners.addAll(list);
			}
		}
		for (OnEventListener listener : listeners) {
			listener.onEventRunEnd(event);
		}
	}
}
