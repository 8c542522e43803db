/*
 * Shows a web page for sending a group message inside a progress-showing web view under a titled
 * back-button screen. The page address is built from the server IP in the application's IM config,
 * a fixed port and path, and the local user as the userid query value.
 */
package com.ixmerix.activity;

import android.os.Bundle;

import com.ixmerix.util.Share;
import com.ixmerix.view.WebViewProgress;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.GoComIMConfig;

public class GroupChatWebActivity extends GCBaseActivity {
	
	/**
	 * Read once when the activity object is created, so a later config change does not affect this
	 * instance.
	 */
	private final GoComIMConfig config = GCApplication.getGoComIMConfig();
	private WebViewProgress webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_web);
		
		// Uses plain http on port 9901. The local user id is appended unchanged as the userid
		// parameter.
		String groupUrl = "http://" + config.getIP() 
				+ ":9901/donghangyewu/GroupController/intoSendGroupMsgpage?userid="
				+ GCApplication.getLocalUser();
		
		webView = (WebViewProgress) findViewById(R.id.group_web);
		webView.loadUrl(groupUrl);
		
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.agroup_web_title;
	}

	private void gobackClick() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Share.d("退出@群发!");
		// Called after super.onDestroy to release the web view.
		webView.destroy();
	}
}
