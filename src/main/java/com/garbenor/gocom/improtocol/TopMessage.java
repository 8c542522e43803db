/*
 * Holds one pinned entry, either a photo-wall item or a topic-group message, built from
 * constructor arguments, from setters, or from the attributes of a parsed XML element. The parser
 * constructor reads only stateid, from, fromname and toptime. msgData, msgId, groupName and
 * msgDataName stay null until their setters run. getId turns stateId into text, so this object's
 * IDObject identity is the numeric state id.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class TopMessage extends IDObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int stateId;//1、PhotoWall所存的信息id  2、主題群id
	private String from;//PhotoWall或者Topic群主id
	private String fromName;
	private String topTime;//置頂時間
	private String msgData;//1、如果是PhotoWall,所存的就是url 2、如果是Topic,存的就是群的message id
	private String msgId;
	private String groupName;
	/**
	 * Filled only by the parser constructor; objects made by the other constructors keep an empty
	 * helper.
	 */
	final AttributeHelper mAttris = new AttributeHelper();//如果存的是topic群，则from和msgData确定一个唯一的消息
	private String msgDataName;
	
	public TopMessage() {
	}
	
	public TopMessage(int stateId, String from, String fromName, String topTime, String msgData) {
		super();
		this.stateId = stateId;
		this.from = from;
		this.fromName = fromName;
		this.topTime = topTime;
		this.msgData = msgData;
	}
	
	public TopMessage(XmlPullParser parser) {
		// Attributes must be loaded into the helper before any getAttributeValue lookup below can
		// find them.
		mAttris.parserAttribute(parser);
		
		String sStateId = mAttris.getAttributeValue("stateid");
		// If stateid cannot be parsed as an integer, the exception is printed and stateId keeps
		// its default of 0, so getId then returns "0".
		try{
			this.stateId = Integer.parseInt(sStateId);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		this.from = mAttris.getAttributeValue("from");
		this.fromName = mAttris.getAttributeValue("fromname");
		this.topTime = mAttris.getAttributeValue("toptime");
	}

	public int getStateId() {                           
		return stateId;
	}

	public void setStateId(int stateId) {
		this.stateId = stateId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getTopTime() {
		return topTime;
	}

	public void setTopTime(String topTime) {
		this.topTime = topTime;
	}

	public String getMsgData() {
		return msgData;
	}

	public void setMsgData(String msgData) {
		this.msgData = msgData;
	}

	@Override
	public String getId() {
		// For example, stateId 42 gives the id "42".
		return String.valueOf(stateId);
	}
	
	public void setMsgIdOfServer(String msgId){
		this.msgId = msgId;
	}
	
	public String getMsgIdOfServer(){
		return msgId;
	}
	
	public void setGroupName(String groupName){
		this.groupName = groupName;
	}
	
	public String getGroupName(){
		return groupName;
	}
	
	public void setMsgDataFrom(String name){
		this.msgDataName = name;
	}
	
	public String getMsgDataFrom(){
		return msgDataName;
	}
}
