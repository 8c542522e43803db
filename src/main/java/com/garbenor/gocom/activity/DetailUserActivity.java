package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.WhitelistValidate;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.VCardProvider;
import com.garbenor.view.SlideSwitchView;

/**
 * Profile screen for the user whose id arrives in the "id" extra. It shows the vcard, the
 * address-book switch, and dial, SMS, email and chat actions.
 */
public class DetailUserActivity extends GCBaseActivity implements SlideSwitchView.OnSwitchChangedListener,View.OnClickListener {
	
	private ImageView 		avatarImageView 			= null;
	private TextView 		nameTextView 				= null;
	private TextView 		departTextView				= null;
	private TextView 		tv_expandDepart				= null;
	private TextView 		dutyTextView 				= null;
	private TextView 		descriptionTextView			= null;
	private TextView		descriptionTextViewSex  	= null;
	private TextView 		cellPhoneTextView 			= null;
	private ImageView 		cellPhoneImageView 			= null;
	private ImageView 		smsImageView 				= null;
	private TextView 		tellPhoneTextView 			= null;
	private ImageView 		tellPhoneImageView 			= null;
	private TextView 		emailTextView 				= null;
	private TextView		validate_content		=null;
	private ImageView 		emailImageView 				= null;
	private LinearLayout 	llValidateContent			= null;
	private LinearLayout 	llExpandDepart				= null;
	private ImageButton		expandImageButton			= null;
	private Button 			sendButton 					= null;
	private SlideSwitchView mSlideSwitchViewSaveOrCancel;
	
	private String 			mId 						= null;
	private String			mValidateContent;
	private String          user;
	
	/**
	 * EXTRA_FLAG
	 * 0 --- default state
	 * 1 ---- in the addressbooks
	 * 3 ---- not in the addressbooks
	 * 4 ---- need validate
	 */
	private int EXTRA_FLAG = 0; 
	
	GoComVCard 				vcard 				= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mId must be non-null: onEventRunEnd calls mId.equals, so a launch with a null id throws
		// there.
		mId = getIntent().getStringExtra("id");
		// A whitelist request opened from the validate list shows its reason in place of chat.
		WhitelistValidate buddy = (WhitelistValidate) getIntent().getSerializableExtra("buddy");
		if (buddy != null) {
			EXTRA_FLAG = 4;
			mValidateContent = buddy.getReason();
		}
		
		initControl();
		
