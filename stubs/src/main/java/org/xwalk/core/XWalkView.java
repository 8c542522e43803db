/*
 * Stand-in for Crosswalk's XWalkView (the Crosswalk engine is not served): a FrameLayout around the
 * platform's android.webkit.WebView. Loads, scripts and history go to that WebView; its WebViewClient
 * and WebChromeClient callbacks go to the XWalkResourceClient and XWalkUIClient set here (a JS
 * prompt, alert or confirm becomes onJavascriptModalDialog).
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Holds the resource and UI clients in fields that the inner WebViewClient and WebChromeClient
 * read on every callback, so a client may be set after construction; while a field is null, the
 * callbacks fall back to WebView defaults, and an SSL error is cancelled.
 */
public class XWalkView extends FrameLayout {

	private final WebView mWebView;
	private XWalkResourceClient mResourceClient;
	private XWalkUIClient mUIClient;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWebView.setWebViewClient(new Client());
		mWebView.setWebChromeClient(new ChromeClient());
	}

	/** Loads url, or content with url as its base address when content is not empty. */
	public void load(String url, String content) {
		if (TextUtils.isEmpty(content)) {
			mWebView.loadUrl(url);
		} else {
			mWebView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
		}
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		mWebView.evaluateJavascript(script, callback);
	}

	public XWalkSettings getSettings() {
		return new XWalkSettings(mWebView.getSettings());
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return new XWalkNavigationHistory(mWebView);
	}

	public String getUrl() {
		return mWebView.getUrl();
	}

	public void setResourceClient(XWalkResourceClient client) {
		mResourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		mUIClient = client;
	}

	public void setDownloadListener(final XWalkDownloadListener listener) {
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});
	}

	/**
	 * The mode is ignored here, unlike Crosswalk, where it chooses between a normal reload and one
	 * that bypasses the cache.
	 */
	public void reload(int mode) {
		mWebView.reload();
	}

	public void stopLoading() {
		mWebView.stopLoading();
	}

	public void onShow() {
		mWebView.onResume();
	}

	public void onHide() {
		mWebView.onPause();
	}

	public void pauseTimers() {
		mWebView.pauseTimers();
	}

	public void resumeTimers() {
		mWebView.resumeTimers();
	}

	public void onDestroy() {
		mWebView.destroy();
	}

	/** The platform WebView hands file-chooser results back through the callback itself. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private class Client extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mResourceClient != null) mResourceClient.onLoadStarted(XWalkView.this, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (mResourceClient != null) mResourceClient.onLoadFinished(XWalkView.this, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (mResourceClient != null)
				mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			if (mResourceClient == null) {
				handler.cancel();
				return;
			}
			mResourceClient.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean proceed) {
					if (proceed) handler.proceed(); else handler.cancel();
				}
			}, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
			if (mResourceClient == null) return null;
			XWalkWebResourceResponse response = mResourceClient.shouldInterceptLoadRequest(XWalkView.this,
					new XWalkWebResourceRequest() {
						@Override
						public Uri getUrl() {
							return request.getUrl();
						}
					});
			return response == null ? null : response.mResponse;
		}
	}

	private class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mResourceClient != null) mResourceClient.onProgressChanged(XWalkView.this, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (mUIClient != null) mUIClient.onReceivedTitle(XWalkView.this, title);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_PROMPT, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT, url, message, "", result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM, url, message, "", result);
		}

		private boolean dialog(XWalkUIClient.JavascriptMessageType type, String url, String message,
				String defaultValue, final JsResult result) {
			if (mUIClient == null) return false;
			return mUIClient.onJavascriptModalDialog(XWalkView.this, type, url, message,
					defaultValue == null ? "" : defaultValue, new XWalkJavascriptResult() {
						@Override
						public void confirm() {
							result.confirm();
						}
					});
		}

		@Override
		public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback,
				FileChooserParams params) {
			if (mUIClient == null) return false;
			mUIClient.openFileChooser(XWalkView.this, new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri uri) {
					callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
				}
			}, TextUtils.join(",", params.getAcceptTypes()), String.valueOf(params.isCaptureEnabled()));
			return true;
		}
	}
}
