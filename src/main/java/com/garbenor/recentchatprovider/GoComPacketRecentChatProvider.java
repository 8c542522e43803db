/*
 * Base for providers whose data is a GoComPacket. It fills an entry's time from the packet's
 * "datetime" attribute and its content from "subject". Subclasses supply the id and the display
 * fields, and entries are never reported unread.
 */
package com.garbenor.recentchatprovider;

import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.improtocol.GoComPacket;
import com.garbenor.im.RecentChatProvider;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class GoComPacketRecentChatProvider implements RecentChatProvider{

	/**
	 * The pattern is year-month-day, then hour:minute:second on the 24-hour clock, and it is
	 * shared by all subclasses.
	 */
	protected static SimpleDateFormat DF_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	
	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		// A ClassCastException is thrown if data is not a GoComPacket.
		GoComPacket gp = (GoComPacket) data;
		long time = 0;
		// If "datetime" is missing or does not match DF_TIME, the exception is printed and time
		// stays 0.
		try {
			time = GoComPacketRecentChatProvider.DF_TIME.parse(gp.mAttris.getAttributeValue("datetime")).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		rc.setTime(time);
		rc.setContent(gp.mAttris.getAttributeValue("subject"));
	}

	@Override
	public boolean isUnread(Object data) {
		// No packet-based entry counts as unread.
		return false;
	}

}
