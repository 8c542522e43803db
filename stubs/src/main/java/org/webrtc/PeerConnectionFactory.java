/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

import android.content.Context;

/**
 * Returns new empty objects and loads no native engine; initializeAndroidGlobals always returns
 * true, and other methods do nothing.
 */
public class PeerConnectionFactory {

	public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
			boolean initializeVideo, boolean videoHwAcceleration) {
		return true;
	}

	public static void stopInternalTracingCapture() {
	}

	public static void shutdownInternalTracer() {
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream();
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack();
	}

	public VideoSource createVideoSource(VideoCapturer capturer) {
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack();
	}

	public void stopAecDump() {
	}

	public void dispose() {
	}
}
