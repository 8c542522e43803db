/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.util;

/**
 * String helpers for writing XML.
 */
public class StringUtils {

	/** Replaces &amp; &lt; &gt; &quot; and &apos; by their entities; null stays null. */
	public static String escapeForXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(string.length() + 16);
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
