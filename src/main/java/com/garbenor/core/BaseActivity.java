/*
 * Provides a common base for the app's screens: it builds each screen's title bar, starts camera
 * and gallery flows, opens files by extension and manages progress indicators. In onCreate the
 * window title is removed and a fresh BaseAttribute is handed to onInitAttribute, where subclasses
 * configure it. A layout resource is then looked up from the class name, and setContentView uses
 * those settings to add the title widgets. Picture and video requests get lazily assigned request
 * codes, which onActivityResult routes to overridable hooks. One modal ProgressDialog and two
 * WindowManager overlays share show/dismiss flags, and onDestroy removes all three.
 */
package com.garbenor.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.garbenor.base.RxActivity;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.AddressBooksNewActivity;
import com.garbenor.gocom.activity.message_center.ZipActivity;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.OpenFileUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

import java.io.File;
import java.util.Locale;

/**
 * Subclasses customise behaviour by overriding the on* hooks and filling in BaseAttribute; the
 * base class calls those hooks at fixed points in onCreate, setContentView and onActivityResult.
 */
public abstract class BaseActivity extends RxActivity{

	/**
	 * Null until onCreate creates it; setContentView dereferences it, so the title-building path
	 * depends on onCreate having run first.
	 */
	protected BaseAttribute mBaseAttribute;
	
	/**
	 * Holds per-screen settings read by onCreate and setContentView. The defaults are: set a
	 * content view automatically, build a title bar with title text, add no back button and add no
	 * left text.
	 */
	public static class BaseAttribute{
		
		protected BaseAttribute(){}
		
		public boolean mSetContentView = true;
		public boolean mHasTitle = true;
		public boolean mAddTitleText = true;
		/**
		 * Resource id of the RelativeLayout inside the screen's layout that receives the title
		 * widgets; when findViewById finds nothing, the widget adds below are skipped.
		 */
		public int mTitleLayoutId;
		/**
		 * When non-null this text wins; mTitleTextStringId is used only while this stays null.
		 */
		public String mTitleText;
		public int mTitleTextStringId;
		public boolean mAddBackButton = false;
		/**
		 * Background drawable for the ImageButton built by onCreateBackButton.
		 */
		public int mBackButtonResId;
		/**
		 * Applied directly as leftMargin, so the value is in pixels, not dp.
		 */
		public int mBackButtonLeftMargin;
		/**
		 * Layout whose root must be a TextView, because both onCreateTitleTextView overloads cast
		 * the inflated view.
		 */
		public int mTitleTextLayoutId;
		public boolean addTitleLeftText = false;
		/**
		 * Layout inflated for the left text; it must be set whenever addTitleLeftText is true,
		 * since onCreateTitleLeft inflates it unconditionally.
		 */
		public int mTitleTextLeftId;
	}

	/**
	 * Zero means "not yet assigned". Each field gets the next counter value the first time its
	 * flow is launched, e.g. camera first gives 1, then picture choose gives 2. A field that is
	 * never assigned keeps 0.
	 */
	protected int mRequestCodeLaunchCamera;
	protected int mRequestCodeLaunchChoosePicture;
	protected int mRequestCodeClipPicture;
	protected int mRequestCodeLaunchChooseVideo;
	/**
	 * Both counters are pre-incremented, so the first code or id handed out is 1, never 0.
	 */
	private int mRequestCodeInc = 0;
	private int mDialogIdInc = 0;
	
	protected RelativeLayout mRelativeLayoutTitle;
	protected View mButtonBack;
	protected TextView mTextViewTitle;
	protected ProgressDialog mProgressDialog;

	protected TextView mLeftTitle;// 新增关闭按钮
	public boolean isChat = false;
	
	/**
	 * Set by launchCamera because photo and video capture share mRequestCodeLaunchCamera;
	 * onCameraResult reads it to tell which kind of result arrived.
	 */
	protected boolean mIsCameraVideo;
	
	/**
	 * DocumentsContract exists only from API 19, so onVideoChooseResult checks this before using
	 * it.
	 */
	final boolean isKitKat = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;

