/*
 * Lets the user crop the bitmap held by the application into an avatar, saves it as a small and a
 * big PNG file, and uploads both through the event manager. A from value of 0 uploads a user
 * avatar and 1 uploads a group avatar for the given id. On start it registers for the upload and
 * group-info events and requests group info for the id. The OK button disables both buttons, shows
 * a dialog the user cannot cancel, and does the cropping, saving and uploading off the UI thread.
 * onEventRunEnd closes the dialog and finishes when a big-avatar upload ends. A successful small
 * upload refreshes the timestamp and either the user's VCard or the group info.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.GroupChatInfoActivity;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.im.VCardProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.view.ClipImageLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureBigClipActivity extends GCBaseActivity implements
View.OnClickListener{
	private String id;
	private String type;
	/**
	 * Filled from the IM_GetGroupInfo result, and preferred over mGroup, which comes from the
	 * intent, when group info is changed after an upload.
	 */
	private Group group;
	private Group mGroup;
	/**
	 * Only the values 0 and 1 lead to uploads; any other value still saves both files but pushes
	 * no upload event.
	 */
	private int fromFlag; 
	private ClipImageLayout clipimagelayout;
	private ImageView BigImageView = null;
	private Button btn;
	private Button cancelBtn;
	private ProgressDialog dialog;
	private boolean isFirstCancel = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picturebigclip);
		clipimagelayout = (ClipImageLayout) findViewById(R.id.clipimagelayout);
		clipimagelayout.setBitmap(GCApplication.getApp().getBitmap());
		BigImageView = (ImageView) findViewById(R.id.img);
		btn = (Button) findViewById(R.id.ok);
		btn.setClickable(true);
		btn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(this);
		cancelBtn.setClickable(true);
		addAndManageEventListener(EventCode.GC_UploadAvatar, true);
		addAndManageEventListener(EventCode.GC_UploadBigAvatar);
		addAndManageEventListener(EventCode.GC_UploadGroupAvatar,true);
		addAndManageEventListener(EventCode.GC_UploadGroupBigAvatar);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		fromFlag = getIntent().getIntExtra("from", 0);
		id = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		mGroup = (Group)getIntent().getSerializableExtra("group");
		// Group info is requested at start so group is already set when a group-avatar upload
		// succeeds.
		mEventManager.pushEvent(EventCode.IM_GetGroupInfo, id);
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ok:
			isFirstCancel = true;
			btn.setClickable(false);
			btn.setBackgroundColor(Color.GRAY);
			if(isFirstCancel){
				cancelBtn.setClickable(false);
				cancelBtn.setBackgroundColor(Color.GRAY);
			}
			// Since the dialog cannot be cancelled, it closes only when a big-avatar upload event
			// ends in onEventRunEnd.
			dialog = ProgressDialog
					.show(PictureBigClipActivity.this
							, null, "头像正在上传...", false,true);
			dialog.setCancelable(false);
			new Thread() {
				public void run() {
					super.run();
					// Cropping, file writes and upload requests all run on this worker thread, not
					// the UI thread.
					Bitmap bmp = clipimagelayout.clip();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					BigImageView.setDrawingCacheEnabled(false);
					loadHead(bmp);
				}
			}.start();
			mEventManager.pushEvent(EventCode.UPDATE_TIMESTAMP, GCApplication.getLocalUser());
			break;
		case R.id.cancel:
			btn.setClickable(true);
			cancelBtn.setClickable(true);
			// Only the literal value "type" opens the group chat info screen before this one
			// finishes.
			if("type".equals(type)){
				startActivity(new Intent(this,GroupChatInfoActivity.class));
			}
			finish();
			break;
		}
	};
	protected void loadHead(Bitmap bmp) {
		if (bmp != null) {
			// The same cropped bitmap is written to both paths, then each file is decoded again at
			// its own sample size and overwritten in place.
			final String filePath = FilePaths.getAvatarTempFilePath();
			final String fileBigPath = FilePaths.getAvatarBigFilePath();
			FileHelper.saveBitmapToFile(filePath, bmp);
			FileHelper.saveBitmapToFile(fileBigPath, bmp);
			try {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, op);
				op.inJustDecodeBounds = false;
				// Each side is divided by 150, and the larger ratio becomes the sample size. A
				// 600x450 image gives 4 and 3, so size 4 decodes to 150x112. If either side is
				// under 150, the image is kept at full size.
				int w = op.outWidth / 150;
				int h = op.outHeight / 150;
				if(w<1||h<1){
					op.inSampleSize=1;
				}else{
					int size=w<=h?h:w;
					op.inSampleSize = size;
				}
				
				
				bmp = BitmapFactory.decodeFile(filePath, op);
				File f = new File(filePath);
				try {

					FileOutputStream fOut = new FileOutputStream(f);
					try {
						// The file decoded from filePath is overwritten with its downsampled
						// version. PNG is lossless, so the quality value has no effect.
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileBigPath, op);
				op.inJustDecodeBounds = false;
				// The same steps with 800 as the target. A 2400x1600 image gives 3 and 2, so size
				// 3; the decoder rounds this down to a power of two, 2, which yields 1200x800.
				int w = op.outWidth / 800;
				int h = op.outHeight / 800;
				if (w < 1 || h < 1) {
					op.inSampleSize = 1;
				} else {
					int size = w <= h ? h : w;
					op.inSampleSize = size;
				}

				bmp = BitmapFactory.decodeFile(fileBigPath, op);
				File f = new File(fileBigPath);
				try {

					FileOutputStream fOut = new FileOutputStream(f);
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
				} catch (FileNotFoundException e) {

					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			// The small and big uploads are pushed from two separate threads, so their events can
			// finish in either order.
			new Thread() {
				public void run() {
					if(fromFlag == 0 ){
						mEventManager.pushEvent(EventCode.GC_UploadAvatar, filePath);
					}else if(fromFlag == 1){
						mEventManager.pushEvent(EventCode.GC_UploadGroupAvatar,id,filePath);
					}
				}
			}.start();
			
			new Thread() {
				public void run() {
					if(fromFlag == 0 ){
						mEventManager.pushEvent(EventCode.GC_UploadBigAvatar,fileBigPath);
					}else if(fromFlag == 1){
						mEventManager.pushEvent(EventCode.GC_UploadGroupBigAvatar,id,fileBigPath);
					}
				}
			}.start();
		}
	}

	/**
	 * This overload sets no group or type, so cancel only finishes and group changes depend on the
	 * fetched group info.
	 */
	public static void launch(Activity activity, int from , String id) {
		Intent intent = new Intent(activity, PictureBigClipActivity.class);
		intent.putExtra("from", from);
		intent.putExtra("id", id);
		activity.startActivity(intent);
	}
	
	public static void launch(Activity activity, int from , String id,Group mGroup, String type) {
		Intent intent = new Intent(activity, PictureBigClipActivity.class);
		intent.putExtra("from", from);
		intent.putExtra("id", id);
		intent.putExtra("group", mGroup);
		intent.putExtra("type", type);
		activity.startActivity(intent);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GC_UploadAvatar) {
			if(event.isSuccess()){
				// After a successful user avatar upload, the timestamp is refreshed and the local
				// user's VCard is saved again if it can be loaded.
				AndroidEventManager.getInstance().pushEvent(EventCode.UPDATE_TIMESTAMP, "");
				GoComVCard card = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
				if(card != null){
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, card);
				}
			}
		} else if (code == EventCode.GC_UploadGroupAvatar){
			if(event.isSuccess()){
				if(group!=null){
					mEventManager.pushEvent(EventCode.IM_ChangeGroupInfo,group.getName(),group,"0");
				}else if(mGroup!=null){
					mEventManager.pushEvent(EventCode.IM_ChangeGroupInfo,mGroup.getName(),mGroup,"0");
				}
				AndroidEventManager.getInstance().pushEvent(EventCode.UPDATE_TIMESTAMP, id);
			}
		} else if(code == EventCode.GC_UploadBigAvatar || code == EventCode.GC_UploadGroupBigAvatar) {
			if(event.isSuccess()){
				// Only the big-avatar events close this screen, whether the upload succeeded or
				// failed. A failure of the small upload does not end the screen.
				dialog.dismiss();
				finish();
			}else{
				dialog.dismiss();
				finish();
				mToastManager.show(R.string.toast_upload_avatar_fail);
			}
		} else if(code == EventCode.IM_GetGroupInfo){
			if(event.isSuccess()){
				// The first return value of the group-info event is taken as the Group for this
				// id.
				group = (Group)event.getReturnParamAtIndex(0);
			}
		}
	}
}
