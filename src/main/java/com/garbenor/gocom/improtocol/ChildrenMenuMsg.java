/*
 * Serializes as a self-closing <children_menu_button> element carrying only the attributes in
 * mAttris.
 */
package com.garbenor.gocom.improtocol;

public class ChildrenMenuMsg extends GoComPacket {

	@Override
	public String toXML() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("<children_menu_button").append(mAttris.toAttributeXml()).append("/>");
		return buffer.toString();
	}

}
