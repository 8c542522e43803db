/*
 * Holds one system notice: either read from the current row of a cursor, or filled by setters.
 * onUpdateDB hands the notice itself to the event manager under SAVA_SYSTEM_NOTIFY to be stored.
 */
package com.garbenor.im;

import android.database.Cursor;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;

/**
 * One system notice of the "sysnotify" table, such as a request to join a group that a manager
 * checks: check state 0 waits for the check.
 */
public class SystemNotify {

	private String mId;
	private int mType;
	private String mMsgId;
	private String mGroupId;
	private String mGroupName;
	private String mUserId;
	private String mUserName;
	/**
	 * Boxed, so it stays null when the no-argument constructor is used and no date is set.
	 */
	private Long mDateTime;
	/**
	 * Defaults to 0, unchecked, for a notice built without a cursor.
	 */
	private int mCheckState;
	private String mContent;

	/**
	 * Leaves the strings and date null and the type and check state 0, until the setters fill
	 * them.
	 */
	public SystemNotify() {
	}

	/** The cursor's current row. */
	public SystemNotify(Cursor cursor) {
		// Reads only the row the cursor is on; the caller moves the cursor there first, and this
		// constructor neither moves nor closes it.
		mId = cursor.getString(cursor.getColumnIndex("id"));
		mType = cursor.getInt(cursor.getColumnIndex("type"));
		mMsgId = cursor.getString(cursor.getColumnIndex("msg_id"));
		mGroupId = cursor.getString(cursor.getColumnIndex("group_id"));
		mGroupName = cursor.getString(cursor.getColumnIndex("group_name"));
		mUserId = cursor.getString(cursor.getColumnIndex("user_id"));
		mUserName = cursor.getString(cursor.getColumnIndex("user_name"));
		// A NULL date column is read back as 0 by getLong.
		mDateTime = cursor.getLong(cursor.getColumnIndex("date_time"));
		mCheckState = cursor.getInt(cursor.getColumnIndex("check_state"));
		mContent = cursor.getString(cursor.getColumnIndex("content"));
	}

	/** Stores the notice, replacing the row of its id. */
	public void onUpdateDB() {
		// The whole notice is passed as it is, so fill every field before calling.
		AndroidEventManager.getInstance().pushEvent(EventCode.SAVA_SYSTEM_NOTIFY, this);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public void setMsgId(String msgId) {
		mMsgId = msgId;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public Long getDateTime() {
		return mDateTime;
	}

	public void setDateTime(Long dateTime) {
		mDateTime = dateTime;
	}

	/** 0 unchecked, otherwise the manager's answer. */
	public int getCheckState() {
		return mCheckState;
	}

	public void setCheckState(int checkState) {
		mCheckState = checkState;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}
