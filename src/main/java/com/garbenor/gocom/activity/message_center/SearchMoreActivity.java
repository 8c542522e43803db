/*
 * Shows the full result list for one search category chosen by the caller: organization members,
 * groups, chat history or files. onCreate reads the launch extras and then either pushes an
 * asynchronous event, whose completion in onEventRunEnd builds the list, or builds the list
 * directly from the encrypted message database or the file index. Every builder clears the shared
 * section adapter, adds a header section carrying the result count, then adds one single-item
 * section per result, and shows the ListView only when something beyond the header was added. Row
 * clicks are dispatched by item type to chat, detail, department or file-opening screens, after
 * the search key is stored in a per-user history.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.DatabaseManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.address_books.DepartmentMemberActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbFileAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSearchMoreSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.adapter.ChannelAdapter;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.SearchChannel;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.RcNameId;
import com.garbenor.im.SearchResult;
import com.garbenor.im.VCardProvider;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.view.SectionIndexerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Acts as its own listener for row clicks, child-view clicks inside rows and section-index jumps.
 */
public class SearchMoreActivity extends GCBaseActivity implements AdapterView.OnItemClickListener,AdbAdapter.OnChildViewClickListener, SectionIndexerView.OnSectionListener{ 

	@BindView(R.id.lv)
	ListView mListView;
	/**
	 * Composite adapter shared by every builder below; each builder clears it before refilling, so
	 * only one category's results are ever shown.
	 */
	protected SectionIndexerAdapter mSectionAdapter;
	private String typeName;
	private String mKey;
	/**
	 * Raw organization search result, holding both users and departments, kept so
	 * UPDATE_SEARCH_RESULT can rebuild the list without searching again.
	 */
	protected List <Departmember> departs;
	/**
	 * Number of user entries in the last organization search, shown in the header; departments are
	 * not counted.
	 */
	public int mCount;
	/**
	 * Static flag set when the left title text closes this screen, so it stays readable after the
	 * instance is gone.
	 */
	public static boolean isClose;
	/**
	 * Chat history total supplied by the launching screen; it is displayed as-is in the header,
	 * not recounted here.
	 */
	private int mChatHistoryCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read ahead of super.onCreate, so typeName and the key are set before any
		// base-class initialization runs.
		typeName = getIntent().getStringExtra("typeName");
		mKey = getIntent().getStringExtra("key");
		mChatHistoryCount = getIntent().getIntExtra("chatHistoryCount",0);
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
		mSectionAdapter = new SectionIndexerAdapter();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		// Listeners are registered before any event is pushed, so the completion of the search
		// started below is delivered to onEventRunEnd.
		addAndManageEventListener(EventCode.GC_SearchORG);
		addAndManageEventListener(EventCode.ENHANCED_SEARCH_MYGROUPS);
		addAndManageEventListener(EventCode.UPDATE_SEARCH_RESULT);
		// typeName is matched against localized strings; a value matching none of them leaves the
		// list empty and hidden.
		if(getString(R.string.addressbooks).equals(typeName)){
			mEventManager.pushEvent(EventCode.GC_SearchORG, mKey);
		}else if(getString(R.string.enhanced_group).equals(typeName)){
			mEventManager.pushEvent(EventCode.ENHANCED_SEARCH_MYGROUPS, mKey);
		}else if(getString(R.string.chat_history).equals(typeName)){
			getAllChatHistory();
		}else if(getString(R.string.file).equals(typeName)){
			getAllFiles();
		}
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = typeName;
		attribute.mAddBackButton = true;
		attribute.addTitleLeftText = true;
	}

	@Override
	protected void onTitleLeftTextClicked(View view) {
		super.onTitleLeftTextClicked(view);
		isClose = true;
		finish();
	}
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// Only successful events are handled; a failed or null result leaves the current list
		// unchanged.
		if(code==EventCode.GC_SearchORG){
			if(event.isSuccess()){
				// Departments are skipped when counting, and a vCard load is started for each
				// user, e.g. 3 users and 2 departments give mCount 3.
				departs = (List<Departmember>) event.getReturnParamAtIndex(0);
				if(departs==null){
					return;
				}else{
					int userCount = 0;
					for (int i = 0; i < departs.size(); i++) {
						if(departs.get(i).isUser()){
							userCount++;
							VCardProvider.getInstance().loadVCard(departs.get(i).getId());
						}
					}
					mCount = userCount;
					getAllUsers(departs, String.valueOf(mCount));
				}
			}
		}else if(code==EventCode.ENHANCED_SEARCH_MYGROUPS){
			if(event.isSuccess()){
				// The result map carries the matched groups under "group" and a member list under
				// "member", which is handed to every group row.
				Map<String, Object> map = (Map<String, Object>)event.getReturnParamAtIndex(0);
				if(map==null){
					return;
				}else{
					List<Group> grps = (List<Group>) map.get("group");
					List<User> members = (List<User>) map.get("member");
					int mCount = grps.size();
					getAllGrps(grps, String.valueOf(mCount),members);
				}
			}
		}else if(code==EventCode.UPDATE_SEARCH_RESULT){
			// Rebuilds from the cached departs and count; nothing happens before an organization
			// search has succeeded.
			if(departs!=null){
				getAllUsers(departs, String.valueOf(mCount));
			}
		}
	}
	
	/**
	 * Builds a header section followed by one AdbUserAdapter per user entry, skipping departments;
	 * count is only the text shown in the header.
	 */
	private void getAllUsers(List<Departmember> users,String count){
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		String tips="共"+count+"条相关记录";
		AdbSearchMoreSectionAdapter searchMoreAdapter=new AdbSearchMoreSectionAdapter(this,tips,count);
		searchMoreAdapter.setVisible(true);
		mSectionAdapter.addSection(searchMoreAdapter);
		for (int i = 0; i < users.size(); i++) {
			if(users.get(i).isUser()){
				// A fresh User is built from just the id and name, so rows behave as non-search
				// users when clicked.
				User searchUser = new User(users.get(i).getId(), users.get(i).getName());
				creatUserAdapter(searchUser,null,0l,null, 0,true);
			}
		}
		// A count above one means at least one result row exists besides the header; otherwise the
		// list is hidden.
		if(mSectionAdapter.getCount()>1){
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		}
		else{
			mListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same layout as getAllUsers for groups, passing the member list to each row; with no groups
	 * it also shows a no-result toast.
	 */
	private void getAllGrps(List<Group> grps,String count,List<User> member){
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		String tips="共"+count+"条相关记录";
		AdbSearchMoreSectionAdapter searchMoreAdapter=new AdbSearchMoreSectionAdapter(this,tips,count);
		searchMoreAdapter.setVisible(true);
		mSectionAdapter.addSection(searchMoreAdapter);
		for (Group grp : grps) {
			Group group= new Group(grp.getId(), grp.getName());
			creatGroupAdapter(group, null, 0l,0,member);
		}
		if(mSectionAdapter.getCount()>1){
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		}
		else{
			mListView.setVisibility(View.GONE);
			mToastManager.show("无结果");
		}
	}
	
	/**
	 * Reads every known file through a synchronous event that fills fileItems in place, then keeps
	 * only names matching the key.
	 */
	protected void getAllFiles(){
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		List <FileItem>fileItems = new ArrayList<FileItem>();
		mEventManager.runEvent(EventCode.DB_ReadFolder,fileItems);
		List<FileItem>filterItems = filterFileName(fileItems, mKey);
		// filterFileName returns null for an empty key, so in that case not even the header is
		// added and the list ends up hidden.
		if(filterItems!=null&&filterItems.size()>0){
			int mCount= filterItems.size();
			String tips="共"+mCount+"条相关记录";
			AdbSearchMoreSectionAdapter searchMoreAdapter=new AdbSearchMoreSectionAdapter(this,tips,String.valueOf(mCount));
			searchMoreAdapter.setVisible(true);
			mSectionAdapter.addSection(searchMoreAdapter);
			for (FileItem f : filterItems) {
				creatFileAdapter(f,mKey);
			}
		}
		if(mSectionAdapter.getCount()>1){
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		}
		else{
			mListView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * The count is passed to the row, and the result text is shown only when isShowResult is true;
	 * chat-history summaries pass false.
	 */
	public void creatUserAdapter(User user,String content,long time,String result,int count,boolean isShowResult){
		AdbUserAdapter adapter = new AdbUserAdapter(this);
		adapter.addItem(user);
		adapter.setSearchChatHistoryContent(content, time, mKey, count,true);
		if(isShowResult){
			adapter.setShowNumberResult(true, result);
		}
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}
	/**
	 * Variant for a conversation with exactly one matching message: shows that message's content
	 * and time, with a zero count.
	 */
	public void creatUserAdapter(User user,String content,String key,long time){
		AdbUserAdapter adapter = new AdbUserAdapter(this);
		adapter.addItem(user);
		adapter.setSearchChatHistoryContent(content, time, key, 0,true);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}
	/**
	 * Group row showing search content, the key, time, count and the member list; the overload
	 * below passes zero and no members.
	 */
	public void creatGroupAdapter(Group grp,String content,long time,int count,List<User> member){
		AdbGroupAdapter adapter= new AdbGroupAdapter(this);
		adapter.addItem(grp);
		adapter.showSearchContent(content, mKey, time, count,true,member);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}
	public void creatGroupAdapter(Group grp,String content,String key,long time){
		AdbGroupAdapter adapter= new AdbGroupAdapter(this);
		adapter.addItem(grp);
		adapter.showSearchContent(content, key, time,0,true,null);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}
	
	/**
	 * Channel row whose content, key, time and count go to the constructor; notifyDataSetChanged
	 * runs before the section is added.
	 */
	protected void creatChannelAdapter(SearchChannel sc,String content,String key,long time,int count){
		ChannelAdapter adapter= new ChannelAdapter(this,content,key,time,count);
		adapter.addItem(sc);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		adapter.notifyDataSetChanged();
		mSectionAdapter.addSection(adapter);
	}
	
	protected void creatChannelAdapter(SearchChannel sc,String content,String key,long time){
		ChannelAdapter adapter= new ChannelAdapter(this,content,key,time,0);
		adapter.addItem(sc);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		adapter.notifyDataSetChanged();
		mSectionAdapter.addSection(adapter);
	}
	
	/**
	 * One section per file, with the key handed to the adapter for display.
	 */
	protected void creatFileAdapter(FileItem fileItem,String key){
		AdbFileAdapter adbFileAdapter= new AdbFileAdapter(this,key);
		adbFileAdapter.addItem(fileItem);
		adbFileAdapter.setOnChildViewClickListener(this);
		adbFileAdapter.setIsCheck(false);
		mSectionAdapter.addSection(adbFileAdapter);
	}
	
	
	/**
	 * Returns null for an empty key; otherwise a new list of items whose names contain the key,
	 * ignoring case.
	 */
	public List<FileItem> filterFileName(List<FileItem> fileItems,String key){
		List<FileItem> filters = null;
		if (TextUtils.isEmpty(key)) {
			filters= null;
		}else{
			filters = new ArrayList<FileItem>();
			// With spaces, every word must appear: "rep pdf" keeps "Report.PDF" but drops
			// "report.doc". Consecutive spaces yield an empty word, which every name contains.
			if(key.contains(" ")){
				boolean isContainAllWords =false;
				String[] words = key.split(" ");
				for(FileItem g : fileItems){
					for(String word: words){
						if(g.getName().toLowerCase().contains(word.toLowerCase())){
							isContainAllWords =true;
						}else{
							isContainAllWords =false;
							break;
						}
					}
					// The contains check keeps an item from being added twice if the input list
					// holds it more than once; the single-word branch has no such check.
					if(isContainAllWords&&!filters.contains(g)){
						filters.add(g);
					}
				}
			}else{
				for(FileItem g : fileItems){
					if (g.getName().toLowerCase().contains(key.toLowerCase())) {
						filters.add(g);
					}
				}
			}
		}
		return filters;
	}
	
	/**
	 * Queries each recent conversation's message table for text messages matching the key,
	 * rechecks the matches in memory, and records the first surviving match per conversation
	 * together with its surviving count.
	 */
	protected void getAllChatHistory(){
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		String tips="共"+mChatHistoryCount+"条相关记录";
		AdbSearchMoreSectionAdapter searchMoreAdapter=new AdbSearchMoreSectionAdapter(this,tips,String.valueOf(mChatHistoryCount));
		searchMoreAdapter.setVisible(true);
		mSectionAdapter.addSection(searchMoreAdapter);
		// Opens the encrypted database for reading; the same handle is used for every query below.
		SQLiteDatabase sldb = DatabaseManager.mEncryptDBHelper
				.getReadableDatabase("DBKEY");
		List<RcNameId> rcNameIds = getChatIds(sldb);
		if(rcNameIds.size()>0){
			StringBuffer sqlStringBuffer = new StringBuffer();
			List<String> sqlArgs = new ArrayList<String>();
			// Each space-separated word becomes its own LIKE clause, e.g. "a b" gives "content
			// like ? and content like ? and messagetype == 1" with args "%a%" and "%b%".
			if(!TextUtils.isEmpty(mKey)&&mKey.contains(" ")){
				String[] words = mKey.split(" ");
				for(String word : words){
					sqlStringBuffer.append("content like ? and ");
					sqlArgs.add("%" + word + "%");
				}
				sqlStringBuffer.append("messagetype == 1 ");
			}else{
				sqlStringBuffer.append("content like ? and messagetype == 1 ");
				sqlArgs.add("%" + mKey + "%");
			}
			StringBuffer sb = new StringBuffer();
			ArrayList<SearchResult> userAndGrpList = new ArrayList<SearchResult>();
			String tableName = null;
			String content = null;
			String id = null;
			long time;
			int position;
			int totalCount;
			Cursor c =null;
			// One iteration per recent conversation; the cursor variable is reused and closed in
			// the finally block every time.
			for (int i = 0; i < rcNameIds.size(); i++) {
				// getTableName turns the conversation id into its message table name, or null for
				// an empty id, in which case the query throws and is caught below.
				tableName = getTableName(rcNameIds.get(i).getId());
				totalCount = 0;
				SearchResult result = null;
				try {
					c = sldb.query(
							tableName,
							new String[] { "content", "messageid",
									"sendtime", "messagetype" },
							sqlStringBuffer.toString(),
							sqlArgs.toArray(new String[sqlArgs.size()]), null, null, null,
							null);
					if (c != null) {
						// Starts from the number of rows SQL matched; rows rejected by the
						// in-memory check below are subtracted one by one.
						totalCount = c.getCount();
						while (c.moveToNext()) {
								content = c.getString(c
										.getColumnIndex("content"));
								id = c.getString(c
										.getColumnIndex("messageid"));
								time = c.getLong(c
										.getColumnIndex("sendtime"));
								// All message ids of the table are reloaded for every matching
								// row, and the row's index among them becomes the jump position.
								ArrayList<String> idList = new ArrayList<String>();
								getAllids(tableName, sldb, idList);
								position = idList.indexOf(id);
								String msgContent = null;
								boolean isCanSearch = true;
								// For JSON content the inner reply text is used when it is
								// non-empty, so a match found only in the JSON wrapper is rejected
								// below.
								if(TextViewLeftProvider.isGoodJson(content)){
									Gson gson = new Gson();
									ReplyModel replyModel = gson.fromJson(
											content, ReplyModel.class);
									if(!TextUtils.isEmpty(replyModel.getContent())){
										msgContent = replyModel.getContent();
									}else{
										msgContent = content;
									}
								}else{
									msgContent = content;
								}
								// Anything from the "!*~*!" marker onwards is cut off before
								// matching.
								if(msgContent.contains("!*~*!")){
									msgContent = msgContent.substring(0,msgContent.indexOf("!*~*!"));
								}
								// Every word of the key must appear in the cleaned text, ignoring
								// case; e.g. 5 SQL matches with 2 failing here leave totalCount at
								// 3.
								String[] words = mKey.split(" ");
								for(String word : words){
									if(msgContent.toLowerCase().contains(word.toLowerCase())){
										content = msgContent;
										isCanSearch = true;
									}else{
										isCanSearch = false;
										break;
									}
								}
								if(!isCanSearch){
									totalCount --;
								}
								// Only the first row that passes the check creates a SearchResult
								// for the conversation; later rows just leave the count as it is.
								if(isCanSearch){
									// Types 1, 10 and 2 are recorded the same way; rows in
									// conversations of any other type never produce a result.
									if (rcNameIds.get(i).getType() == 1) {
										if(result == null){
											result = new SearchResult();
											result.setType(rcNameIds.get(i).getType());
											result.setPosition(position);
											result.setAllMsgCount(idList.size());
											result.setMsgId(id);
											result.setUserName(rcNameIds.get(i).getName());
											result.setUserId(rcNameIds.get(i).getId());
											result.setTime(time);
											result.setContent(content);
											userAndGrpList.add(result);
											sb.append(rcNameIds.get(i).getId());
										}
									} else if (rcNameIds.get(i).getType() == 10) {
										if(result == null){
												result = new SearchResult();
												result.setType(rcNameIds.get(i).getType());
												result.setPosition(position);
												result.setAllMsgCount(idList.size());
												result.setMsgId(id);
												result.setUserName(rcNameIds.get(i).getName());
												result.setUserId(rcNameIds.get(i).getId());
												result.setTime(time);
												result.setContent(content);
												userAndGrpList.add(result);
												sb.append(rcNameIds.get(i).getId());
											}
									} else {
										if (rcNameIds.get(i).getType() == 2) {
											if(result == null){
												result = new SearchResult();
												result.setType(rcNameIds.get(i).getType());
												result.setPosition(position);
												result.setAllMsgCount(idList.size());
												result.setMsgId(id);
												result.setUserName(rcNameIds.get(i).getName());
												result.setUserId(rcNameIds.get(i).getId());
												result.setTime(time);
												result.setContent(content);
												userAndGrpList.add(result);
												sb.append(rcNameIds.get(i).getId());
											}
										}
									}
								}
									
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(c!=null){
						c.close();
					}
				}
				// The final count is stored only after all rows are scanned, since it shrinks as
				// rows fail the word check.
				if(result!=null){
					result.setTotalCount(totalCount);
				}
			}
			// Sections are created only when at least one conversation has a surviving match.
			if(userAndGrpList.size()>0){
				creatAdapter(userAndGrpList);
			}
		}	

		if(mSectionAdapter.getCount()>1){
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		}
		else{
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps each result to a user (type 1), group (type 2) or channel (type 10) row. With exactly
	 * one match the row keeps the message id and position for a direct jump; otherwise it shows
	 * the count and leads to a detail screen.
	 */
	protected void creatAdapter(ArrayList<SearchResult> userAndGrpList) {
		for(SearchResult result : userAndGrpList){
			if (result.getType() == 1) {
				User user = new User(result.getUserId(), result.getUserName(),true,result.getTotalCount());
				if(result.getTotalCount()==1){
					user.setIsOnlyOne(true);
					user.setPosition(result.getPosition());
					user.setSearchAllMsgCount(result.getAllMsgCount());
					user.setSearchMsgId(result.getMsgId());
					creatUserAdapter(user,result.getContent(),mKey,result.getTime());
				}else{
					creatUserAdapter(user,null,0l,null,result.getTotalCount(),false);
				}
			}else if (result.getType() == 2) {
				Group grp= new Group(result.getUserId(),
						result.getUserName(),true,result.getTotalCount());
				if(result.getTotalCount()==1){
					grp.setIsOnlyOne(true);
					grp.setPosition(result.getPosition());
					grp.setSearchAllMsgCount(result.getAllMsgCount());
					grp.setSearchMsgId(result.getMsgId());
					creatGroupAdapter(grp,result.getContent(),mKey,result.getTime());
				}else{
					creatGroupAdapter(grp, null, 0l,result.getTotalCount(),null);
				}
			} else if (result.getType() == 10) {
				SearchChannel sc = new SearchChannel(result.getUserId(),
						result.getUserName(),true,result.getTotalCount());
				if(result.getTotalCount()==1){
					sc.setIsOnlyOne(true);
					sc.setPosition(result.getPosition());
					sc.setSearchAllMsgCount(result.getAllMsgCount());
					sc.setSearchMsgId(result.getMsgId());
					creatChannelAdapter(sc,result.getContent(),mKey,result.getTime());
				}else{
					creatChannelAdapter(sc, null,mKey,0l,result.getTotalCount());
				}
			}
		}
	}

	/**
	 * Appends every messageid of the table to list, in the order the query returns them; errors
	 * are logged and leave list partly filled.
	 */
	protected void getAllids(String tableName, SQLiteDatabase db,
			ArrayList list) {
		String id = null;
		Cursor cursor =null;
		try {
			cursor = db.query(tableName,
					new String[] { "messageid" }, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					 id = cursor.getString(cursor.getColumnIndex("messageid"));
					list.add(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * Reads id, name and type from the recentchat table, skipping ids ending in "channelfold" and
	 * the "systemnotify" entry; if the table is missing the list is empty.
	 */
	public List<RcNameId> getChatIds(SQLiteDatabase sldb) {
		List<RcNameId> rcNameIds = new ArrayList<RcNameId>();
		if (tabbleIsExist("recentchat", sldb)) {
			Cursor cursor =null;
			try {
				cursor = sldb.query("recentchat", new String[] { "userid",
						"name", "activitytype" }, null, null, null, null,
						null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String id = cursor.getString(cursor
								.getColumnIndex("userid"));
						String name = cursor.getString(cursor
								.getColumnIndex("name"));
						int type = cursor.getInt(cursor
								.getColumnIndex("activitytype"));
						if(id.endsWith("channelfold")||"systemnotify".equals(id)){
							continue;
						}else{
							RcNameId nameId = new RcNameId();
							nameId.setId(id);
							nameId.setName(name);
							nameId.setType(type);
							rcNameIds.add(nameId);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!=null){
					cursor.close();
				}
			}

		}
		return rcNameIds;
	}

	protected String getTableName(String id) {
		return TextUtils.isEmpty(id) ? null : "msg"
				+ id.replaceAll("-", "").replace("{", "").replace("}", "")
						.replace("@", "_").replace(".", "");
	}

	// 判断一个表是否存在
	protected boolean tabbleIsExist(String tableName, SQLiteDatabase db) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='"
					+ tableName.trim() + "' ";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Entry point for other screens; chatHistoryCount is only used when typeName is the chat
	 * history category.
	 */
	public static void launch(Activity activity,String typeName,String key,int chatHistoryCount) {
		Intent intent = new Intent(activity, SearchMoreActivity.class);
		intent.putExtra("typeName", typeName);
		intent.putExtra("key", key);
		intent.putExtra("chatHistoryCount", chatHistoryCount);
		activity.startActivity(intent);
	}
	/**
	 * Every click on a non-null item first stores the current key in the search history, then
	 * dispatches on the item's class.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		if(item!=null){
			saveHistoryList(mKey);
			// Departmember user entries go through handleUserItemClick; department entries open
			// the department member screen.
			if (item instanceof Departmember) {
				Departmember dm = (Departmember) item;
				 if (dm.isUser()) {// 判断是否是人员
						handleUserItemClick(dm,dm.getId(),dm.getName());
					} else {
						DepartmentMemberActivity.launch(this,
								dm.getId(),dm);
					}
			}else if(item instanceof User){
				User user = (User) item;
				// Users not built from a chat search open a plain chat; single-match results open
				// the chat at the stored message position; multi-match results open the detail
				// list for the key.
				if(!user.isFromSearch()){
					SingleChatActivity.launch(this, user.getId(),
							user.getName());
				}else{
					if(user.isOnlyOne()){
						SingleChatActivity.launch(this, user.getId(),
								user.getName(),
								user.getPosition(),
								user.getSearchAllMsgCount(),
								true,user.getSearchMsgId());
					}else{
						SearchDetailActivity.launch(this,
								user.getId(),user.getName(),"user",
								user.getSearchCount(),mKey);
					}
				}
			}else if(item instanceof Group){
				Group group = (Group) item;
				if(!group.isFromSearch()){
					GroupChatActivity.launch(this, group.getId(),
							group.getName());
				}else{
					if(group.isOnlyOne()){
						GroupChatActivity.launch(this, group.getId(),
								group.getName(),
								group.getPosition(),
								group.getSearchAllMsgCount(),
								true,group.getSearchMsgId());
					}else{
						SearchDetailActivity.launch(this,
								group.getId(),group.getName(),"group",
								group.getSearchCount(),mKey);
					}
				}
			}else if(item instanceof SearchChannel){
				SearchChannel sc = (SearchChannel) item;
				if(sc.isOnlyOne()){
					ChannelChatActivity.launch(this, sc.getId(),
							sc.getName(), sc.getPosition(),
							sc.getSearchAllMsgCount(),
							true,sc.getSearchMsgId(),true);
				}else{
					SearchDetailActivity.launch(this,
							sc.getId(),sc.getName(),"channel",
							sc.getSearchCount(), mKey);
				}
			}else if(item instanceof FileItem){
				FileItem fileItem = (FileItem) item;
				// File types 3 and 4 are opened with fixed "jpg" and "mp4" extensions; others take
				// the extension from the file name.
				if(fileItem.getFileType() == 3){
					openFile(fileItem.getPath(),"jpg",false,"");
				}else if(fileItem.getFileType() == 4){
					openFile( fileItem.getPath(),"mp4",false,"");
				}else {
					openFile(fileItem.getPath(),
							FileHelper.getFileExt(fileItem.getName(), ""),
							false, fileItem.getName());
				}
			}

		}
	}
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		// Only the info icon inside a row reacts; other child views are ignored.
		if(viewId==R.id.ivInfo){
			launchDetails(item);
		}
	}
	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// Converts the section index into a list position and scrolls there.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}
	/**
	 * Stores the keys as a JSON set under the local user's id plus "search_history". A key already
	 * present keeps its original place. When a new key makes the set grow to 11, the
	 * earliest-inserted entry, which is the last element of the reversed list, is removed, so the
	 * history is capped at 10.
	 */
	protected void saveHistoryList(String key) {
		LinkedHashSet<String> historySet = new LinkedHashSet<String>();
		String value = (String) SharedPreferenceManager
				.getSPValue(
						GCApplication.getLocalUser() + "search_history",
						"", "");
		Gson gson = new Gson();
		Type type = new TypeToken<LinkedHashSet<String>>() {
		}.getType();
		LinkedHashSet<String> set = (LinkedHashSet<String>) gson.fromJson(
				value, type);
		if (set != null) {
			historySet.addAll(set);
		}
		if (historySet.size() <= 10) {
			historySet.add(key);
		}
		if (historySet.size() == 11) {
			List<String> list = new ArrayList<String>();
			list.addAll(historySet);
			Collections.reverse(list);
			historySet.remove(list.get(list.size() - 1));
		}
		SharedPreferenceManager.putSPValue(
				GCApplication.getLocalUser() + "search_history",
				new Gson().toJson(historySet));
	}
	
}
