/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

public interface VideoCapturer {

	void startCapture(int width, int height, int framerate);

	void stopCapture() throws InterruptedException;

	void dispose();
}
