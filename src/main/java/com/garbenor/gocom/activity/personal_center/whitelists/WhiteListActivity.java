/*
 * Whitelist screen that shows the current members, removes one through a long-press context menu
 * and opens a picker to add more. The list is requested with a GC_GetWhitelist event in onCreate
 * and again in every onResume. onEventRunEnd receives the result, drops duplicates and installs a
 * new adapter. A delete pushes MODIFYWHITELIST with the chosen user's id, and its completion
 * starts another GC_GetWhitelist fetch, so the list shown always comes from a fresh request rather
 * than from local edits. The long-press handler stores the pressed row in the tag that the context
 * menu methods read back.
 */
package com.garbenor.gocom.activity.personal_center.whitelists;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.activity.personal_center.ChooseBaseActivity;
import com.garbenor.gocom.adapter.AddWhiteListAdapter;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;

/**
 * 白名单设置
 *
 */
public class WhiteListActivity extends ChooseBaseActivity implements
		AddWhiteListAdapter.OnChildViewClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Item id added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int MENU_ID_DELETE = 1;
	private AddWhiteListAdapter mAdapter;
	private ListView mlListView;

	public final static int ADD_WHITELIST_FROMORG = 1;

	/**
	 * Reset to the deduplicated size on each successful fetch.
	 */
	private int whilteListCount;// 当前白名单的人数

	/**
	 * Holds the members without duplicates. It stays null until the first fetch succeeds, and it
	 * is the value handed to SELECTED_USERS when the title button is tapped.
	 */
	private ArrayList<User> clearRepeatList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whitelist);
		addImageButtonInTitleRight(R.drawable.selector_creategrp);

		// Listeners are registered before the first request, so its result reaches onEventRunEnd.
		addAndManageEventListener(EventCode.GC_GetWhitelist);
		addAndManageEventListener(EventCode.MODIFYWHITELIST);
		getWhiteList();
		mlListView = (ListView) findViewById(R.id.whitelist_lv);
		// With the list registered, a long press opens the context menu unless onItemLongClick
		// consumes the press.
		registerForContextMenu(mlListView);
		mlListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWhiteList();
	}

	public void getWhiteList() {

		AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetWhitelist);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> ids = new ArrayList<String>();

	ArrayList<String> uidList = new ArrayList<String>();

	@Override
	public void onChildViewClicked(Object obj, int id, View view) {

		if (id == R.id.ivwhitelistinfo) {
			launchDetails(obj);
		}

	}

	/**
	 * Returning false lets the context menu open for the stored row; returning true for a null row
	 * consumes the press, so no menu appears.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj == null) {
			return true;
		}
		setTag(obj);
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Depends on onItemLongClick having stored a User in the tag just before the menu opens.
		User user = (User) getTag();
		menu.setHeaderTitle(user.getName());
		menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_DELETE:
			Object obj = getTag();
			if (obj instanceof User) {
				// The progress dialog stays up until MODIFYWHITELIST finishes in onEventRunEnd.
				showXProgressDialog();
				User user = (User) obj;
				// The event carries a one-element id list for the single user picked in the menu.
				ArrayList<String> list = new ArrayList<String>();
				list.add(user.getId());
				AndroidEventManager.getInstance().pushEvent(
						EventCode.MODIFYWHITELIST, null, list);
				return true;
			}
			break;
		}
		return super.onContextItemSelected(item);
	}


	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.whitelist;
		baseAttribute.mAddBackButton = true;
	}

	@Override
	protected void onTitleRightButtonClicked(View view) {
		
		RecentUserActivity.launch(this);
		// Opens the recent-user picker and hands it the current members with a SELECTED_USERS
		// event.
		mEventManager.pushEvent(EventCode.SELECTED_USERS, clearRepeatList);

	}

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, WhiteListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected View addImageButtonInTitleRight(int resid) {
		// Builds a transparent ImageButton with 60 px of left padding and places it in the title
		// bar with 14 dp and 10 dp margins, converted to pixels.
		ImageButton button = new ImageButton(this);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageResource(resid);
		button.setPadding(60, 0, 0, 0);
		addViewInTitleRight(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				SystemUtils.dipToPixel(this, 14),
				SystemUtils.dipToPixel(this, 10));
		return button;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GC_GetWhitelist) {
			if (event.isSuccess()) {
				// Unchecked cast; the event is expected to return an ArrayList of User at index 0.
				ArrayList<User> nowlist = (ArrayList<User>) event.getReturnParamAtIndex(0);// 把当前列表获取过来
				clearRepeatList = new ArrayList<User>();
				// contains uses User.equals, so for a result [A, B, A] the kept list is [A, B] and
				// the count is 2.
				for (User user : nowlist) {
					if (!clearRepeatList.contains(user)) {
						clearRepeatList.add(user);
					}
				}
				whilteListCount = clearRepeatList.size();

				// A new adapter is built for every successful fetch instead of updating the old
				// one.
				mAdapter = new AddWhiteListAdapter(this, clearRepeatList);
				mAdapter.setOnChildViewClickListener(WhiteListActivity.this);
				mlListView.setAdapter(mAdapter);
			}
		} else if (code == EventCode.MODIFYWHITELIST) {
			// The progress dialog is dismissed whether or not the change succeeded, and the list
			// is fetched again either way.
			dismissXProgressDialog();
			AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetWhitelist);
		}

	}

}
