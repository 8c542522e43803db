/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

/**
 * Where a connection goes: the server's host (name or address) and port.
 */
public class ConnectionConfiguration {

	private final String host;
	private final int port;

	public ConnectionConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
