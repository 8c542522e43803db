/*
 * Uploads photo messages from the web-app view through the event manager, using one lazily created
 * instance. requestUpload stores an UploadInfo under the message id and pushes an UploadChatPhoto
 * event. onEventRun looks that info up and uploads the message's PNG to
 * NetAppWebViewActivity.postUrl. Progress goes out as UploadChatPhotoPercentChanged events.
 */
package com.garbenor.im.messageprocessor;

import android.os.Handler;
import android.os.Looper;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

/**
 * A single instance that uploads the pictures of the web apps. It takes the runner of
 * UploadChatPhoto, which the chat's PhotoMessageUploadProcessor also pushes, when it pushes.
 */
public class PhotoInApplyUploadProcessor extends MessageUploadProcessor implements EventManager.OnEventRunner  {
	
	/**
	 * Bound to the main looper; it is passed to doUploadCapture together with each upload's
	 * runnable.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private static PhotoInApplyUploadProcessor sInstance;
	
	public static PhotoInApplyUploadProcessor getInstance(){
		if (sInstance == null) {
			sInstance = new PhotoInApplyUploadProcessor();
		}
		return sInstance;
	}
	
	private PhotoInApplyUploadProcessor() {
	}
	
	@Override
	public void requestUpload(XMessage m) {
		// 3: image message
		if(m.getType() == XMessage.TYPE_PHOTO && !mMapIdToUploadInfo.containsKey(m.getId())){
			UploadInfo ui = new UploadInfo(m);
			mMapIdToUploadInfo.put(m.getId(), ui);
			// Registration is repeated on every accepted request, just before the push.
			AndroidEventManager.getInstance().registerEventRunner(EventCode.UploadChatPhoto, this);
			AndroidEventManager.getInstance().pushEvent(EventCode.UploadChatPhoto, m);
		}
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		 XMessage xm = (XMessage) event.getParamAtIndex(0);
		 UploadInfo ui = mMapIdToUploadInfo.get(xm.getId());
		 if(ui != null){
			 // The uploaded file is the photo path with ".png" appended; a null result adds no
			 // return parameter, so callers see an empty result on failure.
			 String resultString = HttpUtils.doUploadCapture(NetAppWebViewActivity.postUrl,
					 xm.getPhotoFilePath()+".png", ui.mRunnable, mHandler, null);
			 if(resultString != null){
				 event.addReturnParam(resultString);
			 }
		 }
	}

	@Override
	protected void onPercentageChanged(UploadInfo ui) {
		AndroidEventManager.getInstance().runEvent(EventCode.UploadChatPhotoPercentChanged, ui.mMessage);
	}
	
	
}
