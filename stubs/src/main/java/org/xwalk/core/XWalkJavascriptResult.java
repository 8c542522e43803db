/* Stand-in for Crosswalk's JS dialog result (engine not served): answers the platform WebView's dialog. */
package org.xwalk.core;

public interface XWalkJavascriptResult {

	void confirm();
}
