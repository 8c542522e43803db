/*
 * Describes an app extension. The parsing constructor fills seven fields from an element's
 * attributes, and the other fields (group, message type, file, content, length, video thumbnail)
 * are set only through setters. compareTo orders extensions by integer weight, largest first, and
 * puts missing or non-numeric weights last.
 */
package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class AppExt extends IDObject implements Serializable,Comparable<AppExt> {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the parsed attributes from which the constructor copies each field.
	 */
	private final AttributeHelper mAttris = new AttributeHelper();
	private String extId;
	private String extName;
	private String supportType; //判断此扩展是web页面还是原生页面
	private String appId;
	private String updatetime;
	private String appName;
	private String weight;
	private String groupId;
	private String msgType;//标识图文类型
	private String fileName;
	private String fileUrl;
	private String content;
	private String length;
	private String videoThumb;
	public AppExt() {
		
	}
	
	/**
	 * Reads the attributes of the parser's current start tag; every field not listed here stays
	 * null.
	 */
	public AppExt(XmlPullParser parser) {
		mAttris.parserAttribute(parser);
		extId = mAttris.getAttributeValue("extid");
		extName = mAttris.getAttributeValue("extname");
		supportType = mAttris.getAttributeValue("supporttype");
		appId = mAttris.getAttributeValue("appid");
		updatetime = mAttris.getAttributeValue("updatetime");
		appName = mAttris.getAttributeValue("appname");
		weight = mAttris.getAttributeValue("weight");
	}
	
	@Override
	public String getId() {
		// Returns null whatever extId holds.
		return null;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getextName() {
		return extName;
	}
	
	public String getsupportType() {
		return supportType;
	}
	
	public String getUpdatetime() {
		return updatetime;
	}

	public void setExtId(String mId) {
		this.extId = mId;
	}

	public String getExtId() {
		return extId;
	}

	public void setExtName(String name) {
		this.extName = name;
	}
	public void setSupportType(String type) {
		this.supportType = type;
	}
	
	public void setAppId(String id) {
		this.appId = id;
	}

	public String getappName() {
		return appName;
	}
	
	public void setAppName(String name ) {
		this.appName = name;
	}
	
	public void setGroupId(String grpId) {
		this.groupId = grpId;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public void setMsgType(String msgType)
	{
		this.msgType = msgType;
	}
	
	public String getMsgType() {
		return this.msgType;
	}
	
	public void setFileName(String name) {
		this.fileName = name;
	}
	public String getFileName() {
		return this.fileName;
	}
	public void setFileUrl(String url) {
		this.fileUrl = url;
	}
	public String getFileUrl() {
		return this.fileUrl;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContent() {
		return content;
	}

	public void setLength(String length) {
		this.length = length;
	}
	
	public String getLength() {
		return length;
	}

	public void setVideoThumb(String thumb) {
		this.videoThumb = thumb;
	}
	
	public String getVideoThumb() {
		return this.videoThumb;
	}
	
	public String getWeight(){
		return weight;
	}

	/**
	 * Example: weights 5 against 3 give -1, so 5 sorts first, and 3 against 5 gives 1. Equal
	 * weights give 0. An empty or "x" weight against "2" gives 1, so it sorts after, and two
	 * unparseable weights give 0.
	 */
	@Override
	public int compareTo(AppExt another) {
		int ret = 0;
		Integer mine = parseWeight(getWeight());
		Integer theirs = parseWeight(another.getWeight());
		if (mine != null && theirs != null) {
			if (mine < theirs) {
				ret = 1;
			}else if(!mine.equals(theirs)){
				ret = -1;
			}
		} else if (mine != null) {
			ret = -1;
		} else if (theirs != null) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Returns null for null, empty or non-integer text such as "3.5" or "12a", so compareTo treats
	 * them alike as having no weight.
	 */
	private static Integer parseWeight(String w) {
		if (TextUtils.isEmpty(w)) {
			return null;
		}
		try {
			return Integer.valueOf(w);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
