/*
 * Holds one entry of a composite message: its type, title, image address, web, Android and iOS
 * links, and body. It can also carry nested child entries and the id and sender of the message it
 * belongs to. An entry is built either in code through the seven-argument constructor or from an
 * XML element through the parser constructor. addMsgInfo then attaches the owning message details
 * afterwards.
 */
package com.garbenor.im;

import android.text.TextUtils;

import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.improtocol.GoComConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class CompositeMsgItem implements Serializable {

	private static final long serialVersionUID = -3610629214855211511L;
	
	/**
	 * Filled only by the parser constructor; it is public so callers can read attributes of the
	 * element that are not copied into fields.
	 */
	public final AttributeHelper mAttris = new AttributeHelper();

	private List<CompositeMsgItem> compositeMsgItems;
	private String type;
	/**
	 * These empty-string defaults hold only for the no-argument constructor; the seven-argument
	 * one overwrites title and the links with whatever is passed, including null.
	 */
	private String title="";
	private String imageurl="";
	private String url="";
	private String androidUrl="";
	private String iosUrl="";
	private String body;
	
	private String msgId;
	private String msgUserName;
	private String msgUserId;
	private GoComConnection mConnection;
	
	public CompositeMsgItem() {}

	public CompositeMsgItem(String type,String title,String imgUrl,String url,String androidurl,String body,String iosurl){
		this.type=type;
		this.title=title;
		if(!TextUtils.isEmpty(imgUrl)){
			if(imgUrl.contains("/")){
				this.imageurl=imgUrl;
			}else{
				this.imageurl=GCApplication.getUrlPrefix() + "custompics/" + imgUrl;
			}
		}
		this.androidUrl=androidurl;
		this.url=url;
		this.body=body;
		this.iosUrl=iosurl;
	}
	
	/**
	 * Reads the attributes of the element the parser is currently on and uses its tag name as the
	 * type. Unlike the other constructor, it keeps imageurl exactly as the attribute gives it,
	 * with no prefix added.
	 */
	public CompositeMsgItem(XmlPullParser parser){
		mAttris.parserAttribute(parser);
		type=parser.getName();
		title=mAttris.getAttributeValue("title");
		imageurl=mAttris.getAttributeValue("imageurl");
		url=mAttris.getAttributeValue("url");
		body=mAttris.getAttributeValue("body");
		androidUrl=mAttris.getAttributeValue("android");
		iosUrl=mAttris.getAttributeValue("ios");
	}
	
	/**
	 * Sets the owning message id, sender name and sender id together; userId is stored in
	 * msgUserId.
	 */
	public void addMsgInfo(String msgId,String msgUserName,String userId){
		this.msgId=msgId;
		this.msgUserName=msgUserName;
		this.msgUserId=userId;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImageurl() {
		return imageurl;
	}
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getAndroidUrl() {
		return androidUrl;
	}
	public String getIosUrl() {
		return iosUrl;
	}

	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Creates the list lazily, so this never returns null; after setCompositeMsgItems(null), the
	 * next call starts a fresh empty list.
	 */
	public List<CompositeMsgItem> getCompositeMsgItems() {
		if(compositeMsgItems==null){
			compositeMsgItems=new ArrayList<CompositeMsgItem>();
		}
		return compositeMsgItems;
	}

	public void setCompositeMsgItems(List<CompositeMsgItem> compositeMsgItems) {
		this.compositeMsgItems = compositeMsgItems;
	}
	
	public void addCompositeMsgItem(CompositeMsgItem compositeMsgItem) {
		getCompositeMsgItems().add(compositeMsgItem);
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgUserName() {
		return msgUserName;
	}

	public void setMsgUserName(String msgUserName) {
		this.msgUserName = msgUserName;
	}

	public String getMsgUserId() {
		return msgUserId;
	}

	public void setMsgUserId(String msgUserId) {
		this.msgUserId = msgUserId;
	}
}
