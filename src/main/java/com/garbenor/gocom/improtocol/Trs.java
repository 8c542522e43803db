/*
 * Writes a trs packet as a self-closing element that carries whatever attributes its mAttris
 * holds.
 */
package com.garbenor.gocom.improtocol;

public class Trs extends GoComPacket {
	
	@Override
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<trs").append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}
	
}
