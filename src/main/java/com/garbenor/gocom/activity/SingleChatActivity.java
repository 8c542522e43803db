/*
 * One-to-one chat screen that adds whitelist gating to the base chat screen. onCreate loads the
 * peer's vcard on a background thread and, when the "ifwhiteisopen" preference is "true", the
 * local whitelist. onEventRunEnd turns those results into mCanSend, either directly or by pushing
 * GC_CheckWhitelist. While sending is blocked, the local gm hint stays in the message list and
 * outgoing messages are only saved and marked sent. onResume forwards content passed by
 * launchIntransit exactly once, and a banner offers to add the peer to the user's own whitelist.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.XMessage;
import com.garbenor.view.XChatEditView;

import java.util.ArrayList;
import java.util.List;

/**
 * 点对点聊天界面
 * 
 *
 */
public class SingleChatActivity extends BaseChatActivity implements View.OnClickListener {

	/**
	 * Local hint message that is never sent. ifDisplayApply adds it at most once while sending is
	 * blocked, and the whitelist events remove it once sending is allowed.
	 */
	GCMessage gm = new GCMessage(
			com.garbenor.im.XMessage.buildMessageId(), 10);
	private Boolean myApprove = false;
	/**
	 * Becomes true when the peer is found in the local whitelist, is the local user, or is added
	 * through the banner; it never returns to false here.
	 */
	private Boolean isInMyWhitelist = false;

	/**
	 * Null until GC_GetWhitelistLocal succeeds.
	 */
	private List<User> myWhitelist;
	private RelativeLayout addToWhiteList;
	private Button addWhiteListButton;
	private ImageView closeWhitelist;
	/**
	 * Read from the "isintransit" extra in onResume. When true, the send paths force mCanSend to
	 * true.
	 */
	private Boolean ifIntransit;//是否为攒字消息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gm.setFromType(1);
		gm.setFromSelf(true);
		gm.setSendTime(System.currentTimeMillis());
		gm.setContent(getString(R.string.please_add_friend));
		// mName holds whatever super.onCreate set. The hint is shown as a message from the user in
		// this chat.
		gm.setUserName(mName);

		addImageButtonInTitleRight(R.drawable.select_chatinfo);

