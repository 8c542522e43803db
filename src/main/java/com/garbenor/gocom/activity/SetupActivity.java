/*
 * Settings screen for the logged-in user: it shows the avatar and name, opens the profile, system
 * settings, file and about screens, and handles update checks, logout and avatar changes. Clicks
 * and the head view's context menu either start other activities or push events on the event
 * manager. onEventRunEnd receives the results and refreshes the cached vCard and avatar. A camera
 * or album image goes through onActivityResult to a clip screen, and the bitmap that comes back in
 * onPictureChooseResult is downscaled, saved to a temp file and uploaded. The static inSetup flag,
 * true between onResume and onPause, gates handling of update-check replies.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.VersionManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.login_step.UpdataActivity;
import com.garbenor.gocom.activity.personal_center.AboutGoComActivity;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.activity.personal_center.PersonalInformationActivity;
import com.garbenor.gocom.activity.personal_center.SystemSetActivity;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.im.VCardProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.ToastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SetupActivity extends GCBaseActivity implements View.OnClickListener,DialogInterface.OnClickListener{
	
	/**
	 * Set in onResume and cleared in onPause. APP_Updata_Handle replies are acted on only while
	 * this is true.
	 */
	public static boolean inSetup = false;
	
	private ImageView headImageView=null;
	
	private TextView nameShow=null;
	private TextView newnotify=null;
	
	private RelativeLayout fileLayout=null;
	private RelativeLayout aboutLayout=null;
	private RelativeLayout updataLayout=null;
	private Button exitButton=null;
	
	private GoComVCard ownGoComVCard=null;
	
	private View mViewHead;
	private int mDialogIdDeleteMsg;
	private int mDialogIdLogout;
	
	private SharedPreferences sp;
	
	/**
	 * Raw bytes of the last camera or album image, read in onActivityResult before decoding.
	 */
	private byte[] mContent;// 图片的内容
	/**
	 * These ids are both context-menu item ids and startActivityForResult request codes, so
	 * onActivityResult can switch on them.
	 */
	private static final int MENUID_CAMERA = 1;
	private static final int MENUID_ALBUMS = 2;
	
	/**
	 * Fixed output location passed to the camera. onActivityResult reads the photo back from the
	 * same URI.
	 */
	private Uri cameraImgUri = Uri.parse(IMAGE_FILE_LOCATION);
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";// 临时存放拍照后的图片文件
	
	/**
	 * Static guard: 1 after an update check was pushed. onResume resets it to 0, so each visit
	 * allows one check request.
	 */
	private static int have_click_updata_button=0;
	private boolean mIsHideOther;
	
	private NotificationManager manager;
	
	@SuppressLint("HandlerLeak") private Handler handler=new Handler(){
		
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ToastManager.getInstance(SetupActivity.this).show(R.string.download_ok);
				break;
			default:
				notif.contentView.setTextViewText(R.id.content_view_text1, msg.what+"%");
				
				notif.contentView.setProgressBar(R.id.content_view_progress, 100, msg.what, false);
				
				manager.notify(0, notif);
				break;
			}
		}
	};
	private Notification notif;
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.IM_LoadVCard){
			String username=(String)event.getParamAtIndex(0);
			// Loads for other users also arrive on this listener, so only the local user's card is
			// cached.
			if(GCApplication.isLocalUser(username)){
				if(event.isSuccess()){
					ownGoComVCard=(GoComVCard)event.getReturnParamAtIndex(0);
				}
			}
		}else if(eventCode == EventCode.IM_SaveVCard){
			if(event.isSuccess()){
				// A save carries the saved card as its input parameter, not as a return value.
				ownGoComVCard=(GoComVCard)event.getParamAtIndex(0);
			}
		}else if(eventCode == EventCode.GC_UploadAvatar){
			if(event.isSuccess()){
				headImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser()));
				// After a successful upload, UPDATE_TIMESTAMP is pushed with an empty string.
				AndroidEventManager.getInstance().pushEvent(EventCode.UPDATE_TIMESTAMP, "");
			}
		}else if(eventCode == EventCode.GC_UploadBigAvatar){
			if(event.isSuccess()){
				headImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser()));
				String filepath = (String)event.getParamAtIndex(0);
			}else{
				mToastManager.show(R.string.toast_upload_avatar_fail);
			}
		}else if(eventCode == EventCode.GC_DownloadAvatar){
			if(event.isSuccess()){
				String username=(String)event.getParamAtIndex(0);
				if(GCApplication.isLocalUser(username)){
					headImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(username));
				}
			}
		}else if(eventCode == EventCode.APP_Updata_Handle){
			Sys updata_sys = (Sys)event.getParams()[0];
			// Ignored unless a current version string exists and the screen is in front. If the
			// reply's result attribute is anything other than "no", the version is flagged via
			// setNew(true) and a toast is shown. Otherwise UpdataActivity is started with the
			// description under key "0" and the new version under key "1".
			if(!TextUtils.isEmpty(VersionManager.getVersionManager().getNow_version())&&inSetup){
				if(!updata_sys.mAttris.getAttributeValue("result").equals("no")){
					VersionManager.getVersionManager().setNew(true);
					ToastManager.getInstance(this).show(R.string.alreay_updata);
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("0", updata_sys.mAttris.getAttributeValue("description"));
					bundle.putString("1", updata_sys.mAttris.getAttributeValue("newversion"));
					Intent intent = new Intent(this,UpdataActivity.class);
					intent.putExtras(bundle);
					this.startActivity(intent);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
		sp= XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
		// While VersionManager does not report isNew, the label shows "new" in red at alpha 100 of
		// 255.
		if(!VersionManager.getVersionManager().isNew()){
			newnotify.setText("new");
			newnotify.setTextColor(Color.argb(100, 255, 0, 0));
		}
		
		// With hideother true, the viewOther section is hidden and the back button stays.
		// Otherwise the back button is hidden.
		mIsHideOther=getIntent().getBooleanExtra("hideother", false);
		if(mIsHideOther){
			findViewById(R.id.viewOther).setVisibility(View.GONE);
		}else{
			mButtonBack.setVisibility(View.GONE);
		}
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.IM_SaveVCard);
		addAndManageEventListener(EventCode.GC_UploadAvatar,true);
		addAndManageEventListener(EventCode.GC_DownloadAvatar);
		addAndManageEventListener(EventCode.UPDATE_TIMESTAMP);
		addAndManageEventListener(EventCode.GC_UploadBigAvatar);
		
		// Until a vCard is cached, the name falls back to "truename" from the "Gocom" preferences,
		// or to an empty string.
		Bitmap bmp = GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser(), true);
		headImageView.setImageBitmap(bmp);
		if(ownGoComVCard != null){
			updateVCardUI();
		}else{
			nameShow.setText(sp.getString("truename", ""));
		}

	}
	
	private void updateVCardUI(){
		nameShow.setText(ownGoComVCard.mUsername);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the guard here allows one new update request per visit.
		have_click_updata_button=0;
		inSetup=true;
		// Registered here and removed in onPause, so update replies reach this screen only while
		// it is resumed.
		AndroidEventManager.getInstance().addEventListener(EventCode.APP_Updata_Handle, this, false);
		
		GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser(), true);
		// Requests a fresh vCard. The result is cached in onEventRunEnd and shown on the next
		// onResume.
		mEventManager.pushEvent(EventCode.IM_LoadVCard,GCApplication.getLocalUser());
		if(ownGoComVCard != null){
			updateVCardUI();
		}else{
			nameShow.setText(sp.getString("truename", ""));
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		inSetup=false;
		AndroidEventManager.getInstance().removeEventListener(EventCode.APP_Updata_Handle, this);	
	}

	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity,boolean bHideOther){
		Intent intent=new Intent(activity,SetupActivity.class);
		intent.putExtra("hideother", bHideOther);
		activity.startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		// Normal back navigation records finishSource 0 on MainActivity, while a confirmed logout
		// records 1.
		MainActivity.sInstance.finishSource=0;
		super.onBackPressed();
	}
	
	private void initControl(){
		// The cached card may be null. onCreate and onResume then show the stored true name
		// instead.
		ownGoComVCard = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
		
		nameShow = (TextView) findViewById(R.id.nametv);
		headImageView = (ImageView) findViewById(R.id.headPicture);
		newnotify = (TextView) findViewById(R.id.new_notify);
		
		fileLayout = (RelativeLayout) findViewById(R.id.setup_file);
		aboutLayout = (RelativeLayout) findViewById(R.id.setup_aboutGoCom);
		updataLayout = (RelativeLayout) findViewById(R.id.setup_updata);
		exitButton = (Button) findViewById(R.id.setup_exit);
		
		headImageView.setOnClickListener(this);
		fileLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		updataLayout.setOnClickListener(this);
		findViewById(R.id.my).setOnClickListener(this);
		
		mViewHead=findViewById(R.id.viewHead);
		mViewHead.setOnClickListener(this);
		// A tap on the head view opens the profile, and a long press opens the avatar context menu
		// built in onCreateContextMenu.
		registerForContextMenu(mViewHead);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.viewHead){
			PersonalInformationActivity.launch(this);
		}else if(viewId == R.id.headPicture){
			// 点击头像本身不做处理
		}else if(viewId == R.id.my){
			SystemSetActivity.launch(this);
		}else if(viewId == fileLayout.getId()){
			ChooseFileActivity.launch(SetupActivity.this);
		}else if(viewId == aboutLayout.getId()){
			AboutGoComActivity.launch(this);
		}else if(viewId == exitButton.getId()){
			// The dialog id is generated on first use and reused after that, so showDialog hits
			// the same id that onCreateDialog compares against.
			if(mDialogIdLogout == 0){
				mDialogIdLogout = generateDialogId();
			}
			showDialog(mDialogIdLogout);
		}else if(viewId == R.id.setup_updata){
			// When no download is running, the first tap pushes APP_Updata and sets the guard.
			// Further taps do nothing until onResume resets it. During a download, a tap instead
			// asks whether to cancel it.
			if(!VersionManager.getVersionManager().isIsdownloading()
					&&have_click_updata_button==0){				
				mEventManager.pushEvent(EventCode.APP_Updata);
				have_click_updata_button=1;
			}else if(VersionManager.getVersionManager().isIsdownloading()){
				
				AlertDialog.Builder builder=new AlertDialog.Builder(SetupActivity.this);
				builder.setTitle(R.string.isdownloading)
				.setMessage(getResources().getString(R.string.download_cancel_question))
				.setNegativeButton(getResources().getString(R.string.download_cancel), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling stops the HTTP download and sets the VersionManager flags to
						// not downloading, not successful and cancelled.
						HttpUtils.downloadcancel();						
						VersionManager.getVersionManager().setIsdownloading(false);
						VersionManager.getVersionManager().setIssuccess(false);
						VersionManager.getVersionManager().setDownloadcancel(true);
					}
				})
				.setPositiveButton(getResources().getString(R.string.continue_download), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						builder.create().cancel();
					}
					
				});
				builder.create().show();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog d = null;
		// The delete-messages dialog uses this activity as its button listener, so its OK button
		// ends up in onClick(DialogInterface, int).
		if(id == mDialogIdDeleteMsg){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_clean).setMessage(R.string.setup_prompt_delete)
				.setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this);
			d = builder.create();
		}else if(id == mDialogIdLogout){
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button logs out: it clears the session, marks finishSource
					// 1 and opens the login screen. Cancel just closes the dialog.
					if(which == DialogInterface.BUTTON_POSITIVE){
						GCApplication.loginOut();
						MainActivity.sInstance.finishSource=1;
						LoginActivity.launch(SetupActivity.this);
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_exit)
				.setPositiveButton(R.string.sure_logout, clickListener).setNegativeButton(R.string.cancel, clickListener);
			d = builder.create();
		}else{
			d = super.onCreateDialog(id, args);
		}
		return d;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deleting messages and clearing recent chats run off the UI thread. The progress dialog
		// shown first is dismissed in onPostExecute once both finish.
		if(which == DialogInterface.BUTTON_POSITIVE){
			showProgressDialog();
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					mEventManager.runEvent(EventCode.DB_DeleteMessage,this);
					RecentChatManager.getInstance().clearRecentChat();
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					dismissProgressDialog();
				}
			}.execute();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.setup_head);
		menu.add(0, MENUID_CAMERA, 0, R.string.photograph);
		menu.add(0, MENUID_ALBUMS, 0, R.string.choose_from_albums);

		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENUID_CAMERA:// 来自相机
				String status = Environment.getExternalStorageState();
				// The camera writes to external storage at cameraImgUri, so without mounted
				// storage no camera is launched and a long toast is shown instead.
				if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
					doTakePhoto();// 用户点击了从照相机获取
				} else {
					Toast.makeText(SetupActivity.this, "没有SD卡！请选择本地图片", Toast.LENGTH_LONG).show();
				}
				break;
			case MENUID_ALBUMS:// 来自相册
				doSelectImageFromLoacal();
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 拍照获取图片
	 * 
	 */
	private void doTakePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImgUri);
		startActivityForResult(intent, MENUID_CAMERA);
	}
	
	/**
	 * 选择图片库图片
	 * 
	 */
	private void doSelectImageFromLoacal() {
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
		openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, MENUID_ALBUMS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches read the image fully into mContent, decode it, hand the bitmap to the
		// application object and open PictureBigClipActivity. Any exception, including a null
		// album result, is caught and printed.
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver = getContentResolver();
		switch (requestCode) {
			case MENUID_CAMERA:
				// A cancelled capture leaves no new photo at cameraImgUri, so nothing is read.
				if (resultCode != RESULT_OK) {
					break;
				}
				try {
					Uri originalUri = cameraImgUri;
					mContent =readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));// 读取图片流
					final Bitmap b=getPicFromBytes(mContent, null);
					GCApplication.getApp().setBitmap(b);
					Intent intent = new Intent(SetupActivity.this, PictureBigClipActivity.class);
					SetupActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_ALBUMS:
				try {
					Uri originalUri = data.getData();// 获得图片的uri
					mContent =readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));// 读取图片流
					final Bitmap b=getPicFromBytes(mContent, null);
					GCApplication.getApp().setBitmap(b);
					Intent intent = new Intent(SetupActivity.this, PictureBigClipActivity.class);
					SetupActivity.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}
	/**
	 * // 从流中读取出一个字节数组 在这里把图片的字节码取出来，在调用getPicFromBytes方法
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		// Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
		// An empty stream gives a zero-length array.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	/**
	 * 利用字节数组转化成bitmap，字节数组为空时返回null
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,BitmapFactory.Options opts) {
		// BitmapFactory returns null for bytes it cannot decode, so callers may get null for
		// non-null input too.
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
		// Requests a 1:1 crop scaled to 100x100, and return-data makes the cropped bitmap come
		// back in the "data" extra that onPictureChooseResult reads.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
	}
	public static void launch(Activity activity){
		// Despite the class it sits in, this overload opens MainActivity with CLEAR_TOP, which
		// finishes activities stacked above an existing MainActivity.
		Intent intent=new Intent(activity,MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		if(data != null){
			// Saves the returned bitmap to the temp avatar file, re-decodes it with a sample size,
			// overwrites the file as PNG, then uploads the path. The GC_UploadAvatar result is
			// handled in onEventRunEnd.
			Parcelable p = data.getParcelableExtra("data");
			if(p != null){
				Bitmap bmp = (Bitmap)p;
				
				String filepath = FilePaths.getAvatarTempFilePath();
				FileHelper.saveBitmapToFile(filepath, bmp);
				try{
					BitmapFactory.Options op = new BitmapFactory.Options();
					op.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filepath, op); //作用是声明不去抽取像素点信息
					// Integer ratios against 150 pixels. For 600x450, wRatio is 4 and hRatio is 3,
					// so inSampleSize is 4. For 300x100, hRatio is 0, so the sample size stays 1.
					int wRatio =op.outWidth/150; 
					int hRatio = op.outHeight/150;
					int put=1;
					//Verify whether you need to zoom
					if (wRatio >0 && hRatio >0) {//Stretch the picture only plus scaling if both exceed  
						if (wRatio > hRatio) {  
							//If the width of ratio, the width of the operation to achieve
							put =wRatio;
							
						} else {//Altitude ratio, the height of the operation to achieve 
							put = hRatio;
						}
						op.inSampleSize=put;
					}else{
						op.inSampleSize=1;
					}
					op.inJustDecodeBounds = false;					
					Bitmap bt=BitmapFactory.decodeFile(filepath, op);
					File f = new File(filepath);
					try {
						FileOutputStream fOut = new FileOutputStream(f);
						// PNG is lossless, so the 100 quality value does not change the output.
						bt.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
						fOut.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// The upload still runs if resampling failed, using whatever the file holds after
				// saveBitmapToFile.
				showProgressDialog();
				mEventManager.pushEvent(EventCode.GC_UploadAvatar, filepath);
			}
		}
	}
}
