/* Stand-in for WebRTC's camera capturer (the WebRTC library is not served): no camera is opened and no frames are made. */
package org.webrtc;

public class VideoCapturerAndroid implements CameraVideoCapturer {

	public static VideoCapturerAndroid create(String deviceName, CameraEventsHandler eventsHandler) {
		return new VideoCapturerAndroid();
	}

	@Override
	public void startCapture(int width, int height, int framerate) {
	}

	@Override
	public void stopCapture() throws InterruptedException {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void switchCamera(CameraSwitchHandler switchEventsHandler) {
	}
}
