/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

	public static class KeyValuePair {
		public KeyValuePair(String key, String value) {
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
	public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();
}
