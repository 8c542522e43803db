/*
 * Feeds a `talks` string with two `i` children through a pull parser into `TalksPacketProvider`.
 * Nothing is asserted and every exception is caught and printed. The test passes whenever
 * `parsePacket` returns, so it checks only that parsing completes.
 */
package com.garbenor.gocom.improtocol;

import junit.framework.TestCase;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TalksPacketProviderTest extends TestCase {

	public void testparsePacket() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// The parser starts before the document. `parsePacket` reads attributes from wherever
			// the parser is positioned, so here it starts at the document start rather than on the
			// `talks` tag.
			XmlPullParser xpp = factory.newPullParser();
			// The input has a `talks` root with two self-closing `i` elements. Its closing `talks`
			// tag is what ends the provider's loop.
			String s = "<talks type=\"state\" guid=\"notalks-181a-4763-8ebc-d6e14cc78c7b\" result=\"ok\"><i guid=\"notalks-181a-4763-8ebc-d6e14cc78c7b\" media=\"\" state=\"none\" /><i guid=\"12345678\" media=\"\" state=\"none\" /></talks>";
			xpp.setInput(new StringReader(s));
			TalksPacketProvider tp = new TalksPacketProvider();
			tp.parsePacket(xpp);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
