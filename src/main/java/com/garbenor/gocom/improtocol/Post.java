/*
 * Writes a post packet as one self-closing `post` element that carries the packet's current
 * attributes and has no children.
 */
package com.garbenor.gocom.improtocol;

public class Post extends GoComPacket{
	

	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<post").append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}
}
