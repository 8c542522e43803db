/*
 * Settings screen that sends taps on its rows to sub-screens, stores two switch states in shared
 * preferences and runs a confirmed logout. onCreate inflates the layout, then initControl binds
 * the views, seeds both SlideSwitch widgets from the stored "shakeclear" and "channelfold" values
 * (true when unset), and registers this activity as the click and slide listener. onClick
 * dispatches by view id. The logout button opens a dialog whose id is generated on first use and
 * which is built in onCreateDialog; its positive button clears session state and opens the login
 * screen. open and close write the matching preference, and the channel fold switch also runs a
 * fold or expand event.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.base.utils.BadgeUtil;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.VersionManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.ShareActivity;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.message_center.MessageNotificationActivity;
import com.garbenor.view.SlideSwitch;

public class SystemSetActivity extends GCBaseActivity implements View.OnClickListener,SlideSwitch.SlideListener{
	private int mDialogIdDeleteMsg; 
	/**
	 * Stays 0 until the first logout tap assigns it from generateDialogId; later taps reuse the
	 * same id, so the same managed dialog is shown again.
	 */
	private int mDialogIdLogout;

	private RelativeLayout newMsgRelativelayout = null;
	private RelativeLayout privacyLayout = null;
	private RelativeLayout setupCommon= null;
	private Button loginout = null;
	private SlideSwitch mSlideSwitchViewClearAllMsg;
	private SlideSwitch mSlideSwitchViewChannelFold;
	
    private TextView fontSizeTextView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systemset);
		initControl();
	} 
 
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.syssetup;		
		baseAttribute.mAddBackButton = true;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task to the front and finishes
	 * the activities above it, instead of stacking a second copy.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, SystemSetActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * 此方法用于初始化本类所使用的控件
	 */ 
	private void initControl(){  
		// Must run after setContentView in onCreate, because findViewById only finds views in the
		// inflated layout.
		newMsgRelativelayout = (RelativeLayout)findViewById(R.id.new_msg_relativelayout);
		
		privacyLayout=(RelativeLayout)findViewById(R.id.setup_privacy);
		mSlideSwitchViewClearAllMsg=(SlideSwitch) findViewById(R.id.mSlideSwitchViewClearAllMsg);
		mSlideSwitchViewChannelFold=(SlideSwitch) findViewById(R.id.mSlideSwitchViewChannelFold);
		loginout=(Button)findViewById(R.id.btnloginout);
		// setTips is declared further down the class; Java allows the field to be used here
		// anyway.
		setTips=(RelativeLayout) findViewById(R.id.msg_notify_tips);
		// getSPValue returns Object, so the Boolean cast depends on the default true being used
		// when the key is missing and on open and close storing booleans under these keys.
		mSlideSwitchViewClearAllMsg.setChecked((Boolean) SharedPreferenceManager.getSPValue(null, "shakeclear",true));
		mSlideSwitchViewChannelFold.setChecked((Boolean) SharedPreferenceManager.getSPValue(null, "channelfold",true));
		

		fontSizeTextView = (TextView)findViewById(R.id.tv_textsize);

		setupCommon = (RelativeLayout)findViewById(R.id.setup_common);
		newMsgRelativelayout.setOnClickListener(this);
		privacyLayout.setOnClickListener(this);
		loginout.setOnClickListener(this);
		setupCommon.setOnClickListener(this);
		setTips.setOnClickListener(this);
		// Both switches share one listener, so open and close tell them apart by view id.
		mSlideSwitchViewClearAllMsg.setSlideListener(this);
		mSlideSwitchViewChannelFold.setSlideListener(this);
	}
	 private RelativeLayout setTips ;
	 private SharedPreferences share;
    

    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}		
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.new_msg_relativelayout:
			MessageNotificationActivity.launch(this);
			break; 
		case R.id.setup_privacy:
			SetUpPrivacyActivity.launch(this);
			break; 
		case R.id.setup_common:
			CommonSettingActivity.launch(this);
			break; 
		case R.id.msg_notify_tips://消息免打扰
			MessageNotifyTipsActivity.launch(this);
			break;
		case R.id.btnloginout:
			// Logout is refused while VersionManager reports an update download in progress; only
			// the toast is shown and no dialog opens.
			boolean isDownLoding = VersionManager.getVersionManager().isIsdownloading();
			if(isDownLoding)
			{
				mToastManager.show(R.string.downloding_not_stop);
				return;
			}
			if(mDialogIdLogout ==0)
			{
				mDialogIdLogout = generateDialogId();
			}
			// On the first call for this id the framework calls onCreateDialog to build the
			// dialog, and it reuses that dialog on later calls.
			showDialog(mDialogIdLogout);
			
			break;

		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int dlgId, Bundle args) {
		// Any id that is not the logout id goes to the superclass, so other managed dialogs still
		// work.
		if (dlgId==mDialogIdLogout) {
			// The same listener serves both buttons; only BUTTON_POSITIVE acts, and cancel just
			// lets the dialog close.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						// A talk in progress is ended by pushing FINISH_TALKING before the session
						// is logged out.
						if(GCApplication.isLocalerTalkingPeriod()){
							mEventManager.pushEvent(EventCode.FINISH_TALKING, "loginout");
						}
						// Static state held by other activities is reset: pending share data is
						// dropped, the launcher badge goes to 0 and MainActivity.finishSource is
						// set to 1 before the login screen starts.
						ShareActivity.sharedData =null;
						GCApplication.loginOut();
						BadgeUtil.setBadgeCount(null, GCApplication.getApp(), 0);
						MainActivity.finishSource=1;
						LoginActivity.launch(SystemSetActivity.this);
						MainActivity.mCustomApps=false;
					}
				};
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_exit)
			.setPositiveButton(R.string.sure_logout,listener)
			.setNegativeButton(R.string.cancel, listener);
			return builder.create();
		}else{
		return super.onCreateDialog(dlgId, args);
	}}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Called when a switch is turned on. It stores true, and for the channel fold switch it also
	 * runs SET_CHANNEL_FOLD synchronously through runEvent rather than queuing it.
	 */
	@Override
	public void open(SlideSwitch switchView) {
		if(switchView.getId()==R.id.mSlideSwitchViewClearAllMsg)
		{
			SharedPreferenceManager.putSPValue("shakeclear", true);
		}else if(switchView.getId()==R.id.mSlideSwitchViewChannelFold)
		{
			SharedPreferenceManager.putSPValue("channelfold", true);
			mEventManager.runEvent(EventCode.SET_CHANNEL_FOLD);
		}
	}

	/**
	 * Mirror of open: it stores false, and for the channel fold switch it runs SET_CHANNEL_EXPEND.
	 */
	@Override
	public void close(SlideSwitch switchView) {
		if(switchView.getId()==R.id.mSlideSwitchViewClearAllMsg)
		{
			SharedPreferenceManager.putSPValue("shakeclear", false);
		}else if(switchView.getId()==R.id.mSlideSwitchViewChannelFold)
		{
			SharedPreferenceManager.putSPValue("channelfold", false);
			mEventManager.runEvent(EventCode.SET_CHANNEL_EXPEND);
		}
		
	}
	
	
}
