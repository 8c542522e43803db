/*
 * Shows a business chat and adds a title-bar button built from a downloaded menu. It extends the
 * base chat screen and marks each outgoing message as a business message for this chat's id and
 * name. On create it pushes a menu download. When that download ends, the returned XML is parsed
 * into `patulous`, and the parsed icon URL starts an image download. When the image download ends,
 * the image saved for this id is decoded and shown as the right title button, which opens a web
 * view with the parsed url. Messages are synced with "biz" on each resume and after a successful
 * IM reconnect.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.activity.BaseChatActivity;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.Patulous;
import com.garbenor.im.XMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BusinessChatActivity extends BaseChatActivity{
	
	/**
	 * Holds the attributes of the last "patulous" start tag parsed by getRightButtonMSG. It is
	 * null until a menu containing that tag has been parsed, and each later parse replaces it.
	 */
	Patulous patulous;
   /**
    * Set to the latest created instance in onCreate and cleared in onDestroy if still this one.
    */
   public  static BusinessChatActivity sInstance; 
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pushes the menu download for mId; the result is handled in onEventRunEnd once the
		// listener on the next line is registered.
		updataMeun();
		addAndManageEventListener(EventCode.BIZ_DownloadMeun);
		addAndManageEventListener(EventCode.START_WEBVIEW);
		addAndManageEventListener(EventCode.BIZ_DownloadRightImage);
		
        sInstance = this;
        
        // The attachment panel offers three kinds in this order: photo, video and file.
        List<GroupApp> itemList = new ArrayList<GroupApp>();
        itemList.add(new GroupApp(GroupApp.PHOTO, "照片"));
        itemList.add(new GroupApp(GroupApp.VIDEO, "视频"));
        itemList.add(new GroupApp(GroupApp.FILE, "文件"));
        mEditView.setPluginList(itemList);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so messages are resynced each time the screen returns to the
		// foreground.
		this.pushMsgSync("biz");
	}
	
	private  void updataMeun(){
		// 请求下载菜单
		AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadMeun, mId);	
	}
	
	@Override
	protected void onInit() {
		super.onInit();
		addAndManageEventListener(EventCode.BIZ_DownloadImage);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static reference is cleared only while it still points to this instance, so a newer
		// instance whose onCreate ran before this onDestroy keeps its reference.
		if (sInstance == this) {
			sInstance = null;
		}
	}

	@Override
	protected void onInitMessage(XMessage msg, long seq) {
		super.onInitMessage(msg, seq);
		// The base class sets the other fields first, then each message is marked as a business
		// message and addressed to this chat's id and name.
		msg.setFromType(XMessage.FROMTYPE_BIZ);
		msg.setGroupId(mId);
        msg.setGroupName(mName);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText= mName;
	}

	
	/**
	 * Starts this screen with "id" and "name" extras; a null name is sent as an empty string.
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this screen in
	 * the task.
	 */
	public static void launch(Activity act,String strBizId,String strBizName){
    	Intent itt = new Intent(act,BusinessChatActivity.class);
    	itt.putExtra("id", strBizId);
    	itt.putExtra("name", strBizName==null?"":strBizName);
    	itt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(itt);
    }

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		if(event.getEventCode()==EventCode.BIZ_DownloadMeun){
			// The first return value is the menu XML; if it is null or empty, nothing is parsed
			// and `patulous` keeps its previous value.
			String str = (String) event.getReturnParamAtIndex(0);
			try {
				getRightButtonMSG(str);
				if(patulous!=null){
					// Requests the icon image using the parsed icon_url and this id. A parse
					// exception skips the request and is only printed.
					AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadRightImage,patulous.mAttris.getAttributeValue("icon_url"),mId);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if(event.getEventCode()==EventCode.BIZ_DownloadRightImage){
			// The icon is read from a file path derived from mId; if that file does not exist, no
			// button is added.
			File file = new File(FilePaths.getBizImageFilePath(mId));
			if(file.exists()){
				Bitmap b = BitmapFactory.decodeFile(FilePaths.getBizImageFilePath(mId));
				addImageButtonInTitleRight(b);
			}
		}
		// Resyncs only for an IM login event, only while connection notifications are enabled, and
		// only if the IM connection succeeded.
		if (mNotifyConnection) {
			if(event.getEventCode() == EventCode.IM_Login){
				if(GCApplication.isIMConnectionSuccess()){
					//重连刷新消息
					pushMsgSync("biz");
				}
			}
		}
		
	}
	
	@Override
	protected void onTitleRightButtonClicked(View view) {
		super.onTitleRightButtonClicked(view);
		// A web view is started only when the parsed url attribute is non-empty; the first event
		// parameter is an empty string.
		if(!TextUtils.isEmpty(patulous.mAttris.getAttributeValue("url"))){
			AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "",patulous.mAttris.getAttributeValue("url"));
		}
	}
	/**
	 * 获取公众号菜单协议
	 * @param str
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	private void getRightButtonMSG(String str) throws XmlPullParserException, IOException {
		// Walks every parser event up to END_DOCUMENT. Each "patulous" start tag creates a new
		// Patulous, so when several appear the last one wins. Only the six named attributes are
		// copied, and each only when it is non-empty; all other tags and text are ignored.
		if(!TextUtils.isEmpty(str)){
			XmlPullParser xmlPull = Xml.newPullParser();
			InputStream input =	new ByteArrayInputStream(str.getBytes());
			xmlPull.setInput(input, "UTF-8");
			int event = xmlPull.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if(xmlPull.getName().equals("patulous")){
						patulous = new Patulous();
						if(!TextUtils.isEmpty(xmlPull.getAttributeValue(null, "name"))){
							patulous.mAttris.addAttribute("name", xmlPull.getAttributeValue(null, "name"));
						}
						if(!TextUtils.isEmpty(xmlPull.getAttributeValue(null, "zh_value"))){
							patulous.mAttris.addAttribute("zh_value", xmlPull.getAttributeValue(null, "zh_value"));
						}
						if(!TextUtils.isEmpty(xmlPull.getAttributeValue(null, "en_value"))){
							patulous.mAttris.addAttribute("en_value", xmlPull.getAttributeValue(null, "en_value"));
						}
						if(!TextUtils.isEmpty(xmlPull.getAttributeValue(null, "ct_value"))){
							patulous.mAttris.addAttribute("ct_value", xmlPull.getAttributeValue(null, "ct_value"));
						}
						if(!TextUtils.isEmpty(xmlPull.getAttributeValue(null, "icon_url"))){
							patulous.mAttris.addAttribute("icon_url", xmlPull.getAttributeValue(null, "icon_url"));
						}
						if(!TextUtils.isEmpty(xmlPull.getAttributeValue(null, "url"))){
							patulous.mAttris.addAttribute("url", xmlPull.getAttributeValue(null, "url"));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				}
				event = xmlPull.next();
			}
		}
	}
	

	
}
