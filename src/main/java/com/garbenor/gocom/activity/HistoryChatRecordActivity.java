/*
 * Shows the local user's message history with one peer as a web page. `launch` passes the peer id,
 * a fromtype and an optional message id. `onCreate` builds a `message_history.jsp` URL from these
 * and loads it into the `WebView` inherited from `WebViewActivity`.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;

import java.net.URLEncoder;

//查看聊天历史记录
public class HistoryChatRecordActivity extends WebViewActivity{

	private String mId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		// fromtype defaults to 1 when absent and is mapped to peertype as 1 to "0", 3 to "1" and 2
		// to "2"; any other value keeps "0".
		int fromtype = getIntent().getIntExtra("fromtype", 1);
		String msgid = getIntent().getStringExtra("msgid");
		String peertype = "0";
		if(fromtype == 1){
			peertype = "0";
		}else if(fromtype == 3){
			peertype = "1";
		}else if(fromtype == 2){
			peertype = "2";
		}
		// User id and peer id are encoded with the one-argument `URLEncoder.encode`. With fromtype
		// 3 the query reads `userid=...&peertype=1&peerid=...`.
		mUrl = GCApplication.getAsUrlPrefix()+"message_history.jsp?userid="+URLEncoder.encode(GCApplication.getLocalUser())+"&peertype="+peertype+"&peerid="+URLEncoder.encode(mId);
		// A null or empty msgid adds no `msgid` parameter; otherwise it is appended as given, e.g.
		// `&msgid=42`.
		if(!TextUtils.isEmpty(msgid)){
			mUrl += "&msgid="+msgid;
		}
		mWebView.loadUrl(mUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.history_chat_record;
	}
	
	public static void launch(Activity activity,String id,int fromtype,String msgid){
		Intent intent = new Intent(activity,HistoryChatRecordActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("fromtype", fromtype);
		intent.putExtra("msgid", msgid);
		activity.startActivity(intent);
	}
}
