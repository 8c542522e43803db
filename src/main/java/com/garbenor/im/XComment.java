/*
 * Mutable bean for one comment record: a numeric id, an m_id, sender and recipient ids and names,
 * content, r_content text, timestamp, type, and read and from-self flags. Its fields match, one
 * for one, the columns that CommentBaseRunner.createTableSql(String) creates, except mState, which
 * has no column there. No checks are made: each setter stores its argument as given.
 */
package com.garbenor.im;

public class XComment {

	/**
	 * This is an Integer wrapper, so it stays null until the id constructor or setId assigns it,
	 * and getId can return null.
	 */
	protected Integer mId;
	protected Integer mM_id;
	protected String mFrom_userid;
	protected String mTo_userid;
	protected String mFrom_username;
	protected String mTo_username;
	protected String mContent;
	protected String m_rContent;
	protected long mTimestemp;
	protected int mCommentType;
	/**
	 * These Boolean wrappers are null until set, which is different from false. Unboxing them to
	 * boolean while null throws.
	 */
	protected Boolean mIsReaded;
	protected Boolean mIsfromself;
	/**
	 * Every instance starts with 1, and no method in this class reads or changes it.
	 */
	protected int mState = 1;


	public XComment() {
	}

	/**
	 * Only the id is set here; every other field keeps its default of null, 0 or 1.
	 */
	public XComment(Integer strId) {
		this.mId = strId;

	}

	public Integer getId() {
		return mId;
	}

	public void setId(Integer mId) {
		this.mId = mId;
	}

	public Integer getM_id() {
		return mM_id;
	}

	public void setM_id(Integer mM_id) {
		this.mM_id = mM_id;
	}


	public String getFrom_userid() {
		return mFrom_userid;
	}

	public void setFrom_userid(String mFrom_userid) {
		this.mFrom_userid = mFrom_userid;
	}

	public String getTo_userid() {
		return mTo_userid;
	}

	public void setTo_userid(String mTo_userid) {
		this.mTo_userid = mTo_userid;
	}

	public String getFrom_username() {
		return mFrom_username;
	}

	public void setFrom_username(String mFrom_username) {
		this.mFrom_username = mFrom_username;
	}

	public String getTo_username() {
		return mTo_username;
	}

	public void setTo_username(String mTo_username) {
		this.mTo_username = mTo_username;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String mContent) {
		this.mContent = mContent;
	}


	public String getM_rContent() {
		return m_rContent;
	}

	public void setM_rContent(String m_rContent) {
		this.m_rContent = m_rContent;
	}

	public long getTimestemp() {
		return mTimestemp;
	}

	public void setTimestemp(long mTimestemp) {
		this.mTimestemp = mTimestemp;
	}


	public Boolean getIsReaded() {
		return mIsReaded;
	}

	public void setIsReaded(Boolean mIsReaded) {
		this.mIsReaded = mIsReaded;
	}

	public Boolean getIsfromself() {
		return mIsfromself;
	}

	public void setIsfromself(Boolean mIsfromself) {
		this.mIsfromself = mIsfromself;
	}

	public int getCommentType() {
		return mCommentType;
	}

	public void setCommentType(int mCommentType) {
		this.mCommentType = mCommentType;
	}



}
