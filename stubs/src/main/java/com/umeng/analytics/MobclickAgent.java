/* Stand-in for the Umeng analytics SDK, which is not served: it records nothing. */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static void startWithConfigure(UMAnalyticsConfig config) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
	}

	public static class UMAnalyticsConfig {

		public UMAnalyticsConfig(Context context, String appKey, String channelId) {
		}
	}
}
