/*
 * Settings screen for a one-to-one chat. onCreate wires the add-member and details entries and
 * sets the new-message box from the per-user and global notify settings. It also sets the speaker
 * or earphone box from the current audio output. onCheckedChanged pushes
 * GC_SetReciveMessageSetting when the notify box changes and keeps exactly one audio box checked.
 * onEventRunEnd reports the result.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;

/**
 * 点对点聊天设置界面
 * 
 * 
 */
public class SingleChatInfoActivity extends ChatInfoActivity{

	/**
	 * While true, the next notify-box change is swallowed instead of pushed. In the checked branch
	 * it is cleared after setChecked, so a listener call fired by that setChecked does not push a
	 * setting.
	 */
	private Boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addAndManageEventListener(EventCode.GC_SetReciveMessageSetting,false);

		findViewById(R.id.viewAddFromAdb).setOnClickListener(this);
		findViewById(R.id.viewAddFromOrg).setOnClickListener(this);
		findViewById(R.id.viewViewDetails).setOnClickListener(this);

		findViewById(R.id.tvCreateDiscussion).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_CreateDiscussion).setVisibility(View.VISIBLE);

		// The box is checked only when both the per-user and the global notify settings are on.
		if (ConfigManager.getInstance().isReceiveNewMessageNotify("user", mId)
				&& ConfigManager.getInstance().isReceiveNewMessageNotify("global", "")) {
			mCheckBoxNewMsg.setChecked(true);
			isFirst = false;
		} else {
			isFirst = false;
			mCheckBoxNewMsg.setChecked(false);
		}
		
		// Exactly one audio box starts checked, matching the current speaker state.
		if(VoicePlayProcessor.getInstance().isSpeakerOn()){
			mCheckBoxSpeaker.setChecked(true);
		}else{
			mCheckBoxEarphone.setChecked(true);
		}
		
		if(!ConfigManager.getInstance().isReceiveNewMessageNotify("global", "")){
			// With global notifications off, the per-user box cannot be changed.
			mCheckBoxNewMsg.setEnabled(false);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 参数介绍：activity、用户ID、用户昵称
	 */
	public static void launch(Activity activity, String id, String name) {
		Intent intent = new Intent(activity, SingleChatInfoActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		// No CLEAR_TOP flag is set here, unlike the chat launcher.
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = v.getId();
		if (viewId == R.id.viewAddFromAdb) {
			// Both add-member screens receive this peer's id and nickname.
			AddMemberFromAdbActivity.launch(this, null, mId, mName);
		} else if (viewId == R.id.viewAddFromOrg) {
			AddMemberFromOrgActivity.launch(this,null, mId, mName);
		} else if (viewId == R.id.viewViewChatRecord) {
		} else if (viewId == R.id.viewViewDetails) {
			launchUserDetails(mId);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mCheckBoxNewMsg) {
			if (!isFirst) {
				showXProgressDialog();
				// Sends the peer id, the "user" scope and the box state as the string "true" or
				// "false".
				mEventManager.pushEvent(
						EventCode.GC_SetReciveMessageSetting, mId, "user",
						mCheckBoxNewMsg.isChecked() ? "true" : "false");
			} else {
				isFirst = false;
			}
		}
		
		// Checking one audio box unchecks the other and switches the output. For example, checking
		// speaker unchecks earphone and calls setSpeakerOn(true).
		if (isChecked) {
			if (buttonView == mCheckBoxEarphone) {
				mCheckBoxSpeaker.setChecked(false);
				VoicePlayProcessor.getInstance().setSpeakerOn(false);
			}else if(buttonView == mCheckBoxSpeaker){
				mCheckBoxEarphone.setChecked(false);
				VoicePlayProcessor.getInstance().setSpeakerOn(true);
			}
		} else {
			if (buttonView == mCheckBoxEarphone) {
				if (!mCheckBoxSpeaker.isChecked()) {
					// Unchecking the only checked box checks it again with the listener detached,
					// so no callback runs again and one output always stays selected.
					mCheckBoxEarphone.setOnCheckedChangeListener(null);
					mCheckBoxEarphone.setChecked(true);
					mCheckBoxEarphone.setOnCheckedChangeListener(this);
				}
			}else if(buttonView == mCheckBoxSpeaker){
				if(!mCheckBoxEarphone.isChecked()){
					mCheckBoxSpeaker.setOnCheckedChangeListener(null);
					mCheckBoxSpeaker.setChecked(true);
					mCheckBoxSpeaker.setOnCheckedChangeListener(this);
				}
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		int eventCode = event.getEventCode();
		if (eventCode == EventCode.GC_SetReciveMessageSetting) {
			dismissXProgressDialog();
			// Success refreshes the local user's settings; failure shows a toast and closes the
			// screen.
			if (event.isSuccess()) {
				mToastManager.show(R.string.msg_notify);
				AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetReciveMessageSetting,
						GCApplication.getLocalUser());
			} else {
				mToastManager.show(R.string.msg_notifyFail);
				finish();
			}
		}
	}

	@Override
	protected int getFromType() {
		// Matches the fromType 1 that the one-to-one chat gives its messages.
		return 1;
	}
}
