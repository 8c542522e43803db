/*
 * Settings screen for a one-to-one chat, opened through launch with the peer's id and name. It
 * offers the peer's details, a member picker, a confirmed clear-history action, and two switches
 * for pinning and notifications. Every action is pushed to the shared event manager rather than
 * done directly. onEventRunEnd then reacts to the results: it persists pin changes, refreshes
 * notification settings and resets a switch when the server refuses.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.im.TopRecentChatManager;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ConfigManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.SlideSwitch;

public class SingleChatInfoActivity extends GCBaseActivity implements View.OnClickListener, DialogInterface.OnClickListener, SlideSwitch.SlideListener {

	@BindView(R.id.user_info)
	RelativeLayout userInfo;
	@BindView(R.id.user_name)
	TextView tvName;
	@BindView(R.id.user_avatar)
	ImageView userAvatar;
	@BindView(R.id.add_member)
	RelativeLayout addMember;
	@BindView(R.id.viewChatRecord)
	RelativeLayout clearChatRecord;
	@BindView(R.id.topchatswichview)
	SlideSwitch topSwitchView;
	@BindView(R.id.msgnotifyswichview)
	SlideSwitch notifySwitchView;
	/**
	 * Zero means no dialog id has been allocated yet; the first clear request assigns one and
	 * later requests reuse it.
	 */
	private int mDialogIdClearMessage;
	private String userId;
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding must happen before the @BindView fields below are used.
		ButterKnife.bind(this);
		userId = getIntent().getStringExtra("id");
		userName = getIntent().getStringExtra("name");
		tvName.setText(userName);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefresh(this, userId, userName, null, userAvatar, true, true);

		addAndManageEventListener(EventCode.GC_SetReciveMessageSetting, false);
		addAndManageEventListener(EventCode.DB_DeleteMessage, true);
		addAndManageEventListener(EventCode.ADD_TOP_SUCCESS);
		addAndManageEventListener(EventCode.DELETE_TOP_SUCCESS);
		addAndManageEventListener(EventCode.ADD_TOP);

		userInfo.setOnClickListener(this);
		addMember.setOnClickListener(this);
		clearChatRecord.setOnClickListener(this);
		topSwitchView.setSlideListener(this);
		notifySwitchView.setSlideListener(this);
		// The switch is shown inverted: it is checked when new-message notification is off for
		// this user.
		if (ConfigManager.getInstance().isReceiveNewMessageNotify("user", userId)) {
			notifySwitchView.setChecked(false);
		} else {
			notifySwitchView.setChecked(true);
		}
		if (TopRecentChatManager.getInstance().isTop(userId)) {
			topSwitchView.setChecked(true);
		} else {
			topSwitchView.setChecked(false);
		}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = getString(R.string.chat_info);
		attribute.mAddBackButton = true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.user_info) {
			launchUserDetails(userId, userName);
		} else if (v.getId() == R.id.add_member) {
			RecentUserActivity.launch(this, null, userId, userName, true);
		} else if (v.getId() == R.id.viewChatRecord) {
			// Allocating the id once keeps onCreateDialog's id check matching, so showDialog
			// reuses the same confirmation dialog.
			if (mDialogIdClearMessage == 0) {
				mDialogIdClearMessage = generateDialogId();
			}
			showDialog(mDialogIdClearMessage);
		}
	}

	@Override
	public void open(SlideSwitch v) {
		switch (v.getId()) {
			case R.id.topchatswichview:
				// Acts only if the chat is not already pinned. A chat with no RecentChat entry
				// gets a new one stamped with the current time so it has something to sort by.
				if (!TopRecentChatManager.getInstance().isTop(userId)) {
					RecentChat rc = RecentChatManager.getInstance().getRecentChat(userId);
					if (rc == null) {
						rc = new RecentChat(userId);
						rc.setTime(System.currentTimeMillis());
					}

					if (SystemUtils.isNetworkAvailable(this)) {
						GCApplication.topTag = true;
						mEventManager.pushEvent(EventCode.ADD_TOP, rc);
					} else {
						mToastManager.show(R.string.topmessage_faile);
						// Offline, the switch is flipped back so it keeps showing the unchanged
						// pin state.
						topSwitchView.setChecked(false);
					}
				}
				break;
			case R.id.msgnotifyswichview:
				// Turning the notify switch on sends "false", that is, stop receiving
				// notifications; close sends "true". This matches the inverted display set in
				// onCreate.
				mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, userId, "user", "false");
				break;
			default:
				break;
		}
	}

	@Override
	public void close(SlideSwitch v) {
		switch (v.getId()) {
			case R.id.topchatswichview:
				if (TopRecentChatManager.getInstance().isTop(userId)) {
					RecentChat rc = RecentChatManager.getInstance().getRecentChat(userId);
					if (rc == null) {
						rc = new RecentChat(userId);
						rc.setTime(System.currentTimeMillis());
					}
					if (SystemUtils.isNetworkAvailable(this)) {
						GCApplication.cancelTopTag = true;
						mEventManager.pushEvent(EventCode.DELETE_TOP, rc);
					} else {
						mToastManager.show(R.string.cancel_topmessage_faile);
						topSwitchView.setChecked(true);
					}
				}
				break;
			case R.id.msgnotifyswichview:
				mEventManager.pushEvent(EventCode.GC_SetReciveMessageSetting, userId, "user", "true");
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Only the clear-history id gets the confirm/cancel dialog; both buttons report to
		// onClick(DialogInterface, int).
		if (id == mDialogIdClearMessage) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.chat_info_clear_chat_record).setMessage(R.string.chat_info_is_clear_message).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this);
			d = ab.create();
		} else {
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			showProgressDialog();
			RecentChat rc = RecentChatManager.getInstance().getRecentChat(userId);
			if (rc != null && rc.getUnreadMessageCount() > 0) {
				mEventManager.runEvent(EventCode.DB_ReadMsgUnreadCountId, userId, rc.getUnreadMessageCount(), "msg");
			}

			mEventManager.pushEvent(EventCode.DB_DeleteMessage, userId, null, "chatinfo");
			if (rc != null && !TextUtils.isEmpty(rc.getDraftText())) {
				rc.setDraftText("");
				mEventManager.pushEvent(EventCode.DB_DeleteMessage, userId, "draftid", null, "false");
				mEventManager.pushEvent(EventCode.DB_SaveRecentChat, rc, "draft");
			}
			mEventManager.pushEvent(EventCode.CLEAR_EDITE_DRAFT);
			mEventManager.pushEvent(EventCode.UNREADMARKGONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The extra keys must match the ones onCreate reads back.
	 */
	public static void launch(Activity activity, String id, String name) {
		Intent intent = new Intent(activity, SingleChatInfoActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		activity.startActivity(intent);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.GC_SetReciveMessageSetting) {
			// The notify setting's result decides the next step. Success refreshes the local
			// user's settings; failure shows an error and closes the screen.
			dismissXProgressDialog();
			if (event.isSuccess()) {
				mToastManager.show(R.string.msg_notify);
				AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetReciveMessageSetting, GCApplication.getLocalUser());
			} else {
				mToastManager.show(R.string.msg_notifyFail);
				this.finish();
			}
		} else if (eventCode == EventCode.ADD_TOP_SUCCESS) {
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			mEventManager.pushEvent(EventCode.DB_SaveTopRecentChat, "msg", recentChat);
			mEventManager.pushEvent(EventCode.DB_TopRecentChatChanged);
		} else if (eventCode == EventCode.DELETE_TOP_SUCCESS) {
			RecentChat recentChat = (RecentChat) event.getParamAtIndex(0);
			mEventManager.pushEvent(EventCode.DB_CancelTopRecentChat, recentChat.getId());
			mEventManager.pushEvent(EventCode.DB_TopRecentChatChanged);
		} else if (eventCode == EventCode.ADD_TOP) {
			// An empty result or the out-of-range message means the pin was refused, so the switch
			// is unchecked to match.
			String operateCount = (String) event.getReturnParamAtIndex(0);
			if (TextUtils.isEmpty(operateCount) || "user tops was out of range".equals(operateCount)) {
				topSwitchView.setChecked(false);
			}
		}
	}
}
