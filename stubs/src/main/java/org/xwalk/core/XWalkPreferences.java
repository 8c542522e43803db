/* Stand-in for Crosswalk's preferences (engine not served): "remote-debugging" turns on the platform WebView's debugging. */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

	public static void setValue(String key, boolean enabled) {
		if ("remote-debugging".equals(key)) {
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
	}
}
