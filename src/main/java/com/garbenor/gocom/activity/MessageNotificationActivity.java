/*
 * Lets the user switch three new-message options: receive all, sound and vibrate. onCreate reads
 * the current values from the ConfigManager singleton and picks each indicator drawable, blue for
 * on and grey for off. It also hides the global-notify panel when receiving is off. A receive
 * click is sent as a GC_SetReciveMessageSetting event for the local user, with key "global" and a
 * "true"/"false" string, and onEventRunEnd handles the result. Sound and vibrate are written
 * straight to ConfigManager with no event.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.im.ConfigManager;

/**
 * 消息通知设置
 */
public class MessageNotificationActivity extends GCBaseActivity implements View.OnClickListener {
	private ImageView imNewMessageReciveNotification;
	private LinearLayout layoutNewMessageReciveNotification, layoutNewMessageShakeNotification, layoutNewMessageVoiceNotification;
	private ImageView imNewMessageShakeNotification, imNewMessageVoiceNotification;
	private LinearLayout mViewNotification;
	/**
	 * Gates the first receive click, but onCreate sets it to false on both of its branches, so
	 * every receive click that reaches onClick pushes the setting event.
	 */
	private Boolean isFirst = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for the set-setting result, so onEventRunEnd is called when the event pushed
		// from onClick finishes.
		AndroidEventManager.getInstance().addEventListener(EventCode.GC_SetReciveMessageSetting, this, false);
		layoutNewMessageReciveNotification = (LinearLayout) findViewById(R.id.layoutRecive);
		layoutNewMessageShakeNotification = (LinearLayout) findViewById(R.id.layoutVibrate);
		layoutNewMessageVoiceNotification = (LinearLayout) findViewById(R.id.layoutVoice);
		imNewMessageVoiceNotification = (ImageView) findViewById(R.id.imVoice);
		imNewMessageShakeNotification = (ImageView) findViewById(R.id.imVibrate);
		imNewMessageReciveNotification = (ImageView) findViewById(R.id.imRecive);
		mViewNotification = (LinearLayout) findViewById(R.id.viewGlobalNotify);
		
		layoutNewMessageReciveNotification.setOnClickListener(this);
		layoutNewMessageShakeNotification.setOnClickListener(this);
		layoutNewMessageVoiceNotification.setOnClickListener(this);
		if (ConfigManager.getInstance().isReceiveNewMessageSoundNotify()) {
			imNewMessageVoiceNotification.setBackgroundResource(R.drawable.newset_blue_choose);
		}else{
			imNewMessageVoiceNotification.setBackgroundResource(R.drawable.newset_grat_choose);
		}
		if (ConfigManager.getInstance().isReceiveNewMessageVibrateNotify()) {
			imNewMessageShakeNotification.setBackgroundResource(R.drawable.newset_blue_choose);
		}else{
			imNewMessageShakeNotification.setBackgroundResource(R.drawable.newset_grat_choose);
		}
		
		// The panel is hidden here only when receiving is off, which is the same state a receive
		// click produces later.
		if (ConfigManager.getInstance().isReceiveNewMessageNotify("global", GCApplication.getLocalUser())) { // 接收所有消息通知
			isFirst = false;
			imNewMessageReciveNotification.setBackgroundResource(R.drawable.newset_blue_choose);
		}else {
			isFirst = false;
			imNewMessageReciveNotification.setBackgroundResource(R.drawable.newset_grat_choose);
			mViewNotification.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_msg_notify;
		ba.mAddBackButton = true;
	}
	
	/**
	 * Starts the screen with no extras; every value it shows comes from ConfigManager.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, MessageNotificationActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		int n = event.getEventCode();
		// Only the set-setting event is handled, and the progress dialog opened in onClick is
		// closed whether the event succeeded or failed.
		if (n == EventCode.GC_SetReciveMessageSetting) {
			dismissXProgressDialog();
			if (event.isSuccess()) {
				mToastManager.show(R.string.msg_notify);
				// On success a get-setting event for the local user is pushed, so the stored
				// setting is read back.
				AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetReciveMessageSetting, GCApplication.getLocalUser());
			} else {
				mToastManager.show(R.string.msg_notifyFail);
				// On failure the screen closes; the indicator had already been flipped in onClick
				// before this result arrived.
				MessageNotificationActivity.this.finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutRecive:
			// The stored value decides the direction before any result comes back: with receiving
			// on, the icon turns grey, the panel is hidden and "false" is sent; with receiving
			// off, the reverse happens and "true" is sent.
			if (ConfigManager.getInstance().isReceiveNewMessageNotify("global", GCApplication.getLocalUser())) { // 接收所有消息通知
				imNewMessageReciveNotification.setBackgroundResource(R.drawable.newset_grat_choose);
				mViewNotification.setVisibility(View.GONE);
				if (!isFirst) {
					mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, GCApplication.getLocalUser(), "global", "false");
				}else {
					isFirst = false;
				}
				
			}else {
				imNewMessageReciveNotification.setBackgroundResource(R.drawable.newset_blue_choose);
				mViewNotification.setVisibility(View.VISIBLE);
				if (!isFirst) {
					mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, GCApplication.getLocalUser(), "global", "true");
				}else {
					isFirst = false;
				}
			}
			// Shown after the push on both branches and dismissed in onEventRunEnd once the event
			// result arrives.
			showXProgressDialog();
			break;
		case R.id.layoutVoice:
			// Sound and vibrate keep at least one of the two on. If vibrate is off, a voice click
			// can only turn sound on. For example, with sound on and vibrate off, sound stays on.
			// With vibrate on, the click simply inverts sound.
			if (!ConfigManager.getInstance().isReceiveNewMessageVibrateNotify()) { // 关闭震动通知
				imNewMessageVoiceNotification.setBackgroundResource(R.drawable.newset_blue_choose);
				ConfigManager.getInstance().setReceiveNewMessageSoundNotify(true);
			}else {
				if (ConfigManager.getInstance().isReceiveNewMessageSoundNotify()) {
					imNewMessageVoiceNotification.setBackgroundResource(R.drawable.newset_grat_choose);
					ConfigManager.getInstance().setReceiveNewMessageSoundNotify(false);
				}else {
					imNewMessageVoiceNotification.setBackgroundResource(R.drawable.newset_blue_choose);
					ConfigManager.getInstance().setReceiveNewMessageSoundNotify(true);
				}
			}
			break;
		case R.id.layoutVibrate:
			// Mirrors the voice case: with sound off, vibrate is forced on; otherwise the click
			// inverts vibrate.
			if (!ConfigManager.getInstance().isReceiveNewMessageSoundNotify()) { // 关闭声音通知
				imNewMessageShakeNotification.setBackgroundResource(R.drawable.newset_blue_choose);
				ConfigManager.getInstance().setReceiveNewMessageVibrateNotify(true);
			}else {
				
				if (ConfigManager.getInstance().isReceiveNewMessageVibrateNotify()) {
					imNewMessageShakeNotification.setBackgroundResource(R.drawable.newset_grat_choose);
					ConfigManager.getInstance().setReceiveNewMessageVibrateNotify(false);
				}else {
					imNewMessageShakeNotification.setBackgroundResource(R.drawable.newset_blue_choose);
					ConfigManager.getInstance().setReceiveNewMessageVibrateNotify(true);
				}
			}
			break;
		default:
			break;
		}
	}
}
