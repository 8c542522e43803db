/*
 * Turns a validation packet into its recent-chat entry. It keeps the base time, then replaces the
 * subject content with the sender name and memo, and sets the avatar, the Validate type and the
 * localized name.
 */
package com.garbenor.recentchatprovider;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.improtocol.GoComPacket;

public class ValidateRecentChatProvider extends GoComPacketRecentChatProvider{

	@Override
	public String getId(Object data) {
		return "validate";
	}

	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		// This must run before the content line below, or its "subject" content would overwrite
		// the sender and memo text.
		super.handleRecentChat(rc, data);
		rc.setLocalAvatar(8);
		rc.setActivityType(ActivityType.Validate);
		rc.setName(XApplication.getApplication().getString(R.string.validate));
		// The data is the pushed whitelist request, as for the superclass.
		GoComPacket gp = (GoComPacket)data;
		// The content joins the two attributes with a colon, so fromname "A" and memo "B" give
		// "A:B".
		rc.setContent(gp.mAttris.getAttributeValue("fromname") + ":" + gp.mAttris.getAttributeValue("memo"));
	}

}
