package com.garbenor.gocom.improtocol;

import org.xmlpull.v1.XmlPullParser;

public class ParseUtils {

	/**
	 * Reads the text of the element the parser is on (e.g. body) and leaves the parser on its
	 * end tag. Text of nested elements is joined in document order.
	 */
	public static String parseContent(XmlPullParser parser) throws Exception {
		StringBuilder content = new StringBuilder();
		int depth = parser.getDepth();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.TEXT) {
				content.append(parser.getText());
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				done = true;
			}
		}
		return content.toString();
	}
}
