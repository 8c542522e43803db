/* Stand-in for WebRTC's SurfaceViewRenderer (the WebRTC library is not served): a plain SurfaceView that draws nothing. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
	}

	public void release() {
	}
}
