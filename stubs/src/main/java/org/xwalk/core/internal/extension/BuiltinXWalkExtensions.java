/* Stand-in for Crosswalk's built-in extension table (engine not served): the app clears sBuiltinExtensions by reflection. */
package org.xwalk.core.internal.extension;

import java.util.HashMap;

public class BuiltinXWalkExtensions {

	private static HashMap<String, String> sBuiltinExtensions = new HashMap<String, String>();
}
