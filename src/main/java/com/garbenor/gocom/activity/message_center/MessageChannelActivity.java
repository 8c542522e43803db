/*
 * Shows the subscribed channel conversations in a list and keeps the aggregate "channelfold"
 * recent-chat entry in step with that list. The fold entry's preview text, time and unread count
 * are updated here and saved through pushed events. onCreate builds the list and adapter,
 * registers for event codes, and installs a touch listener that slides the title bar in or out as
 * the user drags. onEventRunEnd reloads the adapter through initData when a relevant event
 * arrives, and then recomputes the fold entry. A tap or long press stores the chosen item with
 * setTag, which the context-menu methods read back to delete, pin or unpin that chat.
 */
package com.garbenor.gocom.activity.message_center;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.RecentChatAdapter;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.im.StatusBarManager;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.utils.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageChannelActivity extends GCBaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Menu item ids, shared by onCreateContextMenu, which adds the items, and
	 * onContextItemSelected, which dispatches on them.
	 */
	private final static int MENUID_DELETE_RECORD = 1;
	private final static int MENUID_SET_TOPRECENT = 3;
	private final static int MENUID_CANCLE_TOPRECENT = 4;

	private ListView mListView;
	private RecentChatAdapter mAdapter;

	/**
	 * True after initShow or showTitle and false after hideTitle, so it is true while the title
	 * bar is on screen.
	 */
	private boolean isTitleHide = true;
	protected View titleBar;
	/**
	 * Minimum vertical drag in pixels before the title bar reacts; set to 100 in onCreate.
	 */
	private int mTouchSlop;
	/**
	 * Y position at ACTION_DOWN. Every later ACTION_MOVE measures its drag from this point, not
	 * from the previous move.
	 */
	private float mFirstY;
	private float mCurrentY;
	private Animator mAnimationTitle;
	private Animator mAnimationContent;
	/**
	 * Pixel height from the title_height dimension. The title slides by this amount and the list
	 * is offset by it while the title shows.
	 */
	private float titleHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mTitleShowConnectState = true;
		super.onCreate(savedInstanceState);
		startAnimation();

		titleBar = findViewById(R.id.viewTitle);
		mListView = (ListView) findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		mAdapter = new RecentChatAdapter(this);
		mListView.setAdapter(mAdapter);

		registerForContextMenu(mListView);

		// initData fills mAdapter, so it must run after the adapter is created and attached above.
		initData();

		addAndManageEventListener(EventCode.RecentChannelChatChanged);
		addAndManageEventListener(EventCode.RecentChatChanged);
		addAndManageEventListener(EventCode.UnreadMessageCountChanged);
		addAndManageEventListener(EventCode.DB_DeleteMessage, true);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE, true);
		addAndManageEventListener(EventCode.ADD_TOP_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_TOP_SUCCESS);
		addAndManageEventListener(EventCode.TopChannelRecentChatChanged);

		// 获得判定是否发送滚动的最小距离
		mTouchSlop = 100;// 100px
		titleHeight = this.getResources().getDimension(R.dimen.title_height);
		// A drag counts from the touch-down point. For example, down at y=500 and a move to y=380
		// gives 500-380=120>100, which hides the title, but only when isFullScreen. A move from
		// 500 to 620 gives 120>100 and shows the title again.
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					mFirstY = event.getY();

					break;

				case MotionEvent.ACTION_MOVE:
					mCurrentY = event.getY();
					if (mCurrentY - mFirstY > mTouchSlop) {
						// 手指下滑
						if (!isTitleHide) {
							showTitle();
							isTitleHide = true;
						}

					} else if (mFirstY - mCurrentY > mTouchSlop && isFullScreen()) {
						// 手指上滑一定距离 并且listview是全屏才隐藏标题栏
						if (isTitleHide) {
							hideTitle();
							isTitleHide = false;
						}

					}
					break;
				}

				// Returning false leaves the event unconsumed, so the ListView still scrolls and
				// still fires its click and long-click callbacks.
				return false;
			}

		});

		// 初始化时显示标题栏
		this.initShow();

	}

	/**
	 * Fades the container in; any exception from the lookup or cast is swallowed so that onCreate
	 * carries on.
	 */
	private void startAnimation(){
		try{
			((RelativeLayout)findViewById(R.id.view_container)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_in_animation));
		}catch(Exception e){	
		}
	}
	
	/**
	 * 是否全屏
	 */
	private boolean isFullScreen() {
		// Any row below the last visible one means the list overflows, so it is full. Otherwise
		// the last row's bottom plus titleHeight is compared with the list height. Example: height
		// 1000, bottom 900, title 96 gives 1000<=996, which is false, so the title stays shown on
		// a short list. If the child view is null, the result is false.
		boolean full = false;
		if (mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
			// 拿到view避免空指针异常
			View bottomChildView = mListView.getChildAt(mListView
					.getLastVisiblePosition()
					- mListView.getFirstVisiblePosition());
			if (bottomChildView != null) {
				int listheight = mListView.getHeight();
				int lastViewBottomHeight = bottomChildView.getBottom();
				if (listheight <= lastViewBottomHeight + titleHeight)
					full = true;
			}
		} else {
			full = true;
		}
		return full;
	}

	/**
	 * 初始化时显示标题栏
	 */
	private void initShow() {
		// 取消正在运行的动画
		if (mAnimationTitle != null && mAnimationTitle.isRunning())
			mAnimationTitle.cancel();
		// Running animators are cancelled first so that two animators never drive the same
		// translationY at once.
		if (mAnimationContent != null && mAnimationContent.isRunning())
			mAnimationContent.cancel();

		// The title stays at offset 0 while the list moves down by titleHeight, so the first row
		// sits below the title bar.
		mAnimationTitle = ObjectAnimator.ofFloat(titleBar, "translationY",
				0, 0);
		mAnimationContent = ObjectAnimator.ofFloat(mListView, "translationY",
				0, titleHeight);

		mAnimationTitle.start();
		mAnimationContent.start();

	}

	/**
	 * 隐藏标题栏
	 */
	private void hideTitle() {
		if (mAnimationTitle != null && mAnimationTitle.isRunning())
			mAnimationTitle.cancel();
		if (mAnimationContent != null && mAnimationContent.isRunning())
			mAnimationContent.cancel();

		// The title slides up by its own height while the list moves from titleHeight back to 0 to
		// fill the gap.
		mAnimationTitle = ObjectAnimator.ofFloat(titleBar, "translationY",
				0, -titleHeight);
		// content rise
		mAnimationContent = ObjectAnimator.ofFloat(mListView, "translationY",
				titleHeight, 0);

		mAnimationTitle.start();
		mAnimationContent.start();

	}

	/**
	 * 显示标题栏
	 */
	private void showTitle() {
		// 取消正在运行的动画
		if (mAnimationTitle != null && mAnimationTitle.isRunning())
			mAnimationTitle.cancel();
		if (mAnimationContent != null && mAnimationContent.isRunning())
			mAnimationContent.cancel();

		// This reverses hideTitle: the title comes back from -titleHeight and the list drops back
		// down by titleHeight.
		mAnimationTitle = ObjectAnimator.ofFloat(titleBar, "translationY",
				-titleHeight, 0);
		mAnimationContent = ObjectAnimator.ofFloat(mListView, "translationY",
				0, titleHeight);

		mAnimationTitle.start();
		mAnimationContent.start();
	}

	private void initData() {
		// The manager's channel list is rebuilt before it is read, and then the adapter's contents
		// are swapped wholesale.
		RecentChatManager.getInstance().initialChannelList();
		List<RecentChat> rcs = RecentChatManager.getInstance()
				.getAllRecentChannelChat();
		mAdapter.replaceAll(rcs);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mListView.setOnItemClickListener(null);
		mListView.setOnItemLongClickListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A static flag on MessageActivity, set to true on every resume of this screen.
		MessageActivity.isFromChat = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.subscription;
		ba.mAddBackButton = true;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		int code = event.getEventCode();
		if (code == EventCode.RecentChannelChatChanged) {
			// The list is reloaded first, because the check below compares the event's chat with
			// the new top row. This assumes the reloaded list has at least one entry.
			initData();
			RecentChat rc = (RecentChat) event.getParamAtIndex(0);

			if (((RecentChat) mAdapter.getItem(0)).getId().equals(rc.getId())) {// 如果最新是最新消息
				RecentChat rcFold = RecentChatManager.getInstance()
						.getRecentChat("channelfold");
				if (rcFold == null)
					return;
				
				// The fold preview reads "name:content". For example, the name "News" with the
				// content "hi" becomes "News:hi", and content already starting with "News:" is
				// kept as it is. Empty content gives "".
				if(!TextUtils.isEmpty(rc.getContent())&&rc.getContent().startsWith(rc.getName()+":")){
					rcFold.setContent(rc.getContent());
				}else rcFold.setContent(TextUtils.isEmpty(rc.getContent())?"":rc.getName()+":"+rc.getContent());
				
				mEventManager.pushEvent(EventCode.DB_SaveRecentChat, rcFold);
				mEventManager.pushEvent(EventCode.Recent_ContentChange,
						"channelfold", rcFold.getContent(), -1);
			}
		} else if (code == EventCode.RecentChatChanged) {
			initData();
			RecentChat rcFold = RecentChatManager.getInstance()
					.getRecentChat("channelfold");
			if (rcFold != null) {
				if (mAdapter.getCount() > 0) {
					RecentChat rc = (RecentChat) mAdapter.getItem(0);
					// The fold preview has every "name:" occurrence stripped before it is compared
					// with the top row's raw content. For example, the fold has "News:hi" and the
					// top row News has "hello"; "hi" differs from "hello", so the fold becomes
					// "News:hello" and takes that row's time.
					String rcFoldContent = "";
					String rcContent = rc.getContent();
					if(!TextUtils.isEmpty(rcFold.getContent())){
						rcFoldContent = rcFold.getContent().replace(rc.getName()+":", "");
					}
					if (!rcFoldContent.equals(rc.getContent())) {
						if(!TextUtils.isEmpty(rcContent)&&!rcContent.startsWith(rc.getName()+":")){
							rcContent = rc.getName()+":"+rcContent;
						}
						
						rcFold.setContent(rcContent);
						rcFold.setTime(rc.getTime());
						mEventManager.pushEvent(EventCode.DB_SaveRecentChat,
								rcFold);
						mEventManager.pushEvent(EventCode.Recent_ContentChange,
								"channelfold", rcContent, -1);
					}
				} else {
					// With no channel rows, the fold preview is cleared, and it is saved only if
					// it was not already empty.
					if (!TextUtils.isEmpty(rcFold.getContent())) {
						rcFold.setContent("");
						mEventManager.pushEvent(EventCode.DB_SaveRecentChat,
								rcFold);
						mEventManager.pushEvent(EventCode.Recent_ContentChange,
								"channelfold", "", -1);
					}
				}

			}

		} else if (code == EventCode.UnreadMessageCountChanged) {
			initData();
		} else if (code == EventCode.UNSUBSCRIBE_SERVICENUMBER) {
			// The chat to remove is the event's second parameter, index 1.
			RecentChat rc = (RecentChat) event.getParamAtIndex(1);
			deleteRecentChat(rc);
		} else if (code == EventCode.PUSH_CHANNEL_UNSUBSCRIBE) {// 取消关注
			initData();

		} else if (code == EventCode.ADD_TOP_SUCCESS) {
			// The pin is saved under the "msg" tag, and the list is re-read so the pinned row
			// moves. Pushing TopChannelRecentChatChanged then leads back here, where the fold
			// entry is recomputed.
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			mEventManager.pushEvent(EventCode.DB_SaveTopRecentChat, "msg",
					recentChat);

			List<RecentChat> rcs = RecentChatManager.getInstance()
					.getAllRecentChannelChat();
			mAdapter.replaceAll(rcs);

			mEventManager.pushEvent(EventCode.TopChannelRecentChatChanged);
		} else if (code == EventCode.DELETE_TOP_SUCCESS) {
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			// Only the chat id is needed to remove the pin from storage.
			mEventManager.pushEvent(EventCode.DB_CancelTopRecentChat,
					recentChat.getId());

			List<RecentChat> rcs = RecentChatManager.getInstance()
					.getAllRecentChannelChat();
			mAdapter.replaceAll(rcs);

			mEventManager.pushEvent(EventCode.TopChannelRecentChatChanged);

		} else if (code == EventCode.TopChannelRecentChatChanged) {
			// RecentChatChanged is run here, which reloads the list and refreshes the fold preview
			// from the new top row.
			mEventManager.runEvent(EventCode.RecentChatChanged);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object object = parent.getItemAtPosition(position);
		if (object != null) {
			if (object instanceof RecentChat) {
				RecentChat recentChat = (RecentChat) object;
				setTag(recentChat);
			}
		}
		// The long press is not consumed, so the context menu registered in onCreate opens and
		// reads the stored tag.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// The tag is stored for any clicked object, even one that is not a RecentChat.
		setTag(obj);
		if (obj != null) {// 点击的是最近联系活动
			if (obj instanceof RecentChat) {// 如果是最近联系活动
				RecentChat rc = (RecentChat) obj;
				try {
					StatusBarManager.getInstance().clearStatusBar();
					String domain = GCApplication.getGoComIMConfig().getDomain();
					// The analytics label is "domain:id:name". It is sent to both analytics
					// services before navigation, inside the same try block.
					String appInfo = domain + ":" + rc.getId() + ":" + rc.getName();
					Map<String,String> map_value = new HashMap<String,String>();
					map_value.put("app", appInfo);
					MobclickAgent.onEvent(this, "EnterApp",map_value);
					Map<String,Object> appsee_value = new HashMap<String,Object>();
					appsee_value.put("app", appInfo);
					Appsee.addEvent("EnterApp",appsee_value);
					// Only Channel-type rows open ChannelChatActivity, which receives the id and
					// name as extras. Other types only record the analytics events.
					if (rc.getActivityType() == ActivityType.Channel) {
						Intent intent = new Intent(this,
								ChannelChatActivity.class);
						intent.putExtra("id", rc.getId());
						intent.putExtra("name", rc.getName());
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Object object = getTag();
		if (object != null) {
			if (object instanceof RecentChat) {
				RecentChat recentChat = (RecentChat) object;

				// "Delete record" always appears, and the second item is pin or unpin depending on
				// isTopRecent.
				menu.add(Menu.NONE, MENUID_DELETE_RECORD, 1,
						R.string.delete_record);
				if (!recentChat.isTopRecent())
					menu.add(Menu.NONE, MENUID_SET_TOPRECENT, 2,
							R.string.set_toprecent);
				else
					menu.add(Menu.NONE, MENUID_CANCLE_TOPRECENT, 2,
							R.string.cancel_toprecent);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Object tag = getTag();
		if (tag != null) {
			if (tag instanceof RecentChat) {
				RecentChat recentChat = (RecentChat) tag;
				if (item.getItemId() == MENUID_DELETE_RECORD) {

					// Before the row is deleted, its unread count is reported through
					// DB_ReadMsgUnreadCountId with the "biz" type.
					if (recentChat != null
							&& recentChat.getUnreadMessageCount() > 0) {
						mEventManager
								.pushEvent(
										EventCode.DB_ReadMsgUnreadCountId,
										recentChat.getId(),
										recentChat.getUnreadMessageCount(),
										"biz");
					}
					deleteRecentChat(recentChat);

				} else if (item.getItemId() == MENUID_SET_TOPRECENT) {
					// Pinning and unpinning need the network. Without it, a toast is shown and no
					// event is pushed. The static GCApplication flag is set before the request is
					// pushed.
					if (SystemUtils.isNetworkAvailable(this)) {
						GCApplication.topTag=true;
						mEventManager.pushEvent(EventCode.ADD_TOP, recentChat);
					} else {
						mToastManager.show(R.string.topmessage_faile);
					}
				} else if (item.getItemId() == MENUID_CANCLE_TOPRECENT) {
					if (SystemUtils.isNetworkAvailable(this)) {
						GCApplication.cancelTopTag=true;
						mEventManager
								.pushEvent(EventCode.DELETE_TOP, recentChat);
					} else {
						mToastManager.show(R.string.cancel_topmessage_faile);
					}

				}
			}
		}
		return super.onContextItemSelected(item);
	}

	private void deleteRecentChat(RecentChat recentChat) {
		RecentChat rcFold = RecentChatManager.getInstance().getRecentChat(
				"channelfold");
		// The channel list is fetched before the chat is deleted, so the fold entry is rebuilt
		// from this earlier snapshot.
		List<RecentChat> mListRecentChannelChat = RecentChatManager
				.getInstance().getAllRecentChannelChat();
		RecentChatManager.getInstance().deleteRecentChat(recentChat.getId());
		if (rcFold != null) {
			if (mListRecentChannelChat.size() > 0) {

				String content = mListRecentChannelChat.get(0).getContent();
				// Content that contains the draft marker is copied verbatim; any other content
				// gets the "name:" prefix.
				if (!TextUtils.isEmpty(content)) {// 有草稿则显示草稿
					if (content.contains("!~~~~!_draft"))
						rcFold.setContent(content);
					else
						rcFold.setContent(mListRecentChannelChat.get(0).getName()+":"+content);
				} else {
					rcFold.setContent("");
				}
				// The fold's unread count drops by the deleted chat's count; for example, 7 - 3
				// gives 4.
				rcFold.setUnreadMessageCount(rcFold.getUnreadMessageCount()
						- recentChat.getUnreadMessageCount());
				rcFold.setTime(mListRecentChannelChat.get(0).getTime());
			} else {
				// An empty channel list clears the fold entry completely: its content becomes
				// empty and its unread count becomes 0.
				rcFold.setContent("");
				rcFold.setUnreadMessageCount(0);
			}
			AndroidEventManager.getInstance().pushEvent(
					EventCode.DB_SaveRecentChat, rcFold);
		}
		// Unread counts are refreshed with the deleted chat before its messages are removed from
		// storage and the draft state is announced.
		mEventManager.runEvent(EventCode.UnreadMessageCountChanged,
				recentChat);
		mEventManager
				.pushEvent(EventCode.DB_DeleteMessage, recentChat.getId());

		AndroidEventManager.getInstance().pushEvent(
				EventCode.RecentChatDraftChanged);
	}

}
