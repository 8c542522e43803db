/*
 * Models one whitelist validation request from a user, with its sender and recipient names,
 * reason, done flag, time and unread count. It can be built from a database cursor row, from a
 * Whitelist protocol object's attributes, or from explicit values; the last two give it a fresh
 * random UUID as its id. Two requests count as equal when their user ids match, whatever their
 * ids.
 */
package com.garbenor.gocom.im;

import android.database.Cursor;

import com.garbenor.gocom.improtocol.Whitelist;

import java.io.Serializable;
import java.util.UUID;

public class WhitelistValidate implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private final String mId;		
	private int mLocalAvatar;
	private String mFromName;		//用户昵称
	private String mToName;
	private int mUnreadMessageCount;
	private int mIsDone = 0;
	private String mReason;
	private final String mUserId;
	private long mTime;
	private int mActivityType;
	
	/**
	 * Reads the id, userid, name, reason, havedone and datetime columns of the current row;
	 * mToName stays null and the unread count stays 0.
	 */
	public WhitelistValidate(Cursor cursor) {
		mId = cursor.getString(cursor.getColumnIndex("id"));
		mUserId = cursor.getString(cursor.getColumnIndex("userid"));
		mFromName = cursor.getString(cursor.getColumnIndex("name"));
		mReason = cursor.getString(cursor.getColumnIndex("reason"));
		mIsDone = cursor.getInt(cursor.getColumnIndex("havedone"));
		mTime = cursor.getInt(cursor.getColumnIndex("datetime"));
	}

	public WhitelistValidate(Whitelist buddy) {
		this.mId = UUID.randomUUID().toString();
		mUserId = buddy.mAttris.getAttributeValue("userid");
		mFromName = buddy.mAttris.getAttributeValue("fromname");
		mToName = buddy.mAttris.getAttributeValue("toname");
		mReason = buddy.mAttris.getAttributeValue("reason");
		
	}
	
	public WhitelistValidate(String UserId,String fromName,String toName,String Reason) {
		this.mId = UUID.randomUUID().toString();
		mUserId = UserId;
		mFromName = fromName;
		mToName = toName;
		mReason = Reason;
	}
	
	/**
	 * Compares by user id only, in line with hashCode; mUserId must be non-null or both methods
	 * throw NullPointerException.
	 */
	public boolean equals(Object o){
		if(this==o){
			return true;
		}
		if(o==null||(!(o instanceof WhitelistValidate))){
			return false;
		}
		return getUserId().equals(((WhitelistValidate)o).getUserId());
	}
	
	public int hashCode() {
		return mUserId.hashCode();
	}
	
	public String getUserId(){
		return mUserId;
	}
		
	public String getId() {
		return mId;
	}
	

	/**
	 * A null name comes back as an empty string.
	 */
	public String getFromName(){
		return mFromName == null ? "" : mFromName; 
	}
		
	public int getUnreadMessageCount(){
		return mUnreadMessageCount;
	}
	
	public String getReason() {
		return mReason;
	}
	
	/**
	 * Any nonzero value counts as a local avatar.
	 */
	public boolean isLocalAvatar(){
		return mLocalAvatar != 0;
	}
	
	public int getLocalAvatar(){
		return mLocalAvatar;
	}
	
	public int getIsDone(){
		return mIsDone;
	}
	
	public long getTime(){
		return mTime;
	}
	
	public int getActivityType(){
		return mActivityType;
	}
	public void setFromName(String strName){
		mFromName = strName;
	}
	
	public void setUnreadMessageCount(int nCount){
		mUnreadMessageCount = nCount;
	}
	   
	void addUnreadMessageCount(){
		++mUnreadMessageCount;
	}
	
	public void setContent(String reason) {
		mReason = reason;
	}
	
	/**
	 * The done flag is 0 until this sets it to 1; nothing here resets it.
	 */
	public void setDone(){
		mIsDone = 1;
	}
	
	public void setLocalAvatar(int localAvatar){
		mLocalAvatar = localAvatar;
	}
	
	public void setTime(long time){
		mTime = time;
	}
	
	public void setActivityType(int type){
		mActivityType = type;
	}

	public String getmToName() {
		return mToName;
	}

	public void setmToName(String mToName) {
		this.mToName = mToName;
	}

 
}
