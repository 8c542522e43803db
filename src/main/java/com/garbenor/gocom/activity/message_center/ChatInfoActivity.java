/*
 * Base screen for chat info pages. It reads the chat id and name from the intent and wires the
 * clear-record row, the address-book switch and the search-by-date row, each only when the layout
 * contains it. Clearing asks for confirmation first. On confirmation it marks unread messages as
 * read, deletes the chat's messages and any draft, then pushes events to clear the editor draft
 * and hide the unread mark. Subclasses supply getFromType and may override
 * getAddressBooksTypeClassName, which picks the address book the switch checks; results of adding
 * to or removing from the address book are shown as toasts.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.view.SlideSwitch;

public abstract class ChatInfoActivity extends GCBaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
,DialogInterface.OnClickListener{
	protected View clearRecord;
	protected CheckBox mCheckBoxNewMsg;
    protected CheckBox mCheckBoxTopRecent;
    protected CheckBox mCheckBoxSpeaker;
    protected CheckBox mCheckBoxEarphone;
    protected SlideSwitch mSlideSwitchViewSaveOrCancel;
    /**
     * Both dialog ids start at 0, which onClick treats as "not generated yet".
     */
    protected int mDialogIdClearMessage;
    protected int mDialogIdCheckMember;
	protected String mName;
	protected String mId;
	protected LinearLayout etSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		mName= getIntent().getStringExtra("name");
		
		clearRecord = findViewById(R.id.viewClearChatRecord);
		// Subclass layouts may leave out any of these views, so each one is null-checked before
		// use.
		if(null!=clearRecord){
		clearRecord.setOnClickListener(this);
		}
		mSlideSwitchViewSaveOrCancel=(SlideSwitch) findViewById(R.id.mSlideSwitchViewSaveOrCancel);
		if(null!=mSlideSwitchViewSaveOrCancel){
			// The switch starts checked only if mId is already in the address book of the type
			// returned by getAddressBooksTypeClassName, which is Discussion by default.
			if(GCApplication.isInAddressBooks(mId, getAddressBooksTypeClassName())){
				mSlideSwitchViewSaveOrCancel.setChecked(true);
	    	}else{
	    		mSlideSwitchViewSaveOrCancel.setChecked(false);
	    	}
		
		}
		addAndManageEventListener(EventCode.DB_DeleteMessage,true);
		etSearch = (LinearLayout) findViewById(R.id.search_bydate);
		if(null!=etSearch){
			etSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				
				// Opens the date search for the same chat id and name.
				SearchByDateActivity.launch(ChatInfoActivity.this,mId,mName);
	     	  }
	       });
		}
		
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.chat_info;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.viewClearChatRecord){
			// The dialog id is generated once, on first use, and then reused, so later clicks show
			// the same dialog id.
			if(mDialogIdClearMessage==0){
				mDialogIdClearMessage = generateDialogId();
			}
			showDialog(mDialogIdClearMessage);
		}
	}


    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	// Both ids build the same clear-record confirmation, with this activity listening to both
    	// buttons.
    	if(id == mDialogIdClearMessage){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_info_clear_chat_record)
			.setMessage(R.string.chat_info_is_clear_message)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this);
			dialog = builder.create();
    	}else if(id == mDialogIdCheckMember){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_info_clear_chat_record)
			.setMessage(R.string.chat_info_is_clear_message)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this);
			dialog = builder.create();
    	}else
    		dialog = super.onCreateDialog(id);
		return dialog;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts, and either dialog leads here; cancel just closes the
		// dialog.
		if(which == DialogInterface.BUTTON_POSITIVE){
			showProgressDialog();
			final RecentChat chat = RecentChatManager.getInstance().getRecentChat(mId);
			if(chat!=null&&chat.getUnreadMessageCount()>0){
				// When unread messages exist, the unread count is updated with runEvent, not
				// pushEvent, before the delete is pushed.
				mEventManager.runEvent(EventCode.DB_ReadMsgUnreadCountId,mId,chat.getUnreadMessageCount(),"msg");
			}	
			mEventManager.pushEvent(EventCode.DB_DeleteMessage,mId,null,"chatinfo");
			if(chat!=null){
				// A non-empty draft is cleared in memory first. Then the stored draft is deleted
				// and the recent chat is saved with the "draft" tag, so the list no longer shows
				// it.
				if(!TextUtils.isEmpty(chat.getDraftText())){
					chat.setDraftText("");
					mEventManager.pushEvent(EventCode.DB_DeleteMessage, mId,"draftid",null,"false");
					//更新最近对话草稿
					mEventManager.pushEvent(EventCode.DB_SaveRecentChat, chat,"draft");
				}
			}
			mEventManager.pushEvent(EventCode.CLEAR_EDITE_DRAFT);
			mEventManager.pushEvent(EventCode.UNREADMARKGONE);
		}
	}
	/**
	 * Names the address-book type used for the switch and for the save-success check; subclasses
	 * may override it.
	 */
	protected String getAddressBooksTypeClassName(){
    	return Discussion.class.getName();
    }
	protected abstract int getFromType();

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.GC_AddAddressBooks){
			if(event.isSuccess()){
				// On success, save_success is shown only if the id is now in the address book, and
				// saved_adb is shown on every success.
				if(GCApplication.isInAddressBooks(mId, getAddressBooksTypeClassName())){
				mToastManager.show(R.string.save_success);
				}
				mToastManager.show(R.string.saved_adb);
		    	}else{
			     mToastManager.show(R.string.save_fail);
		    	}
		}else if(eventCode==EventCode.GC_DeleteAddressBooks){
			if(event.isSuccess()){
				mToastManager.show(R.string.cancelsave_success);
			}else{
				mToastManager.show(R.string.cancelsave_fail);
			}
		}
		
	}

}
