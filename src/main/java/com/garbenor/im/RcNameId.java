package com.garbenor.im;

/**
 * A conversation found by a search: its id, name and recent-chat activity type.
 */
public class RcNameId {

	private String mId;
	private String mName;
	private int mType;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
}
