/*
 * Provides the shared chat-info screen that concrete subclasses complete with getFromType and,
 * optionally, an address-book type. It reads the id, name and display flag from the launching
 * intent and wires the history and clear rows. It also wires the three checkboxes and an optional
 * save button. Clearing asks for confirmation and then pushes DB_DeleteMessage. Saving pushes
 * GC_AddAddressBooks, and its result locks the button once membership is confirmed.
 */
package com.garbenor.gocom.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Discussion;

public abstract class ChatInfoActivity extends GCBaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,DialogInterface.OnClickListener{

	protected LinearLayout mViewNotify;
	protected CheckBox mCheckBoxNewMsg;
	protected CheckBox mCheckBoxEarphone;
	protected CheckBox mCheckBoxSpeaker;
	protected Button mButtonSave;
	
	/**
	 * Id of the clear-history confirmation dialog, generated on first click; 0 means not created
	 * yet.
	 */
	protected int mDialogIdClearMessage;
	
	protected String mId;
	protected String mName;
	protected boolean mDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		// Defaults to true when the intent carries no display extra.
		mDisplay=getIntent().getBooleanExtra("display", true);
		findViewById(R.id.viewViewChatRecord).setOnClickListener(this);
		findViewById(R.id.viewClearChatRecord).setOnClickListener(this);

		mCheckBoxEarphone = (CheckBox) findViewById(R.id.cbEarphone);
		mCheckBoxSpeaker = (CheckBox) findViewById(R.id.cbSpeaker);
		mCheckBoxNewMsg = (CheckBox) findViewById(R.id.cbReciveNewMsg);
		mViewNotify = (LinearLayout)findViewById(R.id.viewNotify);
		mCheckBoxEarphone.setOnCheckedChangeListener(this);
		mCheckBoxSpeaker.setOnCheckedChangeListener(this);
		mCheckBoxNewMsg.setOnCheckedChangeListener(this);
		
		mButtonSave = (Button)findViewById(R.id.btnSave);
		// The save button is optional in the layout. Its starting state comes from whether mId is
		// already in the address books under the type name.
		if(mButtonSave != null){
			mButtonSave.setOnClickListener(this);
			if(GCApplication.isInAddressBooks(mId, getAddressBooksTypeClassName())){
				mButtonSave.setEnabled(false);
				mButtonSave.setText(R.string.saved_adb);
			}else{
				mButtonSave.setEnabled(true);
				mButtonSave.setText(R.string.save_to_adb);
			}
		}
		addAndManageEventListener(EventCode.DB_DeleteMessage, true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton=true;
		ba.mTitleTextStringId=R.string.chat_info;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewClearChatRecord:{
			if(mDialogIdClearMessage == 0){
				mDialogIdClearMessage = generateDialogId();
				
			}
			showDialog(mDialogIdClearMessage);
		}
			break;
		case R.id.viewViewChatRecord: {
			// History is opened with this chat's id, the subclass's from type and an empty string
			// as the last argument.
			HistoryChatRecordActivity.launch(this, mId, getFromType(),
					"");
		}
			break;
		case R.id.btnSave:
			onSaveButtonClick(v);
			break;
		}

	}

	protected void onSaveButtonClick(View v){
		showProgressDialog();
		// The result arrives in onEventRunEnd, which updates the button or shows a failure toast.
		mEventManager.pushEvent(EventCode.GC_AddAddressBooks, mId, getAddressBooksTypeClassName());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the clear-history id is built here; every other id goes to the superclass.
		if(id == mDialogIdClearMessage){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chat_info_clear_chat_record)
				.setMessage(R.string.chat_info_is_clear_message)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, this);
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button deletes; cancel just closes the dialog.
		if(which == DialogInterface.BUTTON_POSITIVE){
			showProgressDialog();
			mEventManager.pushEvent(EventCode.DB_DeleteMessage, mId,null,"chatinfo");
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		
		int code = event.getEventCode();
		
		if(code == EventCode.GC_AddAddressBooks){
			if(event.isSuccess()){
				// On success, membership is checked again instead of trusting the event, and the
				// button is locked only if the entry is really present.
				if(GCApplication.isInAddressBooks(mId, getAddressBooksTypeClassName())){
					if(mButtonSave != null){
						mButtonSave.setEnabled(false);
						mButtonSave.setText(R.string.saved_adb);
					}
					
				}
			}else{
				mToastManager.show(R.string.save_fail);
			}
		}
	}
	
	protected String getAddressBooksTypeClassName(){
		// This default type name is used both for the membership check and for the add request, so
		// overriding it changes both together.
		return Discussion.class.getName();
	}
	
	protected abstract int getFromType();
}
