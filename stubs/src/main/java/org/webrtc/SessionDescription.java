/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {

	public enum Type {
		OFFER, PRANSWER, ANSWER;

		/** Takes the lower-case SDP name ("offer") or the enum name ("OFFER"). */
		public static Type fromCanonicalForm(String canonical) {
			return valueOf(canonical.toUpperCase(Locale.US));
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
