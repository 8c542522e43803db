/*
 * Posts and clears the one new-message notification. showNewMessage checks the global notify
 * setting first, then the group's or user's, and returns early if either is off. It then creates
 * the channel when needed, builds the title, text and launch intent, and posts under one fixed id.
 * Each new message therefore replaces the one before, and clearStatusBar cancels that same id.
 */
package com.garbenor.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.recentchatprovider.XMessageRecentChatProvider;

/**
 * The status-bar notification of new messages: one notification, showing the last message and
 * opening the app, with sound and vibration after the settings of ConfigManager.
 */
public class StatusBarManager {

	/**
	 * Every notify and cancel uses this id, so at most one notification of new messages is shown
	 * at a time.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "message";

	private static StatusBarManager sInstance;

	/**
	 * Synchronized so two threads asking at once still share one instance.
	 */
	public static synchronized StatusBarManager getInstance() {
		if (sInstance == null) {
			sInstance = new StatusBarManager();
		}
		return sInstance;
	}

	private final XMessageRecentChatProvider mContentProvider = new XMessageRecentChatProvider();

	private StatusBarManager() {
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) XApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows the message in the status bar, unless new messages, or those of its user or group,
	 * are not to be notified.
	 */
	public void showNewMessage(XMessage m) {
		ConfigManager config = ConfigManager.getInstance();
		if (!config.isReceiveNewMessageNotify("global", GCApplication.getLocalUser())) {
			return;
		}
		// A message with a non-empty group id is checked against the group's setting, any other
		// against its sender's.
		if (m.isFromGroup() ? !config.isReceiveNewMessageNotify("group", m.getGroupId())
				: !config.isReceiveNewMessageNotify("user", m.getUserId())) {
			return;
		}
		Context context = XApplication.getApplication();
		NotificationManager nm = getNotificationManager();
		// Channels exist from Android 8 on; it is made once and found again by its id afterwards.
		if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.setup_msg_notify), NotificationManager.IMPORTANCE_DEFAULT));
		}
		String title = m.isFromGroup() ? m.getGroupName() : m.getUserName();
		// With no name known, the id of the conversation is shown instead.
		if (TextUtils.isEmpty(title)) {
			title = m.getOtherSideId();
		}
		// A new row keyed by the conversation id serves only to get the message's text.
		String content = mContentProvider.getContent(new RecentChat(m.getOtherSideId()), m);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent can be null, for instance for a package without a launcher activity;
		// an empty intent keeps the call working.
		if (intent == null) {
			intent = new Intent();
		}
		// Needed to start an activity from the application context, which is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Sound and vibration on gives DEFAULT_SOUND | DEFAULT_VIBRATE = 3; from Android 8 on, the
		// channel's own settings govern them instead.
		int defaults = 0;
		if (config.isReceiveNewMessageSoundNotify()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (config.isReceiveNewMessageVibrateNotify()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.splash_logo)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(title + ":" + content)
				.setWhen(m.getSendTime())
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(pi)
				.build();
		nm.notify(NOTIFICATION_ID, notification);
	}

	/** Takes the new-message notification away. */
	public void clearStatusBar() {
		getNotificationManager().cancel(NOTIFICATION_ID);
	}
}
