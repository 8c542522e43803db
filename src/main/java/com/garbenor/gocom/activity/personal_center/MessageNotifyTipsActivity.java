/*
 * Shows a screen titled with the message-notification tips string and a back button, with no
 * behaviour of its own.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;

public class MessageNotifyTipsActivity extends GCBaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.msg_notify_tips;
		ba.mAddBackButton = true;
	}
	
	/**
	 * Opens the screen from any activity with a plain intent and no extras.
	 */
	public static void launch(Activity activity){
		Intent intent = new Intent(activity, MessageNotifyTipsActivity.class);
		activity.startActivity(intent);
	}
}
