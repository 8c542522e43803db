/*
 * Holds one file search hit as immutable values for name, type, size, sender id and time. All five
 * are fixed by the constructor.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

public class SearchFile  extends IDObject implements Serializable {


	private static final long serialVersionUID = 1L;

	private final String mName;

	private final int mType;

	private final String mSender;

	private final String mTime;

	private final long mSize;

	/**
	 * Arguments come in the order name, type, size, sender id, time, so the long size sits before
	 * the two trailing strings.
	 */
	public SearchFile(String filename,int type,long size,String senderid,String time){

		this.mName  = filename;
		this.mType  = type;
		this.mSize  = size;
		this.mSender= senderid;
		this.mTime  = time;
	}

	@Override
	public String getId() {
		return null;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getType() {
		return mType;
	}

	public long getSize() {
		return mSize;
	}

}
