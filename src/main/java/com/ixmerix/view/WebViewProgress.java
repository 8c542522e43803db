/*
 * Adds a 3 dp horizontal progress bar over the top of a WebView, fed by the chrome client's load
 * progress and hidden once a page reaches 100.
 */
package com.ixmerix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A WebView with a thin progress bar along its top while a page loads. Pages open inside the view.
 */
public class WebViewProgress extends WebView {

	private ProgressBar mProgressBar;

	public WebViewProgress(Context context) {
		super(context);
		init();
	}

	public WebViewProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		int nHeight = (int) (3 * getResources().getDisplayMetrics().density);
		// WebView's layout params take width, height, x and y, so the bar sits at the top-left
		// across the full width.
		addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, nHeight, 0, 0));
		getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links loading in this view.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				mProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
	}
}
