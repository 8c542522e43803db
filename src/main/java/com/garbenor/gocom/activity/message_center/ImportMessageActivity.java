/*
 * Shows a paged list of a group's pinned messages and lets the group's manager or a message's
 * sender delete one. onCreate reads the group id from the intent, wires the list and adapter,
 * registers four event codes, and requests the first page and the group info. Replies arrive in
 * onEventRunEnd, which appends pages, advances startIndex and switches between the list and the
 * empty-state view. A confirmed delete removes the long-clicked item, steps startIndex back and
 * may fetch another page. The group-info reply sets isManager, which gates the delete popup, and a
 * manager-change event asks for that info again.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.ImportMsgAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.TopMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.ImportMsgPopWindow;
import com.garbenor.view.custom_listview.XListView;

import java.util.List;

/**
 * 置顶消息列表 
 *
 */
public class ImportMessageActivity extends GCBaseActivity implements XListView.IXListViewListener,AdapterView.OnItemLongClickListener{
	protected static final String EXTRA_ID = "guid";
	
	/**
	 * Offset of the next page to request: it grows by each page's size and drops by one per
	 * confirmed delete, so later requests neither skip nor repeat rows.
	 */
	private int startIndex = 0;
	private static final int PAGE_COUNT = 15;
	/**
	 * Size of the last returned page; only a value equal to PAGE_COUNT is taken to mean more pages
	 * may exist.
	 */
	private int returnPageCount = 0;
	private XListView listView;
	private ImportMsgAdapter msgAdapter;
	/**
	 * Set on each long-click and read later by the delete reply to know which item to remove.
	 */
	private TopMessage curLongClickTopMsg;
	public static ReplyModel topMessageReplyModel;

	private String guid = null;
	private boolean isManager = false;
	private static final int MENU_DELETE_TOP_MESSAGE = Menu.FIRST + 0;
	private ProgressBar proBar;

	private LinearLayout noMsgTips;

	/**
	 * Ensures the state id is stored only for the first non-empty page of this screen.
	 */
	private boolean isFirstComeIn = true;
	/**
	 * Set on every long-click and not cleared by this class; being static, other classes can read
	 * it.
	 */
	public static boolean tagOfNotClick;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		guid = getIntent().getStringExtra(EXTRA_ID);
		
