package com.garbenor.recentchatprovider;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.im.RecentChatProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;

public class XMessageRecentChatProvider implements RecentChatProvider{
	private static final String Timer = "!*~*!";
	private static final String SYSTEMNOTIFY = "systemnotify";		
	@Override
	public void handleRecentChat(RecentChat rc, Object data) {
		XMessage xm = (XMessage)data;

		String name = null;
		if(xm.isFromGroup()){
			name = xm.getGroupName();
		}else{
			name = xm.getUserName();
			if(TextUtils.isEmpty(name)){
				name = xm.getUserId();
			}
		}
		
		if(xm.getFromType() == XMessage.FROMTYPE_SYSTEMNOTIFY){
			name = "\u7cfb\u7edf\u6d88\u606f";
		}
		
		if(!TextUtils.isEmpty(name)){
			rc.setName(name);
		}
		if(xm.getFromType() == XMessage.FROMTYPE_SYSTEMNOTIFY){
			rc.setContent(xm.getContent());
		}else{
			rc.setContent(getContent(rc, xm));
		}
		
		if(xm.getFromType() == XMessage.FROMTYPE_SINGLE){
			rc.setActivityType(ActivityType.SingleChat);
		}else if(xm.getFromType() == XMessage.FROMTYPE_GROUP){
			rc.setActivityType(ActivityType.GroupChat);
		}else if(xm.getFromType() == XMessage.FROMTYPE_DISCUSSION){
			rc.setActivityType(ActivityType.DiscussionChat);
		}else if(xm.getFromType() == XMessage.FROMTYPE_SYSTEMNOTIFY){
			rc.setActivityType(ActivityType.SystemNotifyFold);
		}else if(xm.getFromType() == XMessage.FROMTYPE_BIZ){
			if(xm.getType() != XMessage.TYPE_BIZ_HTML &&
					xm.getType() != XMessage.TYPE_BIZ_IMAGE &&
					xm.getType() != XMessage.TYPE_BIZ_TEXT){
				rc.setActivityType(ActivityType.Channel);
			}else{
				rc.setActivityType(ActivityType.BIZ);
			}
		}else if(xm.getFromType() == XMessage.FROMTYPE_GROUPAPP){
			if(!TextUtils.isEmpty(xm.getSceneType()) && !"msg".equals(xm.getSceneType())){
				rc.setActivityType(ActivityType.GroupChat);
			}else{
				rc.setActivityType(ActivityType.Channel);
			}
		}else if(xm.getFromType() == XMessage.FROMTYPE_VALIDATE){
			rc.setLocalAvatar(8);
			rc.setActivityType(ActivityType.Validate);
			rc.setName(XApplication.getApplication().getString(R.string.validate));
			GCMessage gcMessage = (GCMessage)data;
			rc.setContent(gcMessage.getContent());
		}
		
		if(xm.getType() == 6){
			rc.setUnreadMessageCount(rc.getUnreadMessageCount()+(int)xm.getFileSize()-1);
		}
	}

	@Override
	public String getId(Object data) {
		XMessage xm = (XMessage)data;
		return xm.getFromType() == XMessage.FROMTYPE_SYSTEMNOTIFY ? SYSTEMNOTIFY : xm.getOtherSideId();
	}

	@Override
	public boolean isUnread(Object data) {
		boolean result = true;
		XMessage xm = (XMessage)data;
		if(xm.isFromSelf() && xm.getType() == XMessage.TYPE_ENHANCE){
			result = !xm.isReaded();
		}else if(xm.isFromSelf() || xm.getType() == XMessage.TYPE_PROMPT){
			result =  false;
		}else{
			result =  !xm.isReaded();
		}
		return result;
	}

