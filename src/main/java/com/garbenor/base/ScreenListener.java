package com.garbenor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the screen turning on, turning off and being unlocked by the user. One receiver is
 * registered on the application context while updates are requested.
 */
public class ScreenListener {

	private final Context mContext;
	private final ScreenBroadcastReceiver mScreenReceiver = new ScreenBroadcastReceiver();
	private ScreenStateListener mScreenStateListener;
	private boolean mRegistered;

	public ScreenListener(Context context) {
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ScreenStateListener listener = mScreenStateListener;
			if (listener == null) {
				return;
			}
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onUserPresent();
			}
		}
	}

	/**
	 * Starts reporting to the listener; a later call replaces the listener.
	 */
	public void requestScreenStateUpdate(ScreenStateListener listener) {
		mScreenStateListener = listener;
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			mContext.registerReceiver(mScreenReceiver, filter);
			mRegistered = true;
		}
	}

	/**
	 * Stops reporting and unregisters the receiver.
	 */
	public void stopScreenStateUpdate() {
		mScreenStateListener = null;
		if (mRegistered) {
			mContext.unregisterReceiver(mScreenReceiver);
			mRegistered = false;
		}
	}
}
