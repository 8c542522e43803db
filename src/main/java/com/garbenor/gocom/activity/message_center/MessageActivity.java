package com.garbenor.gocom.activity.message_center;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.RecentChatAdapter;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.utils.SystemUtils;

/**
 * The recent chats, the main screen's first tab: pinned rows first, then newest first, each with
 * its unread count and draft. A tap opens the row's screen and clears its unread count; a long
 * press offers delete and pin or unpin.
 */
public class MessageActivity extends GCBaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private final static int MENUID_DELETE_RECORD = 1;
	private final static int MENUID_SET_TOPRECENT = 3;
	private final static int MENUID_CANCLE_TOPRECENT = 4;

	/**
	 * Set by the chat screens when they come to the front; the list is read again when this
	 * screen comes back after them.
	 */
	public static boolean isFromChat = false;

	private ListView mListView;
	private RecentChatAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title shows the connection state.
		mTitleShowConnectState = true;
		super.onCreate(savedInstanceState);
		mListView = (ListView) findViewById(R.id.lv);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mAdapter = new RecentChatAdapter(this);
		mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);

		initData();

		addAndManageEventListener(EventCode.RecentChatChanged);
		addAndManageEventListener(EventCode.UnreadMessageCountChanged);
		addAndManageEventListener(EventCode.RecentChatDraftChanged);
		addAndManageEventListener(EventCode.Recent_ContentChange);
		addAndManageEventListener(EventCode.DB_SaveTopRecentChat);
		addAndManageEventListener(EventCode.DB_CancelTopRecentChat);
		addAndManageEventListener(EventCode.ADD_TOP_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_TOP_SUCCESS);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.tab_message;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFromChat) {
			isFromChat = false;
			initData();
		}
	}

	/**
	 * The rows are always read from RecentChatManager: RecentChatChanged is also fired with other
	 * lists (the unread comments).
	 */
	private void initData() {
		mAdapter.replaceAll(RecentChatManager.getInstance().getAllRecentChat());
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.RecentChatChanged
				|| code == EventCode.UnreadMessageCountChanged
				|| code == EventCode.RecentChatDraftChanged
				|| code == EventCode.Recent_ContentChange
				|| code == EventCode.DB_SaveTopRecentChat
				|| code == EventCode.DB_CancelTopRecentChat) {
			initData();
		} else if (code == EventCode.ADD_TOP_SUCCESS) {
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			mEventManager.pushEvent(EventCode.DB_SaveTopRecentChat, "msg", recentChat);
		} else if (code == EventCode.DELETE_TOP_SUCCESS) {
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			mEventManager.pushEvent(EventCode.DB_CancelTopRecentChat, recentChat.getId());
		}
	}

	/**
	 * The folded service accounts open their list and the folded system notices theirs; every
	 * other row opens the screen ActivityType names with the "id" and "name" extras. The fold of
	 * the service accounts keeps its count, which is the sum of theirs.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof RecentChat) {
			RecentChat rc = (RecentChat) obj;
			Intent intent = null;
			if (rc.getActivityType() == ActivityType.ChannelFold) {
				intent = new Intent(this, MessageChannelActivity.class);
			} else if (rc.getActivityType() == ActivityType.SystemNotifyFold) {
				intent = new Intent(this, SystemNotifyListActivity.class);
			} else {
				String strClassName = ActivityType.getActivityClassName(rc.getActivityType());
				if (strClassName != null) {
					intent = new Intent();
					intent.setClassName(this, strClassName);
				}
			}
			if (intent != null) {
				intent.putExtra("id", rc.getId());
				intent.putExtra("name", rc.getName());
				startActivity(intent);
			}
			if (rc.getActivityType() != ActivityType.ChannelFold && rc.getUnreadMessageCount() > 0) {
				RecentChatManager.getInstance().clearUnreadMessageCount(rc);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object object = parent.getItemAtPosition(position);
		if (object instanceof RecentChat) {
			setTag(object);
		}
		// false lets the context menu open; it reads the row kept by setTag.
		return false;
	}

	/**
	 * Delete is always offered. Pinning only for single chats, groups and service accounts, the
	 * rows RecentChatAdapter marks as pinned.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Object object = getTag();
		if (object instanceof RecentChat) {
			RecentChat recentChat = (RecentChat) object;
			menu.add(Menu.NONE, MENUID_DELETE_RECORD, 1, R.string.delete_record);
			int type = recentChat.getActivityType();
			if (type == ActivityType.SingleChat || type == ActivityType.GroupChat
					|| type == ActivityType.Channel) {
				if (!recentChat.isTopRecent()) {
					menu.add(Menu.NONE, MENUID_SET_TOPRECENT, 2, R.string.set_toprecent);
				} else {
					menu.add(Menu.NONE, MENUID_CANCLE_TOPRECENT, 2, R.string.cancel_toprecent);
				}
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Object tag = getTag();
		if (tag instanceof RecentChat) {
			RecentChat recentChat = (RecentChat) tag;
			if (item.getItemId() == MENUID_DELETE_RECORD) {
				RecentChatManager.getInstance().deleteRecentChat(recentChat.getId());
				// The row's unread messages no longer count.
				mEventManager.runEvent(EventCode.UnreadMessageCountChanged, recentChat);
			} else if (item.getItemId() == MENUID_SET_TOPRECENT) {
				// Pinning goes through the server: ADD_TOP_SUCCESS saves it locally.
				if (SystemUtils.isNetworkAvailable(this)) {
					GCApplication.topTag = true;
					mEventManager.pushEvent(EventCode.ADD_TOP, recentChat);
				} else {
					mToastManager.show(R.string.topmessage_faile);
				}
			} else if (item.getItemId() == MENUID_CANCLE_TOPRECENT) {
				if (SystemUtils.isNetworkAvailable(this)) {
					GCApplication.cancelTopTag = true;
					mEventManager.pushEvent(EventCode.DELETE_TOP, recentChat);
				} else {
					mToastManager.show(R.string.cancel_topmessage_faile);
				}
			}
		}
		return super.onContextItemSelected(item);
	}
}
