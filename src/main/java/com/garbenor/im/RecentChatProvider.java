package com.garbenor.im;

import com.garbenor.gocom.im.RecentChat;

/**
 * Turns what arrived (a message or a packet) into its recent-chat row.
 */
public interface RecentChatProvider {

	/** The id of the row the data belongs to. */
	public String getId(Object data);

	/** Fills the row from the data. */
	public void handleRecentChat(RecentChat rc, Object data);

	/** Whether the data adds one to the row's unread count. */
	public boolean isUnread(Object data);
}
