/*
 * Stand-in for the Huawei push (HMS) receiver, which is not served and needs Huawei's push service.
 * It is a plain BroadcastReceiver: a broadcast with one of the actions below is handed to the callback
 * a subclass overrides, so a test can drive the receiver by sending such an intent.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {

	/** Token broadcast: extra {@link #EXTRA_TOKEN} (String) goes to onToken. */
	public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
	/** Pass-through message broadcast: extra {@link #EXTRA_MSG} (byte[]) goes to onPushMsg. */
	public static final String ACTION_PUSH_MSG = "com.huawei.android.push.intent.RECEIVE";
	/** Push state broadcast: extra {@link #EXTRA_STATE} (boolean) goes to onPushState. */
	public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
	/** Notification event broadcast: goes to onEvent with {@link Event#NOTIFICATION_OPENED}. */
	public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";

	public static final String EXTRA_TOKEN = "device_token";
	public static final String EXTRA_MSG = "msg_data";
	public static final String EXTRA_STATE = "push_state";

	public enum Event {
		NOTIFICATION_OPENED
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		if (ACTION_TOKEN.equals(action)) {
			onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
		} else if (ACTION_PUSH_MSG.equals(action)) {
			onPushMsg(context, intent.getByteArrayExtra(EXTRA_MSG), extras);
		} else if (ACTION_PUSH_STATE.equals(action)) {
			onPushState(context, intent.getBooleanExtra(EXTRA_STATE, false));
		} else if (ACTION_EVENT.equals(action)) {
			onEvent(context, Event.NOTIFICATION_OPENED, extras);
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onPushState(Context context, boolean pushState) {
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}
}
