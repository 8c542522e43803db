/*
 * Binds each recent-chat row: an unread badge, an avatar picked by activity type, a call-state
 * icon, a pinned marker, the name, a formatted time and a preview line. getView fills a recycled
 * ViewHolder from the RecentChat at the position and builds the preview in the content field over
 * several passes. First it unwraps JSON reply payloads, then rewrites group-chat sender prefixes
 * and adds a group-header label, then applies draft text and its markers. The preview reads the
 * static mGroupHeaderID list and GCIMSystem.mMapCacheGroupId, so both must be filled before rows
 * bind for the label to appear.
 */
package com.garbenor.gocom.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.LocalAvatar;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.utils.BitmapUtil;
import com.garbenor.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/*
 * 最近联系列表适配类
 */
public class RecentChatAdapter extends SetBaseAdapter<RecentChat>{
	/**
	 * Time patterns chosen by getSendTimeShow: hour:minute for today, month and day within the
	 * current year, and year, month and day otherwise.
	 */
	private static final SimpleDateFormat DATEFORMAT_HM=new SimpleDateFormat("H:mm", Locale.getDefault());
    private static final SimpleDateFormat DATEFORMAT_MD=new SimpleDateFormat("M月d日", Locale.getDefault());
    private static final SimpleDateFormat DATEFORMAT_YMD=new SimpleDateFormat("y年M月d日", Locale.getDefault());

	private Context mContext;
	/**
	 * Group ids that get the "[群头条]" preview label; it is static, so every adapter instance and
	 * outside code share one list.
	 */
	public static ArrayList<String> mGroupHeaderID = new ArrayList<String>();
	/**
	 * Working preview text, reassigned on every bind from the chat's content and rewritten step by
	 * step in getView.
	 */
	private String content = "";

	public RecentChatAdapter(Context context){
		mContext = context;
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates the row and caches its child views only when nothing can be recycled; a
		// recycled view gets its holder back from the tag.
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.adapter_recentchat, null);
			holder=new ViewHolder();
			holder.mImageViewShowState = (ImageView) convertView.findViewById(R.id.iv_ifShowMedia);
			holder.mImageViewAvatar=(ImageView)convertView.findViewById(R.id.ivAvatar);
			holder.mTextViewName=(TextView)convertView.findViewById(R.id.tvName);
			holder.mTextViewTime=(TextView)convertView.findViewById(R.id.tvTime);
			holder.mTextViewMessage=(TextView)convertView.findViewById(R.id.tvMessage);
			holder.mTextViewUnreadMessageCount=(TextView)convertView.findViewById(R.id.tvNumber);
			holder.mRecentchatTrigle=(ImageView)convertView.findViewById(R.id.recentchat_trigle);

			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		RecentChat recentChat=(RecentChat)getItem(position);

		// Stays 0 when the item is null, which hides the badge below.
		int nUnreadMessageCount = 0;
		if (recentChat != null) {
			nUnreadMessageCount = recentChat.getUnreadMessageCount();
		}

