/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.Packet;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a packet from a top-level element. The parser is on the element's start tag; returning null drops it.
 */
public interface PacketProvider {

	Packet parsePacket(XmlPullParser parser) throws Exception;
}
