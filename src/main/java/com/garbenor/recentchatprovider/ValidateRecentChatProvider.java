package com.garbenor.recentchatprovider;

import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.RecentChat;

public class ValidateRecentChatProvider extends GoComPacketRecentChatProvider{

	@Override
	public String getId(Object data) {
		return "validate";
	}

	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		super.handleRecentChat(rc, data);
		rc.setLocalAvatar(8);
		rc.setActivityType(ActivityType.Validate);
		rc.setName(XApplication.getApplication().getString(R.string.validate));
		GCMessage gcMessage = (GCMessage)data;
		rc.setContent(gcMessage.getContent());
	}

}
