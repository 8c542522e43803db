/*
 * Shows and edits the local user's privacy flags, which live as "true"/"false" strings on the
 * user's own vCard. onCreate loads that card once and registers for IM_SaveVCard results; onResume
 * then copies its flags onto three switches and their labels. Each switch change writes its flag
 * back into the same card object and pushes an IM_SaveVCard event carrying it, and onEventRunEnd
 * reports the save outcome with a toast. Taps open the lock-password and whitelist screens.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.im.VCardProvider;
import com.garbenor.view.SlideSwitchView;

public class SetUpPrivacyActivity extends GCBaseActivity implements SlideSwitchView.OnSwitchChangedListener, View.OnClickListener{
	
	private SlideSwitchView mSlideSwitchViewIfCanSearch;

	private SlideSwitchView mSlideSwitchViewOpenMyInfo;
	
	private SlideSwitchView mSlideSwitchViewOpenVerify;
	
	private TextView passwordTextView = null;
	/**
	 * Shared by onResume and onSwitchChange; when null, onResume shows defaults and the switch
	 * handlers leave labels unchanged.
	 */
	private GoComVCard ownGoComVCard = null;
	private TextView ifMyInfoTv = null;
	
	private TextView openVerificationTv = null;
	
	private TextView addWhiteList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setprivacy);
		initControl();		
		// Without this registration onEventRunEnd would not receive save results, so no toast
		// would appear and the progress dialog would stay up.
		addAndManageEventListener(EventCode.IM_SaveVCard);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Flags match only the exact string "true"; null or any other value, such as "TRUE",
		// counts as off.
		if(ownGoComVCard != null){
			if(ownGoComVCard.mNeedapprove != null){
				if(ownGoComVCard.mNeedapprove.equals("true")){
					
					mSlideSwitchViewOpenVerify.setChecked(true);
					addWhiteList.setVisibility(View.VISIBLE);
					openVerificationTv.setText(R.string.setup_openverification);
				}else{
					
					mSlideSwitchViewOpenVerify.setChecked(false);
					addWhiteList.setVisibility(View.GONE);
					openVerificationTv.setText(R.string.setup_closeverification);
				}
			}else{
				mSlideSwitchViewOpenVerify.setChecked(false);
				addWhiteList.setVisibility(View.GONE);
				openVerificationTv.setText(R.string.setup_closeverification);
			}
			if(ownGoComVCard.mIsopen != null){
				if(ownGoComVCard.mIsopen.equals("true")){
					mSlideSwitchViewOpenMyInfo.setChecked(true);
					ifMyInfoTv.setText(R.string.setup_openmyinfo);
				}else{
					mSlideSwitchViewOpenMyInfo.setChecked(false);
					ifMyInfoTv.setText(R.string.setup_myinfo);
				}
			}else{
				mSlideSwitchViewOpenMyInfo.setChecked(false);
				ifMyInfoTv.setText(R.string.setup_myinfo);
			}
			if(ownGoComVCard.mCansearch != null){
				if(ownGoComVCard.mCansearch.equals("true")){
					mSlideSwitchViewIfCanSearch.setChecked(true);
				}else{
					mSlideSwitchViewIfCanSearch.setChecked(false);
				}
			}else{
				mSlideSwitchViewIfCanSearch.setChecked(false);
			}
			
		}else{
			// Defaults used when no card was loaded: searchable and info open, verification off.
			mSlideSwitchViewIfCanSearch.setChecked(true);
			mSlideSwitchViewOpenMyInfo.setChecked(true);
			mSlideSwitchViewOpenVerify.setChecked(false);
			addWhiteList.setVisibility(View.GONE);//隐藏添加白名单
		}
		// The label shows only whether a lock password exists, never its value.
		if(TextUtils.isEmpty(GCApplication.getLockPwd())){
			passwordTextView.setText(R.string.setup_not_set);
		}else{
			passwordTextView.setText(R.string.setup_setuped);
		}
	}


	/**
	 * Supplies the title and back button to the base activity before the layout is built.
	 */
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_privacy;
		ba.mAddBackButton = true;
	}
	
	private void initControl(){
		// Loaded in initControl, which onCreate calls, so the card is ready before the first
		// onResume.
		ownGoComVCard = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
		passwordTextView = (TextView)findViewById(R.id.setup_password);
		ifMyInfoTv = (TextView) findViewById(R.id.ifmyinfo);
		openVerificationTv = (TextView) findViewById(R.id.ifopentextview);
		addWhiteList = (TextView) findViewById(R.id.addwhitelist);
		//是否允许搜索我	
		mSlideSwitchViewIfCanSearch = (SlideSwitchView) findViewById(R.id.mSlideSwitchViewIfCanSearch);
		//是否允许被查看资料
		mSlideSwitchViewOpenMyInfo = (SlideSwitchView) findViewById(R.id.mSlideSwitchViewOpenMyInfo);
		//是否需要验证
		mSlideSwitchViewOpenVerify = (SlideSwitchView) findViewById(R.id.mSlideSwitchViewOpenVerify);
		// A missing preference reads as "false", so the whitelist rows are hidden unless the value
		// was stored as something else.
		String ifWhiteListOpen = SharedPreferenceManager.getSharedPreferences(this).getString("ifwhiteisopen", "false");
		
		// An empty stored value skips the hiding, leaving both whitelist rows visible.
		if(!TextUtils.isEmpty(ifWhiteListOpen)){
			if(ifWhiteListOpen.equals("false")){//白名单关闭了，则隐藏白名单功能
				findViewById(R.id.open_relativeLayout).setVisibility(View.GONE);
				findViewById(R.id.setwhitelist_RelativeLayout).setVisibility(View.GONE);
			}
		}
		findViewById(R.id.addwhitelist).setOnClickListener(this);
		
		mSlideSwitchViewIfCanSearch.setOnChangeListener(this);
		mSlideSwitchViewOpenMyInfo.setOnChangeListener(this);
		mSlideSwitchViewOpenVerify.setOnChangeListener(this);
		passwordTextView.setOnClickListener(this);
	}
	
	public static void launch(Activity act){
		Intent intent = new Intent(act, SetUpPrivacyActivity.class);
		act.startActivity(intent);
	}

	@Override
	public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
		// Each branch sets one flag on the shared card and then queues a save of the whole card.
		switch (switchView.getId()) {
		//是否允许搜索我
		case R.id.mSlideSwitchViewIfCanSearch:
		
			if(isChecked){
				if(ownGoComVCard != null){
					ownGoComVCard.mCansearch = "true";
				}
			}else{
				if(ownGoComVCard != null){
					ownGoComVCard.mCansearch = "false";
				}
				
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
			// Only this switch shows a progress dialog; onEventRunEnd dismisses it when the save
			// ends.
			showProgressDialog();
			break;
		//是否允许被查看资料	
		case R.id.mSlideSwitchViewOpenMyInfo:
			
			if(isChecked){
				if(ownGoComVCard != null){
					ownGoComVCard.mIsopen = "true";
					// The label changes at once, before the save result arrives, so a failed save
					// leaves it showing the unsaved choice.
					ifMyInfoTv.setText(R.string.setup_openmyinfo);
				}
			}else{
				if(ownGoComVCard != null){
					ownGoComVCard.mIsopen = "false";
					ifMyInfoTv.setText(R.string.setup_myinfo);
				}
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
			
			break;
		case R.id.mSlideSwitchViewOpenVerify:
			
			if(isChecked){
				if(ownGoComVCard != null){
					ownGoComVCard.mNeedapprove = "true";
					openVerificationTv.setText(R.string.setup_openverification);
					// The add-whitelist link is visible only while verification is required,
					// matching onResume.
					addWhiteList.setVisibility(View.VISIBLE);
				}
			}else{
				if(ownGoComVCard != null){
					ownGoComVCard.mNeedapprove = "false";
					openVerificationTv.setText(R.string.setup_closeverification);
					addWhiteList.setVisibility(View.GONE);
				}
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, ownGoComVCard);
            
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		// Other event codes fall through to the base class alone.
		if(eventCode == EventCode.IM_SaveVCard){
            if(event.isSuccess()){
                mToastManager.show(R.string.set_savesuccess);
            }else{
                mToastManager.show(R.string.set_savefail);
            }
            // Dismissed after both success and failure, so the dialog from the search switch
            // always closes.
            dismissProgressDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// Both targets start a new screen; onResume runs again on return and refreshes the
		// password label.
		switch(v.getId()){
		case R.id.setup_password:
				PassWordActivity.launch(this);			
				break;
		case R.id.addwhitelist:
			WhiteListActivity.launch(this);
			break;
		}
	}
}
