/*
 * Carries a user id and a moment id into a read of comments; the reader fills mComments with the
 * result.
 */
package com.garbenor.gocom.parampool;

import com.garbenor.gocom.im.GComment;

import java.util.List;

public class DBReadCommentsParam {
	
	public List<GComment> mComments;
	public String mUserId;
	public String mMomentId;
	
	public DBReadCommentsParam(String userid, String momentId)	{
		mUserId = userid;
		mMomentId = momentId;
	}
}
