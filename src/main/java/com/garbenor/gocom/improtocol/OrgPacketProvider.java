/*
 * Parses an org element. Its attributes go to the Org, and every start tag inside it, whatever its
 * name, becomes a Departmember in document order until the closing org tag.
 */
package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class OrgPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Org org=new Org();
		org.mAttris.parserAttribute(parser);

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				org.addDepartMember(new Departmember(parser));
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("org")) {
					done = true;
				}
			}
		}
		
		return org;
	}

}
