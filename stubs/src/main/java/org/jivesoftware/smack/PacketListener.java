/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Receives the incoming packets its filter accepts, on the connection's reader thread.
 */
public interface PacketListener {

	void processPacket(Packet packet);
}
