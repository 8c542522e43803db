/*
 * Passes Agora RTC engine callbacks on to a BaseEngineHandlerAgora attached through setAgora.
 * Every override first checks that a target is attached. When none is, the event is silently
 * dropped, so anything the engine reports before setAgora, or after the target is cleared with
 * null, is lost. Arguments go through unchanged and mostly to a method of the same name. The
 * exception is onRtcStats, which arrives at the target as onUpdateSessionStats.
 */
package com.garbenor.gocom.qrcode;

import com.garbenor.gocom.activity.agora_media.BaseEngineHandlerAgora;

import io.agora.rtc.IRtcEngineEventHandler;

public class MessageHandler extends IRtcEngineEventHandler {
	
	/**
	 * Single forwarding target shared by all callbacks; it can be replaced or set to null at any
	 * time, and null means events are ignored.
	 */
	private BaseEngineHandlerAgora mHandlerAgora;
	
	public void setAgora(BaseEngineHandlerAgora agora) {
		mHandlerAgora = agora;
	}
	
	public BaseEngineHandlerAgora getAgora(){
		return mHandlerAgora;
	}
	
    @Override
    public void onError(int err) {
    	if (getAgora() != null) {
			mHandlerAgora.onError(err);
		}
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    	if (getAgora() != null) {
			mHandlerAgora.onJoinChannelSuccess(channel, uid, elapsed);
		}
    }

    @Override
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    	if (getAgora() != null) {
			mHandlerAgora.onRejoinChannelSuccess(channel, uid, elapsed);
		}
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
      
    	if (getAgora() != null) {
			mHandlerAgora.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
		}
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
    	if (getAgora() != null) {
			mHandlerAgora.onUserJoined(uid, elapsed);
		}
    }

    @Override
    public void onUserOffline(int uid, int reason) {
    	if (getAgora() != null) {
			mHandlerAgora.onUserOffline(uid, reason);
		}
    }
    
    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
    	if (getAgora() != null) {
			mHandlerAgora.onUserMuteVideo(uid, muted);
		}
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
    	if (getAgora() != null) {
			mHandlerAgora.onUserMuteAudio(uid, muted);
		}
    }

    @Override
    public void onNetworkQuality(int quality) {
    	if (getAgora() != null) {
			mHandlerAgora.onNetworkQuality(quality);
		}
    }

    @Override
    public void onAudioQuality(int uid, int quality, short delay, short lost) {
    	if (getAgora() != null) {
			mHandlerAgora.onAudioQuality(uid,quality,delay,lost);
		}
    }
    
    /**
     * The periodic stats callback is renamed on the way through; code on the target side must
     * implement onUpdateSessionStats, not onRtcStats.
     */
    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
    	if (getAgora() != null) {
			mHandlerAgora.onUpdateSessionStats(stats);
		}
    }

    /**
     * Receives the same RtcStats type as onRtcStats but keeps its own name, so the target can tell
     * a final leave report from a periodic update.
     */
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    	if (getAgora() != null) {
			mHandlerAgora.onLeaveChannel(stats);
		}
    }
    
    @Override
    public void onConnectionInterrupted() {
    	if (getAgora() != null) {
			mHandlerAgora.onConnectionInterrupted();
		}
    }

}
