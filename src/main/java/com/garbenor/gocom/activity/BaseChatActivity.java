package com.garbenor.gocom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.XMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A chat with one conversation, known by the "id" and "name" it is started with. It reads the
 * conversation's messages from the database a page at a time, keeps the conversation's draft in
 * its recent chat, and tells the server which unread messages have been seen.
 */
public class BaseChatActivity extends ChatActivity {

	/**
	 * Messages read by one page of the list.
	 */
	private static final int PAGE_COUNT = 15;

	/**
	 * Put in front of a draft in its recent chat; the recent-chat list shows it as "[草稿]".
	 */
	private static final String DRAFT_TAG = "!~~~~!_draft";

	protected String mId;
	protected String mName;
	protected GoComVCard vcard;

	/**
	 * Set when the screen was started to forward a message into this conversation.
	 */
	protected boolean isTransfer = false;

	/**
	 * The extras are read before super.onCreate, because the layout is set there and it reads
	 * them: the title takes mName, the chat attribute mId, the adapter mMsgId and isHideLight.
	 * "position" and "msgCount" open the chat at one message of the conversation (its index among
	 * msgCount messages); without them it opens at the newest. The draft left in the conversation
	 * is put back in the input.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		mId = intent.getStringExtra("id");
		mName = intent.getStringExtra("name");
		mPosition = intent.getIntExtra("position", -1);
		mMsgCount = intent.getIntExtra("msgCount", 0);
		mMsgId = intent.getStringExtra("msgId");
		isHideLight = intent.getBooleanExtra("ishidelight", false);
		seeHimRefrshOnceAtSendingMsg = intent.getBooleanExtra("seeHimRefrshOnceAtSendingMsg", false);
		RecentChat rc = RecentChatManager.getInstance().getRecentChat(mId);
		if (rc != null) {
			nUnreadMessageCount = rc.getUnreadMessageCount();
		}
		super.onCreate(savedInstanceState);
		initDraftText();
	}

	/**
	 * Leaving the screen keeps the input as the conversation's draft.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveDraftContent();
	}

	@Override
	protected void onInitChatAttribute(ChatAttribute attr) {
		super.onInitChatAttribute(attr);
		attr.mFromId = mId;
	}

	/**
	 * Fills the list with the first page. Opened at the newest, the page ends with the last
	 * message and holds every unread one when there are more of them than a page. Opened at a
	 * message, the list starts with it and holds the rest of the conversation after it.
	 */
	@Override
	protected void onInit() {
		super.onInit();
		DBReadMessageCountParam param = new DBReadMessageCountParam(getFromType(), mId, mName);
		mEventManager.runEvent(EventCode.DB_ReadMessageCount, param);
		mMessageCount = param.mReturnCount;
		if (mPosition != -1) {
			mFirstReadPosition = mPosition - 1;
			mLastReadPosition = mPosition;
			mInitReadCount = mMsgCount - mPosition;
			loadOnePage(false, null);
		} else {
			mFirstReadPosition = mMessageCount - 1;
			mLastReadPosition = mMessageCount;
			mInitReadCount = nUnreadMessageCount;
			loadOnePage(true, "firstEntry");
		}
	}

	/**
	 * Reads one page from nPosition: upwards, the page ends at nPosition; downwards, it starts
	 * there. The first read after onInit takes mInitReadCount messages when that is more than a
	 * page.
	 */
	@Override
	protected void onLoadOnePageMessage(List<XMessage> listMessage, int nPosition, boolean isPullDown) {
		DBReadMessageParam param = new DBReadMessageParam(mId, getFromType());
		param.mReadPosition = nPosition;
		param.mReadCount = Math.max(PAGE_COUNT, mInitReadCount);
		param.mMessages = listMessage;
		mInitReadCount = 0;
		mEventManager.runEvent(EventCode.DB_ReadMessage, param, isPullDown);
	}

	/**
	 * 1 for a one-to-one chat; the group chat returns 2.
	 */
	protected int getFromType() {
		return 1;
	}

	/**
	 * The conversation's unread messages count as seen: their server ids are read from the
	 * database for the server (scope "msg" or "biz"), and the recent chat's unread count is
	 * cleared.
	 */
	protected void pushMsgSync(String scope) {
		RecentChat rc = RecentChatManager.getInstance().getRecentChat(mId);
		if (rc != null && rc.getUnreadMessageCount() > 0) {
			mEventManager.pushEvent(EventCode.DB_ReadMsgUnreadCountId, mId, rc.getUnreadMessageCount(), scope);
			RecentChatManager.getInstance().clearUnreadMessageCount(rc);
		}
	}

	/**
	 * Puts the draft saved in the recent chat back in the input, once: the saved draft is
	 * cleared.
	 */
	protected void initDraftText() {
		RecentChat rc = RecentChatManager.getInstance().getRecentChat(mId);
		if (rc != null && !TextUtils.isEmpty(rc.getDraftText())) {
			mEditView.setEditText(this, rc.getDraftText().replace(DRAFT_TAG, ""));
			rc.setDraftText("");
			mEventManager.pushEvent(EventCode.DB_SaveRecentChat, rc, "draft");
		}
	}

	/**
	 * Keeps the input as the recent chat's draft, and the people @-mentioned in it as a JSON
	 * array of {user id: name} under mId + "at_somebody_map".
	 */
	protected void saveDraftContent() {
		RecentChat rc = RecentChatManager.getInstance().getRecentChat(mId);
		if (rc != null) {
			String text = mEditView.getEditText();
			rc.setDraftText(TextUtils.isEmpty(text) ? "" : DRAFT_TAG + text);
			mEventManager.pushEvent(EventCode.DB_SaveRecentChat, rc, "draft");
		}
		JSONArray array = new JSONArray();
		try {
			for (String userId : atMapKeyToUserid.keySet()) {
				JSONObject item = new JSONObject();
				item.put(userId, atMapKeyToUserid.get(userId));
				array.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferenceManager.putSPValue(mId + "at_somebody_map", array.length() > 0 ? array.toString() : "");
	}
}
