package com.garbenor.gocom.improtocol;

import java.io.Serializable;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

/**
 * A service account (服务号), read from an app element of a biz getapplist or search reply, or
 * filled from a getappinfo reply. Only subscribed="false" marks it as not subscribed.
 */
public class ServiceNumber extends IDObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mId;
	private String name;
	private String memo;
	private boolean subscribed;
	/**
	 * How the account may be subscribed to; "0" means the user cannot subscribe by himself.
	 */
	private String subscribemod;

	public ServiceNumber() {

	}

	public ServiceNumber(XmlPullParser parser) {
		AttributeHelper attris = new AttributeHelper(parser);
		mId = attris.getAttributeValue("id");
		name = attris.getAttributeValue("name");
		memo = attris.getAttributeValue("memo");
		subscribed = !"false".equals(attris.getAttributeValue("subscribed"));
		subscribemod = attris.getAttributeValue("subscribemod");
	}

	@Override
	public String getId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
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

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public String getSubscribemod() {
		return subscribemod;
	}

	public void setSubscribemod(String subscribemod) {
		this.subscribemod = subscribemod;
	}
}
