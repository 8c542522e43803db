/* Stand-in for Crosswalk's initializer (engine not served): the platform WebView needs no set-up, so it completes at once. */
package org.xwalk.core;

import android.content.Context;

public class XWalkInitializer {

	public interface XWalkInitListener {
		void onXWalkInitStarted();

		void onXWalkInitCancelled();

		void onXWalkInitFailed();

		void onXWalkInitCompleted();
	}

	private final XWalkInitListener mListener;

	public XWalkInitializer(XWalkInitListener listener, Context context) {
		mListener = listener;
	}

	public void initAsync() {
		mListener.onXWalkInitStarted();
		mListener.onXWalkInitCompleted();
	}
}
