/*
 * Downloads video messages and their thumbnails through the event manager, using one lazily
 * created instance registered for both event codes. requestDownload stores a DownloadInfo in the
 * thumbnail map or the full-video map under the message id, then pushes the matching event.
 * onEventRun picks the map by event code, runs the download with that info's runnable and cancel
 * state, and removes the entry afterwards. A successful full download raises DB_SaveToFolder, and
 * the message is marked downloaded and written to the database. onPercentageChanged relays
 * progress for either kind.
 */
package com.garbenor.im.messageprocessor;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

public class VideoMessageDownloadProcessor extends MessageDownloadProcessor implements EventManager.OnEventRunner {
	
	private static VideoMessageDownloadProcessor sInstance;
	private SharedPreferences sp;
	public Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			default:

				break;
			}
			return true;
		}
	});
	
	public static VideoMessageDownloadProcessor getInstance(){
		if (sInstance == null) {
			sInstance = new VideoMessageDownloadProcessor();
		}
		return sInstance;
	}
	
	private VideoMessageDownloadProcessor(){
		// Registration happens once, when getInstance first builds the instance.
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DownloadChatVideo, this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DownloadChatVideoThumb, this);
	}

	@Override
	public void requestDownload(XMessage m, boolean bThumb) {
		// 4: video message
		if(m.getType() == XMessage.TYPE_VIDEO){
			if(bThumb){
				// put replaces any info already stored for this id, so the latest request's info
				// is the one the runner finds.
				mMapIdToThumbDownloadInfo.put(m.getId(), new DownloadInfo(m,true));
				AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatVideoThumb, m);
			}else{
				mMapIdToDownloadInfo.put(m.getId(), new DownloadInfo(m,false));
				AndroidEventManager.getInstance().pushEvent(EventCode.DownloadChatVideo, m);
			}
		}
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		 XMessage m = (XMessage) event.getParamAtIndex(0);
		 int code = event.getEventCode();
		 // Events carrying non-video messages fall through without any download.
		 if(m.getType() == XMessage.TYPE_VIDEO){
			 if(code == EventCode.DownloadChatVideoThumb){
				 DownloadInfo di = mMapIdToThumbDownloadInfo.get(m.getId());
				 if(di != null){
					//下载缩略图前清空频道文件地址
					 SharedPreferenceManager.putSPValue("channelfileurl_encrypt", "");
					 HttpUtils.doDownload(GCApplication.getVideoThumbDownloadUrl(m), m.getVideoThumbFilePath(), 
								di.mRunnable, XApplication.getApplication().getMainThreadHandler(), di.mCancel);
					 
					 //完成下载，从map中删除当前
					 mMapIdToThumbDownloadInfo.remove(m.getId());
				 }
				 
			 }else if(code == EventCode.DownloadChatVideo){
				 DownloadInfo di = mMapIdToDownloadInfo.get(m.getId());
				 if(di != null){
					 // Messages whose user id is "channel" are fetched from GCApplication's
					 // channel video URL; all others use the message's own download URL.
					 if (m.getUserId().equals("channel")){
						 boolean b =  HttpUtils.doDownload(GCApplication.getChannelVideoDownloadUrl(), m.getVideoFilePath(), 
									di.mRunnable, XApplication.getApplication().getMainThreadHandler(), di.mCancel);
						 if(b){
							 //保存到文件夹app
							 AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveToFolder,m.getVideoFilePath(),m.getDisplayName(),
									 4,m.getUserName(),String.valueOf(m.getSendTime()));
						 }
					 }else{
						 //下载视频
						 boolean b = HttpUtils.doDownloadVideo(m.getVideoDownloadUrl(),m.getVideoFilePath(),di.mRunnable, XApplication.getApplication().getMainThreadHandler(), di.mCancel);
						 if(b){
							 //保存到文件夹app
								 AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveToFolder,m.getVideoFilePath(),m.getDisplayName(),
										 4,m.getUserName(),String.valueOf(m.getSendTime()));
						 }
					 }
					 // The message is persisted through updateDB after either branch.
					 m.setDownloaded();
					 m.updateDB();
					 
					 //完成下载，从map中删除当前
					 if(mMapIdToDownloadInfo.get(m.getId()) == di){
						 mMapIdToDownloadInfo.remove(m.getId());
					 }
				 }
				 
			 }
		 }
	}

	@Override
	protected void onPercentageChanged(DownloadInfo di) {
		// The info's thumbnail flag chooses which progress event code is raised; the message is
		// the event parameter.
		AndroidEventManager.getInstance().runEvent(di.mIsDownloadThumb ?
				EventCode.DownloadChatVideoThumbPerChanged : EventCode.DownloadChatVideoPerChanged, di.mMessage);
	}
	
}
