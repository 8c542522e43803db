/* Stand-in for the WebRTC Android library (not served; a media engine): no media flows. */
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {

	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

	public boolean addTrack(AudioTrack track) {
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}
}
