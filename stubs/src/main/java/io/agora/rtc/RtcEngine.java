/*
 * Stand-in for the Agora 1.x media engine (Agora is not served and needs Agora's servers). No media
 * flows: the switches are accepted and answer 0 (success); joinChannel and leaveChannel report
 * onJoinChannelSuccess and onLeaveChannel to the handler at once, on the calling thread.
 */
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.UUID;

public class RtcEngine {

	private final IRtcEngineEventHandler mHandler;
	private String mCallId = "";

	private RtcEngine(IRtcEngineEventHandler handler) {
		mHandler = handler;
	}

	public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
		return new RtcEngine(handler);
	}

	/** A plain surface: nothing is drawn on it. */
	public static SurfaceView CreateRendererView(Context context) {
		return new SurfaceView(context);
	}

	public int joinChannel(String key, String channelName, String optionalInfo, int uid) {
		mCallId = UUID.randomUUID().toString();
		mHandler.onJoinChannelSuccess(channelName, uid, 0);
		return 0;
	}

	public int leaveChannel() {
		mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
		return 0;
	}

	/** Id of the last joined call. */
	public String getCallId() {
		return mCallId;
	}

	/** Quality reports live on Agora's servers, so there is no address. */
	public String makeQualityReportUrl(String channel, int listenerUid, int speakerUid, int format) {
		return "";
	}

	public int setLogFile(String filePath) {
		return 0;
	}

	public int setupLocalVideo(VideoCanvas local) {
		return 0;
	}

	public int setupRemoteVideo(VideoCanvas remote) {
		return 0;
	}

	public int enableVideo() {
		return 0;
	}

	public int disableVideo() {
		return 0;
	}

	public int muteLocalAudioStream(boolean muted) {
		return 0;
	}

	public int muteAllRemoteAudioStreams(boolean muted) {
		return 0;
	}

	public int muteLocalVideoStream(boolean muted) {
		return 0;
	}

	public int muteAllRemoteVideoStreams(boolean muted) {
		return 0;
	}

	public int monitorHeadsetEvent(boolean monitor) {
		return 0;
	}

	public int setEnableSpeakerphone(boolean enabled) {
		return 0;
	}

	public int switchCamera() {
		return 0;
	}
}
