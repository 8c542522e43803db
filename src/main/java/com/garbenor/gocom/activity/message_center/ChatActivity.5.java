package com.garbenor.gocom.activity.message_center;
import android.hardware.SensorEventListener;
import android.os.Message;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;
import com.garbenor.utils.FileSizeUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import java.util.HashMap;
import java.util.Map;

/**
 * Chat screen base that builds, stores and sends the local user's messages and logs each send to
 * analytics.
 */
public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener,SensorEventListener,
		AbsListView.OnScrollListener, PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener, AdapterView.OnItemLongClickListener{
	
	protected IMMessageAdapter mMessageAdapter;									// 消息适配器
	protected int mLastReadPosition;							// 最后一条已读消息
	
	
	protected XMessage checkOrCreateTimeMessage(XMessage message,XMessage lastMessage){
		// With no previous message the gap is measured from 0, so the first message normally gets
		// a time header.
		long time = lastMessage == null ? 0 : lastMessage.getSendTime();
		XMessage item = null;
		 // 类型 7、8、9 总是带时间消息，其他类型间隔两分钟以上才带
		 if(message.getType() == 9 
				 || message.getType() == 8 
				 || message.getType() == 7){
			 item = GCMessage.createTimeMessage(message.getSendTime());
		} else if (Math.abs(message.getSendTime() - time) >= 2 * 60 * 1000) {
			item = GCMessage.createTimeMessage(message.getSendTime());
		}
		 return item;
	}
	
	protected void saveAndSendMessage(XMessage msg,XMessage resendMsg){
		// The old copy is replaced only while the adapter still holds it. It is deleted first,
		// then the new message's id is added in its place.
		if (resendMsg != null 
                && mMessageAdapter.containIMMessage(resendMsg)) {
            onDeleteMessage(resendMsg, true);
            mMessageAdapter.addItemId(msg);
        }
		mEventManager.runEvent(EventCode.DB_SaveMessage, msg);
		mEventManager.pushEvent(EventCode.HandleRecentChat, msg);
		onSendMessage(msg);
	}
	
	protected void onSendMessage(XMessage msg){
		// Counted before the connection check, so offline sends also move the read position.
		mLastReadPosition ++;
		if(GCApplication.isIMConnectionSuccess()){
			switch (msg.getType()) {
			case 2: {														//发送语音
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendAudio", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendAudio", appsee_value);
				
				VoiceMessageUploadProcessor.getInstance().requestUpload(msg);
				redrawMessage(msg);
			} break;
			case 3:										//发送图片
			{
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendPic", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendPic", appsee_value);
				
				// The static group flag adds a second, group-specific analytics event. Voice and
				// video never log one.
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupPic", mapGroupValue);
					Map<String, Object> appsee_mapGroupValue = new HashMap<String, Object>();
					appsee_mapGroupValue.put("key", "default");
					Appsee.addEvent("GroupPic", appsee_mapGroupValue);
				}
				
				PhotoMessageUploadProcessor.getInstance().requestUpload(msg);
				redrawMessage(msg);
			}break;
			case 17:	                                //发送位置信息
			{
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendLocation", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendLocation", appsee_value);
				
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupLocation", mapGroupValue);
					Map<String, Object> appsee_groupValue = new HashMap<String, Object>();
					appsee_groupValue.put("key", "default");
					Appsee.addEvent("GroupLocation", appsee_groupValue);
				}
				
				// Location messages go through the photo upload processor, like pictures.
				PhotoMessageUploadProcessor.getInstance().requestUpload(msg);
				redrawMessage(msg);
			}break;
			case 4: {														//发送视频
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendVideo", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendVideo", appsee_value);
				
				// Only videos up to 20 (in the unit chosen by 3) are uploaded. Larger ones are
				// marked sent and failed, stored, and never reach the upload processor or a
				// redraw.
				if(FileSizeUtils.getFileOrFilesSize(msg.getVideoFilePath(),3) <= 20){
					VideoMessageUploadProcessor.getInstance().requestUpload(msg);
					redrawMessage(msg);
				}else{
					msg.setSended();
					msg.setUploadSuccess(false);
					msg.updateDB();
					mToastManager.show("视频文件过大，无法发送");
				}
			}break;
			case 5: 												//发送文件
			{
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendFile", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendFile", appsee_value);
				
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupFile", mapGroupValue);
					Map<String, Object> appsee_groupValue = new HashMap<String, Object>();
					appsee_groupValue.put("key", "default");
					Appsee.addEvent("GroupFile", appsee_groupValue);
				}
				
				FileMessageUploadProcessor.getInstance().requestUpload(msg);
				// The handler is set after the upload request for every file message sent.
				FileMessageUploadProcessor.getInstance().setHandler(mHandler);
				redrawMessage(msg);
			}break;
			case 15: {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "ContentView", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("ContentView", appsee_value);
				
				// Type 15 downloads rather than uploads, then is sent directly like type 20 and
				// the default case. The upload cases here never push IM_SendMessage.
				PhotoMessageDownloadProcessor.getInstance().requestDownload(msg, true);
				redrawMessage(msg);
				mEventManager.pushEvent(EventCode.IM_SendMessage, msg);
			}break;
			case 20: {
				redrawMessage(msg);
				mEventManager.pushEvent(EventCode.IM_SendMessage, msg);
			} break;
			default: {
				
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(this, "SendMsg", map_value);
				
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("SendMsg", appsee_value);
				
				if (GroupChatActivity.mAnalysisGroupEntryTag) {
					Map<String, String> mapGroupValue = new HashMap<String, String>();
					mapGroupValue.put("key", "default");
					MobclickAgent.onEvent(this, "GroupMsg", mapGroupValue);
					Map<String, Object> appsee_groupValue = new HashMap<String, Object>();
					appsee_groupValue.put("key", "default");
					Appsee.addEvent("GroupMsg", appsee_groupValue);
				}
				
				mEventManager.pushEvent(EventCode.IM_SendMessage, msg);
			}break;
			}
		}else{
			// Offline, the message is only flagged failed here and not written to the database.
			// File messages also post what=3 to the handler.
			msg.setSended();
			msg.setUploadSuccess(false);
			if (msg.getType() == 5) {
				Message message = mHandler.obtainMessage();
				message.what = 3;
				message.obj = msg;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * A time of 0 means "now". Any other value is kept as the send time.
	 */
	protected void onInitMessage(XMessage msg,long time){
		msg.setFromSelf(true);
		if(time != 0){
			msg.setSendTime(time);
		}else{
			msg.setSendTime(System.currentTimeMillis());
		}
		msg.setUserId(GCApplication.getLocalUser());
		msg.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser()));
		
		// Offline messages are flagged failed up front, so later code sees them as already sent.
		if(!GCApplication.isIMConnectionSuccess()) {
			msg.setSended();
			msg.setSendSuccess(false);
		}
	}

}
