package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.CameraActivity;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.MenuItemAdapter;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.ImageResizer;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import com.garbenor.view.XChatListView;
import com.garbenor.view.sendmorephoto.PhotoSelectorActivity;

import java.io.File;

/**
 * Chat screen: sending photos, locations and videos, camera results and the resend dialog.
 */
public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener,
		AbsListView.OnScrollListener, PulldownableListView.OnPullDownListener,
		IMMessageViewProvider.OnViewClickListener, AdapterView.OnItemLongClickListener,
		SensorEventListener {
	private int mChoosePhotoDialogId;
	private int mDialogIdReSend;

	protected XChatEditView mEditView;
	protected XChatListView mListView;
	private AlertDialog.Builder builder;
	/**
	 * -1 is the value onNewMessageEdited treats as unset.
	 */
	protected int mPosition = -1;
	private int mChooseVideoDialogId;
	protected IMMessageAdapter mMessageAdapter;
	private XMessage m;

	private boolean imageUploadTag=false;
	//图片是否常传一张，当接收第二张图片时不在向上拉动
	private boolean onLySendOnce=true;


	protected void sendPhoto(String path, String displayName,
			boolean isIntransit, XMessage msg) {
		String ext = path.substring(path.lastIndexOf(".") + 1);
		// A GIF is always copied unchanged and never re-encoded, so one over 1 MiB (1048576 bytes)
		// is refused outright.
		if(!TextUtils.isEmpty(ext)&&"gif".equals(ext.toLowerCase())&&new File(path).length()>1024*1024){
			mToastManager.show("图片过大，无法发送");
			return;
		}
		
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		// Only the header was read. outWidth stays negative when the file cannot be decoded as an
		// image, so such a file is refused before any message is created.
		if (op.outWidth < 0) {
			mToastManager.show(R.string.toast_cannot_send_photo);
			return;
		}

		GCMessage m;
		if (!TextUtils.isEmpty(displayName)) {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId()
						+ "."
						+ displayName.substring(displayName.lastIndexOf(".") + 1),
						3);
			} else {
				// A resend keeps the original id, so it refers to the same message, and marks it
				// with a resend count of "1".
				m = new GCMessage(msg.getId(), 3);
				m.setResendTimes("1");
			}
		} else {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId() + ".jpg",
						3);
			} else {
				m = new GCMessage(msg.getId(), 3);
				m.setResendTimes("1");
			}
		}
		if (!TextUtils.isEmpty(displayName)) {
			// Only the last path segment is kept as the display name.
			if (displayName.contains("/"))
				displayName = displayName.substring(displayName
						.lastIndexOf("/") + 1);
			m.setDisplayName(displayName);
		}
		// The message is added to the list before its file is written. getPhotoFilePath is only
		// read after the message exists.
		onNewMessageEdited(m, true, 0);

		// On resend the picture is already at the message's path and the id is reused, so there is
		// no EXIF read, compression or copy.
		if (msg == null) {
			String choosePicPath = path;
			int rotate = 0;
			try {
				ExifInterface exifInterface = new ExifInterface(choosePicPath);
				int ori = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180)
					rotate = 180;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_270)
					rotate = 270;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_90)
					rotate = 90;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String strPhotoPath = m.getPhotoFilePath();
			try {
				// Compression only happens when the config enables it and isIntransit is false.
				// The picture is scaled to the 800x600 bound and then turned upright by the EXIF
				// angle.
				if (ConfigManager.getInstance()
						.isPictureTransferCompressed() && !isIntransit) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotate);
					Bitmap bmpOld = ImageResizer.decodeScaledBitmapFromFile(
							choosePicPath, 800, 600, false);
					Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
							bmpOld.getWidth(), bmpOld.getHeight(), matrix, true);
					String str=strPhotoPath.substring(strPhotoPath.lastIndexOf(".")+1);
					if(!TextUtils.isEmpty(str)&&"gif".equals(str.toLowerCase())){
						FileHelper.copyFile(strPhotoPath, choosePicPath);
					}else{
						//原图不压缩
						if(PhotoSelectorActivity.mOriginPhotoTag){
							FileHelper.copyFile(strPhotoPath, choosePicPath);
						}else{
							FileHelper.saveBitmapToFile(strPhotoPath, bmpNew, false);
						}
					}
					
				} else {
					FileHelper.copyFile(strPhotoPath, choosePicPath);
				}
			} catch (OutOfMemoryError e) {
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
		}
		saveAndSendMessage(m, msg);
		mEventManager.pushEvent(EventCode.DB_SaveToFolder,
				m.getPhotoFilePath(), m.getDisplayName(), 3, m.getUserName(),
				String.valueOf(m.getSendTime()));
		// 图片传输后，隐藏键盘以及其他view
		mEditView.hideAllPullUpView(true);
		mEditView.isShowMoreSet = false;
		mEditView.isHide = true;
		return;
	}

	// 发送位置方法
	protected void sendLocation(String path, String displayName, double x,
			double y, String locationTitle, String locationAdr, float zoom,
			boolean isIntransit, XMessage msg) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth < 0) {
			mToastManager.show(R.string.toast_cannot_send_photo);
			return;
		}

		GCMessage m;
		if (!TextUtils.isEmpty(displayName)) {
			if (msg == null) {
				m = new GCMessage(XMessage.buildMessageId()
						+ "."
						+ displayName.substring(displayName.lastIndexOf(".") + 1),
						17);
				m.setLatitude_x(x);
				m.setLongitude_y(y);
				m.setMap_scale(zoom);
				// The address is stored as title and address joined by "||".
				m.setLocationAdress(locationTitle + "||" + locationAdr);
			} else {
				m = new GCMessage(msg.getId(), 17);
				m.setLatitude_x(msg.getLatitude_x());
				m.setLongitude_y(msg.getLongitude_y());
				m.setMap_scale(msg.getMap_scale());
				m.setLocationAdress(msg.getLocationAdress());
				m.setResendTimes("1");
			}
		} else {
			if (msg == null) {
				// New locations without a display name get a ".png" id suffix, while photos get
				// ".jpg".
				m = new GCMessage(XMessage.buildMessageId() + ".png",
						17);
				m.setLatitude_x(x);
				m.setLongitude_y(y);
				m.setMap_scale(zoom);
				m.setLocationAdress(locationTitle + "||" + locationAdr);
			} else {
				m = new GCMessage(msg.getId(), 17);
				m.setLatitude_x(msg.getLatitude_x());
				m.setLongitude_y(msg.getLongitude_y());
				m.setMap_scale(msg.getMap_scale());
				m.setLocationAdress(msg.getLocationAdress());
				m.setResendTimes("1");
			}
		}
		if (!TextUtils.isEmpty(displayName)) {
			if (displayName.contains("/"))
				displayName = displayName.substring(displayName
						.lastIndexOf("/") + 1);
			m.setDisplayName(displayName);
		}
		onNewMessageEdited(m, true, 0);
		if (msg == null) {
			String choosePicPath = path;
			String strPhotoPath = m.getPhotoFilePath();
			try {
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			} catch (OutOfMemoryError e) {
				FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
		}
		saveAndSendMessage(m, msg);

		// 位置传输后，隐藏键盘以及其他view
		mEditView.hideAllPullUpView(true);
		mEditView.isShowMoreSet = false;
		mEditView.isHide = true;
	}

	@Override
	protected void onVideoChooseResult(Intent data) {
		try {
			String url = data.getDataString();
			if (url != null) {
				// Any string containing "content" is passed to the base class, not only content:
				// URIs.
				if (url.contains("content")) {
					super.onVideoChooseResult(data);
				} else {
					if (url.contains("file:"))
						url = url.substring(7);
					Cursor cursor = managedQuery(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Video.Media.DURATION },
							MediaStore.Video.Media.DATA + "=?",
							new String[] { url }, null);
					long duration = 0;
					// The duration stays 0 when no MediaStore row matches the path.
					if (cursor != null && cursor.moveToFirst()) {
						duration = cursor
								.getLong(cursor
										.getColumnIndex(MediaStore.Video.Media.DURATION));
					}

					if ("file".equalsIgnoreCase(data.getData().getScheme())) {
						url = data.getData().getPath();
					}

					onVideoChoose(url, duration);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onVideoChoose(String videoPath, long duration) {
		super.onVideoChoose(videoPath, duration);

		XMessage xm = sendVideo(videoPath, duration, false, null);
		mEventManager.runEvent(EventCode.DB_SaveToFolder,
				xm.getVideoFilePath(), xm.getDisplayName(), 4,
				xm.getUserName(), String.valueOf(xm.getSendTime()));

		// 视频传输后，隐藏键盘以及其他view
		mEditView.hideAllPullUpView(true);
		mEditView.isShowMoreSet = false;
		mEditView.isHide = true;
	}

	protected XMessage sendVideo(String videoPath, long duration,
			boolean isResend, XMessage msg) {
		GCMessage m;
		if (msg == null) {
			m = new GCMessage(XMessage.buildMessageId(),
					4);
		} else {
			m = new GCMessage(msg.getId(), 4);
			m.setResendTimes("1");
		}
		onNewMessageEdited(m, true, 0);
		m.setVideoFilePath(videoPath);
		if (isResend) {
			m.setVideoSeconds((int) duration);
		} else {
			// New picks carry the MediaStore duration in milliseconds, so 65432 becomes 65
			// seconds. On resend the value is already in seconds from getVideoSeconds, so it is
			// kept as is.
			m.setVideoSeconds((int) duration / 1000);
		}
		Bitmap bmp = SystemUtils.getVideoThumbnail(videoPath);
		if (bmp != null) {
			FileHelper.saveBitmapToFile(m.getVideoThumbFilePath(), bmp);
		}
		
		saveAndSendMessage(m, msg);
		
		return m;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == mChoosePhotoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(1, R.string.photograph));
			adapter.addItem(new MenuItemAdapter.MenuItem(2, R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the adapter position. 0 is the first item added (take photo or
					// shoot video) and 1 is the album. The camera is blocked while a call is in
					// progress.
					if (which == 0) {
						if (GCApplication.isLocalerTalkingPeriod()) {
							mToastManager.show("通话中，请结束通话后重试");
						} else {
							//上传图片开始
							imageUploadTag=true;
							launchCamera(false);
						}
					} else if (which == 1) {
						// 直接使用自定义的图片选择器
						PhotoSelectorActivity.launch(ChatActivity.this, 9);
					}

				}
			});
			dialog = builder.create();
		} else if (id == mChooseVideoDialogId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			MenuItemAdapter adapter = new MenuItemAdapter(this);
			adapter.addItem(new MenuItemAdapter.MenuItem(1, R.string.shoot_video));
			adapter.addItem(new MenuItemAdapter.MenuItem(2, R.string.choose_from_albums));
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						if (GCApplication.isLocalerTalkingPeriod()) {
							mToastManager.show("通话中，请结束通话后重试");
						} else {
							launchCamera(true);
						}
					} else if (which == 1) {
						launchVideoChoose();
					}

				}
			});
			dialog = builder.create();
		} else if (id == mDialogIdReSend) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) {
						// Only an XMessage tag is resent. The type codes follow the send calls: 1
						// text, 2 voice, 3 photo, 17 location, 4 video, 15 information, 20
						// emotion. Other types do nothing.
						Object tag = getTag();
						if (tag != null) {
							if (tag instanceof XMessage) {
								XMessage msg = (XMessage) tag;
								if (msg.getType() == 1) {
									onSendText(msg.getContent(), msg);
								} else if (msg.getType() == 2) {
									onSendVoice(msg.getVoiceFilePath(), msg);
								} else if (msg.getType() == 3) {
									sendPhoto(msg.getPhotoFilePath(),
											msg.getDisplayName(), false, msg);
								} else if (msg.getType() == 17) {
									// displayName gets the photo path only so that it is
									// non-empty. With msg set, sendLocation takes the coordinates,
									// zoom and address from msg, so the zeros and nulls are
									// unused.
									sendLocation(msg.getPhotoFilePath(),
											msg.getPhotoFilePath(), 0, 0, null,
											null, 0, false, msg);
								} else if (msg.getType() == 4) {
									sendVideo(msg.getVideoFilePath(),
											msg.getVideoSeconds(), true, msg);
								} else if (msg.getType() == 15) {
									// Extra strings 0-5 and extra-string-2 slots 0-1 are read back
									// in the order onSendInformation expects.
									String title = ((GCMessage) msg)
											.getExtString(0);
									String description = ((GCMessage) msg)
											.getExtString(1);
									String sourceid = ((GCMessage) msg)
											.getExtString(2);
									String source = ((GCMessage) msg)
											.getExtString(3);
									String memo = ((GCMessage) msg)
											.getExtString(4);
									String isFromShare = ((GCMessage) msg)
											.getExtString(5);
									String url = ((GCMessage) msg)
											.getExtString2(0);
									String thumb = ((GCMessage) msg)
											.getExtString2(1);
									String webUrl = msg.getWebUrl();
									String androidUrl = msg.getAndroidUrl();
									String iosUrl = msg.getIosUrl();
									onSendInformation(title, description, url,
											thumb, sourceid, source, memo,
											webUrl, androidUrl, iosUrl,
											isFromShare, msg);
								} else if (msg.getType() == 20) {
									Emotion emotion = new Emotion(msg.getEmotionId(), msg.getEmotionIcon());
									onSendEmotion(emotion, msg);
								}
							}
						}
					}
				}
			};
			// Both buttons share the listener, and only the positive one acts. This dialog is
			// returned directly rather than through dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.is_resend)
					.setPositiveButton(R.string.ok, listener)
					.setNegativeButton(R.string.cancel, listener);
			// Create the AlertDialog object and return it
			return builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onlaunchVideoCapture() {
		// Video capture uses the same request code as photos, and onCameraResult tells them apart
		// by mIsCameraVideo.
		CameraActivity.launchForResult(this, mRequestCodeLaunchCamera);
	}
	@Override
	protected void onCameraResult(Intent data) {
		if(mIsCameraVideo){
			onVideoChooseResult(data);
		}else{
			int rotate = 0;
			try {
				ExifInterface exifInterface = new ExifInterface(
						FilePaths.getCameraSaveFilePath());
				int ori = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				if (ori == ExifInterface.ORIENTATION_ROTATE_180)
					rotate = 180;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_270)
					rotate = 270;
				else if (ori == ExifInterface.ORIENTATION_ROTATE_90)
					rotate = 90;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 只读取尺寸，尽量节省内存
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(FilePaths.getCameraSaveFilePath(), op);
			// Pictures no larger than 512 in both dimensions are decoded at full size and only
			// rewritten when a rotation is needed.
			if (op.outWidth <= 512 && op.outHeight <= 512) {
				if (rotate != 0) {
					// 旋转图片
					try {
						Bitmap bmpOld = BitmapFactory
								.decodeFile(FilePaths.getCameraSaveFilePath());
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						Bitmap bmpNew = Bitmap.createBitmap(bmpOld, 0, 0,
								bmpOld.getWidth(), bmpOld.getHeight(), matrix,
								true);
						FileHelper.saveBitmapToFile(
								FilePaths.getCameraSaveFilePath(), bmpNew);
					} catch (java.lang.OutOfMemoryError e) {
						// 由于图片较小，这里如果内存溢出也不会处理处理它继续执行，以免漏接代码
					}
				}
			} else {
				// Larger pictures are always downsampled and written back, even when rotate is 0.
				int sizeResult = calculateSampleSize(op.outWidth, op.outHeight);
				op.inSampleSize = sizeResult;
				op.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(
						FilePaths.getCameraSaveFilePath(), op);
				if (rotate != 0) {
					// 旋转图片
					try {
						Matrix matrix = new Matrix();
						matrix.preRotate(rotate);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
								bmp.getHeight(), matrix, true);
					} catch (java.lang.OutOfMemoryError e) {
					}
				}
				// decodeFile returns null when decoding fails, and the camera file is then left
				// untouched.
				if (bmp != null) {
					FileHelper.saveBitmapToFile(
							FilePaths.getCameraSaveFilePath(), bmp);
				}
			}
			sendPhoto(FilePaths.getCameraSaveFilePath(), null, false, null);
			// 聊天图片上传结束
			imageUploadTag=false;
		}
	}

	private int calculateSampleSize(int outWidth, int outHeight) {
		int sizeResult = 1;
		// totalSize counts whole units of 1024*1024 pixels, rounded down. For example, 4000x3000
		// is 12,000,000 pixels, so totalSize is 11 and the sample size is 4. BitmapFactory rounds
		// a sample size of 6 down to 4.
		int totalSize = (outWidth * outHeight) / (1024 * 1024);
		if (totalSize <= 3) {
			sizeResult = 1;
		} else if (totalSize > 3 && totalSize <= 9) {
			sizeResult = 2;
		} else if (totalSize > 9 && totalSize <= 12) {
			sizeResult = 4;
		} else if (totalSize > 12 && totalSize <= 18) {
			sizeResult = 6;
		} else if (totalSize > 18 && totalSize <= 27) {
			sizeResult = 8;
		} else
			sizeResult = 16;
		return sizeResult;
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	protected void onNewMessageEdited(XMessage m,boolean bScrollToBottom,long serverTime){
		// The first message sent while mPosition is set reloads the last page so it lands after
		// the newest history. onLySendOnce limits this to one reload.
		if(onLySendOnce&&mPosition!=-1){
			onLySendOnce=false;
			loadLastPage();
		}
		onInitMessage(m,serverTime);
		if(bScrollToBottom){
			mListView.setTranscriptMode(XChatListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		// The time separator is checked against the current last item, so it must be added before
		// m.
		XMessage timeMessage = checkOrCreateTimeMessage(m);
		if (timeMessage != null) {
			mMessageAdapter.addItem(timeMessage);
		}
		mMessageAdapter.addItem(m);
	}
	
	protected XMessage checkOrCreateTimeMessage(XMessage m){
		int nItemCount = mMessageAdapter.getCount();
		// An empty list passes null as the previous message.
		return checkOrCreateTimeMessage(m, nItemCount > 0 ? (XMessage) mMessageAdapter.getItem(nItemCount - 1) : null);
	}
}
