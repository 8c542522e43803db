package com.garbenor.gocom.improtocol;

import java.util.ArrayList;

/**
 * The older menu of a service account (menustrip), in the three languages; it holds
 * MainMeunMSG buttons, each with its ChildrenMenuMsg items. ServiceMenuMsg is the current one.
 */
public class MeunMsg extends GoComPacket {

	private ArrayList<MainMeunMSG> mainMeunMSGs = new ArrayList<MainMeunMSG>();

	/**
	 * Writes menustrip with its buttons nested in list order.
	 */
	@Override
	public String toXML() {
		StringBuilder buffer = new StringBuilder("<menustrip");
		buffer.append(mAttris.toAttributeXml()).append(">");
		for (MainMeunMSG msg : mainMeunMSGs) {
			buffer.append(msg.toXML());
		}
		buffer.append("</menustrip>");
		return buffer.toString();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<MainMeunMSG> getMainMeunMsgs() {
		return mainMeunMSGs;
	}

}
