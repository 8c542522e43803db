/*
 * Settings screen with two switches, for new-message sound and vibration. onCreate registers for
 * the set-setting event and sets the switches from ConfigManager, forcing both off when the global
 * notify setting for the local user is off. Switching either one on pushes a global "true"
 * setting. Switching one off pushes "false" only when the other is already off. onEventRunEnd
 * handles the result: success re-fetches the setting, and failure shows a toast and closes the
 * screen.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.im.ConfigManager;
import com.garbenor.view.SlideSwitch;

public class MessageNotificationActivity extends GCBaseActivity implements SlideSwitch.SlideListener{

    public static void launch(Activity activity){
        Intent itn = new Intent(activity,MessageNotificationActivity.class);
        activity.startActivity(itn);
    }

    private SlideSwitch mSlideSwitchViewVoice;
    private SlideSwitch mSlideSwitchViewVibrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here is what routes the set-setting result to onEventRunEnd.
        addAndManageEventListener(EventCode.GC_SetReciveMessageSetting);
        
        mSlideSwitchViewVoice   = (SlideSwitch) findViewById(R.id.mSlideSwitchViewVoice);
        mSlideSwitchViewVibrate = (SlideSwitch) findViewById(R.id.mSlideSwitchViewVibrate);
        
        mSlideSwitchViewVoice.setSlideListener(this);
        mSlideSwitchViewVibrate.setSlideListener(this);
        
        if(ConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
            mSlideSwitchViewVoice.setChecked(true);
        }else{
            mSlideSwitchViewVoice.setChecked(false);
        }
        if(ConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
            mSlideSwitchViewVibrate.setChecked(true);
        }else{
            mSlideSwitchViewVibrate.setChecked(false);
        }
        // The global flag only overrides what the switches show; the stored sound and vibrate
        // flags are left unchanged.
        if(!ConfigManager.getInstance().isReceiveNewMessageNotify("global", GCApplication.getLocalUser())){
            mSlideSwitchViewVoice.setChecked(false);
            mSlideSwitchViewVibrate.setChecked(false);
        }
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.setup_msg_notify;
        ba.mAddBackButton = true;
    }
    
    @Override
    public void onEventRunEnd(Event event) {
        int eventCode = event.getEventCode();
        if(eventCode == EventCode.GC_SetReciveMessageSetting){
            dismissXProgressDialog();
            if(event.isSuccess()){
                // After a successful save, the setting is fetched again through the shared event
                // manager.
                AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetReciveMessageSetting, GCApplication.getLocalUser());
            }else{
                // On failure the screen closes; the local flag written in open or close is not
                // rolled back.
                mToastManager.show(R.string.msg_notifyFail);
                finish();
            }
        }
    }
    
    @Override
    public void open(SlideSwitch switchView) {
        // Any switch turned on enables global notification, and the request is pushed before the
        // local flag is stored.
        mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, GCApplication.getLocalUser(),"global","true");
        
        if(switchView.getId() == R.id.mSlideSwitchViewVoice){
            ConfigManager.getInstance().setReceiveNewMessageSoundNotify(true);
        }else if(switchView.getId() == R.id.mSlideSwitchViewVibrate){
            ConfigManager.getInstance().setReceiveNewMessageVibrateNotify(true);
        }
    }

    @Override
    public void close(SlideSwitch switchView) {
        
        // Example: turning sound off while vibrate is on sends nothing; turning sound off while
        // vibrate is already off sends global "false".
        if(switchView.getId() == R.id.mSlideSwitchViewVoice){
            ConfigManager.getInstance().setReceiveNewMessageSoundNotify(false);
            if(!ConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
                mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, GCApplication.getLocalUser(),"global","false");
            }
        }else if(switchView.getId() == R.id.mSlideSwitchViewVibrate){
            ConfigManager.getInstance().setReceiveNewMessageVibrateNotify(false);
            if(!ConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
                mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, GCApplication.getLocalUser(),"global","false");
            }
        }
    }

}
