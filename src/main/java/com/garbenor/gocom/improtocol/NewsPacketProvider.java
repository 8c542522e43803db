package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class NewsPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		// Only the attributes of the start tag are read.
		News packet = new News();
		packet.mAttris.parserAttribute(parser);
		return packet;
	}

}