		// Each registration routes that event code's results to onEventRunEnd below.
		addAndManageEventListener(EventCode.GC_DownloadAvatar);
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.GC_WhitelistApproved);
		addAndManageEventListener(EventCode.GC_CheckWhitelist);
		addAndManageEventListener(EventCode.GC_GetWhitelistLocal);
		addAndManageEventListener(EventCode.MODIFYWHITELIST);
		addAndManageEventListener(EventCode.GC_GetWhitelist);
		
		// The result arrives as GC_DownloadAvatar, which refreshes the list so the avatar appears.
		GCUserBaseInfoProvider.getInstance().loadAvatar(mId, true);

		mEditView = (XChatEditView) findViewById(R.id.chatEditView);
		ImageButton im = (ImageButton) findViewById(R.id.btnWish);
		TextView tv = (TextView) findViewById(R.id.tv_wish);

		addToWhiteList = (RelativeLayout) findViewById(R.id.add_to_whitelist);
		addWhiteListButton = (Button) findViewById(R.id.bu_add_to_whitelist);
		closeWhitelist = (ImageView) findViewById(R.id.close_addwhitelist);
		addWhiteListButton.setOnClickListener(this);
		closeWhitelist.setOnClickListener(this);

		ImageButton imNotify = (ImageButton) findViewById(R.id.btnNotify);
		TextView tvNotify = (TextView) findViewById(R.id.tv_notify);

		// The notify, wish and receipt actions are hidden for one-to-one chats.
		imNotify.setVisibility(View.GONE);
		tvNotify.setVisibility(View.GONE);

		im.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);

		ImageButton receipt = (ImageButton) findViewById(R.id.btnReceipt);
		TextView tvReceipt = (TextView) findViewById(R.id.tv_Receipt);
		receipt.setVisibility(View.GONE);
		tvReceipt.setVisibility(View.GONE);

		// The vcard load runs off the UI thread; its result drives the whitelist decision in
		// onEventRunEnd.
		new Thread() {

			@Override
			public void run() {
				mEventManager.runEvent(EventCode.IM_LoadVCard, mId);
			}
		}.start();

		// 白名单开启时，加载本地白名单
		if (SharedPreferenceManager.getSharedPreferences(this).getString(
				"ifwhiteisopen", "false").equals("true")) {
			// The preference holds the strings "true" or "false", and a missing key counts as
			// "false".
			new Thread() {

				@Override
				public void run() {
					mEventManager
							.runEvent(EventCode.GC_GetWhitelistLocal);
				}
			}.start();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = mName;
	}

	/**
	 * 
	 * 参数介绍：activity、用户id、用户昵称
	 */
	public static void launch(Activity activity, String strUserId,
			String strUserName) {
		Intent intent = new Intent(activity, SingleChatActivity.class);
		intent.putExtra("id", strUserId);
		// A null nickname becomes "", so the title and messages never get null from this extra.
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * 
	 * 参数介绍：activity、用户id、用户昵称
	 */
	public static void launchFromAddMember(Activity activity,
			String strUserId, String strUserName) {
		Intent intent = new Intent(activity, SingleChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		// Unlike launch, no CLEAR_TOP flag is set, so the chat opens as a new screen on top of the
		// caller.
		activity.startActivity(intent);
	}

	/**
	 * Packs content to forward into extras read by onResume. appId is stored under "appid" and
	 * isIntransit under "isintransit", so readers must use those lowercase keys.
	 */
	public static void launchIntransit(Activity activity, String strUserId,
			String strUserName, String content, int type, boolean bool,
			String title, String description, String appUrl, String thumb,
			String sourceid, String source, String from, String memo,
			String appId, Boolean isIntransit) {
		Intent intent = new Intent(activity, SingleChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		intent.putExtra("content", content);
		intent.putExtra("type", type);
		intent.putExtra("bool", bool);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("appUrl", appUrl);
		intent.putExtra("thumb", thumb);
		intent.putExtra("sourceid", sourceid);
		intent.putExtra("source", source);
		intent.putExtra("from", from);
		intent.putExtra("memo", memo);
		intent.putExtra("appid", appId);
		intent.putExtra("isintransit", isIntransit);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onResume() {
		// onResume runs on every return to the screen. Because the intent is cleared below, later
		// resumes find no extras and send nothing.
		Intent in = getIntent();
		if (in != null) {
			String strBody = in.getStringExtra("content");
			String title = in.getStringExtra("title");
			String description = in.getStringExtra("description");
			String appUrl = in.getStringExtra("appUrl");
			String thumb = in.getStringExtra("thumb");
			String sourceid = in.getStringExtra("sourceid");
			String source = in.getStringExtra("source");
			String from = in.getStringExtra("from");
			String memo = in.getStringExtra("memo");
			String appid = in.getStringExtra("appid");
			// type picks the kind: 0 or 3 is a photo, 1 text, 2 voice, and 7, 8, 9 or 15 an
			// information card; other values send nothing. For example, type 2 with a file path
			// calls onSendVoice.
			int injunctitle = in.getIntExtra("type", 0);
			ifIntransit = in.getBooleanExtra("isintransit",false);
			boolean moredeng = in.getBooleanExtra("bool", false);

			
				// Nothing is forwarded without "content", even for the information-card types that
				// do not use it.
				if (strBody != null) {
					if (injunctitle == 0) {
						sendPhoto(strBody, null);
						
					} else {
						if (injunctitle == 1) {
							// 发送文字
							onSendText(strBody);
						} else if (injunctitle == 2) {
							onSendVoice(strBody);
						} else if (injunctitle == 3) {
							// 发送图片
							if (moredeng) {
								sendPhoto(strBody, null);
							} else {
								sendPhoto(strBody, null);
							}
						} else if ((injunctitle == 9)
								|| (injunctitle == 8)
								|| (injunctitle == 7)
								|| (injunctitle == 15)) {
							// A non-empty source is passed as the card's source, otherwise from is
							// used. In both branches appid "posts" or "news" replaces sourceid
							// with that same word.
							if (source != null && !source.equals("")) {
								if (!TextUtils.isEmpty(appid)) {
									if (appid.equals("posts")) {
										sourceid = "posts";
									} else if (appid.equals("news")) {
										sourceid = "news";
									}
								}
								onSendInformation(title, description, appUrl,
										thumb, sourceid, source, memo);
							} else {
								if (!TextUtils.isEmpty(appid)) {
									if (appid.equals("posts")) {
										sourceid = "posts";
									} else if (appid.equals("news")) {
										sourceid = "news";
									}
								}
								onSendInformation(title, description, appUrl,
										thumb, sourceid, from, memo);
							}
						}

					}
				}
		}
		// Clearing the intent stops the forwarded content from being sent again on the next
		// resume.
		setIntent(null);
		super.onResume();
	}

	@Override
	protected void onInitMessage(XMessage m) {
		super.onInitMessage(m);
		// Every outgoing message is tagged with fromType 1 and the peer's id and name.
		m.setFromType(1);
		m.setUserId(mId);
		m.setUserName(mName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bu_add_to_whitelist:
			ArrayList<String> idList = new ArrayList<String>();
			// The whitelist change is pushed as a one-element list holding the peer id; success
			// hides the banner in onEventRunEnd.
			idList.add(mId);
			AndroidEventManager.getInstance().pushEvent(EventCode.MODIFYWHITELIST, idList,
					null);
			break;
		case R.id.close_addwhitelist:
			// This only hides the banner for now. ifDisplayAddWhitelist runs after every event and
			// may show it again.
			addToWhiteList.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		SingleChatInfoActivity.launch(this, mId,mName);
	}

	/**
	 * 重写了父类的该方法，增加如果不能说话，提示发送失败
	 */
	@Override
	protected void onSendMessage(XMessage m) {
		if(ifIntransit){//如果是攒字消息
			// Forwarded messages bypass the gate, and mCanSend stays true afterwards.
			mCanSend = true;
			super.onSendMessage(m);
		}else{
			if (mCanSend) {
				super.onSendMessage(m);
			} else {
				mToastManager.show(R.string.send_faild_again);
			}
		}
	}

	/**
	 * 重写了父类的该方法，增加如果不能说话，只标记为已发送并更新数据库
	 */
	@Override
	protected void saveAndSendMessage(XMessage m) {
		// The message is saved and the recent-chat list updated before the gate check, so a
		// blocked message still appears in history. It is only marked sent and never passed to
		// onSendMessage.
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);
		if(ifIntransit){//如果是攒字消息
			mCanSend = true;
			onSendMessage(m);
		}else{
			if (mCanSend) {
				onSendMessage(m);
			} else {
				m.setSended();
				m.updateDB();
			}
		}
	}

	/**
	 * 登录成功后重新获取vcard
	 */
	@Override
	public void onEventRunEnd(final Event event) {
		super.onEventRunEnd(event);

		int eventCode = event.getEventCode();
		if (eventCode == EventCode.IM_LoadVCard) {
			if (event.isSuccess()) {
				String imUser = (String) event.getParamAtIndex(0);
				// Results for any user other than this peer are ignored.
				if (mId.equals(imUser)) {
					vcard = (GoComVCard) event.getReturnParamAtIndex(0);
					if (vcard != null) {
						// If the vcard is null, the title keeps the nickname passed in the intent.
						mName = vcard.mUsername;
					}
					mTextViewTitle.setText(mName);

					// Whitelist off means sending is allowed. With it on, the server is asked only
					// when the peer's mNeedapprove is "true". For example, with the whitelist on
					// and mNeedapprove "false", mCanSend becomes true and the hint is removed.
					String ifWhiteListOpen = SharedPreferenceManager
							.getSharedPreferences(this).getString(
									"ifwhiteisopen", "false");
					if (ifWhiteListOpen != null) {
						if (ifWhiteListOpen.equals("false")) {
							mCanSend = true;
							addToWhiteList.setVisibility(View.GONE);
							mMessageAdapter.removeItem(gm);
						} else {
							if (vcard != null) {
								if (vcard.mNeedapprove.equals("true")) {
									mEventManager
											.pushEvent(
													EventCode.GC_CheckWhitelist,
													mId);
								} else {
									mCanSend = true;
									addToWhiteList.setVisibility(View.GONE);
									mMessageAdapter.removeItem(gm);
								}
							} else {
								mCanSend = true;
								addToWhiteList.setVisibility(View.GONE);
								mMessageAdapter.removeItem(gm);
							}
						}
					}
				}
			}
		} else if (eventCode == EventCode.GC_DownloadAvatar) {
			if (event.isSuccess()) {
				String imUser = (String) event.getParamAtIndex(0);
				if (mId.equals(imUser)) {
					mMessageAdapter.notifyDataSetChanged();
				}
			}
		} else if (eventCode == EventCode.GC_WhitelistApproved) {
			mCanSend = true;
			mMessageAdapter.removeItem(gm);
		} else if (eventCode == EventCode.GC_CheckWhitelist) {
			if (event.isSuccess()) {
				// On failure mCanSend keeps its previous value. The hint is then removed if
				// sending is allowed, or added by ifDisplayApply if not.
				mCanSend = (Boolean) event.getReturnParamAtIndex(0);
			}
			if (mCanSend) {
				mMessageAdapter.removeItem(gm);
			}
			ifDisplayApply();
		} else if (eventCode == EventCode.GC_GetWhitelistLocal) {
			if (event.isSuccess()) {
				myWhitelist = (List<User>) event.getReturnParamAtIndex(0);
				// Chatting with oneself counts as whitelisted. Otherwise the peer id is matched
				// against every entry.
				if (mId.equals(GCApplication.getLocalUser())) {
					isInMyWhitelist = true;
					addToWhiteList.setVisibility(View.GONE);
				} else {

					for (User user : myWhitelist) {
						if (user.getId().equals(mId)) {
							isInMyWhitelist = true;
							addToWhiteList.setVisibility(View.GONE);
						}
					}
				}
			}

		} else if (eventCode == EventCode.MODIFYWHITELIST) {
			if (event.isSuccess()) {
				mToastManager.show("添加成功");
				addToWhiteList.setVisibility(View.GONE);
				isInMyWhitelist = true;
				// After a successful add, the server whitelist is fetched again.
				AndroidEventManager.getInstance().pushEvent(
						EventCode.GC_GetWhitelist);
			}
		}
		// After a successful reconnect the vcard is reloaded, so the gate is recomputed against
		// the new session.
		if (mNotifyConnection && eventCode == EventCode.IM_Login
				&& GCApplication.isIMConnectionSuccess()) {
			new Thread() {

				@Override
				public void run() {
					mEventManager.runEvent(EventCode.IM_LoadVCard, mId);
				}
			}.start();
		}
		// Runs after every event this screen receives, whatever its code.
		ifDisplayAddWhitelist();

	}

	/**
	 * Shows the hint when sending is blocked, and re-evaluates the banner only when the whitelist
	 * preference is "true".
	 */
	protected void initDisplay() {
		// 如果是申请状态时显示申请“你与他还不是好友哦，发送打招呼消息给他!”
		ifDisplayApply();

		if ((SharedPreferenceManager.getSharedPreferences(this).getString(
				"ifwhiteisopen", "false").equals("true"))) {
			ifDisplayAddWhitelist();
		}
	}

	private void ifDisplayApply() {
		// containIMMessage prevents a duplicate hint when this runs again.
		if (!mCanSend) {
			boolean yes = mMessageAdapter.containIMMessage(gm);
			if (!yes) {
				mMessageAdapter.addItem(gm);
			}
		}
	}

	/**
	 * The banner is made visible only if the vcard is loaded, sending is allowed, the peer
	 * requires approval, the peer is not in the user's own whitelist, and the user's own vcard
	 * also requires approval. It is hidden if the user's vcard is missing or does not require
	 * approval; in every other case its visibility is left unchanged.
	 */
	private void ifDisplayAddWhitelist() {
		if (vcard != null) {
			if (mCanSend) {
				if (vcard.mNeedapprove.equals("true")) {
					if (!isInMyWhitelist) {
						if (GCApplication.myVcard != null) {
							if (GCApplication.myVcard.mNeedapprove
									.equals("true")) {
								addToWhiteList.setVisibility(View.VISIBLE);
							} else {
								addToWhiteList.setVisibility(View.GONE);
							}
						} else {
							addToWhiteList.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
}
