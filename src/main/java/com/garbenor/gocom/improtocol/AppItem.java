/*
 * Describes an app entry: id, name, memo, update time, web and Android values, download address
 * and a badge count. The entry is filled either by the parsing constructor, which copies element
 * attributes into fields and converts the badge text to an int, or through setters.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class AppItem extends IDObject implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the parsed attributes that the constructor copies into the fields.
	 */
	private final AttributeHelper mAttris = new AttributeHelper();
	private String mId;
	private String name;
	private String memo;
	private String updateTime;
	private String mWeb;
	private String mAndroid;
	private String adownload; //下载地址
	private int badge; //小红点标记

	
	public AppItem() {
		
	}
	
	/**
	 * A missing attribute leaves its field null. For example, badge "3" becomes 3, while an
	 * absent, empty or non-integer badge such as "abc" leaves it 0, and the parse failure is only
	 * printed.
	 */
	public AppItem(XmlPullParser parser) {
		mAttris.parserAttribute(parser);
		mId = mAttris.getAttributeValue("id");
		name = mAttris.getAttributeValue("name");
		memo = mAttris.getAttributeValue("memo");
		updateTime = mAttris.getAttributeValue("updatetime");
		mWeb = mAttris.getAttributeValue("web");
		mAndroid = mAttris.getAttributeValue("android");
		adownload = mAttris.getAttributeValue("adownload");
		String bg = mAttris.getAttributeValue("badge");
		if (!TextUtils.isEmpty(bg)) {
			try {
				badge = Integer.parseInt(bg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setId(String mId) {
		this.mId = mId;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
		
	}
	public String getMemo() {
		return memo;
	}
	
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	public String getmWeb() {
		return mWeb;
	}
	
	public void setmWeb(String mWeb) {
		this.mWeb = mWeb;
	}
	
	public String getmAndroid() {
		return mAndroid;
	}
	
	public void setmAndroid(String mAndroid) {
		this.mAndroid = mAndroid;
	}
	
	/**
	 * Stays 0 unless a badge was parsed or set.
	 */
	public int getBadge() {
		return badge;
	}
	
	public void setBadge(int badge) {
		this.badge = badge;
	}

	public String getAdownload() {
		return adownload;
	}

	public void setAdownload(String adownload) {
		this.adownload = adownload;
	}
}
