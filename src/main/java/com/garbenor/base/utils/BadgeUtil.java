package com.garbenor.base.utils;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 设置桌面图标上的未读数角标，通过启动器能识别的 BADGE_COUNT_UPDATE 广播。
 */
public class BadgeUtil {

	/**
	 * Sets the launcher badge to count; 0 clears it. The notification, if any, is the one shown
	 * with the count; the broadcast does not need it.
	 */
	public static void setBadgeCount(Notification notification, Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launch == null ? null : launch.getComponent();
		if (component == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", component.getClassName());
		context.sendBroadcast(intent);
	}
}
