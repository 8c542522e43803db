/*
 * Turns a system-message packet into its recent-chat entry: the base class sets time and subject,
 * then this sets the avatar, the System_Msg type and the localized name.
 */
package com.garbenor.recentchatprovider;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.RecentChat;

public class SysmsgRecentChatProvider extends GoComPacketRecentChatProvider{

	@Override
	public String getId(Object data) {
		// The id is constant and ignores data.
		return "systemmsg";
	}

	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		super.handleRecentChat(rc, data);
		rc.setLocalAvatar(6);
		rc.setActivityType(ActivityType.System_Msg);
		rc.setName(XApplication.getApplication().getString(R.string.system_msg));
	}

}
