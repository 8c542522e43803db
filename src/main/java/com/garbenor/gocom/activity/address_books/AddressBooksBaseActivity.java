/*
 * Base screen that loads the address book of groups and users and shows it as a sectioned,
 * searchable list for picking contacts. onResume pushes GC_GetAddressBooks until a fetch succeeds,
 * and onEventRunEnd stores the result in mAdb. If the fetch fails, it falls back to a copy
 * serialized into shared preferences. handleSections rebuilds the whole list from mAdb on each
 * resume and on each change to the search text. The list holds optional fixed entry sections, then
 * one adapter per group, then users bucketed under sorted first-letter headers. Checkbox and name
 * clicks route through onChildViewClicked to the superclass selection methods or to share and
 * confirm dialogs.
 */
package com.garbenor.gocom.activity.address_books;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbOnlineSectionAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.adapter.ImageSectionAdapter;
import com.garbenor.gocom.improtocol.AddressBooks;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.utils.StringUitls;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AddressBooksBaseActivity extends UserChooseBaseActivity implements AdapterView.OnItemClickListener, AdbAdapter.OnChildViewClickListener, 
		SectionIndexerView.OnSectionListener,TextWatcher,View.OnTouchListener{
	
	/**
	 * Becomes true only after a network fetch succeeds. A fallback load from preferences leaves it
	 * false, so the next onResume requests the address book again instead of rebuilding.
	 */
	public boolean mGetSuccess = false;
	/**
	 * Static, so it is shared by every instance; onCreate resets it to true. onResume rebuilds the
	 * list from mAdb only while it is true.
	 */
	public static boolean isRefresh=true;
	protected ListView mListView;
	private AdbSectionAdapter mGroupSectionAdapter;
	private SectionIndexerAdapter mSectionAdapter;
	protected SectionIndexerView mSectionIndexerView;
	protected TextView mTextViewLetter;
	private AddressBooks mAdb;
	protected EditText mEditText;
	protected ImageView ivClear;
	protected AdbOnlineSectionAdapter orgSection;

	 protected FrameLayout addressTips;
	 private String largePath;
	 private RelativeLayout searchImage;
	 protected String filterType;
	 protected boolean isLocalAddress = true;//地址本默认为本地地址本，其他为在线地址本
	 /**
	  * Number of groups plus users that the last handleSections call put in the list;
	  * changeTitleText shows it in the title.
	  */
	 protected int totalCount;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterType=getIntent().getStringExtra("filterType");
		// Defaults to 1. Type 0 adds the fixed entry sections when the address book is local, type
		// 1 together with isFromJS is single choice that finishes on one tick, and type 2 shows
		// checkboxes.
		mChooseType = getIntent().getIntExtra("chooseType", 1);
		mListView = (ListView)findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mSectionIndexerView = (SectionIndexerView)findViewById(R.id.si);
		mSectionIndexerView.setOnSectionListener(this);
		mTextViewLetter = (TextView)findViewById(R.id.tvLetter);
		mSectionIndexerView.setTextViewPrompt(mTextViewLetter);
		searchImage = (RelativeLayout) findViewById(R.id.search_image);
		addressTips = (FrameLayout) findViewById(R.id.address_tips);
		mSectionAdapter = new SectionIndexerAdapter();
		mGroupSectionAdapter = new AdbSectionAdapter(this, getString(R.string.address_groups));
		ivClear=(ImageView)findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		mEditText=(EditText)findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		mEditText.setOnTouchListener(this);
		
		// Results for these codes arrive in onEventRunEnd; IM_Login is used to refetch after a
		// reconnect.
		addAndManageEventListener(EventCode.GC_GetAddressBooks);
		addAndManageEventListener(EventCode.GC_UploadGroupAvatar);
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.IM_Login);
		isRefresh=true;
		
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		removeEventListener(EventCode.IM_Login);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first show, or after a failed fetch, show progress and request; onEventRunEnd
		// dismisses the dialog.
		if(!mGetSuccess){
			showXProgressDialog();
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		}else {
			// Otherwise rebuild from the loaded data so that selection and lock flags are
			// recomputed.
			if(mAdb!=null && isRefresh){
				handleSections(mAdb);
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		int viewId=v.getId();
		if(viewId==R.id.ivClear){
			mEditText.setText(null);
		}
	}
	
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if(viewId == R.id.ivInfo){
			launchDetails(item);
		}else if(viewId == R.id.cb){
			
			CheckBox cb = (CheckBox)v;
			if(cb.isClickable()){
				if(v instanceof CheckBox){
					// Single-choice mode: a tick adds the item and the activity finishes at once.
					// An untick finishes without removing anything. A user over the limit is
					// unticked, a toast is shown, and the method returns without finishing.
					if (mChooseType == 1&&isFromJS) {
						//单选用js的方式跳
						if (cb.isChecked()) {
							if(item instanceof Group){
								Group g = (Group)item;
								addSelectorGroup(g);
							}else if (item instanceof User) {
								if(isLimit()){
									cb.setChecked(false);
									mToastManager.show(getString(R.string.selector_adduser_limit));
									return ;
								}
								User u = (User)item;
								addSelectorUser(u);
							}
						}
						isFinish=true;
					
						finish();
					}else {
						// Multi-choice: ticking checks isLimit first for both groups and users and
						// reverts the box when over the limit. Unticking removes the item from the
						// selection.
						if(cb.isChecked()){
							if(isLimit()){
								cb.setChecked(false);
								mToastManager.show(getString(R.string.selector_adduser_limit));
							}else {
								if(item instanceof Group){
									Group g = (Group)item;
									addSelectorGroup(g);
								}else if (item instanceof User) {
									User u = (User)item;
									addSelectorUser(u);
								}
								
							}
						}else{
							if(item instanceof Group){
								Group g = (Group)item;
								removeSelectorGroup(g);
							}else if (item instanceof User) {
								User u = (User)item;
								removeSelectorUser(u);
							}
						}
					}
				}
			}
		}else if (viewId == R.id.tvName && boolIsintransit) {
			//进行机密会话
			if (item instanceof Group) {
				Group g = (Group)item;
				largePath = (String) SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
				dismissXProgressDialog();
				showIntransitDialogIsFriend(this, g.getId(), g.getName(), false);
			}else if (item instanceof User) {
				User u = (User)item;
				largePath = (String) SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
				showIntransitDialogIsFriend(this, u.getId(), u.getName(), true);
			}
			SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		}else if (viewId == R.id.tvName && isFromWebShare) {
			if (item instanceof User) {
				User user = (User) item;
				if(GCApplication.isLocalUser(user.getId())){
					mToastManager.show(R.string.toast_cannot_chat_with_self);
				}else
					showWebShareDialog(this, user.getId(), user.getName(),"user","AddressBooksBaseActivity");
			}else if (item instanceof Group) {
				Group group = (Group) item;
				showWebShareDialog(this, group.getId(), group.getName(),"group","AddressBooksBaseActivity");
			}
			SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		}else if (isFromJS) {
			if(item instanceof Group){
				Group g = (Group)item;
				addSelectorGroup(g);
			}else if (item instanceof User) {
				User u = (User)item;
				addSelectorUser(u);
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear icon uses the trimmed text, but handleSections filters with the untrimmed
		// text, so input of only spaces hides the icon yet still filters for names containing
		// spaces.
		if(!TextUtils.isEmpty(mEditText.getText().toString().trim())){
			ivClear.setVisibility(View.VISIBLE);
		}else {
			ivClear.setVisibility(View.GONE);
		}
		if(mAdb!=null){
			handleSections(mAdb);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// Maps an indexer letter to the list position of the header registered under that letter
		// in handleSections.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);		
	}
	
	protected void changeTitleText(){
		mTextViewTitle.setText(getResources().getString(R.string.friend)+"("+totalCount+")");
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.GC_GetAddressBooks){
				dismissXProgressDialog();
				// Failure: use the cached copy if one exists; mGetSuccess stays false so the next
				// resume retries. With no cache, only a toast is shown.
				if(!event.isSuccess()){
					AddressBooks adb = getAdbFromSD();
					if(adb != null){
						mAdb = adb;
						handleSections(adb);
						mGetSuccess = false;
					}else
						mToastManager.show(R.string.toast_disconnect);
				}else{
					AddressBooks adb = (AddressBooks)event.getReturnParamAtIndex(0);
					mAdb = adb;
					handleSections(mAdb);
					mGetSuccess = true;
					// Persists the fresh address book so that a later failed fetch can fall back
					// to it.
					saveAdbToSD();
				}
				if (mChooseType == 1 || mChooseType == 2) {
					changeTitleText();
				}
			}else if (code == EventCode.GC_GetORG) {
				if(event.isSuccess()){
				}
			}else if (code == EventCode.IM_GetGroupMember) {
				if(event.isSuccess()){
					// Adds the group the request was for (param 1). The event's return value is
					// not read.
					Object arg1 = event.getParamAtIndex(1);
					if(arg1 instanceof Group){
						addSelectorGroup((Group)arg1);
					}
				}
			} else if(code == EventCode.IM_GetGroupMembersForDetail){
				if(event.isSuccess()){
				}
			}else if (code == EventCode.IM_LoadVCard) {
				if(event.isSuccess()){
					mListView.invalidateViews();
				}
			}else if(code == EventCode.GC_UploadGroupAvatar){
				if(event.isSuccess()){
				}else{
				}
			}else if(code == EventCode.IM_Login){
				//如果重连成功就再请求地址本
				if (GCApplication.isIMConnectionSuccess()) {
					mEventManager.pushEvent(EventCode.GET_ORG_TOOLS_URL);
					mEventManager.pushEvent(EventCode.GET_ORG_READ_URL);
					mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
				}
			}
	}
	
	/**
	 * Rebuilds the list from scratch; the order of the addSection calls is the display order. The
	 * adapter is detached before clearing so the ListView never reads a half-built adapter.
	 */
	protected void handleSections(AddressBooks adb){
		String key = mEditText.getText().toString();
		ArrayList<String> banList = null;
		ArrayList<String> selectedList = null;
		banList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
		selectedList = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		totalCount=0;
		// Fixed entry sections appear only for chooseType 0 on the local address book; the org
		// entry is added only when GCApplication.smartOrg is non-empty and is kept in orgSection.
		if (mChooseType == 0&&isLocalAddress) {
			mSectionAdapter.addSection(new AdbOnlineSectionAdapter(this, getString(R.string.addressbooks_online)));
			mSectionAdapter.addSection(new AdbOnlineSectionAdapter(this, getString(R.string.group)));
			mSectionAdapter.addSection(new AdbOnlineSectionAdapter(this, getString(R.string.subscription)));
			//判断是否有组织架构权限
			if (!TextUtils.isEmpty(GCApplication.smartOrg)) {
				orgSection = new AdbOnlineSectionAdapter(this, getString(R.string.org_description));
				mSectionAdapter.addSection(orgSection);
			}
		}
		Collection<Group> groups = filterGroups(adb.getGroups(),key);
		Collection<User> users = filterUsers(adb.getUsers(),key);
		// Groups are skipped when filterType is "filterGroup". Each group gets its own one-item
		// adapter, so totalCount grows by one per group.
		if(groups.size() > 0 && !"filterGroup".equals(filterType)){
			mSectionAdapter.addSection(mGroupSectionAdapter);
			for(Group group : groups){
				AdbGroupAdapter groupAdapter = new AdbGroupAdapter(this);
				groupAdapter.addItem(group);
				groupAdapter.setOnChildViewClickListener(this);
				groupAdapter.setOnCheckCallback(this);
				if (mChooseType == 2) {
					groupAdapter.setIsCheck(true);
				}else {
					groupAdapter.setIsCheck(false);
				}
				// A preselected id is locked only when getSelectedChange() returns false; null or
				// true leaves it editable. Banned ids stay visible but are not clickable.
				if (selectedList != null && selectedList.contains(group.getId())) {
					if (NetAppWebViewActivity.selectorJsModel.getSelectedChange() == null || NetAppWebViewActivity.selectorJsModel.getSelectedChange()) {
					}else {
						groupAdapter.setNoChange(true);
					}
				}
				if (banList != null && banList.contains(group.getId())) {
					groupAdapter.setNoClick(true);
				}
				mSectionAdapter.addSection(groupAdapter);
				totalCount++;
			}
		}
		// Users are bucketed by the first spell of their name; an empty spell or a non-letter
		// first char goes to "#". sections holds each key once in first-seen order and is then
		// sorted, so "#" comes before any letter because of its lower char code.
		if (!"filterUser".equals(filterType)) {
			HashMap<String, List<User>> map = new HashMap<String, List<User>>();
			List<String> sections = new LinkedList<String>();
			for(User user : users){
				String firstSpell = PinyinUtils.getFirstSpell(user.getName());
				if(firstSpell.length() == 0){
					firstSpell = "#";
				}else if(!Character.isLetter(firstSpell.charAt(0))){
					firstSpell = "#";
				}
				List<User> us = map.get(firstSpell);
				if(us == null){
					us = new LinkedList<User>();
					map.put(firstSpell, us);
					sections.add(firstSpell);
				}
				user.setHideInfoView(true);
				us.add(user);
				totalCount++;
			}
			Collections.sort(sections);
			for(String section : sections){
				// The header is registered under its key so that getPositionForSection can find it
				// from the indexer.
				mSectionAdapter.addSection(section, new AdbSectionAdapter(this, section));
				for(User user : map.get(section)){
					AdbUserAdapter adapter = new AdbUserAdapter(this);
					adapter.addItem(user);
					adapter.setOnChildViewClickListener(this);
					adapter.setOnCheckCallback(this);
					if (mChooseType == 2) {
						adapter.setIsCheck(true);
					}else {
						adapter.setIsCheck(false);
					}
					// Users already in mMapLocalSelectedUsers are shown as locked.
					if (mMapLocalSelectedUsers.containsKey(user.getId())) {
						adapter.setNoChange(true);
					}
					if (selectedList != null && selectedList.contains(user.getId())) {
						if (NetAppWebViewActivity.selectorJsModel.getSelectedChange() == null || NetAppWebViewActivity.selectorJsModel.getSelectedChange()) {
						}else {
							adapter.setNoChange(true);
						}
					}
					if (banList != null && banList.contains(user.getId())) {
						adapter.setNoClick(true);
					}
					mSectionAdapter.addSection(adapter);
					
					
				}
			}
			// The indexer letters are only replaced when the user branch runs.
			mSectionIndexerView.setSections(sections);
		}
		// If fixed sections exist but a local search matched nothing, an image section is appended
		// as the empty-result hint. With nothing at all and no search text, the tips view is
		// shown; with search text the list stays detached.
		if (mSectionAdapter.getCount() > 0) {
			if (addressTips != null) {
				addressTips.setVisibility(View.GONE);	
			}
			//没有搜索到用户信息时添加图片提示
			if(isLocalAddress&&users.size()==0&&groups.size()==0){
				 mSectionAdapter.addSection(new ImageSectionAdapter(this));
			}
			mListView.setAdapter(mSectionAdapter);
			
		}else if(TextUtils.isEmpty(key) && addressTips != null){
			addressTips.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Counts the unfiltered address book; mAdb must already be loaded or this throws.
	 */
	protected int getGroupSectionItemCount(){
		return mAdb.getGroups().size();
		
	}
	
	protected int getUserSectionItemCount(){
		return mAdb.getUsers().size();
	}
	
	/**
	 * With an empty key this returns the same collection and sets the display flags on every
	 * group. With a key it returns a new list of groups whose name contains the key
	 * (case-sensitive), and those flags are not set.
	 */
	protected Collection<Group> filterGroups(Collection<Group> groups,String key){
		if(TextUtils.isEmpty(key)){
			for(Group g : groups){
				g.setHideInfoView(true);
				g.setShowSize(true);
			}
		}else{
			Collection<Group> filters = new ArrayList<Group>();
			for(Group g : groups){
				if(g.getName().contains(key)){
					filters.add(g);
				}
			}
			groups = filters;
		}
		return groups;
	}
	
	/**
	 * Same substring match as filterGroups, but no display flags are set here.
	 */
	protected Collection<User> filterUsers(Collection<User> users,String key){
		if(!TextUtils.isEmpty(key)){
			Collection<User> filters = new ArrayList<User>();
			for(User u : users){
				if(u.getName().contains(key)){
					filters.add(u);
				}
			}
			users = filters;
		}
		return users;
	}
	
	/**
	 * Reads with an empty default and deserializes; the caller treats null as no cached copy.
	 */
	protected AddressBooks getAdbFromSD(){
		String addressbooks = (String) SharedPreferenceManager.getSPValue("addressbooks_encrypt", "addressbooks", "");
		return (AddressBooks)StringUitls.getObjectFromString(addressbooks);
	}
	protected void saveAdbToSD(){
		SharedPreferenceManager.putSPValue("addressbooks_encrypt", StringUitls.getStringFromObject(mAdb));
	}
	

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			searchImage.setVisibility(View.GONE);
		}
		// Returning false lets the EditText still handle the touch after the search image is
		// hidden.
		return false;
	}

}
