/*
 * Shows one department's detail screen. The screen has the name and memo taken from the launching
 * intent, a rounded default avatar, a grid of the department's user members, and a button that
 * opens a group chat with all of them. onCreate reads the extras, builds the views, shows a
 * progress dialog and pushes GC_GetORG for the department id, and onEventRunEnd fills the grid
 * when that event ends. The send button calls createGroup, which reads the departs list stored by
 * that response and pushes IM_CreateGroup. The flag field makes onEventRunEnd open the chat only
 * for a group creation this screen started.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.adapter.OrgDepartmembeAvatarAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.utils.BitmapUtil;
import com.garbenor.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DetailDepartmentActivity extends GCBaseActivity implements OrgListAdapter.OnChildViewClickListener,AdapterView.OnItemClickListener,View.OnClickListener{

	private OrgDepartmembeAvatarAdapter mAdapter;
	private TextView nameTextView = null;
	private ImageView departmentImage = null;
	private TextView descriptionTextView = null;
	private LinearLayout sendButton = null;
	/**
	 * Department id; it keys the GC_GetORG request, the check in onEventRunEnd that a response
	 * belongs to this screen, and the removal in onDestroy.
	 */
	private String mId = null;
	private String mName = null;
	/**
	 * Text for the description line; it falls back to the name when the memo extra is empty or
	 * absent.
	 */
	private String mMemo = null;;
	private String mDomain = null;;
	private NoScrollGridView mGridView = null;
	Collection<Departmember> departmember = null;
	/**
	 * Set when the send button starts a group creation, and cleared when createGroup rejects the
	 * member list or when IM_CreateGroup ends, so IM_CreateGroup events not started here are
	 * ignored.
	 */
	private Boolean flag = false;
	/**
	 * Full member list from the last matching GC_GetORG response, sub-departments included; while
	 * it is still null, createGroup finds no users and shows the no-user toast.
	 */
	List<Departmember> departs = null;
	Departmember dm = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mId = intent.getStringExtra("id");
		mName = intent.getStringExtra("name");
		mMemo = intent.getStringExtra("memo");
		if (TextUtils.isEmpty(mMemo)) {
			mMemo = intent.getStringExtra("name");
		}
		
		mDomain = intent.getStringExtra("domain");
		// Department object passed by launch; it is sent with the GC_GetORG event alongside the
		// id.
		dm = (Departmember) intent.getSerializableExtra("depart");
		
		initControl();
		this.descriptionTextView.setText(mMemo);
		this.nameTextView.setText(mName);
		mAdapter = new OrgDepartmembeAvatarAdapter(this, this);
		mAdapter.setIsLv1Back(true);
		mAdapter.setShowInfoBtn(true);
		mAdapter.setIsCheck(false);
		mGridView.setAdapter(mAdapter);
		// The dialog stays until GC_GetORG ends, whether it succeeds or fails, in onEventRunEnd.
		showProgressDialog();
		mEventManager.pushEventEx(EventCode.GC_GetORG, this, mId,dm);
		addAndManageEventListener(EventCode.IM_CreateGroup,true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.removeListener();
	}

	private void removeListener(){
		// Drops the pending GC_GetORG request for this department id so its result is not
		// delivered once the screen is gone.
		mEventManager.removeEventEx(EventCode.GC_GetORG, mId);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.detail;
		ba.mAddBackButton = true;
	}
	
	/**初始化*/
	private void initControl(){
		nameTextView = (TextView) findViewById(R.id.detaildepartment_name);
		departmentImage = (ImageView)findViewById(R.id.detaildepartment_image);
		// Replaces the image with the avatar_department drawable cut to a rounded rectangle; the
		// cast requires that drawable to be a bitmap.
		departmentImage.setImageBitmap(BitmapUtil.toRoundRectBitmap(((BitmapDrawable)getResources().getDrawable
				(R.drawable.avatar_department)).getBitmap()));
		descriptionTextView = (TextView) findViewById(R.id.detaildepartment_description);
		sendButton = (LinearLayout) findViewById(R.id.detaildepartment_send);
		
		mGridView = (NoScrollGridView) findViewById(R.id.gridview_avatar);
		mGridView.setOnItemClickListener(this);
		mGridView.setVerticalScrollBarEnabled(false);
		sendButton.setOnClickListener(this);
	}
	
	
	
	@Override
	public void onClick(View v) {
		int ID = v.getId();
		if(ID == sendButton.getId()){
			flag = true;
			createGroup();
		}
		
	}
	
	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,
			int viewId, View v) {
		
	}
	
	/**群聊*/
	public void createGroup(){
		// Each user entry of departs gives an id and an id-to-name pair, and sub-departments are
		// skipped. For example, three entries of which two are users give two ids; the local user
		// is then appended if absent, giving three, and the chat is named mName followed by the
		// discussions string.
		List<String>  uids = new ArrayList<String>();
		HashMap<String, String> mapIdToName = new HashMap<String, String>();
		if(departs!=null && departs.size()>0){
			for(Departmember dm : departs){
				if(dm.isUser()){
					uids.add(dm.getId());
					mapIdToName.put(dm.getId(), dm.getName());
				}
			}
		}
		// With one to 500 users the request goes out; with none a toast says the department has no
		// users, and above 500 a too-many-members toast is shown, and both of those cases clear
		// flag.
		if(uids.size() > 0 && uids.size() <= 500){
			showProgressDialog();
			// The creator joins the member list with a name loaded from GCUserBaseInfoProvider
			// when the department entries do not already include them.
			if(!uids.contains(GCApplication.getLocalUser())){
		    	String localUserId = GCApplication.getLocalUser();
		    	uids.add(localUserId);
		    	mapIdToName.put(localUserId, GCUserBaseInfoProvider.getInstance().loadUserName(localUserId));
		    }
			mEventManager.pushEvent(EventCode.IM_CreateGroup,mName + getString(R.string.discussions), uids, mapIdToName);
		}else{
			flag = false;
			if(uids.size() == 0){
				mToastManager.show(R.string.detail_departmember_toast_no_user);
			}else {
				dismissProgressDialog();
				mToastManager.show(R.string.toast_add_member_toomore);
			}
		}
	}
	
	/**
	 * Starts this screen with the id, name and memo entries of values plus the department object;
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and closes the activities
	 * above it.
	 */
	public static void launch(Activity activity,HashMap<String, String> values,Departmember dm){
		Intent intent = new Intent(activity, DetailDepartmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", values.get("id"));
		intent.putExtra("name", values.get("name"));
		intent.putExtra("memo", values.get("memo"));
		intent.putExtra("depart", dm);
		activity.startActivity(intent);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.GC_GetORG){
			dismissProgressDialog();
			if(event.isSuccess()){
				String id = (String) event.getParamAtIndex(0);
				// A response for another department id is ignored, though the dialog has already
				// been dismissed.
				if(mId.equals(id)){
					departs = (List<Departmember>) event.getReturnParamAtIndex(0);
					// the grid shows only the users, not sub-departments
					List<Departmember> memberstTempOld = new ArrayList<Departmember>();
					// The filtering works on a copy, so departs itself keeps the sub-departments.
					memberstTempOld.addAll(departs);
					List<Departmember> membersDel = new ArrayList<Departmember>();
					for(Departmember departmember : memberstTempOld){
						if(!departmember.isUser()){
							membersDel.add(departmember);
						}
					}
					// Non-users are collected first and removed after the loop, because removing
					// from the list while iterating it would throw
					// ConcurrentModificationException.
					memberstTempOld.removeAll(membersDel);
					mAdapter.replaceAll(memberstTempOld);
				}
			}
		}else if (code == EventCode.IM_CreateGroup && flag) {
			// Clearing flag first keeps a second IM_CreateGroup event from opening another chat;
			// on success the group id comes from the return value and the chat name from the first
			// parameter, the name built in createGroup.
			flag = false;
			dismissProgressDialog();
			if(event.isSuccess()){
				String id = (String) event.getReturnParamAtIndex(0);
				String name = (String) event.getParamAtIndex(0);
				GroupChatActivity.launch(this, id, name);
			}
		}
	}
	
	private boolean isInAddressBooks(String id) {
		return GCApplication.isInAddressBooks(id, Departmember.class.getName());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		// A tapped member's id and name go to handleUserItemClick.
		if(item != null && item instanceof Departmember){
			final Departmember u = (Departmember) item;
			handleUserItemClick(u,u.getId(),u.getName());
		}
	}

}
