/*
 * A moment record that copies each setter's value into a ContentValues keyed by column name.
 * onUpdateDB then hands the object to DB_SaveMoments, but only when at least one value was
 * recorded. The Cursor constructor fills fields straight from a row without touching those values
 * and calls setStorage(true). The moment also holds an in-memory list of GComment entries: entries
 * of type 2 count as praises and the rest as comments.
 */
package com.garbenor.gocom.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.im.XComment;
import com.garbenor.im.XMoments;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class GCMoments extends XMoments {

	/**
	 * Holds only the columns set through setters, using the same names the Cursor constructor
	 * reads. A moment loaded from a Cursor starts with it empty.
	 */
	private ContentValues mContentValues = new ContentValues();

	private final List<GComment> mComments = new ArrayList<GComment>();

	public int sendCount = 1;

	public boolean photoSendSuccess = false;

	public static final String ExtStringSplit = "!~~~~!";

	public GCMoments(Cursor cursor) {
		mId = cursor.getString(cursor.getColumnIndex("id"));
		mUserId = cursor.getString(cursor.getColumnIndex("userid"));
		mUserName = cursor.getString(cursor.getColumnIndex("username"));
		mContent = cursor.getString(cursor.getColumnIndex("content"));
		mIsFromSelf = SystemUtils.getCursorBoolean(cursor,cursor.getColumnIndex("fromself"));
		mReleaseTime = cursor.getLong(cursor.getColumnIndex("releasetime"));
		mTimestemp = cursor.getLong(cursor.getColumnIndex("timestemp"));
		mReceiverType = cursor.getString(cursor.getColumnIndex("receivertype"));
		mReceiverid = cursor.getString(cursor.getColumnIndex("receiverid"));
		mPicUrls = cursor.getString(cursor.getColumnIndex("picurl"));
		// An empty picurl, or one that does not contain the app's external cache path, sets
		// photoSendSuccess to true. Paths under that cache leave it false.
		if(TextUtils.isEmpty(mPicUrls) || !mPicUrls.contains(SystemUtils.getExternalCachePath(XApplication.getApplication()))){
			photoSendSuccess = true;
		}
		mUUID = cursor.getString(cursor.getColumnIndex("uuid"));
		mSendSuccess = SystemUtils.getCursorBoolean(cursor,cursor.getColumnIndex("sendsuccess"));
		mMomentType = cursor.getString(cursor.getColumnIndex("momenttype"));
		mReceiverName = cursor.getString(cursor.getColumnIndex("receivername"));

		setStorage(true);
	}

	public GCMoments(String id){
		super(id);
		// The id is recorded at once, so a moment built this way always has at least one value and
		// onUpdateDB will pass it on.
		mContentValues.put("id", id);
	}

	@Override
	public void setUserId(String strUserId) {
		super.setUserId(strUserId);
		mContentValues.put("userid", strUserId);
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		mContentValues.put("id", id);
	}
	
	/**
	 * State goes only to the superclass and is never added to the ContentValues.
	 */
	@Override
	public void setState(int state) {
		super.setState(state);
	}

	@Override
	public void setReceiverName(String mReceiverName) {
	    super.setReceiverName(mReceiverName);
	    mContentValues.put("receivername", mReceiverName);
	}
	@Override
	public void setUUID(String mUUID) {
		super.setUUID(mUUID);
		mContentValues.put("uuid", mUUID);
	}

	@Override
	public void setUserName(String strUserName) {
		super.setUserName(strUserName);
		mContentValues.put("username", strUserName);
	}

	@Override
	public void setContent(String strContent) {
		super.setContent(strContent);
		mContentValues.put("content", strContent);
	}

	@Override
	public void setFromSelf(boolean bFromSelf) {
		super.setFromSelf(bFromSelf);
		mContentValues.put("fromself", bFromSelf);
	}

	@Override
	public void setReleaseTime(long lTime) {
		super.setReleaseTime(lTime);
		mContentValues.put("releasetime", lTime);
	}

	@Override
	public void setTimestemp(long timestemp) {
		super.setTimestemp(timestemp);
		mContentValues.put("timestemp", timestemp);
	}

	@Override
	public void setPicUrlString(String ext) {
		super.setPicUrlString(ext);
		mContentValues.put("picurl", ext);
	}

	@Override
	public void setReceiverType(String mReceiverType) {
		super.setReceiverType(mReceiverType);
		mContentValues.put("receivertype", mReceiverType);
	}

	@Override
	public void setReceiverId(String mReceivers) {
		super.setReceiverId(mReceivers);
		mContentValues.put("receiverid", mReceivers);
	}

	@Override
	public void setMomentType(String mMomentType) {
		super.setMomentType(mMomentType);
		mContentValues.put("momenttype", mMomentType);
	}

	@Override
	public void setSendSuccess(boolean mSendSuccess) {
		super.setSendSuccess(mSendSuccess);
		mContentValues.put("sendsuccess", mSendSuccess);
	}

	/**
	 * Returns the same ContentValues instance this object keeps filling, so later setter calls
	 * show up in it.
	 */
	public ContentValues getSaveContentValues() {
		return mContentValues;
	}

	@Override
	protected void onUpdateDB() {
		if (mContentValues.size() > 0) {
			AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveMoments, this);
		}
	}

	public List<GComment> getComments(){
	    return mComments;
	}
	public void addComment(GComment xComment){
	    mComments.add(xComment);
	}
	public void removeComment(XComment xComment){
	    mComments.remove(xComment);
	}
	// returns the last comment with the given id
	public XComment getCommentById(int id){
	    XComment xComment = null;
	    // The loop does not stop at a match. getId() returns an Integer that is unboxed for the
	    // comparison, so a comment with a null id throws NullPointerException. The result is null
	    // when nothing matches.
	    for(int i = 0; i < mComments.size(); i++){
	        if(mComments.get(i).getId() == id){
	            xComment = mComments.get(i);
	        }
	    }
	    return xComment;
	}

	public void replaceComment(int index, GComment xm) {
		// Replaces in place; an index outside 0..size-1 throws IndexOutOfBoundsException.
		mComments.set(index, xm);
	}

	public void addCommentList(List<GComment> xCommentList){
	    mComments.addAll(xCommentList);
	}
	public int getPraiseCount(){
	    int count = 0;
	    for(XComment xc : mComments){
	        // Comment type 2 is counted as a praise.
	        if(xc.getCommentType() == 2){
	            count ++;
	        }
	    }
	    return count;
	}
	public int getCommentCount(){
	    // Everything that is not a praise counts as a comment. For example, 5 entries with 2 of
	    // type 2 give 3.
	    return mComments.size() - getPraiseCount();
	}

}
