/*
 * Groups the id and source type for a message read, with count and position fields set by the
 * caller and mMessages to receive the loaded XMessage list.
 */
package com.garbenor.gocom.parampool;

import com.garbenor.im.XMessage;

import java.util.List;

public class DBReadMessageParam {
	public String mId;
	public int mFromType;
	public int mReadCount;
	public int mReadPosition;
	public List<XMessage> mMessages;
	
	public DBReadMessageParam(String id, int fromType)	{
		this.mId = id;
		this.mFromType = fromType;
	}
}
