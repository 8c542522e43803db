/*
 * Reuses the chat screen to compose a notice: the chat input and message list are hidden, title
 * and content fields are shown, and a publish button sits in the title bar. On a click, both
 * fields must be non-empty, and then a background thread sends the URL-encoded title and body with
 * the local user as sender. A JSON reply containing "url" returns the title, content and url as
 * RESULT_OK to the caller of launchForResult. onInitMessage marks messages from this screen as
 * notices, with group id and name taken from shared preferences.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Context;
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
  * 功能描述: 发布通知，成功后返回通知的标题、内容和链接<br> 
  */
public class NotifyActivity extends ChatActivity {

	/**
	 * The title and content inputs, assigned in initWidget after the notice layout is set.
	 */
	EditText notifytitleEd,notifycontentEd;
	SharedPreferences myShare;
	String userId,userName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			 // The notice layout replaces the one set by super.onCreate; a failure here is
			 // swallowed.
			 setContentView(R.layout.activity_notify);
	        } catch (Exception e) {
	        }
	    addButtonInTitleRight(R.string.issue);
	    // The group id and name come from the "mid" and "mname" preferences and default to empty
	    // strings.
	    myShare = getSharedPreferences("myDataShare", Context.MODE_PRIVATE);
	    userId = myShare.getString("mid","");
	    userName = myShare.getString("mname","");
	    
	    //隐藏编辑栏
		mEditView.setVisibility(View.GONE);
		//隐藏聊天内容栏
		mListView.setVisibility(View.GONE);
		
		// Must run after setContentView so that findViewById sees the notice layout.
		initWidget();
		//设置多行
		notifytitleEd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		notifycontentEd.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		notifytitleEd.setSingleLine(false);
		notifycontentEd.setSingleLine(false);
	}

	public void initWidget(){
		notifytitleEd = (EditText)findViewById(R.id.ed_notifytitle);
		notifycontentEd = (EditText)findViewById(R.id.ed_notifycontent);
	}
    
	@Override
	protected void onTitleRightButtonClicked(View v) {
		// An empty title or an empty body shows a toast and sends no request.
		if(notifytitleEd.getText().toString()==null||"".equals(notifytitleEd.getText().toString())||
				notifycontentEd.getText().toString() ==null||"".equals(notifycontentEd.getText().toString())){
			mToastManager.show("标题或内容不能为空");
		}else{
			showProgressDialog();
			// The HTTP call runs on a new thread so the click handler returns right away.
			new Thread() {
				@Override
				public void run() {
					try {
						String strResult;
						strResult = HttpUtils.doGetString((GCApplication.getAsUrlPrefix() + "Bless/restful/bless/sendNotice?title="+URLEncoder.encode(notifytitleEd.getText().toString())+"&body="+URLEncoder.encode(notifycontentEd.getText().toString())+"&sender="+GCApplication.getLocalUser()));
						if (strResult != null) {
							dismissProgressDialog();
							JSONObject jo = new JSONObject(strResult);
							// Success requires a "url" key in the reply; any other JSON counts as
							// a failure.
							if (jo.has("url")) {
								 String url = jo.getString("url");
								 Intent in = new Intent();
                                 // The caller reads these three extras from the result intent.
                                 in.putExtra("notifytitle", notifytitleEd.getText().toString());
                                 in.putExtra("notifycontent", notifycontentEd.getText().toString());
                                 in.putExtra("notifyurl", url);
                                 setResult(RESULT_OK,in);
                                 finish();
							} else {
								mToastManager.show("发布通知失败");
							}
						} else {
							dismissProgressDialog();
							mToastManager.show("发布通知失败");
						}
					} catch (Exception e) {
						// Any failure, including reply text that is not valid JSON, closes the
						// dialog and shows the failure toast.
						e.printStackTrace();
						dismissProgressDialog();
						mToastManager.show("发布通知失败");
					}
				}
			}.start();
		}
	}
	@Override
	protected void onInitMessage(XMessage m, long serverTime) {
		super.onInitMessage(m, serverTime);
		//设置消息源为通知消息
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
	 * The requestCode comes back with the result in the caller's onActivityResult.
	 */
	public static void launchForResult(Activity activity,int requestCode) {
		Intent intent = new Intent(activity, NotifyActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}
}
