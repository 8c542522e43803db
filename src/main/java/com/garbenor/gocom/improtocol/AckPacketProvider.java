package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class AckPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		// Only the attributes of the start tag are read.
		Ack packet = new Ack();
		packet.mAttris.parserAttribute(parser);
		return packet;
	}

}
