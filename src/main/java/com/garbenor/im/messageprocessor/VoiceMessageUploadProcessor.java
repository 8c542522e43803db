/*
 * Uploads the recorded file of a voice message and, when the post returns a response, marks the
 * message uploaded in the database and pushes IM_SendMessage with it. requestUpload stores an
 * UploadInfo under the message id, marks the id as waiting and pushes UploadChatVoice with the
 * message. The single instance, registered for that event code, picks the message up in
 * onEventRun. mMapIdToUploadInfo and mSetWaitId are shared by both sides, and clearWaitUpload
 * empties the waiting ids from both, so their events later find no entry and are skipped.
 */
package com.garbenor.im.messageprocessor;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负责语音消息的上传：录音以 消息id.amr 传到文件服务器，成功后发送消息
 */
public class VoiceMessageUploadProcessor extends MessageUploadProcessor implements EventManager.OnEventRunner {

	/**
	 * Made on the first getInstance call; the constructor registers it as the runner of
	 * UploadChatVoice events.
	 */
	private static VoiceMessageUploadProcessor sInstance;

	public static VoiceMessageUploadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new VoiceMessageUploadProcessor();
		}
		return sInstance;
	}

	/**
	 * Ids requested whose upload has not begun yet.
	 */
	private Set<String> mSetWaitId = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private VoiceMessageUploadProcessor() {
		AndroidEventManager.getInstance().registerEventRunner(EventCode.UploadChatVoice, this);
	}

	@Override
	public void requestUpload(XMessage m) {
		// 2: voice message
		if (m.getType() == XMessage.TYPE_VOICE) {
			// The entry must exist before the event is pushed, since onEventRun uploads only ids
			// still found in this map.
			mMapIdToUploadInfo.put(m.getId(), new UploadInfo(m));
			mSetWaitId.add(m.getId());
			AndroidEventManager.getInstance().pushEvent(EventCode.UploadChatVoice, m);
		}
	}

	/**
	 * Drops the requested uploads that have not begun, e.g. when the chat screen closes.
	 */
	public void clearWaitUpload() {
		for (String id : mSetWaitId) {
			mMapIdToUploadInfo.remove(id);
		}
		mSetWaitId.clear();
	}

	@Override
	protected void onPercentageChanged(UploadInfo ui) {
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		XMessage xm = (XMessage) event.getParamAtIndex(0);
		// With no entry (never requested, or dropped while waiting) nothing is uploaded.
		UploadInfo ui = mMapIdToUploadInfo.get(xm.getId());
		if (ui != null) {
			mSetWaitId.remove(xm.getId());
			Map<String, String> mapNameValues = new HashMap<String, String>();
			mapNameValues.put("filename", xm.getFileName() + ".amr");
			Map<String, String> mapKeyToPath = new HashMap<String, String>();
			// The recording goes up as the part "upfile" with the field filename set to the
			// message's file name plus ".amr"; the UploadInfo's runnable and cancel object go
			// along with the main-thread handler.
			mapKeyToPath.put("upfile", xm.getVoiceFilePath());
			String sResult = HttpUtils.doPost(GCApplication.getUploadFileUrl(), mapNameValues, mapKeyToPath,
					ui.mRunnable, XApplication.getApplication().getMainThreadHandler(), ui.mCancel);
			// A null response means failure, and any non-null response counts as success.
			if (sResult != null) {
				xm.setUploadSuccess(true);
				xm.updateDB();
				event.setSuccess(true);
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, xm);
			}
			// Removed after failure too, so a failed message has no entry until requestUpload is
			// called again.
			mMapIdToUploadInfo.remove(xm.getId());
		}
	}
}
