/*
 * Holds one channel search hit. The id, name and result count are fixed at construction. A list
 * position, a single-result flag, a total message count and a message id can be set afterwards.
 * The getters return exactly what was stored, and `getId` gives the channel id passed to the
 * constructor.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

public class SearchChannel extends IDObject implements Serializable {


	private static final long serialVersionUID = 1L;

	private final String mId;

	private final String mName;

	/**
	 * The constructor always overwrites this with the count argument.
	 */
	private int searchCount = 0;

	/**
	 * Stays 0 until `setPosition` is called.
	 */
	private int position = 0;
	
	private boolean isOnlyOne;
	
	/**
	 * Stays 0 until `setSearchAllMsgCount` is called; the setter stores its argument unchanged.
	 */
	private int searchAllMsgCount;

	/**
	 * Stays null until `setSearchMsgId` is called.
	 */
	private String searchMsgId;

	/**
	 * 频道搜索结果条目
	 * @param sId     频道Id
	 * @param name    频道对话名称
	 * @param isFs    是否富搜库
	 * @param count   搜索结果
	 */
	public SearchChannel(String sId, String name, boolean isFs, int count){

		this.mId         = sId;
		this.mName       = name;
		this.searchCount = count;

	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setPosition(int pos){
		this.position = pos;
	}

	public int getPosition() {
		return position;
	}
	
	public int getSearchCount() {
		return searchCount;
	}
	
	public void setIsOnlyOne(boolean ioo){		
		isOnlyOne = ioo;
	}
		
	public boolean isOnlyOne(){
		return isOnlyOne;
	}
	
	public void setSearchAllMsgCount(int searchAllChatCount) {
		searchAllMsgCount = searchAllChatCount;		
	}
	
	public int getSearchAllMsgCount() {
		return searchAllMsgCount;		
	}
	
	public void setSearchMsgId(String msgId) {
		searchMsgId = msgId;		
	}
	
	public String getSearchMsgId() {
		return searchMsgId;		
	}
}
