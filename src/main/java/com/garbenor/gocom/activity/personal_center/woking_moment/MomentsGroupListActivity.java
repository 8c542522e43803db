/*
 * Lets the user pick which groups a moment is shared with. onCreate restores the saved id and name
 * lists from preferences, then pushes IM_GetGroup and shows a spinner until onEventRunEnd fills
 * the adapter. Row clicks and the select-all checkbox keep groupListId and groupListName in step,
 * and the first row is handled on its own when the adapter's ifAllCompany() is true. The OK button
 * in the title bar pushes SELECT_GROUP with both lists and finishes. The static text buffer in
 * MomentIssueActivity is emptied whenever the selection is rebuilt or narrowed.
 */
package com.garbenor.gocom.activity.personal_center.woking_moment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.MomentsGroupListAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.im.ConfigManager;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MomentsGroupListActivity extends GCBaseActivity implements AdapterView.OnItemClickListener,CompoundButton.OnCheckedChangeListener{
	private ListView mListView;
	private MomentsGroupListAdapter mGroupMonmentsAdapter = new MomentsGroupListAdapter(this);
	private CheckBox checkBox_select = null;
	/**
	 * Selected group ids and display names, kept as parallel lists; a deselected row is removed by
	 * finding its id's index and dropping the name at that same index.
	 */
	private ArrayList<String> groupListId = new ArrayList<String>();
	private ArrayList<String> groupListName = new ArrayList<String>();
	 private SharedPreferences sp=XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);    
	private ProgressBar pb;
	
	/**
	 * Set just before onItemClick unchecks select-all, so onCheckedChanged can tell that this
	 * uncheck came from a row and skip clearAll, which would otherwise deselect every row.
	 */
	private boolean isFromItem;
	
	private Collection<Group> mGroups;
	private String rangeTextIds;
	private String rangeTextNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addListener();
		checkBox_select = (CheckBox)findViewById(R.id.checkBox_select);
		pb = (ProgressBar)findViewById(R.id.waiting_pro_bar);
		checkBox_select.setOnCheckedChangeListener(this);
		mListView = (ListView) findViewById(R.id.lv_moments);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		
		// The saved selection is read per local user. Ids are comma-separated and names are
		// separated by "|||", so "a,b" with "x|||y" gives two entries in each list. Empty name
		// segments are skipped while ids are kept as split, so the lists can differ in length.
		rangeTextIds = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()+"rangetextid_encrypt", GCApplication.getLocalUser()+"rangetextid", "");
		rangeTextNames = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()+"rangetext_encrypt", GCApplication.getLocalUser()+"rangetext", "");
		
		if (!TextUtils.isEmpty(rangeTextIds)) {
			String[] ids = rangeTextIds.split(",");
			String[] names = rangeTextNames.split("\\|\\|\\|");
			for (String id : ids) {
				groupListId.add(id);
			}
			for (String name : names) {
				if (!TextUtils.isEmpty(name)) {
					groupListName.add(name);
				}
			}
			
		}
		addButtonInTitleRight(R.string.ok);
		// Groups are requested only when the network is up; otherwise a toast is shown and the
		// list stays empty.
		if (SystemUtils.isNetworkAvailable(this)) {
			mEventManager.pushEvent(EventCode.IM_GetGroup);
			pb.setVisibility(View.VISIBLE);
		} else {
			mToastManager.show(R.string.toast_network_disconnect);
		}
	}
	
	
	private void addListener() {
		addAndManageEventListener(
				EventCode.IM_GetGroup,true);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.GC_UploadGroupAvatar);
		addAndManageEventListener(EventCode.SELECT_GROUP);
	}
	
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// This listener is registered only in onCreate and onResume here does not add it back, so
		// after the first pause IM_GetGroupInfo results stop refreshing this list.
		removeEventListener(EventCode.IM_GetGroupInfo);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		// With no names selected, both stored preference values for this user are blanked before
		// the empty lists are sent.
		if(groupListName.size()==0){
			SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"rangetextid_encrypt", "");
			SharedPreferenceManager.putSPValue(GCApplication.getLocalUser()+"rangetext_encrypt", "");
		}
		
		// The receiver gets the id list first and the name list second.
		mEventManager.pushEvent(EventCode.SELECT_GROUP, groupListId,groupListName);
		finish();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.select_group;
		attribute.mAddBackButton = true;
	}
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.IM_GetGroup) {
			if (event.isSuccess()) {
				// The event's first return value is the group collection; the adapter is refilled
				// and re-attached before the checkbox state is set.
				mGroups = (Collection<Group>) event.getReturnParamAtIndex(0);
				mGroupMonmentsAdapter.clear();
				mGroupMonmentsAdapter.addAll(mGroups);
				changeAdapter(mGroupMonmentsAdapter);
				checkBox_select.setChecked(mGroupMonmentsAdapter.mIsAllCheck);
				if(mGroups==null||mGroups.size()==0){
					checkBox_select.setVisibility(View.GONE);
				}else{
					checkBox_select.setVisibility(View.VISIBLE);
					// setChecked fires onCheckedChanged whenever the state changes, which runs
					// clearAll and rebuilds both lists from the adapter. For example, 5 restored
					// names against 5 groups checks the box and reselects every row, while any
					// other mismatch unchecks it.
					if(groupListName.size()==mGroups.size() && !groupListId.contains("12345678")){
						checkBox_select.setChecked(true);
					}else{
						checkBox_select.setChecked(false);
					}
				}
				
			}
			pb.setVisibility(View.GONE);
		} else if(eventCode == EventCode.IM_GetGroupInfo){
			if (event.isSuccess()) {
				// The list's tag holds the adapter stored by changeAdapter, so info updates
				// refresh whichever adapter is attached.
				MomentsGroupListAdapter adp = (MomentsGroupListAdapter)mListView.getTag();
				if(adp instanceof MomentsGroupListAdapter){
					adp.notifyDataSetChanged();
				}
			}
			return;
		}else if(eventCode == EventCode.GC_DownloadAvatar			
				|| eventCode ==EventCode.GC_UploadGroupAvatar){
			mGroupMonmentsAdapter.notifyDataSetChanged();
		}
	
	}
	
	protected void changeAdapter(MomentsGroupListAdapter adapter){
		mListView.setAdapter(null);
		mListView.setAdapter(adapter);
		// The tag is read back by the IM_GetGroupInfo branch of onEventRunEnd.
		mListView.setTag(adapter);
	}
	
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.checkBox_select:
			///禁止掉item触发
			if(isChecked==false&&isFromItem){
				isFromItem = false;
				return;
			}
			isFromItem = false;
			
				clearAll(isChecked);
			break;
		}
	}
	/**
	 * Rebuilds the selection from scratch: it empties the shared buffer and both lists, sets every
	 * row to isChecked, and when checking adds each group's id and name in adapter order. If
	 * ifAllCompany() is true, row 0 is left unchecked and the first entry of each list is dropped,
	 * so checking 4 rows that include that item leaves 3 ids.
	 */
	public void clearAll(boolean isChecked){
		clearTextRangeSB();
		groupListId.clear();
		groupListName.clear();
		int i = 0;
		List<Group> groupList = mGroupMonmentsAdapter.getAllItem();
		for(Group g:groupList){
			mGroupMonmentsAdapter.setItemCheck(i, isChecked);
			if (isChecked) {
				groupListId.add(g.getId());
				groupListName.add(g.getName());
			}
			i++;
		}
		if(mGroupMonmentsAdapter.ifAllCompany()){
			if(isChecked){
				mGroupMonmentsAdapter.setItemCheck(0, false);
			}
			
			if(groupListId.size()>0){
			groupListId.remove(0);
			}
			
			if(groupListName.size()>0){
			groupListName.remove(0);
			}
				
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		boolean checkOld = mGroupMonmentsAdapter.getItemChecked(position);
		///当item 是全公司的时候
		///check改变直接改状态
		///清空数据，并把全公司添加进去
		if(position==0&&mGroupMonmentsAdapter.ifAllCompany()){
				ConfigManager.getInstance().setAllCompanyCheck(!checkOld);
				checkBox_select.setChecked(false);
				
				clearAll(false);
				
				
				mGroupMonmentsAdapter.setItemCheck(0, checkOld?false:true);
				if(checkOld){
					groupListId.remove("12345678");
					groupListName.remove("全公司") ;
				}
				else{
					groupListId.add("12345678") ;
					groupListName.add("全公司") ;
				}
		}else{
			///选择一个新的item 触发
			boolean firstItem = mGroupMonmentsAdapter.getItemChecked(0);
			if(firstItem&&mGroupMonmentsAdapter.ifAllCompany()){
				return ;
			}
			mGroupMonmentsAdapter.setItemCheck(position, !checkOld);
			ConfigManager.getInstance().setAllCompanyCheck(false);
			if(checkOld){
				int removeIndex = groupListId.indexOf(((Group) mGroupMonmentsAdapter.getItem(position)).getId());
				if (removeIndex >= 0) {
					groupListId.remove(removeIndex);
					if (removeIndex < groupListName.size()) {
						groupListName.remove(removeIndex);
					}
				}

				// This flag makes the next setChecked(false) skip clearAll, so the other selected
				// rows survive.
				isFromItem = true;
				checkBox_select.setChecked(false);
				
				clearTextRangeSB();
			}
			else{
				isFromItem = false;
				groupListId.add(((Group) mGroupMonmentsAdapter.getItem(position)).getId()) ;
				groupListName.add(((Group) mGroupMonmentsAdapter.getItem(position)).getName());
				// Once the selected-name count reaches the group count, for example when the last
				// of 6 groups is picked, setChecked(true) runs clearAll(true), which rebuilds the
				// lists in adapter order.
				if(groupListName.size()==mGroups.size()){
					checkBox_select.setChecked(true);
				}else{
					checkBox_select.setChecked(false);
				}
			}
				
				
		}
			
		
	
	}
	/**
	 * Empties MomentIssueActivity's static range text buffer; it is called when the selection is
	 * rebuilt or a row is deselected.
	 */
	public void clearTextRangeSB(){
		if(MomentIssueActivity.mTextRangeSB.length()>0)
			MomentIssueActivity.mTextRangeSB.delete(0, MomentIssueActivity.mTextRangeSB.length());
	}
}