		listView = (XListView) findViewById(R.id.import_msg_listview);
		noMsgTips = (LinearLayout) findViewById(R.id.no_msg_tips);
		proBar = (ProgressBar) findViewById(R.id.pro_bar);
		// Pull-to-load starts off and is switched on only after a full page comes back.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setDivider(null);
		msgAdapter = new ImportMsgAdapter(this, guid, this);
		listView.setAdapter(msgAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemLongClickListener(this);
		topMessageReplyModel = null;
		addAndManageEventListener(EventCode.GET_TOP_MESSAGE_LIST);
		addAndManageEventListener(EventCode.DELETE_TOP_MESSAGE);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.GROUP_MANAGER_CHANGED);
		//参数：群组guid,起始条数start,每页多少条记录
		mEventManager.pushEvent(EventCode.GET_TOP_MESSAGE_LIST,guid,startIndex,PAGE_COUNT);
		proBar.setVisibility(View.VISIBLE);
		// Until this reply arrives isManager stays false, so only the sender's own messages can be
		// deleted.
		mEventManager.pushEvent(EventCode.IM_GetGroupInfo,guid);
	}
	
	public static void launch(Activity activity, String id){
		Intent it = new Intent(activity,ImportMessageActivity.class);
		it.putExtra(EXTRA_ID,id);
		// If this activity is already in the task, the activities above it are cleared instead of
		// stacking a second copy.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.group_topmsg;
		ba.mAddBackButton = true;
	}

	private boolean isFullScreen() {
		boolean returnValue = false;
		// Compares the item count with the number of visible rows, e.g. 10 items with positions 0
		// to 7 visible gives 10 > 8, so the list is full.
		if (listView.getCount() > listView.getLastVisiblePosition()
				- listView.getFirstVisiblePosition() + 1) {// 证明列表已经满屏了
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public void onRefresh() {


	}

	@Override
	public void onLoadMore() {
		// A short page, such as 9 of 15, means the end was reached, so only the loading indicator
		// is stopped.
		if(returnPageCount < PAGE_COUNT){
			onLoad();
		}else{
			if(SystemUtils.isNetworkAvailable(this)){
				mEventManager.pushEvent(EventCode.GET_TOP_MESSAGE_LIST,guid,startIndex,PAGE_COUNT);
			}else{
				onLoad();
				mToastManager.show(R.string.toast_network_disconnect);
			}
		}
	}

	private void autoLoadMore() {
		// Runs after a delete: it fetches more only if the last page was full and the shrunken
		// list no longer fills the screen.
		if (returnPageCount == PAGE_COUNT && !isFullScreen()) {
			if (SystemUtils.isNetworkAvailable(this)) {
				mEventManager.pushEvent(EventCode.GET_TOP_MESSAGE_LIST,guid,startIndex,PAGE_COUNT);
			} else {
				mToastManager.show(R.string.toast_network_disconnect);
			}
		}
	}

	private void onLoad() {
		listView.stopLoadMore();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		tagOfNotClick = true;
		curLongClickTopMsg = (TopMessage)msgAdapter.getItem(position - 1);//第一条被header占用了
		// Delete is offered to managers or the message's sender; returning false leaves the
		// long-click unconsumed.
		if(isManager || GCApplication.getLocalUser().equals(curLongClickTopMsg.getFrom())){
			createDeletePopupWindow(view);
		}
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_DELETE_TOP_MESSAGE){
			if (curLongClickTopMsg != null) {
				if (SystemUtils.isNetworkAvailable(this)) {
					mEventManager.pushEvent(EventCode.DELETE_TOP_MESSAGE,
							GCApplication.getLocalUser(),GCApplication.getLocalUserName(), guid,
							curLongClickTopMsg.getStateId());
				} else {
					mToastManager.show(R.string.toast_network_disconnect);
				}
			}
		}
		return super.onContextItemSelected(item);
	}
	
	public void createDeletePopupWindow(View anchor){
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// left is relative to the anchor, while bottom is the screen y of its middle, e.g. an
		// anchor at y 300 and 100 high gives 350.
		int left = anchor.getWidth() / 2;
		int bottom = location[1] + anchor.getHeight() / 2;
		ImportMsgPopWindow menuPopWindow = new ImportMsgPopWindow(
				this);
		menuPopWindow.showPopupWindow(this,anchor, left, bottom, guid,
				curLongClickTopMsg,location[1]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if(code == EventCode.GET_TOP_MESSAGE_LIST){
			// The indicator and spinner are cleared whether or not the request succeeded.
			onLoad();
			proBar.setVisibility(View.GONE);
			if (event.isSuccess()) {
				List<TopMessage> result = (List<TopMessage>) event.getReturnParamAtIndex(0);
				// Recorded even for an empty page, so a zero count also disables load-more.
				returnPageCount = result.size();
				
				if(result.size() > 0){
					msgAdapter.addAll(result);
					startIndex += result.size();
					if(isFirstComeIn){
						// The key joins the local user and group id, so each user and group keeps
						// its own stored state id.
						SharedPreferenceManager.putSPValue("import_msg_stateid"+GCApplication.getLocalUser()+guid, result.get(0).getStateId());
						isFirstComeIn = false;
					}
				}

				if(returnPageCount < PAGE_COUNT){
					listView.setPullLoadEnable(false);
				}else{
					listView.setPullLoadEnable(true);
				}

				if (msgAdapter.getCount() > 0) {
					noMsgTips.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					noMsgTips.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}else{
				mToastManager.show(R.string.toplist_getfailed);
			}
		}else if (code == EventCode.DELETE_TOP_MESSAGE) {
			if(event.isSuccess()){
				String result = (String) event.getReturnParamAtIndex(0);
				if ("ok".equals(result)) {//删除成功了
					msgAdapter.removeItem(curLongClickTopMsg);
					// With 30 rows loaded, one delete makes the next request start at 29, matching
					// the server's shifted rows.
					startIndex--;
					autoLoadMore();
					if (msgAdapter.getCount() == 0) {
						noMsgTips.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				} else if(result.equals("no message")){//消息已经被删除
					msgAdapter.removeItem(curLongClickTopMsg);
					startIndex--;
					autoLoadMore();
					if (msgAdapter.getCount() == 0) {
						noMsgTips.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}else if(result.equals("permission denied")){
					mToastManager.show(R.string.file_delete_reject);
				}
			}else{
				mToastManager.show(R.string.toast_delete_fail);
			}
		}else if (code == EventCode.IM_GetGroupInfo) {
			String id = (String) event.getParamAtIndex(0);
			// Replies for other groups are ignored, since the event may have been raised
			// elsewhere.
			if (guid.equals(id)) {
				Group d = (Group) event.getReturnParamAtIndex(0);
				if (d != null) {
					if (d.isManager() == true) {
						isManager = true;
					} else {
						isManager = false;
					}
				}else{		
					isManager = false;
				}
			}
		} else if(code == EventCode.GROUP_MANAGER_CHANGED){
			// Fetches the group info again, so isManager follows the change.
			mEventManager.runEvent(EventCode.IM_GetGroupInfo, guid);
		}
	}
}
