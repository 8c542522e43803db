/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the addresses that configured server host names resolved to (host -> ip), filled when a
 * connection is opened and read by callers that need the address actually used.
 */
public class DirectSocketFactory {

	public static Map<String, String> mapIp = new ConcurrentHashMap<String, String>();
}
