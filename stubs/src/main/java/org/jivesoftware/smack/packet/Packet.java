/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.packet;

/**
 * A top-level element of the stream: sent as its own XML, received through a PacketProvider.
 */
public abstract class Packet {

	public abstract String toXML();
}
