/*
 * Represents a chat group, built either from an id and name or from a parsed attribute set whose
 * values are copied into fields. A few getters still read that attribute set at call time. The
 * attribute constructor falls back across several attribute names for the id and the group type,
 * and it rejects a group with no id. List and search display state is held alongside and changes
 * only through setters or the search constructor. Groups sort by name, then id.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import com.garbenor.utils.StringUitls;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;

public class Group extends IDObject implements Serializable,Comparable<Group>{
	
	private static final long serialVersionUID = -5132297098071157915L;
	private final String mId;
	/**
	 * Null for groups built from an id and name, which affects getMemo, getOnlineCount and
	 * getTotalCount.
	 */
	public final AttributeHelper mAttris;
	
	private String mCatalog;
	private String mName;
	private String mAdminId;
	private String mAdminName;
	private boolean mCanExit;
	private String mType;
	private String mMyrole;
	private String mDomain;
	private String mCount;
	private String mGrptype;
	private String userCount;
	private String open;
	private String updatetime;
	
	private boolean isFromSearch = false;
	private int searchCount = 0;

	private int position;
	private String searchMsgId;
	private int searchAllMsgCount;
	private boolean isOnlyOne;
	private boolean isHideInfoView;
	
	private boolean isShowSize;
	private String mDescription;
	private String usersstamp;
	
	public Group(String id,String name){
		
		mAttris = null;
		mId = id;
		mName = name;
	}
	
	public Group(String id,String name,boolean isSearch,int count){
		
		mAttris = null;
		mId = id;
		mName = name;
		isFromSearch = isSearch;
		searchCount = count;
	}
	
	/**
	 * Id lookup order is gid, then id, then guid, and the first non-empty value wins; e.g. an
	 * empty gid and id="g7" give g7. If all three are empty or missing, the constructor throws.
	 */
	public Group(AttributeHelper attris){
		mAttris = attris;
		String id = attris.getAttributeValue("gid");
		if(TextUtils.isEmpty(id)){
			id = attris.getAttributeValue("id");
		}
		if(TextUtils.isEmpty(id)){
			id = attris.getAttributeValue("guid");
		}
		mId = id;
		if(TextUtils.isEmpty(mId)){
			throw new IllegalArgumentException("Group Id can't be null");
		}
		
		mName = StringUitls.reverseEscapeStr(attris.getAttributeValue("name"));
		mAdminId = attris.getAttributeValue("cd");
		mAdminName = attris.getAttributeValue("cf");
		// True only for the exact value 1; 0, true or a missing attribute all give false.
		mCanExit = "1".equals(attris.getAttributeValue("isexit"));
		mType = attris.getAttributeValue("type");
		mMyrole = attris.getAttributeValue("myrole");
		mDomain = attris.getAttributeValue("domain");
		mCount = attris.getAttributeValue("count");
		mCatalog = attris.getAttributeValue("catalog");
		mDescription = attris.getAttributeValue("description");
		mGrptype = attris.getAttributeValue("grouptype");
		// Group type falls back from grouptype to grptype to type, so a tag with only type="2"
		// sets both mType and mGrptype to 2.
		if(TextUtils.isEmpty(mGrptype)){
			mGrptype = attris.getAttributeValue("grptype");
		}
		if(TextUtils.isEmpty(mGrptype)){
			mGrptype = attris.getAttributeValue("type");
		}
		open = attris.getAttributeValue("open");
		updatetime = attris.getAttributeValue("updatetime");
		usersstamp = attris.getAttributeValue("usersstamp");
		userCount = attris.getAttributeValue("usercount");
	}

	@Override
	public String getId() {
		
		return mId;
	}
	
	public String getName(){
		
		return mName;
	}
	
	public String getAdminId(){
		
		return mAdminId;
	}
	
	public String getAdminName(){
		
		return mAdminName;
	}
	
	public boolean isCanExit(){
		
		return mCanExit;
	}
	
	/**
	 * Exact, case-sensitive match on the myrole attribute.
	 */
	public boolean isManager(){
		
		return "manager".equals(mMyrole);
	}
	
	public String getMemo(){
		
		if(mAttris==null){
			return null;
		}
		return mAttris.getAttributeValue("memo");
	}
	
	public String getGrpType(){
		return mGrptype;
	}
	
	public void setPosition(int position){
		this.position = position;
	}
	
	public void setIsOpen(String open){
		this.open = open;
	}
	
	public int getPosition(){
		return position;
	}
	
	public String getOpen(){
		return open;
	}
	
	public boolean isFromSearch(){
		return isFromSearch;
	}
	
	public int getSearchCount(){
		return searchCount;
	}
	
	public String getUpdatetime() {
		return updatetime;
	}
	
	public String getUsersstamp() {
		return usersstamp;
	}
	
	public AttributeHelper getAttris(){
		return mAttris;
	}
	
	/**
	 * Returns 0 when the value is missing or not an integer. It also returns 0 when mAttris is
	 * null, since the resulting NullPointerException is caught too.
	 */
	public int getOnlineCount(){
		
		int num = 0;
		try{
			num = Integer.parseInt(mAttris.getAttributeValue("onlinecount"));
		}catch(Exception e){}
		return num;
	}
	
	public String getUserCount(){
		return userCount;
	}
	
	/**
	 * Parses count from the attribute set at call time, whereas getGroupCount returns the raw
	 * string copied into mCount at construction.
	 */
	public int getTotalCount(){
		int num = 0;
		try{
			num = Integer.parseInt(mAttris.getAttributeValue("count"));
		}catch(Exception e){}
		return num;
	}
	
	public void setSearchMsgId(String id){
		this.searchMsgId = id;
	}
	
	public String getSearchMsgId(){
		return searchMsgId;
	}
	
	public void setSearchAllMsgCount(int count){
		this.searchAllMsgCount = count;
	}
	
	public int getSearchAllMsgCount(){
		return this.searchAllMsgCount;
	}
	
	public void setIsOnlyOne(boolean is){
		this.isOnlyOne = is;
	}
	
	public boolean isOnlyOne(){
		return isOnlyOne;
	}
	
	public void setHideInfoView(boolean is){
		this.isHideInfoView = is;
	}
	
	public boolean isHideInfoView(){
		return isHideInfoView;
	}
	
	public void setShowSize(boolean is){
		this.isShowSize = is;
	}
	
	public boolean isShowSize(){
		return isShowSize;
	}
	
	public String getGroupCount(){
		return this.mCount;
	}

	/**
	 * Orders by name and breaks ties by id, e.g. two groups named Team with ids g2 and g1 sort g1
	 * first; both names must be non-null.
	 */
	@Override
	public int compareTo(Group another) {
		int ret = getName().compareTo(another.getName());
		if(ret==0){
			ret = getId().compareTo(another.getId());
		}
		return ret;
	}
}
