/*
 * Shows and edits the local user's privacy settings. Two slide switches write the mIsopen and
 * mNeedapprove fields of the user's own vCard, which is loaded once in initControl, and each
 * toggle pushes an IM_SaveVCard event whose outcome onEventRunEnd reports with a toast. Which rows
 * appear is decided once at creation from two stored preference values: a whitelist flag and a
 * comma-separated rights list. onResume re-derives the switch states and labels from the in-memory
 * vCard, and the lock-password label from GCApplication.getLockPwd(). Taps on the whitelist and
 * password rows open WhiteListActivity and PassWordActivity.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.login_step.PassWordActivity;
import com.garbenor.gocom.activity.personal_center.whitelists.WhiteListActivity;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.im.VCardProvider;
import com.garbenor.view.SlideSwitch;

import java.util.Arrays;
import java.util.List;

public class SetUpPrivacyActivity extends GCBaseActivity implements View.OnClickListener,SlideSwitch.SlideListener{
	private TextView passwordTextView = null;
	/**
	 * The user's own vCard, loaded in initControl; onResume reads it, and open and close change
	 * its fields in place before pushing it for saving.
	 */
	private GoComVCard ownGoComVCard = null;
	private TextView ifMyInfoTv = null;
	private TextView openVerificationTv = null;
	
	private TextView addWhiteList = null;
	private RelativeLayout passwordSet ;
	/**
	 * Separator views, shown or hidden together with the open_relativeLayout row.
	 */
	private View line1,line2,line3;
	
	private SlideSwitch mSlideSwitchViewOpenMyInfo,mSlideSwitchViewOpenVerify;//开关
	
	public SharedPreferences sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setprivacy);
    	initControl();
    	// Registers for save results so that onEventRunEnd receives them.
    	addAndManageEventListener(EventCode.IM_SaveVCard);
    }

    /**
     * Runs after onCreate and again on each return to this screen, for example from
     * WhiteListActivity or PassWordActivity, so the password label picks up a lock password set
     * there.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	if(ownGoComVCard != null){
    		// Only the exact string "true" shows verification as on; null or any other value shows
    		// it off and hides the whitelist entry.
    		if (ownGoComVCard.mNeedapprove != null) {
    			if (ownGoComVCard.mNeedapprove.equals("true")) {
    				mSlideSwitchViewOpenVerify.setChecked(true);
    				addWhiteList.setVisibility(View.VISIBLE);
    				openVerificationTv.setText(R.string.setup_openverification);
    			}else {
    				mSlideSwitchViewOpenVerify.setChecked(false);
    				addWhiteList.setVisibility(View.GONE);
    				openVerificationTv.setText(R.string.setup_closeverification);
				}
			}else {
				mSlideSwitchViewOpenVerify.setChecked(false);
				addWhiteList.setVisibility(View.GONE);
				openVerificationTv.setText(R.string.setup_closeverification);
			}
    		
        	// The mapping is inverted: mIsopen "true" leaves the switch unchecked, any other
        	// non-null value checks it, and null is treated like "true". open and close write the
        	// matching inverse values.
        	if(ownGoComVCard.mIsopen != null){
        		if (ownGoComVCard.mIsopen.equals("true")) {
        			mSlideSwitchViewOpenMyInfo.setChecked(false);
        			ifMyInfoTv.setText(R.string.setup_openmyinfo);
				}else {
					mSlideSwitchViewOpenMyInfo.setChecked(true);
					ifMyInfoTv.setText(R.string.setup_myinfo);
				}
			}else {
				mSlideSwitchViewOpenMyInfo.setChecked(false);
				ifMyInfoTv.setText(R.string.setup_openmyinfo);
			}
    		
    	}else {
    		mSlideSwitchViewOpenMyInfo.setChecked(false);
    		mSlideSwitchViewOpenVerify.setChecked(false);
    		addWhiteList.setVisibility(View.GONE);
    	}
    	// A null or empty lock password shows the "not set" text.
    	if(TextUtils.isEmpty(GCApplication.getLockPwd())){
			passwordTextView.setText(R.string.setup_not_set);
		}else{
			passwordTextView.setText(R.string.setup_setuped);
		}
    };
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.setup_privacy;
        ba.mAddBackButton = true;
    };
    
    private void initControl(){
    	ownGoComVCard = VCardProvider.getInstance().loadVCard(GCApplication.getLocalUser());
    	passwordTextView = (TextView)findViewById(R.id.setup_password);
    	ifMyInfoTv = (TextView)findViewById(R.id.ifmyinfo);
    	openVerificationTv = (TextView)findViewById(R.id.ifopentextview);
    	addWhiteList = (TextView)findViewById(R.id.addwhitelist);
    	passwordSet = (RelativeLayout)findViewById(R.id.pass_relativeLayout);
    	
    	mSlideSwitchViewOpenMyInfo = (SlideSwitch)findViewById(R.id.mSlideSwitchViewOpenMyInfo);
    	mSlideSwitchViewOpenVerify = (SlideSwitch)findViewById(R.id.mSlideSwitchViewOpenVerify);
    	
    	line1 = findViewById(R.id.line1);
    	line2 = findViewById(R.id.line2);
    	line3 = findViewById(R.id.line3);
    	// Both values come from SharedPreferenceManager with the defaults "false" and "". A
    	// missing rights entry therefore splits to a single empty string and matches neither "10"
    	// nor "11".
    	String ifWhiteListOpen =  (String) SharedPreferenceManager.getSPValue("ifwhiteisopen_encrypt",
				"ifwhiteisopen", "false");
    	String rights = (String) SharedPreferenceManager.getSPValue("rights_encrypt","rights", "");
    	List<String> rightList = Arrays.asList(rights.split(","));
    	// An empty flag skips this block and leaves the open row and separators at their layout
    	// visibility. "false" hides them, and any other value shows them only when the rights list
    	// contains "10".
    	if (!TextUtils.isEmpty(ifWhiteListOpen)) {
			if (ifWhiteListOpen.equals("false")) {
				//是否开启自己可见
				findViewById(R.id.open_relativeLayout).setVisibility(View.GONE);
				line1 .setVisibility(View.GONE);
				line2 .setVisibility(View.GONE);
				line3 .setVisibility(View.GONE);
			}else {
				if (rightList.contains("10")) {
					//是否开启自己可见
					findViewById(R.id.open_relativeLayout).setVisibility(View.VISIBLE);
					line1 .setVisibility(View.VISIBLE);
					line2 .setVisibility(View.VISIBLE);
					line3 .setVisibility(View.VISIBLE);
				}else {
					findViewById(R.id.open_relativeLayout).setVisibility(View.GONE);
					line1 .setVisibility(View.GONE);
					line2 .setVisibility(View.GONE);
					line3 .setVisibility(View.GONE);
				}
			}
		}
    	// The "11" entry alone controls the ifopenmyinfo row and its label, independent of the
    	// whitelist flag.
    	if (rightList.contains("11")) {
    		//允许他人添加自己为好友
			findViewById(R.id.ifopenmyinfo_relativeLayout).setVisibility(View.VISIBLE);
			ifMyInfoTv.setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.ifopenmyinfo_relativeLayout).setVisibility(View.GONE);
			ifMyInfoTv.setVisibility(View.GONE);
		}
    	
    	findViewById(R.id.addwhitelist).setOnClickListener(this);
    	// Both switches share this activity as listener; open and close tell them apart by view
    	// id.
    	mSlideSwitchViewOpenMyInfo.setSlideListener(this);
    	mSlideSwitchViewOpenVerify.setSlideListener(this);
    	passwordSet.setOnClickListener(this);

    }
    
    public static void launch(Activity activity){
    	Intent intent = new Intent(activity, SetUpPrivacyActivity.class);
    	activity.startActivity(intent);
    }
    
    @Override
    public void onEventRunEnd(Event event) {
    	super.onEventRunEnd(event);
    	int code = event.getEventCode();
    	// Each save result, success or failure, is reported with its own toast.
    	if (code == EventCode.IM_SaveVCard) {
			if(event.isSuccess()){
				mToastManager.show(R.string.set_savesuccess);
			}else{
				mToastManager.show(R.string.set_savefail);
			}
			dismissProgressDialog();
		}
    };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addwhitelist:
			WhiteListActivity.launch(SetUpPrivacyActivity.this);
			break;
		case R.id.pass_relativeLayout:
			PassWordActivity.launch(SetUpPrivacyActivity.this);
			break;
		}
	}

	/**
	 * Called when a switch is turned on. Turning the info switch on stores mIsopen "false",
	 * matching the inverted reading in onResume. Turning verification on stores mNeedapprove
	 * "true" and reveals the whitelist entry. The whole card is pushed for saving.
	 */
	@Override
	public void open(SlideSwitch switchView) {
		if (switchView.getId() == R.id.mSlideSwitchViewOpenMyInfo) {
			//开启允许用户查看
			if(ownGoComVCard!=null){
				ownGoComVCard.mIsopen = "false"; 
				ifMyInfoTv.setText(R.string.setup_myinfo);
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
					ownGoComVCard);
		}else if(switchView.getId() == R.id.mSlideSwitchViewOpenVerify){
			//开启加我验证
			if(ownGoComVCard!=null){
				ownGoComVCard.mNeedapprove = "true";
				openVerificationTv.setText(R.string.setup_openverification);
				addWhiteList.setVisibility(View.VISIBLE);
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
					ownGoComVCard);
		}
		
	}

	/**
	 * Mirror of open: the info switch off stores mIsopen "true", and verification off stores
	 * mNeedapprove "false" and hides the whitelist entry.
	 */
	@Override
	public void close(SlideSwitch switchView) {
		if (switchView.getId() == R.id.mSlideSwitchViewOpenMyInfo) {
			//关闭允许用户查看
			if(ownGoComVCard!=null){
				ownGoComVCard.mIsopen = "true";
				ifMyInfoTv.setText(R.string.setup_openmyinfo);
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
					ownGoComVCard);
		}else if(switchView.getId() == R.id.mSlideSwitchViewOpenVerify){
			//关闭加我验证
			if(ownGoComVCard!=null){
				ownGoComVCard.mNeedapprove = "false";
				openVerificationTv.setText(R.string.setup_closeverification);
				addWhiteList.setVisibility(View.GONE);
			}
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard,
					ownGoComVCard);
		}
		
	}
	
}
