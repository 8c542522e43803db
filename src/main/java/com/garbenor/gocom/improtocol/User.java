/*
 * Describes a contact by a fixed id and name, plus mutable flags and counters for when the user
 * appears in search results or lists. The id and name are final and set only by the constructors,
 * and getId returns that id. The search flag and searchCount come only from the four-argument
 * constructor. Position, message id, total count, tag and view flags are set afterwards through
 * setters.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

public class User extends IDObject implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private final String mId;
	private final String mName;
	/**
	 * Stays false unless the three-argument constructor or setManager sets it.
	 */
	private boolean isManager = false;
	private boolean isFromSearch = false;
	private int searchCount = 0;
	private int position = 0;	//查詢後的位置
	private String searchMsgId;
	private int searchAllMsgCount;
	
	private boolean isOnlyOne;
	private String tag;
	private boolean isHideInfoView;
	private boolean isNoChange;

	public User(String id, String name) {
		mId = id;
		mName = name;
	}
	
	public User(String id, String name, boolean isMan) {
		mId = id;
		mName = name;
		isManager = isMan;
	}
	
	/**
	 * Only this constructor can mark the user as a search hit and record searchCount; no setter
	 * changes either value later.
	 */
	public User(String id, String name, boolean isfromSearch, int searchCount){
		mId = id;
		mName = name;
		isFromSearch = isfromSearch;
		this.searchCount = searchCount;
	}
	
	@Override
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
	
	public boolean isManager(){
		return isManager;
	}
	
	public boolean isFromSearch(){
		return isFromSearch;
	}
	
	public void setManager(boolean boo){
		isManager = boo;
	}

	public int getSearchCount() {
		return searchCount;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition(){
		return position;
	}

	public void setSearchMsgId(String searchMsgId) {
		this.searchMsgId = searchMsgId;
	}
	
	public String getSearchMsgId() {
		return searchMsgId;
	}
	
	public void setSearchAllMsgCount(int count) {
		searchAllMsgCount = count;
	}
	
	public int getSearchAllMsgCount() {
		return searchAllMsgCount;
	}
	
	public void setIsOnlyOne(boolean isOnlyOne) {
		this.isOnlyOne = isOnlyOne;
	}
	
	public boolean isOnlyOne() {
		return isOnlyOne;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setHideInfoView(boolean isHideInfoView) {
		this.isHideInfoView = isHideInfoView;
	}
	
	public boolean isHideInfoView() {
		return isHideInfoView;
	}

	public void setNoChange(boolean isNoChange) {
		this.isNoChange = isNoChange;
	}
	
	public boolean isNoChange() {
		return isNoChange;
	}

}
