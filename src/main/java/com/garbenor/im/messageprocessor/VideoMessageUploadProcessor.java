/*
 * Uploads a video message in up to two posts, the cover and then the video, driven by the
 * UploadChatVideo event that this singleton registers for when it is created. requestUpload
 * records an UploadInfo and pushes the event. onEventRun finds the entry and uploads; on success
 * it marks the message uploaded, saves it and pushes IM_SendMessage. It then drops the entry.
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

import java.util.HashMap;
import java.util.Map;

/**
 * 负责视频消息的上传：封面以 消息id.jpeg、视频以 消息id.mp4 传到文件服务器，成功后发送消息
 */
public class VideoMessageUploadProcessor extends MessageUploadProcessor implements EventManager.OnEventRunner {

	private static VideoMessageUploadProcessor sInstance;

	public static VideoMessageUploadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new VideoMessageUploadProcessor();
		}
		return sInstance;
	}

	private VideoMessageUploadProcessor() {
		AndroidEventManager.getInstance().registerEventRunner(EventCode.UploadChatVideo, this);
	}

	@Override
	public void requestUpload(XMessage m) {
		// 4: video message
		if (m.getType() == XMessage.TYPE_VIDEO) {
			// Only TYPE_VIDEO messages get an entry; for any other type, nothing is recorded or
			// pushed.
			mMapIdToUploadInfo.put(m.getId(), new UploadInfo(m));
			AndroidEventManager.getInstance().pushEvent(EventCode.UploadChatVideo, m);
		}
	}

	@Override
	protected void onPercentageChanged(UploadInfo ui) {
		AndroidEventManager.getInstance().runEvent(EventCode.UploadChatVideoPercentChanged, ui.mMessage);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		XMessage xm = (XMessage) event.getParamAtIndex(0);
		UploadInfo ui = mMapIdToUploadInfo.get(xm.getId());
		if (ui != null) {
			// Starting with an empty, non-null result lets a video with no cover go straight to
			// the video post.
			String sResult = "";
			// The cover goes first, when one could be taken from the video; only the video's
			// progress is shown.
			if (xm.isVideoThumbFileExists()) {
				// Passing null as the runnable keeps the cover's progress out of
				// UploadChatVideoPercentChanged.
				sResult = upload(xm.getFileName() + ".jpeg", xm.getVideoThumbFilePath(), null, ui);
			}
			// A null result means the cover post failed, so the video is not posted. Both posts
			// share ui.mCancel, so stopUpload halts either one.
			if (sResult != null) {
				sResult = upload(xm.getFileName() + ".mp4", xm.getVideoFilePath(), ui.mRunnable, ui);
			}
			if (sResult != null) {
				xm.setUploadSuccess(true);
				xm.updateDB();
				event.setSuccess(true);
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, xm);
			}
			// The entry is removed on success and failure alike, so isUploading turns false once
			// the posts end.
			mMapIdToUploadInfo.remove(xm.getId());
		}
	}

	/**
	 * Sends one file as the upfile part under the given filename to the upload URL. It returns
	 * doPost's response, which callers treat as failure when null.
	 */
	private String upload(String fileName, String path, HttpUtils.ProgressRunnable runnable, UploadInfo ui) {
		Map<String, String> mapNameValues = new HashMap<String, String>();
		mapNameValues.put("filename", fileName);
		Map<String, String> mapKeyToPath = new HashMap<String, String>();
		mapKeyToPath.put("upfile", path);
		return HttpUtils.doPost(GCApplication.getUploadFileUrl(), mapNameValues, mapKeyToPath,
				runnable, XApplication.getApplication().getMainThreadHandler(), ui.mCancel);
	}
}
