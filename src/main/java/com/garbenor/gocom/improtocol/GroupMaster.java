/*
 * Collects the p child elements of a master element, keeping each one as a Msg that holds its
 * tag's attributes.
 */
package com.garbenor.gocom.improtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupMaster {
	
	ArrayList<Msg> msgs = new ArrayList<Msg>();
	
	/**
	 * Expects the parser to be positioned inside master. It advances until the closing master tag,
	 * so on return the parser sits on that end tag.
	 */
	GroupMaster(XmlPullParser parser) throws XmlPullParserException, IOException{
		
		boolean isDone = false;
		while(!isDone){
			int eventType = parser.next();
			if(eventType==XmlPullParser.START_TAG){
				if(parser.getName().equals("p")){
					
					Msg msg = new Msg(parser);
					msgs.add(msg);
				}
			}else if(eventType==XmlPullParser.END_TAG){
				if(parser.getName().equals("master")){
					isDone = true;
				}
			}
		}
	}
	
	/**
	 * Returns a read-only view of the parsed list.
	 */
	public List<Msg> getGroups(){
		return Collections.unmodifiableList(msgs);
	}
	
	public class Msg{
		public final AttributeHelper mAttris = new AttributeHelper();
		
		Msg(XmlPullParser parser){
			mAttris.parserAttribute(parser);
		}
	}

}
