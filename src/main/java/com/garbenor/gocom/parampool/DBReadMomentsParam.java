/*
 * Holds both the request and the result for reading moments. The constructor sets only the user
 * id. Callers adjust groupId, isFromGroup, mLastPosition and mReadCount (10 by default) before the
 * read fills mMoments.
 */
package com.garbenor.gocom.parampool;

import com.garbenor.gocom.im.GCMoments;

import java.util.List;

public class DBReadMomentsParam	{
	public String mUserId;
	public String groupId;
	/** 返回的執行point */
	public int mLastPosition = 0;
	/** 待讀出條數 **/
	public int mReadCount = 10;
	/** 是否對某個使用者的朋友圈 **/
	public boolean isFromGroup = false;
	
	/** 返回結果 **/
	public List<GCMoments> mMoments;

	public DBReadMomentsParam(String userid) {
		mUserId = userid;
	}
	
}
