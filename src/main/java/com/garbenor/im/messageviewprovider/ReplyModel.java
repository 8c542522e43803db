/*
 * Plain mutable holder for a reply: ids, sender id and name, time, two text fields, and optional
 * name, id and time of the original sender. The shorter constructor leaves oriName, oriId and
 * oriTime null. Neither constructor sets replyType or isShown, so they stay null and false until
 * their setters run. No value is checked; nulls are stored as given.
 */
package com.garbenor.im.messageviewprovider;

/**
 * @description:回复的实体
 */
public class ReplyModel {

	private String id;
	private String rootid;
	private String from;
	private String fromname;
	/**
	 * Kept as a String with no parsing or format check.
	 */
	private String datetime;
	private String replayContent;
	private String content;
	private String replyType;

	private String oriName;//原发送者的名字
	private String oriId;//原发送者的id
	private String oriTime;//原消息的时间

	/**
	 * Defaults to false, so the replied-to content starts hidden until setShown(true) is called.
	 */
	private boolean isShown;//是否显示被回复内容
	/**
	 * Use this form when the original message's sender details are unknown; getOriName, getOriId
	 * and getOriTime then return null.
	 */
	public ReplyModel(String id, String rootid, String from, String fromname,
			String datetime, String replayContent, String content) {
		super();
		this.id = id;
		this.rootid = rootid;
		this.from = from;
		this.fromname = fromname;
		this.datetime = datetime;
		this.replayContent = replayContent;
		this.content = content;
	}

	/**
	 * Same as the shorter constructor, plus the original sender's name, id and time, each stored
	 * unchanged.
	 */
	public ReplyModel(String id, String rootid, String from, String fromname,
					  String datetime, String replayContent, String content,String oriName,String oriId,String oriTime) {
		super();
		this.id = id;
		this.rootid = rootid;
		this.from = from;
		this.fromname = fromname;
		this.datetime = datetime;
		this.replayContent = replayContent;
		this.content = content;
		this.oriName = oriName;
		this.oriId = oriId;
		this.oriTime = oriTime;
	}


	public String getOriName() {
		return oriName;
	}

	public void setOriName(String oriName) {
		this.oriName = oriName;
	}

	public String getOriId() {
		return oriId;
	}

	public void setOriId(String oriId) {
		this.oriId = oriId;
	}

	public String getOriTime() {
		return oriTime;
	}

	public void setOriTime(String oriTime) {
		this.oriTime = oriTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRootid() {
		return rootid;
	}

	public void setRootid(String rootid) {
		this.rootid = rootid;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromname() {
		return fromname;
	}

	public void setFromname(String fromname) {
		this.fromname = fromname;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getReplayContent() {
		return replayContent;
	}

	public void setReplayContent(String replayContent) {
		this.replayContent = replayContent;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * replyType has no constructor parameter; this setter is the only way to give it a value.
	 */
	public void setReplyType(String replyType) {
		this.replyType = replyType;
	}

	public String getReplyType() {
		return replyType;
	}

	public void setShown(boolean shown) {
		isShown = shown;
	}

	public boolean isShown() {
		return isShown;
	}

	/**
	 * Lists every field except replyType and isShown, each quoted; a null field prints as the text
	 * null, so a null id shows id='null'.
	 */
	@Override
	public String toString() {
		return "ReplyModel{" +
				"id='" + id + '\'' +
				", rootid='" + rootid + '\'' +
				", from='" + from + '\'' +
				", fromname='" + fromname + '\'' +
				", datetime='" + datetime + '\'' +
				", replayContent='" + replayContent + '\'' +
				", content='" + content + '\'' +
				", oriName='" + oriName + '\'' +
				", oriId='" + oriId + '\'' +
				", oriTime='" + oriTime + '\'' +
				'}';
	}
}
