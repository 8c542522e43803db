/* Stand-in for Crosswalk's navigation history (engine not served): the platform WebView's back/forward list. */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkNavigationHistory {

	public enum Direction {
		BACKWARD, FORWARD
	}

	private final WebView mWebView;

	XWalkNavigationHistory(WebView webView) {
		mWebView = webView;
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void navigate(Direction direction, int steps) {
		mWebView.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
	}
}
