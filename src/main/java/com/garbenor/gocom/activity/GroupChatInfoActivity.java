/*
 * Shows and edits the settings of one group chat: its name, members, new-message notification,
 * speaker or earpiece playback, and the exit and dismiss actions. onCreate wires the views,
 * restores the checkboxes from ConfigManager and VoicePlayProcessor, registers for event codes and
 * requests IM_GetGroupInfo. onEventRunEnd handles every reply, and mGroup stays null until that
 * request succeeds. Exit and dismiss share one confirmation flow: flag records which button was
 * pressed, so that when GC_DeleteAddressBooks succeeds the matching IM_ExitGroup or
 * IM_DismissGroup is pushed next.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;

public class GroupChatInfoActivity extends ChatInfoActivity{
	
	private TextView mTextViewName;
	
	/**
	 * Dialog ids are generated lazily on the first click, and 0 means not yet generated;
	 * onCreateDialog compares against these to choose which dialog to build.
	 */
	private int mDialogIdExit;
	private int mDialogIdDismiss;
	private Group mGroup;
	
	
	/**
	 * In the checked branch of onCreate, setChecked(true) runs while this is still true, so if a
	 * listener is already attached its first callback only clears the flag and does not push
	 * GC_SetReciveMessageSetting.
	 */
	private Boolean isFirst=true;
	
	/**
	 * 0 means the exit button was pressed and 1 the dismiss button; the GC_DeleteAddressBooks
	 * reply reads it to pick the follow-up event.
	 */
	private int flag=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.viewViewMembers).setOnClickListener(this);
		findViewById(R.id.viewAddFromAdb).setOnClickListener(this);
		findViewById(R.id.viewAddFromOrg).setOnClickListener(this);
		findViewById(R.id.viewName).setOnClickListener(this);
		findViewById(R.id.btnDelete).setOnClickListener(this);
		findViewById(R.id.btnDismissgroup).setOnClickListener(this);
		mTextViewName = (TextView)findViewById(R.id.tvName);
		mTextViewName.setText(getIntent().getStringExtra("name"));

		// The box is checked only when both the per-group and the global setting are on; with
		// global "true" but group "false" it starts unchecked.
		if(ConfigManager.getInstance().isReceiveNewMessageNotify("group", mId)&&
				ConfigManager.getInstance().isReceiveNewMessageNotify("global", "")){
			mCheckBoxNewMsg.setChecked(true);
			isFirst=false;
		}else{
			isFirst=false;
			mCheckBoxNewMsg.setChecked(false);
		}
		// Exactly one of the two playback boxes starts checked, matching the processor's current
		// output.
		if(VoicePlayProcessor.getInstance().isSpeakerOn()){
			mCheckBoxSpeaker.setChecked(true);
		}else{
			mCheckBoxEarphone.setChecked(true);
		}
		// When global notifications are off, the per-group box is disabled, so the user can't turn
		// on a setting that would have no effect.
		if(!ConfigManager.getInstance().isReceiveNewMessageNotify("global", "")){
			mCheckBoxNewMsg.setEnabled(false);
		}
		
		addAndManageEventListener(EventCode.GC_AddAddressBooks, true);
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
		addAndManageEventListener(EventCode.IM_AddGroupMember);
		addAndManageEventListener(EventCode.GC_DeleteAddressBooks, true);
		addAndManageEventListener(EventCode.IM_ExitGroup, true);
		addAndManageEventListener(EventCode.IM_DismissGroup, true);
		addAndManageEventListener(EventCode.GC_SetReciveMessageSetting,false);
		
		// The indicator stays up until the IM_GetGroupInfo branch of onEventRunEnd dismisses it,
		// on success or failure.
		showXProgressDialog();
		mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
		
		// The title shows the name from the intent until the group info arrives and replaces it.
		mTextViewTitle.setText(mTextViewName.getText());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The "name" extra is shown at once in tvName and the title, before the group info is loaded.
	 */
	public static void launch(Activity activity,String id,String name){
		Intent intent = new Intent(activity, GroupChatInfoActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		activity.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if(id ==R.id.viewViewMembers){
			GroupMemberActivity.launch(this, mId);
		}else if(id ==R.id.viewName){
			GroupNameChangeActivity.launch(this, mId, mTextViewName.getText().toString(),mGroup);
		}else if(id ==R.id.viewAddFromAdb){
			AddMemberFromAdbActivity.launch(this, mId, null, null);
		}else if(id ==R.id.viewAddFromOrg){
			AddMemberFromOrgActivity.launch(this, mId, null, null);
		}else if(id ==R.id.btnDelete){
			// flag must be set before the dialog shows, because the address-book branch of the
			// confirm listener relies on it when its reply arrives.
			flag=0;
			if(mDialogIdExit == 0)
			{
				mDialogIdExit = generateDialogId();
			}
			showDialog(mDialogIdExit);
		}else if(id ==R.id.btnDismissgroup){
			flag=1;
			if(mDialogIdDismiss == 0)
			{
				mDialogIdDismiss = generateDialogId();
			}
			showDialog(mDialogIdDismiss);
		}
	}
	
	@Override
	protected void onSaveButtonClick(View v) {
		// Until group info has loaded there is nothing to save, so a click retries the fetch, but
		// only when no fetch indicator is already showing, which stops duplicate requests.
		if(mGroup == null){
			if(mIsXProgressDialogShowing == false)
			{
				showXProgressDialog();
				mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
			}
		}else{
			super.onSaveButtonClick(v);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//是否接受新消息
		if(buttonView==mCheckBoxNewMsg ){
			// The setting is sent as the string "true" or "false", together with mId and the scope
			// "group".
			if(!isFirst){
				showXProgressDialog();
				mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting,mId,"group",(isChecked?"true":"false"));
			}else{
				isFirst=false;
			}
		}
		// The speaker and earpiece boxes behave like radio buttons. Checking one unchecks the
		// other and sets the processor's output. Unchecking the only checked one re-checks it with
		// the listener detached, so this handler does not run again.
		if(isChecked){
			if(buttonView==mCheckBoxEarphone ){
				mCheckBoxSpeaker.setChecked(false);
				VoicePlayProcessor.getInstance().setSpeakerOn(false);
			}else if(buttonView==mCheckBoxSpeaker){
				mCheckBoxEarphone.setChecked(false);
				VoicePlayProcessor.getInstance().setSpeakerOn(true);
			}
		}else{
			if(buttonView==mCheckBoxEarphone ){
				if(!mCheckBoxSpeaker.isChecked()){
					mCheckBoxEarphone.setOnCheckedChangeListener(null);
					mCheckBoxEarphone.setChecked(true);
					mCheckBoxEarphone.setOnCheckedChangeListener(this);
				}
			}else if(buttonView==mCheckBoxSpeaker){
				if(!mCheckBoxEarphone.isChecked()){
					mCheckBoxSpeaker.setOnCheckedChangeListener(null);
					mCheckBoxSpeaker.setChecked(true);
					mCheckBoxSpeaker.setOnCheckedChangeListener(this);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == mDialogIdExit)
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE)
					{
						// An enabled save button leads straight to the exit request. Otherwise the
						// chat is first removed from the address books, and the
						// GC_DeleteAddressBooks reply then pushes the exit.
						if(mButtonSave.isEnabled()){
							showProgressDialog();
							mEventManager.pushEvent(EventCode.IM_ExitGroup,mId);
						}else{
							//addressBooks delete
							showProgressDialog();
							mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks, mId,Discussion.class.getName());
						}
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_info_gruop_exit).setMessage(R.string.chat_info_is_exit).setPositiveButton(
					R.string.ok, listener).setNegativeButton(R.string.cancel, listener);
			dialog = builder.create();
		}else if(id == mDialogIdDismiss)
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE)
					{
						// Same two paths as the exit dialog, but the follow-up pushed after the
						// address-book removal is IM_DismissGroup, chosen through flag 1.
						if(mButtonSave.isEnabled()){
							showProgressDialog();
							mEventManager.pushEvent(EventCode.IM_DismissGroup,mId);
						}else{
							//addressBooks delete
							showProgressDialog();
							mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks, mId,Discussion.class.getName());
						}
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_info_group_dismissgroup).setMessage(R.string.chat_info_is_dismisgroup).setPositiveButton(
					R.string.ok, listener).setNegativeButton(R.string.cancel, listener);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_GetGroupInfo)
		{
			dismissXProgressDialog();
			if(event.isSuccess())
			{
				Group d = (Group)event.getReturnParamAtIndex(0);
				mTextViewTitle.setText(getString(R.string.chat_info)+"("+d.getTotalCount()+getString(R.string.people)+")");
				mTextViewName.setText(d.getName());
				mTextViewTitle.setText(d.getName());
				// Caching the group lets onSaveButtonClick pass to the parent; the dismiss button
				// is shown only when the group reports the user as its manager.
				mGroup=d;
				if(d.isManager()){
					findViewById(R.id.btnDismissgroup).setVisibility(View.VISIBLE);
				}
			}
		}else if(code == EventCode.IM_ChangeGroupName)
		{
			if(event.isSuccess())
			{
				String id = (String)event.getParamAtIndex(0);
				// Rename events for other groups reach this handler too, so only those whose first
				// parameter equals mId update the screen.
				if(mId.equals(id))
				{
					String name = (String)event.getParamAtIndex(1);
					TextView tvName = (TextView)findViewById(R.id.tvName);
					tvName.setText(name);
					mTextViewTitle.setText(name);
				}
			}
		}else if(code == EventCode.IM_AddGroupMember)
		{
			if(event.isSuccess())
			{
				String id = (String)event.getParamAtIndex(0);
				if(mId.equals(id))
				{
					// A member added to this group triggers a fresh info request so the shown
					// group data is updated; no indicator is shown for it.
					mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
				}
			}
		}else if(code == EventCode.GC_DeleteAddressBooks)
		{
			if(event.isSuccess()){
				// The save button is re-enabled with the save_to_adb label, because the chat is no
				// longer in the address books.
				if(flag==0){
					mButtonSave.setEnabled(true);
					mButtonSave.setText(R.string.save_to_adb);
					//删除成功
					showProgressDialog();
					mEventManager.pushEvent(EventCode.IM_ExitGroup,mId);
				}else if(flag==1){
					mButtonSave.setEnabled(true);
					mButtonSave.setText(R.string.save_to_adb);
					//解散群组删除
					showProgressDialog();
					mEventManager.pushEvent(EventCode.IM_DismissGroup,mId);
				}
			}else{
				mToastManager.show(R.string.toast_delete_fail);
			}
		}else if(code == EventCode.IM_ExitGroup)
		{
			if(event.isSuccess())
			{
				finish();
			}else{
				mToastManager.show(R.string.toast_exit_fail);
			}
		
		}else if(code == EventCode.IM_DismissGroup)
		{
			if(event.isSuccess())
			{
				finish();
			}else{
				dismissProgressDialog();
				mToastManager.show(R.string.toast_dismis_fail);
			}
		}else if(code == EventCode.GC_SetReciveMessageSetting)
		{
			// If the notification setting fails to save, the screen shows a toast and closes
			// instead of leaving the checkbox in a state the server rejected.
			dismissXProgressDialog();
			if(event.isSuccess())
			{
				mToastManager.show(R.string.msg_notify);
				AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetReciveMessageSetting, GCApplication.getLocalUser());
			}else{
				mToastManager.show(R.string.msg_notifyFail);
				finish();
			}
		}
		// This runs for every event code that reaches the handler, including codes not matched
		// above.
		dismissProgressDialog();
	}

	@Override
	protected int getFromType() {
		return 2;
	}
	

	
}