		// These listeners are added before IM_LoadVCard is pushed below, so the fresh vcard's
		// result reaches onEventRunEnd.
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.GC_DownloadAvatar);
		addAndManageEventListener(EventCode.GC_AddressBooksChanged);
		addAndManageEventListener(EventCode.GC_WhitelistApprove);
		addAndManageEventListener(EventCode.GC_RequestWhitelist);
		addAndManageEventListener(EventCode.GC_DeleteAddressBooks);
		
		avatarImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(mId, true));
		
		if(GCApplication.isIMConnectionSuccess()){
			if(vcard==null)
				vcard = VCardProvider.getInstance().loadVCardAllways(mId);
		}else{
			if(vcard==null)
				vcard = VCardProvider.getInstance().loadVCard(mId);
		}
		// Any vcard already at hand is drawn at once. The IM_LoadVCard push below then replaces it
		// when the reply comes back.
		if(vcard!=null){
			updateVCardUI(vcard);
		}else{
			mSlideSwitchViewSaveOrCancel.setChecked(false);
		}
		
		showProgressDialog();
		mEventManager.pushEvent(EventCode.IM_LoadVCard, mId);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		
		attribute.mTitleTextStringId = R.string.detail;
		attribute.mAddBackButton = true;
	}
	
	
	
	public static void launch(Activity activity,String id){
		Intent it = new Intent(activity,DetailUserActivity.class);
		// With CLEAR_TOP, an instance already in the task and any activities above it are cleared
		// before this one starts.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		it.putExtra("id", id);
		
		activity.startActivity(it);
	}
	
	public static void launch(Activity activity,WhitelistValidate buddy,String id){
		Intent it = new Intent(activity,DetailUserActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		it.putExtra("buddy", buddy);
		it.putExtra("id", id);
		
		activity.startActivity(it);
	}
	
	

	private void initControl() {
		avatarImageView 			= (ImageView) findViewById(R.id.detaildepartmember_avatar);
		nameTextView 				= (TextView) findViewById(R.id.detaildepartmember_name);
		departTextView				= (TextView) findViewById(R.id.tvDepart);
		dutyTextView 				= (TextView) findViewById(R.id.detaildepartmember_textviewduty);
		descriptionTextView			= (TextView) findViewById(R.id.detaildepartmember_textviewdescription);
		descriptionTextViewSex  	= (TextView) findViewById(R.id.detaildepartmember_textviewsex);
		cellPhoneTextView 			= (TextView) findViewById(R.id.detaildepartmember_textviewcellphone);
		cellPhoneImageView 			= (ImageView) findViewById(R.id.detaildepartmember_imageviewcellphone);
		smsImageView			 	= (ImageView) findViewById(R.id.detaildepartmember_imageviewesms);
		tellPhoneTextView 			= (TextView) findViewById(R.id.detaildepartmember_textviewtellphone);
		tellPhoneImageView 			= (ImageView) findViewById(R.id.detaildepartmember_imageviewtellphone);
		emailTextView 				= (TextView) findViewById(R.id.detaildepartmember_textviewemail);
		validate_content 			= (TextView) findViewById(R.id.validate_content);
		emailImageView 				= (ImageView) findViewById(R.id.detaildepartmember_imageviewemail);
		llValidateContent 			= (LinearLayout) findViewById(R.id.ll_validateContent);
		llExpandDepart 				= (LinearLayout) findViewById(R.id.ll_expandDepart);
		tv_expandDepart 			= (TextView) findViewById(R.id.tv_expandDepart);
		mSlideSwitchViewSaveOrCancel =(SlideSwitchView) findViewById(R.id.mSlideSwitchViewSaveOrCancel);
		sendButton 					= (Button) findViewById(R.id.detaildepartmember_send);
		expandImageButton 			= (ImageButton) findViewById(R.id.ib_expandDepart);		

		cellPhoneImageView.setOnClickListener(this);
		smsImageView.setOnClickListener(this);
		tellPhoneImageView.setOnClickListener(this);
		emailImageView.setOnClickListener(this);
		mSlideSwitchViewSaveOrCancel.setOnChangeListener(this);
		sendButton.setOnClickListener(this);
		avatarImageView.setOnClickListener(this);
		expandImageButton.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == cellPhoneImageView.getId()) {
			call(cellPhoneTextView.getText().toString());
		} else if (id == smsImageView.getId()) {
			sendSms(cellPhoneTextView.getText().toString());
		} else if (id == tellPhoneImageView.getId()) {
			call(tellPhoneTextView.getText().toString());
		} else if (id == emailImageView.getId()) {
			SendEmail(emailTextView.getText().toString());
		} else if (id ==avatarImageView.getId()) {
			Intent intent = new Intent(this,DetailUserBigActivity.class);
			intent.putExtra("mId", mId);
			intent.putExtra("user", user);
			startActivity(intent);
		} else if (id == expandImageButton.getId()) {
			// isShown is also false while any ancestor is hidden. In that case this branch
			// expands.
			if (llExpandDepart.isShown()) {
				expandImageButton.setImageResource(R.drawable.expend_epart);
				llExpandDepart.setVisibility(View.GONE);
			} else {
				expandImageButton.setImageResource(R.drawable.dis_expend_epart);
				llExpandDepart.setVisibility(View.VISIBLE);
			}
		} else if (id == sendButton.getId()) {
			// Chatting with the logged-in user is refused with a toast.
			if(GCApplication.isLocalUser(mId))
				mToastManager.show(R.string.toast_cannot_chat_with_self);
			else
				SingleChatActivity.launch(this, mId, nameTextView.getText().toString());
		}
	}
	
	
	//call the number
	private void call(String phone){
		// ACTION_DIAL only opens the dialer with the number filled in. The user still places the
		// call.
		Uri uri = Uri.parse("tel:" + phone);
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(it);
	}
	
	//send a message to the number
	private void sendSms(String sms) {
		Uri uri = Uri.parse("smsto:" + sms);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(it);
	}
	//send an email
	private void SendEmail(String address){
		String content = "mailto:" + address;
		Intent returnIt = new Intent(Intent.ACTION_SENDTO); 
		returnIt.setData(Uri.parse(content));
		// ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail.
		startActivity(Intent.createChooser(returnIt, "Send email tips"));
	}
	
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		user = (String) event.getParamAtIndex(0);
		// The progress dialog is dismissed when any managed event ends, not only the vcard load.
		dismissProgressDialog();
		
		int eventcode = event.getEventCode();
		
		if(eventcode==EventCode.IM_LoadVCard){

			String id = (String) event.getParamAtIndex(0);
			
			// Vcard replies for other users are ignored, so a load for someone else cannot
			// overwrite this screen.
			if(mId.equals(id)){
				if(event.isSuccess()){
					vcard 			= (GoComVCard) event.getReturnParamAtIndex(0);
					if(vcard!=null){
						updateVCardUI(vcard);
					}
				}
			}
		}else if(eventcode == EventCode.GC_RequestWhitelist){
			if(vcard!=null){
				updateVCardUI(vcard);
			}
		}else if(eventcode == EventCode.GC_AddressBooksChanged){
			if(vcard!=null){
				updateVCardUI(vcard);
			}
		}else if(eventcode == EventCode.GC_AddAddressBooks){
			// GC_AddAddressBooks is not among the listeners added in onCreate. onSwitchChange
			// pushes it with pushEventEx, passing this activity.
			if(event.isSuccess()){
				mSlideSwitchViewSaveOrCancel.setChecked(true);
				mToastManager.show(R.string.save_success);
			}else{
				// On failure the switch is set back to the state it had before the toggle.
				mSlideSwitchViewSaveOrCancel.setChecked(false);
				mToastManager.show(R.string.save_fail);
			}
		}else if(eventcode == EventCode.GC_DeleteAddressBooks){
			if(event.isSuccess()){
				mSlideSwitchViewSaveOrCancel.setChecked(false);
				mToastManager.show(R.string.cancelsave_success);
			}else{
				mSlideSwitchViewSaveOrCancel.setChecked(true);
				mToastManager.show(R.string.cancelsave_fail);
			}
		}else if(eventcode == EventCode.GC_DownloadAvatar){
			if(event.isSuccess()){
				// This local shadows the field, so the next line names the field through
				// DetailUserActivity.this.
				String mId = (String) event.getParamAtIndex(0);
				if(DetailUserActivity.this.mId.equals(mId)){
					avatarImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(mId));
				}
			}
		}
	}
	
	private void updateVCardUI(GoComVCard vcard){
		if(vcard==null){
			mSlideSwitchViewSaveOrCancel.setChecked(false);
		}else{
			if(EXTRA_FLAG==4){
				buttonVisable(4);
			}else{
				if(isInAddressBooks(mId)){
					buttonVisable(1);
				}else{
					buttonVisable(3);
				}
			}
			
			nameTextView.setText(vcard.mUsername);
			departTextView.setText(vcard.mDepart);
			descriptionTextView.setText(vcard.mSign);
			
			String mSex = vcard.mGender;	
			// Gender mapping: null or "0" shows the secrecy text, "1" shows man, and any other
			// value, such as "2", shows woman.
			if(mSex==null||mSex.equals("0")){
				mSex = getResources().getString(R.string.setup_secrecy);
			}else{
				if(mSex.equals("1")){
					mSex = getResources().getString(R.string.setup_man);
				}else{
					mSex = getResources().getString(R.string.setup_woman);
				}
			}
			
			// Only the exact string "true" shows the cellphone and email rows. When mIsopen is
			// null their visibility is left as it was.
			if(vcard.mIsopen!=null){
				((LinearLayout)findViewById(R.id.ll_cellphone)).setVisibility(
						vcard.mIsopen.equals("true")?View.VISIBLE:View.GONE);	
				((LinearLayout)findViewById(R.id.ll_email)).setVisibility(
						vcard.mIsopen.equals("true")?View.VISIBLE:View.GONE);	
			}		
			descriptionTextViewSex.setText(mSex);

			dutyTextView.setText(vcard.mDuty);
			cellPhoneTextView.setText(vcard.mMobile);
			tellPhoneTextView.setText(vcard.mCPhone);
			emailTextView.setText(vcard.mEmail);
			// A null full path is shown as an empty string.
			tv_expandDepart.setText(vcard.mFullPath==null?"":vcard.mFullPath);
			// Each action icon follows its text view after setText, so an empty or null field
			// hides it. INVISIBLE keeps the icon's space, so the row layout does not shift.
			if(cellPhoneTextView.getText().length()!=0){
				cellPhoneImageView.setVisibility(View.VISIBLE);
				smsImageView.setVisibility(View.VISIBLE);
			}else{
				cellPhoneImageView.setVisibility(View.INVISIBLE);
				smsImageView.setVisibility(View.INVISIBLE);
			}
			if(tellPhoneTextView.getText().length()!=0){
				tellPhoneImageView.setVisibility(View.VISIBLE);
			}else{
				tellPhoneImageView.setVisibility(View.INVISIBLE);
			}
			if(emailTextView.getText().length()!=0){
				emailImageView.setVisibility(View.VISIBLE);
			}else{
				emailImageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * The flag values follow EXTRA_FLAG: 1 means switch on with chat; 3 means switch off with
	 * chat; 4 means chat hidden and the validation text shown. Any other value gives switch off
	 * with chat hidden.
	 */
	private void buttonVisable(int flag){
		switch (flag) {
		case 1:
			mSlideSwitchViewSaveOrCancel.setChecked(true);
			sendButton.setVisibility(View.VISIBLE);
			break;
		case 3:
			mSlideSwitchViewSaveOrCancel.setChecked(false);
			sendButton.setVisibility(View.VISIBLE);
			break;
		case 4:
			mSlideSwitchViewSaveOrCancel.setChecked(false);
			sendButton.setVisibility(View.GONE);
			llValidateContent.setVisibility(View.VISIBLE);
			validate_content.setText(mValidateContent);
			break;
		default:
			mSlideSwitchViewSaveOrCancel.setChecked(false);
			sendButton.setVisibility(View.GONE);
			break;
		}
		
	}
	
	private boolean isInAddressBooks(String id){
		return GCApplication.isInAddressBooks(id, User.class.getName());
	}


	@Override
	public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
		switch (switchView.getId()) {
		case R.id.mSlideSwitchViewSaveOrCancel:
			if (isChecked) {
				// The local user cannot add themselves to the address book, so no event is pushed.
				if(GCApplication.isLocalUser(mId)){
					mToastManager.show(R.string.toast_cannot_add_self_adb);
					mSlideSwitchViewSaveOrCancel.setChecked(false);
					return;
				}
				mEventManager.pushEventEx(EventCode.GC_AddAddressBooks, DetailUserActivity.this, mId,User.class.getName());
			} else {
				mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks, mId,User.class.getName());
			}
			break;
		default:
			break;
		}
	}
}
