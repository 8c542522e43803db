/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Decides which packets a collector or a listener receives.
 */
public interface PacketFilter {

	boolean accept(Packet packet);
}
