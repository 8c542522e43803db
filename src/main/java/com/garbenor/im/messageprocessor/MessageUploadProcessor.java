package com.garbenor.im.messageprocessor;

import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks the uploads of message files by message id. An entry exists from requestUpload until
 * the runner has finished with it, so its absence means no upload.
 */
public abstract class MessageUploadProcessor {

	public abstract void requestUpload(XMessage m);

	protected Map<String, UploadInfo> mMapIdToUploadInfo = new ConcurrentHashMap<String, UploadInfo>();

	/**
	 * Cancelling only sets the flag the transfer reads. The entry stays until the runner removes
	 * it.
	 */
	public void stopUpload(XMessage m) {
		UploadInfo ui = mMapIdToUploadInfo.get(m.getId());
		if (ui != null) {
			ui.mCancel.set(true);
		}
	}

	public boolean isUploading(XMessage m) {
		UploadInfo ui = mMapIdToUploadInfo.get(m.getId());
		return ui != null && !ui.mCancel.get();
	}

	public int getUploadPercentage(XMessage m) {
		UploadInfo ui = mMapIdToUploadInfo.get(m.getId());
		// Returns -1 when no upload is tracked for that message.
		return (ui != null ? ui.getUploadPercentage() : -1);
	}

	protected abstract void onPercentageChanged(UploadInfo ui);

	protected class UploadInfo {

		public XMessage mMessage;
		public AtomicBoolean mCancel = new AtomicBoolean(false);
		public HttpUtils.ProgressRunnable mRunnable;

		public int mPercentage;

		protected UploadInfo(XMessage m) {
			mMessage = m;
			mRunnable = new HttpUtils.ProgressRunnable() {

				@Override
				public void run() {
					setUploadPercentage(getPercentage());
					onPercentageChanged(UploadInfo.this);
				}
			};
		}

		private void setUploadPercentage(int nPer) {
			mPercentage = nPer;
		}

		public int getUploadPercentage() {
			return mPercentage;
		}
	}
}
