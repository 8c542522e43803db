/* Stand-in for Crosswalk's settings (engine not served): forwards to the platform WebView's WebSettings. */
package org.xwalk.core;

import android.webkit.WebSettings;

public class XWalkSettings {

	private final WebSettings mSettings;

	XWalkSettings(WebSettings settings) {
		mSettings = settings;
	}

	public void setUseWideViewPort(boolean use) {
		mSettings.setUseWideViewPort(use);
	}

	public void setLoadWithOverviewMode(boolean overview) {
		mSettings.setLoadWithOverviewMode(overview);
	}

	public void setCacheMode(int mode) {
		mSettings.setCacheMode(mode);
	}

	public void setTextZoom(int textZoom) {
		mSettings.setTextZoom(textZoom);
	}
}
