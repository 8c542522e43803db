/* Stand-in for the Agora 1.x engine's event handler (Agora is not served): RtcEngine calls it; no media flows. */
package io.agora.rtc;

/**
 * Each callback is empty, so subclasses override only what they need; RtcStats here holds no
 * figures.
 */
public abstract class IRtcEngineEventHandler {

	public static class RtcStats {
	}

	public void onError(int err) {
	}

	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
	}

	public void onUserJoined(int uid, int elapsed) {
	}

	public void onUserOffline(int uid, int reason) {
	}

	public void onUserMuteVideo(int uid, boolean muted) {
	}

	public void onUserMuteAudio(int uid, boolean muted) {
	}

	public void onNetworkQuality(int quality) {
	}

	public void onAudioQuality(int uid, int quality, short delay, short lost) {
	}

	public void onRtcStats(RtcStats stats) {
	}

	public void onLeaveChannel(RtcStats stats) {
	}

	public void onConnectionInterrupted() {
	}
}
