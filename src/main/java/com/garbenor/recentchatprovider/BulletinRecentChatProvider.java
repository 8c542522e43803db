/*
 * Turns a bulletin packet into its recent-chat entry: the base class sets time and subject, then
 * this sets the notice avatar, the Bulletin type and the localized name.
 */
package com.garbenor.recentchatprovider;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.RecentChat;

public class BulletinRecentChatProvider extends GoComPacketRecentChatProvider{

	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		super.handleRecentChat(rc, data);
		rc.setLocalAvatar(R.drawable.avatar_notice);
		rc.setActivityType(ActivityType.Bulletin);
		rc.setName(XApplication.getApplication().getString(R.string.bulletin));
	}

	@Override
	public String getId(Object data) {
		// The id ignores data, so every bulletin packet gets the same id.
		return "posts";
	}

}
