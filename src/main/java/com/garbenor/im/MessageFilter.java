package com.garbenor.im;

/**
 * Tells whether a message belongs to a conversation: the conversation is named by the id of the
 * other side, the group for a group message, else the user.
 */
public class MessageFilter {

	public static boolean accept(String fromId, XMessage m) {
		return fromId != null && fromId.equals(m.getOtherSideId());
	}
}
