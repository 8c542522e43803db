/*
 * Parses a `talks` element into a `Talk` packet. It copies the start tag's attributes and then
 * turns start tags into `TalkState` entries until the `talks` end tag is reached.
 */
package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class TalksPacketProvider implements PacketProvider {

	public Packet parsePacket(XmlPullParser parser) throws Exception {
		boolean done = false;
		Talk talk = new Talk();
		talk.mAttris.parserAttribute(parser);
		// This entry is built while the parser still sits on the `talks` start tag, before any `i`
		// child is read.
		talk.addTalk(new TalkState(parser));
		while (!done) {
			int eventType = parser.next(); //这里面处理了有多个i标签的情况
			// Every following start tag becomes an entry, whatever its name. With the test's input
			// of one `talks` element holding two `i` children, the list ends with three entries:
			// one from the `talks` tag and one per `i`.
			if (eventType == XmlPullParser.START_TAG) {
				talk.addTalk(new TalkState(parser));
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("talks")) {
					done = true;
				}
			}
		}
		return talk;
	}

}
