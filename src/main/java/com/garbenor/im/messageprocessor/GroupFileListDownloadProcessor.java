/*
 * Downloads files from a group's file list through one shared instance registered for
 * DOWNLOAD_GROUPFILE events. requestDownload stores a DownloadInfo and pushes the event with no
 * tag. Progress updates push the same event code tagged 'false', and onEventRun does not download
 * for those. A real run builds the URL and downloads to the path from IMFilePathManager. On
 * success it refreshes the chat adapter and saves the file to a folder; on failure it tells the
 * handler. Either way it drops the record and sets the file's preference flag to false.
 */
package com.garbenor.im.messageprocessor;

import android.os.Handler;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.GrpFile;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.HttpUtils;

/**
 * 群文件列表下载
 */
public class GroupFileListDownloadProcessor extends GroupFileDownloadProcessor implements EventManager.OnEventRunner{

	private static GroupFileListDownloadProcessor sInstance;

	public static GroupFileListDownloadProcessor getInstance(){
		if(sInstance==null){
			sInstance = new GroupFileListDownloadProcessor();
		}
		return sInstance;
	}

	private Handler mHandler;
	
	private GroupFileListDownloadProcessor(){
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DOWNLOAD_GROUPFILE, this);
	}

	@Override
	public void requestDownload(GrpFile grpFile){
		// A new request for the same id replaces the earlier record.
		mMapIdToDownloadInfo.put(grpFile.getId(), new DownloadInfo(grpFile));
		AndroidEventManager.getInstance().pushEvent(EventCode.DOWNLOAD_GROUPFILE, grpFile);
	}

	@Override
	protected void onPercentageChanged(DownloadInfo di) {
		AndroidEventManager.getInstance().pushEvent(EventCode.DOWNLOAD_GROUPFILE, di.grpFile,"false");
	}
	
	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		if(code == EventCode.DOWNLOAD_GROUPFILE){
			GrpFile grpFile = (GrpFile) event.getParamAtIndex(0);
			String tag = (String) event.getParamAtIndex(1);
			DownloadInfo di = mMapIdToDownloadInfo.get(grpFile.getId());
			// Progress events carry tag 'false' on this same event code, so they must not start
			// another download.
			if(di != null && !"false".equals(tag)){
				String url = grpFile.getUrl();
				if(TextUtils.isEmpty(url)){
					url = GoComConnection.httpAndPort;
				}

				if(!TextUtils.isEmpty(url) && url.startsWith("https")){
					url = url + "/groupfile/" + grpFile.getFileTag();
				}else{
					url = "http://" + url + "/groupfile/" + grpFile.getFileTag();
				}
				
				String path = IMFilePathManager.getInstance().getGrpFileListPath(grpFile.getFileTag(), 
						grpFile.getGroupId(), grpFile.getFileName(),grpFile.getFileMsgId());

				boolean isSuccess = HttpUtils.doDownload(url,
						path,di.mRunnable,XApplication.getApplication().getMainThreadHandler(),di.mCancel);
				if(isSuccess){
					AndroidEventManager.getInstance().pushEvent(EventCode.NOTIFY_CHAT_ADAPTER);
					AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveToFolder
							, path, grpFile.getFileName(), grpFile.getFileType(), grpFile.getFromName()
							, DateUtils.stringtoLong(grpFile.getUpTime()));
					event.setSuccess(true);
					// The record is removed only if it is still the one this run used, so a newer
					// request for the same id keeps its entry.
					if(mMapIdToDownloadInfo.get(grpFile.getId()) == di){
						this.mMapIdToDownloadInfo.remove(grpFile.getId());
					}
				}else{
					// Message 1 tells the handler the download failed unless it was cancelled;
					// setHandler must have been called before a failure reaches this line.
					if((di.mCancel==null || !di.mCancel.get()) && !"false".equals(tag)){
						mHandler.sendEmptyMessage(1);
					}
					if(mMapIdToDownloadInfo.get(grpFile.getId()) == di){
						this.mMapIdToDownloadInfo.remove(grpFile.getId());
					}
				}
				// Runs after every attempt, successful or not, storing false under the file's id.
				SharedPreferenceManager.getSharedPreferences(GCApplication.getApplication()).edit()
				.putBoolean(grpFile.getId(), false).commit();
			}
		}
	}

	public void setHandler(final Handler handler) {
		mHandler = handler;
	}
}
