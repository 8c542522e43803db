/*
 * Runs a single-category search screen for address-book users, groups, chat history or local
 * files, chosen by the view id passed in as "typeId". Pressing Enter either pushes an asynchronous
 * event (users, groups), whose result comes back through onEventRunEnd, or searches the local
 * database or file list right away (chat history, files). Every path clears the shared section
 * adapter, adds one small per-item adapter as a section for each hit, then shows either the list
 * or the no-result panel. The isClicked flag and the key field are shared state across these
 * paths, and list clicks open a chat, a search-detail screen or a file depending on the item's
 * class.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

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
import com.garbenor.utils.EmojiUtils;
import com.garbenor.utils.FileHelper;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Listens for list item clicks, taps on a row's child views (only the info icon is handled) and
 * section-index selections; each result row is its own section in mSectionAdapter.
 */
public class SearchTypeActivity extends GCBaseActivity implements AdapterView.OnItemClickListener,
		AdbAdapter.OnChildViewClickListener, SectionIndexerView.OnSectionListener {
	@BindView(R.id.etSearch)
	 EditText searchEditText;
	@BindView(R.id.lv)
	ListView mListView;
	@BindView(R.id.ivClear)
	ImageView ivClear;
	@BindView(R.id.btnCancel)
	TextView cancelTv;
	@BindView(R.id.ll_noResult)
	LinearLayout mSearchNoResult;
	@BindView(R.id.tv_noResult)
	TextView noResult;
	@BindView(R.id.searchType_icon)
	ImageView searchIcon;
	@BindView(R.id.backIcon)
	ImageView backIcon;

	/**
	 * View id of the chosen search category, read from the launching intent; the default 0 matches
	 * none of the four categories.
	 */
	private int typeId;

	protected SectionIndexerAdapter mSectionAdapter;
	/**
	 * Last user/department list returned by the organisation search, kept so an
	 * UPDATE_SEARCH_RESULT event can rebuild the list without searching again.
	 */
	protected List<Departmember> departs;

	/**
	 * Set when Enter starts a search and cleared when that search finishes, so repeated Enter
	 * presses while a search is running are ignored.
	 */
	private boolean isClicked;
	/**
	 * Trimmed text of the search box, updated on every text change and on Enter; adapters, the
	 * detail screens and the no-result message all read it.
	 */
	private String key = "";
	/**
	 * Static flag set when this screen is left with the back key; it stays set until other code
	 * resets it.
	 */
	public static boolean isFromType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);

		// The icon and hint chosen below, and the search run on Enter, all depend on this value
		// matching one of the four category view ids.
		typeId = getIntent().getIntExtra("typeId", 0);
		addAndManageEventListener(EventCode.GC_SearchORG);
		addAndManageEventListener(EventCode.ENHANCED_SEARCH_MYGROUPS);
		addAndManageEventListener(EventCode.UPDATE_SEARCH_RESULT);

		// One adapter made of sections, reused by every search; each search clears it before
		// adding new sections.
		mSectionAdapter = new SectionIndexerAdapter();
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		if (typeId == R.id.search_address) {
			searchIcon.setImageResource(R.drawable.search_users);
			searchEditText.setHint(R.string.addressbooks);
		} else if (typeId == R.id.search_groups) {
			searchIcon.setImageResource(R.drawable.search_groups);
			searchEditText.setHint(R.string.group);
		} else if (typeId == R.id.search_chat_history) {
			searchIcon.setImageResource(R.drawable.search_history);
			searchEditText.setHint(R.string.chat_history);
		} else if (typeId == R.id.search_file) {
			searchIcon.setImageResource(R.drawable.search_file);
			searchEditText.setHint(R.string.file);
		}
		// The search runs only on the key-down half of Enter, so one key press starts at most one
		// search.
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (!isClicked) {
						isClicked = true;
						key = searchEditText.getText().toString().trim();
						// Empty input or input containing emoji starts no search and clears the
						// busy flag again so the next Enter is accepted.
						if (!TextUtils.isEmpty(key) && !EmojiUtils.isContainsEmoji(key)) {
							if (typeId == R.id.search_address) {
								mEventManager.pushEvent(EventCode.GC_SearchORG, key);
							} else if (typeId == R.id.search_groups) {
								mEventManager.pushEvent(EventCode.ENHANCED_SEARCH_MYGROUPS, key);
							} else if (typeId == R.id.search_chat_history) {
								getAllChatHistory();
							} else if (typeId == R.id.search_file) {
								getAllFiles();
							}
							// History is saved as soon as a search is started, before any
							// asynchronous result has arrived.
							saveHistoryList(key);
						} else {
							isClicked = false;
						}
					}
				}
				// Returning false lets the edit text still handle the key in its default way.
				return false;
			}
		});
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mAddBackButton = true;
	}

	/**
	 * Only toggles the clear icon; typing never searches, since searches start only from the Enter
	 * key.
	 */
	@OnTextChanged(value = R.id.etSearch, callback = OnTextChanged.Callback.TEXT_CHANGED)
	protected void onTextChanged(CharSequence s, int start, int before, int count) {
		key = searchEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(key) && !EmojiUtils.isContainsEmoji(key)) {
			ivClear.setVisibility(View.VISIBLE);
		} else {
			ivClear.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles results of the events pushed from the Enter key, plus a refresh request that redraws
	 * the cached user list.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GC_SearchORG) {
			if (event.isSuccess()) {
				// Vcards are requested only for entries that are users; department entries are
				// listed but get no vcard load.
				departs = (List<Departmember>) event.getReturnParamAtIndex(0);
				if (departs != null) {
					for (int i = 0; i < departs.size(); i++) {
						if (departs.get(i).isUser()) {
							VCardProvider.getInstance().loadVCard(departs.get(i).getId());
						}
					}
					getAllUsers(departs);
				}
			}
			// The busy flag is cleared whether or not the event succeeded, so a failed search does
			// not block the next one.
			isClicked = false;
		} else if (code == EventCode.ENHANCED_SEARCH_MYGROUPS) {
			if (event.isSuccess()) {
				// The result map is read under the keys "group" and "member"; the member list is
				// handed to every group row unchanged.
				Map<String, List> map = (Map) event.getReturnParamAtIndex(0);
				if (map != null) {
					List<Group> grps = map.get("group");
					List<User> member = map.get("member");
					getAllGrps(grps, member);
				}
			}
			isClicked = false;
		} else if (code == EventCode.UPDATE_SEARCH_RESULT) {
			if (departs != null) {
				getAllUsers(departs);
			}
		}
	}

	/**
	 * Builds one section per entry that is a user and skips departments, so a result holding only
	 * departments shows the no-result panel.
	 */
	private void getAllUsers(List<Departmember> users) {
		// The adapter is detached before clearing so the list never shows a half-rebuilt adapter.
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		for (Departmember user : users) {
			if (user.isUser()) {
				User searchUser = new User(user.getId(), user.getName());
				creatUserAdapter(searchUser, null, 0, null, 0, true);
			}
		}
		if (mSectionAdapter.getCount() > 0) {
			mSearchNoResult.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mSearchNoResult.setVisibility(View.VISIBLE);
			showNoresultTips(key);
		}
	}

	/**
	 * Each returned group is copied into a new Group that carries only its id and name, then added
	 * as its own section.
	 */
	private void getAllGrps(List<Group> grps, List<User> member) {
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		for (Group grp : grps) {
			Group group = new Group(grp.getId(), grp.getName());
			creatGroupAdapter(group, null, 0, 0, member);
		}
		if (mSectionAdapter.getCount() > 0) {
			mSearchNoResult.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mSearchNoResult.setVisibility(View.VISIBLE);
			showNoresultTips(key);
		}
	}

	/**
	 * Runs synchronously on the calling thread: it reads the folder list through a DB_ReadFolder
	 * event into fileItems, filters it by key, and adds one section per matching file.
	 */
	protected void getAllFiles() {
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		List<FileItem> fileItems = new ArrayList<>();
		mEventManager.runEvent(EventCode.DB_ReadFolder, fileItems);
		// Returns null for an empty key, which the null check below treats as no matches.
		List<FileItem> filterItems = filterFileName(fileItems, key);
		if (filterItems != null && filterItems.size() > 0) {
			for (FileItem f : filterItems) {
				creatFileAdapter(f, key);
			}
		}
		if (mSectionAdapter.getCount() > 0) {
			mSearchNoResult.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mSearchNoResult.setVisibility(View.VISIBLE);
			showNoresultTips(key);
		}
		isClicked = false;
	}

	/**
	 * Searches text messages of every recent conversation for all space-separated words of the
	 * key, keeping at most one result row per conversation together with its match count.
	 */
	protected void getAllChatHistory() {
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		SQLiteDatabase sldb = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
		// Conversations whose ids end in "channelfold", and the "systemnotify" conversation, are
		// left out, so their tables are never searched.
		List<RcNameId> rcNameIds = getChatIds(sldb);
		if (rcNameIds.size() > 0) {
			StringBuffer sqlStringBuffer = new StringBuffer();
			List<String> sqlArgs = new ArrayList<>();
			// For a key such as "ab cd" the clause becomes "content like ? and content like ? and
			// messagetype == 1 " with args "%ab%" and "%cd%"; a single-word key gives one like
			// term.
			if (!TextUtils.isEmpty(key) && key.contains(" ")) {
				String[] words = key.split(" ");
				for (String word : words) {
					sqlStringBuffer.append("content like ? and ");
					sqlArgs.add("%" + word + "%");
				}
				sqlStringBuffer.append("messagetype == 1 ");
			} else {
				sqlStringBuffer.append("content like ? and messagetype == 1 ");
				sqlArgs.add("%" + key + "%");
			}
			StringBuffer sb = new StringBuffer();
			ArrayList<SearchResult> userAndGrpList = new ArrayList<>();
			// Each conversation has its own message table, named from its id by getTableName.
			for (int i = 0; i < rcNameIds.size(); i++) {
				String tableName = getTableName(rcNameIds.get(i).getId());
				Cursor c = null;
				int totalCount = 0;
				SearchResult result = null;
				try {
					c = sldb.query(tableName, new String[]{"content", "messageid", "sendtime", "messagetype"},
							sqlStringBuffer.toString(), sqlArgs.toArray(new String[0]), null, null, null, null);
					if (c != null) {
						// totalCount starts at the number of rows the SQL matched and is lowered
						// below for each row that fails the in-memory word check.
						totalCount = c.getCount();
						while (c.moveToNext()) {
							String content = c.getString(c.getColumnIndex("content"));
							String id = c.getString(c.getColumnIndex("messageid"));
							long time = c.getLong(c.getColumnIndex("sendtime"));
							ArrayList<String> idList = new ArrayList<>();
							// Loads every message id of the table so the matched message's index
							// and the table's total can be passed on for jumping to that message;
							// this is repeated for each matched row.
							getAllids(tableName, sldb, idList);
							int position = idList.indexOf(id);
							boolean isCanSearch = true;
							String msgContent = content;
							// For JSON (reply) messages the check runs against the reply text, and
							// falls back to the raw content when that text is empty.
							if (TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									msgContent = replyModel.getContent();
								}
							}
							// Text after the first "!*~*!" marker is dropped before matching, so
							// only the part before it is searched and shown.
							if (msgContent.contains("!*~*!")) {
								msgContent = msgContent.substring(0, msgContent.indexOf("!*~*!"));
							}
							// Case-insensitive check that every word is in the text; e.g. key "Hi
							// Bob" matches "hi bob there" but not "hi there".
							String[] words = key.split(" ");
							// search message exist  multiple keywords
							for (String word : words) {
								isCanSearch = msgContent.toLowerCase().contains(word.toLowerCase()) ? true : false;
								if (!isCanSearch) {
									break;
								} else {
									content = msgContent;
								}
							}
							// The SQL clause matched the raw stored content, so rows whose cleaned
							// text lacks a word are taken out of the count here.
							if(!isCanSearch){
								totalCount--;
							}
							if (isCanSearch) {
								if (rcNameIds.get(i).getType() == 1) {
									// result stays null until a row is added. Only the first matching
									// row of a conversation creates a SearchResult, and later rows
									// are skipped.
									if (result == null) {
										result = new SearchResult();
									} else {
										continue;
									}
								} else if (rcNameIds.get(i).getType() == 10) {
									if (result == null) {
										result = new SearchResult();
									} else {
										continue;
									}
								} else if (rcNameIds.get(i).getType() == 2) {
									if (result == null) {
										result = new SearchResult();
									} else {
										continue;
									}
								} else {
									// Conversations of any type other than 1, 2 or 10 never
									// produce a result, although their tables are still queried.
									continue;
								}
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
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}
				// The count is stored after the cursor loop so it covers all rows of the
				// conversation, not just the first match that built the result.
				if (result != null) {
					result.setTotalCount(totalCount);
				}
			}
			// Sections are created only after every conversation has been scanned, in the order of
			// the recentchat rows.
			if(userAndGrpList.size()>0){
				creatAdapter(userAndGrpList);
			}
		}
		if (mSectionAdapter.getCount() > 0) {
			mSearchNoResult.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mSectionAdapter);
		} else {
			mListView.setVisibility(View.GONE);
			mSearchNoResult.setVisibility(View.VISIBLE);
			showNoresultTips(key);
		}
		// Cleared here because this search runs synchronously and sends no completion event.
		isClicked = false;
	}

	/**
	 * Turns each conversation result into one section: type 1 becomes a user row, 2 a group row
	 * and 10 a channel row.
	 */
	protected void creatAdapter(ArrayList<SearchResult> userAndGrpList) {
		for (SearchResult result : userAndGrpList) {
			if (result.getType() == 1) {
				User user = new User(result.getUserId(), result.getUserName(), true, result.getTotalCount());
				// A conversation with exactly one hit keeps that message's id and position so a
				// click can open the chat at it; with more hits only the count is shown and a
				// click opens the detail list.
				if (result.getTotalCount() == 1) {
					user.setIsOnlyOne(true);
					user.setPosition(result.getPosition());
					user.setSearchAllMsgCount(result.getAllMsgCount());
					user.setSearchMsgId(result.getMsgId());
					creatUserAdapter(user, result.getContent(), key, result.getTime());
				} else {
					creatUserAdapter(user, null, 0, null, result.getTotalCount(), false);
				}
			} else if (result.getType() == 2) {
				Group grp = new Group(result.getUserId(), result.getUserName(), true, result.getTotalCount());
				if (result.getTotalCount() == 1) {
					grp.setIsOnlyOne(true);
					grp.setPosition(result.getPosition());
					grp.setSearchAllMsgCount(result.getAllMsgCount());
					grp.setSearchMsgId(result.getMsgId());
					creatGroupAdapter(grp, result.getContent(), key, result.getTime());
				} else {
					creatGroupAdapter(grp, null, 0, result.getTotalCount(), null);
				}
			} else if (result.getType() == 10) {
				SearchChannel sc = new SearchChannel(result.getUserId(), result.getUserName(), true, result.getTotalCount());
				if (result.getTotalCount() == 1) {
					sc.setIsOnlyOne(true);
					sc.setPosition(result.getPosition());
					sc.setSearchAllMsgCount(result.getAllMsgCount());
					sc.setSearchMsgId(result.getMsgId());
					creatChannelAdapter(sc, result.getContent(), key, result.getTime());
				} else {
					creatChannelAdapter(sc, null, key, 0, result.getTotalCount());
				}
			}
		}
	}

	/**
	 * Appends the messageid of every row of the table, in the order the query returns them, to the
	 * given list; errors are printed and leave the list partly filled.
	 */
	protected void getAllids(String tableName, SQLiteDatabase db, ArrayList list) {
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[]{"messageid"}, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex("messageid"));
					list.add(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns an empty list when the recentchat table does not exist or the query fails.
	 */
	public List<RcNameId> getChatIds(SQLiteDatabase sldb) {
		List<RcNameId> rcNameIds = new ArrayList<>();
		Cursor cursor = null;
		if (tabbleIsExist("recentchat", sldb)) {
			try {
				cursor = sldb.query("recentchat", new String[]{"userid", "name", "activitytype"},
						null, null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String id = cursor.getString(cursor.getColumnIndex("userid"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						int type = cursor.getInt(cursor.getColumnIndex("activitytype"));
						// Ids ending in "channelfold" and the id "systemnotify" are skipped here.
						if (!id.endsWith("channelfold") && !"systemnotify".equals(id)) {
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
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return rcNameIds;
	}

	protected String getTableName(String id) {
		return TextUtils.isEmpty(id) ? null :
				("msg" + id.replaceAll("-", "").replace("{", "").replace("}", "")
						.replace("@", "_")
						.replace(".", ""));
	}

	/**
	 * Counts sqlite_master entries of type table with the given name; any error or empty cursor
	 * returns false.
	 */
	protected boolean tabbleIsExist(String tableName, SQLiteDatabase db) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='" + tableName.trim() + "' ";
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns null for an empty key; otherwise a case-insensitive name match that, for a key with
	 * spaces, requires every word to be in the name.
	 */
	public List<FileItem> filterFileName(List<FileItem> fileItems, String key) {
		List<FileItem> filters = null;
		if (TextUtils.isEmpty(key)) {
			return filters;
		}
		filters = new ArrayList<>();
		// Example: key "rep fin" keeps "Report_Final.doc" because its lowercased name has both
		// "rep" and "fin", but drops "Report.doc".
		if (key.contains(" ")) {
			boolean isContainAllWords = false;
			String[] words = key.split(" ");
			for (FileItem g : fileItems) {
				for (String word : words) {
					isContainAllWords = g.getName().toLowerCase()
							.contains(word.toLowerCase()) ? true : false;
					if (!isContainAllWords) {
						break;
					}
				}
				// The contains check keeps a file out of the result a second time when the input
				// list repeats it.
				if (isContainAllWords && !filters.contains(g)) {
					filters.add(g);
				}
			}
		} else {
			for (FileItem g : fileItems) {
				if (g.getName().toLowerCase().contains(key.toLowerCase())) {
					filters.add(g);
				}
			}
		}
		return filters;
	}

	/**
	 * Wraps one user in its own adapter and adds it as a section; isShowResult turns on the
	 * result-number display with the given result text.
	 */
	public void creatUserAdapter(User user, String content, long time, String result, int count, boolean isShowResult) {
		AdbUserAdapter adapter = new AdbUserAdapter(this);
		adapter.addItem(user);
		// The key passed to the adapter is the field, not a parameter, so it is the current text
		// of the search box.
		adapter.setSearchChatHistoryContent(content, time, key, count, true);
		if (isShowResult) {
			adapter.setShowNumberResult(true, result);
		}
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * Variant for a single chat-history hit: the matched content, its key and its time are passed
	 * through with a count of 0.
	 */
	public void creatUserAdapter(User user, String content, String key, long time) {
		AdbUserAdapter adapter = new AdbUserAdapter(this);
		adapter.addItem(user);
		adapter.setSearchChatHistoryContent(content, time, key, 0, true);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * Group counterpart of creatUserAdapter; the member list is passed to the adapter with the
	 * group.
	 */
	public void creatGroupAdapter(Group grp, String content, long time, int count, List<User> member) {
		AdbGroupAdapter adapter = new AdbGroupAdapter(this);
		adapter.addItem(grp);
		adapter.showSearchContent(content, key, time, count, true, member);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	public void creatGroupAdapter(Group grp, String content, String key, long time) {
		AdbGroupAdapter adapter = new AdbGroupAdapter(this);
		adapter.addItem(grp);
		adapter.showSearchContent(content, key, time, 0, true, null);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * Each channel row gets its own ChannelAdapter built with the content, key, time and count,
	 * then added as one section.
	 */
	protected void creatChannelAdapter(SearchChannel sc, String content, String key, long time, int count) {
		ChannelAdapter adapter = new ChannelAdapter(this, content, key, time, count);
		adapter.addItem(sc);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		adapter.notifyDataSetChanged();
		mSectionAdapter.addSection(adapter);
	}

	protected void creatChannelAdapter(SearchChannel sc, String content, String key, long time) {
		ChannelAdapter adapter = new ChannelAdapter(this, content, key, time, 0);
		adapter.addItem(sc);
		adapter.setOnChildViewClickListener(this);
		adapter.setIsCheck(false);
		adapter.notifyDataSetChanged();
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * The key is given to the file adapter along with the one file it holds.
	 */
	protected void creatFileAdapter(FileItem fileItem, String key) {
		AdbFileAdapter adbFileAdapter = new AdbFileAdapter(this, key);
		adbFileAdapter.addItem(fileItem);
		adbFileAdapter.setOnChildViewClickListener(this);
		adbFileAdapter.setIsCheck(false);
		mSectionAdapter.addSection(adbFileAdapter);
	}

	/**
	 * The clear icon only empties the box; the back icon and the cancel button both close the
	 * screen.
	 */
	@OnClick({R.id.ivClear, R.id.backIcon, R.id.btnCancel})
	protected void click(View v) {

		if (v.getId() == R.id.ivClear) {
			searchEditText.setText("");
			ivClear.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * Callers pass one of the four category view ids; any other value gives a screen with no icon,
	 * hint or search.
	 */
	public static void launch(Activity activity, int typeId) {
		Intent intent = new Intent(activity, SearchTypeActivity.class);
		intent.putExtra("typeId", typeId);
		activity.startActivity(intent);
	}

	/**
	 * Opens the clicked row according to the item's class; items of other classes, or a null item,
	 * are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null) {
			if (item instanceof Departmember) {
				Departmember dm = (Departmember) item;
				if (dm.isUser()) {
					handleUserItemClick(dm, dm.getId(), dm.getName());
				} else {
					DepartmentMemberActivity.launch(this, dm.getId(), dm);
				}
			} else if (item instanceof User) {
				User user = (User) item;
				// Users and groups that did not come from a chat-history search open their chat
				// directly.
				if (!user.isFromSearch()) {
					SingleChatActivity.launch(this, user.getId(), user.getName());
				} else {
					if (user.isOnlyOne()) {
						SingleChatActivity.launch(this, user.getId(), user.getName(), user.getPosition(), user.getSearchAllMsgCount(), true, user.getSearchMsgId());
					} else {
						SearchDetailActivity.launch(this, user.getId(), user.getName(), "user", user.getSearchCount(), key);
					}
				}
			} else if (item instanceof Group) {
				Group group = (Group) item;
				if (!group.isFromSearch()) {
					GroupChatActivity.launch(this, group.getId(), group.getName());
				} else {
					if (group.isOnlyOne()) {
						GroupChatActivity.launch(this, group.getId(), group.getName(), group.getPosition(), group.getSearchAllMsgCount(), true, group.getSearchMsgId());
					} else {
						SearchDetailActivity.launch(this, group.getId(), group.getName(), "group", group.getSearchCount(), key);
					}
				}
			} else if (item instanceof SearchChannel) {
				SearchChannel sc = (SearchChannel) item;
				if (sc.isOnlyOne()) {
					ChannelChatActivity.launch(this, sc.getId(), sc.getName(), sc.getPosition(), sc.getSearchAllMsgCount(), true, sc.getSearchMsgId(), true);
				} else {
					SearchDetailActivity.launch(this, sc.getId(), sc.getName(), "channel", sc.getSearchCount(), key);
				}
			} else if (item instanceof FileItem) {
				FileItem fileItem = (FileItem) item;
				// File type 3 is opened as "jpg" and type 4 as "mp4"; every other type uses the
				// extension taken from the file name.
				if (fileItem.getFileType() == 3) {
					openFile(fileItem.getPath(), "jpg", false, "");
				} else if (fileItem.getFileType() == 4) {
					openFile(fileItem.getPath(), "mp4", false, "");
				} else {
					openFile(fileItem.getPath(), FileHelper.getFileExt(fileItem.getName(), ""), false, fileItem.getName());
				}
			}
		}
	}

	/**
	 * Keeps the most recent search keys for the local user in shared preferences as a JSON list,
	 * newest first and without duplicates.
	 */
	protected void saveHistoryList(String key) {
		ArrayList<String> historySet = new ArrayList<>();
		//history list
		String jsonString = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "search_history", "", "");
		ArrayList<String> set = new Gson().fromJson(jsonString, new TypeToken<ArrayList<String>>() {
		}.getType());
		if (set != null) {
			historySet.addAll(set);
		}
		// Example: with 10 saved keys a new key is put at the front, the list grows to 11 and the
		// oldest is dropped below; a repeated key is moved to the front instead.
		if (historySet.size() <= 10) {
			if (historySet.contains(key)) {
				historySet.remove(key);
			}
			historySet.add(0, key);
		}
		// Removes by value the element at the last index, which takes out the first equal string
		// in the list; since the list holds no duplicates, that is the oldest entry.
		if (historySet.size() == 11) {
			List<String> list = new ArrayList<>();
			list.addAll(historySet);
			historySet.remove(list.get(list.size() - 1));
		}
		SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "search_history", new Gson().toJson(historySet));
	}

	/**
	 * Counts the rows the given clause selects, then subtracts JSON reply rows whose reply text
	 * lacks a word of the current key; non-JSON rows are always counted.
	 */
	protected int getSearchCount(String tableName, String sqlSb, SQLiteDatabase sldb) {
		Cursor c = null;
		int count = 0;
		try {
			c = sldb.query(tableName, new String[]{"content", "messageid", "sendtime", "messagetype"},
					sqlSb, null, null, null, null, null);
			if (c != null) {
				count = c.getCount();
				while (c.moveToNext()) {
					String content = c.getString(c.getColumnIndex("content"));
					boolean isCanSearch = true;
					if (TextViewLeftProvider.isGoodJson(content)) {
						Gson gson = new Gson();
						ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
						String msgContent = !TextUtils.isEmpty(replyModel.getContent()) ? replyModel.getContent() : content;
						String[] words = key.split(" ");
						// 搜索出来的聊天消息 包含多个关键字
						for (String word : words) {
							isCanSearch = msgContent.toLowerCase().contains(word.toLowerCase()) ? true : false;
							if (!isCanSearch) {
								break;
							}
						}
						if (!isCanSearch) {
							count--;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	/**
	 * Keys longer than 100 characters are cut to 100 and followed by "..." in the no-result
	 * message.
	 */
	public void showNoresultTips(String mkey) {
		String s = mkey.length() > 100 ? mkey.substring(0, 100) + "..." : mkey;
		noResult.setText("没有找到与\"" + s + "\"相关的结果");
	}

	/**
	 * Only taps on the info icon of a row are handled; they open the details of that row's item.
	 */
	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if (viewId == R.id.ivInfo) {
			launchDetails(item);
		}
	}

	/**
	 * Scrolls the list to the first row of the chosen section.
	 */
	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}

	/**
	 * The static flag is set after the default back handling has already begun finishing the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isFromType = true;
	}
}
