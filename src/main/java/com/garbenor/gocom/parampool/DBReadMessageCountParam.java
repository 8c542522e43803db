/*
 * Passes a source type, an id and a name to a message-count query; mReturnCount holds the count
 * written back and is 0 until set.
 */
package com.garbenor.gocom.parampool;

public class DBReadMessageCountParam {
	public final int mFromType;
	public final String mId;
	public String mName;

	public int mReturnCount;

	public DBReadMessageCountParam(int nFromType, String strId, String strName)	{
		mFromType = nFromType;
		mId = strId;
		mName = strName;
	}
}
