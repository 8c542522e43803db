/*
 * Lets the user browse, add and delete custom emoticons shown in a grid. The list starts as
 * XChatEditView.faceCustom without the entry whose id is "first". Outside edit mode, a "last"
 * placeholder sits at the end as the add tile. Tapping that tile opens a gallery pick:
 * onActivityResult resolves a file path, setImageShowing checks the size and looks for a duplicate
 * MD5-based name, and uploadEmotionPics queues the upload. In edit mode, taps select or unselect
 * cells through mHandler messages 1 and 2, and the delete button pushes a DELETE_EMOTION event.
 * onEventRunEnd shows a success toast only when the matching isAddEmotion or isDeleteEmotion flag
 * was set first.
 */
package com.garbenor.gocom.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.base.utils.ImageCutUtil;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.utils.EmotionUtil;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.GoComToast;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;
import com.garbenor.view.XChatEditView;

import java.io.File;
import java.util.ArrayList;

public class EditExpressionActivity extends GCBaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Request code for the gallery pick started in onItemClick; onActivityResult branches on it.
	 */
	private final static int IMAGE = 1;
	/**
	 * Request code for the crop screen started by startPhotoZoom.
	 */
	private final static int PHOTO_CROP_CODE = 3;
	private TextView emotionTitleName;
	private TextView emotionTitleClose;
	private TextView emotionTitleEdit;
	private RelativeLayout viewTitleContainer;
	private RelativeLayout emotionTitleBg;
	private GridView emotionGridview;
	private RelativeLayout delRoot;
	private TextView delTotal;
	private TextView delDone;
	/**
	 * Uri of the picked image, kept so the crop branch can fall back to it when no crop output uri
	 * exists.
	 */
	private Uri selectedImage;
	/**
	 * Shared by reference with the adapter, so edits here appear after notifyDataSetChanged.
	 * Outside edit mode the last element is the "last" placeholder.
	 */
	private ArrayList<Emotion> mEmotionData = new ArrayList<Emotion>();
	private EmotionEditGridViewAdapter emotionAdapter;
	/**
	 * Emotions currently selected in edit mode, added by handler message 1 and removed by message
	 * 2.
	 */
	private ArrayList<Emotion> mDelPosition = new ArrayList<Emotion>();
	/**
	 * Copy of the selection taken when delete is pressed; this list object is what is pushed with
	 * DELETE_EMOTION.
	 */
	private ArrayList<Emotion> mDelEmotion = new ArrayList<Emotion>();
	/**
	 * Grid positions, as strings, whose selection cover is shown; getView reads it to redraw
	 * covers on freshly inflated cells.
	 */
	private ArrayList<String> mReadyPositon = new ArrayList<String>();
	/**
	 * True while in edit mode; getView then shows the selection circle on every cell.
	 */
	private boolean circleShow;
	/**
	 * Number of selected cells shown in the delete button label; it moves in step with
	 * mDelPosition.
	 */
	private int delNumber;
	/**
	 * Set before an upload is requested so that only this screen's own add shows the success
	 * toast.
	 */
	private boolean isAddEmotion;
	private boolean isDeleteEmotion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emotionTitleName = (TextView) findViewById(R.id.emotion_title_name);
		emotionTitleClose = (TextView) findViewById(R.id.emotion_title_close);
		emotionTitleEdit = (TextView) findViewById(R.id.emotion_title_edit);
		viewTitleContainer = (RelativeLayout) findViewById(R.id.viewTitleContainer);
		emotionTitleBg = (RelativeLayout) findViewById(R.id.emotion_title_bg);
		emotionGridview = (GridView) findViewById(R.id.emotion_gridview);
		delRoot = (RelativeLayout) findViewById(R.id.del_root);
		delTotal = (TextView) findViewById(R.id.del_total);
		delDone = (TextView) findViewById(R.id.del_done);

		// The "first" entry is skipped, then the placeholder is appended so the add tile is always
		// the final cell.
		for (Emotion emotion : XChatEditView.faceCustom) {
			// 过滤首页
			if (!"first".equals(emotion.getId())) {
				mEmotionData.add(emotion);
			}
		}
		addLastData();

		emotionAdapter = new EmotionEditGridViewAdapter(EditExpressionActivity.this,
				mEmotionData);

		emotionGridview.setAdapter(emotionAdapter);
		emotionGridview.setOnItemClickListener(this);
		setScene();
		// Success events for add and delete arrive later in onEventRunEnd.
		addAndManageEventListener(EventCode.ADD_EMOTION_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_EMOTION_SUCCESS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mReadyPositon.clear();
	}

	/**
	 * Message 1 marks a cell selected, 2 unmarks it, and 3 resets the delete bar after a delete.
	 * For 1 and 2, obj is a list holding [cell view, Emotion].
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				ArrayList<Object> objs = (ArrayList<Object>) msg.obj;
				View view = (View) objs.get(0);
				Emotion emotion = (Emotion) objs.get(1);
				RelativeLayout entryCover = (RelativeLayout) view
						.findViewById(R.id.emotion_cover);
				entryCover.setVisibility(View.VISIBLE);
				// For example, selecting three cells makes the label "删除(3)".
				delNumber++;
				delDone.setText("删除(" + delNumber + ")");
				delDone.setTextColor(getResources().getColor(R.color.blue_text));
				mDelPosition.add(emotion);
				break;
			case 2:
				@SuppressWarnings("unchecked")
				ArrayList<Object> objs2 = (ArrayList<Object>) msg.obj;
				View view2 = (View) objs2.get(0);
				Emotion emotion2 = (Emotion) objs2.get(1);
				RelativeLayout entryCover2 = (RelativeLayout) view2
						.findViewById(R.id.emotion_cover);
				entryCover2.setVisibility(View.GONE);

				delNumber--;

				delDone.setText("删除(" + delNumber + ")");
				// Grey when nothing is left selected, blue otherwise.
				if (delNumber == 0) {
					delDone.setTextColor(getResources().getColor(
							R.color.hint_black));
				} else {
					delDone.setTextColor(getResources().getColor(
							R.color.blue_text));
				}
				mDelPosition.remove(emotion2);
				break;
			case 3:
				// Runs after the deleted items have been removed, so the total reflects the
				// remaining emotions.
				delTotal.setText("共" + mEmotionData.size() + "个表情");
				delDone.setText("删除");
				delDone.setTextColor(getResources()
						.getColor(R.color.hint_black));
				break;
			default:
				break;
			}

			return true;
		}
	});

	/**
	 * 事件监听
	 */
	public void setScene() {
		emotionTitleEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title text doubles as the mode flag: "编辑" means browsing, "取消" means
				// editing.
				if (emotionTitleEdit.getText().toString().equals("编辑")) {

					circleShow = true;

					mDelPosition.clear();
					// Drops the trailing add placeholder so it cannot be selected or counted; 10
					// emotions plus the placeholder gives a total of 10.
					mEmotionData.remove(mEmotionData.size() - 1);

					delRoot.setVisibility(View.VISIBLE);
					delTotal.setText("共" + mEmotionData.size() + "个表情");
					emotionTitleEdit.setText("取消");

					emotionAdapter.notifyDataSetChanged();

				} else {
					circleShow = false;
					mReadyPositon.clear();

					delNumber = 0;
					// Re-appends the placeholder that was removed on entering edit mode.
					addLastData();
					delRoot.setVisibility(View.GONE);
					delTotal.setText("");
					delDone.setText("删除");
					delDone.setTextColor(getResources().getColor(
							R.color.hint_black));
					emotionTitleEdit.setText("编辑");
					emotionAdapter.notifyDataSetChanged();
				}
			}
		});
		emotionTitleClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		delDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a network the failure toast is shown and the selection is left as it is.
				if (SystemUtils.isNetworkAvailable(EditExpressionActivity.this)) {
					mDelEmotion.clear();
					// Position marks are cleared because deleting shifts positions; stale marks
					// would put covers on the wrong cells.
					mReadyPositon.clear();
					if (delNumber > 0) {
						// Moves each selected emotion out of the grid list and into mDelEmotion.
						for (int i = 0; i < mDelPosition.size(); i++) {
							Emotion emotion = mDelPosition.get(i);
							mDelEmotion.add(emotion);

							mEmotionData.remove(emotion);
						}
						isDeleteEmotion = true;
						for (int i = 0; i < mDelEmotion.size(); i++) {
							Emotion emotion = mDelEmotion.get(i);
							// id 为空时按图标查出 id
							if (TextUtils.isEmpty(emotion.getId())) {
								Event event = mEventManager.runEvent(
										EventCode.READ_EMOTION_BYICON,
										emotion.getIcon());
								Object emo = event.getReturnParamAtIndex(0);
								if (emo != null) {
									emotion.setId(((Emotion) emo).getId());
								}
							}
						}
						// isDeleteEmotion, set above, lets the later DELETE_EMOTION_SUCCESS event
						// show the toast.
						AndroidEventManager.getInstance().pushEvent(
								EventCode.DELETE_EMOTION, mDelEmotion);
						emotionAdapter.notifyDataSetChanged();

						mDelPosition.clear();
						delNumber = 0;

						// Message 3 refreshes the total and resets the button label.
						Message obtain = Message.obtain(mHandler);
						obtain.what = 3;
						mHandler.sendMessage(obtain);
					}
				} else {
					GoComToast.makeText(EditExpressionActivity.this, "删除失败",
							Toast.LENGTH_SHORT, 1).show();
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE) {

			if (resultCode == RESULT_OK && null != data) {
				selectedImage = data.getData();
				if (selectedImage != null) {
					// 查询选择图片
					String[] filePathColumns = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(selectedImage,
							filePathColumns, null, null, null);
					String imagePath = null;
					if (c != null) {
						try {
							if (c.moveToFirst()) {
								int columnIndex = c.getColumnIndex(filePathColumns[0]);
								if (columnIndex >= 0) {
									imagePath = c.getString(columnIndex);
								}
							}
						} finally {
							c.close();
						}
					}
					if (imagePath == null) {
						GoComToast.makeText(EditExpressionActivity.this, "添加失败",
								Toast.LENGTH_SHORT, 1).show();
						return;
					}

					// A path ending in ".gif" goes straight to setImageShowing; other images go
					// through the checks below.
					if (imagePath.length() > 4
							&& imagePath.substring(imagePath.length() - 4)
									.equals(".gif")) {// 本地选择的也是gif图

						setImageShowing(imagePath);
					} else {
						if (data == null) {
							actFileDeleted();
							return;
						}

						// Continues only when the result carries data or extras, or the device
						// brand matches one of the two listed; otherwise the crop output file is
						// deleted.
						String brandNow = Build.BRAND.toLowerCase();
						if (data.getData() != null
								|| data.getExtras() != null
								|| brandNow.equals("smartisan")
								|| brandNow.equals("xiaomi")

						) {
						} else {
							// 文件不存在
							actFileDeleted();
							return;
						}

						// Prefers the crop output uri when ImageCutUtil.cropImageUri is set, else
						// uses the picked image.
						if (ImageCutUtil.cropImageUri != null) {
							imagePath = getRealPathFromURI(ImageCutUtil.cropImageUri);
						} else {
							imagePath = uriToFilePath(selectedImage);
						}
						setImageShowing(imagePath);
					}
				} else {
					GoComToast.makeText(EditExpressionActivity.this, "添加失败",
							Toast.LENGTH_SHORT, 1).show();
				}

			}
		} else if (requestCode == PHOTO_CROP_CODE) {
			// The crop result uses the same data, extras and brand check as the gallery branch.
			if (data == null) {
				actFileDeleted();
				return;
			}

			String brandNow = Build.BRAND.toLowerCase();
			if (data.getData() != null
					|| data.getExtras() != null
					|| brandNow.equals("smartisan")
					|| brandNow.equals("xiaomi")

			) {
			} else {
				// 文件不存在
				actFileDeleted();
				return;
			}

			String imagePath;
			if (ImageCutUtil.cropImageUri != null) {
				imagePath = getRealPathFromURI(ImageCutUtil.cropImageUri);
			} else {
				imagePath = uriToFilePath(selectedImage);
			}

			setImageShowing(imagePath);
		}
	}

	/**
	 * Removes the crop output through the content resolver when one was created; both
	 * storage-state branches make the same call.
	 */
	private void actFileDeleted() {
		if (ImageCutUtil.cropImageUri != null) {
			// SD卡可用
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 删除临时文件(SD卡可用)
				getContentResolver().delete(ImageCutUtil.cropImageUri, null,
						null);

			} else {
				// 删除临时文件(SD卡不可用)
				getContentResolver().delete(ImageCutUtil.cropImageUri, null,
						null);
			}
		}
	}

	/**
	 * Reads the file path column of the first row; managedQuery lets the activity manage the
	 * cursor's lifecycle.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * The name is the file's MD5 plus its original extension, so "/sdcard/a.png" becomes the hash
	 * followed by ".png". A path without a dot after index 0 gets ".jpg". A non-null
	 * READ_EMOTION_BYICON result for that name means the emotion already exists. An empty MD5 ends
	 * the method with no message.
	 */
	private void setImageShowing(String imagePath) {

		if (imagePath != null) {

			if (SystemUtils.isNetworkAvailable(EditExpressionActivity.this)) {
				String md5Name = Encrypter.getFileMD5(new File(imagePath));
				if (!TextUtils.isEmpty(md5Name)) {
					String fileName = null;
					if (imagePath.lastIndexOf(".") > 0) {
						md5Name += "."
								+ imagePath.substring(imagePath
										.lastIndexOf(".") + 1);
					} else {
						md5Name += ".jpg";
					}
					fileName = md5Name;
					Event event = AndroidEventManager.getInstance().runEvent(
							EventCode.READ_EMOTION_BYICON, fileName);
					Object emo = event.getReturnParamAtIndex(0);
					if (emo == null) {
						BitmapFactory.Options op = new BitmapFactory.Options();
						// A bounds-only decode reads the dimensions without loading pixels; a
						// width or height over 512 is rejected.
						op.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imagePath, op);
						if (op.outHeight > 512 || op.outWidth > 512) {
							Toast.makeText(this, "表情的格式超过512*512",
									Toast.LENGTH_LONG).show();
						} else {
							boolean isCanUpload = uploadEmotionPics(imagePath,
									fileName);
							if (isCanUpload) {
								Emotion emotion = new Emotion(fileName);
								// Inserts before the last element so the add placeholder stays at
								// the end; with size 5 the new item goes in at index 4.
								mEmotionData.add(mEmotionData.size() - 1,
										emotion);
								emotionAdapter.notifyDataSetChanged();
							} else {
								GoComToast.makeText(EditExpressionActivity.this,
										"添加失败", Toast.LENGTH_SHORT,
										1).show();
							}
						}
					} else {
						// 已存在
						mToastManager.show(getString(R.string.emoiton_exist));
					}
				}
			} else {
				GoComToast.makeText(EditExpressionActivity.this, "添加失败",
						Toast.LENGTH_SHORT, 1).show();
			}

		} else {
			GoComToast.makeText(EditExpressionActivity.this, "添加失败",
					Toast.LENGTH_SHORT, 1).show();
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		// Each toast appears only if this screen set the matching flag, and the flag is cleared so
		// the toast shows once.
		if (event.getEventCode() == EventCode.ADD_EMOTION_SUCCESS) {
			if (isAddEmotion) {
				isAddEmotion = false;
				emotionAdapter.notifyDataSetChanged();
				GoComToast.makeText(EditExpressionActivity.this, "添加成功",
						Toast.LENGTH_SHORT, 0).show();
			}

		} else if (event.getEventCode() == EventCode.DELETE_EMOTION_SUCCESS) {
			if (isDeleteEmotion) {
				isDeleteEmotion = false;
				emotionAdapter.notifyDataSetChanged();
				GoComToast.makeText(EditExpressionActivity.this, "删除成功",
						Toast.LENGTH_SHORT, 0).show();
			}

		}
	}

	/**
	 * Same lookup as getRealPathFromURI: the file path column of the first row.
	 */
	private String uriToFilePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int image_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(image_index);
	}

	private void startPhotoZoom(Uri uri, int pHOTO_CROP_CODE) {
		// The crop output uri is stored in ImageCutUtil.cropImageUri, where onActivityResult and
		// actFileDeleted read it back.
		ImageCutUtil.cropImageUri = ImageCutUtil
				.createImagePathUri(EditExpressionActivity.this);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// 开启图片放大支持
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// aspectX aspectY 是宽高的比例
		if (Build.MANUFACTURER.contains("HUAWEI")) {
			// 华为特殊处理
			intent.putExtra("aspectX", 9998);
			intent.putExtra("aspectY", 9999);
		} else {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 512);
		intent.putExtra("outputY", 512);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("output", ImageCutUtil.cropImageUri);
		// With return-data false, the cropped image is expected at the output uri rather than
		// inside the result intent.
		intent.putExtra("return-data", false);

		startActivityForResult(intent, pHOTO_CROP_CODE);
	}

	/**
	 * 将选中的图片复制到上传目录并请求上传为表情
	 * 
	 * @return 图片无法解码时返回 false
	 */
	public boolean uploadEmotionPics(String path, String displayName) {

		boolean isCanUpload = true;
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		// A bounds-only decode leaves outWidth at -1 when the file cannot be decoded, and that
		// case is rejected.
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth < 0) {
			isCanUpload = false;
			ToastManager.getInstance(EditExpressionActivity.this).show(
					R.string.toast_cannot_send_photo);
		} else {
			// Builds a photo message carrying the display name, the file's MD5 tag and the local
			// user, then copies the picture to the message's emotion upload path.
			GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PHOTO);
			// 文件名称
			m.setDisplayName(displayName);
			String choosePicPath = path;

			File file = new File(choosePicPath);
			if (file.exists()) {
				m.setFileTagName(Encrypter.getFileMD5(file));
			}

			m.setUserId(GCApplication.getLocalUser());
			// 上传表情的路径
			String strPhotoPath = m.getUploadEmotionPath();

			try {
				FileHelper.copyFile(strPhotoPath, choosePicPath);

			}catch(OutOfMemoryError e){
			FileHelper.copyFile(strPhotoPath, choosePicPath);
			}
			// Marks the message as upload-only and as an emotion upload; isAddEmotion is set
			// before the request so the success event is recognized.
			m.setIfNeedSend("onlyupload");
			m.setUpLoadEmotion(true);
			isAddEmotion = true;
			PhotoMessageUploadProcessor.getInstance().requestUpload(m);
		}
		return isCanUpload;

	}

	/**
	 * Decodes the full bitmap and puts it in the view with id image.
	 */
	private void showImage(String imaePath) {
		Bitmap bm = BitmapFactory.decodeFile(imaePath);
		ImageView iv = (ImageView) findViewById(R.id.image);
		iv.setImageBitmap(bm);
	}

	private void addLastData() {
		// The "last" id is what getView checks to draw the add icon instead of loading an image.
		Emotion emotion = new Emotion("last", null);
		mEmotionData.add(emotion);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In browse mode only the final cell, the placeholder, reacts. The size includes the
		// placeholder: 149 items (148 emotions) still opens the picker, while 150 shows the limit
		// toast.
		if (emotionTitleEdit.getText().toString().equals("编辑")) {
			if (position == (mEmotionData.size() - 1)) {
				if (mEmotionData.size() < 150) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, IMAGE);
				} else {
					mToastManager.show(getString(R.string.emoiton_limit));
				}
			}

		} else {
			RelativeLayout entryCover = (RelativeLayout) view
					.findViewById(R.id.emotion_cover);

			// In edit mode the cover's visibility decides between unselecting (message 2) and
			// selecting (message 1); the position string is updated at the same time so getView
			// stays consistent.
			if (entryCover.isShown()) {
				Message obtain = Message.obtain(mHandler);
				obtain.obj = view;
				obtain.what = 2;
				Emotion emotion = mEmotionData.get(position);
				mReadyPositon.remove("" + position);
				ArrayList<Object> objects = new ArrayList<Object>();
				objects.add(view);
				objects.add(emotion);
				obtain.obj = objects;
				mHandler.sendMessage(obtain);

			} else {
				Message obtain = Message.obtain(mHandler);
				obtain.what = 1;
				Emotion emotion = mEmotionData.get(position);
				mReadyPositon.add("" + position);
				ArrayList<Object> objects = new ArrayList<Object>();
				objects.add(view);
				objects.add(emotion);
				obtain.obj = objects;
				mHandler.sendMessage(obtain);

			}

		}
	}

	/**
	 * Reads the activity's mReadyPositon and circleShow, so cell state comes from the outer class,
	 * not from the adapter.
	 */
	public class EmotionEditGridViewAdapter extends BaseAdapter {

		private final Context mContext;
		private final ArrayList<Emotion> mData;

		public EmotionEditGridViewAdapter(Context context,
				ArrayList<Emotion> data) {
			mContext = context;
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is ignored, so covers and
			// circles come only from mReadyPositon and circleShow.
			View view = View.inflate(mContext, R.layout.item_emotionedit, null);
			ImageView imageEmotion = (ImageView) view
					.findViewById(R.id.emotion_item_image);
			RelativeLayout entryCover = (RelativeLayout) view
					.findViewById(R.id.emotion_cover);
			ImageView circleImage = (ImageView) view
					.findViewById(R.id.emotion_item_cicle);
			ImageView okImage = (ImageView) view
					.findViewById(R.id.emotion_item_ok);
			RelativeLayout itemBG = (RelativeLayout) view
					.findViewById(R.id.emotion_item_bg);
			for (int i = 0; i < mReadyPositon.size(); i++) {
				String positonReady = mReadyPositon.get(i);
				if (positonReady.equals("" + position)) {
					entryCover.setVisibility(View.VISIBLE);
				}
			}
			// Every fifth position (4, 9, 14 and so on) gets the gray background.
			if ((position + 1) % 5 == 0) {
				itemBG.setBackgroundResource(R.drawable.face_1gray);
			}
			if (circleShow) {
				circleImage.setVisibility(View.VISIBLE);

			}
			final Emotion emotion = mData.get(position);
			// Ordinary entries load their image from a URL built from the icon; the placeholder
			// shows the add drawable.
			if (!"last".equals(emotion.getId())) {
			String url = EmotionUtil.getEmotionUrl(emotion.getIcon());
				ApplicationPresenter.displayEmotionImage(
						EditExpressionActivity.this, url, imageEmotion);
			} else {
				imageEmotion.setBackgroundResource(R.drawable.face_add);
			}
			return view;
		}

	}
}
