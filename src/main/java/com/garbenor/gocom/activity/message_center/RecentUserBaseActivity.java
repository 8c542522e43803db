/*
 * Lets the user pick people, groups or an app entry from recent chats, or open the organisation,
 * local and group address books, for a web page's selector, for adding group members, or as the
 * target of a forwarded message. onCreate reads intent extras and the shared selectorJsModel to
 * decide which entries and which selection mode apply, then getRecentUsers loads recent chats.
 * getRecentUsers and each search keystroke go through handleSections and filterRecent, which
 * rebuild the list from one single-row adapter per chat. Bus events keep the list, the message
 * being forwarded and its revoke notice up to date. onDestroy clears the selection state shared
 * with the web page and saves the cached group ids.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.ShowChatPhotosActivity;
import com.garbenor.gocom.activity.address_books.AddFromGroupActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromAdbActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromOrgActivity;
import com.garbenor.gocom.activity.address_books.UserChooseBaseActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.XMessage;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.view.NoScrollListView;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentUserBaseActivity extends UserChooseBaseActivity 
							implements AdapterView.OnItemClickListener,AdbAdapter.OnChildViewClickListener,
							SectionIndexerView.OnSectionListener,
							TextWatcher,View.OnTouchListener{
	
	protected NoScrollListView mListView;
	private SectionIndexerAdapter mSectionAdapter;
	private AdbSectionAdapter mGroupSectionAdapter;
	protected EditText mEditText;
	protected LinearLayout fileHelper;
	protected ImageView ivClear;
	private RelativeLayout searchImage;
	private LinearLayout addressLocal;
	private LinearLayout addressBooksOnline; //通讯录
	private LinearLayout addressGroup;		//群组
	protected View orgLine;					//通讯录分割线
	protected View groupLine;				//群组的分割线
	protected View localAddressLine;		//本地通讯录的分割线
	protected boolean mIsMultiSelect; //多选
	private boolean isIntransit;      //转发
	protected XMessage message;	  //为了判别转发的消息是否被撤回
	protected MsgRevoke msgRevoke = null;  //判断撤回的实体
	private boolean islargephototointransit; //大图转发
	private String largePath;        	  //大图path
	
	protected boolean isFromJS;			//判断是否是网页获取通讯录
	protected boolean onlySelectUser;	//只选人
	protected boolean onlySelectGroup;	//只选群
	protected boolean onlySelectApp;	//只选应用
	protected boolean isWhiteList;		//来自白名单
	protected String selObjType;		//要求选人还是群
	protected boolean hideRecent;       //是否隐藏最近聊天记录
	
	/**
	 * Recent chats after the type filter in getRecentUsers. It stays null when recent chats are
	 * hidden or only apps may be picked, and onTextChanged then leaves the list untouched.
	 */
	List<RecentChat> recentChats = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAndManageEventListener(EventCode.SELECTED_USERS);
		// Intent extras are read first; parserJsData further down may override mChooseType, so
		// mIsMultiSelect is worked out only after it.
		isIntransit = getIntent().getBooleanExtra("isintransit", false);
		islargephototointransit = getIntent().getBooleanExtra("islargephototointransit", false);
		mChooseType = getIntent().getIntExtra("chooseType", 1); 
		userName = getIntent().getStringExtra("userName");
		mListView = (NoScrollListView)findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mSectionAdapter = new SectionIndexerAdapter();
		// This header section is always the first section, added ahead of the chat rows on every
		// rebuild in handleSections.
		mGroupSectionAdapter = new AdbSectionAdapter(this,getString(R.string.recent_chat));
		
		ivClear = (ImageView)findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);
		addressBooksOnline = (LinearLayout) findViewById(R.id.addressbooks_org);
        addressBooksOnline.setOnClickListener(this);
		addressLocal = (LinearLayout)findViewById(R.id.address_local);
		addressLocal.setOnClickListener(this);
		searchImage = (RelativeLayout)findViewById(R.id.search_image);
		fileHelper = (LinearLayout)findViewById(R.id.address_filehelper);
		fileHelper.setOnClickListener(this);
		orgLine = findViewById(R.id.line_org);
		groupLine = findViewById(R.id.line_grp);
		localAddressLine = findViewById(R.id.line_local);
		addressGroup = (LinearLayout) findViewById(R.id.address_group);
		addressGroup.setOnClickListener(this);
		mEditText.setOnTouchListener(this);
		
		isFromJS = getIntent().getBooleanExtra("isFromJS", false);
		// Must run before getRecentUsers at the end of onCreate, because it sets hideRecent and
		// the onlySelect flags that decide which chats are loaded.
		if(isFromJS){
			parserJsData();
			changeSizeBar();
		}
		
		// Type 2 means multi-select; any other value, including the default 1, gives single select
		// with no checkboxes in the rows.
		if(mChooseType == 2){
			mIsMultiSelect = true;
		}else{
			mIsMultiSelect = false;
		}
		
		if(boolIsintransit){
			fileHelper.setVisibility(View.GONE);
		}
		// When adding to or creating a group, the local user, and the chat partner when coming
		// from a single chat, go into mMapLocalSelectedUsers. handleSections then shows their rows
		// as unchangeable, and their ids are published as the web model's selectedListAll.
		if(addOrCreatGrp){
			addressGroup.setVisibility(View.GONE);
			groupLine.setVisibility(View.GONE);
			
			ArrayList<String> selectedListAll = new ArrayList<String>();
			if(!mMapLocalSelectedUsers.containsKey(GCApplication.getLocalUser())){
				mMapLocalSelectedUsers.put(GCApplication.getLocalUser(), GCApplication.getLocalUser());
				if(!selectedListAll.contains(GCApplication.getLocalUser())){
					selectedListAll.add(GCApplication.getLocalUser());
				}
			} 
			if(isFromSingleChat){
				if(!TextUtils.isEmpty(userId)){
					mMapLocalSelectedUsers.put(userId, userName);
					if(!selectedListAll.contains(userId)){
						selectedListAll.add(userId);
					}
				}
			}
			if(selectedListAll.size() > 0){
				NetAppWebViewActivity.selectorJsModel.setSelectedListAll(selectedListAll);
			}
		}
		
		addAndManageEventListener(EventCode.RecentChatChanged);
		addAndManageEventListener(EventCode.PUSH_P2P_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.PUSH_GROUP_MESSAGE_REVOKE);
		addAndManageEventListener(EventCode.TRANSFER_MESSAGE);
		getRecentUsers();
	}
	
	/**
	 * 解析js传值
	 */
	protected void parserJsData(){
		if(NetAppWebViewActivity.selectorJsModel != null){
			String selType = NetAppWebViewActivity.selectorJsModel.getSelType();
			selObjType = NetAppWebViewActivity.selectorJsModel.getSelObjType();
			if("0".equals(selType)){
				mChooseType = 1;
			}else if("1".equals(selType)){
				mChooseType = 2;
			}else if("2".equals(selType)){
				mChooseType = 1;
				addButtonInTitleRight(R.string.multiselect);
			}
			if("0".equals(selObjType)){
				addressGroup.setVisibility(View.GONE);
				groupLine.setVisibility(View.GONE);
				fileHelper.setVisibility(View.GONE);
				onlySelectUser = true;
			}else if("1".equals(selObjType)){
				addressBooksOnline.setVisibility(View.GONE);
				orgLine.setVisibility(View.GONE);
				fileHelper.setVisibility(View.GONE);
				onlySelectGroup = true;
			}else if("2".equals(selObjType)){
				addressGroup.setVisibility(View.GONE);
				groupLine.setVisibility(View.GONE);
				addressBooksOnline.setVisibility(View.GONE);
				orgLine.setVisibility(View.GONE);
				addressLocal.setVisibility(View.GONE);
				localAddressLine.setVisibility(View.GONE);
				// The app-only mode is the only case here that shows the file helper entry;
				// getFromApp below can also show it.
				fileHelper.setVisibility(View.VISIBLE);
				onlySelectApp = true;
			}
			if(NetAppWebViewActivity.selectorJsModel.getFromContacts() != null && 
					!NetAppWebViewActivity.selectorJsModel.getFromContacts()){
				addressBooksOnline.setVisibility(View.GONE);
				orgLine.setVisibility(View.GONE);
			}
			if(NetAppWebViewActivity.selectorJsModel.getFromGroup() != null && 
					!NetAppWebViewActivity.selectorJsModel.getFromGroup()){
				addressGroup.setVisibility(View.GONE);
				groupLine.setVisibility(View.GONE);
			}
			if(NetAppWebViewActivity.selectorJsModel.getFromLink() != null && 
					!NetAppWebViewActivity.selectorJsModel.getFromLink()){
				addressLocal.setVisibility(View.GONE);
				localAddressLine.setVisibility(View.GONE);
			}
			if(NetAppWebViewActivity.selectorJsModel.getFromRecent() != null && 
					!NetAppWebViewActivity.selectorJsModel.getFromRecent()){
				// Hiding recent chats skips getRecentUsers entirely, so the list never gets any
				// chat rows.
				hideRecent = true;
			}
			if(NetAppWebViewActivity.selectorJsModel.getFromApp() != null && 
					NetAppWebViewActivity.selectorJsModel.getFromApp()){
				fileHelper.setVisibility(View.VISIBLE);
			}
			ArrayList<String> selectedUsersList = NetAppWebViewActivity.selectorJsModel.getSelectedUsersList();
			if(selectedUsersList != null && selectedUsersList.size()>0){
				for(String id:selectedUsersList){
					// The containsKey check keeps a repeated id from raising the count twice; for
					// example, the list ["a","a"] adds one user and selectorUserCount grows by 1.
					if(!mMapSelectorUsers.containsKey(id)){
						mMapSelectorUsers.put(id, id);  //要传的人名单
						NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().put(id, id);
						selectorUserCount++;
						updateSelectorButton();
					}
				}
			}
			ArrayList<String> selectedGroupsList = NetAppWebViewActivity.selectorJsModel.getSelectedGroupsList();
			if(selectedGroupsList != null && selectedGroupsList.size()>0){
				for(String id:selectedGroupsList){
					if(!mMapSelectorGroups.containsKey(id)){
						mMapSelectorGroups.put(id, id);
						selectorGroupCount++;
						updateSelectorButton();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shared selection state is static on the web view activity, so it is reset here to stop
		// the next selector from starting with this one's picks.
		releseJsData();
		if(GCIMSystem.mMapCacheGroupId.size() > 0){
			saveGroupIdMap(GCIMSystem.mMapCacheGroupId);
		}
	}

	/**
	 * Writes all entries as one JSON object inside a one-element array under the "group_id"
	 * preference. For example, {g1=Team} becomes [{"g1":"Team"}], which getGroupId reads back into
	 * a map. A put that throws is logged and that entry is skipped.
	 */
	private void saveGroupIdMap(Map<String, String> datas) {
		JSONArray mJsonArray = new JSONArray();
		Iterator<Map.Entry<String, String>> iterator = datas.entrySet().iterator();
		JSONObject object = new JSONObject();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			try {
				object.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		mJsonArray.put(object);
		SharedPreferenceManager.putSPValue("group_id", mJsonArray.toString());
	}
	
	/**
	 * 清除网页传过来的集合数据
	 */
	protected void releseJsData(){
		mMapSelectorUsers.clear();  //要传的人名单
		mMapSelectorGroups.clear(); //要传的群名单
		selectorUserCount = 0; //要传的人的数量
		selectorGroupCount = 0; //要传的群的数量
		mMapIdToName.clear();
		repeatUserList.clear();
		mMapLocalSelectedUsers.clear();
		if(NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap() != null){
			NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().clear();
		}
		if(NetAppWebViewActivity.selectorJsModel.getSelectedListAll() != null){
			NetAppWebViewActivity.selectorJsModel.getSelectedListAll().clear();
		}
		if(NetAppWebViewActivity.selectorJsModel.getSelectedUsersList() != null){
			NetAppWebViewActivity.selectorJsModel.getSelectedUsersList().clear();
		}
		if(NetAppWebViewActivity.selectorJsModel.getBanUsersList() != null){
			NetAppWebViewActivity.selectorJsModel.getBanUsersList().clear();
		}
		if(NetAppWebViewActivity.selectorJsModel.getSelectedGroupsList() != null){
			NetAppWebViewActivity.selectorJsModel.getSelectedGroupsList().clear();
		}
		if(NetAppWebViewActivity.selectorJsModel != null){
			NetAppWebViewActivity.selectorJsModel.setSelLimit(null);
		}
		
	}

	/**
	 * Rebuilds the id map saved by saveGroupIdMap and merges the keys of every object in the
	 * array. It returns null when nothing is stored, and a partly filled map if parsing fails
	 * midway. filterRecent treats null as "no known groups".
	 */
	public Map<String, String> getGroupId() {
		Map<String, String> itemMap = new HashMap<String, String>();
		String result = (String) SharedPreferenceManager.getSPValue("group_id", "", "");
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray array = new JSONArray(result);
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemObject = array.getJSONObject(i);
					JSONArray names = itemObject.names();
					if (names != null) {
						for (int j = 0; j < names.length(); j++) {
							String name = names.getString(j); //key
							String value = itemObject.getString(name); //value
							itemMap.put(name, value);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			itemMap = null;
		}
		return itemMap;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Each address-book entry first checks whether the message being forwarded has since been
	 * revoked: a revoke notice whose target equals the message's server id shows a toast instead
	 * of opening the next screen.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if(id == R.id.ivClear){
			mEditText.setText(null);
		}else if(id == R.id.addressbooks_org){
			if(message != null && msgRevoke != null// 判断是否撤回
					&& msgRevoke.getTarget().equals(message.getMsgIdOfServer())){ 
				if(message.getType() == XMessage.TYPE_FILE){
					mToastManager.show(getString(R.string.file_revoke));
				}else{
					mToastManager.show(getString(R.string.message_revoke));
				}
			}else{
				// Group building opens the organisation picker in one of three launch forms,
				// chosen by whether the screen came from a single chat, from the white list, or
				// neither.
				if(addOrCreatGrp){
					if(isFromSingleChat){
						AddMemberFromOrgActivity.launch(RecentUserBaseActivity.this, null, mId, mName, userId, userName, isFromSingleChat, 2);
					}else if(isWhiteList){
						AddMemberFromOrgActivity.launch(RecentUserBaseActivity.this, 2);
					}else{
						AddMemberFromOrgActivity.launch(RecentUserBaseActivity.this, mId, null, null, 2);
					}
				}else{
					if(isIntransit){
						// Forwarding mode re-broadcasts the message and sets the "intransit"
						// preference before the next picker opens.
						mEventManager.pushEvent(EventCode.TRANSFER_MESSAGE, message);
						SharedPreferenceManager.putSPValue("intransit_encrypt", "intransit");
					}
					Intent in = new Intent(RecentUserBaseActivity.this, AddMemberFromOrgActivity.class);
					in.putExtra("chooseType", mChooseType);
					in.putExtra("sourceClass", this.getClass().getName());
					in.putExtra("isintransit", isIntransit);
					in.putExtra("islargephototointransit", islargephototointransit);
					in.putExtra("isFromJS", isFromJS);
					startActivityForResult(in, 0);
				}
			}
		}else if(id == R.id.address_local){
			if(message != null && msgRevoke != null// 判断是否撤回
					&& msgRevoke.getTarget().equals(message.getMsgIdOfServer())){ 
				if(message.getType() == XMessage.TYPE_FILE){
					mToastManager.show(getString(R.string.file_revoke));
				}else{
					mToastManager.show(getString(R.string.message_revoke));
				}
			}else{
				if(addOrCreatGrp){
					if(isFromSingleChat){
						AddMemberFromAdbActivity.launch(RecentUserBaseActivity.this, null, mId, mName, userId, userName, isFromSingleChat, 2, "filterGroup");
					}else if(isWhiteList){
						AddMemberFromAdbActivity.launch(RecentUserBaseActivity.this, 2,"filterGroup");
					}else{
						AddMemberFromAdbActivity.launch(RecentUserBaseActivity.this, mId, null, null, 2,"filterGroup");
					}
				}else{
					if(isIntransit){
						SharedPreferenceManager.putSPValue("intransit_encrypt", "intransit");
						mEventManager.pushEvent(EventCode.TRANSFER_MESSAGE, message);
					}
					// The local address book is told to drop groups when only users may be chosen
					// and to drop users when only groups may be chosen; otherwise the filter is
					// empty.
					String filterType = "";
					if(onlySelectUser){
						filterType = "filterGroup";
					}else if(onlySelectGroup){
						filterType = "filterUser";
					}
					AddMemberFromAdbActivity.launch(RecentUserBaseActivity.this,isIntransit,islargephototointransit,mChooseType,isFromJS, filterType);
				}
			}
		}else if(id == R.id.address_group){
			if(message != null && msgRevoke != null// 判断是否撤回
					&& msgRevoke.getTarget().equals(message.getMsgIdOfServer())){ 
				if(message.getType() == XMessage.TYPE_FILE){
					mToastManager.show(getString(R.string.file_revoke));
				}else{
					mToastManager.show(getString(R.string.message_revoke));
				}
			}else{
				if(isIntransit){
					SharedPreferenceManager.putSPValue("intransit_encrypt", "intransit");
					mEventManager.pushEvent(EventCode.TRANSFER_MESSAGE, message);
				}
				AddFromGroupActivity.launch(RecentUserBaseActivity.this, isIntransit,islargephototointransit,mChooseType,isFromJS);
			}
		}else if(id == R.id.address_filehelper){
			if(message != null && msgRevoke != null// 判断是否撤回
					&& msgRevoke.getTarget().equals(message.getMsgIdOfServer())){ 
				if(message.getType() == XMessage.TYPE_FILE){
					mToastManager.show(getString(R.string.file_revoke));
				}else{
					mToastManager.show(getString(R.string.message_revoke));
				}
			}
		}
	}

	@Override
	public void onChildViewClicked(Object item, int viewId,View v) {
		if(viewId == R.id.ivInfo){
			launchDetails(item);
		} else if(viewId == R.id.cb){
			if(v instanceof CheckBox){
				CheckBox cb = (CheckBox)v;
				if(cb.isClickable()){
					// Single select from a web page finishes at once: a checked row is added,
					// everything picked so far goes back to the page, and the screen closes.
					// Unchecking in this mode sends the earlier picks without change.
					if(mChooseType == 1 && isFromJS){
						if(cb.isChecked()){
							if(item instanceof Group){
								Group g = (Group)item;
								addSelectorGroup(g);
							}else if(item instanceof User){
								User u = (User)item;
								addSelectorUser(u);
							}
						}
						sendDatatoJS();
						finish();
					}else{
						if(cb.isChecked()){

							// When the selection limit is reached, the tick is undone so the
							// checkbox matches the selection maps.
							if(isLimit()){
								cb.setChecked(false);
								mToastManager.show(getString(R.string.selector_adduser_limit));
							}else{
								if(item instanceof Group){
									Group g = (Group)item;
									addSelectorGroup(g);
								}else if(item instanceof User){
									User u = (User)item;
									addSelectorUser(u);
								}
							}
						}else{
							if(item instanceof Group){
								Group g = (Group)item;
								removeSelectorGroup(g);
							}else if(item instanceof User){
								User u = (User)item;
								removeSelectorUser(u);
							}
						}
					}
					
				}
			}
		} else if(viewId == R.id.tvName && (isIntransit || islargephototointransit)){
			if(item instanceof Group){
				Group g = (Group)item;
				intransitMessageToGroup(g);
			}else if(item instanceof User){
				User user = (User)item;
				largePath = (String) SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
				String userName = user.getName();
				// A user whose name equals its id has no display name yet, so one is loaded for
				// the dialog.
				if(user.getId().equals(user.getName())){
					userName = GCUserBaseInfoProvider.getInstance().loadUserName(user.getId());
				}
				showIntransitDialog(this,user.getId(),userName);
			}
		}
		
	}
	/**
	 * Turns the selection maps into parallel id and name lists, with user names paired by position
	 * with userIds and group names with groupIds. It then clears the maps and counters so the next
	 * selector starts empty. setResult is called twice, with 5 and then 0; the activity returns
	 * the values from the last call, code 0 with the filled intent. Group ids go in under both
	 * "groupIds" and "grpids".
	 */
	protected void sendDatatoJS(){
		ArrayList<String> userNames = new ArrayList<String>();
		ArrayList<String> userIds = new ArrayList<String>();
		ArrayList<String> groupNames = new ArrayList<String>();
		ArrayList<String> groupIds = new ArrayList<String>();
		for(String key : mMapSelectorUsers.keySet()){
			userNames.add(mMapSelectorUsers.get(key));
			userIds.add(key);
		}
		for(String key : mMapSelectorGroups.keySet()){
			groupNames.add(mMapSelectorGroups.get(key));
			groupIds.add(key);
		}
		selectorUserCount = 0; //要传的人的数量
		selectorGroupCount = 0; //要传的群的数量
		mMapSelectorUsers.clear();  //要传的人名单
		mMapSelectorGroups.clear(); //要传的群名单
		mMapIdToName.clear();
		mMapLocalSelectedUsers.clear();
		NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap().clear();
    	Intent data = new Intent(this,NetAppWebViewActivity.class);
    	setResult(5,data);
    	data.putStringArrayListExtra("names", userNames);
    	data.putStringArrayListExtra("ids", userIds);
    	data.putStringArrayListExtra("groupIds", groupIds);
    	data.putStringArrayListExtra("grpids", groupIds);
    	data.putStringArrayListExtra("grpnames", groupNames);
    	setResult(0,data);
	}
	/**
	 * Asks for confirmation before forwarding to one user. Revocation is checked again when OK is
	 * pressed, because a revoke event can arrive while the dialog is open.
	 */
	public void showIntransitDialog(Context context,final String id,final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.intransitto);
		builder.setMessage(name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(message != null && msgRevoke != null// 判断是否撤回
								&& msgRevoke.getTarget().equals(message.getMsgIdOfServer())){ 
							if(message.getType() == XMessage.TYPE_FILE){
								mToastManager.show(getString(R.string.file_revoke));
							}else{
								mToastManager.show(getString(R.string.message_revoke));
							}
						}else{
							// Plain forwarding is checked before large-photo forwarding, so when
							// both flags are set only INTRANSIT_FROMSINGLE is sent.
							if(isIntransit){
								AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMSINGLE, id,name);
							}else if(islargephototointransit){
								AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMSINGLE, id, name, largePath);
							}
							finish();
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	/***
	 * 转发到群弹出框
	 * 
	 * @param g
	 */
	private void intransitMessageToGroup(Group g) {
		// The large-photo path is read before the dialog opens, so the OK handler can pass it on.
		// The forwarding preference is cleared just after show returns, which is before the user
		// answers.
		largePath = (String) SharedPreferenceManager.getSPValue("largephotopath_encrypt", "largephotopath", "");
		dismissXProgressDialog();
		showIntransitDialogList(this, g.getId(), g.getName());
		SharedPreferenceManager.putSPValue("intransit_encrypt", "");
	}
	 /**
	  * Group version of the forwarding confirmation. The large-photo or plain event is picked from
	  * the static ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT marker, not from this screen's
	  * flags, and the marker is reset after the event is sent.
	  */
	 public void showIntransitDialogList(Context context, final String id,final String name) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(R.string.intransitto);
	        builder.setMessage(name);
	        builder.setCancelable(false);
	        builder.setPositiveButton(R.string.sure,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        if(message != null && msgRevoke != null// 判断是否撤回
									&& msgRevoke.getTarget().equals(message.getMsgIdOfServer())){ 
								if(message.getType() == XMessage.TYPE_FILE){
									mToastManager.show(getString(R.string.file_revoke));
								}else{
									mToastManager.show(getString(R.string.message_revoke));
								}
							}else{
								if (ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")) {
									AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMGROUP, id, name, largePath);
								}else {
									AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMGROUP, id, name);
								}
								ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT = "";
								finish();
							}
	                    }
	                });
	        builder.setNegativeButton(R.string.cancel,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	        builder.create().show();
	    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		if(!TextUtils.isEmpty(mEditText.getText().toString().trim())){
			ivClear.setVisibility(View.VISIBLE);
		}else{
			ivClear.setVisibility(View.GONE);
		}
		if(recentChats != null){
			handleSections(recentChats);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// Turns the index bar's section into a list position, so each letter scrolls to the first
		// row of its section.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// A change to recent chats reloads the list. Revoke events store the latest notice, which
		// later revoke checks compare with the message. TRANSFER_MESSAGE stores the message being
		// forwarded that other pickers send back.
		if(code == EventCode.RecentChatChanged){
			dismissXProgressDialog();
			getRecentUsers();
		}else if(code == EventCode.PUSH_P2P_MESSAGE_REVOKE || code == EventCode.PUSH_GROUP_MESSAGE_REVOKE){
			msgRevoke = (MsgRevoke) event.getParamAtIndex(0);
		}else if(code == EventCode.TRANSFER_MESSAGE){  // 带回参数
			message = (XMessage) event.getParamAtIndex(0);
		}else if(code == EventCode.SELECTED_USERS){
			// Users picked on another screen are added to mMapLocalSelectedUsers and, once each,
			// to a new selectedListAll, which replaces the model's list only when at least one id
			// came back. The list is then rebuilt so those rows show as locked.
			@SuppressWarnings("unchecked")
			ArrayList<User> users = (ArrayList<User>) event.getParamAtIndex(0);
			ArrayList<String> idList = new ArrayList<String>();
			if(users != null && users.size() > 0){
				for(User user:users){
					mMapLocalSelectedUsers.put(user.getId(), user.getName());
					if(!idList.contains(user.getId())){
						idList.add(user.getId());
					}
				}
			}
			if(idList.size() > 0){
				NetAppWebViewActivity.selectorJsModel.setSelectedListAll(idList);
			}
			getRecentUsers();
			updateSelectorButton();
		}
	}

	/**
	 * Rebuilds the list: the header section first, then one single-item adapter per filtered chat,
	 * group or user. A row is locked with noChange when its id is preselected and the web model's
	 * selectedChange is explicitly false. A row is made unclickable when its id is on the ban
	 * list. User rows are also locked when they are already in mMapLocalSelectedUsers. The adapter
	 * is detached while the sections are replaced and set again at the end.
	 */
	protected void handleSections(List<RecentChat> recentChats) {
		String key = mEditText.getText().toString();
		mListView.setAdapter(null);
		
		Collection<RecentChat> recents = filterRecent(recentChats, key);

		ArrayList<String> banList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
		ArrayList<String> selectedList = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();

		mSectionAdapter.clear();
		mSectionAdapter.addSection(mGroupSectionAdapter);
		for(RecentChat rc : recents){
			if(rc.getActivityType() == ActivityType.GroupChat){
				AdbGroupAdapter adapter = new AdbGroupAdapter(this);
				Group group = new Group(rc.getId(), rc.getName());
				group.setHideInfoView(true);
				adapter.addItem(group);
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.setIsCheck(mIsMultiSelect);
				if(selectedList != null && selectedList.contains(group.getId()) &&
						NetAppWebViewActivity.selectorJsModel.getSelectedChange() != null && 
						!NetAppWebViewActivity.selectorJsModel.getSelectedChange()){
					adapter.setNoChange(true);
				}
				if(banList != null && banList.contains(group.getId())){
					adapter.setNoClick(true);
				}
				mSectionAdapter.addSection(adapter);
			} else if(rc.getActivityType() == ActivityType.SingleChat){
				AdbUserAdapter adapter = new AdbUserAdapter(this);
				User user = new User(rc.getId(),rc.getName());
				user.setHideInfoView(true);
				adapter.addItem(user);
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.setIsCheck(mIsMultiSelect);
				if(mMapLocalSelectedUsers.containsKey(user.getId())){
					adapter.setNoChange(true);
				}
				if(selectedList != null && selectedList.contains(rc.getId()) && 
						NetAppWebViewActivity.selectorJsModel.getSelectedChange() != null &&
						!NetAppWebViewActivity.selectorJsModel.getSelectedChange()){
					adapter.setNoChange(true);
				}
				if(banList != null && banList.contains(rc.getId())){
					adapter.setNoClick(true);
				}
				mSectionAdapter.addSection(adapter);
			}
		}
		mListView.setAdapter(mSectionAdapter);
	}
	
	/**
	 * Keeps single chats always, and group chats only when their id is in the group id map, using
	 * the in-memory cache or, if that is empty, the saved copy. A non-empty key also requires the
	 * chat name to contain it as an exact, case-sensitive substring; for example, key "ab" keeps
	 * "Cab" but not "AB".
	 */
	protected Collection<RecentChat> filterRecent(Collection<RecentChat> recentChats,String key){
		Collection<RecentChat> filters = new ArrayList<RecentChat>();
		Map<String, String> mGroupIdMap = GCIMSystem.mMapCacheGroupId;
		
		// The saved map is read only when there are chats to filter; with an empty input list the
		// loops add nothing anyway.
		if(recentChats.size() > 0){
			if(mGroupIdMap == null || mGroupIdMap.size() == 0){
				mGroupIdMap = getGroupId();
			}
		}
		if(TextUtils.isEmpty(key)){
			for(RecentChat g : recentChats){
				if(((mGroupIdMap != null && mGroupIdMap.containsKey(g.getId())) || g.getActivityType() == ActivityType.SingleChat)){
					filters.add(g);
				}
			}
		}else{
			for(RecentChat g : recentChats){
				if(((mGroupIdMap != null && mGroupIdMap.containsKey(g.getId())) || g.getActivityType() == ActivityType.SingleChat) && g.getName().contains(key)){
					filters.add(g);
				}
			}
		}
		return filters;
	}
	
	/**
	 * Loads all recent chats and keeps single chats, group chats or both, depending on
	 * onlySelectUser and onlySelectGroup. The result is stored in recentChats so later searches
	 * can filter it again without reloading.
	 */
	protected void getRecentUsers(){
		if(!onlySelectApp){
			if(!hideRecent){
				recentChats = RecentChatManager.getInstance().getAllRecentChat();
				List<RecentChat> recentChatsT = new ArrayList<RecentChat>();
				for (int i = 0; i < recentChats.size(); i++) {
					if(onlySelectUser){
						if(recentChats.get(i).getActivityType()==ActivityType.SingleChat){
							recentChatsT.add(recentChats.get(i));
						}
					}else if(onlySelectGroup){
						if(recentChats.get(i).getActivityType()==ActivityType.GroupChat){
							recentChatsT.add(recentChats.get(i));
						}
					}else{
						if (recentChats.get(i).getActivityType() == ActivityType.GroupChat || recentChats.get(i).getActivityType()==ActivityType.SingleChat) {
							recentChatsT.add(recentChats.get(i));
						}
					}
				}
				recentChats = recentChatsT;
				handleSections(recentChats);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back clears the forwarding preference that the address-book entries set.
		SharedPreferenceManager.putSPValue("intransit_encrypt", "");
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// On the first touch of the search box it takes focus and the search image is hidden.
		// Returning false lets the EditText still handle the touch itself, for example to place
		// the cursor.
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			mEditText.setFocusable(true);
			mEditText.requestFocus();
			mEditText.findFocus();
			searchImage.setVisibility(View.GONE);
		}
		return false;
	}
}
