/* Stand-in for the Agora 1.x video canvas (Agora is not served): names the view a stream would be drawn on; nothing is drawn. */
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {

	public static final int RENDER_MODE_HIDDEN = 1;

	public VideoCanvas(View view) {
	}

	public VideoCanvas(View view, int renderMode, int uid) {
	}
}
