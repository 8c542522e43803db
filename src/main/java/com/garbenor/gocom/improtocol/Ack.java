/*
 * Builds an ack element: the packet's attributes go on an empty <ack/> tag, and the text then
 * passes through StringUitls.reverseEscapeStr and replaceStr.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.utils.StringUitls;

public class Ack extends GoComPacket{

	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<ack") .append(mAttris.toAttributeXml()).append("/>");
		String temp = StringUitls.reverseEscapeStr(buf.toString());//反转义下
		return StringUitls.replaceStr(temp);
	}
}
