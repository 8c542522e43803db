/*
 * Builds a Blog from a <blog> element. Root attributes are copied first, then the text of the
 * content, to, toname, original_text and original_image children fills the matching fields until
 * </blog>. Only content and original_text pass through StringUitls.escapeReplaceReverse, and other
 * tags are ignored.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.utils.StringUitls;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.xmlpull.v1.XmlPullParser;

public class BlogPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Blog blog = new Blog();
		blog.mAttris.parserAttribute(parser);
		boolean done = false;
		String temp = null;
		while (!done) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				if (parser.getName().equals("content")) {
					temp = parser.nextText();
					blog.content = StringUitls.escapeReplaceReverse(temp);
				} else if(parser.getName().equals("to")) {
					blog.toUserId = parser.nextText();
				} else if(parser.getName().equals("toname")) {
					blog.toUserName = parser.nextText();
				} else if(parser.getName().equals("original_text")) {
					blog.originalText = StringUitls.escapeReplaceReverse(parser.nextText());
				} else if(parser.getName().equals("original_image")) {
					blog.originalImageUrl = parser.nextText();
				}
			}else if(event == XmlPullParser.END_TAG) {
				// Nested end tags are skipped; only </blog> ends the loop.
				if(parser.getName().equals("blog")) {
					done = true;
				}
			}
		}
		return blog;
	}

}
