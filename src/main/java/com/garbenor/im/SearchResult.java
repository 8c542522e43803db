/*
 * Holds the fields of one search hit and orders hits by time, newest first.
 */
package com.garbenor.im;

public class SearchResult implements Comparable<SearchResult>{
	
	private String mContent;
	private int mPosition;
	private long mTime;
	private int mCount;
	private int totalCount;
	
	private int allMsgCount;
	
	private int mType;
	private String userId;
	private String userName;
	
	private String msgId;
	
	public void setContent(String content) {
		mContent = content;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public void setTime(long time) {
		mTime = time;
	}
	
	public long getTime() {
		return mTime;
	}
	
	public void setCount(int count) {
		mCount = count;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public void setAllMsgCount(int msgCount) {
		this.allMsgCount = msgCount;
	}
	
	public int getAllMsgCount() {
		return allMsgCount;
	}
	
	public void setType(int type) {
		this.mType = type;
	}
	
	public int getType() {
		return mType;
	}

	public void setUserId(String id) {
		this.userId = id;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserName(String name) {
		this.userName = name;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setMsgId(String idOfServer) {
		this.msgId = idOfServer;
	}
	
	public String getMsgId() {
		return msgId;
	}
	
	public void setTotalCount(int count) {
		this.totalCount = count;
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	
	/**
	 * Collections.sort is stable, so hits with equal times compare as 0 and keep their earlier
	 * relative order.
	 */
	@Override
	public int compareTo(SearchResult another) {
		// s stays 0 when the comparison throws. For example, a null argument raises a
		// NullPointerException, which is caught here, and the pair is then treated as equal.
		int s = 0;
		try {
			// For example, this at 1000 and another at 3000 give a positive result, so this
			// sorts after another.
			long g = another.getTime() - getTime();
			String d = String.valueOf(g);
			// The times are compared directly, so any difference keeps its sign.
			s = another.getTime() > getTime() ? 1 : (another.getTime() < getTime() ? -1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
}
