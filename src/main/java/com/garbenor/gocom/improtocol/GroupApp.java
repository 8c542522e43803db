/*
 * Describes an app entry attached to a group. The parser constructor fills the string fields and
 * the open flag from an element's attributes. The other constructors set localtionType, the name
 * and optionally the id, type and key, leaving the remaining fields null. Setters adjust each
 * field afterwards, and none of them touch mAttris.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class GroupApp extends IDObject implements Serializable{
	
	public static final int PHOTO = 1;
	public static final int VIDEO = 2;
	public static final int FILE = 3;
	public static final int WISH = 4;
	public static final int NOTIFY = 5;
	public static final int EXERCISE = 6;
	public static final int POST = 7;
	public static final int ADD = 8;
	public static final int AUDIO = 9;
	public static final int VIDEO_FREQUENCY = 10;
	public static final int LOCATION_SHARE = 11;
	public static final int WEBRTC_AUDIO = 12;
	public static final int WEBRTC_VIDEO = 13;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Always created, so it is empty rather than null for objects not built from a parser.
	 */
	private final AttributeHelper mAttris = new AttributeHelper();
	private String mId;
	private String mName;
	private String updatetime;
	private String memo;
	private String ifInstalled;
	private String type;
	private String key;
	private int localtionType;
	private boolean isOpen;
	
	public GroupApp(){
		
	}

	public GroupApp(int localtionType,String name){
		
		this.localtionType = localtionType;
		mName = name;
	}
	
	public GroupApp(int localtionType,String name,String id){
		
		this.localtionType = localtionType;
		mName = name;
		mId = id;
	}

    public GroupApp(String id, int localtionType, String name, String type,String key) {
    	mId = id;
    	this.localtionType = localtionType;
    	mName = name;
    	this.type = type;
    	this.key = key;
    }

    /**
     * Reads the current start tag's attributes; localtionType is not taken from XML and stays 0.
     */
    public GroupApp(XmlPullParser parser){
		
		mAttris.parserAttribute(parser);
		mId = mAttris.getAttributeValue("id");
		mName = mAttris.getAttributeValue("name");
		memo = mAttris.getAttributeValue("memo");
		ifInstalled = mAttris.getAttributeValue("installed");
		updatetime = mAttris.getAttributeValue("updatetime");
		type = mAttris.getAttributeValue("type");
		key = mAttris.getAttributeValue("key");
		// isopen changes the flag only for 0 or 1; any other value or a missing attribute leaves
		// it at its default of false.
		String io = mAttris.getAttributeValue("isopen");
		if("0".equals(io)){
			isOpen = false;
		}else if("1".equals(io)){
			isOpen = true;
		}
	}
    
    public boolean isOpen(){
    	return isOpen;
    }

    public void setOpen(boolean is){
    	isOpen = is;
    }

	@Override
	public String getId() {
		
		return mId;
	}
	
	/**
	 * Returns the raw installed attribute string rather than a boolean.
	 */
	public String ifInstallEd(){
		
		return ifInstalled;
	}
	
	public String getName(){
		
		return mName;
	}
	
	public String getMemo(){
		
		return memo;
	}
	
	public String getUpdatetime(){
		
		return updatetime;
	}
	
	public void setmId(String mId) {
		this.mId = mId;
	}
	
	public void setName(String name){
		
		mName = name;
	}
	
	public void setMemo(String memo){
		
		this.memo = memo;
	}
	
	public void setIfInstalled(String ifInstalled){
		
		this.ifInstalled = ifInstalled;
	}
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getKey(){
		return key;
	}
	
	public void setKey(String key){
		this.key = key;
	}
	
	public int getLocaltionType(){
		
		return localtionType;
	}
	
	public void setLocaltionType(int type){
		
		localtionType = type;
	}
}
