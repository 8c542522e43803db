package com.garbenor.gocom.im;

/**
 * One row of the recent-chat list: the conversation's id and name, the last content and its time,
 * the unread count, the draft, and how the row is drawn (activity type and local avatar).
 */
public class RecentChat {

	private final String mId;
	private String mName;
	private String mContent;
	private long mTime;
	private int mActivityType;
	private int mLocalAvatar;
	private int mUnreadMessageCount;
	private String mDraftText;
	private String mStateType;

	public RecentChat(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	/** One of the values of recentchatprovider.ActivityType. */
	public int getActivityType() {
		return mActivityType;
	}

	public void setActivityType(int activityType) {
		mActivityType = activityType;
	}

	/** One of the values of LocalAvatar, or 0 when the avatar is loaded by id. */
	public int getLocalAvatar() {
		return mLocalAvatar;
	}

	public void setLocalAvatar(int localAvatar) {
		mLocalAvatar = localAvatar;
	}

	public boolean isLocalAvatar() {
		return mLocalAvatar != 0;
	}

	public int getUnreadMessageCount() {
		return mUnreadMessageCount;
	}

	public void setUnreadMessageCount(int count) {
		mUnreadMessageCount = count;
	}

	public String getDraftText() {
		return mDraftText;
	}

	public void setDraftText(String draftText) {
		mDraftText = draftText;
	}

	/** "audio" or "video" while a call is open in the conversation, "inaudio" or "invideo" while one takes part in it. */
	public String getStateType() {
		return mStateType;
	}

	public void setStateType(String stateType) {
		mStateType = stateType;
	}

	public boolean isTopRecent() {
		return TopRecentChatManager.getInstance().isTop(mId);
	}
}
