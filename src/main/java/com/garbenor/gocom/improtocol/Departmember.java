/*
 * Describes one directory entry, a user or a department. It is created from a parsed tag, from
 * explicit values, or as a placeholder choice item. The final id, user and approval fields are
 * fixed at construction, while three boolean flags can be toggled later. The memo is looked up in
 * the parsed attributes on each call.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class Departmember extends IDObject implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * getMemo reads from this, and only the parser constructor fills it.
	 */
	final AttributeHelper mAttris = new AttributeHelper();
	private final String mId;

	private boolean mIsZeroOfType;//0人通讯录

	private boolean isAllChoose;//所有人选项

	private boolean mChooseTypeItem;
	
	private String mDomain;
	
	private String mName;

	private final boolean mIsUser;

	private final boolean mIsNeedApprove;
	
	private String mUserCount;
	
	private String mDuty;

	public Departmember(String id, String name, String domain, boolean isUser, boolean isNeedApprove, String userCount) {
		super();
		this.mId = id;
		this.mDomain = domain;
		this.mName = name;
		this.mIsUser = isUser;
		this.mIsNeedApprove = isNeedApprove;
		this.mUserCount = userCount;
	}

	/**
	 * The parser must be on the entry's start tag: attributes and the tag name are read from the
	 * current event, and a tag named u marks a user.
	 */
	Departmember(final XmlPullParser parser){
		mAttris.parserAttribute(parser);
		mId = mAttris.getAttributeValue("id");
		mIsUser = "u".equals(parser.getName());
		mDomain = mAttris.getAttributeValue("domain");
		mName = mAttris.getAttributeValue("name");
		mDuty = mAttris.getAttributeValue("duty");
		mUserCount = mAttris.getAttributeValue("usercount");
		// Only the exact string true sets the flag; a missing value or one such as TRUE leaves it
		// false.
		mIsNeedApprove = "true".equals(mAttris.getAttributeValue("needapprove"));
	}

	/**
	 * Placeholder item: id and domain are empty, and name, duty and user count stay null.
	 */
	public Departmember(boolean isTypeItem) {
		super();
		mId = "";
		mDomain = "";
		mIsUser = false;
		mIsNeedApprove = false;
		mChooseTypeItem = isTypeItem;
		isAllChoose = false;
	}
	
	public boolean ismIsZeroOfType() {
		return mIsZeroOfType;
	}

	public void setmIsZeroOfType(boolean mIsZeroOfType) {
		this.mIsZeroOfType = mIsZeroOfType;
	}

	public boolean isAllChoose() {
		return isAllChoose;
	}


	public void setAllChoose(boolean allChoose) {
		isAllChoose = allChoose;
	}

	public boolean ismChooseTypeItem() {
		return mChooseTypeItem;
	}

	public void setmChooseTypeItem(boolean mChooseTypeItem) {
		this.mChooseTypeItem = mChooseTypeItem;
	}

	@Override
	public String getId() {
		return mId;
	}

    public String getName() {
        return mName;
    }
    
    public String getUserCount() {
    	return mUserCount;
    }
    
    public String getDuty() {
    	return mDuty;
    }

	public String getMemo() {
		return mAttris.getAttributeValue("memo");
	}

    public String getDomain() {
        return mDomain;
    }
    
    public boolean isNeedApprove(){
    	return mIsNeedApprove;
    }
    
    public boolean isUser(){
    	return mIsUser;
    }
}