    /**
     * Overlay view added straight to the WindowManager, plus the flag that keeps show and dismiss
     * from adding or removing it twice.
     */
    protected View      mViewXProgressDialog;
    protected boolean   mIsXProgressDialogShowing;

    /**
     * Second overlay, inflated from R.layout.custom_progress_dialog, with its own show flag.
     */
    protected boolean   mIsCustomProgressDialogShowing;
    protected View      customProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is set, which is why it comes before
		// the automatic setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SystemUtils.setStatusBar(this);
		try{
			// The subclass hook may throw; the exception is only printed, so the screen continues
			// with whatever fields were set before the failure.
			mBaseAttribute = new BaseAttribute();
			onInitAttribute(mBaseAttribute);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(mBaseAttribute.mSetContentView){
			// Derives the layout name from the class name. For example, com.x.UserInfoActivity
			// gives UserInfoActivity, then UserInfo after the first "Activity" is removed, then
			// activity_userinfo.
			String strClassName = getClass().getName();
			int nIndex = strClassName.lastIndexOf(".");
			if(nIndex != -1){
				String cName = strClassName.substring(nIndex+1);
				String strResourceName ="activity_"+ cName.replaceFirst("Activity", "");
				strResourceName = strResourceName.toLowerCase(Locale.getDefault());
				int nLayoutId = getResources().getIdentifier(strResourceName, 
						"layout", getPackageName());
				// getIdentifier returns 0 when no such layout exists; then nothing is set and the
				// subclass must call setContentView itself.
				if(nLayoutId != 0){
					setContentView(nLayoutId);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlays and the progress dialog are their own windows, not part of the content
		// view, so they are removed here explicitly.
		dismissXProgressDialog();
		dissmissCustomProgressDialog();
		dismissProgressDialog();
		// Releases the object stored with setTag so it does not outlive the screen.
		mTag = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The overlay is a separate window that stays attached while paused, so it is hidden in
		// onPause and shown again here rather than being recreated.
		if(mIsXProgressDialogShowing){
            mViewXProgressDialog.setVisibility(View.VISIBLE);
        }	
		// Analytics session tracking; onResume and onPause calls are kept in pairs.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mIsXProgressDialogShowing){
            mViewXProgressDialog.setVisibility(View.GONE);
        }
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public void setContentView(int layoutResID) {
		try{
			super.setContentView(layoutResID);
		}catch(Exception e){
			e.printStackTrace();
		}
		if(mBaseAttribute.mHasTitle){
			mRelativeLayoutTitle = (RelativeLayout)findViewById(mBaseAttribute.mTitleLayoutId);
			if(mBaseAttribute.mAddBackButton){
				// Both listeners recognise this button by identity (v == mButtonBack) and route
				// clicks to onBackClick and long clicks to onBackLongClick.
				mButtonBack = onCreateBackButton();
				mButtonBack.setOnClickListener(mOnClickListener);
				mButtonBack.setOnLongClickListener(mOnLongClickListener);
				if(mRelativeLayoutTitle != null && mButtonBack != null){
					mRelativeLayoutTitle.addView(mButtonBack, onCreateBackButtonLayoutParams());
				}
			}
			if(mBaseAttribute.mAddTitleText){
				// A null mTitleText selects the resource-id overload; otherwise the literal string
				// is used.
				if(mBaseAttribute.mTitleText == null){
					addTextInTitle(mBaseAttribute.mTitleTextStringId);
				}else{
					addTextInTitle(mBaseAttribute.mTitleText);
				}
			}
			if (mBaseAttribute.addTitleLeftText) {
				addTextInLeft();
			}
		}
	}
	
	protected void launchCamera(boolean bVideo){
		// Stored before launching so that onCameraResult, which shares the same request code,
		// knows whether a photo or a video came back.
		mIsCameraVideo = bVideo;
		if(mRequestCodeLaunchCamera == 0){
			mRequestCodeLaunchCamera = generateRequestCode();
		}
		if(bVideo){
			onlaunchVideoCapture();
		}else{
			try{
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes the full-size image to this fixed path, and onCameraResult
				// later crops the same file. The parent directories are created only when the file
				// does not exist yet.
				File file = new File(getCameraSaveFilePath());
				if(!file.exists()){
					File vDirPath = file.getParentFile();
					vDirPath.mkdirs();
				}
				intent.putExtra("output",  Uri.fromFile(file));
				startActivityForResult(intent, mRequestCodeLaunchCamera);
			}catch(Exception e){
				// Failures such as no app handling the capture intent are only printed, and no
				// result hook is called.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Quality 1 requests high-quality capture. This method uses mRequestCodeLaunchCamera as
	 * launchCamera left it, so the result arrives through onCameraResult with mIsCameraVideo true.
	 */
	protected void onlaunchVideoCapture(){
		try{
			Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, mRequestCodeLaunchCamera);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Below API 19, when cropping is requested, the picker is asked to crop through the crop
	 * extra. Otherwise the media store's image list is picked from with no crop. Either result
	 * reaches onPictureChooseResult.
	 */
	protected void launchPictureChoose(boolean isNeedCrop){
		if(mRequestCodeLaunchChoosePicture == 0){
			mRequestCodeLaunchChoosePicture = generateRequestCode();
		}
		try{
			if(Build.VERSION.SDK_INT<19 && isNeedCrop){
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
				intent.setType("image/*"); 
				onSetCropExtra(intent);
				startActivityForResult(intent, mRequestCodeLaunchChoosePicture);
			}else{
				Intent intent = new Intent(Intent.ACTION_PICK); 
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
				startActivityForResult(intent, mRequestCodeLaunchChoosePicture);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The chosen video comes back through onActivityResult to onVideoChooseResult, which turns its
	 * Uri into a file path.
	 */
	protected void launchVideoChoose(){
		if(mRequestCodeLaunchChooseVideo == 0){
			mRequestCodeLaunchChooseVideo = generateRequestCode();
		}
		try{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
			intent.setType("video/*");
			startActivityForResult(intent, mRequestCodeLaunchChooseVideo);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == mRequestCodeLaunchCamera){
				onCameraResult(data);
			}else if(requestCode == mRequestCodeLaunchChoosePicture){
				onPictureChooseResult(data);
			}else if(requestCode == mRequestCodeClipPicture){
				onPictureChooseResult(data);
			}else if(requestCode == mRequestCodeLaunchChooseVideo){
				onVideoChooseResult(data);
			}
		}
	}
	
	/**
	 * For a photo, the result intent is ignored because the image is already at
	 * getCameraSaveFilePath(). That file is sent to the crop activity under the picture-choose
	 * code, so the cropped picture arrives at onPictureChooseResult.
	 */
	protected void onCameraResult(Intent data){
		if(mIsCameraVideo){
			onVideoChooseResult(data);
		}else{
			try {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(getCameraSaveFilePath())), "image/*");
				onSetCropExtra(intent);
				if(mRequestCodeLaunchChoosePicture == 0){
					mRequestCodeLaunchChoosePicture = generateRequestCode();
				}
				startActivityForResult(intent, mRequestCodeLaunchChoosePicture); 
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty hook; subclasses read the picked or cropped image from data.
	 */
	protected void onPictureChooseResult(Intent data){
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onVideoChooseResult(Intent data){
		Uri videoUri = null;
		try {

			videoUri = data.getData();
			Cursor cursor;

			if (isKitKat && DocumentsContract.isDocumentUri(this, videoUri)) { 
				
				// Example: a document id of "video:1234" gives type "video" and row id "1234". The
				// query then runs on the external video table with _id=1234. For any other type,
				// the same selection runs against the document Uri itself.
				String docId = DocumentsContract.getDocumentId(videoUri);
				String[] split = docId.split(":");
				String type = split[0];

				if ("video".equals(type)) {
					videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}

				String selection = "_id=?";
				String[] selectionArgs = new String[]{split[1]};
				cursor = getContentResolver().query(videoUri, null, selection, selectionArgs, null);
			} else {
				cursor = getContentResolver().query(videoUri, null, null, null, null);
			}

			// The path and duration are read, and the cursor is closed in finally before the
			// callback runs, so onVideoChoose never sees an open cursor.
			if (cursor != null && cursor.moveToFirst()) {
				String videoPath;
				long duration;
				try {
					videoPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
				} finally {
					cursor.close();
				}
				
				onVideoChoose(videoPath, duration);
			} else {
				if (cursor != null) {
					cursor.close();
				}
				if (videoUri.toString().startsWith("file")) {
					String videoPath;
					videoPath = videoUri.getPath();
					onVideoChoose(videoPath, 0);
				}
			}
		} catch(Exception e) {
			// device-specific fallbacks for resolving the video path
			if (CommonUtils.cellphoneIdentityInit() == 1013) {
				DocumentsContract.getDocumentId(videoUri);
				File sdCardDir = Environment.getExternalStorageDirectory();	 
				String videoPath = sdCardDir + "/" + android.net.Uri.decode(android.net.Uri.decode(videoUri.toString()).split(":")[2]);
				onVideoChoose(videoPath, 0);
			} else if(CommonUtils.cellphoneIdentityInit()==1014){
				// Queries only the data column of the Uri; the duration is unknown here, so 0 is
				// passed.
				String[] proj={MediaStore.Audio.Media.DATA};
		        Cursor  cursor=getContentResolver().query(videoUri ,proj, null, null, null);
		        String videoPath;                                                                                       
		        if(cursor!=null&&cursor.moveToFirst()){
		            try {
		                videoPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));    //系统中存入数据库中的路径，是真实存在文件的路径
		            } finally {
		                cursor.close();
		            }
		            onVideoChoose(videoPath, 0);
		        } else if (cursor != null) {
		            cursor.close();
		        }
			}
		}
	}
	
	/**
	 * Empty hook for subclasses; duration is whatever the media store reported, or 0 when it could
	 * not be read.
	 */
	protected void onVideoChoose(String filePath, long duration){
		
	}
	
	protected void openFile(String filePath, String ext, boolean isFromGrpFile, String displayName){
		// A null extension is derived from the path. An empty result makes the whole method do
		// nothing, not even show a toast.
		if(ext == null){
			ext = FileHelper.getFileExt(filePath, "");
		}
		if(!TextUtils.isEmpty(ext)){
			// Outside group files the extension is normalised, so "PDF" becomes ".pdf" before it
			// is compared with the entries of the fileEnding* string arrays. Group-file extensions
			// are compared exactly as given.
			if(!isFromGrpFile){
				ext = "."+ext.toLowerCase(Locale.ROOT);
			}
			try{
				File file = new File(filePath);
				String []arrays = getResources().getStringArray(R.array.fileEndingAudio);
				// The categories are tested in this order and the first match wins, so an
				// extension listed in two arrays opens with the earlier category.
				if (SystemUtils.isArrayContain(arrays,ext)) {
					startActivity(OpenFileUtils.getAudioFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingExcel),ext)) {
					startActivity(OpenFileUtils.getExcelFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingImage),ext)) {
					startActivity(OpenFileUtils.getImageFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPackage),ext)) {
					startActivity(OpenFileUtils.getApkFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPdf),ext)) {
					startActivity(OpenFileUtils.getPdfFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingPPT),ext)) {
					startActivity(OpenFileUtils.getPPTFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingText),ext)) {
					startActivity(OpenFileUtils.getTextFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingVideo),ext)) {
					startActivity(OpenFileUtils.getVideoFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingWebText),ext)) {
					startActivity(OpenFileUtils.getHtmlFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingWord),ext)) {
					startActivity(OpenFileUtils.getWordFileIntent(file));
				} else if (SystemUtils.isArrayContain(getResources().getStringArray(R.array.fileEndingZip),ext)) {
					// Archives are opened inside the app: ZipActivity receives the path and the
					// display name as extras.
					Intent intent = new Intent(this, ZipActivity.class);
					intent.putExtra("filePath", filePath);
					intent.putExtra("displayName",displayName);
					startActivity(intent);
				} else {
					ToastManager.getInstance(this.getApplicationContext()).show(R.string.toast_cannot_open_file);
				}
			}catch(Exception e){
				// Failures such as no installed app handling the intent are only printed.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The base version only requests cropping; subclasses can add more crop extras to the same
	 * intent.
	 */
	protected void onSetCropExtra(Intent intent){
		intent.putExtra("crop", "true");	
	}
	
	/**
	 * launchCamera and onCameraResult both call this, so an override must return the same path
	 * across a capture.
	 */
	protected String getCameraSaveFilePath(){
		return FilePaths.getCameraSaveFilePath();
	}
	
	/**
	 * Arbitrary per-screen object stored through setTag/getTag and cleared in onDestroy.
	 */
	private Object mTag;
	
	protected void setTag(Object object){
		mTag = object;
	}
	
	protected Object getTag(){
		return mTag;
	}
	
	/**
	 * Counts per activity instance, starting at 1, in call order.
	 */
	protected int generateRequestCode(){
		return ++mRequestCodeInc;
	}
	
	protected int generateDialogId(){
		return ++mDialogIdInc;
	}
	
	protected void showProgressDialog(){
		showProgressDialog(null, null);
	}
	
	protected void showProgressDialog(String strTitle, int nStringId){
		showProgressDialog(strTitle, getString(nStringId));
	}
	
	/**
	 * Shows nothing new while a dialog exists, so a second call with a different message keeps the
	 * old text. The dialog is indeterminate and cannot be cancelled by the user.
	 */
	protected void showProgressDialog(String strTitle, String strMessage){
		if(mProgressDialog == null){
			mProgressDialog = ProgressDialog.show(this, strTitle, strMessage, true, false);
		}
	}
	
	/**
	 * Uses the static AddressBooksNewActivity.group as the dialog's context when it is set, and
	 * otherwise this activity.
	 */
	protected void showProgressDialogForActivityGroup(String strTitle, String strMessage){
		if(mProgressDialog == null){
			if(AddressBooksNewActivity.group!=null){
				mProgressDialog = ProgressDialog.show(AddressBooksNewActivity.group, strTitle, strMessage, true, false);
			}else{
				mProgressDialog = ProgressDialog.show(this, strTitle, strMessage, true, false);
			}
		}
	}
	
	/**
	 * Errors from dismiss are swallowed, and the field is cleared either way so the next show call
	 * creates a new dialog.
	 */
	protected void dismissProgressDialog(){
		try{
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}catch(Exception e){
		}
		mProgressDialog = null;
	}


    /**
     * Adds a 60dp window holding a 50dp spinner on a translucent black background. The
     * not-touch-modal and not-focusable flags let touches outside it reach the activity and keep
     * input focus there.
     */
    protected void showXProgressDialog(){
        if(!mIsXProgressDialogShowing){

            android.widget.FrameLayout layout = new FrameLayout(this);
            layout.setBackgroundColor(0x90000000);
            ProgressBar pb = new ProgressBar(this);
            pb.setIndeterminate(true);
            int pbSize = SystemUtils.dipToPixel(this, 50);
            android.widget.FrameLayout.LayoutParams lpPb = new FrameLayout.LayoutParams(pbSize, pbSize);
            lpPb.gravity = Gravity.CENTER;
            layout.addView(pb, lpPb);

            final int size = SystemUtils.dipToPixel(this, 60);
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
            lp.gravity = Gravity.CENTER;
            try {
                windowManager.addView(layout, lp);
                // The view and the flag are set only after addView succeeds, so a failed add
                // leaves the overlay marked as not showing.
                mViewXProgressDialog = layout;

                mIsXProgressDialogShowing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The flag is set before addView. If adding fails, the view is dropped while the flag stays
     * set, so later show calls do nothing until the dismiss method clears the flag.
     */
    protected void showCustomProgressDialog() {
		
    	if (!mIsCustomProgressDialogShowing) {
    		
			customProgressDialog = LayoutInflater.from(this).inflate(R.layout.custom_progress_dialog, null);

            mIsCustomProgressDialogShowing = true;
			
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			final int size = SystemUtils.dipToPixel(this, 80);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
			lp.gravity = Gravity.CENTER;
			try {
				windowManager.addView(customProgressDialog, lp);
			} catch (Exception e) {
				e.printStackTrace();
				customProgressDialog = null;
			}
		}
		
	}

    /**
     * The null check covers an overlay whose addView failed; the flag is reset in every case.
     */
    protected void dissmissCustomProgressDialog() {
    	if (mIsCustomProgressDialogShowing) {
			
    		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    		if (customProgressDialog != null) {
    			windowManager.removeView(customProgressDialog);		
			}
    		customProgressDialog = null;
			
			mIsCustomProgressDialogShowing = false;
		}	
	}
    
    /**
     * Same overlay, but built and added through AddressBooksNewActivity.group's context and window
     * manager; if that is null, the exception is printed and the flag stays false.
     */
    protected void showXProgressDialogForActivityGroup(){
    	if(!mIsXProgressDialogShowing){
			try {
				android.widget.FrameLayout layout = new FrameLayout(
						AddressBooksNewActivity.group);
				layout.setBackgroundColor(0x90000000);
				ProgressBar pb = new ProgressBar(AddressBooksNewActivity.group);
				pb.setIndeterminate(true);
				int pbSize = SystemUtils.dipToPixel(
						AddressBooksNewActivity.group, 50);
				android.widget.FrameLayout.LayoutParams lpPb = new FrameLayout.LayoutParams(
						pbSize, pbSize);
				lpPb.gravity = Gravity.CENTER;
				layout.addView(pb, lpPb);

				final int size = SystemUtils.dipToPixel(
						AddressBooksNewActivity.group, 60);
				WindowManager windowManager = (WindowManager) AddressBooksNewActivity.group
						.getSystemService(Context.WINDOW_SERVICE);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.RGBA_8888);
				lp.gravity = Gravity.CENTER;
				windowManager.addView(layout, lp);
				mViewXProgressDialog = layout;

				mIsXProgressDialogShowing = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
    }
    
    protected void dismissXProgressDialog(){
        if(mIsXProgressDialogShowing){
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (mViewXProgressDialog != null) {
            	windowManager.removeView(mViewXProgressDialog);		
			}
            mViewXProgressDialog = null;
            mIsXProgressDialogShowing = false;
        }
    }
    
    /**
     * Removes the view through this activity's window manager, with no null check on the view.
     */
    protected void dismissXProgressDialogForActivityGroup(){
        if(mIsXProgressDialogShowing){
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mViewXProgressDialog);
            mViewXProgressDialog = null;
            mIsXProgressDialogShowing = false;
        }
    }

	/**
	 * Places v at the right of the title bar, vertically centred, with the given right margin. Its
	 * clicks reach onTitleRightButtonClicked because v is neither the back button nor the left
	 * text. mRelativeLayoutTitle must already exist.
	 */
	protected View addViewInTitleRight(View v,int width,int height,int nTopMargin,int nRightMargin){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.rightMargin = nRightMargin;
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mRelativeLayoutTitle.addView(v, lp);
		v.setOnClickListener(mOnClickListener);
		return v;
	}

	/**
	 * nullPointerCheck looks up the title layout again when setContentView found none, before the
	 * text view is added.
	 */
	protected void addTextInTitle(int nResId){
		mTextViewTitle = onCreateTitleTextView(nResId);
		nullPointerCheck();
		if(mRelativeLayoutTitle != null){
			mRelativeLayoutTitle.addView(mTextViewTitle, onCreateTitleTextViewLayoutParams());
		}
	}

	protected void addTextInTitle(String strText){
		mTextViewTitle = onCreateTitleTextView(strText);
		nullPointerCheck();
		if(mRelativeLayoutTitle != null){
			mRelativeLayoutTitle.addView(mTextViewTitle, onCreateTitleTextViewLayoutParams());
		}
	}

	protected void addTextInLeft() {
		// The click listener sends clicks on this view to onTitleLeftTextClicked by identity
		// comparison.
		mLeftTitle = onCreateTitleLeft();
		mLeftTitle.setOnClickListener(mOnClickListener);
		if (mRelativeLayoutTitle != null) {
			mRelativeLayoutTitle.addView(mLeftTitle, onCreateTitleLeftLayoutParams());
		}
	}
	
    protected TextView onCreateTitleLeft(){
    	// 通过这种方式来使自定义样式的属性生效
		TextView textView = (TextView) LayoutInflater.from(this).inflate(
				mBaseAttribute.mTitleTextLeftId, null);
		// The fixed text and colour set here override whatever the inflated layout specifies.
		textView.setText("\u5173\u95ed");
		textView.setTextColor(Color.parseColor("#13a7ff"));
		return textView;
    }
	
	/**
	 * Retries the findViewById lookup for the title container, for callers that add title text
	 * after the layout is in place.
	 */
	public void nullPointerCheck(){
		if(mRelativeLayoutTitle == null){
			mRelativeLayoutTitle = (RelativeLayout)findViewById(mBaseAttribute.mTitleLayoutId);
			if(mRelativeLayoutTitle == null){
				return;
			}
		}
		if(mTextViewTitle == null){
		}
	}

	/**
	 * Called once from onCreate, before any layout is set; this is the only place the defaults in
	 * BaseAttribute can take effect for the automatic setup.
	 */
	protected void onInitAttribute(BaseAttribute ba){
	}

	protected View onCreateBackButton(){
		ImageButton btnBack = new ImageButton(this);
		btnBack.setBackgroundResource(mBaseAttribute.mBackButtonResId);
		return btnBack;
	}
	
	/**
	 * An invalid resource id throws inside setText; that exception is swallowed, leaving the title
	 * text empty.
	 */
	protected TextView onCreateTitleTextView(int nResId){
		TextView tv = (TextView)LayoutInflater.from(this).inflate(mBaseAttribute.mTitleTextLayoutId, null);
		tv.setTextColor(Color.parseColor("#595656"));
		try{
			tv.setText(nResId);
		}catch(Exception e){}
		return tv;
	}
	
	protected TextView onCreateTitleTextView(String strText){
		TextView tv = (TextView)LayoutInflater.from(this).inflate(mBaseAttribute.mTitleTextLayoutId, null);
		tv.setText(strText);
		tv.setTextColor(Color.parseColor("#595656"));
		return tv;
	}
	
	protected RelativeLayout.LayoutParams onCreateTitleTextViewLayoutParams(){
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
	}
	
	protected RelativeLayout.LayoutParams onCreateTitleLeftLayoutParams() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);//居中
		// The left margin is 40dp converted to pixels for the current screen density.
		lp.leftMargin = SystemUtils.dipToPixel(this, 40);
		return lp;
	}

	protected android.widget.RelativeLayout.LayoutParams onCreateBackButtonLayoutParams(){
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = mBaseAttribute.mBackButtonLeftMargin;
		return lp;
	}

	protected void onTitleRightButtonClicked(View v){}
	protected void onTitleLeftTextClicked(View v){}

	protected void onBackLongClick(){}

	/**
	 * On chat screens the soft keyboard is hidden first. Then onBackPressedWeb runs, and then
	 * onBackPressed; the hook returns nothing, so it cannot stop the back action. An
	 * IllegalStateException from onBackPressed, such as one raised after state has been saved, is
	 * swallowed.
	 */
	protected void onBackClick(){
		if (isChat) {
			closeInputKey();
		}
		onBackPressedWeb();
		try{
			onBackPressed();
		}catch(java.lang.IllegalStateException  e){}
	}

	public void closeInputKey() {
		// 关闭键盘
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard only when some view has focus, because it needs that view's window
		// token.
		if (inputMethodManager.isActive()) {
			View view = getCurrentFocus();
			if (view != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected void onBackPressedWeb() {

	}

	/**
	 * Shared by the back button, the left text and every view added with addViewInTitleRight. Any
	 * view that is not the back button or the left text counts as a right-side title button.
	 */
	protected OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == mButtonBack){
				onBackClick();
			}else if(v == mLeftTitle){
				onTitleLeftTextClicked(v);
			}else{
				onTitleRightButtonClicked(v);
			}
		}
	};

    protected OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if(v == mButtonBack){
                onBackLongClick();
            }
            // Returning false marks the long press as not consumed.
            return false;
        }
    };

	
}
