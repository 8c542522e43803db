/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

public class VideoTrack {

	public boolean setEnabled(boolean enable) {
		return true;
	}

	/** No frames arrive, so the renderer is never called. */
	public void addRenderer(VideoRenderer renderer) {
	}
}
