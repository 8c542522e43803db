/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

public interface SdpObserver {

	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
