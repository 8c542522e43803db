/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

	interface CameraEventsHandler {
		void onCameraError(String errorDescription);

		void onCameraFreezed(String errorDescription);

		void onCameraOpening(int cameraId);

		void onFirstFrameAvailable();

		void onCameraClosed();
	}

	interface CameraSwitchHandler {
	}

	void switchCamera(CameraSwitchHandler switchEventsHandler);
}
