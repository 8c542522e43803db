/*
 * Downloads voice files for voice messages. requestDownload records a DownloadInfo, marks the id
 * as waiting and pushes DownloadChatVoice. onEventRun, the registered runner, clears the waiting
 * mark, downloads to the message's voice path, marks the message downloaded and saves it, then
 * removes the entry. clearWaitDownload removes the entries still waiting, which makes their queued
 * events do nothing.
 */
package com.garbenor.im.messageprocessor;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负责语音消息的下载：从消息的下载地址取到 getVoiceFilePath
 */
public class VoiceMessageDownloadProcessor extends MessageDownloadProcessor implements EventManager.OnEventRunner {

	private static VoiceMessageDownloadProcessor sInstance;

	public static VoiceMessageDownloadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new VoiceMessageDownloadProcessor();
		}
		return sInstance;
	}

	/**
	 * Ids requested whose download has not begun yet.
	 */
	private Set<String> mSetWaitId = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private VoiceMessageDownloadProcessor() {
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DownloadChatVoice, this);
	}

	/**
	 * A voice has no thumbnail, so bThumb is not looked at.
	 */
	@Override
	public void requestDownload(XMessage m, boolean bThumb) {
		// 2: voice message
		if (m.getType() == XMessage.TYPE_VOICE) {
			mMapIdToDownloadInfo.put(m.getId(), new DownloadInfo(m, false));
			mSetWaitId.add(m.getId());
			AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatVoice, m);
		}
	}

	public void requestDownload(XMessage m) {
		requestDownload(m, false);
	}

	/**
	 * Drops the requested downloads that have not begun, e.g. when the chat screen closes.
	 */
	public void clearWaitDownload() {
		// Only entries still waiting are removed. A download whose event has already started left
		// the set first, so it runs on.
		for (String id : mSetWaitId) {
			mMapIdToDownloadInfo.remove(id);
		}
		mSetWaitId.clear();
	}

	/**
	 * Voice progress is not reported, so this callback does nothing.
	 */
	@Override
	protected void onPercentageChanged(DownloadInfo di) {
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		XMessage m = (XMessage) event.getParamAtIndex(0);
		DownloadInfo di = mMapIdToDownloadInfo.get(m.getId());
		if (di != null) {
			// Taking the id out of the waiting set before the transfer keeps clearWaitDownload
			// from removing the entry of a download in progress.
			mSetWaitId.remove(m.getId());
			boolean isSuccess = HttpUtils.doDownload(m.getVoiceDownloadUrl(), m.getVoiceFilePath(),
					di.mRunnable, XApplication.getApplication().getMainThreadHandler(), di.mCancel);
			event.setSuccess(isSuccess);
			// setDownloaded and updateDB run whether or not doDownload succeeded; only the event's
			// success flag tells the two cases apart.
			m.setDownloaded();
			m.updateDB();
			mMapIdToDownloadInfo.remove(m.getId());
		}
	}
}
