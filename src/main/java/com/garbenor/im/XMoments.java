package com.garbenor.im;

/**
 * One post of the working circle ("moment"): who wrote it and for whom, its text and pictures, and
 * whether it has gone out. Storing it is left to the subclass.
 */
public abstract class XMoments {

	protected String mId;
	protected String mUserId;
	protected String mUserName;
	protected String mContent;
	protected boolean mIsFromSelf;
	protected long mReleaseTime;
	protected long mTimestemp;
	protected String mReceiverType;
	protected String mReceiverid;
	protected String mReceiverName;
	/** The pictures' urls (or local paths until they are uploaded), joined. */
	protected String mPicUrls;
	protected String mUUID;
	protected boolean mSendSuccess;
	protected String mMomentType;
	protected int mState;
	/** Whether the moment was read from the database. */
	protected boolean mIsStorage;

	protected XMoments() {
	}

	public XMoments(String id) {
		mId = id;
	}

	protected abstract void onUpdateDB();

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String strUserId) {
		mUserId = strUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String strUserName) {
		mUserName = strUserName;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String strContent) {
		mContent = strContent;
	}


	public void setFromSelf(boolean bFromSelf) {
		mIsFromSelf = bFromSelf;
	}

	public long getReleaseTime() {
		return mReleaseTime;
	}

	public void setReleaseTime(long lTime) {
		mReleaseTime = lTime;
	}


	public void setTimestemp(long timestemp) {
		mTimestemp = timestemp;
	}


	public void setReceiverType(String receiverType) {
		mReceiverType = receiverType;
	}

	public String getReceiverid() {
		return mReceiverid;
	}

	public void setReceiverId(String receivers) {
		mReceiverid = receivers;
	}

	public String getReceiverName() {
		return mReceiverName;
	}

	public void setReceiverName(String receiverName) {
		mReceiverName = receiverName;
	}

	public String getPicUrlString() {
		return mPicUrls;
	}

	public void setPicUrlString(String ext) {
		mPicUrls = ext;
	}

	public String getUUID() {
		return mUUID;
	}

	public void setUUID(String uuid) {
		mUUID = uuid;
	}

	public boolean getSendSuccess() {
		return mSendSuccess;
	}

	public void setSendSuccess(boolean sendSuccess) {
		mSendSuccess = sendSuccess;
	}


	public void setMomentType(String momentType) {
		mMomentType = momentType;
	}


	public void setState(int state) {
		mState = state;
	}


	public void setStorage(boolean bStorage) {
		mIsStorage = bStorage;
	}
}
