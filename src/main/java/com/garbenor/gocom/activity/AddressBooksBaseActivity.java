/*
 * Shows the address book as one sectioned list: departments, groups, and users bucketed by the
 * first-spell string of their names, filtered by the search box. On each resume until a fetch
 * succeeds, it pushes GC_GetAddressBooks. onEventRunEnd stores the result and caches it serialized
 * in shared preferences, or falls back to that cache on failure, then handleSections rebuilds
 * every adapter. Checking a department or group first fetches its members through an event, and
 * the check is only recorded when that event returns. Tapping a group or user name opens a confirm
 * dialog that pushes a forwarding event and finishes the activity.
 */
package com.garbenor.gocom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbDepartmemberAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbOnlineSectionAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.improtocol.AddressBooks;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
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

public class AddressBooksBaseActivity extends UserChooseBaseActivity
	  implements AdapterView.OnItemClickListener,AdbAdapter.OnChildViewClickListener,SectionIndexerView.OnSectionListener,TextWatcher{
	
	protected ListView mListView;
	private SectionIndexerAdapter mSectionAdapter;
	
	protected SectionIndexerView mSectionIndexerView;
	protected TextView mTextViewLetter;
	protected ImageView ivClear;
	protected EditText mEditText;
	private AdbGroupAdapter mGroupAdapter;
	private AdbDepartmemberAdapter mDepartAdapter;
	private AdbSectionAdapter mGroupSectionAdapter;
	
	private AddressBooks mAdb;
	
	/**
	 * Copied into the department and group adapters once in onCreate, so a subclass must set it
	 * before calling super.onCreate; user adapters read it again on every handleSections rebuild.
	 */
	protected boolean mIsCheck;
	private String strIntransit;
    protected Boolean boolIsintransit = false;
    protected Boolean boolIslargephototointransit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // The three extras are read before any view setup; sourceClass later decides whether
		 // departments and online sections are listed at all.
		 this.sourceClass = getIntent().getStringExtra("sourceClass");
		 boolIsintransit = getIntent().getBooleanExtra("isintransit", false);
		 boolIslargephototointransit = getIntent().getBooleanExtra("islargephototointransit", false);
		mListView = (ListView)findViewById(R.id.lv);
		mListView.setDivider(null);
		
		mListView.setOnItemClickListener(this);
		
		mSectionIndexerView = (SectionIndexerView)findViewById(R.id.si);
		mSectionIndexerView.setOnSectionListener(this);
		
		mTextViewLetter = (TextView)findViewById(R.id.tvLetter);
		mSectionIndexerView.setTextViewPrompt(mTextViewLetter);
		
		mSectionAdapter = new SectionIndexerAdapter();
		// These adapters are created once and refilled by replaceAll on each rebuild, while
		// per-letter user adapters are recreated every time.
		mGroupSectionAdapter = new AdbSectionAdapter(this,getString(R.string.address_groups));
		mDepartAdapter = new AdbDepartmemberAdapter(this);
		mGroupAdapter = new AdbGroupAdapter(this);
		
		mDepartAdapter.setOnChildViewClickListener(this);
		mGroupAdapter.setOnChildViewClickListener(this);
		mDepartAdapter.setOnCheckCallback(this);
		mDepartAdapter.setIsCheck(mIsCheck);
        mGroupAdapter.setOnCheckCallback(this);
        mGroupAdapter.setIsCheck(mIsCheck);
        
        SharedPreferences sp=SharedPreferenceManager.getSharedPreferences(this); 
        // Read here, but the group-name path resets the stored "intransit" value to empty.
        strIntransit=sp.getString("intransit", "");
        ivClear = (ImageView)findViewById(R.id.ivClear);
        ivClear.setOnClickListener(this);
        mEditText = (EditText)findViewById(R.id.etSearch);
        mEditText.addTextChangedListener(this);
        // Only these two events are registered here; results for GC_GetORG and the group-member
        // events are still handled in onEventRunEnd.
        this.addAndManageEventListener(EventCode.GC_GetAddressBooks);
        this.addAndManageEventListener(EventCode.IM_LoadVCard);
	}
    protected void onDestroy(){
    	super.onDestroy();
    }
	@Override
	protected void onResume() {
		super.onResume();
		// mGetSuccess stays false after a failed fetch even when the cached book was shown, so
		// every later resume retries the fetch with the progress dialog.
		if(!mGetSuccess){
			this.showXProgressDialog();
			mEventManager.pushEvent(EventCode.GC_GetAddressBooks);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	private String largePath;
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId() == R.id.ivClear){
			// Clearing the text fires onTextChanged, which hides this icon and rebuilds the
			// unfiltered list.
			mEditText.setText(null);
		}
	}

	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if(viewId == R.id.ivInfo){
			launchDetails(item);
		}else if(viewId == R.id.cb){
			CheckBox cb = (CheckBox)v;
			if(cb.isChecked()){
				if(item instanceof Departmember){
					Departmember dm = (Departmember)item;
					// Only non-user department entries need a fetch; the check is completed in
					// onEventRunEnd under GC_GetORG, with the id as parameter 0.
					if(!dm.isUser()){
						showProgressDialog();
						mEventManager.pushEvent(EventCode.GC_GetORG, dm.getId(), dm);
					}
				}else if(item instanceof Group){
					Group g = (Group)item;
					showProgressDialog();
					mEventManager.pushEvent(EventCode.IM_GetGroupMember, g.getId());
				}else if(item instanceof User){
					User u = (User)item;
					// Users need no fetch, so they are added to the selection immediately.
					addCheckUser(u.getId(), u.getName(), true);
				}
			}else{
				if(item instanceof Departmember){
					Departmember dm = (Departmember)item;
					removeCheckDepartmember(dm.getId());
				}else if(item instanceof Group){
					Group g = (Group)item;
					removeCheckGroup(g.getId());
				}else if(item instanceof Discussion){
					Discussion d = (Discussion)item;
					removeCheckDiscussion(d.getId());
				}else if(item instanceof User){
					User u = (User)item;
					removeCheckUser(u.getId(),true);
				}
			}
		}else if(viewId == R.id.tvName) {

            if(item instanceof Group){
                //当转发用户名片和图文时，选中某个用户后给出提示
                Group group = (Group)item;
                // Path is read at tap time, so the value stored in "largephotopath" at that moment
                // is what a large-photo forward sends.
                largePath = SharedPreferenceManager.getSharedPreferences(this).getString("largephotopath",  "");
                dismissXProgressDialog();
                showIntransitDialogList(this,group.getId(),group.getName());
                // show() returns before the user answers, so this reset is written while the
                // dialog is still open.
                SharedPreferences.Editor edit1 = SharedPreferenceManager.getSharedPreferences(this).edit();
                edit1.putString("intransit", "");
                edit1.commit();

            }else if(item instanceof User){
                //当转发用户名片和图文时，选中某个用户后给出提示
                User user = (User)item;
                largePath = SharedPreferenceManager.getSharedPreferences(this).getString("largephotopath",  "");
                showIntransitDialogIsFriend(this,user.getId(),user.getName());
            }

        }
	}

	//确定转发,弹出窗口判断是否确定群组转发
    public void showIntransitDialogList(Context context, final String id, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.intransitto);
        builder.setMessage(name);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Large-photo mode for groups is chosen by the static marker on
                        // ShowChatPhotosActivity, not by boolIslargephototointransit; the marker
                        // is cleared right after so the next forward defaults to the plain event.
                        if(ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
                            AndroidEventManager.getInstance().pushEvent(
                                    EventCode.LARGE_INTRANSIT_FROMGROUP, id, name,largePath);
                        }else{
                            AndroidEventManager.getInstance().pushEvent(
                                    EventCode.INTRANSIT_FROMGROUP, id, name);
                        }
                        ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT = "";
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only marks strIntransit; the activity stays open so another
                        // target can be picked.
                        strIntransit = "intransit";
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    //判断是否确定转发单个联系人
    public void showIntransitDialogIsFriend(Context context, final String id, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.intransitto);
        builder.setMessage(name);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // boolIsintransit wins when both flags are set; when neither is set no
                        // event is pushed, but the activity still finishes.
                        if (boolIsintransit) {
                            AndroidEventManager.getInstance().pushEvent(
                                    EventCode.INTRANSIT_FROMSINGLE, id, name);
                        } else if (boolIslargephototointransit) {

                            AndroidEventManager.getInstance().pushEvent(
                                    EventCode.LARGE_INTRANSIT_FROMSINGLE, id, name,largePath);
                        }
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Uses the trimmed field text for icon visibility, while handleSections filters with the
		// untrimmed text.
		if(!TextUtils.isEmpty(mEditText.getText().toString().trim()))
			ivClear.setVisibility(View.VISIBLE);
		else
			ivClear.setVisibility(View.GONE);
		// Every keystroke rebuilds all sections from mAdb; before the first load or cache read
		// there is nothing to filter.
		if(null != mAdb){
			this.handleSections(mAdb);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// The index view's section number is mapped by the composite adapter to the flat list row
		// of that header.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}
	public boolean mGetSuccess =false;
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// Success takes return parameter 0 as the book and caches it; failure shows the cached
		// copy if one was read, otherwise only a disconnect toast.
		if(event.getEventCode() == EventCode.GC_GetAddressBooks){// 正式的获取通讯录代码
			this.dismissXProgressDialog();
			if(!event.isSuccess()){
				AddressBooks adb = this.getAdbFromSD();
				if(null != adb){
					mAdb = adb;
					handleSections(mAdb);
					mGetSuccess = false;
				}else{
					mToastManager.show(R.string.toast_disconnect);
				}
			}else{
				AddressBooks adb = (AddressBooks)event.getReturnParamAtIndex(0);
				mAdb = adb;
				handleSections(mAdb);
				mGetSuccess = true;
				this.saveAdbToSD();
			}
		}else if(code == EventCode.GC_GetORG){
			if(event.isSuccess() ){
				String id = (String)event.getParamAtIndex(0);
				List<Departmember> departs = filterDepartmembers((List<Departmember>)event.getReturnParamAtIndex(0));
				
				// Members are stored under the department id before addCheckDepartmember runs,
				// which relies on that map entry.
				mMapIdToDepartChilds.put(id, departs);
				addCheckDepartmember(id);
			}
		}else if(code == EventCode.IM_GetGroupMember){
			if(event.isSuccess()){
				String id = (String)event.getParamAtIndex(0);
				Collection<GroupMember> members = filterGroupMembers((Collection<GroupMember>)event.getReturnParamAtIndex(0));
				
				mMapIdToGroupMember.put(id, members);
				addCheckGroup(id);
			}
		}else if(code == EventCode.IM_GetGroupMembersForDetail){
			if(event.isSuccess()){
				String id = (String)event.getParamAtIndex(0);
				Collection<User> users = (Collection<User>)event.getReturnParamAtIndex(0);
				mMapIdToDiscussionMember.put(id, users);
				addCheckDiscussion(id);
			}
		}else if(code == EventCode.IM_LoadVCard){
			if(event.isSuccess()){
				// Redraws visible rows so newly loaded vCard data appears without rebuilding the
				// adapters.
				mListView.invalidateViews();
			}
		}
	}
	protected void handleSections(AddressBooks adb){
		String key = mEditText.getText().toString();
		// Detaching first makes the list drop its old rows while the adapters are cleared and
		// refilled.
		mListView.setAdapter(null);
		Collection<Departmember> departs = filterDeparts(adb.getDeparts(),key);
		Collection<Group> groups = filterGroups(adb.getGroups(),key);
		Collection<User> users = filterUsers(adb.getUsers(),key);
		
		mDepartAdapter.replaceAll(departs);
		mGroupAdapter.replaceAll(groups);
		// The groups header shows only when the filtered department or group adapter has rows; the
		// department count counts even when that adapter is not added below.
		if(mDepartAdapter.getCount() <= 0 && mGroupAdapter.getCount() <= 0)
			mGroupSectionAdapter.setVisible(false);//判断组织数大于0或群组数大于0 setVisible为true不然为false
		else
			mGroupSectionAdapter.setVisible(true);
			
		mSectionAdapter.clear();
		// The two online sections are added only outside check mode, when not opened from
		// RecentUserActivity, and when the local user string lacks "@guest".
		if(!mIsCheck && (TextUtils.isEmpty(sourceClass) || !this.sourceClass.equals(RecentUserActivity.class.getName())) &&  !GCApplication.getLocalUser().contains("@guest")){
	        mSectionAdapter.addSection(new AdbOnlineSectionAdapter(this, getString(R.string.addressbooks_online)));
	        mSectionAdapter.addSection(new AdbOnlineSectionAdapter(this, getString(R.string.group)));
		}
        // Order of addSection is the on-screen order: optional online sections, groups header,
        // departments, groups, then one header plus user adapter per letter section.
        mSectionAdapter.addSection(mGroupSectionAdapter);
        if(TextUtils.isEmpty(sourceClass) || !this.sourceClass.equals(RecentUserActivity.class.getName())){
        	mSectionAdapter.addSection(mDepartAdapter);
        }
        mSectionAdapter.addSection(mGroupAdapter);
        
        HashMap<String,List<User>> map = new HashMap<String,List<User>>();
        List<String> sections = new LinkedList<String>();
        for(User user : users){
        	// The key is the whole string returned by getFirstSpell, not one letter; an empty
        	// result or one starting with a non-letter, e.g. "9ab", goes to "#".
        	String name = PinyinUtils.getFirstSpell(user.getName());
        	if(name.length() == 0)
        		name = "#";
        	else if(!Character.isLetter(name.charAt(0)))
        		name = "#";
        	
        	List<User> us = map.get(name);
        	if(null == us){
        		us = new LinkedList<User>();
        		map.put(name, us);
        		sections.add(name);
        	}
        	us.add(user);
        }
        // Natural String order puts "#" (code 35) before letters and uppercase before lowercase
        // keys, and the index view receives this same sorted list.
        Collections.sort(sections);
        for(String section : sections){
        	mSectionAdapter.addSection(section, new AdbSectionAdapter(this,section));
        	AdbUserAdapter au = new AdbUserAdapter(this);
        	au.addAll(map.get(section));
        	au.setOnChildViewClickListener(this);
        	au.setOnCheckCallback(this);
        	au.setIsCheck(mIsCheck);
        	mSectionAdapter.addSection(au);
        }
        mSectionIndexerView.setSections(sections);

		mListView.setAdapter(mSectionAdapter);
	}

	@Override
	protected void onChooseViewRemoved(Object tag) {
		super.onChooseViewRemoved(tag);
		mListView.invalidateViews();
	}

	/**
	 * Counts rows left after filtering, so it shrinks as the search text narrows.
	 */
	protected int getGroupSectionItemCount(){
		return mGroupAdapter.getCount()+ mDepartAdapter.getCount();
	}
	
	/**
	 * Plain case-sensitive substring match on the name; an empty or null key returns the given
	 * collection itself, not a copy.
	 */
	protected Collection<Departmember> filterDeparts(Collection<Departmember> departs,String key){
		if(!TextUtils.isEmpty(key)){
			Collection<Departmember> filters = new ArrayList<Departmember>();
			for(Departmember dm : departs){
				if(dm.getName().contains(key)){
					filters.add(dm);
				}
			}
			departs = filters;
		}
		return departs;
	}
	
	protected Collection<Group> filterGroups(Collection<Group> groups,String key){
		if(!TextUtils.isEmpty(key)){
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
	
	protected Collection<Discussion> filterDiscussions(Collection<Discussion> discussions,String key){
		if(!TextUtils.isEmpty(key)){
			Collection<Discussion> filters = new ArrayList<Discussion>();
			for(Discussion d : discussions){
				if(d.getName().contains(key)){
					filters.add(d);
				}
			}
			discussions = filters;
		}
		return discussions;
	}
	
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
	
	protected AddressBooks getAdbFromSD(){
		SharedPreferences sp=SharedPreferenceManager.getSharedPreferences(this); 
		String addressbooks=sp.getString("addressbooks", "");
		// The caller treats a null result as no cached book.
		AddressBooks adb = (AddressBooks) StringUitls.getObjectFromString(addressbooks);
		return adb;
	}
	
	protected void saveAdbToSD(){
		SharedPreferences sp=SharedPreferenceManager.getSharedPreferences(this); 
	    // commit() writes synchronously, so the cache is on disk before onEventRunEnd returns.
	    sp.edit().putString("addressbooks", StringUitls.getStringFromObject(mAdb)).commit();
	}

}
