/*
 * Shows a group's apps in one sectioned list, with installed apps under one heading followed by
 * uninstalled apps under another, and each part split into sections by the first spelling of the
 * app name. The base activity loads the apps, removes duplicates and splits them by install state,
 * then calls setListViewAdapter. This class builds a SectionIndexerAdapter there, and later uses
 * it to jump the list when a letter is picked in the side index. launch opens the screen with the
 * group and user ids.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.GroupAppAdapter;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GroupAppActivity extends GroupAppBaseActivity implements AdapterView.OnItemLongClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView.setOnItemLongClickListener(this);
		// The base onCreate already read this extra and used it for its first request; reading it
		// again stores the same value.
		groupId = getIntent().getStringExtra("groupId");
		registerForContextMenu(mListView);

	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.groupapp;
	}
	
	public static void launch(Activity activity, String groupId, String userId){
		Intent it = new Intent(activity,GroupAppActivity.class);
		it.putExtra("groupId", groupId);
		it.putExtra("userId", userId);
		// CLEAR_TOP closes any activities above an existing instance of this screen in the task
		// instead of stacking a second copy.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
 
	@Override
	public void onSectionSelected(SectionIndexerView sectionIndexerView,
			int section) {
		// Until the first successful load builds the adapter, taps on the side index do nothing.
		if (mSectionAdapter == null) {
			return;
		}
		// Maps the picked section index to the list position of that section's first row.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Returning false leaves the long press unconsumed, so the context menu registered in
		// onCreate can still open.
		return false;
	}

	/**
	 * Groups the apps by first spelling into two maps, one for installed and one for uninstalled
	 * apps, and adds one GroupAppAdapter per spelling. For example, two installed apps whose names
	 * share a first spelling end up in the same section adapter.
	 */
	private SectionIndexerAdapter getSectionAdapter(List<GroupApp> subscriptions){
		SectionIndexerAdapter adapter = new SectionIndexerAdapter();
				
		HashMap<String,List<GroupApp>> map = new HashMap<String,List<GroupApp>>();
		HashMap<String,List<GroupApp>> uninstallmap = new HashMap<String,List<GroupApp>>();
		List<String> sections = new LinkedList<String>();
		List<String> uninstallSections = new LinkedList<String>();
		
		for(GroupApp subscription : subscriptions){
			// An app counts as installed only when ifInstallEd is exactly "1"; null or any other
			// value sends it to the uninstalled part.
			if ("1".equals(subscription.ifInstallEd())){
				String firstSpell = PinyinUtils.getFirstSpell(subscription.getName());
				List<GroupApp> list = map.get(firstSpell);
				if(list == null){
					list = new LinkedList<GroupApp>();
					map.put(firstSpell,list);
					// A spelling enters the section list only when its list is first created, so
					// sections hold no duplicates.
					sections.add(firstSpell);
				}
				list.add(subscription);
			}else{
				String firstSpell = PinyinUtils.getFirstSpell(subscription.getName());
				List<GroupApp> list = uninstallmap.get(firstSpell);
				if(list == null){
					list = new LinkedList<GroupApp>();
					uninstallmap.put(firstSpell,list);
					uninstallSections.add(firstSpell);
				}
				list.add(subscription);
			}
		}
		
		// Sorting puts the section order alphabetical instead of first-seen order.
		Collections.sort(sections);
		// Both headings are added whether or not their part has any apps.
		adapter.addSection("已添加的应用", new AdbSectionAdapter(this, "已添加的应用"));
		for(String section : sections){
			GroupAppAdapter<GroupApp> groupAppAdapter = new GroupAppAdapter<GroupApp>(this);
			groupAppAdapter.addAll(map.get(section)); 
			adapter.addSection(groupAppAdapter);
		} 
		Collections.sort(uninstallSections);
		adapter.addSection("未添加的应用", new AdbSectionAdapter(this,"未添加的应用"));
		for(String section : uninstallSections){
			GroupAppAdapter<GroupApp> groupAppAdapter = new GroupAppAdapter<GroupApp>(this);
			groupAppAdapter.addAll(uninstallmap.get(section));
			adapter.addSection(groupAppAdapter);
		}
		return adapter;
	}
	
	@Override
	protected void setListViewAdapter() {
		// An empty list clears the list view instead of building an adapter.
		if (mAllGroupAppList.size()>0) {
			mSectionAdapter = getSectionAdapter(mAllGroupAppList);
			mListView.setAdapter(mSectionAdapter);
		}else{
			mListView.setAdapter(null);
		}
	}
}
