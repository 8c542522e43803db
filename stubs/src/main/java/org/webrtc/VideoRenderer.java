/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

public class VideoRenderer {

	/** What a frame would be drawn on. */
	public interface Callbacks {
	}

	public VideoRenderer(Callbacks callbacks) {
	}
}
