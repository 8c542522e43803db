package com.garbenor.im;

/**
 * The little the app keeps of a user besides the vCard: the name and avatar url, and when they
 * were last stored.
 */
public class UserBaseInfo {

	private final String mIMUserId;
	private String mName;
	private String mAvatarUrl;
	private long mLastUpdateTime;

	public UserBaseInfo(String imUserId) {
		mIMUserId = imUserId;
	}

	public String getIMUserId() {
		return mIMUserId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	/** 0 until the info is read from the database. */
	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public void setLastUpdateTime(long time) {
		mLastUpdateTime = time;
	}
}
