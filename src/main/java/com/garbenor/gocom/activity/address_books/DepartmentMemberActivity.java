/*
 * Lists the members of one organization unit. onCreate reads the unit id and Departmember from the
 * intent and pushes GC_GetORG with them. onEventRunEnd passes the returned list to upDateList,
 * which fills the adapter and writes the user count into the title. Info-button clicks open user
 * or unit details, row taps on users go to handleUserItemClick, and onDestroy removes the keyed
 * event using the same id.
 */
package com.garbenor.gocom.activity.address_books;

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
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.adapter.DepartmemberAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Departmember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DepartmentMemberActivity extends GCBaseActivity implements OrgListAdapter.OnChildViewClickListener,
	AdapterView.OnItemClickListener{
	private ListView mListView = null;
	/**
	 * Number of user entries counted by upDateList; still 0 when onInitAttribute builds the first
	 * title.
	 */
	private int countMember=0;
	List<Departmember> groupMember=null;
	Departmember mDepartmember=null;
	ArrayList<HashMap<String,Object>>mDataArrayList=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupmember);
		mDataArrayList=new ArrayList<HashMap<String,Object>>();
		mListView = (ListView)findViewById(R.id.listdepartmember);
		mListView.setOnItemClickListener(this);
		mDepartmember = (Departmember)getIntent().getSerializableExtra("departmember");
		showXProgressDialog();
		// The id passed here is the key that onDestroy uses to remove the event.
		mEventManager.pushEventEx(EventCode.GC_GetORG, this, getIntent().getStringExtra("id"),mDepartmember);
	}
	
	public static void launch(Activity activity,String id,Departmember dm){
		Intent intent = new Intent(activity, DepartmentMemberActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		intent.putExtra("departmember", dm);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		mEventManager.removeEventEx(EventCode.GC_GetORG,getIntent().getStringExtra("id"));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Shows "(0)" until upDateList rewrites the title after loading.
		ba.mTitleText=getString(R.string.department_title)+"("+countMember+")";
		ba.mAddBackButton=true;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code==EventCode.GC_GetORG) {
			dismissXProgressDialog();
			if(event.isSuccess()) {
				// The list holds both users and non-user entries; only users add to countMember.
				groupMember = (List<Departmember>) event.getReturnParamAtIndex(0);
				upDateList(groupMember);
			}
		}
	}
	
	private void upDateList(List<Departmember> members) {
		for (Departmember departmember:members) {
			if(departmember.isUser()) {
				countMember++;
			}
		}
		mTextViewTitle.setText(getString(R.string.department_title)+"("+countMember+")");
		DepartmemberAdapter adapter = new DepartmemberAdapter(this, this);
		mListView.setAdapter(adapter);
		adapter.addAllItem(members);
		adapter.setOnChildViewClickListener(this);
		adapter.setShowInfoBtn(true);
		
	}
	
	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,
			int viewId, View v) {
		if(item instanceof Departmember){
			Departmember departmember = (Departmember)item;
			if (departmember.isUser()) {
				DetailUserActivity.launch(this, departmember.getId(), departmember.getName());
			}else {
				HashMap<String, String>values = new HashMap<String, String>();
				values.put("id", departmember.getId());
				values.put("name", departmember.getName());
				values.put("memo", departmember.getMemo());
				DetailDepartmentActivity.launch(this, values,departmember);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if(item!=null){
			if(item instanceof Departmember){
				Departmember d = (Departmember)item;
				// Row taps on non-user entries do nothing; those entries are opened through the
				// info button.
				if(d.isUser()){
					handleUserItemClick(d,d.getId(),d.getName());
				}
			}
		}
	}

}
