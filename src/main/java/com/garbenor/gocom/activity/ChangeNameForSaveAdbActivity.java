/*
 * Saves a discussion to the address book after giving it a name. When the text is non-empty, the
 * title-bar save button shows a progress dialog and pushes IM_ChangeGroupName with the id and the
 * name. If that succeeds, the screen chains GC_AddAddressBooks for the same id with the Discussion
 * class name. Only the end of that second event dismisses the dialog and, on success, finishes the
 * screen. A failure at either step dismisses the dialog and shows the disconnect toast.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Discussion;

public class ChangeNameForSaveAdbActivity extends GCBaseActivity {

	private EditText mEditText;
	/**
	 * The discussion id from the "id" extra; it is used by both chained events.
	 */
	private String mId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addButtonInTitleRight(R.string.save);
		mId = getIntent().getStringExtra("id");
		mEditText = (EditText)findViewById(R.id.et);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.save_to_adb;
	}

	public static void launch(Activity activity,String id){
		Intent intent = new Intent(activity,ChangeNameForSaveAdbActivity.class);
		intent.putExtra("id", id);
		activity.startActivity(intent);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if(eventCode == EventCode.IM_ChangeGroupName){
			if(event.isSuccess()){
				// The dialog stays open across this chained request and is dismissed only when
				// GC_AddAddressBooks ends.
				mEventManager.pushEventEx(EventCode.GC_AddAddressBooks, this,mId,Discussion.class.getName());
			}else{
				dismissProgressDialog();
				mToastManager.show(R.string.toast_disconnect);
			}
		}else if(eventCode == EventCode.GC_AddAddressBooks){
			dismissProgressDialog();
			if(event.isSuccess()){
				mToastManager.show(R.string.save_success);
				ChangeNameForSaveAdbActivity.this.finish();
			}else{
				mToastManager.show(R.string.toast_disconnect);
			}
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View view) {
		super.onTitleRightButtonClicked(view);
		String name = mEditText.getText().toString();
		// An empty name does nothing: no dialog, no toast and no event.
		if(!TextUtils.isEmpty(name)){
			showProgressDialog();
			mEventManager.pushEventEx(EventCode.IM_ChangeGroupName, this,mId,name);
		}
	}
	
}
