/*
 * Stand-in for WebRTC's PeerConnection (the WebRTC library is not served). No media flows and no
 * network is touched: createOffer/createAnswer hand the SdpObserver a placeholder SDP, descriptions
 * are always set, after setLocalDescription the Observer gets one host candidate on 127.0.0.1, and
 * once both descriptions are set and a remote candidate was added ICE reports CONNECTED. Every
 * callback runs at once on the calling thread.
 */
package org.webrtc;

import java.util.List;

public class PeerConnection {

	/** Placeholder SDP: one audio section, no codecs, no real transport. */
	static final String PLACEHOLDER_SDP = "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 0\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n";

	public enum TcpCandidatePolicy { ENABLED }

	public enum BundlePolicy { MAXBUNDLE }

	public enum RtcpMuxPolicy { REQUIRE }

	public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

	public enum KeyType { ECDSA }

	/** Never reported here. */
	public enum SignalingState { STABLE }

	public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED }

	/** Never reported here. */
	public enum IceGatheringState { COMPLETE }

	/** A STUN or TURN server; none is contacted here. */
	public static class IceServer {
		public IceServer(String uri) {
		}

		public IceServer(String uri, String username, String password) {
		}
	}

	public static class RTCConfiguration {
		public TcpCandidatePolicy tcpCandidatePolicy;
		public BundlePolicy bundlePolicy;
		public RtcpMuxPolicy rtcpMuxPolicy;
		public ContinualGatheringPolicy continualGatheringPolicy;
		public KeyType keyType;

		public RTCConfiguration(List<IceServer> iceServers) {
		}
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();
	}

	private final Observer mObserver;
	private SessionDescription mLocal;
	private SessionDescription mRemote;
	private boolean mRemoteCandidate;
	private boolean mConnected;

	PeerConnection(Observer observer) {
		mObserver = observer;
	}

	public void createOffer(SdpObserver observer, MediaConstraints constraints) {
		observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, PLACEHOLDER_SDP));
	}

	public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
		observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, PLACEHOLDER_SDP));
	}

	public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
		boolean first = mLocal == null;
		mLocal = sdp;
		observer.onSetSuccess();
		if (first) {
			mObserver.onIceCandidate(new IceCandidate("audio", 0,
					"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
		}
		checkConnected();
	}

	public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
		mRemote = sdp;
		observer.onSetSuccess();
		checkConnected();
	}

	public SessionDescription getLocalDescription() {
		return mLocal;
	}

	public SessionDescription getRemoteDescription() {
		return mRemote;
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		mRemoteCandidate = true;
		checkConnected();
		return true;
	}

	public boolean removeIceCandidates(IceCandidate[] candidates) {
		return true;
	}

	public boolean addStream(MediaStream stream) {
		return true;
	}

	public void dispose() {
	}

	private void checkConnected() {
		if (!mConnected && mLocal != null && mRemote != null && mRemoteCandidate) {
			mConnected = true;
			mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
		}
	}
}
