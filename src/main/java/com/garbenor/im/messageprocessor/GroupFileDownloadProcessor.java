/*
 * Base for group-file downloaders. It keeps a concurrent map from group-file id to DownloadInfo,
 * which callers use to stop a download, check whether it is running and read its percentage. Each
 * DownloadInfo carries a cancel flag and a progress runnable that stores the latest percentage and
 * then calls the subclass's onPercentageChanged.
 */
package com.garbenor.im.messageprocessor;

import com.garbenor.gocom.improtocol.GrpFile;
import com.garbenor.utils.HttpUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GroupFileDownloadProcessor {

	public abstract void requestDownload(GrpFile groupFile);

	protected Map<String, DownloadInfo> mMapIdToDownloadInfo = new ConcurrentHashMap<String, DownloadInfo>();

	public void stopDownload(GrpFile groupFile){
		DownloadInfo di = mMapIdToDownloadInfo.get(groupFile.getId());
		if(di!=null){
			// Only sets the flag; the record stays in the map until the subclass removes it.
			di.mCancel.set(true);
		}
	}

	public boolean isDownloading(GrpFile groupFile){
		DownloadInfo di = mMapIdToDownloadInfo.get(groupFile.getId());
		// A cancelled entry already counts as not downloading, even before it is removed.
		return di!=null && !di.mCancel.get();
	}

	public int getDownloadPercentage(GrpFile groupFile){
		DownloadInfo di = mMapIdToDownloadInfo.get(groupFile.getId());
		// -1 means no download is recorded for that file.
		return (di !=null ?di.getDownloadPercentage() : -1);
	}

	protected abstract void onPercentageChanged(DownloadInfo di);

	protected class DownloadInfo{

		public GrpFile grpFile;
		public AtomicBoolean mCancel = new AtomicBoolean(false);
		public HttpUtils.ProgressRunnable mRunnable;

		public int mPercentage;

		protected DownloadInfo(GrpFile gf){
			grpFile = gf;
			mRunnable = new HttpUtils.ProgressRunnable(){

				@Override
				public void run() {
					setDownloadPercentage(getPercentage());
					onPercentageChanged(DownloadInfo.this);
				}
			};
		}

		private void setDownloadPercentage(int nPer){
			mPercentage = nPer;
		}

		public int getDownloadPercentage(){
			return mPercentage;
		}
	}
}
