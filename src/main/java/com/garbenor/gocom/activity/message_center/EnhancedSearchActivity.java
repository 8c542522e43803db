/*
 * Search screen for people, groups, chat history and files. Typing and pressing Enter (or tapping
 * a history entry) sets the shared key, records it in a per-user history list in shared
 * preferences, and either posts ENHANCED_SEARCH to the event manager when the network is up or
 * searches only the local encrypted database. Results arrive in onEventRunEnd and are rebuilt by
 * handleSections into one SectionIndexerAdapter made of small per-row adapters, with at most three
 * rows per category plus a "more" entry. Child adapters receive the handler and post its message
 * codes back here to clear history, rerun a history search or open SearchMoreActivity.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.DatabaseManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.address_books.DepartmentMemberActivity;
import com.garbenor.gocom.activity.address_books.UserChooseBaseActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbFileAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSearchSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.adapter.ChannelAdapter;
import com.garbenor.gocom.adapter.SearchHistoryItemAdapter;
import com.garbenor.gocom.adapter.SearchHistoryTitleAdapter;
import com.garbenor.gocom.adapter.SearchTipsSectionAdapter;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.SearchChannel;
import com.garbenor.gocom.improtocol.SearchGroup;
import com.garbenor.gocom.improtocol.SearchUser;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.RcNameId;
import com.garbenor.im.SearchResult;
import com.garbenor.im.VCardProvider;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.EmojiUtils;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class EnhancedSearchActivity extends UserChooseBaseActivity implements AdapterView.OnItemClickListener, AdbAdapter.OnChildViewClickListener, SectionIndexerView.OnSectionListener {
	/**
	 * Message codes for the handler below; the history and section adapters receive the handler,
	 * so these values must match what they post.
	 */
	private static final int SHOWINPUTMETHOD = 1;
	private static final int SEARCHTYPE = 2;
	private static final int CLEARSEARCHHISTORY = 3;
	private static final int CLICKSEARCHHISORY = 4;

	@BindView(R.id.ivClear)
	ImageView ivClear;
	@BindView(R.id.etSearch)
	EditText etSearch;
	@BindView(R.id.lv_bg)
	LinearLayout mListViewBG;
	@BindView(R.id.ll_noResult)
	LinearLayout mSearchNoResult;
	@BindView(R.id.lv)
	ListView mListView;
	@BindView(R.id.ll_search)
	LinearLayout llSearch;
	@BindView(R.id.tv_noResult)
	TextView noResult;

	
	protected InputMethodManager mInputMethodManager;
	protected SectionIndexerAdapter mSectionAdapter;
	protected SearchHistoryTitleAdapter adapter;
	protected Map<String, List> map;
	/**
	 * Current trimmed search text, shared by every builder and click handler; it is rewritten on
	 * each text change, on Enter and on a history tap.
	 */
	private String key = "";
	/**
	 * Number of conversations that matched in the last chat-history pass, handed to
	 * SearchMoreActivity so it knows how many there are.
	 */
	private int chatHistoryItemCount;
	/**
	 * Runs on the main thread, so history taps and "more" requests from child adapters can touch
	 * views directly.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SHOWINPUTMETHOD) {
				etSearch.setFocusable(true);
				etSearch.setFocusableInTouchMode(true);
				etSearch.requestFocus();
				// 弹出键盘
				mInputMethodManager.showSoftInput(etSearch, 0);
			} else if (msg.what == SEARCHTYPE) {
				String item = (String) msg.obj;
				SearchMoreActivity.launch(EnhancedSearchActivity.this, item, key, chatHistoryItemCount);
			} else if (msg.what == CLEARSEARCHHISTORY) {
				// Storing an empty string makes getHistoryList parse to null, so initView then
				// shows no history section.
				SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "search_history", "");
				initView();
			} else if (msg.what == CLICKSEARCHHISORY) {
				// Same flow as pressing Enter, but the text comes from the tapped history entry;
				// setSelection puts the cursor after the inserted text.
				key = (String) msg.obj;
				etSearch.setText(key);
				etSearch.setSelection(key.length());
				if (SystemUtils.isNetworkAvailable(EnhancedSearchActivity.this)) {
					mEventManager.pushEvent(EventCode.ENHANCED_SEARCH, key);
				} else {
					searchLocalContent();
					mToastManager.show("网络异常 搜索可能不完整");
				}
				saveHistoryList(key);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);
		
		mSectionAdapter = new SectionIndexerAdapter();
		mListView.setOnItemClickListener(this);

		
		// Only these two event codes feed onEventRunEnd; other codes are ignored there.
		addAndManageEventListener(EventCode.ENHANCED_SEARCH);
		addAndManageEventListener(EventCode.UPDATE_SEARCH_RESULT);
		mInputMethodManager = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The 500 ms delay lets the layout attach before focus is requested and the soft keyboard
		// is shown.
		handler.sendEmptyMessageDelayed(SHOWINPUTMETHOD, 500);

		mListView.setDivider(null);
		initView();
		

		CommonUtils.goAlpha(mListViewBG);
		// start animation
		mListViewBG.setVisibility(View.VISIBLE);
		
		
		// Enter triggers the search; empty text or text with emoji is ignored. Returning false
		// leaves the key event to the default handling.
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					key = etSearch.getText().toString().trim();
					if (!TextUtils.isEmpty(key) && !EmojiUtils.isContainsEmoji(key)) {
						mInputMethodManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
						// Clearing the cached results keeps an UPDATE_SEARCH_RESULT arriving
						// mid-search from redrawing the previous query.
						map = null;
						if (SystemUtils.isNetworkAvailable(EnhancedSearchActivity.this))
							mEventManager.pushEvent(EventCode.ENHANCED_SEARCH, key);
						else {
							searchLocalContent();
							mToastManager.show("网络异常 搜索可能不完整");
						}
						saveHistoryList(key);
					}

				}
				return false;
			}
		});
	}

	/**
	 * Rebuilds the idle list: the tips section first, then, if any history exists, a title row and
	 * one row per saved key, the last flagged true.
	 */
	private void initView() {
		mSectionAdapter.clear();
		// The adapter is detached while sections are replaced and attached again at the end.
		mListView.setAdapter(null);
		SearchTipsSectionAdapter tipsAdapter = new SearchTipsSectionAdapter(this, this);
		tipsAdapter.setVisible(true);
		mSectionAdapter.addSection(tipsAdapter);
		List<String> historyList = getHistoryList();
		if (historyList != null && historyList.size() > 0) {
			llSearch.setBackgroundColor(getResources().getColor(R.color.grp_settings));
			adapter = new SearchHistoryTitleAdapter(this, handler);
			mSectionAdapter.addSection(adapter);
			for (int i = 0; i < historyList.size(); i++) {
				SearchHistoryItemAdapter itemAdapter;
				if (i == historyList.size() - 1)
					itemAdapter = new SearchHistoryItemAdapter(this, historyList.get(i), handler, true);
				else
					itemAdapter = new SearchHistoryItemAdapter(this, historyList.get(i), handler, false);
				mSectionAdapter.addSection(itemAdapter);
			}
		} else
			llSearch.setBackgroundColor(getResources().getColor(R.color.white));
		mListView.setAdapter(mSectionAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Static flags set by the search screens this one opens: one asks this screen to close,
		// the other asks it to redraw history on return; each is reset once read.
		if (SearchMoreActivity.isClose) {
			SearchMoreActivity.isClose = false;
			finish();
		}
		if (SearchTypeActivity.isFromType) {
			initView();
			SearchTypeActivity.isFromType = false;
		}
	}

	@OnClick({ R.id.btnCancel, R.id.ivClear })
	protected void click(View v) {
		if (v.getId() == R.id.btnCancel) {
			finish();
		} else if (v.getId() == R.id.ivClear) {
			ivClear.setVisibility(View.GONE);
			etSearch.setText("");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null) {
			if (item instanceof Departmember) {
				Departmember dm = (Departmember) item;
				if (dm.isUser()) {
					handleUserItemClick(dm, dm.getId(), dm.getName());
				} else {
					DepartmentMemberActivity.launch(EnhancedSearchActivity.this, dm.getId(), dm);
				}
			} else if (item instanceof User) {
				User user = (User) item;
				if (!user.isFromSearch())
					SingleChatActivity.launch(EnhancedSearchActivity.this, (user).getId(), (user).getName());
				else if (user.isOnlyOne())
					SingleChatActivity.launch(EnhancedSearchActivity.this, user.getId(), user.getName(), user.getPosition(), user.getSearchAllMsgCount(), true, user.getSearchMsgId());
				else
					SearchDetailActivity.launch(EnhancedSearchActivity.this, user.getId(), user.getName(), "user", user.getSearchCount(), key);
			} else if (item instanceof Group) {
				Group group = (Group) item;
				if (!group.isFromSearch())
					GroupChatActivity.launch(EnhancedSearchActivity.this, group.getId(), group.getName());
				else if (group.isOnlyOne())
					GroupChatActivity.launch(EnhancedSearchActivity.this, group.getId(), group.getName(), group.getPosition(), group.getSearchAllMsgCount(), true, group.getSearchMsgId());
				else
					SearchDetailActivity.launch(EnhancedSearchActivity.this, group.getId(), group.getName(), "group", group.getSearchCount(), key);

			} else if (item instanceof SearchChannel) {
				SearchChannel sc = (SearchChannel) item;
				if (sc.isOnlyOne())
					ChannelChatActivity.launch(EnhancedSearchActivity.this, sc.getId(), sc.getName(), sc.getPosition(), sc.getSearchAllMsgCount(), true, sc.getSearchMsgId(), true);
				else
					SearchDetailActivity.launch(EnhancedSearchActivity.this, sc.getId(), sc.getName(), "channel", sc.getSearchCount(), key);
			} else if (item instanceof FileItem) {
				FileItem fileItem = (FileItem) item;
				// File type 3 is opened with the "jpg" extension and 4 with "mp4"; any other type
				// takes its extension from the file name.
				if (fileItem.getFileType() == 3) {
					openFile(fileItem.getPath(), "jpg", false, "");
				} else if (fileItem.getFileType() == 4) {
					openFile(fileItem.getPath(), "mp4", false, "");
				} else
					openFile(fileItem.getPath(), FileHelper.getFileExt(fileItem.getName(), ""), false, fileItem.getName());
			}
		}
	}

	/**
	 * History is a JSON array of strings under the local user's id plus "search_history", newest
	 * first. A repeated key is moved to the front rather than duplicated; with ten entries, adding
	 * a new key gives eleven and the oldest is dropped, leaving ten again.
	 */
	protected void saveHistoryList(String key) {

		ArrayList<String> historySet = new ArrayList<String>();
		String jsonString = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "search_history", "", "");
		ArrayList<String> set = new Gson().fromJson(jsonString, new TypeToken<ArrayList<String>>() {
		}.getType());
		if (set != null)
			historySet.addAll(set);

		// Only lists of ten or fewer are updated here; the check below trims the one extra entry.
		if (historySet.size() <= 10) {
			if (historySet.contains(key)) {
				historySet.remove(key);
			}
			historySet.add(0, key);
		}

		// keep at most ten entries: drop the oldest one
		if (historySet.size() == 11) {
			List<String> list = new ArrayList<String>(historySet);
			historySet.remove(list.get(list.size() - 1));
		}
		SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "search_history", new Gson().toJson(historySet));

	}

	/**
	 * Returns null when nothing is stored or the stored string is empty, so callers test for null
	 * before size.
	 */
	protected List<String> getHistoryList() {
		String jsonString = (String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "search_history", "", "");
		ArrayList<String> set = new Gson().fromJson(jsonString, new TypeToken<ArrayList<String>>() {
		}.getType());
		return set;
	}

	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if (viewId == R.id.ivInfo) {
			launchDetails(item);
		}
	}

	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}

	@OnTextChanged(value = R.id.etSearch, callback = OnTextChanged.Callback.TEXT_CHANGED)
	protected void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps key in sync on every edit, so later Enter, no-result text and builders see the
		// trimmed text; the clear icon shows only for non-empty, emoji-free text.
		key = etSearch.getText().toString().trim();
		if (TextUtils.isEmpty(key) || EmojiUtils.isContainsEmoji(key))
			ivClear.setVisibility(View.GONE);
		else
			ivClear.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.search;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.ENHANCED_SEARCH) {
			if (event.isSuccess()) {
				map = (Map<String, List>) event.getReturnParamAtIndex(0);
				if (map != null) {
					List<SearchUser> users = (List<SearchUser>) map.get("user");
					if (users != null && users.size() > 0)
						for (int i = 0; i < users.size(); i++) {
							// Requests each found user's vCard before the rows are built.
							VCardProvider.getInstance().loadVCard(users.get(i).getId());
						}
					handleSections(map);
				}
			} else {
				searchLocalContent();
				mToastManager.show("网络异常 搜索可能不完整");
			}

		} else if (code == EventCode.UPDATE_SEARCH_RESULT) {
			// Redraws from the cached map, so the rows can pick up data loaded after the first
			// draw.
			if (map != null)
				handleSections(map);

		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Builds the result list in fixed order: directory users, groups, chat history, files. Each
	 * builder appends its own sections to mSectionAdapter, so this order is the on-screen order.
	 */
	public void handleSections(Map<String, List> map) {
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		llSearch.setBackgroundColor(getResources().getColor(R.color.grp_settings));

		getUsers(map);
		getGrps(map);
		getChatHistory();
		getFile();

		// A count of one is treated as no results; getChatHistory always adds its header section,
		// even when it hides it.
		if (mSectionAdapter.getCount() == 1) {
			mListView.setVisibility(View.GONE);
			mSearchNoResult.setVisibility(View.VISIBLE);
			showNoresultTips(key);
		} else {
			mListView.

			setVisibility(View.VISIBLE);
			mSearchNoResult.setVisibility(View.GONE);
			mListView.setAdapter(mSectionAdapter);
		}
	}

	/**
	 * Offline path: the same as handleSections but without the server map, so only chat history
	 * and files are searched.
	 */
	protected void searchLocalContent() {
		mListView.setAdapter(null);
		mSectionAdapter.clear();
		llSearch.setBackgroundColor(getResources().getColor(R.color.grp_settings));
		getChatHistory();
		getFile();
		if (mSectionAdapter.getCount() == 1) {
			mListView.setVisibility(View.GONE);
			mSearchNoResult.setVisibility(View.VISIBLE);
			showNoresultTips(key);
		} else {
			mListView.

			setVisibility(View.VISIBLE);
			mSearchNoResult.setVisibility(View.GONE);
			mListView.setAdapter(mSectionAdapter);
		}
	}

	/**
	 * Builds the "no results" message; keys longer than 100 characters are cut, e.g. a
	 * 150-character key shows its first 100 characters plus "...".
	 */
	public void showNoresultTips(String mkey) {
		String s;
		if (mkey.length() > 100)
			s = mkey.substring(0, 100) + "...";
		else
			s = mkey;
		noResult.setText(new StringBuilder("没有找到与\"").append(s).append("\"相关的结果").toString());
	}

	/**
	 * Adds a file header, up to three file rows and, when a fourth match exists, a "more" entry;
	 * the loop stops at that fourth match.
	 */
	private void getFile() {
		List<FileItem> fileItems = new ArrayList<FileItem>();
		// The empty list is handed to the DB_ReadFolder event run and then filtered by name.
		mEventManager.runEvent(EventCode.DB_ReadFolder, fileItems);
		List<FileItem> filterItems = filterFileName(fileItems, key);
		if (filterItems != null && filterItems.size()>0) {
			int itemCount = 0;
			AdbSearchSectionAdapter mFileSectionAdapter = new AdbSearchSectionAdapter(this, getString(R.string.file), handler, true);
			mFileSectionAdapter.setVisible(true);
			mSectionAdapter.addSection(mFileSectionAdapter);
			for (FileItem f : filterItems) {
				if (itemCount < 3) {
					creatFileAdapter(f, key);
					itemCount++;
				} else {
					AdbSearchSectionAdapter searchMoreAdapter = new AdbSearchSectionAdapter(this, getString(R.string.search_more), true, handler, getString(R.string.file));
					searchMoreAdapter.setVisible(true);
					mSectionAdapter.addSection(searchMoreAdapter);
					break;
				}
			}
		}
	}

	/**
	 * Returns null for an empty key. With spaces, a file matches only if its name contains every
	 * word, case-insensitively, and the same item is added once; without spaces it is a plain
	 * case-insensitive substring match. E.g. key "q3 report" matches "Q3_Report.pdf" but not
	 * "report.pdf".
	 */
	public List<FileItem> filterFileName(List<FileItem> fileItems, String key) {
		List<FileItem> filters = null;
		if (!TextUtils.isEmpty(key)) {
			filters = new ArrayList<FileItem>();
			if (key.contains(" ")) {
				boolean isContainAllWords = false;
				String[] words = key.split(" ");
				for (FileItem g : fileItems) {
					for (String word : words) {
						if (g.getName().toLowerCase().contains(word.toLowerCase())) {
							isContainAllWords = true;
						} else {
							isContainAllWords = false;
							break;
						}
					}
					if (isContainAllWords)
						if (!filters.contains(g)) {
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
		}
		return filters;
	}

	/**
	 * Shows up to three directory users from the map's "user" list. With more than three, all
	 * three rows keep their divider and a "more" entry follows; otherwise the last row drops its
	 * divider.
	 */
	public void getUsers(Map<String, List> map) {
		if (map != null) {
			List<SearchUser> users = (List<SearchUser>) map.get("user");
			if (users != null && users.size() > 0) {

				AdbSearchSectionAdapter mUsersSectionAdapter = new AdbSearchSectionAdapter(this, getString(R.string.addressbooks), handler, true);
				mUsersSectionAdapter.setVisible(true);
				mSectionAdapter.addSection(mUsersSectionAdapter);
				if (users.size() > 3) {
					for (int i = 0; i < 3; i++) {
						VCardProvider.getInstance().loadVCard(users.get(i).getuId());
						// The matched field text is shown under the name; see getSearchRestult for
						// which field is picked.
						String result = getSearchRestult(users.get(i), key);
						User searchUser = new User((users.get(i)).getuId(), (users.get(i)).getuName());
						creatUserAdapter(searchUser, null, 0, result, 0, true, true);
					}
					AdbSearchSectionAdapter searchMoreAdapter = new AdbSearchSectionAdapter(this, getString(R.string.search_more), true, handler, getString(R.string.addressbooks));
					searchMoreAdapter.setVisible(true);
					mSectionAdapter.addSection(searchMoreAdapter);
				} else
					for (int i = 0; i < users.size(); i++) {
						VCardProvider.getInstance().loadVCard(users.get(i).getuId());
						String result = getSearchRestult(users.get(i), key);
						User searchUser = new User((users.get(i)).getuId(), (users.get(i)).getuName());
						if (i == users.size() - 1)
							creatUserAdapter(searchUser, null, 0, result, 0, false, true);
						else
							creatUserAdapter(searchUser, null, 0, result, 0, true, true);
					}
			}
		}
	}

	/**
	 * Same layout rule as getUsers for the "group" list; the "member" list from the map is handed
	 * to every group row.
	 */
	public void getGrps(Map<String, List> map) {
		if (map != null) {
			List<SearchGroup> grps = (List<SearchGroup>) map.get("group");
			List<User> grpMember = (List<User>) map.get("member");
			if (grps != null && grps.size() > 0) {
				AdbSearchSectionAdapter mGrpSectionAdapter = new AdbSearchSectionAdapter(this, getString(R.string.enhanced_group), handler, true);
				mGrpSectionAdapter.setVisible(true);
				mSectionAdapter.addSection(mGrpSectionAdapter);
				if (grps.size() > 3) {
					for (int i = 0; i < 3; i++) {
						// "&amp;" in group names is turned back into "&" before display.
						Group group = new Group((grps.get(i)).getgId(), (grps.get(i)).getgName().replace("&amp;", "&"));
						creatGroupAdapter(group, "", 0, 0, true, grpMember);
					}
					AdbSearchSectionAdapter searchMoreAdapter = new AdbSearchSectionAdapter(this, getString(R.string.search_more), true, handler, getString(R.string.enhanced_group));
					searchMoreAdapter.setVisible(true);
					mSectionAdapter.addSection(searchMoreAdapter);
				} else
					for (int i = 0; i < grps.size(); i++) {
						Group group = new Group((grps.get(i)).getgId(), (grps.get(i)).getgName().replace("&amp;", "&"));
						if (i == grps.size() - 1)
							creatGroupAdapter(group, "", 0, 0, false, grpMember);
						else
							creatGroupAdapter(group, "", 0, 0, true, grpMember);
					}

			}
		}
	}

	/**
	 * Searches every recent conversation's message table for text messages (messagetype 1) and
	 * lists at most three conversations, one row each, followed by a "more" entry when more than
	 * three conversations matched. The header section is always added and is hidden when nothing
	 * matched.
	 */
	public void getChatHistory() {
		AdbSearchSectionAdapter mChatSectionAdapter = new AdbSearchSectionAdapter(this, getString(R.string.chat_history), handler, true);
		mChatSectionAdapter.setVisible(true);
		mSectionAdapter.addSection(mChatSectionAdapter);
		SQLiteDatabase sldb = DatabaseManager.mEncryptDBHelper.getReadableDatabase("DBKEY");
		List<RcNameId> rcNameIds = getChatIds(sldb);
		if (rcNameIds.size() > 0) {
			int itemCount = 0;
			StringBuffer sqlStringBuffer = new StringBuffer();
			ArrayList<String> sqlArgs = new ArrayList<String>();

			// Each space-separated word becomes its own LIKE condition joined by AND, e.g. "a b"
			// gives "content like ? and content like ? and messagetype == 1 " with arguments "%a%"
			// and "%b%".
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
			// sb holds conversation ids wrapped in newlines, so the contains check allows only the
			// first matching row of each conversation to become a result.
			StringBuffer sb = new StringBuffer();
			ArrayList<SearchResult> userAndGrpList = new ArrayList<SearchResult>();
			for (int i = 0; i < rcNameIds.size(); i++) {
				String tableName = getTableName(rcNameIds.get(i).getId());
				Cursor c = null;
				SearchResult result = null;
				int totalCount = 0;
				try {
					c = sldb.query(tableName, new String[] { "content", "messageid", "sendtime", "messagetype" }, sqlStringBuffer.toString(), sqlArgs.toArray(new String[sqlArgs.size()]), null, null, null, null);
					if (c != null) {
						// totalCount starts at the SQL match count and is lowered for each row
						// that fails the stricter check below.
						totalCount = c.getCount();
						while (c.moveToNext()) {
							String content = c.getString(c.getColumnIndex("content"));
							String id = c.getString(c.getColumnIndex("messageid"));
							long time = c.getLong(c.getColumnIndex("sendtime"));
							boolean isCanSearch = true;
							ArrayList<String> idList = new ArrayList<String>();
							// All message ids of the table are loaded so the hit's index in that
							// list (position) and the table size can be passed on for jumping to
							// the message.
							getAllids(tableName, sldb, idList);
							int position = idList.indexOf(id);
							String msgContent = content;
							// Content that parses as a ReplyModel is matched on its inner content;
							// anything from the marker onward is cut before matching.
							if (TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent()))
									msgContent = replyModel.getContent();
							}
							if (msgContent.contains("!*~*!")) {
								msgContent = msgContent.substring(0, msgContent.indexOf("!*~*!"));
							}
							// Rechecks every word case-insensitively against the extracted text;
							// e.g. a row whose match lay only in the cut part fails here and
							// lowers totalCount from 5 to 4.
							String[] words = key.split(" ");
							for (String word : words) {
								if (msgContent.toLowerCase().contains(word.toLowerCase())) {
									content = msgContent;
									isCanSearch = true;
								} else {
									isCanSearch = false;
									break;
								}
							}
							if (!isCanSearch)
								totalCount--;
							// only the first three conversations get a result; the rest are counted for the "more" entry
							if (isCanSearch) {
								// Types 1, 10 and 2 are handled the same way here and only differ
								// in creatAdapter; rows of any other type are skipped.
								if (rcNameIds.get(i).getType() == 1) {
									if (!sb.toString().contains("\n" + rcNameIds.get(i).getId() + "\n")) {
										// Conversations past the third are still counted in
										// itemCount so the "more" entry and chatHistoryItemCount
										// see the full number.
										if (itemCount < 3) {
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
										}
										itemCount++;
										sb.append("\n").append(rcNameIds.get(i).getId()).append("\n");
									}
								} else if (rcNameIds.get(i).getType() == 10) {
									if (!sb.toString().contains("\n" + rcNameIds.get(i).getId() + "\n")) {
										if (itemCount < 3) {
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
										}
										itemCount++;
										sb.append("\n").append(rcNameIds.get(i).getId()).append("\n");
									}
								} else if (rcNameIds.get(i).getType() == 2) {
									if (!sb.toString().contains("\n" + rcNameIds.get(i).getId() + "\n")) {
										if (itemCount < 3) {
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
										}
										itemCount++;
										sb.append("\n").append(rcNameIds.get(i).getId()).append("\n");
									}
								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null)
						c.close();
				}
				// The result holds the first matching row; the count is attached after the cursor
				// is drained so it reflects all rechecked rows.
				if (result != null) {
					result.setTotalCount(totalCount);
				}
			}
			if (userAndGrpList.size() > 0)
				creatAdapter(userAndGrpList);
			chatHistoryItemCount = itemCount;
			if (itemCount > 3) {
				AdbSearchSectionAdapter searchMoreAdapter = new AdbSearchSectionAdapter(this, getString(R.string.search_more), true, handler, getString(R.string.chat_history));
				searchMoreAdapter.setVisible(true);
				mSectionAdapter.addSection(searchMoreAdapter);
			}
			if (itemCount == 0)
				mChatSectionAdapter.setVisible(false);
		} else
			mChatSectionAdapter.setVisible(false);
	}

	/**
	 * Turns each result into a row: type 1 as a User, 2 as a Group, 10 as a SearchChannel. A total
	 * of one stores the message id, position and table size so onItemClick opens the chat at that
	 * message; otherwise the row shows the count.
	 */
	protected void creatAdapter(ArrayList<SearchResult> userAndGrpList) {
		for (SearchResult result : userAndGrpList) {
			if (result.getType() == 1) {
				User user = new User(result.getUserId(), result.getUserName(), true, result.getTotalCount());
				if (result.getTotalCount() == 1) {
					user.setIsOnlyOne(true);
					user.setPosition(result.getPosition());
					user.setSearchAllMsgCount(result.getAllMsgCount());
					user.setSearchMsgId(result.getMsgId());
					creatUserAdapter(user, result.getContent(), key, result.getTime());
				} else
					creatUserAdapter(user, null, 0, null, result.getTotalCount(), true, false);
			} else if (result.getType() == 2) {
				Group grp = new Group(result.getUserId(), result.getUserName(), true, result.getTotalCount());
				if (result.getTotalCount() == 1) {
					grp.setIsOnlyOne(true);
					grp.setPosition(result.getPosition());
					grp.setSearchAllMsgCount(result.getAllMsgCount());
					grp.setSearchMsgId(result.getMsgId());
					creatGroupAdapter(grp, result.getContent(), key, result.getTime());
				} else
					creatGroupAdapter(grp, null, 0, result.getTotalCount(), true, null);
			} else if (result.getType() == 10) {
				SearchChannel sc = new SearchChannel(result.getUserId(), result.getUserName(), true, result.getTotalCount());
				if (result.getTotalCount() == 1) {
					sc.setIsOnlyOne(true);
					sc.setPosition(result.getPosition());
					sc.setSearchAllMsgCount(result.getAllMsgCount());
					sc.setSearchMsgId(result.getMsgId());
					creatChannelAdapter(sc, result.getContent(), key, result.getTime());
				} else
					creatChannelAdapter(sc, null, key, 0, result.getTotalCount());
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void getAllids(String tableName, SQLiteDatabase db, @SuppressWarnings("rawtypes") ArrayList list) {
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] { "messageid" }, null, null, null, null, null);
			if (cursor != null)
				while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex("messageid"));
					list.add(id);
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Reads id, name and type from recentchat, skipping ids ending in "channelfold" and
	 * "systemnotify"; a missing table or a query error gives a shorter or empty list.
	 */
	public List<RcNameId> getChatIds(SQLiteDatabase sldb) {
		List<RcNameId> rcNameIds = new ArrayList<RcNameId>();
		if (tabbleIsExist("recentchat", sldb)) {
			Cursor cursor = null;
			try {
				cursor = sldb.query("recentchat", new String[] { "userid", "name", "activitytype" }, null, null, null, null, null);
				if (cursor != null)
					while (cursor.moveToNext()) {
						String id = cursor.getString(cursor.getColumnIndex("userid"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						int type = cursor.getInt(cursor.getColumnIndex("activitytype"));
						if (!id.endsWith("channelfold") && !"systemnotify".equals(id)) {
							RcNameId nameId = new RcNameId();
							nameId.setId(id);
							nameId.setName(name);
							nameId.setType(type);
							rcNameIds.add(nameId);
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return rcNameIds;
	}

	/**
	 * Picks the user field shown under a directory hit. Without spaces it checks id, mobile,
	 * email, duty, full path and telephone in that order and returns the first field containing
	 * the key in its original case. With spaces it returns, lowercased, the first of those fields
	 * containing every word. A matched mobile is replaced by "****" when isopen is "false".
	 */
	protected String getSearchRestult(SearchUser user, String key) {
		String s = null;
		String isopen = user.getIsopen();
		if (key.contains(" ")) {
			boolean isContainsAllKeys = false;
			List<String> resultList = new ArrayList<String>();
			if (user != null) {
				if (user.getId() != null) resultList.add(user.getId().toLowerCase());
				if (user.getMobile() != null) resultList.add(user.getMobile().toLowerCase());
				if (user.getEmail() != null) resultList.add(user.getEmail().toLowerCase());
				if (user.getDuty() != null) resultList.add(user.getDuty().toLowerCase());
				if (user.getFullpath() != null) resultList.add(user.getFullpath().toLowerCase());
				if (user.getTelphone() != null) resultList.add(user.getTelphone().toLowerCase());
			}
			String[] words = key.split(" ");
			if (resultList.size() > 0) {
				for (String result : resultList) {
					// Once a field contains all words, the outer loop stops, keeping that field in
					// s.
					if (!isContainsAllKeys)
						for (String word : words) {
							if (result.contains(word.toLowerCase())) {
								s = result;
								isContainsAllKeys = true;
							} else {
								s = null;
								isContainsAllKeys = false;
								break;
							}
						}
					else
						break;
				}
			}
			if (s != null)
				if (user.getMobile() != null && s.equals(user.getMobile().toLowerCase()))
					if ("false".equals(isopen))
						s = "****";
		} else if (user.getId() != null && user.getId().toLowerCase().contains(key.toLowerCase())) {
			s = user.getId();
		} else if (user.getMobile() != null && user.getMobile().toLowerCase().contains(key.toLowerCase())) {
			if ("false".equals(isopen))
				s = "****";
			else
				s = user.getMobile();
		} else if (user.getEmail() != null && user.getEmail().toLowerCase().contains(key.toLowerCase())) {
			s = user.getEmail();
		} else if (user.getDuty() != null && user.getDuty().toLowerCase().contains(key.toLowerCase())) {
			s = user.getDuty();
		} else if (user.getFullpath() != null && user.getFullpath().toLowerCase().contains(key.toLowerCase())) {
			s = user.getFullpath();
		} else if (user.getTelphone() != null && user.getTelphone().toLowerCase().contains(key.toLowerCase())) {
			s = user.getTelphone();
		}
		return s;
	}

	/**
	 * Row for a directory group or a multi-hit conversation; uses the key field, and count and
	 * member are passed through to the row.
	 */
	public void creatGroupAdapter(Group grp, String content, long time, int count, boolean isShowLine, List<User> member) {
		AdbGroupAdapter adapter = new AdbGroupAdapter(this);
		adapter.addItem(grp);
		adapter.showSearchContent(content, key, time, count, isShowLine, member);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * Row for a conversation with one hit, showing the message content and time with the given
	 * key.
	 */
	public void creatGroupAdapter(Group grp, String content, String key, long time) {
		AdbGroupAdapter adapter = new AdbGroupAdapter(this);
		adapter.addItem(grp);
		adapter.showSearchContent(content, key, time, 0, true, null);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	protected void creatFileAdapter(FileItem fileItem, String key) {
		AdbFileAdapter adbFileAdapter = new AdbFileAdapter(this, key);
		adbFileAdapter.addItem(fileItem);
		adbFileAdapter.setOnChildViewClickListener(this);
		adbFileAdapter.setOnCheckCallback(this);
		adbFileAdapter.setIsCheck(false);
		mSectionAdapter.addSection(adbFileAdapter);
	}

	/**
	 * Row for a directory user or a multi-hit conversation; the matched field text is shown only
	 * when isShowResult is true.
	 */
	public void creatUserAdapter(User user, String content, long time, String result, int count, boolean isShowLine, boolean isShowResult) {
		AdbUserAdapter adapter = new AdbUserAdapter(this);
		adapter.addItem(user);
		adapter.setSearchChatHistoryContent(content, time, key, count, isShowLine);
		if (isShowResult)
			adapter.setShowNumberResult(true, result);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * Row for a one-hit conversation; no matched-field text is shown.
	 */
	public void creatUserAdapter(User user, String content, String key, long time) {
		AdbUserAdapter adapter = new AdbUserAdapter(this);
		adapter.addItem(user);
		adapter.setSearchChatHistoryContent(content, time, key, 0, true);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);
		adapter.setIsCheck(false);
		mSectionAdapter.addSection(adapter);
	}
	
	/**
	 * Channel row with a message count; the content, key and time go to the adapter's constructor
	 * rather than a setter.
	 */
	protected void creatChannelAdapter(SearchChannel sc, String content, String key, long time, int count) {
		ChannelAdapter adapter = new ChannelAdapter(this, content, key, time, count);
		adapter.addItem(sc);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);
		adapter.setIsCheck(false);
		adapter.notifyDataSetChanged();
		mSectionAdapter.addSection(adapter);
	}

	protected void creatChannelAdapter(SearchChannel sc, String content,String key, long time) {
		ChannelAdapter adapter = new ChannelAdapter(this, content, key, time,0);
		adapter.addItem(sc);
		adapter.setOnChildViewClickListener(this);
		adapter.setOnCheckCallback(this);
		adapter.setIsCheck(false);
		adapter.notifyDataSetChanged();
		mSectionAdapter.addSection(adapter);
	}

	/**
	 * Counts entries in the schema table with the given name; any exception is printed and
	 * reported as false.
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
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	protected String getTableName(String id) {
		return TextUtils.isEmpty(id) ? null : "msg" + id.replaceAll("-", "").replace("{", "").replace("}", "").replace("@", "_").replace(".", "");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On touch-down outside the focused text field the soft keyboard is hidden; the event is
		// still passed on to the normal dispatch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				View v = getCurrentFocus();
				if (isShouldHideKeyboard(v, event)) {
					hideKeyboard(v.getWindowToken());
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * True only when the focused view is an EditText and the touch falls outside its screen
	 * bounds; the strict comparisons count a touch on the edge as outside.
	 */
	private boolean isShouldHideKeyboard(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationOnScreen(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top && event.getRawY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager im = mInputMethodManager;
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeEventListener(EventCode.ENHANCED_SEARCH);
		removeEventListener(EventCode.ENHANCED_SEARCH_MYGROUPS);
		removeEventListener(EventCode.GC_SearchORG);
		handler = null;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and clears the activities
	 * above it instead of stacking a second search screen.
	 */
	public static void launch(Activity activity) {
		Intent it = new Intent(activity, EnhancedSearchActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
}
