/*
 * Plays one voice message at a time through a MediaPlayer and reports each state change as an
 * event: started, stopped, completed or errored. play first stops any current playback, then
 * prepares and starts a new player on the chosen audio stream. Every ending path goes through
 * release, which frees the player and clears both the playing message and the static flag.
 */
package com.garbenor.im.messageprocessor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.im.XMessage;

/**
 * Plays voice messages with a MediaPlayer. mIsPlaying is true from a start until the voice ends,
 * fails or is stopped; the recorder stops the playing when it starts.
 */
public class VoiceMessageNormalPlayProcessor extends VoicePlayProcessor implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static boolean mIsPlaying;

	private static VoiceMessageNormalPlayProcessor sInstance;

	public static VoiceMessageNormalPlayProcessor getInstance() {
		if (sInstance == null) {
			sInstance = new VoiceMessageNormalPlayProcessor();
		}
		return sInstance;
	}

	private MediaPlayer mMediaPlayer;
	private XMessage mPlayingMessage;

	private VoiceMessageNormalPlayProcessor() {
	}

	@Override
	public void play(XMessage m) {
		// The earphone-mode preference, false by default, chooses the voice-call stream over the
		// music stream.
		boolean bEarPhone = (Boolean) SharedPreferenceManager.getSPValue("is_earphone_mode",
				"is_earphone_mode", false);
		play(m, bEarPhone ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
	}

	@Override
	public void playEarPhone(XMessage m) {
		play(m, AudioManager.STREAM_VOICE_CALL);
	}

	private void play(XMessage m, int nStreamType) {
		// Stopping first means a second play call ends the current voice, which gets
		// VoicePlayStoped before the new one starts.
		stop();
		mPlayingMessage = m;
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setAudioStreamType(nStreamType);
			mMediaPlayer.setDataSource(m.getVoiceFilePath());
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			// prepare is synchronous, so a missing or unreadable file throws here and goes to the
			// catch.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mIsPlaying = true;
			AndroidEventManager.getInstance().pushEvent(EventCode.VoicePlayStarted, m);
		} catch (Exception e) {
			e.printStackTrace();
			// release also clears mPlayingMessage, so isPlaying reports false for the message that
			// failed.
			release();
			AndroidEventManager.getInstance().pushEvent(EventCode.VoicePlayErrored, m);
		}
	}

	@Override
	public void stop() {
		if (mMediaPlayer != null) {
			// The message is kept before release clears it, so the stopped event still names it.
			XMessage m = mPlayingMessage;
			mMediaPlayer.stop();
			release();
			AndroidEventManager.getInstance().pushEvent(EventCode.VoicePlayStoped, m);
		}
	}

	@Override
	public boolean isPlaying(XMessage m) {
		// Matching uses equals, so another instance equal to the playing message also counts.
		return mPlayingMessage != null && mPlayingMessage.equals(m);
	}

	@Override
	public void setSpeakerOn(boolean bSpeakerOn) {
		AudioManager am = (AudioManager) XApplication.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(bSpeakerOn);
		// Turning the speaker off also switches the audio mode to in-communication, the mode used
		// for calls.
		am.setMode(bSpeakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion follows the same path as stop, minus the stop call, so the flag and message
		// are cleared before listeners hear of it.
		XMessage m = mPlayingMessage;
		release();
		AndroidEventManager.getInstance().pushEvent(EventCode.VoicePlayCompletioned, m);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		XMessage m = mPlayingMessage;
		release();
		AndroidEventManager.getInstance().pushEvent(EventCode.VoicePlayErrored, m);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * With no player, this only clears the message and the flag, so calling it twice has no
	 * further effect.
	 */
	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPlayingMessage = null;
		mIsPlaying = false;
	}
}
