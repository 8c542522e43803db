/*
 * Lets the user rename a group, starting from the current name passed in the intent. On save the
 * name is checked, and a changed name is sent as an IM_ChangeGroupInfo event with the group object
 * and the flag "1". The screen closes when an IM_ChangeGroupName event reports success and shows a
 * toast when it fails.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.utils.EmojiUtils;
import com.garbenor.utils.SystemUtils;

/*
 * 修改群名称界面
 */
public class GroupNameChangeActivity extends GCBaseActivity{
		
	private EditText mEditText;
	private String mId;
	private Group mGroup;
	private String groupName;
	
	/**
	 * Returning "" discards the inserted chunk and null keeps it; only a chunk that is exactly one
	 * space or one newline is dropped, so pasted text containing spaces still gets in.
	 */
	private InputFilter filter = new InputFilter(){
		@Override
		public CharSequence filter(CharSequence source, int start,
				int end, Spanned dest, int dstart, int dend) {
			if(source.equals(" ") || source.toString().contentEquals("\n")){
				return "";
			}
			return null;
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("id");
		mEditText = (EditText) findViewById(R.id.et);
		groupName = getIntent().getStringExtra("name");
		mEditText.setText(groupName);
		// Puts the cursor after the current name; needs the "name" extra to be non-null.
		mEditText.setSelection(groupName.length());
		mEditText.setFilters(new InputFilter[]{filter});
		// Group object from the serializable extra, passed unchanged in the change event.
		mGroup = (Group) getIntent().getSerializableExtra("group");
		addButtonInTitleRight(R.string.name_save);
		addAndManageEventListener(EventCode.IM_ChangeGroupName, true);
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}


	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba)
	{
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.chat_info_discussion_name;
	}
	
	public static void launch(Activity a, String id,String name,Group d){
		Intent i = new Intent(a,GroupNameChangeActivity.class);
		i.putExtra("id", id);
		i.putExtra("name", name);
		i.putExtra("group", d);
		a.startActivity(i);
	}

	@Override
	protected void onTitleRightButtonClicked(View v)
	{
		String name = mEditText.getText().toString();
		// Checks in order emoji, then length over 50, then empty; e.g. a 51-character plain name
		// gets the too-long toast and no request is sent.
		if (TextUtils.isEmpty(name) || name.length() > 50 || EmojiUtils.isContainsEmoji(name)) {
			if (EmojiUtils.isContainsEmoji(name)) {
				mToastManager.show("群组名称不能包含表情");
			} else if (name.length() > 50) {
				mToastManager.show("群组名称太长，请重新输入");
			} else {
				mToastManager.show("群组名称不能为空");
			}
			return;
		}
		if (SystemUtils.isNetworkAvailable(this)) {
			// Unchanged name closes the screen without a request.
			if(groupName.equals(name)){
				finish();
			}else{
				showProgressDialog();
				mEventManager.pushEvent(EventCode.IM_ChangeGroupInfo, name, mGroup, "1");
			}
        }else{
        	// No network: nothing is sent and the failure toast is shown.
        	dismissProgressDialog();
        	mToastManager.show(R.string.toast_change_name_fail);
        }
	}

	@Override
	public void onEventRunEnd(Event event)
	{
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// Closing depends on the IM_ChangeGroupName result, the only event registered in onCreate.
		if (code == EventCode.IM_ChangeGroupName) {
			if(event.isSuccess()){
				finish();
			}else{
				mToastManager.show(R.string.toast_change_name_fail);
			}
		}
		
	}
	
	
}
