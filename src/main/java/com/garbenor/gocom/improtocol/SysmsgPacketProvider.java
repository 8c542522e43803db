/*
 * Turns a `sysmsg` start tag into a `Sysmsg` packet by copying the tag's attributes. The parser is
 * not advanced, so the element's child content is never read here.
 */
package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class SysmsgPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Sysmsg sys = new Sysmsg();
		sys.mAttris.parserAttribute(parser);
		return sys;
	}

}
