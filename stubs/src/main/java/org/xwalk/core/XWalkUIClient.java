/* Stand-in for Crosswalk's UI client (engine not served): XWalkView calls it from its WebChromeClient. */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

	public enum JavascriptMessageType {
		JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT
	}

	public XWalkUIClient(XWalkView view) {
	}

	public void onReceivedTitle(XWalkView view, String title) {
	}

	/** By default no file is chosen. */
	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		uploadFile.onReceiveValue(null);
	}

	/** False leaves the dialog to the WebView. */
	public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
			String message, String defaultValue, XWalkJavascriptResult result) {
		return false;
	}
}
