package com.garbenor.gocom.improtocol;

public class Mail extends GoComPacket {

	/**
	 * Self-closing: a mail carries attributes only.
	 */
	@Override
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<mail").append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}

}
