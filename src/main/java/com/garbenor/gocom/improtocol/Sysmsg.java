/*
 * Writes a sysmsg packet as one self-closing `sysmsg` element that carries its current attributes.
 */
package com.garbenor.gocom.improtocol;

public class Sysmsg extends GoComPacket {

	
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<sysmsg").append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}

}
