package com.garbenor.im.messageprocessor;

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
 * 负责图片的上传：图片消息和位置消息的图片以消息id为名传到文件服务器，成功后发送消息。
 * Also uploads a picture that is only to be shared to a web page (setIsFromWebShare "true",
 * requestShareUpload), and a picture of one's own to become an expression (setUpLoadEmotion, sent
 * under its file tag, the file's MD5), after which UPLOAD_EMOTION asks the server to take it.
 */
public class PhotoMessageUploadProcessor extends MessageUploadProcessor implements EventManager.OnEventRunner {

	private static PhotoMessageUploadProcessor sInstance;

	public static PhotoMessageUploadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new PhotoMessageUploadProcessor();
		}
		return sInstance;
	}

	private PhotoMessageUploadProcessor() {
	}

	@Override
	public void requestUpload(XMessage m) {
		// 3: image message, 17: location with its map picture
		if (m.getType() == XMessage.TYPE_PHOTO || m.getType() == XMessage.TYPE_LOCATION) {
			mMapIdToUploadInfo.put(m.getId(), new UploadInfo(m));
			pushUpload(m);
		}
	}

	/**
	 * Uploads a picture to be shared; type and fromType travel with the event to its listener.
	 */
	public void requestShareUpload(XMessage m, String type, String fromType) {
		mMapIdToUploadInfo.put(m.getId(), new UploadInfo(m));
		pushUpload(m, type, fromType);
	}

	/**
	 * PhotoInApplyUploadProcessor pushes UploadChatPhoto too, for the pictures of the web apps, and
	 * a code has one runner: each takes the code when it pushes.
	 */
	private void pushUpload(Object... params) {
		AndroidEventManager.getInstance().registerEventRunner(EventCode.UploadChatPhoto, this);
		AndroidEventManager.getInstance().pushEvent(EventCode.UploadChatPhoto, params);
	}

	@Override
	protected void onPercentageChanged(UploadInfo ui) {
		AndroidEventManager.getInstance().runEvent(EventCode.UploadChatPhotoPercentChanged, ui.mMessage);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		XMessage xm = (XMessage) event.getParamAtIndex(0);
		UploadInfo ui = mMapIdToUploadInfo.get(xm.getId());
		if (ui != null) {
			Map<String, String> mapNameValues = new HashMap<String, String>();
			Map<String, String> mapKeyToPath = new HashMap<String, String>();
			if (xm.isUpLoadEmotion()) {
				mapNameValues.put("filename", xm.getFileTagName());
				mapKeyToPath.put("upfile", xm.getUploadEmotionPath());
			} else {
				mapNameValues.put("filename", xm.getFileName());
				mapKeyToPath.put("upfile", xm.getPhotoFilePath());
			}
			String sResult = HttpUtils.doPost(GCApplication.getUploadFileUrl(), mapNameValues, mapKeyToPath,
					ui.mRunnable, XApplication.getApplication().getMainThreadHandler(), ui.mCancel);
			// A null response means failure, and any non-null response counts as success.
			if (sResult != null) {
				xm.setUploadSuccess(true);
				event.setSuccess(true);
				if (xm.isUpLoadEmotion()) {
					AndroidEventManager.getInstance().pushEvent(EventCode.UPLOAD_EMOTION, xm);
				} else if (!"onlyupload".equals(xm.getIfNeedSend()) && !"true".equals(xm.getIsFromWebShare())) {
					// Only chat messages are stored and sent.
					xm.updateDB();
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, xm);
				}
			}
			mMapIdToUploadInfo.remove(xm.getId());
		}
	}
}
