package com.garbenor.im.messageprocessor;

import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks the downloads of message files by message id, thumbnails apart from whole files, so
 * both can be pending at once. An entry exists from requestDownload until the runner has finished
 * with it, so its absence means no download.
 */
public abstract class MessageDownloadProcessor {

	public abstract void requestDownload(XMessage m, boolean bThumb);

	protected Map<String, DownloadInfo> mMapIdToDownloadInfo = new ConcurrentHashMap<String, DownloadInfo>();
	protected Map<String, DownloadInfo> mMapIdToThumbDownloadInfo = new ConcurrentHashMap<String, DownloadInfo>();

	private Map<String, DownloadInfo> getMap(boolean bThumb) {
		return bThumb ? mMapIdToThumbDownloadInfo : mMapIdToDownloadInfo;
	}

	/**
	 * Cancelling only sets the flag the transfer reads. The entry stays until the runner removes
	 * it.
	 */
	public void stopDownload(XMessage m, boolean bThumb) {
		DownloadInfo di = getMap(bThumb).get(m.getId());
		if (di != null) {
			di.mCancel.set(true);
		}
	}

	/** Stops the download of the whole file. */
	public void stopDownload(XMessage m) {
		stopDownload(m, false);
	}

	public boolean isDownloading(XMessage m, boolean bThumb) {
		DownloadInfo di = getMap(bThumb).get(m.getId());
		return di != null && !di.mCancel.get();
	}

	/** Whether the whole file is coming down. */
	public boolean isDownloading(XMessage m) {
		return isDownloading(m, false);
	}

	public int getDownloadPercentage(XMessage m, boolean bThumb) {
		DownloadInfo di = getMap(bThumb).get(m.getId());
		// Returns -1 when no download is tracked for that message.
		return (di != null ? di.getDownloadPercentage() : -1);
	}

	protected abstract void onPercentageChanged(DownloadInfo di);

	protected class DownloadInfo {

		public XMessage mMessage;
		public boolean mIsDownloadThumb;
		public AtomicBoolean mCancel = new AtomicBoolean(false);
		public HttpUtils.ProgressRunnable mRunnable;

		public int mPercentage;

		protected DownloadInfo(XMessage m, boolean bThumb) {
			mMessage = m;
			mIsDownloadThumb = bThumb;
			mRunnable = new HttpUtils.ProgressRunnable() {

				@Override
				public void run() {
					setDownloadPercentage(getPercentage());
					onPercentageChanged(DownloadInfo.this);
				}
			};
		}

		private void setDownloadPercentage(int nPer) {
			mPercentage = nPer;
		}

		public int getDownloadPercentage() {
			return mPercentage;
		}
	}
}
