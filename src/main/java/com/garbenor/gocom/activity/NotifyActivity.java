/*
 * Composes a broadcast notice with a title and body. It reuses ChatActivity but swaps in its own
 * layout and hides the inherited chat views. Publishing sends both texts to the server on a
 * background thread. When the JSON reply has a "url", the title, body and url go back to the
 * caller as RESULT_OK and the screen finishes. Messages set up through onInitMessage are tagged
 * with the group id and name read from the "myDataShare" preferences.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 群发通知
 *
 */

public class NotifyActivity extends ChatActivity {

	SharedPreferences myShare;
	String userId,userName;
	EditText notifytitleEd,notifycontentEd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any exception from replacing the parent's content view is swallowed, and setup
			// continues.
			setContentView(R.layout.activity_notify);
		} catch (Exception e) {
		}
		addButtonInTitleRight(R.string.issue);
		// Mode 0 is MODE_PRIVATE. Missing keys give empty strings, which then become the group id
		// and name in onInitMessage.
		myShare = getSharedPreferences("myDataShare", 0);
		userId = myShare.getString("mid", "");
		userName = myShare.getString("mname", "");
		
		// The inherited chat input and list are hidden so that only the notice fields show.
		mEditView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		initWidget();
		
		// Both fields are made multi-line so the title and body can wrap over several lines.
		notifytitleEd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		notifycontentEd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		notifytitleEd.setSingleLine(false);
		notifycontentEd.setSingleLine(false);
		
	}
	
	public void initWidget(){
		notifytitleEd = (EditText) findViewById(R.id.ed_notifytitle);
		notifycontentEd = (EditText) findViewById(R.id.ed_notifycontent);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {

		// Both fields must be non-empty; the text is not trimmed, so whitespace alone counts as
		// content.
		if (notifytitleEd.getText().toString()!=null&&!"".equals(notifytitleEd.getText().toString())
			&&notifycontentEd.getText().toString()!=null&&!"".equals(notifycontentEd.getText().toString())) {
			showProgressDialog();
			new Thread(){

				@Override
				public void run() {
					try {
						// URLEncoder applies form encoding, so a title "a b" is sent as "a+b"; the
						// sender is appended as is.
						String strResult = HttpUtils.doGetString(new StringBuilder(String.valueOf(GCApplication.getAsUrlPrefix()))
						.append("Bless/restful/bless/sendNotice?")
						.append("title=").append(URLEncoder.encode(notifytitleEd.getText().toString())).append("&")
						.append("body=").append(URLEncoder.encode(notifycontentEd.getText().toString())).append("&")
						.append("sender=").append(GCApplication.getLocalUser()).toString());
						// A null reply, a reply without "url" and any exception all end in the
						// same failure toast.
						if (strResult!=null) {
							dismissProgressDialog();
							JSONObject jo = new JSONObject(strResult);
							if (jo.has("url")) {
								String url = jo.getString("url");
								Intent in = new Intent();
								in.putExtra("notifytitle", notifytitleEd.getText().toString());
								in.putExtra("notifycontent", notifycontentEd.getText().toString());
								in.putExtra("notifyurl", url);
								// A caller that used launchForResult reads notifytitle,
								// notifycontent and notifyurl from this intent in its
								// onActivityResult.
								setResult(RESULT_OK, in);
								finish();
							} else {
								mToastManager.show("发布通知失败");
							}
						}else {
							dismissProgressDialog();
							mToastManager.show("发布通知失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						dismissProgressDialog();
						mToastManager.show("发布通知失败");
					}
					
				}
				
			}.start();
			
		}else {
			mToastManager.show("标题或内容不能为空");
		}
	}
	
	@Override
	protected void onInitMessage(XMessage m) {
		super.onInitMessage(m);
		// Every message this activity sets up gets type 3 and the group id and name taken from
		// preferences.
		m.setFromType(3);
		m.setGroupId(userId);
		m.setGroupName(userName);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
	}
	
	/**
	 * Use this rather than a plain start when the caller needs the published notice's url back
	 * under its requestCode.
	 */
	public static void launchForResult(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, NotifyActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
}
