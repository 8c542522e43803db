/*
 * Downloads non-image chat file messages through one shared instance that runs DownloadChatFile
 * events. requestDownload stores a DownloadInfo under the message id and pushes the event.
 * onEventRun looks that record up and downloads to the message's file path, while progress
 * callbacks push DownloadChatFilePerChanged. It then saves the file to a folder on success or
 * tells the registered handler on failure, and always updates the message in the database. The id
 * map is inherited from the superclass.
 */
package com.garbenor.im.messageprocessor;

import android.os.Handler;
import android.os.Message;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.SystemUtils;

/**
 * 负责非图片类型的聊天文件下载
 */
public class FileMessageDownloadProcessor extends MessageDownloadProcessor implements EventManager.OnEventRunner{
	
	private static FileMessageDownloadProcessor sInstance;
	
	/**
	 * Created on first call; construction registers this instance as the runner for
	 * DownloadChatFile events.
	 */
	public static FileMessageDownloadProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new FileMessageDownloadProcessor();
		}
		return sInstance;
	}

	private Handler mHandler;
	private FileMessageDownloadProcessor(){
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DownloadChatFile, this);
	}
	
	@Override
	public void requestDownload(XMessage m,boolean bThumb){
		// Only TYPE_FILE messages are queued, and a later request for the same id replaces the
		// earlier record.
		if(m.getType() == XMessage.TYPE_FILE){
			mMapIdToDownloadInfo.put(m.getId(), new DownloadInfo(m, false));
			AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatFile, m);
		}
	}
	
	@Override
	protected void onPercentageChanged(DownloadInfo di) {
		AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatFilePerChanged, di.mMessage);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		if(code == EventCode.DownloadChatFile){
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			DownloadInfo di = mMapIdToDownloadInfo.get(xm.getId());
			// Without a record from requestDownload the event does nothing.
			if(di != null){
				xm.setDownloaded();
				String url = xm.getFileDownloadUrl();
				boolean isSuccess = HttpUtils.doDownload(url,
						xm.getFilePath(),di.mRunnable,XApplication.getApplication().getMainThreadHandler(),di.mCancel);
				if(isSuccess){
					int fileType = SystemUtils.getFileType(xm.getDisplayName());
					AndroidEventManager.getInstance().runEvent(
							EventCode.DB_SaveToFolder, xm.getFilePath()
							, xm.getDisplayName(),fileType,xm.getUserName(),String.valueOf(xm.getSendTime()));		
					if(!xm.isFromSelf()){
						// Success is reported on the event only for files received from others.
						event.setSuccess(true);
					}
					xm.setFileDownloaded();
					// The record is removed only if it is still the one this run used, so a newer
					// request for the same id keeps its entry.
					if(mMapIdToDownloadInfo.get(xm.getId()) == di){
						this.mMapIdToDownloadInfo.remove(xm.getId());
					}
				}else{
					// what=2 reports a failed download to the handler; it is skipped when the
					// cancel flag is set or no handler was given.
					if(mHandler != null && (di.mCancel==null || !di.mCancel.get())){
						Message message = mHandler.obtainMessage();
						message.what = 2;
						message.obj = xm;
						mHandler.sendMessage(message);
					}
					if(mMapIdToDownloadInfo.get(xm.getId()) == di){
						this.mMapIdToDownloadInfo.remove(xm.getId());
					}
				}
				xm.updateDB();
			}
		}
	}
	
	public void setHandler(final Handler handler) {
    	mHandler = handler;
    }
}
