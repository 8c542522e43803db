package com.garbenor.gocom.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.AddressBooksNewActivity;
import com.garbenor.gocom.activity.lightapp_center.AppCenterView;
import com.garbenor.gocom.activity.message_center.CustomAppActivity;
import com.garbenor.gocom.activity.message_center.MessageActivity;
import com.garbenor.gocom.activity.personal_center.MineActivity;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.AppItem;
import com.garbenor.gocom.improtocol.LiteAppGroup;

/**
 * The main screen: a tab bar over the recent chats (MessageActivity), the address book
 * (AddressBooksNewActivity), the app centre (AppCenterView, or CustomAppActivity when mCustomApps)
 * and "mine" (MineActivity). The tabs' activities run embedded through a LocalActivityManager and
 * are started the first time their tab is chosen. The chats tab shows the unread total, the app
 * centre tab a dot while an app has a badge.
 */
public class MainActivity extends GCBaseActivity implements View.OnClickListener {

	private static final int TAB_MESSAGE = 0;
	private static final int TAB_ADDRESSBOOKS = 1;
	private static final int TAB_APPCENTER = 2;
	private static final int TAB_MINE = 3;

	public static MainActivity sInstance;

	/**
	 * How the main screen is being left: 0 by the back key, 1 by a logout or a restart (set before
	 * the login screen opens, while it is 1 the address book ignores the back key). A new main
	 * screen starts at 0.
	 */
	public static int finishSource = 0;

	/**
	 * The app centre tab shows the company's portal page (CustomAppActivity) instead of the app
	 * list. Cleared on logout.
	 */
	public static boolean mCustomApps = false;

	/**
	 * True until the first main screen of the process is gone: only then does the app centre
	 * refresh the apps' icons from the network.
	 */
	public static boolean mLauchOneTimeOnly = true;

	private LocalActivityManager mLocalActivityManager;
	private FrameLayout mContainer;
	private final View[] mTabs = new View[4];
	private final View[] mPages = new View[4];
	private TextView mTextViewUnreadCount;
	private View mViewAppCenterDot;
	private AppCenterView mAppCenterView;

	/**
	 * CLEAR_TOP closes the screens above a main screen that is already open.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate: when the IM link is down the base class shows the connection
		// prompt and pushes IM_Login.
		mNotifyConnection = true;
		super.onCreate(savedInstanceState);
		sInstance = this;
		finishSource = 0;
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(null);

		mContainer = (FrameLayout) findViewById(R.id.main_container);
		mTabs[TAB_MESSAGE] = findViewById(R.id.tab_message);
		mTabs[TAB_ADDRESSBOOKS] = findViewById(R.id.tab_addressbooks);
		mTabs[TAB_APPCENTER] = findViewById(R.id.tab_appcenter);
		mTabs[TAB_MINE] = findViewById(R.id.tab_mine);
		for (View tab : mTabs) {
			tab.setOnClickListener(this);
		}
		mTextViewUnreadCount = (TextView) findViewById(R.id.tv_unread_count);
		mViewAppCenterDot = findViewById(R.id.iv_appcenter_dot);

		addAndManageEventListener(EventCode.UnreadMessageCountChanged);
		addAndManageEventListener(EventCode.NOTIFY_MAIN_TAB);
		updateUnreadCount();
		showTab(TAB_MESSAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
		mLauchOneTimeOnly = false;
		if (sInstance == this) {
			sInstance = null;
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < mTabs.length; i++) {
			if (v == mTabs[i]) {
				showTab(i);
			}
		}
	}

	/**
	 * Starts (or brings back) the tab's page and hides the others. The app list is asked for
	 * each time its tab is shown.
	 */
	private void showTab(int nTab) {
		View page;
		if (nTab == TAB_APPCENTER && !mCustomApps) {
			if (mAppCenterView == null) {
				mAppCenterView = new AppCenterView(this, null, false);
			}
			page = mAppCenterView;
			mEventManager.pushEvent(EventCode.GET_LITE_APP_LIST);
		} else {
			Window w = mLocalActivityManager.startActivity(String.valueOf(nTab),
					new Intent(this, getTabActivityClass(nTab)));
			page = w.getDecorView();
		}
		if (mPages[nTab] != page) {
			if (mPages[nTab] != null) {
				mContainer.removeView(mPages[nTab]);
			}
			mPages[nTab] = page;
			mContainer.addView(page, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == nTab);
			if (mPages[i] != null) {
				mPages[i].setVisibility(i == nTab ? View.VISIBLE : View.GONE);
			}
		}
	}

	private Class<?> getTabActivityClass(int nTab) {
		if (nTab == TAB_MESSAGE) {
			return MessageActivity.class;
		} else if (nTab == TAB_ADDRESSBOOKS) {
			return AddressBooksNewActivity.class;
		} else if (nTab == TAB_MINE) {
			return MineActivity.class;
		}
		return CustomAppActivity.class;
	}

	/**
	 * The count shows "99+" above 99 and is hidden at 0.
	 */
	private void updateUnreadCount() {
		int nCount = RecentChatManager.getInstance().getUnreadMessageTotalCount();
		if (nCount > 0) {
			mTextViewUnreadCount.setVisibility(View.VISIBLE);
			mTextViewUnreadCount.setText(nCount > 99 ? "99+" : String.valueOf(nCount));
		} else {
			mTextViewUnreadCount.setVisibility(View.GONE);
		}
	}

	/**
	 * The dot shows while an app of the stored list has a stored badge that its cell shows: a
	 * count above 0, or -1 (a plain dot).
	 */
	private void updateAppCenterDot() {
		if (mAppCenterView == null) {
			return;
		}
		boolean bDot = false;
		for (LiteAppGroup ag : mAppCenterView.getAppList()) {
			if (ag.getmAppList() != null) {
				for (AppItem item : ag.getmAppList()) {
					int badge = mAppCenterView.getLiteAppBadge(item.getId());
					if (badge > 0 || badge == -1) {
						bDot = true;
					}
				}
			}
		}
		mViewAppCenterDot.setVisibility(bDot ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.UnreadMessageCountChanged) {
			updateUnreadCount();
		} else if (code == EventCode.NOTIFY_MAIN_TAB) {
			updateAppCenterDot();
		}
	}
}
