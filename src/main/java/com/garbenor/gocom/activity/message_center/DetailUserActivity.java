package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.personal_center.BigAvatarActivity;
import com.garbenor.gocom.im.WhitelistValidate;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.VCardProvider;

/**
 * Shows one user's vCard and offers call, SMS, email, chat, and add to or remove from the address
 * book.
 */
public class DetailUserActivity extends GCBaseActivity implements View.OnClickListener{

	private ImageView avatarImageView = null;
	private TextView nameTextView = null;
	private TextView tv_expandDepart = null;
	private TextView dutyTextView = null;
	private TextView descriptionTextView = null;
	private TextView cellPhoneTextView = null;
	private TextView accountTextView = null;
	private TextView birthDateTextView = null;
	private TextView telePhoneTextView = null;
	private TextView faxTextView = null;
	private TextView stationTextView = null;
	private TextView departmentTextView = null;
	private ImageView cellPhoneImageView = null;
	private ImageView smsImageView = null;
	private TextView emailTextView = null;
	private TextView validate_content = null;
	private ImageView emailImageView = null;
	private ImageView maleIcon;
	private LinearLayout llValidateContent = null;
	private LinearLayout llExpandDepart = null;
	private LinearLayout llDuty = null;
	private LinearLayout ll_cellphone = null;
	private LinearLayout ll_email = null;
	private LinearLayout ll_account = null;
	private LinearLayout ll_department ;
	private LinearLayout ll_station ;
	private LinearLayout ll_telnumber ;
	private LinearLayout ll_fax ;
	private ImageView expandImageButton = null;
	private RelativeLayout sendButton = null;
	private RelativeLayout llsign;
	private ImageView birthIcon ;
	private ImageView saveIcon;
	private TextView saveText;
	private RelativeLayout saveAndRemoveButton;
	private boolean isSaved;
	private String mId = null;
	private String mName = null;
	private String mDepartFullPath = null;
	private int flag = 0;
	private String mValidateContent;
	GoComVCard vcard = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "id" extra is required, because onEventRunEnd calls mId.equals without a null check.
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		// A whitelist request opened from the validate list shows its reason in place of chat.
		WhitelistValidate buddy = (WhitelistValidate) getIntent().getSerializableExtra("buddy");
		if (buddy != null) {
			flag = 4;
			mValidateContent = buddy.getReason();
		}
		
		
		initControl();
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.GC_AddressBooksChanged);
		addAndManageEventListener(EventCode.GC_WhitelistApprove);
		addAndManageEventListener(EventCode.GC_RequestWhitelist);
		addAndManageEventListener(EventCode.GC_DeleteAddressBooks);
		addAndManageEventListener(EventCode.NOTIFY_CHAT_AVATAR);
		addAndManageEventListener(EventCode.GC_GetAddressBooks);
		
        // The avatar loads here only if the name is known. Otherwise updateVCardUI loads it once
        // the vCard supplies a name.
        if(mName != null){
        	AvatarHttpPresenter httpPresenter = new AvatarHttpPresenter();
        	httpPresenter.displayAvatarWithRefresh(this, mId, mName, null, avatarImageView , true , true);
		}
		
		if(GCApplication.isIMConnectionSuccess()){
			if(vcard == null){
				vcard = VCardProvider.getInstance().loadVCardAllways(mId);
			}
			
		}else{
			// When offline, the page is filled from loadVCard before the IM_LoadVCard result
			// arrives.
			if(vcard == null){
				vcard = VCardProvider.getInstance().loadVCard(mId);
			}
			
		}

		if(vcard != null){
			updateVCardUI(vcard);
		}else  {
			// With no vCard yet, the save button shows its "save" state.
			isSaved = false;
			saveIcon.setImageResource(R.drawable.save_icon);
			saveText.setText(getString(R.string.save_to_address));
		}
		
		// A fresh vCard is always requested. The dialog is dismissed in onEventRunEnd.
		showProgressDialog();
		mEventManager.pushEvent(EventCode.IM_LoadVCard, mId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the GC_AddAddressBooks event for mId that onClick pushed with this activity as
		// listener.
		mEventManager.removeEventEx(EventCode.GC_AddAddressBooks,mId);   
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.personal_other_detail;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity context, String id, String name) {
		Intent intent = new Intent(context, DetailUserActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		context.startActivity(intent);
	}
		/**
		 * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and finishes any
		 * activities above it.
		 */
		public static void launch(Activity context, WhitelistValidate buddy,String id, String name) {
			Intent intent = new Intent(context, DetailUserActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("buddy", buddy);
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			context.startActivity(intent);
		}
	/**
	 * Every id must exist in the layout. A missing one leaves null, and setOnClickListener below
	 * throws.
	 */
	private void initControl() {
		avatarImageView = (ImageView) findViewById(R.id.detaildepartmember_avatar);
		nameTextView = (TextView) findViewById(R.id.detaildepartmember_name);
		dutyTextView = (TextView) findViewById(R.id.detaildepartmember_textviewduty);
		descriptionTextView = (TextView) findViewById(R.id.detaildepartmember_textviewdescription);
		cellPhoneTextView = (TextView) findViewById(R.id.detaildepartmember_textviewcellphone);
		telePhoneTextView = (TextView) findViewById(R.id.detaildepartmember_textviewbp);
		cellPhoneImageView = (ImageView) findViewById(R.id.detaildepartmember_imageviewcellphone);
		smsImageView = (ImageView) findViewById(R.id.detaildepartmember_imageviewesms);
		emailTextView = (TextView) findViewById(R.id.detaildepartmember_textviewemail);
		validate_content = (TextView) findViewById(R.id.validate_content);
		emailImageView = (ImageView) findViewById(R.id.detaildepartmember_imageviewemail);
		llValidateContent = (LinearLayout) findViewById(R.id.ll_validateContent);
		llExpandDepart = (LinearLayout) findViewById(R.id.ll_expandDepart);
		tv_expandDepart = (TextView) findViewById(R.id.tv_expandDepart);
		sendButton = (RelativeLayout) findViewById(R.id.detaildepartmember_send);
		saveAndRemoveButton = (RelativeLayout) findViewById(R.id.save_or_cancel);
		expandImageButton = (ImageView) findViewById(R.id.ib_expandDepart);
		accountTextView = (TextView) findViewById(R.id.detaildepartmember_account);
		birthDateTextView = (TextView) findViewById(R.id.detaildepartmember_birthdate);
		faxTextView = (TextView) findViewById(R.id.detaildepartmember_fax);
		stationTextView = (TextView) findViewById(R.id.detaildepartmember_station);
		departmentTextView = (TextView) findViewById(R.id.detaildepartmember_textviewdepartment);
		maleIcon = (ImageView) findViewById(R.id.male_icon);
		llsign = (RelativeLayout) findViewById(R.id.ll_sign);
		birthIcon = (ImageView) findViewById(R.id.birth_icon);
		ll_department = (LinearLayout) findViewById(R.id.ll_department);
		saveIcon = (ImageView) findViewById(R.id.save_address_icon);
		saveText = (TextView) findViewById(R.id.save_address_text);
		llDuty = (LinearLayout) findViewById(R.id.ll_duty);
		ll_cellphone = (LinearLayout) findViewById(R.id.ll_cellphone);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		ll_account = (LinearLayout) findViewById(R.id.ll_account);
		ll_station = (LinearLayout) findViewById(R.id.ll_station);
		ll_telnumber = (LinearLayout) findViewById(R.id.ll_telnumber);
		ll_fax = (LinearLayout) findViewById(R.id.ll_fax);
		cellPhoneImageView.setOnClickListener(this);
		smsImageView.setOnClickListener(this);
		emailImageView.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		saveAndRemoveButton.setOnClickListener(this);
		avatarImageView.setOnClickListener(this);
		expandImageButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// The save button is matched by R.id.save_or_cancel, the same id saveAndRemoveButton was
		// found by.
		int ID = v.getId();
		if (ID == cellPhoneImageView.getId()) {
			call(cellPhoneTextView.getText().toString());
		} else if (ID == smsImageView.getId()) {
			sendSms(cellPhoneTextView.getText().toString());
		} else if (ID == emailImageView.getId()) {
			SendEmail(emailTextView.getText().toString());
		} else if (ID == avatarImageView.getId()) {
			BigAvatarActivity.launch(this,mId,mName,"single");
		} else if (ID == expandImageButton.getId()) {
			// isShown is true only when the view and all its ancestors are visible, so this
			// toggles the full department path.
			if (llExpandDepart.isShown()) {
				expandImageButton.setImageResource(R.drawable.down_icon);
				ll_department.setBackgroundResource(R.drawable.list_bg_124);
				llExpandDepart.setVisibility(View.GONE);
			} else {
				expandImageButton.setImageResource(R.drawable.up_icon);
				ll_department.setBackground(null);
				llExpandDepart.setVisibility(View.VISIBLE);
			}
		} else if (ID == sendButton.getId()) {
			if (GCApplication.isLocalUser(mId)) {
				mToastManager.show(R.string.toast_cannot_chat_with_self);
				return;
			}	
			SingleChatActivity.launch(this, mId, nameTextView.getText().toString());
		}else if(ID == R.id.save_or_cancel){
			// isSaved picks add or delete. buttonVisable and the add/delete results keep it in
			// step with the button.
			if (!isSaved) {
				if (GCApplication.isLocalUser(mId)) {
					mToastManager.show(R.string.toast_cannot_add_self_adb);
					return;
				}
				mEventManager.pushEventEx(EventCode.GC_AddAddressBooks, this, mId,User.class.getName());
			} else {
				mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks,mId,User.class.getName(),"fromUser");
			}
		}
	}

	private void call(String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in and places no call.
		Uri uri = Uri.parse("tel:" + phone);
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(it);
	}

	private void sendSms(String sms) {
		// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to this number.
		Uri uri = Uri.parse("smsto:" + sms);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		startActivity(it);
	}

	private void SendEmail(String Addressee) {
		String strAddress = "mailto:" + Addressee;
		// A mailto: URI with ACTION_SENDTO limits the chooser to apps that handle email.
		Intent returnIt = new Intent(Intent.ACTION_SENDTO);
		returnIt.setData(Uri.parse(strAddress));
		startActivity(Intent.createChooser(returnIt, "Send email tips"));
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Dismissed for every finished event, including events the dialog was not shown for.
		dismissProgressDialog();
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.IM_LoadVCard) {
			String id = (String) event.getParamAtIndex(0);
			// IM_LoadVCard is shared, so results for other user ids are ignored.
			if(mId.equals(id)){
				boolean success = event.isSuccess();
				if(success){
					vcard = (GoComVCard) event.getReturnParamAtIndex(0);
					if(vcard != null){
						updateVCardUI(vcard);
					}
				}
					
			}
			
		}else if(eventCode == EventCode.GC_RequestWhitelist){
			if(vcard != null){
				updateVCardUI(vcard);
			}
		}else if(eventCode == EventCode.GC_AddressBooksChanged){
			if(vcard != null){
				updateVCardUI(vcard);
				
			}
			
		}else if(eventCode == EventCode.GC_AddAddressBooks){
			boolean success = event.isSuccess();
			if(success){
				isSaved = true;
				saveIcon.setImageResource(R.drawable.remove_icon);
				saveText.setText(getString(R.string.remove_from_address));
				mToastManager.show(com.garbenor.gocom.R.string.save_success);
			}else{
				isSaved = false;
				saveIcon.setImageResource(R.drawable.save_icon);
				saveText.setText(getString(R.string.save_to_address));
				mToastManager.show(com.garbenor.gocom.R.string.save_fail);
			}
		}else if(eventCode == EventCode.GC_DeleteAddressBooks){
			boolean success = event.isSuccess();
			if(success){
				isSaved = false;
				saveIcon.setImageResource(R.drawable.save_icon);
				saveText.setText(getString(R.string.save_to_address));
				
				mToastManager.show(com.garbenor.gocom.R.string.cancelsave_success);
			}else{
				isSaved = true;
				saveIcon.setImageResource(R.drawable.remove_icon);
				saveText.setText(getString(R.string.remove_from_address));
				
				mToastManager.show(com.garbenor.gocom.R.string.cancelsave_fail);
				
			}
		}
		
	}
	/**
	 * Sets the button state from address-book membership and shows each vCard field. Rows whose
	 * value is empty are hidden.
	 */
	private void updateVCardUI(GoComVCard vcard) {
		if(vcard == null){
			isSaved = false;
			saveIcon.setImageResource(R.drawable.save_icon);
			saveText.setText(getString(R.string.save_to_address));
		}else{
			// Flag 4 shows the validation-content row instead of the send button.
			if (flag == 4) {
				buttonVisable(4);
			} else {
				if (isInAddressBooks(mId)) {
					buttonVisable(1);
				} else {
					buttonVisable(3);
				}
			}
			mEventManager.pushEvent(EventCode.NOTIFY_CHAT_AVATAR);
			
			nameTextView.setText(vcard.mUsername);
			
			if (mName == null) {
				mName = vcard.mUsername;
				AvatarHttpPresenter aPresenter = new AvatarHttpPresenter();
				aPresenter.displayAvatarWithRefresh(this, mId, vcard.mUsername, null, avatarImageView , true);
			}
			
			// The account is the text before the first '@' of mId; e.g. "u1@host" gives "u1". If
			// mId starts with '@', the row is hidden.
			String[] id = vcard.mId.split("@");
			if(TextUtils.isEmpty(id[0])){
				ll_account.setVisibility(View.GONE);
			}else{
				ll_account.setVisibility(View.VISIBLE);
				accountTextView.setText(id[0]);
			}
	
			if (TextUtils.isEmpty(vcard.birthday)) {
				birthIcon.setVisibility(View.GONE);
			}else{
				birthIcon.setVisibility(View.VISIBLE);
				birthDateTextView.setText(vcard.birthday);
			}
		
			if (TextUtils.isEmpty(vcard.mFaxNum)) {
				ll_fax.setVisibility(View.GONE);
			}else{
				ll_fax.setVisibility(View.VISIBLE);
				faxTextView.setText(vcard.mFaxNum);
			}
			if (TextUtils.isEmpty(vcard.mWorkCell)) {
				ll_station.setVisibility(View.GONE);
			}else{
				ll_station.setVisibility(View.VISIBLE);
				stationTextView.setText(vcard.mWorkCell);
			}	
			if (TextUtils.isEmpty(vcard.mDepart)) {
				ll_department.setVisibility(View.GONE);
			}else{
				ll_department.setVisibility(View.VISIBLE);
				departmentTextView.setText(vcard.mDepart);
			}
			if (TextUtils.isEmpty(vcard.mSign)) {
				llsign.setVisibility(View.GONE);
			}else{
				llsign.setVisibility(View.VISIBLE);
				descriptionTextView.setText(vcard.mSign);
			
			}
			if (vcard.mGender == null || vcard.mGender.equals("0")) {
				getResources().getString(R.string.setup_secrecy);
				maleIcon.setVisibility(View.GONE);
			}else {
				if (vcard.mGender.equals("1")) {
					getResources().getString(R.string.setup_man);
					maleIcon.setVisibility(View.VISIBLE);
					maleIcon.setImageResource(R.drawable.male_icon);
				}else{
					getResources().getString(R.string.setup_woman);
					maleIcon.setVisibility(View.VISIBLE);
					maleIcon.setImageResource(R.drawable.female_icon);
					}
			}
	
			// Shows or hides the cellphone row from mIsopen alone. The mobile check further down
			// overrides this.
			if(vcard.mIsopen != null){
				LinearLayout cellPhoneLayout = (LinearLayout) findViewById(R.id.ll_cellphone);
				if(vcard.mIsopen.equals("true")){
					cellPhoneLayout.setVisibility(View.VISIBLE);
				}else{
					cellPhoneLayout.setVisibility(View.GONE);
				}
			}
				
			if (TextUtils.isEmpty(vcard.mDuty)) {
				llDuty.setVisibility(View.GONE);
			}else{
				llDuty.setVisibility(View.VISIBLE);
				dutyTextView.setText(vcard.mDuty);
			}
			if (TextUtils.isEmpty(vcard.mFaxNumber)) {
				ll_telnumber.setVisibility(View.GONE);
			}else{
				ll_telnumber.setVisibility(View.VISIBLE);
				telePhoneTextView.setText(vcard.mFaxNumber);
			}
			
			// The cellphone row is shown only when the mobile is non-empty and mIsopen is exactly
			// "true".
			if (TextUtils.isEmpty(vcard.mMobile)) {
				ll_cellphone.setVisibility(View.GONE);
			}else{
				if("true".equals(vcard.mIsopen)){
					ll_cellphone.setVisibility(View.VISIBLE);
					cellPhoneTextView.setText(vcard.mMobile);
				}else{
					ll_cellphone.setVisibility(View.GONE);
					}
			}
		
			if (TextUtils.isEmpty(vcard.mEmail)) {
				ll_email.setVisibility(View.GONE);
			}else{
				ll_email.setVisibility(View.VISIBLE);
				emailTextView.setText(vcard.mEmail);
			}
			
			
			// A null full path becomes "", and commas become slashes; e.g. "A,B,C" shows as
			// "A/B/C".
			mDepartFullPath = vcard.mFullPath==null?"":vcard.mFullPath;
			if (mDepartFullPath.contains(",")) {
				mDepartFullPath = mDepartFullPath.replace(",", "/");
				tv_expandDepart.setText(mDepartFullPath);
			}else{
				tv_expandDepart.setText(mDepartFullPath);
			}
			// The call and SMS icons follow the text in cellPhoneTextView. INVISIBLE keeps their
			// space in the layout.
			if (cellPhoneTextView.getText().length() !=0) {
				cellPhoneImageView.setVisibility(View.VISIBLE);
				smsImageView.setVisibility(View.VISIBLE);
			}else{
				cellPhoneImageView.setVisibility(View.INVISIBLE);
				smsImageView.setVisibility(View.INVISIBLE);
			}
			if (emailTextView.getText().length() != 0) {
				emailTextView.setVisibility(View.VISIBLE);
				emailImageView.setVisibility(View.VISIBLE);
			} else {
				// The email text is removed with GONE, while its icon only turns INVISIBLE.
				emailTextView.setVisibility(View.GONE);
				emailImageView.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	/**
	 * 8 is View.GONE and 0 is View.VISIBLE. Case 1 means the user is in the address book, so the
	 * button offers removal. Case 3 means the user is not, so it offers saving. Any other value
	 * hides the send button.
	 */
	private void buttonVisable(int flag) {
		switch (flag) {
		case 4:
			isSaved = false;
			saveIcon.setImageResource(R.drawable.save_icon);
			saveText.setText(getString(R.string.save_to_address));
			sendButton.setVisibility(View.GONE);
			llValidateContent.setVisibility(View.VISIBLE);
			validate_content.setText(mValidateContent);
			break;
		case 1:
			isSaved = true;
			saveIcon.setImageResource(R.drawable.remove_icon);
			saveText.setText(getString(R.string.remove_from_address));
			sendButton.setVisibility(View.VISIBLE);
			break;
		case 3:
			isSaved = false;
			saveIcon.setImageResource(R.drawable.save_icon);
			saveText.setText(getString(R.string.save_to_address));
			sendButton.setVisibility(View.VISIBLE);
			break;

		default:
			isSaved = false;
			saveIcon.setImageResource(R.drawable.save_icon);
			saveText.setText(getString(R.string.save_to_address));
			sendButton.setVisibility(View.GONE);
			break;
		}

	}
	/**
	 * Checks address-book membership for mId as a User entry.
	 */
	private boolean isInAddressBooks( String id) {
		return GCApplication.isInAddressBooks(id, User.class.getName());
	}
}
