/*
 * Shows the members of one department in a list. onCreate requests the organization data for the
 * id and Departmember passed by launch. onEventRunEnd hands the returned list to upDateList, which
 * counts the users into the title and fills a DepartmemberAdapter. Taps then branch on the kind of
 * entry: the list item click handles only users, while the adapter's child view callback opens
 * user details for users and department details for sub-departments.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.DepartmemberAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Departmember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DepartmentMemberActivity extends GCBaseActivity implements
		OrgListAdapter.OnChildViewClickListener, AdapterView.OnItemClickListener {

	private ListView mListView = null;

	/**
	 * Number of entries whose isUser() is true. It only grows, in upDateList, and both title texts
	 * read it.
	 */
	private int countMember = 0;

	List<Departmember> groupMember = null;

	Departmember mDepartmember = null;

	ArrayList<HashMap<String, Object>> mDataArrayList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_groupmember);

		mDataArrayList = new ArrayList<HashMap<String, Object>>();

		mListView = (ListView) findViewById(R.id.listdepartmember);
		mListView.setOnItemClickListener(this);

		// The request below carries this Departmember along with the id. The progress dialog shown
		// next stays up until the GC_GetORG result reaches onEventRunEnd.
		mDepartmember = (Departmember) getIntent().getSerializableExtra(
				"departmember");
		showXProgressDialog();
		mEventManager.pushEventEx(EventCode.GC_GetORG, this,
				getIntent().getStringExtra("id"), mDepartmember);

	}

	public static void launch(Activity activity, String id, Departmember dm) {

		Intent it = new Intent(activity, DepartmentMemberActivity.class);
		// With CLEAR_TOP, if an instance of this screen already exists in the task, the activities
		// above it are cleared rather than stacking another copy on top.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("id", id);
		it.putExtra("departmember", dm);
		activity.startActivity(it);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// countMember is read here, so this title shows whatever count exists when attributes are
		// set. upDateList later overwrites the title text directly.
		ba.mTitleText = getString(R.string.department_title) + "("
				+ countMember + ")";
		ba.mAddBackButton = true;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		int code = event.getEventCode();

		if (code == EventCode.GC_GetORG) {
			dismissXProgressDialog();
			if (event.isSuccess()) {
				groupMember = (List<Departmember>) event.getReturnParamAtIndex(0);
				upDateList(groupMember);
			}

		}
	}

	

	/**
	 * Only user entries are counted, but the adapter receives the whole list, sub-departments
	 * included. For example, two users and one sub-department give a title ending in (2) and three
	 * rows.
	 */
	private void upDateList(List<Departmember> members) {

		for(Departmember departmember : members){
			if(departmember.isUser()){
				countMember++;
			}
		}
		mTextViewTitle.setText("部门成员" + "(" + countMember + ")");
		DepartmemberAdapter adapter = new DepartmemberAdapter(this, this);
		mListView.setAdapter(adapter);
		adapter.addAllItem(members);
		adapter.setOnChildViewClickListener(this);
		adapter.setShowInfoBtn(true);
	}

	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,
			int viewId, View v) {
		if (item instanceof Departmember) {
			Departmember departmember = (Departmember) item;
			if (departmember.isUser()) {
				DetailUserActivity.launch(DepartmentMemberActivity.this,
						departmember.getId());

			} else {
				// A sub-department opens with its own id, name and memo plus the entry itself.
				// DetailDepartmentActivity then sends these into its own GC_GetORG request.
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("id", departmember.getId());
				values.put("name", departmember.getName());
				values.put("memo", departmember.getMemo());
				DetailDepartmentActivity.launch(DepartmentMemberActivity.this,
						values, departmember);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null && item instanceof Departmember) {
			Departmember d = (Departmember) item;
			if (d.isUser()) {
				handleUserItemClick(d.getId(),d.getName());
			} 
		 
		}

	}
}
