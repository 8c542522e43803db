/*
 * Shows a chat with one subscribed channel: it turns typed text, recorded voice, picked or
 * captured photos, videos and files into messages, saves them and hands them to upload processors
 * or the IM send event. Most work is driven by the event manager: onCreate and onResume register
 * listeners and push requests, and the replies arrive in onEventRunEnd, which updates fields and
 * the message list. The fields addId, type, key and isOnlyUploadPhotos are set together by a
 * MENU_EVENT_PHOTO event. They turn the next chosen photo into an upload-only transfer, and the
 * upload's result is later pushed back with those same values.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.BaseChatActivity;
import com.garbenor.gocom.activity.address_books.ServiceNumberInfoActivity;
import com.garbenor.gocom.activity.personal_center.PersonalInformationActivity;
import com.garbenor.gocom.adapter.MenuItemAdapter;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.ServiceNumber;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.FileMessageUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VideoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoiceMessageUploadProcessor;
import com.garbenor.parse.AmrParse;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.sendmorephoto.PhotoSelectorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelChatActivity extends BaseChatActivity{
	/**
	 * Filled from MENU_EVENT_PHOTO parameters 1, 2 and 0 respectively, and echoed into
	 * MENU_EVENT_SEND_PHOTO after an upload succeeds; they stay null until that event arrives.
	 */
	private String type;
	private String key;
	private String addId;
	/**
	 * Compared in onCreateDialog to decide whether to build the take-photo / choose-from-album
	 * menu.
	 */
	private int mChoosePhotoDialogId;
	/**
	 * Assigned from generateDialogId the first time a failed own photo is tapped, then reused so
	 * every later tap shows the same resend dialog.
	 */
	private int mDialogIdReSend;
	/**
	 * Set by MENU_EVENT_PHOTO; while true the next camera or album photo goes to onlyUploadPhotos
	 * instead of becoming a chat message, and the album picker allows a single picture.
	 */
	private boolean isOnlyUploadPhotos;
	/**
	 * Filled by GET_SERVICENUMBER_INFO; when it reports the user isn't subscribed, the input bar
	 * is hidden.
	 */
	private ServiceNumber serviceNumber = null;
	/**
	 * Taken from the first return value of a successful GETBIZINFO event.
	 */
	String callbackurl;
	/**
	 * Flags the screen as a channel chat and offers photo, video and file plugins. It registers
	 * the listeners, pushes keyword, service-number, business-info and menu requests whose replies
	 * come back through onEventRunEnd, and finally runs onInit.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isChannel = true;
		isChat = true;
		addImageButtonInTitleRight(R.drawable.select_serviceinfo);
		List<GroupApp> itemList = new ArrayList<GroupApp>();
		itemList.add(new GroupApp(GroupApp.PHOTO, "照片"));
		itemList.add(new GroupApp(GroupApp.VIDEO, "视频"));
		itemList.add(new GroupApp(GroupApp.FILE, "文件"));
		mEditView.setPluginList(itemList);
		addAndManageEventListener(EventCode.IM_SendMessageSuccess);
		addAndManageEventListener(EventCode.IM_SendMessage);
		addAndManageEventListener(EventCode.IM_SendMessageStart);
		addAndManageEventListener(EventCode.Service_DownloadMeun);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		addAndManageEventListener(EventCode.MENU_EVENT_PHOTO);
		addAndManageEventListener(EventCode.MENU_EVENT_SEND_PHOTO);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UPDATEINFO);
		addAndManageEventListener(EventCode.SEND_PHOTO);
		addAndManageEventListener(EventCode.GET_SERVICENUMBER_INFO);
		addAndManageEventListener(EventCode.CHNNEL_INIT);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		// The GET_SERVICENUMBER_INFO listener was added above, so the reply to this request is
		// received.
		mEventManager.pushEvent(EventCode.GC_GetKeyWords, GCApplication.getInstance().getKeyVersion());
		mEventManager.pushEvent(EventCode.GET_SERVICENUMBER_INFO , mId);
		AndroidEventManager.getInstance().pushEvent(EventCode.GETBIZINFO, mId ); 
		addAndManageEventListener(EventCode.BIZ_DownloadImage);
		addAndManageEventListener(EventCode.BIZ_DownloadItemImage);
		addAndManageEventListener(EventCode.GET_CHANNEL_APP_EXT);
		updataMeun();
		onInit();
	}
	/**
	 * SEND_CHANNEL_APP_EXT is listened to only while the screen is in front (onPause removes it),
	 * and the channel's app extension list and "biz" messages are refreshed on every return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		addAndManageEventListener(EventCode.SEND_CHANNEL_APP_EXT);
		mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		pushMsgSync("biz");
	}
	@Override
	protected void onPause() {
		super.onPause();
		removeEventListener(EventCode.SEND_CHANNEL_APP_EXT);
		
	}
	private void updataMeun(){
		AndroidEventManager.getInstance().pushEvent(EventCode.Service_DownloadMeun , mId);
	}
	/**
	 * Opens the channel's info screen, passing the channel id and name and marking it as reached
	 * from a subscribed chat.
	 */
	@Override
	protected void onTitleRightButtonClicked(View v) {
		Intent intent = new Intent(this , ServiceNumberInfoActivity.class );
		intent.putExtra("serviceId", mId) ;
		intent.putExtra("isClikeAvatar", true) ;
		intent.putExtra("isSubscribed", true);
		intent.putExtra("serviceName", mName);
		startActivity(intent) ;
	}
	
	@Override
	protected String getServiceNumberId() {
		return mId;
	}
	@Override
	protected String getServiceNumberName() {
		return mName;
	}
	@Override
	protected void onInit() {
		super.onInit();
	}
	
	/**
	 * A fresh message gets a new id; a resend reuses the failed message's id and is marked with
	 * resend count "1", so saveAndSendMessage can replace the old entry instead of adding a second
	 * one.
	 */
	@Override
	public void onSendText(CharSequence strText ,XMessage msg) {
		GCMessage m;
		if(msg == null){
			m = new GCMessage(XMessage.buildMessageId(),XMessage.TYPE_TEXT);
		}else{
			m = new GCMessage(msg.getId(),XMessage.TYPE_TEXT);
			m.setResendTimes("1");
		}
		m.setContent(String.valueOf(strText));
		onNewMessageEdited(m, true, 0);
		saveAndSendMessage(m,msg);
	}
	
	/**
	 * Prepares a photo for an upload that isn't shown or saved as a chat message. The flag is
	 * cleared first, so the menu's request covers just one photo. The file is rotated per EXIF and
	 * compressed when the config asks for it, then sent to the upload processor tagged
	 * "onlyupload".
	 */
	public void onlyUploadPhotos(String path,String displayName){
		isOnlyUploadPhotos = false;
		final String choosePicPath = path;
		
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(choosePicPath, op);
		// With inJustDecodeBounds only the size is read; a file BitmapFactory can't decode leaves
		// outWidth at -1, so the user is told the photo can't be sent.
		if(op.outWidth < 0){
			mToastManager.show(R.string.toast_cannot_send_photo);
		}else{
			GCMessage m;
			m = new GCMessage(XMessage.buildMessageId(),XMessage.TYPE_PHOTO);
			// The display name and MD5 tag are set only when a name is given, and the MD5 only
			// when the file exists.
			if (!TextUtils.isEmpty(displayName)) {
				m.setDisplayName(displayName);
				File file = new File(path);
				if (file.exists()) {
					m.setFileTagName(Encrypter.getFileMD5(file));
				}
			}
			m.setUserId(GCApplication.getLocalUser());
			// Maps the EXIF orientation to a clockwise angle; any other or unreadable orientation
			// leaves 0, meaning no rotation.
			int rotate = 0;
			try {
				ExifInterface ei = new ExifInterface(choosePicPath);
				int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String strPhotoPath = m.getPhotoFilePath();
			try {
				// When compression is on, the image is decoded scaled to the 800 by 600 bound and
				// rotated before being written to the message's own photo path; otherwise the
				// original bytes are copied there.
				if (ConfigManager.getInstance().isPictureTransferCompressed()) {
					Matrix matrix = new Matrix();
					matrix.preRotate(rotate);
					Bitmap bmpOld = ImageResizer.decodeScaledBitmapFromFile(choosePicPath, 800, 600, false);
					if (rotate != 0 && bmpOld != null) {
						bmpOld = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
					}
					FileHelper.saveBitmapToFile(strPhotoPath, bmpOld, false);
				}else{
					FileHelper.copyFile(strPhotoPath, choosePicPath);
				}
			} catch (OutOfMemoryError e) {
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
			
			m.setIfNeedSend("onlyupload");
			PhotoMessageUploadProcessor.getInstance().requestUpload(m);
		}
	}
	/**
	 * Sends a photo as a chat message. New messages get an id ending in the display name's
	 * extension, or ".jpg" without a name; for example a display name "a.png" gives the new id
	 * plus ".png". Resends reuse the old id and skip file preparation, since the old file is
	 * already at that path. isIntransit skips compression.
	 */
	@Override
	public void sendPhoto(String path, String displayName,boolean isIntransit,XMessage msg) {
		//gif动图限制1M
		String ext = path.substring(path.lastIndexOf(".") + 1);
		// GIFs over 1024 * 1024 = 1048576 bytes are refused before any message is built; a 1.5 MB
		// GIF shows the toast and returns.
		if(!TextUtils.isEmpty(ext) && "gif".equals(ext.toLowerCase(Locale.ROOT))){
			File file = new File(path);
			if(file.length()>1024*1024){				
				mToastManager.show("图片过大，无法发送");
				return;
			}
		}
		// In upload-only mode the whole message path below is bypassed.
		if(isOnlyUploadPhotos){
			onlyUploadPhotos(path,displayName);
		}else{
			
			final String choosePicPath = path;
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(choosePicPath, op);
			if(op.outWidth < 0){
				mToastManager.show(R.string.toast_cannot_send_photo);
			}else{
				GCMessage m;
				if (!TextUtils.isEmpty(displayName)) {
					if(msg == null){
						m = new GCMessage(XMessage.buildMessageId()+"."+displayName.substring(displayName.lastIndexOf(".") + 1), XMessage.TYPE_PHOTO);
					}else{
						m = new GCMessage(msg.getId(),XMessage.TYPE_PHOTO);
						m.setResendTimes("1");
					}
				} else {
					if(msg == null){
						m = new GCMessage(XMessage.buildMessageId()+".jpg", XMessage.TYPE_PHOTO);
					}else{
						m = new GCMessage(msg.getId(),XMessage.TYPE_PHOTO);
						m.setResendTimes("1");
					}
				}
				if (!TextUtils.isEmpty(displayName)) {
					m.setDisplayName(displayName);
					File file = new File(path);
					if (file.exists()) {
						m.setFileTagName(Encrypter.getFileMD5(file));
					}
				}
				// The message is added to the list before its file is prepared, so it appears
				// immediately.
				onNewMessageEdited(m, true, 0);
				if(msg == null){
					int rotate = 0;
					try {
						ExifInterface ei = new ExifInterface(choosePicPath);
						int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
						if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
							rotate = 180;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
							rotate = 270;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
							rotate = 90;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String strPhotoPath = m.getPhotoFilePath();
					try {
						if (ConfigManager.getInstance().isPictureTransferCompressed() && !isIntransit) {
							Matrix matrix = new Matrix();
							matrix.preRotate(rotate);
	
							Bitmap bmpOld = ImageResizer.decodeScaledBitmapFromFile(choosePicPath, 800, 600,false);
							if (rotate != 0 && bmpOld != null) {
								bmpOld = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
							}
							
							// When the message path ends in gif, the file is copied as is rather
							// than saved from the decoded bitmap, so the GIF data is kept.
							String str = strPhotoPath.substring(strPhotoPath.lastIndexOf(".") + 1);
							if(!TextUtils.isEmpty(str) && "gif".equals(str.toLowerCase(Locale.ROOT))){
								FileHelper.copyFile(strPhotoPath, choosePicPath);
							}else{
								FileHelper.saveBitmapToFile(strPhotoPath, bmpOld, false);
							}
						}else {
							FileHelper.copyFile(strPhotoPath, choosePicPath);
						}
					} catch (OutOfMemoryError e) {
						FileHelper.copyFile(strPhotoPath, choosePicPath);
					}
				}
				// After saving and sending, the photo is also recorded through DB_SaveToFolder
				// with its path, name, sender and send time, and the plugin panels are closed.
				saveAndSendMessage(m,msg);
				mEventManager.runEvent(EventCode.DB_SaveToFolder, m.getPhotoFilePath(),m.getDisplayName(),3,m.getUserName(),String.valueOf(m.getSendTime()));
				mEditView.hideAllPullUpView(true);
				mEditView.isShowMoreSet = false;
				mEditView.isHide = true;
			}
		}
	}
	/**
	 * The AMR frame count is both stored on the message and used as the success test: zero frames
	 * means the recording failed, and nothing is listed or sent.
	 */
	@Override
	public void onSendVoice(String strPathName,XMessage resendMsg) {
		GCMessage message;
		if(resendMsg == null){
			message = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_VOICE);
		}else{
			message = new GCMessage(resendMsg.getId(), XMessage.TYPE_VOICE);
			message.setResendTimes("1");
		}
		message.setVoiceFrameCount(AmrParse.parseFrameCount(strPathName));
		int nFrameCount = message.getVoiceFrameCount();
		if (nFrameCount == 0) {
			mToastManager.show(R.string.prompt_record_fail);
		}else{
			onNewMessageEdited(message,true,0);
			// Only a new recording is copied to the message's voice path; a resend already has its
			// file there.
			if(resendMsg == null){
				FileHelper.copyFile(message.getVoiceFilePath(), strPathName);
			}
			saveAndSendMessage(message,resendMsg);
		}
	}
	/**
	 * Unlike the other senders, it takes no resend message and always creates a new id. The (int)
	 * cast applies before the division, so 12500 ms becomes 12 seconds. A thumbnail is saved only
	 * when one can be extracted from the video.
	 */
	public XMessage sendVideo(String videoPath, long duration) {
		GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_VIDEO);
		onNewMessageEdited(m, true, 0);
		m.setVideoFilePath(videoPath);
		m.setVideoSeconds((int)duration/1000);
		Bitmap bmp = SystemUtils.getVideoThumbnail(videoPath);
		if(bmp != null){
			FileHelper.saveBitmapToFile(m.getVideoThumbFilePath(), bmp);
		}
		saveAndSendMessage(m,null);
		return m;
	}
	/**
	 * Only taps on the user's own avatar open the profile; taps on the channel's avatar do
	 * nothing.
	 */
	@Override
	public void onAvatarClicked(XMessage m) {
		if(m.isFromSelf()){
			PersonalInformationActivity.launch(this);
		}
	}
	@Override
	protected String getChnnelId() {
		return mId;
	}
	/**
	 * A camera video is passed on to the video handler. A photo is first normalised in place at
	 * the camera save path and then sent, or uploaded only when upload-only mode is on.
	 */
	@Override
	public void onCameraResult(Intent data) {
		if(mIsCameraVideo){
			onVideoChooseResult(data);
		}else{
			int rotate = 0;
			try {
				ExifInterface ei = new ExifInterface(FilePaths.getCameraSaveFilePath());
				int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath(), op);
			
			// Images over 512 pixels on either side are decoded downsampled from the larger side:
			// 4000x3000 gives 4000 / 512 = 7, which nextPowerOf2 turns into the inSampleSize.
			if(op.outWidth > 512 || op.outHeight > 512){
				if(op.outWidth > op.outHeight){
					op.inSampleSize = SystemUtils.nextPowerOf2(op.outWidth / 512);
				}else{
					op.inSampleSize = SystemUtils.nextPowerOf2(op.outHeight / 512);
				}
				op.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath(),op);
				if(rotate != 0){
					try {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
								bmp.getHeight(), matrix,true);
					} catch (OutOfMemoryError e) {
					}
				}
				if(bmp != null){
					FileHelper.saveBitmapToFile(FilePaths.getCameraSaveFilePath(),bmp);
				}
			}else{
				// Images of at most 512 pixels are rewritten only when a rotation is needed;
				// otherwise the file is left untouched.
				if(rotate != 0){
					try {
						Bitmap bmpOld = BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath());
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(),
								bmpOld.getHeight(), matrix,true); 
						FileHelper.saveBitmapToFile(FilePaths.getCameraSaveFilePath(), bmpNew);
					} catch (OutOfMemoryError e) {
					}
				}
			}
			if(!isOnlyUploadPhotos){
				sendPhoto(FilePaths.getCameraSaveFilePath(), null,false,null);
			}else{
				onlyUploadPhotos(FilePaths.getCameraSaveFilePath(),null);
			}
		}
	}
	/**
	 * For the user's own photos: nothing happens while uploading; an uploaded photo opens full
	 * size, or through a readable thumbnail, or else triggers a download; a failed upload shows
	 * the resend dialog with the message attached as the tag.
	 */
	@Override
	protected void onPhotoContentViewClicked(XMessage m) {
		if(m.isFromSelf()){
			if(PhotoMessageUploadProcessor.getInstance().isUploading(m)){
				
			}else{
				if(m.isUploadSuccess()){
					if(m.isPhotoFileExists()){
						m.setFromType(XMessage.FROMTYPE_BIZ);
						viewDetailPhoto(m,null);
					}else if(m.isThumbPhotoFileExists()){
						BitmapFactory.Options op = new BitmapFactory.Options();
						// The thumbnail is decoded only to test that it is readable; a null result
						// means it is requested again from the server instead of being shown.
						SystemUtils.computeSampleSize(op, 100, 10000);
						Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(), op);
						if(bmp == null){
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
						}else{
							m.setFromType(XMessage.FROMTYPE_BIZ);
							viewDetailPhoto(m,null);
						}
					}else{
						if(!m.isThumbPhotoDownloading()){
							PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
						}
					}
				}else{
					if(mDialogIdReSend == 0){
						mDialogIdReSend = generateDialogId();
					}
					setTag(m);
					showDialog(mDialogIdReSend);
				}
			}
		}else{
			if(!m.isThumbPhotoDownloading()){
				if(m.isThumbPhotoFileExists()){
					BitmapFactory.Options op = new BitmapFactory.Options();
					SystemUtils.computeSampleSize(op, 100, 10000);
					Bitmap bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath(), op);
					if(bmp == null){
						PhotoMessageDownloadProcessor.getInstance().requestDownload(m,true);
						redrawMessage(m);
					}else{
						m.setFromType(XMessage.FROMTYPE_BIZ);
						viewDetailPhoto(m,null);
					}
				}else{
					viewDetailPhoto(m,null);
				}
			}
		}
	}
	
	/**
	 * On a resend whose original is still listed, the original is deleted and the new message's id
	 * registered in the adapter, so only one entry remains. The database save runs synchronously
	 * before recent chats are updated and the send starts.
	 */
	@Override
	public void saveAndSendMessage(XMessage m, XMessage msg) {
		if (msg != null && mMessageAdapter.containIMMessage(msg)) {
			onDeleteMessage(msg, true);
			mMessageAdapter.addItemId(m);
		}
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);
		onSendMessage(m);
	}
	/**
	 * mLastReadPosition advances even when offline. Without an IM connection nothing is
	 * transmitted; the message stays saved from saveAndSendMessage.
	 */
	@Override
	public void onSendMessage(final XMessage m) {
		mLastReadPosition++;
		if(GCApplication.isIMConnectionSuccess()){
			int nType = m.getType();
			if(nType == XMessage.TYPE_TEXT){
				mEventManager.pushEvent(EventCode.IM_SendMessage, m);
				redrawMessage(null);
			}else if(nType == XMessage.TYPE_PHOTO){
				PhotoMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
				String fileName = m.getFileName();
				// The download URL is built from the server prefix, a per-type folder and the file
				// name, for example prefix + "custompics/" + name for photos.
				m.setPhotoDownloadUrl(GCApplication.getUrlPrefix() + "custompics/" + fileName);
			}else if(nType == XMessage.TYPE_VOICE){
				VoiceMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
				String fileName = m.getFileName();
				m.setVoiceDownloadUrl(GCApplication.getUrlPrefix() + "audios/" + fileName);
			}else if(nType == XMessage.TYPE_VIDEO){
				VideoMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
				String fileName = m.getFileName();
				m.setVideoDownloadUrl(GCApplication.getUrlPrefix() + "videos/" + fileName);
				// The EXIF orientation of the video thumbnail is mapped to the numeric codes the
				// message stores; an unreadable thumbnail or other orientation gives 0.
				try {
					ExifInterface ei = new ExifInterface(m.getVideoThumbFilePath());
					int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					if(ori == ExifInterface.ORIENTATION_ROTATE_270){
						m.setVideoOrientation(5);
					}else if(ori == ExifInterface.ORIENTATION_ROTATE_180){
						m.setVideoOrientation(2);
					}else if(ori == ExifInterface.ORIENTATION_ROTATE_90){
						m.setVideoOrientation(1);
					}else{
						m.setVideoOrientation(0);
					}
				} catch (Exception e) {
					m.setVideoOrientation(0);
				}
				
			}else if(nType == XMessage.TYPE_FILE){
				FileMessageUploadProcessor.getInstance().requestUpload(m);
				redrawMessage(m);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The title view is kept in mTextViewTitle even when there is no title layout to add it to, so
	 * PUSH_CHANNEL_UPDATEINFO can set its text later.
	 */
	@Override
	protected void addTextInTitle(String strText) {
		mTextViewTitle = onCreateTitleTextView(strText);
		if (mRelativeLayoutTitle != null) {
			mRelativeLayoutTitle.addView(mTextViewTitle,
					onCreateTitleTextViewLayoutParams());
		}
	}
	
	/**
	 * Incoming channel messages are stamped with the server time, or the local clock when the
	 * server time is 0, and attributed to this channel's id and name.
	 */
	@Override
	protected void onInitMessage(XMessage m, long serverTime) {
		super.onInitMessage(m, serverTime);
		m.setFromType(XMessage.FROMTYPE_BIZ);
		if(serverTime != 0){
			m.setSendTime(serverTime);
		}else{
			m.setSendTime(System.currentTimeMillis());
		}
		m.setUserId(mId);
		m.setUserName(mName);
	}
	
	@Override
	protected void setFrom(XMessage m) {
		m.setFromType(XMessage.FROMTYPE_BIZ);
	}
	
	/**
	 * The title shows the channel name read before the layout is built.
	 */
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = mName;
	}
	
	/**
	 * Dispatches event replies by code; the IM login check at the end runs for every event,
	 * independent of the chain above.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.GETBIZINFO){
			if (event.isSuccess()) { 
				callbackurl = event.getReturnParamAtIndex(0).toString();
			}
		}else if (code == EventCode.IM_SendMessageSuccess) {
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			if (xm != null) {
				XMessage xmOld = mMessageAdapter.findItem(xm.getId());
				if (xmOld != null) {
					xmOld.setSendSuccess(true);
				}
				redrawMessage(xm);
			}
		}else if(code == EventCode.IM_SendMessageStart){
			redrawMessage(null);
		}else if(code == EventCode.UploadChatVoice
				|| code == EventCode.UploadChatVideo
				|| code == EventCode.UploadChatPhoto
				|| code == EventCode.UploadChatFile){
			// The null check guards only the MENU_EVENT_SEND_PHOTO push, which forwards the stored
			// type, key and addId with return values 1 and 2; the list is refreshed whether or not
			// the upload succeeded.
			if(event.isSuccess()){
				if(event.getReturnParamAtIndex(1) != null && event.getReturnParamAtIndex(2) != null)
				AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_SEND_PHOTO , type,key,addId,event.getReturnParamAtIndex(1),event.getReturnParamAtIndex(2));
				XMessage xm = (XMessage)event.getParamAtIndex(0);
				if (xm != null) {
					XMessage old = mMessageAdapter.findItem(xm.getId());
					if (old != null) {
						old.setUploadSuccess(true);
					}
				}
			}
			mMessageAdapter.notifyDataSetChanged();
		}else if (event.getEventCode() == EventCode.BIZ_DownloadRightImage) {
 			// Replaces the title's right button with the channel's downloaded image when the file
 			// exists.
 			File file = new File(FilePaths.getBizImageFilePath(mId));
 			if(file.exists()){
 				Bitmap bmp = BitmapFactory.decodeFile(FilePaths.getBizImageFilePath(mId));
 				addImageButtonInTitleRight(bmp);
 			}
		}else if (event.getEventCode() == EventCode.PUSH_CHANNEL_UNSUBSCRIBE) {
			// Closes the screen only when this channel was unsubscribed, but refreshes the app
			// extension list in either case.
			String appid = (String)event.getParamAtIndex(0);
			if(mId.equals(appid)){
				finish();
			}
			mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		}else if(event.getEventCode() == EventCode.MENU_EVENT_PHOTO){
			// Stores the upload target and switches to upload-only mode before the photo source
			// menu is shown.
			addId = (String)event.getParamAtIndex(0);
			type = (String)event.getParamAtIndex(1);
			key = (String)event.getParamAtIndex(2);
			isOnlyUploadPhotos = true;
			showDialog(mChoosePhotoDialogId);
		}else if (code == EventCode.PUSH_CHANNEL_UPDATEINFO) {
			// A rename of this channel updates the stored name and the visible title.
			if(mId.equals(event.getParamAtIndex(0))){
				mName = (String)event.getParamAtIndex(1);
				mTextViewTitle.setText(mName);
			}
		}else if(code == EventCode.IM_LoadVCard){
		}else if(code == EventCode.SEND_PHOTO){
			// Parameter 2 must equal this class's name, so only the screen the photo was picked
			// for sends it; parameters 0 and 1 are the path and display name.
			if(getClass().getName().equals((String)event.getParams()[2])){
				sendPhoto((String)event.getParams()[0], (String)event.getParams()[1],false,null);
			}
		}else if (code == EventCode.GET_SERVICENUMBER_INFO) {
			if (event.isSuccess()) {
				serviceNumber = (ServiceNumber)event.getReturnParamAtIndex(0);
				// Hides the input bar when the channel isn't subscribed; a null service number
				// leaves it visible.
				if (serviceNumber != null && !serviceNumber.isSubscribed()) {
					mEditView.setVisibility(View.GONE);
				}
			}
		}else if (code == EventCode.CHNNEL_INIT) {
			// Clears the from-channel flag before running onInit again.
			mFromChannel = false;
			onInit();
		}else if(code == EventCode.PUSH_CHANNEL_SUBSCRIBE){
			mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		}else if (code == EventCode.GET_CHANNEL_APP_EXT) {
			mChannelAppExtList = (List<AppExt>)event.getReturnParamAtIndex(0);
		}else if(code == EventCode.SEND_CHANNEL_APP_EXT){
			// Received only between onResume and onPause; a failure shows a toast instead of
			// handling the result.
			if (event.isSuccess()) {
				AppExtResult result = (AppExtResult)event.getReturnParamAtIndex(0);
				AppExt appExt = (AppExt)event.getParamAtIndex(0);
				handleResult(result, appExt);
			}else{
				mToastManager.show("无法完成该操作");
			}
		}
		// After an IM login event, when connection notices are on and the login succeeded, the
		// channel's messages are synced again.
		if (mNotifyConnection && code == EventCode.IM_Login) {
			if(GCApplication.isIMConnectionSuccess()){
				pushMsgSync("biz");
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == mChoosePhotoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(1,R.string.photograph));
			adapter.addItem(new MenuItemAdapter.MenuItem(2,R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						launchCamera(false);
					} else if (which == 1) {
						if(isOnlyUploadPhotos){
							PhotoSelectorActivity.launch(ChannelChatActivity.this, 1);
						}else{
							PhotoSelectorActivity.launch(ChannelChatActivity.this, 9);
						}
					}
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Starts the chat screen with the given channel; a null name becomes "".
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task, and isFromSearch is stored
	 * under the "isFromChannel" key.
	 */
	public static void launch(Activity activity,String id,String name,int position,int msgCount,boolean msgLocationTag,String msgId,boolean isFromSearch){
		Intent intent = new Intent(activity,ChannelChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name == null ? "" : name);
		intent.putExtra("position", position);
		intent.putExtra("msgCount", msgCount);
		intent.putExtra("seeHimRefrshOnceAtSendingMsg", msgLocationTag);
		intent.putExtra("msgId", msgId);
		intent.putExtra("isFromChannel", isFromSearch);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
}
