/* Stand-in for Crosswalk's resource client (engine not served): XWalkView calls it from its WebViewClient and WebChromeClient. */
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;

public class XWalkResourceClient {

	public static final int ERROR_UNKNOWN = WebViewClient.ERROR_UNKNOWN;
	public static final int ERROR_HOST_LOOKUP = WebViewClient.ERROR_HOST_LOOKUP;
	public static final int ERROR_CONNECT = WebViewClient.ERROR_CONNECT;
	public static final int ERROR_TIMEOUT = WebViewClient.ERROR_TIMEOUT;
	public static final int ERROR_UNSUPPORTED_SCHEME = WebViewClient.ERROR_UNSUPPORTED_SCHEME;

	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public void onProgressChanged(XWalkView view, int progressInPercent) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}

	/** By default an untrusted certificate is refused. */
	public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
		callback.onReceiveValue(false);
	}

	/** Null lets the WebView load the request itself. */
	public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
		return null;
	}

	public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
		return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, data));
	}
}
