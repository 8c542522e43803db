/*
 * Shows the signed-in user's profile card (name, contacts, signature, department path, gender,
 * birthday, account) and lets the user replace the avatar from the camera or gallery or reset it
 * to the default. The card is loaded from the local VCardProvider cache in onCreate, then from a
 * presenter subscription, and again through an IM_LoadVCard event pushed on every resume; each
 * result replaces ownGoComVCard and redraws through updateVCardUI. Picked images come back in
 * onActivityResult, which reads the bytes, corrects the EXIF rotation, parks the bitmap on the
 * application object and opens PictureBigClipActivity. Upload and delete outcomes return as events
 * in onEventRunEnd, which refreshes the head image.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.base.SimpleXmppSubscriber;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.PictureBigClipActivity;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.gocom.presenter.PersonalInformationPresenter;
import com.garbenor.im.VCardProvider;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;

import java.io.File;

/**
 * Implements both click interfaces: view clicks drive the rows, while the dialog callback is left
 * empty.
 */
public class PersonalInformationActivity extends GCBaseActivity implements
		View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Item ids for the avatar context menu built in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private final static int MENUID_CAMERA = 1;
	private final static int MENUID_ALBUMS = 2;
	private final static int MENUID_DEFAULT = 3;
    private static final String IMAGE_FILE_LOCATION ="file:///sdcard/temp.jpg";//临时的头像文件

	private GoComVCard ownGoComVCard=null;
	private ImageView headImageView=null;
	private TextView nameTextView=null;
	private TextView autographTextView=null;
	private TextView cellphoneTextView=null;
	private TextView emailTextView=null;
	private TextView dutyTextView = null;
	private TextView departmentTextView=null;
	private TextView sexTextView=null;
	private TextView telePhoneTextView=null;
	private RelativeLayout sexRelativeLayout=null;
	private RelativeLayout autographRelativeLayout=null;
	private RelativeLayout cellphoneRelativeLayout=null;
	private RelativeLayout emilRelativeLayout=null;
	private View headView = null;
	private RelativeLayout my_password_rl=null;
    /**
     * Starts from the fixed temp location, but doTakePhoto and onActivityResult overwrite it with
     * the file at getCameraSaveFilePath before it is read.
     */
    private Uri cameraImgUri = Uri.parse(IMAGE_FILE_LOCATION);//照相之后的uri
	 private SharedPreferences sp;
	 /**
	  * Read once in initControl; when it equals "gocom" the cellphone, email and birthday rows
	  * become editable and their empty values show the "not set" text instead of a blank.
	  */
	 private String sourceFrom="";
	 private TextView account=null;
	 private TextView birthdate=null;
	 private TextView faxNumber=null;
	 private TextView station=null;
	 private ImageView departmentArrow = null;
	 private RelativeLayout departmentHintRL = null;
	 private RelativeLayout departmentContentRL = null;
	 private TextView departmentHint = null;
	 private RelativeLayout birthdate_relativelayout=null;
	 private RelativeLayout fax_relativelayout=null;
	 private RelativeLayout station_relativelayout=null;
	 private ImageView birthdayIcon;
	 private ImageView cellphoneIcon;
	 private ImageView emaileIcon;
	 /**
	  * Raw bytes of the last image read in onActivityResult, decoded into the bitmap handed to the
	  * clip screen.
	  */
	 private byte[] mContent;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basicinformation);
		initControl();
		// Listeners are registered before any load is started, so the vCard, signature, avatar and
		// delete results reach onEventRunEnd.
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.GC_UploadAvatar, true);
		addAndManageEventListener(EventCode.GC_UploadBigAvatar);
		addAndManageEventListener(EventCode.GC_GetSign);
		addAndManageEventListener(EventCode.GC_SetSign);
		addAndManageEventListener(EventCode.DEL_USER_AVATER);
		// The cache may have no card yet; the UI is filled only when one exists because
		// updateVCardUI dereferences ownGoComVCard without checking it.
		ownGoComVCard=VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
		if(ownGoComVCard!=null){
			updateVCardUI();
		}
		PersonalInformationPresenter presenter=new PersonalInformationPresenter();
		// Errors are ignored, so the screen keeps whatever the cached card showed; each emitted
		// value is cast to GoComVCard and replaces the current card.
		new SimpleXmppSubscriber(){
			@Override
			public void onError(Throwable e) {				
			}

			@Override
			public void onNext(Object t) {
				ownGoComVCard=(GoComVCard) t;
				updateVCardUI();
			}
			
		}.subscribeCommit(presenter.personalInformationVCard(this));
	}
	@Override
	protected void onResume() {
		super.onResume();
		AvatarHttpPresenter presenter=new AvatarHttpPresenter();

		// Without a card the avatar is requested with a null username.
		if(ownGoComVCard!=null){
			presenter.displayAvatarWithRefresh(this, GCApplication.getLocalUser(),ownGoComVCard.mUsername, null, headImageView,true);
		}else{		
			presenter.displayAvatarWithRefresh(this, GCApplication.getLocalUser(), null, null, headImageView,true);
		}
		// Pushed on every resume, so the card is reloaded after returning from the edit screens
		// started in onClick; the answer is handled in onEventRunEnd.
		mEventManager.pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
	}
	private void initControl() {
		sp = XApplication.getApplication().getSharedPreferences("Gocom",Context.MODE_PRIVATE);
		sourceFrom=(String) SharedPreferenceManager.getSPValue("sourcefrom_encrypt", "sourcefrom", "");
		headImageView=(ImageView)findViewById(R.id.myheadpicture);
		nameTextView=(TextView)findViewById(R.id.name);
		autographTextView=(TextView)findViewById(R.id.autograph);
		cellphoneTextView=(TextView)findViewById(R.id.cellphone);
		emailTextView=(TextView)findViewById(R.id.emil);
		dutyTextView = (TextView)findViewById(R.id.duty);
		departmentTextView=(TextView)findViewById(R.id.department);
		departmentArrow = (ImageView)findViewById(R.id.department_downarrow);
		departmentHintRL=(RelativeLayout)findViewById(R.id.department_hint_rl);
		departmentHint =(TextView)findViewById(R.id.department_hint);
		departmentContentRL=(RelativeLayout)findViewById(R.id.department_content_rl);
		sexTextView=(TextView)findViewById(R.id.sex);
		telePhoneTextView=(TextView)findViewById(R.id.bpphone);
		sexRelativeLayout=(RelativeLayout)findViewById(R.id.sex_relativelayout);
		autographRelativeLayout=(RelativeLayout)findViewById(R.id.autograph_relativelayout);
		cellphoneRelativeLayout=(RelativeLayout)findViewById(R.id.cellphone_relativelayout);
		emilRelativeLayout=(RelativeLayout)findViewById(R.id.emil_relativelayout);
		my_password_rl = (RelativeLayout)findViewById(R.id.my_password_rl);
		headView = findViewById(R.id.photo_relativelayout);
		account=(TextView)findViewById(R.id.account);
		birthdate=(TextView)findViewById(R.id.birthdate_setup);
		faxNumber=(TextView)findViewById(R.id.fax_setup);
		station=(TextView)findViewById(R.id.station_setup);
		birthdate_relativelayout=(RelativeLayout)findViewById(R.id.birthdate_relativelayout);
		fax_relativelayout=(RelativeLayout)findViewById(R.id.fax_relativelayout);
		station_relativelayout=(RelativeLayout)findViewById(R.id.station_relativelayout);
		birthdayIcon=(ImageView)findViewById(R.id.birthdate_icon);
		cellphoneIcon=(ImageView)findViewById(R.id.cellphone_icon);
		emaileIcon=(ImageView)findViewById(R.id.email_icon);
		headView.setOnClickListener(this);
		departmentHintRL.setOnClickListener(this);
		// Registering the head row lets both a long press and the openContextMenu call in onClick
		// show the avatar menu.
		registerForContextMenu(headView);
		
		// The signature and password rows are clickable for every source; the rows below get
		// listeners only for "gocom" and otherwise stay inert with their icons hidden.
		autographRelativeLayout.setOnClickListener(this);
		my_password_rl.setOnClickListener(this);
		if (!TextUtils.isEmpty(sourceFrom)&&"gocom".equals(sourceFrom)){
			cellphoneRelativeLayout.setOnClickListener(this);
			emilRelativeLayout.setOnClickListener(this);
			birthdate_relativelayout.setOnClickListener(this);
			birthdayIcon.setVisibility(View.VISIBLE);
			cellphoneIcon.setVisibility(View.VISIBLE);
			emaileIcon.setVisibility(View.VISIBLE);
		} else{
			birthdayIcon.setVisibility(View.GONE);
			cellphoneIcon.setVisibility(View.GONE);
			emaileIcon.setVisibility(View.GONE);
		}
	}
	 
	
	/**
	 * Precondition: ownGoComVCard is non-null, since its fields are read from the first line on.
	 * Empty fields fall back to the "not set" string, or to a blank for non-"gocom" sources.
	 */
	private void updateVCardUI() {
		nameTextView.setText(ownGoComVCard.mUsername);
		if(ownGoComVCard.mMobile != null&&!ownGoComVCard.mMobile.equals("")){
			cellphoneTextView.setText(ownGoComVCard.mMobile);
		}else{
			if("gocom".equals(sourceFrom)){
				cellphoneTextView.setText(getResources().getString(R.string.nosetting));
			}else{
				cellphoneTextView.setText("");
			}
		}
		// The email is passed with a width of 220 dp converted to pixels for this screen's
		// density; an empty result falls through to the placeholder.
		int len = CommonUtils.dip2px(this, 220);
		String newName = StringUitls.dealDetailString(emailTextView,ownGoComVCard.mEmail,len);
		if(newName != null&&!newName.equals("")){
			emailTextView.setText(newName);
		}else{
			if("gocom".equals(sourceFrom)){
				emailTextView.setText(getResources().getString(R.string.nosetting));
			}else{
				emailTextView.setText("");
			}
		}
		if(ownGoComVCard.mSign != null&&!ownGoComVCard.mSign.equals("")){
			autographTextView.setText(ownGoComVCard.mSign);
		}else{
			autographTextView.setText(getResources().getString(R.string.nosetting));
		}
		dutyTextView.setText(ownGoComVCard.mDuty);
		telePhoneTextView.setText(ownGoComVCard.mFaxNumber);
		if(ownGoComVCard.mDepart != null&&!ownGoComVCard.mDepart.equals("")){
			departmentTextView.setText(ownGoComVCard.mDepart);
		}else{
			departmentTextView.setText(getResources().getString(R.string.nosetting));
		}
		
		// Gender codes map "0" to secrecy, "1" to man and "2" to woman, and null to secrecy; any
		// other code leaves the previous text unchanged.
		if(ownGoComVCard!=null){
			if(ownGoComVCard.mGender!=null){
				if(ownGoComVCard.mGender.equals("0")){
					sexTextView.setText(R.string.setup_secrecy);
				}else if(ownGoComVCard.mGender.equals("1")){
					sexTextView.setText(R.string.setup_man);
				}else if(ownGoComVCard.mGender.equals("2")){
					sexTextView.setText(R.string.setup_woman);
				}
			}else{
				sexTextView.setText(R.string.setup_secrecy);
			}
		}else{
			sexTextView.setText(R.string.setup_secrecy);
		}
		// Only the part before the first "@" is shown, e.g. "u1001@server" displays "u1001"; an id
		// without "@" is shown whole.
		String [] id=ownGoComVCard.mId.split("@");
		account.setText(id[0]);
		// A birthday is shown only when it is non-empty and DateUtils.isDate accepts it; otherwise
		// the same fallback as other empty fields applies.
		if(ownGoComVCard.birthday != null&&!ownGoComVCard.birthday.equals("")){
				if(DateUtils.isDate(ownGoComVCard.birthday)){
					birthdate.setText(ownGoComVCard.birthday);
				}else{
					if("gocom".equals(sourceFrom)){
						birthdate.setText(getResources().getString(R.string.nosetting));
					}else{
						birthdate.setText("");
					}
				}
		}else{
			if("gocom".equals(sourceFrom)){
				birthdate.setText(getResources().getString(R.string.nosetting));
			}else{
				birthdate.setText("");
			}
		}
		faxNumber.setText(ownGoComVCard.mFaxNum);
		station.setText(ownGoComVCard.mWorkCell);
		// Commas in the department path become slashes, e.g. "HQ,Sales,East" shows as
		// "HQ/Sales/East"; a null path leaves the hint as it was.
		if(ownGoComVCard.mFullPath!=null){
			String replace = ownGoComVCard.mFullPath.replace(",", "/");
			departmentHint.setText(replace);
		}
		
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId=R.string.pesoninfo;
		ba.mAddBackButton=true;
	}
	/**
	 * Static entry point so callers need not build the Intent themselves.
	 */
	public static void launch(Activity activity) {
		Intent it=new Intent(activity, PersonalInformationActivity.class);
		activity.startActivity(it);
	}
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_relativelayout:
			// Tapping the head row opens the same menu a long press would.
			openContextMenu(headView);
			break;
		// The birthday, cellphone and email cases fire only when initControl attached listeners,
		// i.e. for the "gocom" source; they pass the current card, which may still be null.
		case R.id.birthdate_relativelayout:
			BirthdayActivity.launch(this,ownGoComVCard);
			break;
		case R.id.autograph_relativelayout:	
			if(ownGoComVCard!=null){
				SignActivity.launch(this,ownGoComVCard.mSign);
			}
			break;
		case R.id.cellphone_relativelayout:
			CellphoneActivity.launch(this, ownGoComVCard);
			break;
		case R.id.emil_relativelayout:
			EmailActivity.launch(this, ownGoComVCard);
			break;
		case R.id.department_hint_rl:
			// Toggles the department detail panel; the arrow points at 90 degrees when collapsed
			// and 270 when expanded.
			if(departmentContentRL.getVisibility()==View.VISIBLE){
				departmentContentRL.setVisibility(View.GONE);
				departmentArrow.setRotation(90);
			}else{
				departmentContentRL.setVisibility(View.VISIBLE);
				departmentArrow.setRotation(270);
			}
			break;
		case R.id.my_password_rl:			
			ChangPasswordActivity.launch(this);
			break;
		default:
			break;
		}
	}
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode==EventCode.IM_LoadVCard){
			String username= (String) event.getParamAtIndex(0);
			// IM_LoadVCard events can be for any user, so only results for the local user replace
			// the card.
			if(GCApplication.isLocalUser(username)){
				if(event.isSuccess()){
					ownGoComVCard=(GoComVCard) event.getReturnParamAtIndex(0);
					updateVCardUI();
				}		
			}
		}else if(eventCode==EventCode.GC_SetSign){
			if(event.isSuccess()){
				String sign=(String) event.getParamAtIndex(0);
				autographTextView.setText(sign);
			}
		}else if(eventCode==EventCode.IM_SaveVCard){
			if(event.isSuccess()){
				// The saved card is taken from the request parameter, not a return value, so the
				// screen shows exactly what was sent for saving.
				ownGoComVCard=(GoComVCard) event.getParamAtIndex(0);
				updateVCardUI();
			}
		}else if(eventCode==EventCode.GC_UploadAvatar){
			// A successful upload forces a refresh of the head image so the new avatar replaces
			// the cached one.
			if(event.isSuccess()){
				AvatarHttpPresenter presenter=new AvatarHttpPresenter();
				presenter.displayAvatarWithRefresh(this, GCApplication.getLocalUser(), ownGoComVCard.mUsername, null, headImageView,true);
			}
		}else if(eventCode==EventCode.GC_UploadBigAvatar){
			if(event.isSuccess()){
				AvatarHttpPresenter presenter=new AvatarHttpPresenter();
				presenter.displayAvatarWithRefresh(this, GCApplication.getLocalUser(), ownGoComVCard.mUsername, null, headImageView,true);
			}else{
				mToastManager.show(R.string.toast_upload_avatar_fail);
			}
		}else if(eventCode==EventCode.DEL_USER_AVATER){		
			if (event.isSuccess()){
				if(ownGoComVCard!=null){
					AvatarHttpPresenter presenter=new AvatarHttpPresenter();
					// The extra trailing true is passed only on deletion; on failure a retry toast
					// is shown instead.
					presenter.displayAvatarWithRefresh(this, GCApplication.getLocalUser(), ownGoComVCard.mUsername, null, headImageView,true,true);
				}else{
					AvatarHttpPresenter presenter=new AvatarHttpPresenter();
	
					presenter.displayAvatarWithRefresh(this, GCApplication.getLocalUser(),null, null, headImageView,true,true);
				}
			}else{
				mToastManager.show("操作失败，请重试！");
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Items are added in group 0 and order 0, so they appear in the order added: camera,
		// albums, default.
		menu.setHeaderTitle(R.string.setup_head);
		menu.add(0, MENUID_CAMERA, 0, R.string.photograph);
		menu.add(0, MENUID_ALBUMS, 0, R.string.choose_from_albums);
		menu.add(0, MENUID_DEFAULT, 0, R.string.user_default_avatar);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == MENUID_CAMERA) {
	        // The camera path needs mounted external storage because the photo is written to a
	        // file there; otherwise the user is told to pick a local image.
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
	        	 doTakePhoto();
	        } else {  
	        	 Toast.makeText(this, "没有SD卡！请选择本地图片", Toast.LENGTH_LONG).show();  
	        }
		} else if (id == MENUID_ALBUMS) {
			doSelectImageFromLoacal();
		} else if(id == MENUID_DEFAULT) {
			// Resetting pushes the avatar delete, then a timestamp update, then a save of the
			// current card if one is loaded; the delete result redraws the head in onEventRunEnd.
			mEventManager.pushEvent(EventCode.DEL_USER_AVATER, GCApplication.getLocalUser());//删除头像
			mEventManager.pushEvent(EventCode.UPDATE_TIMESTAMP,GCApplication.getLocalUser());
			if(ownGoComVCard != null){
				mEventManager.pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
			}
		}
		return super.onContextItemSelected(item);
	}

	   private void doTakePhoto() {  
	        try {  
	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            // Parent directories are created when the file is missing so the camera app can
	            // write to it. The same path is rebuilt in onActivityResult, so both sides read
	            // one file.
	            File mFileTemp = new File(getCameraSaveFilePath());
	               if (!mFileTemp.exists()) {  
	                   File vDirPath = mFileTemp.getParentFile();
	                   vDirPath.mkdirs();
	               }  
	        	   	if(Uri.fromFile(mFileTemp)!=null){
	        	   		cameraImgUri = Uri.fromFile(mFileTemp);
	    		   }
	               intent.putExtra(MediaStore.EXTRA_OUTPUT,  
	                       Uri.fromFile(mFileTemp));
	               // Request code 1 selects the camera branch of onActivityResult; any exception
	               // here is only printed and no camera is started.
	               startActivityForResult(intent, 1);  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
   }

	private void doSelectImageFromLoacal(){
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
		openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 2 selects the gallery branch of onActivityResult.
		startActivityForResult(openAlbumIntent, 2);
	}
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        ContentResolver cr = this.getContentResolver();  
		    Bitmap btmapOrg = null;
	        switch (requestCode) {  
			    case 1:   
	            	try{
	            		File mFileTemp = new File(getCameraSaveFilePath());
		                if (!mFileTemp.exists()) {
		                	mFileTemp.getParentFile().mkdirs();
		                }
		                if(Uri.fromFile(mFileTemp)!=null){
		        	   		cameraImgUri = Uri.fromFile(mFileTemp);
		                }
		                // The file is read even when the camera was cancelled; only the clip
		                // screen launch further down checks resultCode.
		                mContent= SystemUtils.readStream(cr.openInputStream(Uri.parse(cameraImgUri.toString())));
	                	btmapOrg = SystemUtils.getPicFromBytes(mContent,null);						
	                	int rot = 0;
						try {
							// Orientation tags map to degrees 90, 180 or 270; every other value,
							// and any failure reading the tags, leaves rot at 0 and the image
							// unrotated.
							ExifInterface ei = new ExifInterface(FilePaths.getCameraSaveFilePath());
							int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
							if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
								rot = 180;
							} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
								rot = 270;
							} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
								rot = 90;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(rot != 0){
							try{
								Matrix matrix = new Matrix();
					        	matrix.preRotate(rot);
								// Rotating by 90 or 270 swaps width and height, e.g. a 4000x3000
								// photo becomes 3000x4000.
								btmapOrg = Bitmap.createBitmap(btmapOrg, 0, 0, btmapOrg.getWidth(), btmapOrg.getHeight(),matrix, true);
							}catch(OutOfMemoryError e){
								// out of memory: keep the unrotated bitmap
				            	}
					    	}
	                	// The bitmap travels through the application object rather than the
	                	// Intent; the launch passes only 0 and an empty string.
	                	GCApplication.getApp().setBitmap(btmapOrg);
	                	if(resultCode != RESULT_CANCELED){
	                		PictureBigClipActivity.launch(this, 0,"");
	                	}
	            	}catch (Exception e) {  
	                   e.printStackTrace();
	            	}
	            	break;
	        	case 2:
	            	try{
	            		// A cancelled pick delivers a null data Intent; the resulting
	            		// NullPointerException is caught below, so nothing is launched.
	            		Uri originalUri = data.getData();
	                	mContent= SystemUtils.readStream(cr.openInputStream(Uri.parse(originalUri.toString())));
	                	btmapOrg = SystemUtils.getPicFromBytes(mContent,null);
	                		int rot = 0;
							try {
								// EXIF needs a file path here, so the path is looked up in the
								// MediaStore DATA column; the cursor is closed in finally even if
								// the lookup throws, and any failure just leaves rot at 0.
								String[] proj = {MediaStore.Images.Media.DATA};
								Cursor cursor = this.getContentResolver().query(originalUri, proj, null, null, null);
			                	String path;
			                	try {
			                		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			                		cursor.moveToFirst(); 
			                		path = cursor.getString(column_index);
			                	} finally {
			                		cursor.close();
			                	}
								ExifInterface ei = new ExifInterface(path);
								int ori = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
								if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
									rot = 180;
								} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
									rot = 270;
								} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
									rot = 90;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
								
							if(rot != 0){
								try{
									Matrix matrix = new Matrix();
						        	matrix.preRotate(rot);
									btmapOrg = Bitmap.createBitmap(btmapOrg, 0, 0, btmapOrg.getWidth(), btmapOrg.getHeight(),matrix, true);
								}catch(OutOfMemoryError e){
									// out of memory: keep the unrotated bitmap
				            	}
					    	}
	                	GCApplication.getApp().setBitmap(btmapOrg);
	                	// Unlike the camera branch, resultCode is not checked; cancellation is
	                	// already handled by the null data case.
	                	PictureBigClipActivity.launch(this,0,"");
	            	}catch (Exception e) {  
	                   e.printStackTrace();
	            	}
	            	break;
	        	}  
	    }
	 @Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
		// Asks the cropper for a square 1:1 selection scaled to 500x500 pixels, with return-data
		// true so the cropped image comes back in the result Intent.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", true);
	}
}
