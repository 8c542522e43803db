/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the incoming packets its filter accepts until they are taken with nextResult(). Made by
 * XMPPConnection.createPacketCollector; cancel() stops the collecting.
 */
public class PacketCollector {

	private final XMPPConnection connection;
	private final PacketFilter filter;
	private final LinkedBlockingQueue<Packet> resultQueue = new LinkedBlockingQueue<Packet>();

	PacketCollector(XMPPConnection connection, PacketFilter filter) {
		this.connection = connection;
		this.filter = filter;
	}

	/** The next packet, waiting up to timeout milliseconds; null when none came. */
	public Packet nextResult(long timeout) {
		try {
			return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public void cancel() {
		connection.removePacketCollector(this);
	}

	void processPacket(Packet packet) {
		if (filter == null || filter.accept(packet)) {
			resultQueue.add(packet);
		}
	}
}
