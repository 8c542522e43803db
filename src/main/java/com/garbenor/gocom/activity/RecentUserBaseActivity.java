/*
 * Shows the user's recent chats as a searchable, sectioned list and opens the online or local
 * address book for picking more contacts. onCreate wires the list, search box and address-book
 * buttons, registers for RecentChatChanged and calls getRecentUsers. getRecentUsers keeps only
 * chats of activity type 1 or 2 in the shared recentChats field and passes them to handleSections.
 * handleSections rebuilds the whole sectioned adapter from that field and the current search text,
 * so it runs again on each text change and each RecentChatChanged event.
 */
package com.garbenor.gocom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecentUserBaseActivity extends UserChooseBaseActivity implements AdapterView.OnItemClickListener,
		AdbAdapter.OnChildViewClickListener, SectionIndexerView.OnSectionListener, TextWatcher {

	protected EditText mEditText;
	/**
	 * Copied into each adapter when that adapter is built, so a subclass must set it before
	 * onCreate runs; changing it later leaves the adapters already in the list as they are.
	 */
	protected boolean mIsCheck;
	protected ListView mListView;

	protected ImageView ivClear;
	private SectionIndexerAdapter mSectionAdapter;
	private AdbSectionAdapter mGroupSectionAdapter;
	private AdbGroupAdapter mGroupAdapter;
	private TextView tvAddressBooksOnline;
	private TextView tvAddressBooksLocal;
	/**
	 * Set to true by either address-book button and then sent to the next screen as a boolean
	 * extra.
	 */
	public boolean SHOWDIALOG = false;

	/**
	 * Flags read from the launching intent; isIntransit decides which extra key or argument slot
	 * carries SHOWDIALOG when an address book is opened.
	 */
	private boolean isIntransit;
	private boolean islargephototointransit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isIntransit = getIntent().getBooleanExtra("isintransit", false);
		islargephototointransit = getIntent().getBooleanExtra("islargephototointransit", false);
		mListView = (ListView) findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mSectionAdapter = new SectionIndexerAdapter();
		// Header section titled with the recent_chat string; handleSections puts it first on every
		// rebuild.
		mGroupSectionAdapter = new AdbSectionAdapter(this, getString(R.string.recent_chat));
		mGroupAdapter = new AdbGroupAdapter(this);
		mGroupAdapter.setOnChildViewClickListener(this);
		mGroupAdapter.setOnCheckCallback(this);
		mGroupAdapter.setIsCheck(mIsCheck);

		ivClear = (ImageView) findViewById(R.id.ivClear);
		ivClear.setOnClickListener(this);
		mEditText = (EditText) findViewById(R.id.etSearch);
		mEditText.addTextChangedListener(this);

		tvAddressBooksOnline = (TextView) findViewById(R.id.text_addressbooks_online);
		tvAddressBooksOnline.setOnClickListener(this);
		tvAddressBooksLocal = (TextView) findViewById(R.id.text_addressbooks_local);
		tvAddressBooksLocal.setOnClickListener(this);
		// Registered before the first load so that later RecentChatChanged events reload the list
		// through onEventRunEnd.
		addAndManageEventListener(EventCode.RecentChatChanged);
		getRecentUsers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ivClear:
			// Clearing the text fires onTextChanged, which hides this button and rebuilds the list
			// unfiltered.
			mEditText.setText(null);
			break;
		case R.id.text_addressbooks_online:
			SHOWDIALOG = true;
			// The "intransit" preference is written and committed before the org screen starts.
			SharedPreferenceManager.getSharedPreferences(RecentUserBaseActivity.this).edit()
					.putString("intransit", "intransit").commit();

			// Both branches open OrgActivity with request code 0; only the extra key differs,
			// "isintransit" when this screen was opened in that mode, otherwise
			// "islargephototointransit".
			if (isIntransit) {
				Intent in = new Intent(this, OrgActivity.class);
				in.putExtra("isintransit", SHOWDIALOG);
				startActivityForResult(in, 0);

			} else {
				Intent in = new Intent(this, OrgActivity.class);
				in.putExtra("islargephototointransit", SHOWDIALOG);
				startActivityForResult(in, 0);
			}

			break;
		case R.id.text_addressbooks_local:
			SHOWDIALOG = true;
			SharedPreferenceManager.getSharedPreferences(RecentUserBaseActivity.this).edit()
					.putString("intransit", "intransit").commit();

			if (isIntransit) {
				// Same two booleans as above but in swapped argument positions, with request code
				// 100.
				AddMemberFromAdbActivity.launchForResultIntransit(this, SHOWDIALOG, false, 100);
			} else {
				AddMemberFromAdbActivity.launchForResultIntransit(this, false, SHOWDIALOG, 100);
			}
			break;
		}
	}

	@Override
	public void onChildViewClicked(Object item, int viewId, View v) {
		if (viewId == R.id.ivInfo) {
			launchDetails(item);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear button checks the trimmed text, but handleSections filters on the untrimmed
		// text, so a single space hides the button yet still filters for names containing a space.
		if (!TextUtils.isEmpty(mEditText.getText().toString().trim())) {
			ivClear.setVisibility(View.VISIBLE);
		} else {
			ivClear.setVisibility(View.GONE);
		}
		if (recentChats != null) {
			handleSections(recentChats);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onSectionSelected(SectionIndexerView view, int section) {
		// Turns the tapped index letter into a flat list position in the combined adapter.
		int pos = mSectionAdapter.getPositionForSection(section);
		mListView.setSelection(pos);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.RecentChatChanged) {
			dismissXProgressDialog();
			getRecentUsers();
		}
	}

	/**
	 * Detaches the list, clears every section, adds the header, then adds one single-item section
	 * per chat: an AdbGroupAdapter holding a Group for type 2 and an AdbUserAdapter holding a User
	 * for type 1. Other types are skipped. For example, chats [group A, user Bo, user Cy] with key
	 * "Bo" give the header plus one user section for Bo.
	 */
	protected void handleSections(List<RecentChat> recentChats) {
		String key = mEditText.getText().toString();
		// The list stays detached while sections are cleared and re-added, and the setAdapter call
		// at the end makes it redraw from the finished adapter.
		mListView.setAdapter(null);
		Collection<RecentChat> recents = filterRecent(recentChats, key);
		mSectionAdapter.clear();

		mSectionAdapter.addSection(mGroupSectionAdapter);

		for (RecentChat rc : recents) {
			if (rc.getActivityType() == 2) {
				AdbGroupAdapter adapter = new AdbGroupAdapter(this);
				adapter.addItem(new Group(rc.getId(), rc.getName()));
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.setIsCheck(mIsCheck);
				mSectionAdapter.addSection(adapter);
			} else if (rc.getActivityType() == 1) {
				AdbUserAdapter adapter = new AdbUserAdapter(this);
				adapter.addItem(new User(rc.getId(), rc.getName()));
				adapter.setOnChildViewClickListener(this);
				adapter.setOnCheckCallback(this);
				adapter.setIsCheck(mIsCheck);
				mSectionAdapter.addSection(adapter);
			}
		}
		mListView.setAdapter(mSectionAdapter);
	}

	/**
	 * An empty key returns the given collection itself; otherwise a new list of chats whose name
	 * contains the key as a case-sensitive substring, so "an" keeps "Dan" but not "ANN".
	 */
	protected Collection<RecentChat> filterRecent(Collection<RecentChat> recentChats, String key) {
		// 按名称过滤最近聊天
		if (!TextUtils.isEmpty(key)) {
			Collection<RecentChat> filters = new ArrayList<RecentChat>();
			for (RecentChat g : recentChats) {
				if (g.getName().contains(key)) {
					filters.add(g);
				}
			}
			recentChats = filters;
		}
		return recentChats;
	}

	/**
	 * Shared between getRecentUsers, which fills it, and onTextChanged, which refilters it; it
	 * stays null until the first load.
	 */
	List<RecentChat> recentChats = null;

	private void getRecentUsers() {
		// Replaced at once by a new list holding only chats of activity type 1 or 2, so every
		// later filter and rebuild sees just users and groups.
		recentChats = RecentChatManager.getInstance().getAllRecentChat();
		List<RecentChat> recentChatsT = new ArrayList<RecentChat>();
		for (RecentChat rc : recentChats) {
			if (rc.getActivityType() == 2
					|| rc.getActivityType() == 1) {
				recentChatsT.add(rc);
			}
		}
		recentChats = recentChatsT;
		handleSections(recentChats);
	}
}
