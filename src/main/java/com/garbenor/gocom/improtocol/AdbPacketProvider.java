/*
 * Parses an adb element into an Adb packet for Smack. parsePacket reads the root attributes, then
 * pulls events until the closing adb tag. It sends d, g and p children to the full lists and
 * passes add and delete sections to helper loops. Those helpers advance the same parser and
 * collect id attributes until their own end tag, so the outer loop resumes after each section.
 */
package com.garbenor.gocom.improtocol;

import java.io.IOException;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdbPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(XmlPullParser parser) throws Exception {
		Adb adb = new Adb();
		// Attributes must be read now, while the parser still sits on the adb start tag; the first
		// next() moves it off.
		adb.mAttris.parserAttribute(parser);
		
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if(eventType == XmlPullParser.START_TAG) {
				// Children of add and delete never reach these branches, because the helpers
				// consume them up to the section's end tag.
				if (parser.getName().equals("d")) {
					adb.mDepartmembers.add(new Departmember(parser));
				}else if (parser.getName().equals("g")) {
					// At this level g children become Group objects, and q children match no
					// branch and are skipped.
					adb.mGroups.add(new Group(new AttributeHelper(parser)));
				}else if (parser.getName().equals("p")) {
					// A missing id or name attribute comes back as null from getAttributeValue.
					adb.mUsers.add(new User(parser.getAttributeValue("", "id"),parser.getAttributeValue("", "name")));
				} else if (parser.getName().equals("add")) {
					parserAdd(adb, parser);
				} else if (parser.getName().equals("delete")) {
					parserDelete(adb, parser);
				}
				
			}else if(eventType == XmlPullParser.END_TAG) {
				// Only the adb end tag ends the loop; end tags of child elements fall through.
				if(parser.getName().equals("adb")) {
					done = true;
				}
			}
		}
		
		return adb;
	}
	
	/**
	 * Called with the parser on the add start tag. Inside it, q ids go to mAddGroups and g ids to
	 * mAddDiscussions, and elements with other names are ignored.
	 */
	private void parserAdd(Adb adb, XmlPullParser parser) throws XmlPullParserException, IOException{
		boolean done = false;
		while (!done) {
			
			int type = parser.next();
			if(type == XmlPullParser.START_TAG){
				if(parser.getName().equals("d")) {
					adb.mAddDeparts.add(parser.getAttributeValue("", "id"));
				}else if(parser.getName().equals("q")) {
					adb.mAddGroups.add(parser.getAttributeValue("", "id"));
				}else if(parser.getName().equals("g")) {
					adb.mAddDiscussions.add(parser.getAttributeValue("", "id"));
				}else if(parser.getName().equals("p")) {
					adb.mAddUsers.add(parser.getAttributeValue("", "id"));
				}
				
			}else if(type == XmlPullParser.END_TAG) {
				if (parser.getName().equals("add"))
					done = true;
			}
		}
	}
	
	/**
	 * Mirrors parserAdd for the delete section, stopping at the delete end tag.
	 */
	private void parserDelete(Adb adb, XmlPullParser parser) throws XmlPullParserException, IOException{
		boolean done = false;
		while (!done) {
			int type = parser.next();
			if(type == XmlPullParser.START_TAG){
				if(parser.getName().equals("d")) {
					adb.mDeleteDeparts.add(parser.getAttributeValue("", "id"));
				}else if(parser.getName().equals("q")) {
					adb.mDeleteGroups.add(parser.getAttributeValue("", "id"));
				}else if(parser.getName().equals("g")) {
					adb.mDeleteDiscussions.add(parser.getAttributeValue("", "id"));
				}else if(parser.getName().equals("p")) {
					adb.mDeleteUsers.add(parser.getAttributeValue("", "id"));
				}
			}else if(type == XmlPullParser.END_TAG) {
				if (parser.getName().equals("delete")) {
					done = true;
				}
			}
		}
	}

}
