/*
 * Shows the user's IM groups as a list sectioned by first letter, with a search box and check
 * boxes for picking groups. onCreate wires the views and registers for group events, and onResume
 * asks for the group list through IM_GetGroup while the static isRefresh flag is set.
 * onEventRunEnd stores the result in mGroups, shows the count in the title and builds the list
 * adapter through getSectionAdapter. Events that change groups trigger a fresh IM_GetGroup. Each
 * keystroke in the search box rebuilds the adapter from mGroups, and row clicks go to group
 * details, to forward or share dialogs, or to the inherited selector methods, depending on the
 * mode flags.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.XMessage;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GroupListBaseActivity extends UserChooseBaseActivity implements AdapterView.OnItemClickListener,AdbAdapter.OnChildViewClickListener , TextWatcher,View.OnTouchListener,SectionIndexerView.OnSectionListener {

	/**
	 * Holds the last successful IM_GetGroup result and is null until one arrives; searches build
	 * filtered copies and never change it.
	 */
	private Collection<Group> mGroups;
	/**
	 * Replaced on every load and every search keystroke; onSectionSelected maps index-bar sections
	 * through whichever adapter is current.
	 */
	protected SectionIndexerAdapter mSectionAdapter;

	private ListView mListView;
	protected EditText mEditText;
	protected ImageView ivClear;
	/**
	 * Static, so every instance shares it; onCreate sets it to true, and onResume fetches groups
	 * only while it is true.
	 */
	public static boolean isRefresh = true;
	protected SectionIndexerView mSectionIndexerView;

	protected TextView mTextViewLetter;
	/**
	 * Read from the "chooseType" intent extra with default 0; the value 2 makes getSectionAdapter
	 * call setIsCheck(true) on every row adapter.
	 */
	protected int chooseType;

	protected RelativeLayout searchImage,sizeBar;
	protected View titleBar, listContainer;
	protected XMessage message;
	protected MsgRevoke msgRevoke;
	private String largePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chooseType = getIntent().getIntExtra("chooseType", 0);

		mListView = (ListView) findViewById(R.id.lv);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(null);
		mEditText = (EditText) findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		ivClear = (ImageView)findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		titleBar = findViewById(R.id.viewTitle);
		listContainer = findViewById(R.id.ll_content);
		searchImage = (RelativeLayout)findViewById(R.id.search_image);
		sizeBar = (RelativeLayout)findViewById(R.id.size_bar);
		findViewById(R.id.selectedSize).setOnClickListener(
				this);
		
		mTextViewLetter = (TextView) findViewById(R.id.tvLetter);
		mSectionIndexerView = (SectionIndexerView) findViewById(R.id.si);
		mSectionIndexerView.setOnSectionListener(this);
		mSectionIndexerView.setTextViewPrompt(mTextViewLetter);

		// Stays up until the first IM_GetGroup result reaches onEventRunEnd, which dismisses it on
		// success and on failure alike.
		showXProgressDialog();

		mEditText.setOnTouchListener(this);


		// IM_GetGroup is removed again in onPause and registered again in onResume, so these calls
		// come in pairs.
		addAndManageEventListener(EventCode.IM_GetGroup, true);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);

		addAndManageEventListener(EventCode.IM_CreateGroup);
		addAndManageEventListener(EventCode.IM_ExitGroup);
		addAndManageEventListener(EventCode.IM_ExitToDismissGroup);
		addAndManageEventListener(EventCode.IM_DismissGroup);
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
		addAndManageEventListener(EventCode.GC_UploadGroupAvatar);
		isRefresh = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		addAndManageEventListener(EventCode.IM_GetGroup, true);
		if (isRefresh) {
			mEventManager.pushEvent(EventCode.IM_GetGroup);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeEventListener(EventCode.IM_GetGroup);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are built against AddressBooksNewActivity.group when that static field is set,
		// and against this activity otherwise.
		return onCreateDialogActivity(id, AddressBooksNewActivity.group == null ? this
				: AddressBooksNewActivity.group);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.IM_GetGroup) {
			dismissXProgressDialog();
			// A failed load leaves the previous list and count in place; a null result shows a
			// count of 0, and a null or empty result clears the list.
			if (event.isSuccess()) {
				mGroups = (Collection<Group>) event.getReturnParamAtIndex(0);
				setGroupCount(mGroups == null ? 0 : mGroups.size());
				if (mGroups != null && mGroups.size() > 0) {
					mSectionAdapter = getSectionAdapter(mGroups);
					mListView.setAdapter(mSectionAdapter);
					mListView.setTag(mSectionAdapter);
				} else {
					mListView.setAdapter(null);
				}
			}
		} else if (eventCode == EventCode.IM_CreateGroup
				|| eventCode == EventCode.IM_ExitGroup
				|| eventCode == EventCode.IM_DismissGroup
				|| eventCode == EventCode.IM_ChangeGroupName) {
			if (event.isSuccess()) {
				mEventManager.pushEvent(EventCode.IM_GetGroup);
			}
		} else if (eventCode == EventCode.IM_ExitToDismissGroup) {
			mEventManager.pushEvent(EventCode.IM_GetGroup);
		} else if (eventCode == EventCode.GC_UploadGroupAvatar) {
			// Only the avatars change here, so the rows are redrawn instead of rebuilt.
			if (mSectionAdapter != null) {
				mSectionAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * For a count of 5 the title reads as the group string followed by "(5)".
	 */
	private void setGroupCount(int count) {
		mTextViewTitle.setText(getResources().getString(R.string.group) + "("
				+ count + ")");
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String theKey = mEditText.getText().toString().trim();
		if (mSectionAdapter != null) {
			mSectionAdapter.clear();
		}
		if (!TextUtils.isEmpty(theKey) && mGroups != null) {
			ivClear.setVisibility(View.VISIBLE);
			Collection<Group> collection = new ArrayList<>();
			for(Group group:mGroups){
				if (group.getName().contains(theKey)) {
					collection.add(group);
				}
			}
			if (collection.size() > 0) {
				mSectionIndexerView.setVisibility(View.VISIBLE);
				mSectionAdapter = getSectionAdapter(collection);
				mListView.setAdapter(mSectionAdapter);
				mListView.setTag(mSectionAdapter);
			} else {
				mSectionIndexerView.setVisibility(View.GONE);
				mListView.setAdapter(null);
			}
		} else {
			ivClear.setVisibility(View.GONE);
			// While mGroups is still null, clearing the text leaves the list as it is.
			if (mGroups != null) {
				Collection<Group> collection = new ArrayList<>();
				collection.addAll(mGroups);
				if (collection.size() > 0) {
					mSectionIndexerView.setVisibility(View.VISIBLE);
					mSectionAdapter = getSectionAdapter(collection);
					mListView.setAdapter(mSectionAdapter);
					mListView.setTag(mSectionAdapter);
				} else {
					mSectionIndexerView.setVisibility(View.GONE);
					mListView.setAdapter(null);
				}
			}
		}

	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.ivClear) {
			// Setting empty text fires onTextChanged, which hides this icon and restores the full
			// list.
			mEditText.setText(null);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if(motionEvent.getAction()==MotionEvent.ACTION_DOWN){
			searchImage.setVisibility(View.GONE);
		}
		// Returning false lets the EditText still handle the touch for focus and cursor placement.
		return false;
	}

	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// The index bar reports a section number, which the adapter turns into the list position
		// of that section's header.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}
	/**
	 * Puts each group in a bucket keyed by the first spelling from PinyinUtils, with an empty or
	 * non-letter result going to "#". Initials "B", "A" and "1" give the sections "#", "A", "B",
	 * because '#' sorts before letters. Each group gets its own single-item AdbGroupAdapter after
	 * its section header. This also sets flags on the Group objects and replaces the index bar
	 * sections.
	 */
	private SectionIndexerAdapter getSectionAdapter(Collection<Group> users) {
		SectionIndexerAdapter sectionAdapter = new SectionIndexerAdapter();
		//用于禁选
		ArrayList<String> banUsersList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
		//用于显示对号
		ArrayList<String> selectedListAll = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
		HashMap<String, List<Group>> map = new HashMap<String, List<Group>>();
		List<String> listSection = new LinkedList<String>();
		for (Group user : users) {
			String groupName = PinyinUtils.getFirstSpell(user.getName());
			if(groupName.length() == 0){
				groupName = "#";
			}else if(!Character.isLetter(groupName.charAt(0))){
				groupName = "#";
			}
			List<Group> list = map.get(groupName);
			if (list == null) {
				list = new LinkedList<Group>();
				map.put(groupName, list);

				listSection.add(groupName);
			}
			user.setHideInfoView(true);
			user.setShowSize(true);
			list.add(user);
		}
		Collections.sort(listSection);
		for (String name : listSection) {
			sectionAdapter.addSection(name, new AdbSectionAdapter(this, name));
			for (Group item : map.get(name)) {
				AdbGroupAdapter adapter = new AdbGroupAdapter(this);
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.addItem(item);
				if(chooseType == 2){
					adapter.setIsCheck(true);
				}else{
					adapter.setIsCheck(false);
				}
				// A row that is already selected is locked only when the selector model reports
				// that changes are not allowed, that is, getSelectedChange returns false; a null
				// value leaves it changeable.
				if(selectedListAll != null&&selectedListAll.contains(item.getId())){
					if(NetAppWebViewActivity.selectorJsModel.getSelectedChange()!= null && !NetAppWebViewActivity.selectorJsModel.getSelectedChange()){
						adapter.setNoChange(true);
					}
				}
				//禁选
				if(banUsersList != null && banUsersList.contains(item.getId())){
					adapter.setNoClick(true);
				}
				sectionAdapter.addSection(adapter);
			}
		}
		// The index bar gets the same sorted list that produced the headers, so section numbers
		// match getPositionForSection.
		mSectionIndexerView.setSections(listSection);
		return sectionAdapter;
	}
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if(viewId == R.id.ivInfo){
			GroupDetailActivity.launch(this, ((Group)item).getId(), ((Group)item).getName());
		}else if(viewId == R.id.tvName && boolIsintransit){
			if (item instanceof Group) {
				Group group = (Group)item;
				largePath = (String)SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
				dismissXProgressDialog();
				showIntransitDialogIsFriend(this,  group.getId(), group.getName(),false);
			}
			SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		}else if(viewId == R.id.tvName && isFromWebShare){
			if (item instanceof Group) {
				Group group = (Group)item;
				showWebShareDialog(this, group.getId(), group.getName(),"group", "GroupListBaseActivity");
			}
			SharedPreferenceManager.putSPValue("intransit_encrypt", "");
		} else if(viewId == R.id.cb){
			if(v instanceof CheckBox){
				CheckBox cb = (CheckBox)v;
				if(cb.isClickable()){
					// In single-choice JS mode, checking adds the item, and the activity then
					// finishes whether the box was checked or unchecked.
					if(mChooseType == 1 && isFromJS){
						//单选群
						if(cb.isChecked()){
							if(item instanceof Group){
								Group group = ((Group)item);
								addSelectorGroup(group);
							}else if (item instanceof User) {
								User user = (User)item;
								addSelectorUser(user);
							}
						}
						isFinish = true;
						finish();
					}else{
						if(cb.isChecked()){
							// In multi-choice mode, the limit is checked before adding; at the
							// limit the box is unchecked again and a toast explains why.
							// Unchecking removes the group.
							if(isLimit()){
								cb.setChecked(false);
								mToastManager.show(getString(R.string.selector_adduser_limit));
							}else{
								if(item instanceof Group){
									Group group = (Group)item;
									addSelectorGroup(group);
								}
							}
						}else {
							if(item instanceof Group){
								Group group = (Group)item;
								removeSelectorGroup(group);
							}
						}
					}
				}
			}
		} else if(isFromJS && item instanceof Group){
			Group group = (Group)item;
			addSelectorGroup(group);
		}
	}
}
