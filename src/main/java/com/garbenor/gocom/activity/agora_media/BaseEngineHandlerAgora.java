/*
 * Gives a call view empty versions of callbacks named after the engine's IRtcEngineEventHandler
 * events. Each body does nothing, so calling one here changes nothing. A subclass overrides only
 * the events it reacts to.
 */
package com.garbenor.gocom.activity.agora_media;

import android.content.Context;
import android.util.AttributeSet;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * A call view that receives the media engine's callbacks, which qrcode/MessageHandler relays to
 * it. Each callback does nothing here; the call view overrides those it needs.
 */
public class BaseEngineHandlerAgora extends BaseAgora {

	/**
	 * The three constructors pass straight to BaseAgora, so the view can be built from code or
	 * inflated from a layout with attributes and a style.
	 */
	public BaseEngineHandlerAgora(Context context) {
		super(context);
	}

	public BaseEngineHandlerAgora(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseEngineHandlerAgora(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onError(int err) {
	}

	public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
	}

	/**
	 * Carries the size of the first decoded remote frame for a uid, so an override can size the
	 * remote view before frames are shown.
	 */
	public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
	}

	public void onFirstRemoteVideoFrame(int view, int uid, int width, int height, int elapsed) {
	}

	public void onUserJoined(int uid, int elapsed) {
	}

	public void onUserOffline(int uid, int reason) {
	}

	public void onUserMuteAudio(int uid, boolean muted) {
	}

	public void onUserMuteVideo(int uid, boolean muted) {
	}

	public void onAudioQuality(int uid, int quality, short delay, short lost) {
	}

	public void onNetworkQuality(int quality) {
	}

	/**
	 * Both stats callbacks receive the engine's own RtcStats object.
	 */
	public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
	}

	public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
	}

	public void onConnectionLost() {
	}

	public void onConnectionInterrupted() {
	}
}
