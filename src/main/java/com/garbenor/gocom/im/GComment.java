/*
 * A comment record that copies each setter's value into a ContentValues keyed by column name,
 * which callers fetch with getSaveContentValues. Its Cursor constructor goes through the setters,
 * so a comment loaded from a row carries every column in those values. Getters return the fields
 * directly.
 */
package com.garbenor.gocom.im;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbenor.im.XComment;
import com.garbenor.utils.SystemUtils;

public class GComment extends XComment{

	/**
	 * Initialized at declaration, so it exists before the constructor body calls the setters that
	 * write into it.
	 */
	private ContentValues mContentValues = new ContentValues();

	public GComment(Cursor cursor) {
		setId(cursor.getInt(cursor.getColumnIndex("id")));
		setM_id(cursor.getInt(cursor.getColumnIndex("m_id")));
		setFrom_userid(cursor.getString(cursor.getColumnIndex("from_userid")));
		setTo_userid(cursor.getString(cursor.getColumnIndex("to_userid")));
		setFrom_username(cursor.getString(cursor.getColumnIndex("from_username")));
		setTo_username(cursor.getString(cursor.getColumnIndex("to_username")));
		setContent(cursor.getString(cursor.getColumnIndex("content")));
		setM_rContent(cursor.getString(cursor.getColumnIndex("r_content")));
		setTimestemp(cursor.getLong(cursor.getColumnIndex("timestemp")));
		// The readed and isfromself columns are turned into booleans by
		// SystemUtils.getCursorBoolean.
		setIsReaded(SystemUtils.getCursorBoolean(cursor,cursor.getColumnIndex("readed")));
		setIsfromself(SystemUtils.getCursorBoolean(cursor,cursor.getColumnIndex("isfromself")));
		setCommentType(cursor.getInt(cursor.getColumnIndex("comment_type")));
	}
	
	public GComment(Integer strId) {
		super(strId);
		// A comment built from an id starts with just the id column recorded.
		mContentValues.put("id", strId);
	}
	
	public ContentValues getSaveContentValues() {
		return mContentValues;
	}
	@Override
	public Integer getId() {
		return mId;
	}

	@Override
	public void setId(Integer mId) {
		this.mId = mId;
		mContentValues.put("id",mId);
	}
	
	/**
	 * State stays on the object and is never written to the ContentValues.
	 */
	public void setState(int state){
		mState = state;
	}
	
	public int getState(){
		return mState;
	}
	
	@Override
	public Integer getM_id() {
		return mM_id;
	}

	@Override
	public void setM_id(Integer mM_id) {
		this.mM_id = mM_id;
		mContentValues.put("m_id",mM_id);
	}

	@Override
	public String getFrom_userid() {
		return mFrom_userid;
	}

	@Override
	public void setFrom_userid(String mFrom_userid) {
		this.mFrom_userid = mFrom_userid;
		mContentValues.put("from_userid",mFrom_userid);
	}

	@Override
	public String getTo_userid() {
		return mTo_userid;
	}

	@Override
	public void setTo_userid(String mTo_userid) {
		this.mTo_userid = mTo_userid;
		mContentValues.put("to_userid",mTo_userid);
	}

	@Override
	public String getFrom_username() {
		return mFrom_username;
	}

	@Override
	public void setFrom_username(String mFrom_username) {
		this.mFrom_username = mFrom_username;
		mContentValues.put("from_username",mFrom_username);
	}

	@Override
	public String getTo_username() {
		return mTo_username;
	}

	@Override
	public void setTo_username(String mTo_username) {
		this.mTo_username = mTo_username;
		mContentValues.put("to_username",mTo_username);
	}

	@Override
	public String getContent() {
		return mContent;
	}

	@Override
	public void setContent(String mContent) {
		this.mContent = mContent;
		mContentValues.put("content",mContent);
	}
	@Override
	public void setM_rContent(String m_rContent) {
		this.m_rContent = m_rContent;
		mContentValues.put("r_content",m_rContent);
	}
	
	@Override
	public long getTimestemp() {
		return mTimestemp;
	}

	@Override
	public void setTimestemp(long mTimestemp) {
		this.mTimestemp = mTimestemp;
		mContentValues.put("timestemp",mTimestemp);
	}

	@Override
	public Boolean getIsReaded() {
		return mIsReaded;
	}

	@Override
	public void setIsReaded(Boolean mIsReaded) {
		this.mIsReaded = mIsReaded;
		mContentValues.put("readed",mIsReaded);
	}

	@Override
	public Boolean getIsfromself() {
		return mIsfromself;
	}

	@Override
	public void setIsfromself(Boolean mIsfromself) {
		this.mIsfromself = mIsfromself;
		mContentValues.put("isfromself",mIsfromself);
	}

	@Override
	public int getCommentType() {
		return mCommentType;
	}

	@Override
	public void setCommentType(int mCommentType) {
		this.mCommentType = mCommentType;
		mContentValues.put("comment_type", mCommentType);
	}
}
