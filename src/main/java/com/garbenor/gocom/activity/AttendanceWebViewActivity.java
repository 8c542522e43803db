/*
 * Shows a web page with JavaScript enabled and a bridge named "orglistener". If the start URL
 * contains "frmSubmitPage", flag becomes 2 and each finished matching page receives the intent's
 * "data" through JSUtil.addOrgUser; otherwise flag is 1 and such pages get the org-search listener
 * script injected. When the page calls openOrg, AddMemberForServerActivity starts with the current
 * message and URL. JavaScript alerts are captured into message instead of being shown.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenor.utils.JSUtil;

/**
 *        @function 自定义webview
 */
@SuppressLint("SetJavaScriptEnabled")
public class AttendanceWebViewActivity extends WebViewActivity {
	
	private String message;
	/**
	 * 1 means inject the org-click listener script, 2 means write the passed data back into the
	 * page; fixed in onCreate from the start URL.
	 */
	private int flag = 1;

	private String url;
	
	private static final String ATTENDANCEDATA = "data";
	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView.getSettings().setJavaScriptEnabled(true);
		//设置Web视图
		mWebView.setWebChromeClient(new MyWebChromeClient());
		//设置在当前webview中响应事件，而不是调用系统浏览器
		mWebView.setWebViewClient(new MyWebViewClient());
		url = getIntent().getStringExtra("url");
		// The branches differ only in flag, which onPageFinished reads to choose the script it
		// injects.
		if(url != null && url.contains("frmSubmitPage")){
			mWebView.loadUrl(url);
			message = getIntent().getStringExtra(ATTENDANCEDATA);
			mWebView.addJavascriptInterface(new JavascriptInterface(this), "orglistener");
			flag = 2;
		}else{
			flag = 1;
			mWebView.loadUrl(url);
			mWebView.addJavascriptInterface(new JavascriptInterface(this), "orglistener");
		}

	}
	
	public static void launch(Activity activity, String strTitle, String strUrl, String data) {
		// An empty or null URL starts nothing.
		if (!TextUtils.isEmpty(strUrl)) {
			Intent intent = new Intent(activity, AttendanceWebViewActivity.class);
			intent.putExtra("title", strTitle);
			intent.putExtra("url", strUrl);
			intent.putExtra("data", data);
			activity.startActivity(intent);
		}
	}

	// 给页面中的组织选择控件挂上点击监听
	private void addOrgClickListner() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(JSUtil.jsListenerOrgSearch);
	}

	// 把选中的人员数据写回页面
	private void addAttendanceData(String data) {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(JSUtil.addOrgUser(data));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class JavascriptInterface {
		 private Context context;

		    public JavascriptInterface(Context context) {
		        this.context = context;
		    }
		
		 public void openOrg(String org) {
 
             Intent intent = new Intent();
			 // message holds the intent data or the text of the last JavaScript alert, whichever
			 // was set last; url is the last finished page.
			 intent.putExtra(ATTENDANCEDATA, message);
			 intent.putExtra("url", url);
             intent.setClass(context, AddMemberForServerActivity.class);
             context.startActivity(intent);
		    }
	}
	 
	 protected class MyWebChromeClient extends WebChromeClient {
		 //处理javascript中的alert
		@Override
		public boolean onJsAlert(WebView view, String url, String ms, JsResult result) {
			// Returning true after confirm() marks the alert as handled, so no dialog appears and
			// the page continues.
			message = ms;
			result.confirm();
			return true;
		}
	 }
	 
	 private class MyWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	return super.shouldOverrideUrlLoading(view, url);
		} 
	    
	    /**
	     * 每加载成功一个页面的时候都会走这个方法
	     */
	    @Override
	    public void onPageFinished(WebView view, String uri) {
		   view.getSettings().setJavaScriptEnabled(true);
	       super.onPageFinished(view, uri);
	       // Overwrites the field that openOrg forwards, so it always carries the latest finished
	       // page.
	       url = uri;
	       if(url.contains("frmSubmitPage")){
	    	    if(flag == 1){
	    		  addOrgClickListner();
	    	    }else{
	    	    	// This local shadows the field and rereads the original intent extra, so alert
	    	    	// text captured into message is never injected here.
	    	    	String message = getIntent().getStringExtra(ATTENDANCEDATA);
	    		    addAttendanceData(message); 
	    	    }	    		
         }
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	     	super.onPageStarted(view, url, favicon); 
		}
		
		/**
		 * 访问网页出错的时候，就会走这个方法
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
	}

}
