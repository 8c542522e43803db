/* Stand-in for Crosswalk's resource request (engine not served): the platform WebView's request address. */
package org.xwalk.core;

import android.net.Uri;

public interface XWalkWebResourceRequest {

	Uri getUrl();
}
