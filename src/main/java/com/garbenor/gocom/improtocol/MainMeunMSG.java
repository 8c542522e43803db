package com.garbenor.gocom.improtocol;

import java.util.ArrayList;

/**
 * One main button of the older service menu, holding its child items.
 */
public class MainMeunMSG extends GoComPacket {

	private ArrayList<ChildrenMenuMsg> childrenMeunMsgs = new ArrayList<ChildrenMenuMsg>();

	/**
	 * Child items are written between the main_menu_button tags in list order.
	 */
	@Override
	public String toXML() {
		StringBuilder buffer = new StringBuilder("<main_menu_button");
		buffer.append(mAttris.toAttributeXml()).append(">");
		for (ChildrenMenuMsg msg : childrenMeunMsgs) {
			buffer.append(msg.toXML());
		}
		buffer.append("</main_menu_button>");
		return buffer.toString();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ChildrenMenuMsg> getChildrenMeunMsgs() {
		return childrenMeunMsgs;
	}

}
