/*
 * Defines integer codes for the kinds of recent-chat entries and maps each code to the fully
 * qualified class name of the screen that opens it. Several codes share one screen, and the fold
 * codes have no screen, so the lookup returns null for them.
 */
package com.garbenor.recentchatprovider;

import com.garbenor.gocom.activity.message_center.BusinessChatActivity;
import com.garbenor.gocom.activity.message_center.ChannelChatActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.MessageWebViewActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.personal_center.whitelists.WhiteListValidateActivity;

public class ActivityType {
	public static final int SingleChat = 1;
	public static final int GroupChat = 2;
	public static final int DiscussionChat = 3;
	public static final int Bulletin = 4;
	public static final int News = 5;
	public static final int Email = 6;
	public static final int System_Msg = 7;
	public static final int BIZ = 8;
	public static final int Validate = 9;
	public static final int Channel = 10;
	public static final int ChannelFold = 11;
	public static final int SystemNotifyFold = 12;
	
	/**
	 * Walks an if-else chain over the codes, so DiscussionChat (3) yields the same
	 * GroupChatActivity name as GroupChat (2). ChannelFold (11), SystemNotifyFold (12) and any
	 * unlisted number match no branch, so activityName stays null and callers must handle a null
	 * result.
	 */
	public static String getActivityClassName(int activityType){
		String activityName = null;
		if(activityType==SingleChat){
			activityName = SingleChatActivity.class.getName();
		}else if(activityType==GroupChat){
			activityName = GroupChatActivity.class.getName();
		}else if(activityType==DiscussionChat){
			activityName = GroupChatActivity.class.getName();
			
		}else if(activityType==Bulletin){
			// Bulletin, News, Email and System_Msg all resolve to MessageWebViewActivity.
			activityName = MessageWebViewActivity.class.getName();
		}else if(activityType==News){
			activityName = MessageWebViewActivity.class.getName();
		}else if(activityType==Email){
			activityName = MessageWebViewActivity.class.getName();
		}else if(activityType==Channel){
			activityName = ChannelChatActivity.class.getName();
		}else if(activityType==System_Msg){
			activityName = MessageWebViewActivity.class.getName();
		}else if(activityType==Validate){
			activityName = WhiteListValidateActivity.class.getName();
		} else if(activityType == BIZ){
			activityName = BusinessChatActivity.class.getName();
		}
		return activityName;
	}
}
