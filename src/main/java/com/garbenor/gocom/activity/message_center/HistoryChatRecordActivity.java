/*
 * Shows a conversation's message history as a web page in the inherited WebView. It builds the
 * page URL from the app's URL prefix, the local user id, a peer type and the peer id, plus a
 * message id when one is given.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.WebViewActivity;

import java.net.URLEncoder;

public class HistoryChatRecordActivity extends WebViewActivity {
	
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		
		// Default source type 1 means a one-to-one chat.
		int fromType = getIntent().getIntExtra("fromtype", 1);
		String msgId = getIntent().getStringExtra("msgid");
		
		// 1: chat, 3: discussion, 2: group
		String peerType = "0";
		// Maps source type to peer type: 1 gives "0", 3 gives "1", 2 gives "2"; any other value
		// keeps "0".
		if(fromType == 1)
			peerType = "0";
		else if(fromType == 3)
			peerType = "1";
		else if(fromType == 2)
			peerType = "2";
		
		// User and peer ids are URL-encoded with the platform default encoding; msgid is appended
		// as given.
		mUrl = GCApplication.getAsUrlPrefix()+"message_history.jsp?userid="+
				URLEncoder.encode(GCApplication.getLocalUser())+
				"&peertype="+peerType+
				"&peerid="+URLEncoder.encode(mId);
		// msgid is appended only when non-empty.
		if(!TextUtils.isEmpty(msgId))
			mUrl = mUrl+"&msgid="+msgId;
		mWebView.loadUrl(mUrl);
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}


	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba)
	{
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.history_chat_record;
	}
	
	/**
	 * formType is stored under the "fromtype" extra read in onCreate.
	 */
	public static void launch(Activity a, String id,int formType,String msgId){
		Intent i = new Intent(a,HistoryChatRecordActivity.class);
		i.putExtra("id", id);
		i.putExtra("fromtype", formType);
		i.putExtra("msgid", msgId);
		a.startActivity(i);
	}
	
}
