/*
 * Holds one search hit as a plain mutable bean: each field is set and read only through its own
 * setter and getter, with no checks and no link between fields. The class fills in nothing itself,
 * so any field not set stays null and the message type stays 0.
 */
package com.garbenor.gocom.improtocol;

/**
 * A stored message found by a search, read from a message table row, with what is needed to show
 * it and to open the chat at it.
 */
public class MessageLocationItem {

	private String content;
	/**
	 * Kept as text, so this class does no date parsing or ordering of results.
	 */
	private String sendTime;
	/**
	 * The group id, or "msg" for a one-to-one chat.
	 */
	private String groupId;
	private String messageId;
	private String groupName;
	/**
	 * Stays 0 until set; this class gives no meaning to its values.
	 */
	private int messageType;
	/**
	 * Both extra strings are stored as given and never parsed here; either may be null.
	 */
	private String extString;
	private String extString2;
	private String vedioThumbUrl;
	private String mapAddress;
	private String emotionIcon;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getExtString() {
		return extString;
	}

	public void setExtString(String extString) {
		this.extString = extString;
	}

	public String getExtString2() {
		return extString2;
	}

	public void setExtString2(String extString2) {
		this.extString2 = extString2;
	}

	public String getVedioThumbUrl() {
		return vedioThumbUrl;
	}

	public void setVedioThumbUrl(String vedioThumbUrl) {
		this.vedioThumbUrl = vedioThumbUrl;
	}

	public String getMapAddress() {
		return mapAddress;
	}

	public void setMapAddress(String mapAddress) {
		this.mapAddress = mapAddress;
	}

	public String getEmotionIcon() {
		return emotionIcon;
	}

	public void setEmotionIcon(String emotionIcon) {
		this.emotionIcon = emotionIcon;
	}
}
