package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AttributeHelper;

/**
 * Base of every packet of the protocol: an element whose attributes live in mAttris. Replies
 * report success in their result attribute ("ok" or "no", with a reason when "no").
 */
public abstract class GoComPacket extends Packet {

	public AttributeHelper mAttris = new AttributeHelper();

	public boolean isResultAttrOk() {
		return "ok".equals(mAttris.getAttributeValue("result"));
	}

	public boolean isResultAttrNo() {
		return "no".equals(mAttris.getAttributeValue("result"));
	}

	/**
	 * 添加设备属性: the kind of device and the platform of this client.
	 */
	public void addDeviceAttribute() {
		mAttris.addAttribute("device", "mobile");
		mAttris.addAttribute("devicetype", "android");
	}

	@Override
	public abstract String toXML();
}
