/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

/**
 * Library-wide settings.
 */
public final class SmackConfiguration {

	private static int packetReplyTimeout = 5000;

	private SmackConfiguration() {
	}

	/** Milliseconds to wait for the reply to a request. */
	public static int getPacketReplyTimeout() {
		return packetReplyTimeout;
	}
}
