/*
 * Turns a news packet into its recent-chat entry: the base class sets time and subject, then this
 * sets the avatar, the News type and the localized name.
 */
package com.garbenor.recentchatprovider;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.RecentChat;

public class NewsRecentChatProvider extends GoComPacketRecentChatProvider{

	@Override
	public String getId(Object data) {
		// The id is constant and ignores data.
		return "news";
	}

	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		super.handleRecentChat(rc, data);
		rc.setLocalAvatar(4);
		rc.setActivityType(ActivityType.News);
		rc.setName(XApplication.getApplication().getString(R.string.news));
	}

}
