/*
 * Lists system notifications and keeps that list in step with events. It loads the stored
 * notifications through a synchronous READ_SYSTEM_NOTIFY event, then adds, updates or reloads
 * items as the four subscribed events arrive. Tapping an unhandled join request opens the check
 * screen and records the notification by message id, so a later CHECK_NOTIFY event can update and
 * persist its state. A touch listener slides the title bar out when the user drags upward and back
 * in when they drag downward, with the list shifted to match. On destroy, the unread count of the
 * "systemnotify" recent chat is cleared.
 */
package com.garbenor.gocom.activity.message_center;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.SystemNotifyAdapter;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.im.SystemNotify;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemNotifyListActivity extends GCBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final int MENUID_DELETE_RECORD = 1;
	
	private ListView mListView;
	private SystemNotifyAdapter mAdapter;

	private Animator mAnimationTitle, mAnimationContent;
	private float mFirstY;// 首次触屏
	private float mCurrentY;// 当前触屏
	private int mTouchSlop;// 最小滑动距离
	private float titleHeight;// 标题栏高度
	private boolean isTitleHide = true;// 为 true 时标题栏显示

	protected View titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class's
        // creation logic runs.
        mTitleShowConnectState=true;
		super.onCreate(savedInstanceState);

		startAnimation();
		titleBar = findViewById(R.id.viewTitle);
		mListView = (ListView) findViewById(R.id.lv);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mAdapter = new SystemNotifyAdapter(this);
		mListView.setAdapter(mAdapter);

		// Listeners are registered before initData, so events fired after the initial read still
		// reach onEventRunEnd.
		addAndManageEventListener(EventCode.NOTIFY_SYSTEMNOTIFY_LIST);
		addAndManageEventListener(EventCode.CHECK_NOTIFY);
		addAndManageEventListener(EventCode.CHECK_RESULT_NOTIFY);
		addAndManageEventListener(EventCode.SYSTEM_NOTIFY_LIST_REFRESH);

		initData();

		// A fixed threshold of 100 pixels, not the system touch slop.
		mTouchSlop = 100;

		titleHeight = this.getResources().getDimension(R.dimen.title_height);
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					mFirstY = event.getY();

					break;

				case MotionEvent.ACTION_MOVE:

					mCurrentY = event.getY();

					// For example, a touch down at y=500 followed by a move to y=620 gives 120 >
					// 100, so the title is shown if it was hidden.
					if (mCurrentY - mFirstY > mTouchSlop) // 向下滑动
					{
						if (!isTitleHide) {
							showTitle();
							isTitleHide = true;
						}

					} else if (mFirstY - mCurrentY > mTouchSlop) // 向上滑动
					{
						// An upward drag hides the title only when the content fills the list; a
						// short list keeps its title.
						if (isFullScreen() && isTitleHide) {
							hideTitle();
							isTitleHide = false;
						}
					}
				}
				// Returns false so the ListView still receives the event and scrolls normally.
				return false;
			}
		});

		initShow();
	}

	/**
	 * Any exception is swallowed, for example a missing container or one that is not a
	 * RelativeLayout, so the screen opens without the fade-in.
	 */
	private void startAnimation() {
		try {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.view_container);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_in_animation);
			rl.setAnimation(anim);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns true when the last item is off screen. Otherwise it is true only if that item's
	 * bottom plus the title height reaches the list height. For example, height 1000, bottom 900
	 * and title 96 give 996 < 1000, so the result is false. If the child lookup yields null, false
	 * is kept.
	 */
	private boolean isFullScreen() {
		boolean bool = false;

		if (mListView.getLastVisiblePosition() == (mListView.getCount() - 1)) {
			View bottomChildView = mListView.getChildAt(mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition());
			if (bottomChildView != null) {
				int listHeight = mListView.getHeight();
				int lastBottom = bottomChildView.getBottom();

				if (listHeight <= (lastBottom + titleHeight)) {
					bool = true;
				} else {
					bool = false;
				}
			}
		} else {
			bool = true;
		}
		return bool;
	}

	/**
	 * Sets the starting layout: the title stays at its rest position and the list is pushed down
	 * by titleHeight so that it sits below the title.
	 */
	private void initShow() {
		if (mAnimationTitle != null && mAnimationTitle.isRunning()) {
			mAnimationTitle.cancel();
		}
		if (mAnimationContent != null && mAnimationContent.isRunning()) {
			mAnimationContent.cancel();
		}
		mAnimationTitle = ObjectAnimator.ofFloat(titleBar, "translationY", 0, 0);
		mAnimationContent = ObjectAnimator.ofFloat(mListView, "translationY", 0, titleHeight);
		mAnimationTitle.start();
		mAnimationContent.start();
	}

	/**
	 * Running animators are cancelled first, so a fast change of direction does not leave two
	 * animations fighting over the same views.
	 */
	private void hideTitle() {
		if (mAnimationTitle != null && mAnimationTitle.isRunning()) {
			mAnimationTitle.cancel();
		}
		if (mAnimationContent != null && mAnimationContent.isRunning()) {
			mAnimationContent.cancel();
		}
		// The title slides up by its own height and the list moves back to 0, taking the freed
		// space.
		mAnimationTitle = ObjectAnimator.ofFloat(titleBar, "translationY", 0, -titleHeight);
		mAnimationContent = ObjectAnimator.ofFloat(mListView, "translationY", titleHeight, 0);
		mAnimationTitle.start();
		mAnimationContent.start();
	}

	private void showTitle() {
		if (mAnimationTitle != null && mAnimationTitle.isRunning()) {
			mAnimationTitle.cancel();
		}
		if (mAnimationContent != null && mAnimationContent.isRunning()) {
			mAnimationContent.cancel();
		}
		// The reverse of hideTitle: the title comes down from -titleHeight while the list moves
		// down to sit below it.
		mAnimationTitle = ObjectAnimator.ofFloat(titleBar, "translationY", -titleHeight, 0);
		mAnimationContent = ObjectAnimator.ofFloat(mListView, "translationY", 0, titleHeight);
		mAnimationTitle.start();
		mAnimationContent.start();
	}

	private void initData() {
		// Runs synchronously and reads the result from return slot 0. A null list leaves the
		// adapter's current items in place.
		Event event = mEventManager.runEvent(EventCode.READ_SYSTEM_NOTIFY);
		@SuppressWarnings("unchecked")
		List<SystemNotify> snList = (List<SystemNotify>) event.getReturnParamAtIndex(0);
		if (snList != null)
			mAdapter.replaceAll(snList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mListView.setOnItemClickListener(null);
		mListView.setOnItemLongClickListener(null);
		// Leaving the screen marks all system notifications as read in the recent-chat list.
		RecentChat rc = RecentChatManager.getInstance().getRecentChat("systemnotify");
		if (rc != null) {
			RecentChatManager.getInstance().clearUnreadMessageCount(rc);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.system_notify;
		ba.mAddBackButton = true;
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);

		final int code = event.getEventCode();
		if (code == EventCode.NOTIFY_SYSTEMNOTIFY_LIST) {
			SystemNotify sn = (SystemNotify) event.getParamAtIndex(0);
			// Incoming notifications are added only if the adapter does not already hold them, so
			// repeated events give no duplicates.
			if (!mAdapter.containSN(sn)) {
				mAdapter.addItem(sn);
			}
		} else if (code == EventCode.CHECK_NOTIFY) {
			String messageId = (String) event.getParamAtIndex(0);
			int code2 = (Integer) event.getParamAtIndex(1);
			changeAddMemberCheckState(messageId, code2);
		} else if (code == EventCode.CHECK_RESULT_NOTIFY) {
			String messageId = (String) event.getParamAtIndex(0);
			int agree = (Integer) event.getParamAtIndex(1);
			// Here the state changes in memory only; unlike changeAddMemberCheckState, onUpdateDB
			// is not called.
			SystemNotify sn = mAdapter.findItem(messageId);
			if (sn != null) {
				sn.setCheckState(agree);
				mAdapter.notifyDataSetChanged();
			}
		} else if (code == EventCode.SYSTEM_NOTIFY_LIST_REFRESH) {
			initData();
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		if (obj != null && SystemNotify.class.isInstance(obj)) {
			SystemNotify sn = (SystemNotify) obj;
			// Stores the item as the tag that onCreateContextMenu reads. Returning false leaves
			// the long press unconsumed.
			setTag(sn);
		}
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		// The tag is set for every clicked item, including ones that are not SystemNotify.
		setTag(obj);
		if (obj != null && SystemNotify.class.isInstance(obj)) {
			SystemNotify sn = (SystemNotify) obj;
			// 未处理的入群申请
			if (sn.getCheckState() == 0) {
				CheckRequestGroupActivity.launch(this, sn.getUserId(), sn.getUserName(), sn.getGroupId(), sn.getGroupName(), sn.getMsgId());
				// Recorded so the result event for this message id can update the same object.
				addToCheckMap(sn);
			}
		}
	}

	/**
	 * Keyed by message id. On a duplicate id, the first stored notification is kept.
	 */
	private Map<String, SystemNotify> addMemberCheckMap = new HashMap<String, SystemNotify>();

	public void addToCheckMap(SystemNotify sn) {
		if (!addMemberCheckMap.containsKey(sn.getMsgId())) {
			addMemberCheckMap.put(sn.getMsgId(), sn);
		}
	}

	public void changeAddMemberCheckState(String messageId, int flag) {
		if (addMemberCheckMap.containsKey(messageId)) {
			SystemNotify sn = addMemberCheckMap.get(messageId);
			sn.setCheckState(flag);
			sn.onUpdateDB();
			mAdapter.notifyDataSetChanged();
			// The entry is removed after use, so a repeated event for the same id changes nothing.
			addMemberCheckMap.remove(messageId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Object obj = getTag();
		if (obj != null && SystemNotify.class.isInstance(obj)) {
			// The delete entry is offered only when the tag holds a SystemNotify.
			menu.add(Menu.NONE, MENUID_DELETE_RECORD, 1, R.string.delete_record);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == MENUID_DELETE_RECORD) {
			Object obj = getTag();
			if (obj != null && SystemNotify.class.isInstance(obj)) {
				SystemNotify sn = (SystemNotify) obj;
			}
		}
		return super.onContextItemSelected(item);
	}

}
