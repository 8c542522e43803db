package com.garbenor.im.messageprocessor;

import com.garbenor.im.XMessage;

/**
 * Plays the voice of voice messages, one at a time. The player is VoiceMessageNormalPlayProcessor;
 * it tells VoicePlayStarted, VoicePlayCompletioned, VoicePlayErrored and VoicePlayStoped with the
 * message as the first parameter.
 */
public abstract class VoicePlayProcessor {

	public static VoicePlayProcessor getInstance() {
		return VoiceMessageNormalPlayProcessor.getInstance();
	}

	/**
	 * Plays the message's voice file, stopping any other first; through the earpiece when the
	 * earphone mode is chosen, else through the loudspeaker.
	 */
	public abstract void play(XMessage m);

	/**
	 * Plays the message's voice file through the earpiece.
	 */
	public abstract void playEarPhone(XMessage m);

	public abstract void stop();

	public abstract boolean isPlaying(XMessage m);

	/**
	 * Routes the sound to the loudspeaker (true) or to the earpiece (false).
	 */
	public abstract void setSpeakerOn(boolean bSpeakerOn);
}
