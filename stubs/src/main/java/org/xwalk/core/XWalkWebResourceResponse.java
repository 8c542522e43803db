/* Stand-in for Crosswalk's resource response (engine not served): holds the platform WebView's response. */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkWebResourceResponse {

	final WebResourceResponse mResponse;

	XWalkWebResourceResponse(WebResourceResponse response) {
		mResponse = response;
	}
}
