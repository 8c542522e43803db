/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

/**
 * Told when a connection ends: by disconnect(), or by the server or the network.
 */
public interface ConnectionListener {

	void connectionClosed();

	void connectionClosedOnError(Exception e);
}