	public String getContent(RecentChat rc ,XMessage xm){
		int msgType = xm.getType();
		String fromName = "";
		String strContent = xm.getContent();
		String rcContent = rc.getContent() == null ? "" : rc.getContent();
		String oldAt = "";
		String contentAt = GCApplication.getApp().getResources().getString(R.string.somebody_at_me);
		boolean containAt = rcContent.contains(contentAt);
		if(xm.getFromType() == XMessage.FROMTYPE_GROUP || xm.getFromType() == XMessage.FROMTYPE_GROUPAPP){
			if(TextUtils.isEmpty(xm.getSceneType())){
				fromName = TextUtils.isEmpty(xm.getUserName()) ? "" : (xm.getUserName() + ":");
			}else if("msg".equals(xm.getSceneType())){
				fromName = TextUtils.isEmpty(xm.getUserName()) ? "" : (xm.getUserName() + ":");
			}else if(!"msg".equals(xm.getSceneType())){
				strContent = "[\u5e94\u7528\u6d88\u606f]" + xm.getSceneType();
			}
		}
		
		oldAt = containAt ? contentAt : "";
		
		if(msgType == XMessage.TYPE_VOICE) {
			if(TextUtils.isEmpty(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_voice);
			}else{
				strContent = "[\u5e94\u7528\u6d88\u606f]" + xm.getSceneType();
			}
		}else if(msgType == XMessage.TYPE_PHOTO){
			if(TextUtils.isEmpty(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_photo);
			}else if("msg".equals(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_photo);
			}else{
				strContent = "[\u5e94\u7528\u6d88\u606f]" + xm.getSceneType();
			}
		}else if(msgType == XMessage.TYPE_VIDEO){
			if(TextUtils.isEmpty(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_video);
			}else{
				strContent = "[\u5e94\u7528\u6d88\u606f]" + xm.getSceneType();
			}
		}else if(msgType == XMessage.TYPE_FILE){
			if(TextUtils.isEmpty(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_file);
			}else if("msg".equals(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_file);
			}else{
				strContent = "[\u5e94\u7528\u6d88\u606f]" + xm.getSceneType();
			}
		}else if(msgType == XMessage.TYPE_LOCATION){
			if(TextUtils.isEmpty(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_location);
			}else if("msg".equals(xm.getSceneType())){
				strContent = oldAt + fromName + XApplication.getApplication().getString(R.string.msg_location);
			}else{
				strContent = "[\u5e94\u7528\u6d88\u606f]" + xm.getSceneType();
			}
		}else{
			if(rc.getActivityType() != ActivityType.SingleChat){
				if(TextViewLeftProvider.isGoodJson(strContent)){
					if(isContentContaisAt(strContent)){
						if(xm.isFromSelf()){
	         				strContent = parserJsonString(strContent,fromName,false,contentAt);
						}else{
							if(strContent.contains(GCApplication.getLocalUser()) || strContent.contains("all")){
								strContent = parserJsonString(strContent,fromName,true,contentAt);
							}else{
								if(containAt){
									strContent = parserJsonString(strContent,fromName,true,contentAt);
								}else{
									strContent = parserJsonString(strContent,fromName,false,contentAt);
								} 
							}
						}
					}else{
						Gson gson = new Gson();
						ReplyModel replyBean = gson.fromJson(strContent,ReplyModel.class);
						if(replyBean != null) {
							String tempContent = !TextUtils.isEmpty(replyBean.getContent())
									? replyBean.getContent() : strContent;
							if(containAt){
								tempContent = contentAt + fromName + tempContent;
							}else{
								tempContent =  fromName + tempContent;
							}
							replyBean.setContent(tempContent);
							strContent = gson.toJson(replyBean);
						}
					}						
				} else if(!TextUtils.isEmpty(strContent) && strContent.contains(Timer)){
					if(xm.isFromSelf()){
						strContent = fromName + strContent.substring(0, strContent.indexOf(Timer));
					}else{
						if(strContent.contains(GCApplication.getLocalUser()) || strContent.contains("all")){
							strContent =  contentAt + fromName + strContent.substring(0, strContent.indexOf(Timer));
						}else{
							if(containAt){
								strContent = contentAt + fromName + strContent.substring(0, strContent.indexOf(Timer));
							}else{
								strContent = fromName + strContent.substring(0, strContent.indexOf(Timer));
							} 
						}
					}
				} else {
					if(containAt){
						strContent = contentAt + fromName + strContent;
					}else{
						strContent = fromName + strContent;
					}
				}
			}
		}
	
		return strContent;
	}
	
	public int getLocalAvatar(XMessage xm){
		int headPortait = 0;
		
		int fromType = xm.getFromType();
		
		Group mGroup = null;
		if(xm.getGroupId() != null){
			Event e = AndroidEventManager.getInstance().runEvent(
					EventCode.IM_GetGroupType,
					xm.getGroupId());
			if(e.isSuccess()){
				mGroup = (Group)e.getReturnParamAtIndex(0);
			}
		}

		if(fromType == XMessage.FROMTYPE_GROUP || fromType == XMessage.FROMTYPE_DISCUSSION){
			headPortait = 1;

			if(mGroup != null && !mGroup.getGrpType().equals("2")){
				headPortait = 2;
			}
		}
		return headPortait;
	}
	
    private String parserJsonString(String strContent,String fromName,boolean isAt,String contentAt){
        Gson gson = new Gson();
		ReplyModel replyBean = gson.fromJson(strContent,ReplyModel.class);
		if(replyBean != null) {
			String tempContent = replyBean.getContent();
			try{
				if(isAt){
				    tempContent = contentAt + fromName + tempContent.substring(0, tempContent.indexOf(Timer));
				}else{
				    tempContent = fromName + tempContent.substring(0, tempContent.indexOf(Timer));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			replyBean.setContent(tempContent);
			strContent = gson.toJson(replyBean);
		}
		return strContent;
    }
    
    
    //判断内容中是否包含分隔符和json
    private boolean isContentContaisAt(String strContent){
    	boolean isContentContaisAt = false;
    	Gson gson = new Gson();
		ReplyModel replyBean = gson.fromJson(strContent,ReplyModel.class);
		if(replyBean != null) {
			String tempContent = replyBean.getContent();
			if(!TextUtils.isEmpty(tempContent) && tempContent.contains(Timer)){
				isContentContaisAt = true;
			}
		}
		
		return isContentContaisAt;
    }

}
