/*
 * Shows one group's members, loaded through the event manager with the group id as key, and a
 * search box that filters the list by name as the user types. Each member result rebuilds the
 * display list and refreshes the adapter and title. It also saves the names locally, recomputes
 * mGrpManagers and then requests group info, whose result decides whether the long-press context
 * menu is registered. Set-manager, cancel-manager and remove-member actions come from both the
 * context menu and the row buttons. Each checks that the local user is in mGrpManagers, stores the
 * target with setTag and pushes an event; onEventRunEnd reads the tag back and clears it. In @
 * mode a tap returns the picked member as the activity result.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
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
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.OrgGroupMemberForDelAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.UserBaseInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/*
 * 群成员界面
 */
public class GroupMemberActivity extends GCBaseActivity implements TextWatcher, OrgListAdapter.OnChildViewClickListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	
	/**
	 * These ids must equal the literal 1, 2 and 3 passed to menu.add in onCreateContextMenu,
	 * because onContextItemSelected compares against these constants.
	 */
	private static final int MENU_SET_MANAGER = 1; 
	private static final int MENU_CANCEL_MANAGER = 2; 
	private static final int MENU_REMOVE_MEMBER = 3; 
	
	/**
	 * Group id from the "id" extra; every member, info and delete event for this screen is keyed
	 * or parameterised by it.
	 */
	private String mId;
	private String mName;
	/**
	 * Picker mode for choosing someone to @; only launchForResult sets it, and it hides the title
	 * button and makes a row tap return a result.
	 */
	private boolean isAt;
	private ListView mListView = null;
	/**
	 * Display list given to the adapter, possibly filtered; in @ mode with manager rights it
	 * starts with the "全体成员" pseudo user whose id is "all".
	 */
	List<User> groupMember = new ArrayList<User>();		//群成员
	ArrayList<HashMap<String, Object>> mDataArrayList = null;
	List<String> idList = null;							//群成员ID
	/**
	 * Rebuilt from groupMember after every load; used as the permission check for the local user
	 * and as the base of the new manager list sent to the server.
	 */
	final List<User> mGrpManagers = new ArrayList<User>();
	private TextView mViewTitleRight;
	private OrgGroupMemberForDelAdapter mAdapter;
	protected ImageView ivClear;
	protected EditText mEditText;
	
	/**
	 * Fresh dialog id made each time a removal needs confirmation; onCreateDialog builds the
	 * confirm dialog only for this id.
	 */
	private int deleteGroupMember;
	
	/**
	 * Member last long-pressed or tapped through a row button; the context menu, its handlers and
	 * the confirm dialog all act on it.
	 */
	private User user;		//操作的群成员
	/**
	 * State read from the second CHECK_TALK_STATE entry; the value "talking" makes removing the
	 * talk's creator go through a confirm dialog.
	 */
	private String states;
	private boolean isManager = false;
	/**
	 * Talk detail; the creator id of its first entry is compared with the member being removed.
	 */
	private ArrayList<TalkState> myListFromInfo;
	/**
	 * Raw member list without the pseudo user; sent as SELECTED_USERS when the title button opens
	 * the add-member screen.
	 */
	private ArrayList<User> groupMembers = new ArrayList<User>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupmember);
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		isAt = getIntent().getBooleanExtra("isAt", false);
		isManager = getIntent().getBooleanExtra("isManager", false);
		
		mDataArrayList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView)findViewById(R.id.listdepartmember);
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
		
		mViewTitleRight = (TextView)addButtonInTitleRight(R.string.add_manager);
		mViewTitleRight.setVisibility(View.GONE);
		mAdapter = new OrgGroupMemberForDelAdapter(this, this);
		mAdapter.setIsLv1Back(true);
		mAdapter.setShowInfoBtn(true);
		mAdapter.setIsCheck(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(this);
		// First member request; the result arrives in onEventRunEnd, which also dismisses the
		// progress dialog shown at the end of onCreate.
		mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		
		addAndManageEventListener(EventCode.IM_DeleteGroupMember, true);
		addAndManageEventListener(EventCode.IM_SetGrpManager, true);
		addAndManageEventListener(EventCode.IM_UpdateGM, true);
		addAndManageEventListener(EventCode.IM_ExitToDismissGroup, true);
		addAndManageEventListener(EventCode.CHECK_TALK_STATE);
		addAndManageEventListener(EventCode.GET_TALKING_DETAIL_CHECK);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.OTHERS_EXIT_GROUP);
		addAndManageEventListener(EventCode.IM_SelfKickedDiscussion);
		// Talk state is fetched only when this flag is set; otherwise states and myListFromInfo
		// stay null and every removal skips the confirm dialog.
		if(GCApplication.localerTalkingPeriod){
			mEventManager.runEvent(EventCode.CHECK_TALK_STATE, mId);
			mEventManager.pushEvent(EventCode.GET_TALKING_DETAIL_CHECK, mId);
		}
		
		showXProgressDialog();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Requests the member list again on every resume, so the list is current after returning
		// from the add-member or detail screens.
		mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		
	}
	
	/**
	 * Browsing entry point; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and
	 * clears the activities above it.
	 */
	public static void launch(Activity activity,String id,String name){
		Intent intent = new Intent(activity,GroupMemberActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		activity.startActivity(intent);
	}
	
	/**
	 * @ picker entry point; no name extra is passed, so mName stays null in this mode.
	 */
	public static void launchForResult(Activity activity,String id,boolean isManager){
		Intent intent = new Intent(activity,GroupMemberActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("isAt", true);
		intent.putExtra("isManager", isManager);
		activity.startActivityForResult(intent, GroupMemberActivity.ATREQUEST);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		// Only records the pressed member; returning false lets the list go on to show the
		// registered context menu, which then reads user.
		user = (User) mAdapter.getItem(position);
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// No items for the local user or the "全体成员" entry; the first item toggles between cancel
		// and set depending on the member's current flag.
		if(!GCApplication.isLocalUser(user.getId()) && !"全体成员".equals(user.getName())){
			if(user.isManager()){
				menu.add(0, 2, 0, R.string.cancel_manager);
			}else{
				menu.add(0, 1, 0, R.string.set_to_manager);
			}
			menu.add(0, 3, 0, R.string.remove_member);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Set and cancel share one path: copy mGrpManagers and add or remove the target; e.g.
		// managers [A, B] with non-manager C sends [A, B, C].
		if(item.getItemId() == MENU_SET_MANAGER || item.getItemId() == MENU_CANCEL_MANAGER){
			boolean mIsSetManager = false;
			for (int i = 0; i < mGrpManagers.size(); i++) {
				if(mGrpManagers.get(i).getId().equals(GCApplication.getLocalUser())){
					mIsSetManager = true;
					break;
				}
			}
			if(mIsSetManager){
				showProgressDialog();
				// Tag is read back when the IM_SetGrpManager result arrives.
				setTag(user);
				List<User>tempList = new ArrayList<User>(mGrpManagers);
				if(user.isManager()){
					tempList.remove(user);
				}else{
					tempList.add(user);
				}
				mEventManager.pushEvent(EventCode.IM_SetGrpManager, tempList, mId);
			}else{
				mToastManager.show("请确认管理员身份");
			}
		}else if(item.getItemId() == MENU_REMOVE_MEMBER){
			boolean mIsDelManager = false;
			for (int i = 0; i < mGrpManagers.size(); i++) {
				if(mGrpManagers.get(i).getId().equals(GCApplication.getLocalUser())){
					mIsDelManager = true;
					break;
				}
			}
			if(mIsDelManager){
				setTag(user);
				// While a talk is running, removing the talk's creator needs confirmation through
				// the dialog; any other member is deleted at once.
				if(states != null && states.equals("talking") && myListFromInfo !=null && myListFromInfo.size()>0){
					if(myListFromInfo.get(0).getCreatorId().equals(user.getId())){			
						deleteGroupMember = generateDialogId();
						showDialog(deleteGroupMember);
					}else{
						showProgressDialog();
						mEventManager.pushEvent(EventCode.IM_DeleteGroupMember, mId,user.getId(),user.getName());
					}
				}else{
					showProgressDialog();
					mEventManager.pushEvent(EventCode.IM_DeleteGroupMember, mId,user.getId(),user.getName());
				}
			}else{
				mToastManager.show("请确认管理员身份");
			}
		}
		// Falls through to the base handler for any other item id.
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Drops the member-detail event registered under this group id.
	 */
	private void removeAllListener()
	{
		mEventManager.removeEventEx(EventCode.IM_GetGroupMembersForDetail,mId);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba)
	{
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.group_title);
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onEventRunEnd(Event event)
	{
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.IM_GetGroupMembersForDetail)
		{
			// Loading dialog is closed on success and on failure.
			dismissXProgressDialog();
			if(event.isSuccess())
			{
				@SuppressWarnings("unchecked")
				List<User> temp = (List<User>) event.getReturnParamAtIndex(0);
				groupMembers.clear();
				groupMembers.addAll(temp);
				// Counted from the raw list, so the pseudo user is excluded; e.g. 5 members in @
				// mode show 6 rows but the title reads "(5人)".
				membercount = temp.size();
				groupMember.clear();
				if(isManager && isAt){
					User atAll = new User("all", "全体成员");
					groupMember.add(0,atAll);
				}
				groupMember.addAll(temp);
				// Shows the new list through the current search text and updates the title.
				upDateList(groupMember);
				//保存进本地数据库
				saveuUsersBaseInfo(temp);
				// Managers recomputed from the fresh data so permission checks follow server
				// changes.
				mGrpManagers.clear();
				for(User u : groupMember){
					if(u.isManager())
						mGrpManagers.add(u);
				}
				//获取群信息
				mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
			}else
			{
				mToastManager.show(R.string.toast_get_member_fail);
			}
		}else if(code == EventCode.IM_DeleteGroupMember){
			if(event.isSuccess()){
				Object obj = getTag();
				// Removes the tagged member locally at once, then reloads members and group info
				// to resync; the tag is cleared on both outcomes.
				if(obj != null && obj instanceof User){
					User u = (User)obj;
					mAdapter.removeItem(u);
					groupMember.remove(u);
					mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
					mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
				}
			}
			setTag(null);
		}else if(code == EventCode.IM_SetGrpManager){
			// On success the tagged member's flag is flipped in place, then the list, mGrpManagers
			// and a toast follow the new state.
			if(event.isSuccess()){
				Object obj = getTag();
				if(obj != null && obj instanceof User){
					User u = (User)obj;
					u.setManager(!u.isManager());
					groupMember.set(groupMember.indexOf(u), u);
					upDateList(groupMember);
					if(u.isManager()){
						mGrpManagers.add(u);
						mToastManager.show(u.getName()+getString(R.string.become_master));
					}else{
						mGrpManagers.remove(u);
						mToastManager.show(u.getName()+getString(R.string.del_master));
					}
				}
			}else{
				mToastManager.show(R.string.set_savefail);
			}
			setTag(null);
		}else if(code == EventCode.IM_GetGroupInfo){
			if(event.isSuccess()){
				Group d = (Group)event.getReturnParamAtIndex(0);
				// Outside @ mode the title button is shown and the context menu is registered only
				// when the returned group's isManager() is true; in @ mode the button stays
				// hidden.
				if(!isAt){
					//设置添加群管理隐藏显示
					mViewTitleRight.setVisibility(View.VISIBLE);
					//注册群管理菜单
					if(d.isManager())
						registerForContextMenu(mListView);
					else
						unregisterForContextMenu(mListView);
				}else{
					mViewTitleRight.setVisibility(View.GONE);
				}
			}
		}else if(code == EventCode.IM_UpdateGM){
			// Manager change pushed from elsewhere; reload to pick up new flags.
			mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		}else if(code == EventCode.IM_ExitToDismissGroup){
			// Closes only when the dismissed group is the one shown here.
			String gid = (String)event.getParamAtIndex(0);
			if(mId.equals(gid)){
				dismissXProgressDialog();
				finish();
			}
		}else if(code == EventCode.CHECK_TALK_STATE){
			@SuppressWarnings("unchecked")
			List<TalkState> listState = (List<TalkState>) event.getReturnParamAtIndex(0);
			// Needs at least two entries because the state is read from index 1; otherwise the
			// previous value is kept.
			if(listState!=null && listState.size()>1){
				states = listState.get(1).getState();
			}
		}else if(code == EventCode.GET_TALKING_DETAIL_CHECK){
			// Stored as returned; removal code checks it for null and emptiness before use.
			myListFromInfo = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
		}else if (code == EventCode.OTHERS_EXIT_GROUP){
			//刷新群成员列表
			mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this, mId);
		}else if (code == EventCode.IM_SelfKickedDiscussion){
			finish();
		}
	}

	
	//群成员保存入本地数据库
	private void saveuUsersBaseInfo(List<User> groupMembers) {
		// One save per member, carrying only id and name.
		for(User user : groupMembers){
			UserBaseInfo info = new UserBaseInfo(user.getId());
			info.setName(user.getName());
			GCUserBaseInfoProvider.getInstance().saveUserBaseInfo(info);
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v)
	{
		// Opens the add-member screen, then hands it the raw member list without the pseudo user.
		RecentUserActivity.launch(GroupMemberActivity.this,mId,mName);
		mEventManager.pushEvent(EventCode.SELECTED_USERS, groupMembers);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		//显示清除按钮	
		if(!TextUtils.isEmpty(mEditText.getText().toString().trim())){
			ivClear.setVisibility(View.VISIBLE);
		}else{
			ivClear.setVisibility(View.GONE);
		}
		
		if(!(groupMember==null))
		{
			upDateList(groupMember);
		}
		
	}


	@Override
	public void afterTextChanged(Editable s)
	{
	
	}
	
	/**
	 * Empty search text shows all members; otherwise it keeps names containing the text,
	 * case-sensitive, e.g. "an" matches "Zhang" but not "AN".
	 */
	private void upDateList(Collection<User> members) {
		String key = mEditText.getText().toString();
		if(TextUtils.isEmpty(key)){
			mAdapter.replaceAll(members);
		}else{
			Collection<User> filters = new ArrayList<User>();
			for(User u : members){
				if(u.getName().contains(key)){
					filters.add(u);
				}
			}
			mAdapter.replaceAll(filters);
		}
		updateTitle();
	}
	
	private int membercount;
	/**
	 * Title uses membercount from the last load, not the filtered row count.
	 */
	protected void updateTitle(){
		mTextViewTitle.setText(getString(R.string.group_title)+"("+membercount+"人)");
	}

	@Override
	public void onChildViewClicked(OrgListAdapter adapter, Object item,
			int viewId, View v) {
		// Row buttons: info opens the detail screen, while delete and set-manager repeat the
		// context-menu flows for the tapped member.
		if(item instanceof User){
			user = (User)item;
			if(viewId == R.id.ivInfo){
				DetailUserActivity.launch(GroupMemberActivity.this, 
						user.getId(), user.getName());
			}else if(viewId == R.id.btnDelete){
				boolean mIsDelManager = false;
				for (int i = 0; i < mGrpManagers.size(); i++) {
					if(mGrpManagers.get(i).getId().equals(GCApplication.getLocalUser())){
						mIsDelManager = true;
						break;
					}
				}
				if(mIsDelManager){
					setTag(user);
					if(states != null && states.equals("talking") && myListFromInfo !=null && myListFromInfo.size()>0){
						if(myListFromInfo.get(0).getCreatorId().equals(user.getId())){			
							deleteGroupMember = generateDialogId();
							showDialog(deleteGroupMember);
						}else{
							showProgressDialog();
							mEventManager.pushEvent(EventCode.IM_DeleteGroupMember, mId,user.getId(),user.getName());
						}
					}else{
						showProgressDialog();
						mEventManager.pushEvent(EventCode.IM_DeleteGroupMember, mId,user.getId(),user.getName());
					}
				}else{
					mToastManager.show("请确认管理员身份");
				}
			}else if(viewId == R.id.btnSetGrpManager){
				boolean mIsSetManager = false;
				for (int i = 0; i < mGrpManagers.size(); i++) {
					if(mGrpManagers.get(i).getId().equals(GCApplication.getLocalUser())){
						mIsSetManager = true;
						break;
					}
				}
				if(mIsSetManager){
					showProgressDialog();
					setTag(user);
					List<User>tempList = new ArrayList<User>(mGrpManagers);
					if(user.isManager()){
						tempList.remove(user);
					}else{
						tempList.add(user);
					}
					mEventManager.pushEvent(EventCode.IM_SetGrpManager, tempList, mId);
				}else{
					mToastManager.show("请确认管理员身份");
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog is built only for the current confirm id while a talk is running; other cases
		// fall to the base class.
		if(id == deleteGroupMember){
			DialogInterface.OnClickListener listener =   new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Confirm deletes whichever member user holds when the button is pressed;
                	// cancel just dismisses the progress dialog.
                	if(which == DialogInterface.BUTTON_POSITIVE){
                		showProgressDialog();
						mEventManager.pushEvent(EventCode.IM_DeleteGroupMember, mId,user.getId(),user.getName());
                	} else {  
                		//用户选择取消
                		dismissProgressDialog();
                    } 
                }  
            };
			if(states != null && states.equals("talking")){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);      
				builder.setTitle(R.string.delete_member)  
					   .setMessage(R.string.delete_audio_member)  
					   .setPositiveButton(R.string.ok, listener)
					   .setNegativeButton(R.string.cancel, listener);
				return builder.create();  
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Request code passed by launchForResult; the caller matches it in its onActivityResult.
	 */
	private final static int ATREQUEST = 10086;

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// In @ mode a tap returns the member unless it is the local user; the pseudo user returns
		// id "all". Otherwise the detail screen opens.
		Object item = parent.getItemAtPosition(position);
    	if(item != null){
    		if(item instanceof User){
    			final User u = (User)item;
    			if(isAt){
    				if(!u.getId().equals(GCApplication.getLocalUser())){
        				// Caller reads the pick from the "userId" and "userName" extras.
        				setResult(Activity.RESULT_OK, new Intent().putExtra("userId", u.getId()).putExtra("userName", u.getName()));
        				finish();
        			}else{
        				mToastManager.show(R.string.can_not_at_self);
        			}
    			}else{
					DetailUserActivity.launch(GroupMemberActivity.this, 
							u.getId(), u.getName());
    			}
			}
		}
	}
}
