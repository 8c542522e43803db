/*
 * Shows one department's name, memo and user members as an avatar grid, with buttons to save the
 * department to the address book or start a group chat with its users. onCreate reads the extras
 * written by launch, prepares the views and requests the organization data. onEventRunEnd keeps
 * the full returned list in departs and shows only its users. createGroup later builds its member
 * ids from that same departs list, and the flag field ties an IM_CreateGroup result to a request
 * started from this screen.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.garbenor.gocom.adapter.OrgDepartmembeAvatarAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.Departmember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DetailDepartmentActivity extends GCBaseActivity implements
		OrgListAdapter.OnChildViewClickListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	private OrgDepartmembeAvatarAdapter mAdapter;

	private TextView nameTextView = null;

	private TextView descriptionTextView = null;

	private LinearLayout lookupMemberLinearLayout = null;

	private Button saveButton = null;

	private Button sendButton = null;

	private String mId = null;

	private String mName = null;

	private String mMemo = null;

	private String mDomain = null;

	private GridView mGridView = null;

	Collection<Departmember> departmember = null;
	
	/**
	 * Set when the send button starts a group creation, and cleared when createGroup finds no
	 * users or when the result arrives. onEventRunEnd ignores IM_CreateGroup events while it is
	 * false.
	 */
	private Boolean flag = false;
	
	/**
	 * Full list from the last matching GC_GetORG result, sub-departments included. It stays null
	 * until that result arrives.
	 */
	List<Departmember> departs = null;
	Departmember dm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		mId = it.getStringExtra("id");
		mName = it.getStringExtra("name");
		mMemo = it.getStringExtra("memo");
		mDomain = it.getStringExtra("domain");

		// The entry passed by launch under the key depart. It goes with mId into the GC_GetORG
		// request.
		dm = (Departmember) it.getSerializableExtra("depart");
		
		// initControl must run first, because it assigns the text views used on the next two lines
		// and sets the save button state from the address book.
		initControl();
		descriptionTextView.setText(mMemo);
		nameTextView.setText(mName);

		mAdapter = new OrgDepartmembeAvatarAdapter(this, this);
		mAdapter.setIsLv1Back(true);
		mAdapter.setShowInfoBtn(true);
		mAdapter.setIsCheck(false);
		mGridView.setAdapter(mAdapter);

		showProgressDialog();
		mEventManager.pushEventEx(EventCode.GC_GetORG, this, mId, dm);

		// Registers this screen for IM_CreateGroup events, which createGroup pushes without
		// passing this activity as a listener.
		addAndManageEventListener(EventCode.IM_CreateGroup, true);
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
		nameTextView = (TextView) findViewById(R.id.detaildepartment_name);
		descriptionTextView = (TextView) findViewById(R.id.detaildepartment_description);
		lookupMemberLinearLayout = (LinearLayout) findViewById(R.id.detaildepartment_lookupmember);
		saveButton = (Button) findViewById(R.id.detaildepartment_save);
		sendButton = (Button) findViewById(R.id.detaildepartment_send);
		mGridView = (GridView) findViewById(R.id.gridview_avatar);
		mGridView.setOnItemClickListener(this);

		lookupMemberLinearLayout.setOnClickListener(this);
		setSaveButton();
		sendButton.setOnClickListener(this);

	}

	// 保存按钮加入通讯录，发送按钮为部门成员创建多人会话
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == saveButton.getId()) {
			mEventManager.pushEventEx(EventCode.GC_AddAddressBooks, this, mId,
					Departmember.class.getName());
			showProgressDialog();
		} else if (id == sendButton.getId()) {

			flag = true;

			createGroup();
		 
		}
	}

	/**
	 * Collects the id and name of every user in departs. For example, departs holding users A and
	 * B and one sub-department gives uids A and B, and the local user is appended if absent,
	 * giving three members. With no users, including when departs is still null, it resets flag
	 * and shows a toast instead of pushing a request. The group name is the department name
	 * followed by the discussions string.
	 */
	public void createGroup() {
			List<String> uids = new ArrayList<String>();
			HashMap<String, String> mapIdToName = new HashMap<String, String>();

			if (departs != null) {
				for (Departmember dm : departs) {
					if (dm.isUser()) {
						uids.add(dm.getId());
						mapIdToName.put(dm.getId(), dm.getName());
					}
				}
			}

			if (uids.size() > 0) {
				showProgressDialog();
				if (!uids.contains(GCApplication.getLocalUser())) {
					String localUserId = GCApplication.getLocalUser();
					uids.add(localUserId);
					mapIdToName.put(localUserId, GCUserBaseInfoProvider.getInstance().loadUserName(localUserId));
				}

				mEventManager.pushEvent(EventCode.IM_CreateGroup, mName + getString(R.string.discussions), uids, mapIdToName);
			} else {
				flag = false;
				mToastManager.show(R.string.detail_departmember_toast_no_user);
			}
	}

	public static void launch(Activity activity, HashMap<String, String> values, Departmember dm) {

		Intent it = new Intent(activity, DetailDepartmentActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("id", values.get("id"));
		it.putExtra("name", values.get("name"));
		it.putExtra("memo", values.get("memo"));
		it.putExtra("depart", dm);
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
		} else if (code == EventCode.GC_GetORG) {
			dismissProgressDialog();
			if (event.isSuccess()) {

				String id = (String) event.getParamAtIndex(0);

				// Results for another department id are ignored, so only this department's data is
				// stored and shown.
				if (mId.equals(id)) {
					departs = (List<Departmember>) event
							.getReturnParamAtIndex(0);
					// departs keeps every entry for createGroup, while this copy has its non-user
					// entries removed before it replaces the grid contents.
					List<Departmember> memberstTempOld = new ArrayList<Departmember>();
					memberstTempOld.addAll(departs);
					List<Departmember> membersDel = new ArrayList<Departmember>();
					for (Departmember departmember : memberstTempOld) {
						if (!departmember.isUser()) {
							membersDel.add(departmember);
						}
					}
					memberstTempOld.removeAll(membersDel);
					upDateList(memberstTempOld);
				}
			}
			 
		}else if (code == EventCode.IM_CreateGroup && flag) {
			flag = false;
			dismissProgressDialog();
			if (event.isSuccess()) {
				// The new group's id comes from the result, and its name comes from the first
				// request parameter, which is the name createGroup built.
				String id = (String) event.getReturnParamAtIndex(0);
				String name = (String) event.getParamAtIndex(0);
				GroupChatActivity.launch(this, id, name);
			}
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
	 * The disabled state shows the saved text in gray. The click listener is attached only in the
	 * enabled branch, and disabling does not remove it.
	 */
	private void buttonEnabled(boolean enabled) {
		if (enabled) {
			saveButton.setEnabled(true);
			saveButton.setText(R.string.detail_department_save);
			saveButton.setBackgroundResource(R.drawable.selector_btn_save_adb);
			saveButton.setTextColor(Color.WHITE);
			saveButton.setOnClickListener(this);
		} else {
			saveButton.setEnabled(false);
			saveButton.setText(R.string.detail_department_saved);
			saveButton.setBackgroundResource(R.drawable.btn_disabled);
			saveButton.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	private boolean isInAddressBooks(String id) {
		return GCApplication
				.isInAddressBooks(id, Departmember.class.getName());
	}

	private void upDateList(Collection<Departmember> members) {

		mAdapter.replaceAll(members);
	}

	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,
			int viewId, View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null && item instanceof Departmember) {
			Departmember u = (Departmember) item;
			// Every grid entry reaches here as a user, because the GC_GetORG handler removes
			// non-users before filling the adapter.
			handleUserItemClick(u.getId(),u.getName());
		}
	}
}
