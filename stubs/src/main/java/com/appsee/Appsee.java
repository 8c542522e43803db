/* Stand-in for the Appsee analytics SDK, which is not served: it records nothing. */
package com.appsee;

import java.util.Map;

public class Appsee {

	public static void start(String apiKey) {
	}

	public static void startScreen(String screenName) {
	}

	public static void addEvent(String eventName, Map<String, Object> properties) {
	}
}
