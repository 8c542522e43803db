/*
 * Lets the user rename a group. `launch` passes an id, the current name and a serialized `Group`
 * as extras, and `onCreate` fills the text field with that name and adds a save button to the
 * title bar. Saving a non-empty name shows a progress dialog and pushes an event carrying the
 * name, the group and "1". `onEventRunEnd` then closes the screen when an `IM_ChangeGroupName`
 * event succeeds and shows a failure toast when it fails.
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
import com.garbenor.gocom.improtocol.Group;

public class GroupNameChangeActivity extends GCBaseActivity{

	private String mId;
	private EditText mEditText;
	private Group mGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		mEditText = (EditText) findViewById(R.id.et);
		mEditText.setText(getIntent().getStringExtra("name"));
		mGroup = (Group) getIntent().getSerializableExtra("group");
		addButtonInTitleRight(R.string.name_save);
		// Registers this screen for `IM_ChangeGroupName`, which is the only event code that
		// `onEventRunEnd` reacts to.
		addAndManageEventListener(EventCode.IM_ChangeGroupName, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.chat_info_discussion_name;
	}
	
	/**
	 * The extra keys must match the ones `onCreate` reads; the group is read back with
	 * `getSerializableExtra` and cast, so it travels as a `Serializable`.
	 */
	public static void launch(Activity activity,String id,String name,Group group){
		Intent intent = new Intent(activity,GroupNameChangeActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("group", group);
		activity.startActivity(intent);
	}

	@Override
	protected void onTitleRightButtonClicked(View view) {
		final String name = mEditText.getText().toString();
		// An empty field is ignored: no dialog is shown and no event is pushed.
		if(!TextUtils.isEmpty(name)){
			showProgressDialog();
			mEventManager.pushEvent(EventCode.IM_ChangeGroupInfo, name, mGroup, "1");
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_ChangeGroupName){
			if(event.isSuccess()){
				finish();
			}else{
				mToastManager.show(R.string.toast_change_name_fail);
			}
		}
	}
}
