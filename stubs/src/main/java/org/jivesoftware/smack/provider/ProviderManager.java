/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a top-level element name to the provider that parses it.
 */
public class ProviderManager {

	private static final ProviderManager INSTANCE = new ProviderManager();

	private final Map<String, PacketProvider> packetProviders = new ConcurrentHashMap<String, PacketProvider>();

	public static ProviderManager getInstance() {
		return INSTANCE;
	}

	public void addPacketProvider(String elementName, PacketProvider provider) {
		packetProviders.put(elementName, provider);
	}

	/** Used by the connection's reader; null when the element has no provider. */
	public PacketProvider getPacketProvider(String elementName) {
		return packetProviders.get(elementName);
	}
}
