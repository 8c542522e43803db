/* Stand-in for WebRTC's EGL wrapper (the WebRTC library is not served): no EGL context is made. */
package org.webrtc;

public class EglBase {

	public static class Context {
	}

	private final Context mContext = new Context();

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return mContext;
	}

	public void release() {
	}
}
