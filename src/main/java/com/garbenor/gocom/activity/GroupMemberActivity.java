/*
 * Lists the members of one group, with search filtering, a per-member info and delete action, and
 * a pick mode for @-mentions. onCreate requests IM_GetGroupMembersForDetail. On success the full
 * list is stored in discussionMember and IM_GetGroupInfo is requested, which shows the
 * delete-member title button only to managers outside pick mode. Each text change re-filters the
 * stored list. A delete stores the target user as the tag, so the IM_DeleteGroupMember reply knows
 * what to remove.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.OrgGroupMemberForDelAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.ToastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class GroupMemberActivity extends GCBaseActivity implements TextWatcher, OrgListAdapter.OnChildViewClickListener,AdapterView.OnItemClickListener{
	private OrgGroupMemberForDelAdapter mAdapter;
	private ListView mListView = null;
	private String mId; 
	/**
	 * The unfiltered member list from the last fetch; the adapter gets either this list or a
	 * filtered copy of it.
	 */
	Collection<User> discussionMember=null;
	ArrayList<HashMap<String, Object>> mDataArrayList = null;
	protected EditText mEditText;
	protected ImageView ivClear;
	List<String> idList=null;
	
	private TextView mViewTitleRight;
	/**
	 * True only when the screen is started by launchForResult; a tap then returns the member
	 * instead of opening it.
	 */
	private Boolean isAt=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		setContentView(R.layout.activity_groupmember);
		mId = getIntent().getStringExtra("id");
		isAt=getIntent().getBooleanExtra("isAt", false);
	    mDataArrayList = new ArrayList<HashMap<String,Object>>();
	    mListView = (ListView) findViewById(R.id.listdepartmember);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText(null);
			}
		});
		mEditText = (EditText) findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		
		mViewTitleRight = (TextView)addButtonInTitleRight(R.string.delete_member);
		mViewTitleRight.setVisibility(View.GONE);
		
		mAdapter = new OrgGroupMemberForDelAdapter(this,this);
		mAdapter.setIsLv1Back(true);
		mAdapter.setShowInfoBtn(true);
		mAdapter.setIsCheck(false);
		mListView.setAdapter(mAdapter);

		// The progress indicator shown below is dismissed by the reply's handler, on success or
		// failure.
		mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		addAndManageEventListener(EventCode.IM_DeleteGroupMember, true);
		
		showXProgressDialog();
	}
	
	public  static void launch(Activity activity ,String id){
		Intent intent=new Intent(activity,GroupMemberActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		activity.startActivity(intent);
	}
	
	public  static void launchForResult(Activity activity,String id){
		Intent intent = new Intent(activity, GroupMemberActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("isAt", true);
		// The result comes back with request code 10086 and carries the "userId" and "userName"
		// extras.
		activity.startActivityForResult(intent, 10086);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.group_title);
		ba.mAddBackButton = true;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_GetGroupMembersForDetail)
		{
			dismissXProgressDialog();
			if(event.isSuccess()){
				discussionMember = (Collection<User>)event.getReturnParamAtIndex(0);
				upDateList(discussionMember);
				mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
			}else{
				mToastManager.show(R.string.toast_get_member_fail);
			}
		}else if(code == EventCode.IM_DeleteGroupMember){
			if(event.isSuccess()){
				// The tag holds the user from the last delete click. It is cleared on both success
				// and failure, so a reply with no tag changes nothing.
				Object obj = getTag();
				if(obj != null && obj instanceof User){
					User u = (User) obj;
					mAdapter.removeItem(u);
					if(discussionMember != null){
						// The list is copied before removal so that the collection returned by the
						// event is never changed, and later filtering no longer shows the deleted
						// user.
						discussionMember = new ArrayList<User>(discussionMember);
						discussionMember.remove(u);
					}
					updateTitle();
				}
			}
			setTag(null);
		}else if(code == EventCode.IM_GetGroupInfo){
			if(event.isSuccess()){
				Group d = (Group)event.getReturnParamAtIndex(0);
				// In pick mode the delete button stays hidden even for managers.
				if(d.isManager()&& isAt==false){
					mViewTitleRight.setVisibility(View.VISIBLE);
				}
			}
			
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		// Toggles the adapter's edit mode and swaps the button label between delete_member and
		// cancel.
		if(mAdapter.isEdit()){
			mViewTitleRight.setText(R.string.delete_member);
			mAdapter.setIsEdit(false);
		}else{
			mViewTitleRight.setText(R.string.cancel);
			mAdapter.setIsEdit(true);
		}
		
	}

	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear icon is shown only when the trimmed text is non-empty; the filter itself uses
		// the untrimmed text.
		if(!TextUtils.isEmpty(mEditText.getText().toString().trim())){
			ivClear.setVisibility(View.VISIBLE);
		}else{
			ivClear.setVisibility(View.GONE);
		}
		// Before the first fetch succeeds there is nothing to filter, so typing only updates the
		// clear icon.
		if(discussionMember!=null){
			upDateList(discussionMember);
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	private void upDateList(Collection<User> members){
		// Matching is a case-sensitive substring test on the untrimmed name, so key "An" keeps
		// "Anna" but not "anna", and a key of only spaces still filters. The title count comes
		// from the adapter, so it shows the filtered count.
		String key = mEditText.getText().toString();
		if(!TextUtils.isEmpty(key)){
			Collection<User> filters = new ArrayList<User>();
			for(User u:members){
				if(u.getName().contains(key)){
					filters.add(u);
				}
			}
			mAdapter.replaceAll(filters);
		}else{
			mAdapter.replaceAll(members);
		}
		updateTitle();
	}
	
	protected void updateTitle(){
		mTextViewTitle.setText(getString(R.string.group_title)+"("+mAdapter.getCount()+")");
	}

	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,	int viewId, View v) {
		if(item instanceof User){
			User user = (User)item;
			if(viewId == R.id.ivInfo){
				DetailUserActivity.launch(this, user.getId());
			}else if(viewId == R.id.btnDelete){
				//踢人
				showProgressDialog();
				// The user is stored before the request is pushed so the reply handler can find
				// it; a second delete before the reply overwrites it.
				setTag(user);
				mEventManager.pushEvent(EventCode.IM_DeleteGroupMember, mId,user.getId(),user.getName());
				
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof User){
			User u = (User)item;
			if(isAt){
				// Picking yourself is refused with a toast and the screen stays open; any other
				// member ends the screen with RESULT_OK.
				if(!u.getId().equals(GCApplication.getLocalUser())){
					setResult(RESULT_OK,new Intent().putExtra("userId", u.getId()).putExtra("userName", u.getName()));
					finish();
				}else{
					ToastManager.getInstance(this).show(R.string.can_not_at_self);
				}
			}else{
				handleUserItemClick(u.getId(), u.getName());
			}
		}
	}
	
}
