/*
 * Shows and edits the signed-in user's own profile card and avatar. On creation it fills the views
 * from a locally loaded card and cached avatar, and each resume asks the event manager to reload
 * the card; the results arrive in onEventRunEnd, which refreshes the views. Tapping a row opens
 * the matching editor, and tapping the photo row opens a context menu for camera or album. The
 * chosen image is decoded into a Bitmap and handed to SysApplication before PictureBigClipActivity
 * starts and this activity finishes.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SysApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.im.VCardProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 个人信息
 */
public class PersonalInformationActivity extends GCBaseActivity implements View.OnClickListener,DialogInterface.OnClickListener{

	/**
	 * Card currently shown; replaced by IM_LoadVCard and IM_SaveVCard results, and null until a
	 * card has been loaded, which is what the cellphone and email editors receive in that case.
	 */
	private GoComVCard ownGoComVCard = null;
	private ImageView headImageView = null;
	private TextView nameTextView = null;
	private TextView autographTextView = null;
	private TextView cellphoneTextView = null;
	private TextView emailTextView = null;
	private TextView dutyTextView = null;
	private TextView departmentTextView = null;
	private TextView sexTextView = null;

	private RelativeLayout sexRelativeLayout = null;
	private RelativeLayout autographRelativeLayout = null;
	private RelativeLayout cellphoneRelativeLayout = null;
	private RelativeLayout emilRelativeLayout = null;
	private View headView = null;
	private RelativeLayout my_password_rl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_basicinformation);
		initControl();

		
		// Events this screen reacts to in onEventRunEnd; each result comes back there through the
		// base class's event manager.
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.GC_UploadAvatar, true);
		addAndManageEventListener(EventCode.GC_UploadBigAvatar);
		addAndManageEventListener(EventCode.GC_DownloadAvatar);
		addAndManageEventListener(EventCode.GC_GetSign);
		addAndManageEventListener(EventCode.GC_SetSign);
		//加载自己头像
		Bitmap headImageBitmap = GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser(),true);
		// The cached avatar is shown at once, and upload or download results replace it later.
		headImageView.setImageBitmap(headImageBitmap);
		
		// A synchronous local read, so the views are filled before the asynchronous IM_LoadVCard
		// pushed in onResume returns.
		ownGoComVCard = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
		if(ownGoComVCard != null){
			updateVCardUI();
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every return from an editor, so the views pick up changes made there once the
		// pushed IM_LoadVCard completes; the loadAvatar result here is discarded.
		super.onResume();
		//加载自己头像
	   GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser(),true);
		//加载自己名片
	   this.mEventManager.pushEvent(EventCode.IM_LoadVCard,GCApplication.getLocalUser());
	}


	/**
	 * Must run after setContentView, since every lookup below depends on the inflated layout.
	 */
	private void initControl(){
		headImageView = (ImageView)findViewById(R.id.myheadpicture);
		nameTextView = (TextView)findViewById(R.id.name);
		autographTextView = (TextView)findViewById(R.id.autograph);
		cellphoneTextView = (TextView)findViewById(R.id.cellphone);
		emailTextView = (TextView)findViewById(R.id.emil);
		dutyTextView = (TextView)findViewById(R.id.duty);
		departmentTextView = (TextView)findViewById(R.id.department);
		sexTextView = (TextView)findViewById(R.id.sex);
		sexRelativeLayout = (RelativeLayout)findViewById(R.id.sex_relativelayout);
		autographRelativeLayout = (RelativeLayout)findViewById(R.id.autograph_relativelayout);
		cellphoneRelativeLayout = (RelativeLayout)findViewById(R.id.cellphone_relativelayout);
		emilRelativeLayout = (RelativeLayout)findViewById(R.id.emil_relativelayout);
		my_password_rl = (RelativeLayout)findViewById(R.id.my_password_rl);
		sexRelativeLayout.setOnClickListener(this);
		autographRelativeLayout.setOnClickListener(this);
		cellphoneRelativeLayout.setOnClickListener(this);
		emilRelativeLayout.setOnClickListener(this);
		my_password_rl.setOnClickListener(this);
		// The photo row both handles taps and owns the context menu, so onClick can open that menu
		// with openContextMenu.
		headView = findViewById(R.id.photo_relativelayout);
		headView.setOnClickListener(this);
		registerForContextMenu(headView);//给这个图片添加一个上下文菜单
	}

	/**
	 * 更新ui最新的数据
	 */
	private void updateVCardUI(){
		nameTextView.setText(ownGoComVCard.mName);
		// This call replaces the text set on the line above, so the name view ends up showing
		// mUsername.
		nameTextView.setText(ownGoComVCard.mUsername);
		cellphoneTextView.setText(ownGoComVCard.mMobile);
		emailTextView.setText(ownGoComVCard.mEmail);
		autographTextView.setText(ownGoComVCard.mSign);
		dutyTextView.setText(ownGoComVCard.mDuty);
		departmentTextView.setText(ownGoComVCard.mDepart);
		
		//性别
		if(ownGoComVCard != null){
			if(ownGoComVCard.mGender != null){
				if (ownGoComVCard.mGender.equals("0")) {
					sexTextView.setText(R.string.setup_secrecy);
				} else if (ownGoComVCard.mGender.equals("1")) {
					sexTextView.setText(R.string.setup_man);
				} else if (ownGoComVCard.mGender.equals("2")) {
					sexTextView.setText(R.string.setup_woman);
				}
			}else{
				sexTextView.setText(R.string.setup_secrecy);
			}
		}else{
			sexTextView.setText(R.string.setup_secrecy);
		}
 		
	}

	/**
	 * Sets the title and back button that the base activity builds from these attributes.
	 */
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.pesoninfo;
		ba.mAddBackButton = true;
	}

	/**
	 * Opens this screen without extras, because all of its data comes from the local user's card
	 * and avatar.
	 */
	public static void launch(Activity activity) {
		Intent it = new Intent(activity, PersonalInformationActivity.class);
		activity.startActivity(it);
	}

	/**
	 * The dialog listener interface is implemented with no action.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Rows are told apart by view id. Each case except the photo row starts a separate activity,
	 * and onResume reloads the card when the user comes back.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.photo_relativelayout://头像
			{
				openContextMenu(headView);//这里可以简单调用注册菜单的函数
			}
				break;
			case R.id.sex_relativelayout://性别
			{
				SexSetActivity.launch(this);
			}
				break;
			case R.id.autograph_relativelayout://个性签名
			{
				SignActivity.launch(this,autographTextView.getText().toString());
			}
				break;
			case R.id.cellphone_relativelayout://手机号码
			{
				// Passes the whole card, so the editor sees the current values, including a null
				// card if none has loaded yet.
				CellphoneActivity.launch(this, ownGoComVCard);
			}
				break;
			case R.id.emil_relativelayout://邮箱
			{
				EmailActivity.launch(this, ownGoComVCard);
			}
				break;
			case R.id.my_password_rl:
				ChangPasswordActivity.launch(this);
				break;
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Each branch matches one event code and only acts on success. A failure shows a toast
		// only for GC_UploadBigAvatar.
		int code = event.getEventCode();
		if(code == EventCode.IM_LoadVCard){//请求获取个人名片
			String username = (String)event.getParamAtIndex(0);
			// The card event is also used for other users, so only the local user's successful
			// result replaces the shown card.
			if(GCApplication.isLocalUser(username) && event.isSuccess()){//请求本地获取成功
				ownGoComVCard = (GoComVCard)event.getReturnParamAtIndex(0);
				updateVCardUI();//更新个人名片ui
			}
		}else if(code == EventCode.GC_SetSign){//修改个性签名
			if(event.isSuccess()){//成功
				autographTextView.setText((String)event.getParamAtIndex(0));
			}
		}else if(code == EventCode.IM_SaveVCard){//保存个人名片
			// Here the saved card is taken from the request parameter rather than from a return
			// value.
			if(event.isSuccess()){//成功
				ownGoComVCard = (GoComVCard)event.getParamAtIndex(0);
				updateVCardUI();//更新个人名片ui
			}
		}else if(code == EventCode.GC_UploadAvatar){
			// After a successful upload the avatar is reloaded from the provider, and the uploaded
			// file path, which is parameter 0, is saved for the local user.
			if(event.isSuccess()){
				dismissProgressDialog();
				headImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser()));
				String path = (String)event.getParamAtIndex(0);
				GCUserBaseInfoProvider.getInstance().saveBitmapFile(GCApplication.getLocalUser(),path);
			}
		}else if(code == EventCode.GC_UploadBigAvatar){
			// Follows the same steps as GC_UploadAvatar, except that a failure shows a toast.
			if(event.isSuccess()){
				dismissProgressDialog();
				headImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(GCApplication.getLocalUser()));
				String path = (String)event.getParamAtIndex(0);
				GCUserBaseInfoProvider.getInstance().saveBitmapFile(GCApplication.getLocalUser(),path);
			}else{
				mToastManager.show(R.string.toast_upload_avatar_fail);
			}
		}else if(code == EventCode.GC_DownloadAvatar){
			if(event.isSuccess()){
				dismissProgressDialog();
				// Downloads can be for any user, so the image view changes only when the
				// downloaded avatar belongs to the local user.
				String imUser = (String)event.getParamAtIndex(0);
				if(GCApplication.isLocalUser(imUser)){
					headImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(imUser));
				}
			}
		}
	}
	
	/****************************************修改头像，拍照相册******************************************/
	private static final int MENUID_CAMERA = 1;
	/**
	 * These ids serve both as context-menu item ids and as request codes for
	 * startActivityForResult, so onActivityResult tells the two sources apart with the same
	 * constants.
	 */
	private static final int MENUID_ALBUMS = 2;
	//拍照的图片地址
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";//temp file
	private byte[] mContent;
	/**
	 * The camera writes its picture to this fixed URI, and onActivityResult later reads it back
	 * from the same URI.
	 */
	private  Uri cameraImgUri = Uri.parse(IMAGE_FILE_LOCATION);
	/**
	 * Built each time openContextMenu is called on the registered photo row.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.setup_head);//设置上下文菜单标题
        menu.add(0, MENUID_CAMERA, 0, R.string.photograph);//添加选项
        menu.add(0, MENUID_ALBUMS, 0, R.string.choose_from_albums);//添加选项
        super.onCreateContextMenu(menu, v, menuInfo);
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int mId = item.getItemId();
		 if (mId == MENUID_CAMERA) {//"拍照"事项选定处理
			 // The camera output goes to external storage, so without mounted media a toast is
			 // shown and no picture is taken.
			 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				 doTakePhoto();
		     } else { 
		         Toast.makeText(PersonalInformationActivity.this, "没有SD卡！请选择本地图片", Toast.LENGTH_LONG).show();
		     }
		 }else if(mId == MENUID_ALBUMS){//"从相册中选择"事项选定处理
			doSelectImageFromLoacal();
		}
		 return super.onContextItemSelected(item);
	}
	/**
	 *  拍照获取图片
	 */
    private  void doTakePhoto() {
        // Requests a full-size picture written to cameraImgUri instead of a thumbnail in the
        // result intent.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImgUri);
        startActivityForResult(intent, MENUID_CAMERA);
    }

	/**
	 * 从相册中选择
	 */
	private void doSelectImageFromLoacal() {
		// Picks from the shared image collection, and the chosen item's URI comes back in the
		// result's data.
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
		openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, MENUID_ALBUMS);
	}

	/**
	 * Both branches follow the same path: open the URI, read all bytes, decode them, store the
	 * Bitmap in SysApplication, start the crop screen and finish this activity.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver = getContentResolver();
		switch (requestCode)
		{ 
			case MENUID_CAMERA://拍照图片
				// A cancelled capture leaves the temp file unread and this screen open.
				if (resultCode != RESULT_OK) {
					break;
				}
				try {
					Uri originalUri = cameraImgUri;
					// Reads the file the camera wrote to the fixed URI passed in doTakePhoto.
					InputStream inputStream = resolver.openInputStream(Uri.parse(originalUri.toString()));
					mContent = readStream(inputStream);
					Bitmap bm = getPicFromBytes(mContent, null);
					// The Bitmap is handed over through the application rather than the intent, so
					// PictureBigClipActivity must fetch it from SysApplication.
					SysApplication.setBitmap(bm);
					Intent intent = new Intent(PersonalInformationActivity.this, PictureBigClipActivity.class);
					startActivity(intent);
					// Finishing here means a new instance is created if the user returns to this
					// screen.
					finish();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MENUID_ALBUMS://相册图片
				// There is no result-code check here, so any exception, including one from a
				// missing result intent, is printed and this screen stays open.
				try {
					Uri originalUri = data.getData();
					InputStream inputStream = resolver.openInputStream(Uri.parse(originalUri.toString()));
					mContent = readStream(inputStream);
					Bitmap bm = getPicFromBytes(mContent, null);
					SysApplication.setBitmap(bm);
					Intent intent = new Intent(PersonalInformationActivity.this, PictureBigClipActivity.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		} 
	}
	/**
	 * Copies the whole stream into memory and closes it, so callers must not reuse it. For
	 * example, a 2500-byte stream is read as chunks of 1024, 1024 and 452 bytes before read
	 * returns -1.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The loop writes only len bytes each time, because the final chunk can be shorter than
        // the buffer.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray(); 
        outStream.close();
        // Closes the caller's stream too, so callers need no close of their own.
        inStream.close();
        return data;
	}
	/**
	 * Decodes an in-memory image, using the options overload only when options are given.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,BitmapFactory.Options opts)
	{
    	// Null bytes give null without decoding; BitmapFactory also returns null for data it
    	// cannot decode.
    	if (bytes != null)
		    if (opts != null)
		        return BitmapFactory.decodeByteArray(bytes, 0,bytes.length, opts);
		    else
		        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return null;
    }		
	
	/**
	 * Asks for a square 1:1 crop scaled to 500 by 500 pixels, with the result returned inside the
	 * intent rather than as a file.
	 */
	@Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 500);
	    intent.putExtra("outputY", 500);
	    intent.putExtra("return-data", true);
	}

}
