/*
 * Builds a whitelist request whose body lists ids to add and ids to delete, and also holds the
 * users parsed from a reply. toXML writes the attributes first. It then writes the add block and
 * the delete block, each only when its list is non-empty. Finally it passes the text through two
 * StringUitls helpers.
 */
package com.garbenor.gocom.improtocol;

import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Whitelist extends Msg{
	
	/**
	 * Filled by WhitelistPacketProvider through addWhitelistUser when it parses a getwhitelist
	 * reply.
	 */
	final List<User> mWhitelistUsers = new ArrayList<User>();
	/**
	 * Package-private, so code in the same package fills these id lists directly before calling
	 * toXML.
	 */
	final List<String> mAddWhiteList = new ArrayList<String>();
	final List<String> mDeleteWhiteList = new ArrayList<String>();
	private List<User> mUnreadBuddyMsgs = new ArrayList<User>();
	
	public Whitelist(){
		
	}
	
	public Whitelist(XmlPullParser parser) {
		mAttris.parserAttribute(parser);
	}
	
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<whitelist");
		buf.append(mAttris.toAttributeXml());
		buf.append(">");
		// For example, an add list of "a" and "b" with an empty delete list produces <whitelist
		// ...><add><u id="a"/><u id="b"/></add></whitelist> before the two helper calls.
		if(mAddWhiteList.size() > 0 ){
			buf.append("<add>");
			for(String s : mAddWhiteList){
				buf.append("<u ").append("id=\"")
				.append(s).append("\"/>");
			}
			buf.append("</add>");
		}
		
		if(mDeleteWhiteList.size() > 0){
			buf.append("<delete>");
			for(String s : mDeleteWhiteList){
				buf.append("<u ").append("id=\"")
				.append(s).append("\"/>");
			}
			buf.append("</delete>");
		}
		buf.append("</whitelist>");
		
		String content = StringUitls.reverseEscapeStr(buf.toString());
		return StringUitls.replaceStr(content);
	}
	
	void addUnreadBuddyMsg(User user){
		// The list field is not final, so this guard recreates it if it has been set to null.
		if(mUnreadBuddyMsgs == null){
			mUnreadBuddyMsgs = new ArrayList<User>();
		}
		mUnreadBuddyMsgs.add(user);
	}
	
	public List<User> getWhiteListUsers(){
		return mWhitelistUsers;
	}
	
	public void addWhitelistUser(User user){
		mWhitelistUsers.add(user);
	}
	
}
