/*
 * A chat info screen reused for starting a discussion, which inherits ChatInfoActivity's handling
 * of the chat id passed as the "id" extra, read as mId. It adds rows for adding members from the
 * address book and, for users whose local id lacks "@guest", from the organisation. getFromType
 * reports 1 to the parent class. onCheckedChanged is overridden with an empty body, so toggle
 * switches on this screen do nothing.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.AddMemberFromAdbActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromOrgActivity;
import com.garbenor.gocom.activity.message_center.ChatInfoActivity;

public class CreateGroupFromActivity extends ChatInfoActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAndManageEventListener(EventCode.GC_SetReciveMessageSetting, false);
		
		findViewById(R.id.viewAddFromAdb).setOnClickListener(this);
		// Guest users never get the organisation row made visible or clickable here.
		if(!GCApplication.getLocalUser().contains("@guest")){
			findViewById(R.id.viewAddFromOrg).setVisibility(View.VISIBLE);
			findViewById(R.id.viewAddFromOrg).setOnClickListener(this);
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
		ba.mTitleTextStringId = R.string.chat_info_create_discussion;
	}
	
	public static void launch(Activity activity, String id){
		Intent intent = new Intent(activity, CreateGroupFromActivity.class);
		intent.putExtra("id", id);
		activity.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		
		if(id == R.id.viewAddFromAdb){
			// Both screens receive this chat's mId and the value 2; the address book screen also
			// gets "filterGroup".
			AddMemberFromAdbActivity.launch(this, null, mId, null, 2, "filterGroup");
		}else if(id == R.id.viewAddFromOrg){
			AddMemberFromOrgActivity.launch(this, null, mId, null, 2);
		}
	}
	
	@Override
	protected int getFromType() {
		return 1;
	}

	/**
	 * Left empty so the inherited checked-change handling does not run on this screen.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
}
