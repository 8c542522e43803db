/*
 * Shows one group's name, memo, type icon and members as an avatar grid, with actions to list all
 * members, save the group to the address book or open its chat. onCreate reads the extras written
 * by launch and requests the members. onEventRunEnd fills the grid from that result and then
 * requests the group info. The save button state comes from the address book when the views are
 * set up, and the button becomes disabled after a successful save.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.GroupMemberActivity;
import com.garbenor.gocom.adapter.OrgGroupMemberAvatarAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;

import java.util.Collection;
import java.util.HashMap;

public class DetailGroupActivity extends GCBaseActivity implements
		OrgListAdapter.OnChildViewClickListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	private OrgGroupMemberAvatarAdapter mAdapter;
	
	private TextView nameTextView = null;

	private TextView descriptionTextView = null;

	private LinearLayout lookUpLinearLayout = null;

	private Button saveButton = null;

	private Button sendButton = null;

	private String mId = null;

	private String mName = null;

	private String mMemo = null;

	/**
	 * Group type string from the launch extras. It only chooses the icon shown beside the name.
	 */
	private String mGrptype = null;

	private GridView mGridView = null;

	 Collection<User> discussionMember = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		mId = it.getStringExtra("id");
		mName = it.getStringExtra("name");
		mMemo = it.getStringExtra("memo");
		mGrptype = it.getStringExtra("grptype");
		initControl();
		
		nameTextView.setText(mName);
		descriptionTextView.setText(mMemo);
		
		// A grptype of 2 picks the group avatar, and any other non-empty value picks the
		// discussion avatar. With an empty or missing type, no icon is set.
		if (!TextUtils.isEmpty(mGrptype)) {
			Drawable dGroup = getResources().getDrawable(mGrptype.equals("2")?R.drawable.avatar_group:R.drawable.avatar_discussion);
			int with = SystemUtils.dipToPixel(this, 55);
			// setCompoundDrawables draws with the drawable's own bounds, so a 55 dp square is set
			// here first.
			dGroup.setBounds(0, 0, with, with);
			nameTextView.setCompoundDrawables(dGroup, null, null, null);
		}
		

		mAdapter = new OrgGroupMemberAvatarAdapter(this, this);
		mAdapter.setIsLv1Back(true);
		mAdapter.setShowInfoBtn(true);
		mAdapter.setIsCheck(false);
		mGridView.setAdapter(mAdapter);
		mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this,mId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.detail;
		ba.mAddBackButton = true;
	}

	private void initControl() {
		nameTextView = (TextView) findViewById(R.id.group_name);
		descriptionTextView = (TextView) findViewById(R.id.group_description);
		lookUpLinearLayout = (LinearLayout) findViewById(R.id.group_lookupmember);
		saveButton = (Button) findViewById(R.id.group_save);
		sendButton = (Button) findViewById(R.id.group_send);
		mGridView  = (GridView) findViewById(R.id.gridview_avatar);
		mGridView.setOnItemClickListener(this);

		 // Runs after saveButton is assigned above. It reads mId, which onCreate sets before
		 // calling initControl.
		 setSaveButton();

		lookUpLinearLayout.setOnClickListener(this);
		sendButton.setOnClickListener(this);

	}

	public static void launch(Activity activity, HashMap<String, String> values) {

		Intent it = new Intent(activity, DetailGroupActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("id", values.get("id"));
		it.putExtra("name", values.get("name"));
		it.putExtra("grptype", values.get("grptype"));
		it.putExtra("memo", values.get("memo"));
		activity.startActivity(it);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		int code = event.getEventCode();
		
		if (code == EventCode.GC_AddAddressBooks) {
			 if (event.isSuccess()) {
				 mToastManager.show(R.string.save_success);
				 buttonEnabled(false);
			 } else {
				 mToastManager.show(R.string.save_fail);
			 }
			 dismissProgressDialog();
		
		} else if (code == EventCode.IM_GetGroupMembersForDetail) {
		    dismissXProgressDialog();
			if (event.isSuccess()) {
				// The members arrive as User objects and replace the grid contents. The group info
				// request is sent only after a successful member fetch.
				discussionMember = (Collection<User>) event
						.getReturnParamAtIndex(0);
				upDateList(discussionMember);
				mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
			}else{
				mToastManager.show(R.string.toast_get_member_fail);
			}
			
		}
	}

	private void upDateList(Collection<User> members) {
		mAdapter.replaceAll(members);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The member list screen receives this group's id and name.
		if (id == lookUpLinearLayout.getId()) {
			GroupMemberActivity.launch(DetailGroupActivity.this, mId, mName);

		}

		else if (id == saveButton.getId()) {
			mEventManager.pushEventEx(EventCode.GC_AddAddressBooks, this, mId, Group.class.getName());
			showProgressDialog();
		} else if (id == sendButton.getId()) {
			
			// Opens the chat directly with this group's id and name; unlike the department screen,
			// no group is created.
			GroupChatActivity.launch(this, mId, mName);
		}
	}

	private void setSaveButton() {
		if (!isInAddressBooks(mId)) {
			buttonEnabled(true);
		} else {
			buttonEnabled(false);
		}
	}

	/**
	 * Enabled shows the save text on a blue background and attaches the click listener. Disabled
	 * shows the saved text in gray, as after a successful GC_AddAddressBooks.
	 */
	private void buttonEnabled(boolean enabled) {
		if (enabled) {
			saveButton.setEnabled(true);
			saveButton.setText(R.string.detail_group_save);
			saveButton.setBackgroundResource(R.drawable.btn_blue);
			saveButton.setTextColor(Color.WHITE);
			saveButton.setOnClickListener(this);
		} else {
			saveButton.setEnabled(false);
			saveButton.setText(R.string.detail_group_saved);
			saveButton.setBackgroundResource(R.drawable.btn_disabled);
			saveButton.setTextColor(getResources().getColor(R.color.gray));
			
		}
	}

	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,
			int viewId, View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		// Only User items open details; the grid holds the members from
		// IM_GetGroupMembersForDetail.
		if (item != null && item instanceof User) {
			User u = (User) item;
			handleUserItemClick(u.getId(),u.getName());
			
		}
	}
	
	 /**
	  * Checks the group id together with the Group class name, the same type key that is sent with
	  * GC_AddAddressBooks.
	  */
	 private boolean isInAddressBooks(String id) {
	 return GCApplication.isInAddressBooks(id, Group.class.getName());
	 }
}