        if(nUnreadMessageCount>0){
            holder.mTextViewUnreadMessageCount.setVisibility(View.VISIBLE);
            holder.mTextViewUnreadMessageCount.setText(String.valueOf(nUnreadMessageCount));
            // Counts above 99 replace the number, e.g. 150 is shown as "99+".
            if(nUnreadMessageCount>99){
                holder.mTextViewUnreadMessageCount.setText("99+");
            }
        }else{
            holder.mTextViewUnreadMessageCount.setVisibility(View.INVISIBLE);
        }
		if(recentChat!=null){
			String name=recentChat.getName();
			// A single chat whose stored name is just its id gets the user name looked up from the
			// user-info provider instead.
			if(recentChat.getId().equals(name) && recentChat.getActivityType()==ActivityType.SingleChat){
				name=GCUserBaseInfoProvider.getInstance().loadUserName(recentChat.getId());
			}
			AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
			// A local avatar takes priority over the type-based avatar loads; ChannelFold and
			// SystemNotifyFold need no id, and any other type falls back to the id-and-name
			// loader.
			if (recentChat.isLocalAvatar()) {

				holder.mImageViewAvatar.setImageBitmap(BitmapUtil.toRoundRectBitmap(((BitmapDrawable)mContext.getResources().getDrawable(LocalAvatar.getLocalAvatarResId(recentChat.getLocalAvatar()))).getBitmap()));
			} else if (recentChat.getActivityType() == ActivityType.Channel) {
				avatarHttpPresenter.displayAvatarWithRefreshChannel(mContext, recentChat.getId(), holder.mImageViewAvatar, false);
			} else if (recentChat.getActivityType() == ActivityType.BIZ) {
				avatarHttpPresenter.displayAvatarWithRefreshBiz(mContext, recentChat.getId(), holder.mImageViewAvatar, false);
			} else if (recentChat.getActivityType() == ActivityType.GroupChat) {
				avatarHttpPresenter.displayAvatarWithRefreshGroup(mContext, recentChat.getId(), holder.mImageViewAvatar, false);
			} else if (recentChat.getActivityType() == ActivityType.ChannelFold) {
				avatarHttpPresenter.displayAvatarWithRefreshChannelFold(mContext, holder.mImageViewAvatar, false);
			} else if (recentChat.getActivityType() == ActivityType.SystemNotifyFold) {
				avatarHttpPresenter.displayAvatarWithRefreshSystemNotifyFold(mContext, holder.mImageViewAvatar, false);
			} else {
				avatarHttpPresenter.displayAvatarWithRefresh(mContext, recentChat.getId(), name,null, holder.mImageViewAvatar, false);
			}
			//视频语音
			if("audio".equals(recentChat.getStateType())){  //发起语音通话
				holder.mImageViewShowState.setVisibility(View.VISIBLE);
				holder.mImageViewShowState.setBackgroundResource(R.drawable.zhuye_icon_yuyin_bucanyu);
			}else if("video".equals(recentChat.getStateType())){//发起视频通话
				holder.mImageViewShowState.setVisibility(View.VISIBLE);
				holder.mImageViewShowState.setBackgroundResource(R.drawable.zhuye_icon_shipin_bucanyu);
			}else if("inaudio".equals(recentChat.getStateType())){//参与语音通话
				holder.mImageViewShowState.setVisibility(View.VISIBLE);
				holder.mImageViewShowState.setBackgroundResource(R.drawable.zhuye_icon_yuyin_canyu);
			}else if("invideo".equals(recentChat.getStateType())){//参与视频通话
				holder.mImageViewShowState.setVisibility(View.VISIBLE);
				holder.mImageViewShowState.setBackgroundResource(R.drawable.zhuye_icon_shipin_canyu);
			}else{
				holder.mImageViewShowState.setVisibility(View.GONE);
			}

			// Pinned single, group and channel chats show the pin marker; other pinned types hide
			// it and push DB_TopRecentChatChanged on each bind.
			if(recentChat.isTopRecent()){
				if(recentChat.getActivityType()==ActivityType.SingleChat || recentChat.getActivityType()==ActivityType.GroupChat || recentChat.getActivityType()==ActivityType.Channel){
					convertView.setBackgroundResource(R.drawable.selector_lv_item);
					holder.mRecentchatTrigle.setVisibility(View.VISIBLE);
				}else {
					convertView.setBackgroundResource(R.drawable.selector_lv_item);
					holder.mRecentchatTrigle.setVisibility(View.GONE);
					AndroidEventManager.getInstance().pushEvent(EventCode.DB_TopRecentChatChanged);
				}
			}else{
				convertView.setBackgroundResource(R.drawable.selector_lv_item);
				holder.mRecentchatTrigle.setVisibility(View.GONE);
			}

			holder.mTextViewName.setText(name);
			holder.mTextViewTime.setText(getSendTimeShow(recentChat.getTime()));
			content = recentChat.getContent();
			if (content == null) {
				content = "";
			}

			String groupName = "";
			String testContent = content;
			// Content that does not start with "{" but contains ":{" is split into a sender prefix
			// and a JSON part. For example, a group chat with "alice:{...}" gives groupName
			// "alice:" and testContent "{...}".
			if (!(content.indexOf("{") == 0)) {
				if (content.contains(":{")) {
					if (recentChat.getActivityType() == ActivityType.GroupChat) {
						groupName = content.substring(0, content.indexOf(":") + 1);
					}
					int json = content.indexOf("{");
					testContent = content.substring(json);
				}
			}

			// Valid JSON is parsed as a ReplyModel and its content is shown. With the example
			// above and reply content "hi", the preview becomes "alice:hi". If the reply content
			// is empty, the raw JSON is used instead.
			if (!TextUtils.isEmpty(testContent) && TextViewLeftProvider.isGoodJson(testContent)) {
				Gson gson = new Gson();
				ReplyModel replyModel = gson.fromJson(testContent, ReplyModel.class);
				content = replyModel.getContent();
				if (!TextUtils.isEmpty(groupName)) {
					if(!TextUtils.isEmpty(content)) {
						content = groupName + content;
					}else {
						content = groupName + testContent;
					}
				} else {
					if (TextUtils.isEmpty(content)) {
						content = testContent;
					}
				}
			}

			if(recentChat.getActivityType() == ActivityType.GroupChat){
				String atString = GCApplication.getApp().getResources().getString(R.string.somebody_at_me);
				if(content!=null && content.contains(":")){
					// The limit of 2 splits only at the first colon, so username[0] is the sender
					// part and username[1] is the rest, colons included.
					String[] username = content.split(":",2);
					// When the sender part is the local user's id, every occurrence of that id is
					// replaced by the local user's display name.
					if (username[0].equals(GCApplication.getLocalUser())) {
						content = content.replace(GCApplication.getLocalUser(),GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser()));
					} else if(username.length>1 && username[1].contains(username[0]) && !username[1].contains("@")){
						StringBuffer strB = new StringBuffer();
						for (int i=1; i<username.length; i++){
							strB.append(username[i]);
						}
						content = strB.toString();
						if (!content.contains("撤回了一条消息")) {
							content = username[0] + ":" + content;
						}
					} else if(username.length>1 && username[0].equals(GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser()))){
						if(mContext.getResources().getString(R.string.you_revoke_message).equals(username[1])){
							content = mContext.getResources().getString(R.string.you_revoke_message);
						}
					}else if(username.length>1 && (atString+username[1]).contains(username[0])){
						if (!username[1].contains("撤回了一条消息")) {
							if(username[0].contains(atString)){
								username[0] = username[0].replace(atString,"");
							}
							username[1] = username[0] + ":" + username[1];
						}
						content = atString+username[1];
					}
				}
				/*增加群头条的判断*/
				if(!TextUtils.isEmpty(content) && TextUtils.isEmpty(recentChat.getDraftText())
						&& !content.startsWith(atString) && mGroupHeaderID!=null && mGroupHeaderID.size()>0 && GCIMSystem.mMapCacheGroupId.containsKey(recentChat.getId())){
					// Prefixes "[群头条]" only when there is no draft, the preview does not start
					// with the at-string and the group is in both mGroupHeaderID and the cached
					// group map.
					String groupId = recentChat.getId();
					if (mGroupHeaderID.contains(groupId)){
						content = content.replace(content,"[群头条]"+content);
					}
				}else if(TextUtils.isEmpty(content) && mGroupHeaderID.contains(recentChat.getId()) && GCIMSystem.mMapCacheGroupId.containsKey(recentChat.getId())){
					content = "[群头条]";
				}
			}
			String contentAtString = GCApplication.getApp().getResources().getString(R.string.somebody_at_me);
			// With draft text present, a preview that lacks the draft marker is replaced by the
			// draft. A preview that has the marker keeps its text and only loses the at-string or
			// the group-header label.
			if(!TextUtils.isEmpty(recentChat.getDraftText()) && !TextUtils.isEmpty(content)){
				if (content.startsWith(contentAtString)){
					if (!content.contains("!~~~~!_draft")) {
						content = recentChat.getDraftText();
					}else {
						content = content.replace(contentAtString,"");
					}
				}else if(content.contains("[群头条]")){
					if (!content.contains("!~~~~!_draft")) {
						content = recentChat.getDraftText();
					}else {
						content = content.replace("[群头条]","");
					}
				}else {
					if (!content.contains("!~~~~!_draft")) {
						content = recentChat.getDraftText();
					}
				}
			}
			// The draft marker is shown as "[草稿]", and everything from the "!*~*!" marker onward
			// is cut off.
			if (!TextUtils.isEmpty(content) && content.contains("!~~~~!_draft")) {
				content = content.replace("!~~~~!_draft","[草稿]");
			}
			if(!TextUtils.isEmpty(content) && content.contains("!*~*!")){
				content = content.substring(0, content.indexOf("!*~*!"));
			}
			// A single-chat preview that starts with the at-string is set as plain text, without
			// expression spans.
			if (recentChat.getActivityType() == ActivityType.SingleChat && !TextUtils.isEmpty(content) && content.contains(contentAtString) && content.startsWith(contentAtString)) {
				holder.mTextViewMessage.setText(content);
			} else {
				holder.mTextViewMessage.setText(ExpressionCoding.spanMessage(mContext, content, 0.6f, 0,true,false));
				// The final spanMessage call decides what is shown: its last argument is true when
				// the chat has draft text or its id is "channelfold".
				if(TextUtils.isEmpty(recentChat.getDraftText()) && !recentChat.getId().equals("channelfold")){
					holder.mTextViewMessage.setText(ExpressionCoding.spanMessage(mContext, content, 0.6f, 0,true,false));
				}else {
					holder.mTextViewMessage.setText(ExpressionCoding.spanMessage(mContext, content, 0.6f, 0,true,true));
				}
			}
		}
		return convertView;
	}

	/**
	 * Returns "" for a time of 0 and a formatted string otherwise; if formatting throws, the
	 * result stays null.
	 */
	private String getSendTimeShow(long lSendTime){
		String sTimeTips="";
		if(lSendTime==0){
			sTimeTips="";
		}else{
			sTimeTips=null;
			try{
				Date date=new Date(lSendTime);

				if(DateUtils.isToday(lSendTime)){
					sTimeTips=DATEFORMAT_HM.format(date);
				}else if(DateUtils.isInCurrentYear(lSendTime)){
					sTimeTips=DATEFORMAT_MD.format(date);
				}else{
					sTimeTips=DATEFORMAT_YMD.format(date);
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return sTimeTips;
	}

	/**
	 * Child views of one row, created once per inflated view and reused through the view's tag.
	 */
	private static class ViewHolder{
		public ImageView mImageViewShowState;											// 是否显示音视频聊天
	    public ImageView mImageViewAvatar;												// 头像
	    public TextView mTextViewName; 													// 名称
	    public TextView mTextViewTime;													// 时间
	    public TextView mTextViewMessage;												// 聊天消息
	    public TextView mTextViewUnreadMessageCount;									// 未读消息条数
		public ImageView mRecentchatTrigle;												// 置顶聊天标识
	}
}
