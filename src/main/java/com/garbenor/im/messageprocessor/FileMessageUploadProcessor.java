/*
 * Uploads non-image chat file messages through one shared instance that runs UploadChatFile
 * events. requestUpload stores an UploadInfo under the message id and pushes the event. onEventRun
 * builds the form fields, picks the upload URL by chat source, posts the file and then drops the
 * record. On success the message is marked uploaded and, except for Mail messages, pushed as
 * IM_SendMessage. On failure the registered handler is told.
 */
package com.garbenor.im.messageprocessor;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 负责非图片类型的聊天文件上传
 */
public class FileMessageUploadProcessor extends MessageUploadProcessor implements EventManager.OnEventRunner{

	private static FileMessageUploadProcessor sInstance;
	
	/**
	 * Created on first call; construction registers this instance as the runner for UploadChatFile
	 * events.
	 */
	public static FileMessageUploadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new FileMessageUploadProcessor();
		}
		return sInstance;
	}
	/**
	 * Id of the message last pushed as IM_SendMessage, compared in upFileUrl.
	 */
	private String id;
	private Handler mHandler;
	private FileMessageUploadProcessor(){
		AndroidEventManager.getInstance().registerEventRunner(EventCode.UploadChatFile, this);
	}
	
	@Override
	public void requestUpload(XMessage m){
		if(m.getType() == XMessage.TYPE_FILE){
			UploadInfo ui = new UploadInfo(m);
			mMapIdToUploadInfo.put(m.getId(), ui);
			AndroidEventManager.getInstance().pushEvent(EventCode.UploadChatFile, m);
		}
	}
	
	@Override
	protected void onPercentageChanged(UploadInfo ui) {
		AndroidEventManager.getInstance().pushEvent(EventCode.UploadChatFilePerChanged, ui.mMessage);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		if(code == EventCode.UploadChatFile){
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			// Without a record from requestUpload the event does nothing.
			UploadInfo ui = mMapIdToUploadInfo.get(xm.getId());
			if(ui != null){
				Map<String, String> mapNameValues = new HashMap<String, String>();

				String displayName = xm.getDisplayName();
				String fileTagName = xm.getFileTagName();
				// Example: display name 'a.pdf' with tag 'f1' sends filename 'f1.pdf'. A tag that
				// already has an extension is sent unchanged, and so is any tag when the display
				// name has no dot after its first character, as with '.cfg'.
				if (displayName.lastIndexOf(".") > 0){ //新消息的upfile中的filename要保持原文件后缀
					if (fileTagName.lastIndexOf(".") > 0) {
						mapNameValues.put("filename",xm.getFileTagName());
					} else {
						mapNameValues.put("filename",xm.getFileTagName() + 
								"." + displayName.substring(displayName.lastIndexOf(".") + 1));
					}
				}
				else {
					mapNameValues.put("filename",xm.getFileTagName());
				}

				Map<String,String> mapKeyToPath = new HashMap<String, String>();
				mapKeyToPath.put("upfile", xm.getFilePath());
				//按聊天来源选择上传地址：联系人、群组或讨论组
				if(xm.getFromType() == XMessage.FROMTYPE_SINGLE || xm.getUserId().equals("Mail")){//从联系人列表上传
					// Mail messages use the single-chat URL whatever their source type.
					upFileUrl(event, xm, ui, mapNameValues, mapKeyToPath, GCApplication.getUploadFileUrl());
				}else if(xm.getFromType() == XMessage.FROMTYPE_GROUP){
					upFileUrl(event, xm, ui, mapNameValues, mapKeyToPath,GCApplication.getUploadGrpFileUrl());
				}else if(xm.getFromType() == XMessage.FROMTYPE_BIZ) {
					upFileUrl(event, xm, ui, mapNameValues, mapKeyToPath, GCApplication.getUploadFileUrl());
				}
				// Also reached when the source type matches no branch, so such a message is
				// dropped without any upload.
				mMapIdToUploadInfo.remove(xm.getId());
			}
		}
	}

	private void upFileUrl(Event event, XMessage xm, UploadInfo ui, Map<String, String> mapNameValues, Map<String, String> mapKeyToPath, String upFileUrl) {
		String sResult = HttpUtils.doPost(upFileUrl, mapNameValues, mapKeyToPath, ui.mRunnable, XApplication.getApplication().getMainThreadHandler(), ui.mCancel);
		// Any non-null response counts as success; its content is not checked.
		if(sResult != null){
			xm.setUploadSuccess(true);
			xm.updateDB();
			if(!xm.getUserId().equals("Mail")){
				event.setSuccess(true);
				String mid = xm.getId();
				// A message is forwarded when its id differs from the last one sent. A repeated
				// success for the same id is forwarded only when its resend time is not '0'.
				// Example: m1 is sent, a second m1 with resend '0' is not, and then m2 is sent.
				if(TextUtils.isEmpty(id)){
					id = mid;
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, xm);
				}else if(!id.equals(mid)){
					id = mid;
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, xm);
				}else if(!xm.getResendTime().equals("0")){
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, xm);
				}
			}
		}else{
			// what=3 reports a failed upload to the handler, unless the cancel flag is set or no
			// handler was given.
			if(mHandler != null && (ui.mCancel==null || !ui.mCancel.get())){
				Message message = mHandler.obtainMessage();
				message.what = 3;
				message.obj = xm;
				mHandler.sendMessage(message);
			}
		}
	}

	public void setHandler(final Handler handler) {
    	mHandler = handler;
    }
}
