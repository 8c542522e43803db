/*
 * Builds a Notify from a sys element. The root attributes are stored first, then child start tags
 * are read one by one until the closing sys tag.
 */
package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;

public class NotifyPacketProvider implements PacketProvider {

	public NotifyPacketProvider() {
	}

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Notify notify=new Notify();
		notify.mAttris.parserAttribute(parser);

		boolean done = false;
		// Only an end tag named sys stops the loop. Children other than global, user, group and
		// group2 are stepped over without error.
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("global")) {
					AttributeHelper _attr = new AttributeHelper(
							parser);
					// The flag becomes true only for the exact string true. Any other value, or a
					// missing attribute, gives false, and a later global element overwrites an
					// earlier one.
					notify.mGlobal=("true".equals(_attr.getAttributeValue("notify")));
				}else if (parser.getName().equals("user")) {
					AttributeHelper _attr = new AttributeHelper(
							parser);
					// Ids are appended in document order and duplicates are kept. The same holds
					// for the group and group2 lists below.
					notify.mUserids.add(_attr.getAttributeValue("id"));
				} else if (parser.getName().equals("group")) {
					AttributeHelper _attr = new AttributeHelper(
							parser);
					notify.mGroupids.add(_attr.getAttributeValue("id"));
				}else if (parser.getName().equals("group2")) {
                    AttributeHelper _attr = new AttributeHelper(
                            parser);
                    notify.mGroup2ids.add(_attr.getAttributeValue("id"));
                }
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("sys")) {
					done = true;
				}
			}
		}
		
		return notify;
	}

}
