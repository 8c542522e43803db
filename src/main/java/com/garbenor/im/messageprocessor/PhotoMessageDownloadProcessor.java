/*
 * Downloads pictures for messages. requestDownload and requestItemDownload record a DownloadInfo
 * in the thumbnail map or the whole-file map, then push the matching event. onEventRun, the runner
 * for all five codes, later finds that entry, chooses the URL and target path by message type, and
 * runs the HTTP download with the entry's cancel flag and progress runnable. It removes the entry
 * afterwards. Progress goes out as a percent-changed event chosen by the entry's thumbnail flag.
 */
package com.garbenor.im.messageprocessor;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

/**
 * 负责图片的下载：图片消息的缩略图和原图、位置消息的地图，以及服务号消息(8、11)和资讯消息(15)的配图。
 * Each kind has its own event: DownloadChatThumbPhoto, DownloadChatPhoto, BIZ_DownloadImage,
 * INFO_DownloadImage, and BIZ_DownloadItemImage for the picture of one part of a composite
 * message (its first parameter is the message shown, the second the part).
 */
public class PhotoMessageDownloadProcessor extends MessageDownloadProcessor implements EventManager.OnEventRunner {

	private static PhotoMessageDownloadProcessor sInstance;

	public static PhotoMessageDownloadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new PhotoMessageDownloadProcessor();
		}
		return sInstance;
	}

	/**
	 * Registering here ties the five codes to this instance from the first getInstance call,
	 * before any request is pushed.
	 */
	private PhotoMessageDownloadProcessor() {
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DownloadChatThumbPhoto, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DownloadChatPhoto, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.BIZ_DownloadImage, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.INFO_DownloadImage, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.BIZ_DownloadItemImage, this);
	}

	/**
	 * Service and information messages only have a small picture, so they always go as thumbnails.
	 */
	@Override
	public void requestDownload(XMessage m, boolean bThumb) {
		// Any type other than these five adds no entry and pushes no event.
		int type = m.getType();
		// Service pictures ignore bThumb and always go in the thumbnail map. That is the map
		// onEventRun reads for them, because its bThumb is true for every code except
		// DownloadChatPhoto.
		if (type == XMessage.TYPE_BIZ_IMAGE || type == XMessage.TYPE_BIZ_COMPOSITE) {
			mMapIdToThumbDownloadInfo.put(m.getId(), new DownloadInfo(m, true));
			AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadImage, m);
		} else if (type == XMessage.TYPE_INFO) {
			mMapIdToThumbDownloadInfo.put(m.getId(), new DownloadInfo(m, true));
			AndroidEventManager.getInstance().pushEvent(EventCode.INFO_DownloadImage, m);
		} else if (type == XMessage.TYPE_PHOTO || type == XMessage.TYPE_LOCATION) {
			if (bThumb) {
				mMapIdToThumbDownloadInfo.put(m.getId(), new DownloadInfo(m, true));
				AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatThumbPhoto, m);
			} else {
				mMapIdToDownloadInfo.put(m.getId(), new DownloadInfo(m, false));
				AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatPhoto, m);
			}
		}
	}

	/**
	 * Downloads the picture of item, a part of the composite message m, to the item's image path.
	 */
	public void requestItemDownload(XMessage item, XMessage m, boolean bThumb) {
		// The entry is keyed by the item's id and always goes in the thumbnail map, whatever
		// bThumb is. bThumb only sets mIsDownloadThumb, which picks the percent-changed event.
		// onEventRun reads parameter 1, the item, for this code, so the lookup key matches.
		mMapIdToThumbDownloadInfo.put(item.getId(), new DownloadInfo(item, bThumb));
		AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadItemImage, m, item);
	}

	@Override
	protected void onPercentageChanged(DownloadInfo di) {
		// Listeners receive the message, not the number; they read the value back through
		// getDownloadPercentage.
		AndroidEventManager.getInstance().runEvent(di.mIsDownloadThumb ?
				EventCode.DownloadChatThumbPhotoPercentChanged : EventCode.DownloadChatPhotoPercentChanged, di.mMessage);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		// For BIZ_DownloadItemImage the part sits at index 1, after the displayed message, so the
		// part is what gets downloaded.
		XMessage m = (XMessage) event.getParamAtIndex(code == EventCode.BIZ_DownloadItemImage ? 1 : 0);
		boolean bThumb = code != EventCode.DownloadChatPhoto;
		DownloadInfo di = (bThumb ? mMapIdToThumbDownloadInfo : mMapIdToDownloadInfo).get(m.getId());
		// With no entry for this id, nothing is downloaded.
		if (di != null) {
			String url;
			String path;
			// Service pictures use the thumbnail URL but are saved to getImagePath. For example, a
			// TYPE_PHOTO message pushed with DownloadChatThumbPhoto goes from
			// getThumbPhotoDownloadUrl to getThumbPhotoFilePath.
			if (m.getType() == XMessage.TYPE_BIZ_IMAGE || m.getType() == XMessage.TYPE_BIZ_COMPOSITE) {
				url = m.getThumbPhotoDownloadUrl();
				path = m.getImagePath();
			} else if (bThumb) {
				url = m.getThumbPhotoDownloadUrl();
				path = m.getThumbPhotoFilePath();
			} else {
				url = m.getPhotoDownloadUrl();
				path = m.getPhotoFilePath();
			}
			// The cancel flag that stopDownload sets is handed to the transfer, and doDownload's
			// boolean becomes the event's success.
			boolean isSuccess = HttpUtils.doDownload(url, path, di.mRunnable,
					XApplication.getApplication().getMainThreadHandler(), di.mCancel);
			// The entry is removed on success, failure or cancel alike, so isDownloading turns
			// false afterwards. If doDownload throws, the removal is skipped and the entry
			// remains.
			event.setSuccess(isSuccess);
			(bThumb ? mMapIdToThumbDownloadInfo : mMapIdToDownloadInfo).remove(m.getId());
		}
	}
}
