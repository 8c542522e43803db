/*
 * Parses a whitelist packet. It copies the root element's attributes, then reads events until the
 * closing whitelist tag. It collects a User from each u element only when the type attribute is
 * getwhitelist.
 */
package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class WhitelistPacketProvider implements PacketProvider{

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Whitelist mWhitelist = new Whitelist();
		mWhitelist.mAttris.parserAttribute(parser);
		String type = mWhitelist.mAttris.getAttributeValue("type");
		boolean done = false;
		while(!done){
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if(type.equals("getwhitelist")){
					String name = parser.getName();
					// For example, <u id="7" name="Ann"/> becomes a User with id "7" and name
					// "Ann"; other start tags are skipped.
					if(name.equals("u")){
						mWhitelist.addWhitelistUser(new User(parser.getAttributeValue("","id"),
								parser.getAttributeValue("", "name")));
					}
				}
			}else if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				// Stops at the first end tag named whitelist, leaving the parser positioned on it.
				if(name.equals("whitelist")){
					done = true;
				}
			}
		}
		return mWhitelist;
	}

}
