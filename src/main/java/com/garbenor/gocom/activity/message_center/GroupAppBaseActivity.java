/*
 * Base screen for a group's app list. It lays out the list with its letter index and asks the
 * event manager for all of the group's apps on create, on every resume and whenever a group app
 * update event ends. onEventRunEnd keeps only the first app for each id, and filterGroupApp splits
 * the result into installed and uninstalled lists before handing off to the subclass's
 * setListViewAdapter. Tapping a row opens GroupAppInfoActivity with that app's ids and the current
 * installed count.
 */
package com.garbenor.gocom.activity.message_center;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.UserChooseBaseActivity;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupAppBaseActivity extends UserChooseBaseActivity 
	implements SectionIndexerView.OnSectionListener, TextView.OnEditorActionListener,AdapterView.OnItemClickListener{
	
	protected TextView mTextViewLetter;
	protected SectionIndexerView mSectionIndexerView;
	protected ListView mListView;
	protected SectionIndexerAdapter mSectionAdapter;
	protected String userId;
	protected String groupId;
	
	/**
	 * Both lists stay null until the first successful load, when filterGroupApp sets them.
	 */
	protected List<GroupApp>unInstalledAppList= null;
	protected List<GroupApp>installedAppList = null;
	/**
	 * Ids already kept while removing duplicates from the latest reply.
	 */
	protected List<String> allAppId= null;//存储的所有应用的id
	/**
	 * Starts empty and is replaced by every successful reply, after duplicate ids are removed.
	 */
	protected List<GroupApp>mAllGroupAppList = new ArrayList<GroupApp>();
	protected List<GroupApp>checkRepeatList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupapp);
		mTextViewLetter = (TextView) findViewById(R.id.tvLetter);
		mSectionIndexerView = (SectionIndexerView) findViewById(R.id.si_groupapp);
		mSectionIndexerView.setOnSectionListener(this);
		mSectionIndexerView.setTextViewPrompt(mTextViewLetter);
		mListView = (ListView) findViewById(R.id.lv_groupapp);
		mListView.setOnItemClickListener(this);

		// Closed when the GETALLGROUPAPP request ends, whether or not it succeeded.
		showXProgressDialog();
		userId = getIntent().getStringExtra("userId");
		groupId = getIntent().getStringExtra("groupId");
		// The listener is registered before the request is pushed so that the end of the request
		// reaches onEventRunEnd.
		addAndManageEventListener(EventCode.GETALLGROUPAPP);
		mEventManager.pushEvent(EventCode.GETALLGROUPAPP,groupId, "all");
		addAndManageEventListener(EventCode.GROUP_APP_INFO_UPDATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first start, onCreate and then onResume both run, so two full-list requests go out;
		// each later return to the screen reloads the list.
		mEventManager.pushEvent(EventCode.GETALLGROUPAPP,groupId, "all");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mSetContentView = false;
		ba.mAddBackButton = true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Rows that have no item are skipped by the null check below.
		GroupApp groupApp = (GroupApp) adapterView.getItemAtPosition(position);
		if (groupApp!=null) {
			// The installed count comes from the last filterGroupApp run; rows exist only after
			// that run, so installedAppList is set by then.
			startActivity(new Intent(GroupAppBaseActivity.this,GroupAppInfoActivity.class).putExtra("installappsize", installedAppList.size()).putExtra("userId", userId).putExtra("groupId", groupId).putExtra("groupAppId",groupApp.getId()).putExtra("groupAppName",groupApp.getName()));
		}
	}
	
	/**
	 * Left empty here; subclasses that keep a section adapter override it to scroll the list.
	 */
	@Override
	public void onSectionSelected(SectionIndexerView sectionIndexerView,
			int section) {
		
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.GETALLGROUPAPP) {
			dismissXProgressDialog();
			if (event.isSuccess()) {
				// Parameter 0 of the reply is the app list; a null list is treated as empty.
				mAllGroupAppList = (List<GroupApp>) event.getReturnParamAtIndex(0);
				if (mAllGroupAppList==null) {
					mAllGroupAppList = new ArrayList<GroupApp>();
				}
				//防止后台类型重复
				allAppId = new ArrayList<String>();
				checkRepeatList = new ArrayList<GroupApp>();
				// Keeps the first app seen for each id and keeps their order. For example, ids A,
				// B, A become A, B.
				for (int i = 0;i<mAllGroupAppList.size();i++) {
					if (!allAppId.contains(mAllGroupAppList.get(i).getId())) {
						allAppId.add(mAllGroupAppList.get(i).getId());
						checkRepeatList.add(mAllGroupAppList.get(i));
					}
				}
				mAllGroupAppList = checkRepeatList;
				filterGroupApp();
			}
		}else if (eventCode == EventCode.GROUP_APP_INFO_UPDATE) {
			mEventManager.pushEvent(EventCode.GETALLGROUPAPP,groupId, "all");
		}
	}
	// splits the apps into installed and not installed lists
	protected void filterGroupApp() {
		installedAppList = new ArrayList<GroupApp>();
		unInstalledAppList = new ArrayList<GroupApp>();
		for (GroupApp mGroupApp :mAllGroupAppList) {
			String ifInstallEd = mGroupApp.ifInstallEd();
			// Only the exact value "1" counts as installed.
			if ("1".equals(ifInstallEd)) {
				installedAppList.add(mGroupApp);
			}else{
				unInstalledAppList.add(mGroupApp);
			}
		}

		// Because an empty list is handled here, subclasses only reach setListViewAdapter with at
		// least one app.
		if (mAllGroupAppList.size()>0) {
			setListViewAdapter();
		}else{
			mListView.setAdapter(null);
		}
	}

	protected abstract void setListViewAdapter();

}
