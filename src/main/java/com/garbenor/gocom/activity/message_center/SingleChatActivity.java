/*
 * Runs a one-to-one chat screen on top of BaseChatActivity, adding whitelist gating, reply
 * quoting, forwarded-content sending and audio/video call start-up. Callers enter through the
 * static launch methods, which pack the peer id, name and any forwarded payload into Intent
 * extras. onResume reads those extras once and sends the payload, then clears the intent so
 * nothing is sent twice. Results from the event manager arrive in onEventRunEnd, which updates
 * shared flags such as mCanSend and mVAWhiteList; the send and call paths read those flags later.
 * Call buttons are only offered when the stored rights string allows them, and each call first
 * passes a confirm dialog and several state checks.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.google.gson.Gson;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.BaseChatActivity;
import com.garbenor.gocom.activity.agora_media.WebRTCFloatingWindowService;
import com.garbenor.gocom.activity.agora_media.WebRTCView;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SingleChatActivity extends BaseChatActivity {

	/**
	 * Local prompt message; when a GC_WhitelistApproved event arrives, this instance is removed
	 * from the adapter and sending is enabled.
	 */
	GCMessage gm = new GCMessage(GCMessage.buildMessageId(), XMessage.TYPE_PROMPT);

	private Thread thread1, thread2;

	/**
	 * Messages held back until the contact's vcard result arrives; onEventRunEnd sends them or
	 * marks them sent, and onDestroy marks any that remain as sent in the database.
	 */
	private List<XMessage> mCacheSendMessage = new ArrayList<XMessage>();

	private AlertDialog.Builder builder;

	private LayoutInflater layoutInflater;

	private TextView showTitle, showWarning;
	
	/**
	 * Counts consecutive re-check requests for GC_CheckWhitelistForRight, so one re-query at most
	 * is pushed before the counter resets to 0.
	 */
	private int countOneTime;
	
	
	/**
	 * Set from the "isintransit" extra in onResume and set back to false after the next message is
	 * saved and sent.
	 */
	private Boolean ifIntransit;

	/**
	 * Banner that shows the number of unread messages above the visible part of the list and jumps
	 * to them when tapped.
	 */
	private View mUnreadUpListView;

	private TextView mUnreadUpCount;

	/**
	 * The Handler is created while the activity is constructed, so what 1 is handled on that
	 * thread and can hide the banner; it is posted in response to UNREADMARKGONE.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mUnreadUpListView != null) {
					mUnreadUpListView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before any listener or view work so the base class treats this screen as a chat.
		isChat = true;

		addImageButtonInTitleRight(R.drawable.select_single_chat_btn);

		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.GC_WhitelistApproved);
		addAndManageEventListener(EventCode.GC_CheckWhitelist);
		addAndManageEventListener(EventCode.GC_CheckWhitelistForRight);
		addAndManageEventListener(EventCode.GC_GetWhitelistLocal);
		addAndManageEventListener(EventCode.MODIFYWHITELIST);
		addAndManageEventListener(EventCode.GC_GetWhitelist);

		addAndManageEventListener(EventCode.SEND_PHOTO);
		addAndManageEventListener(EventCode.SEND_WEBSHARE_INFOMATION);
		addAndManageEventListener(EventCode.SEND_LOCATION_INFO);
		addAndManageEventListener(EventCode.SAVE_TRANSFER_Draft);
		addAndManageEventListener(EventCode.UNREADMARKGONE);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		addAndManageEventListener(EventCode.GET_CHANNEL_APP_EXT);
		addAndManageEventListener(EventCode.SEND_EMOTION_MESSAGE);
		// Registered directly rather than through addAndManageEventListener, so onDestroy has to
		// remove it by hand.
		mEventManager.addEventListener(EventCode.WEBRTC_SYSTEM_FINISH,this,false);
		// Plugin order is photo, video, file, location, and openWebRTC may then append audio and
		// video call entries before the list reaches the edit view.
		List<GroupApp> itemList = new ArrayList<GroupApp>();
		itemList.add(new GroupApp(GroupApp.PHOTO,"照片"));
		itemList.add(new GroupApp(GroupApp.VIDEO, "视频"));
		itemList.add(new GroupApp(GroupApp.FILE,"文件"));
		itemList.add(new GroupApp(GroupApp.LOCATION_SHARE,"位置"));
		
		openWebRTC(itemList);
		
		mEditView.setPluginList(itemList);
		// The vcard is loaded with runEvent on a worker thread so the UI thread is not blocked;
		// its result comes back through onEventRunEnd as IM_LoadVCard.
		thread1 = new Thread() {
			public void run() {
				mEventManager.runEvent(EventCode.IM_LoadVCard, mId);
			}
		};

		thread1.start();
		
		mEventManager.pushEvent(EventCode.GC_CheckWhitelistForRight,
				mId);
		
		
		
		mUnreadUpListView = findViewById(R.id.listview_unread_up);
		mUnreadUpCount = (TextView) findViewById(R.id.unreadup_count);
		// Posted so that it runs after the list has been laid out; before that the first visible
		// position does not yet reflect the restored scroll position.
		mListView.post(new Runnable() {

			@Override
			public void run() {
				int lastPosition = mListView.getFirstVisiblePosition();
				// The banner shows only when there are unread messages and the top row is more
				// than 3 rows past the first unread one; for example, with the unread start at 10
				// the banner needs a first visible position of 14 or more.
				if (nUnreadMessageCount > 0
						&& lastPosition > mUnreadPositionOfWhole + 3) {
					mUnreadUpListView.setVisibility(View.VISIBLE);
					String countString = "";
					// Counts above 99 are capped in the label, so 120 unread messages show as
					// "99+" followed by the suffix.
					if (nUnreadMessageCount > 99) {
						countString = "99+" + "条新消息";
					} else {
						countString = nUnreadMessageCount + "条新消息";
					}
					mUnreadUpCount.setText(countString);
					mUnreadUpListView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The unread index counts only data rows, so the header count is added
							// to turn it into a ListView position.
							if (mUnreadPositionOfWhole > 0) {
								final int headerViewsCount = mListView
										.getHeaderViewsCount();
								int fromFirstPosition = mListView
										.getFirstVisiblePosition();
								mListView
										.setSelection(mUnreadPositionOfWhole
												+ headerViewsCount);
								int fromLastPosition = mListView
										.getFirstVisiblePosition();
								// If the first visible position did not change, the selection has
								// not taken effect yet and is repeated after 600 ms.
								if (fromFirstPosition == fromLastPosition) {
									mHandler.postDelayed(new Runnable() {// retry when the first selection did not move the list

														@Override
														public void run() {
															mListView
																	.setSelection(mUnreadPositionOfWhole
																			+ headerViewsCount);
														}
													}, 600);
								}
							} else {
								// With no positive unread index the list scrolls to its first row,
								// using the same delayed retry.
								int fromFirstPosition = mListView
										.getFirstVisiblePosition();
								mListView
										.setSelection(0);
								int fromLastPosition = mListView
										.getFirstVisiblePosition();
								if (fromFirstPosition == fromLastPosition) {
									mHandler.postDelayed(new Runnable() {// retry when the first selection did not move the list

														@Override
														public void run() {
															mListView
																	.setSelection(0);
														}
													}, 600);
								}
							}
							mUnreadUpListView.setVisibility(View.GONE);
						}
					});
				} else {
					mUnreadUpListView.setVisibility(View.GONE);
				}
			}
		});
		
		
		//update for reply
		dealWithReturnMessageLogic();
		String replyTag = getIntent().getStringExtra("replyalone");
		// A "replyalone" extra of "1" opens this chat with the reply bar already filled from the
		// model stored on ReplyBoardActivity; a null or other value skips this.
		if(!TextUtils.isEmpty(replyTag) && replyTag.equals("1")){
			if(ReplyBoardActivity.mReplyModelAlone != null)
			doReturnMessageDialog(ReplyBoardActivity.mReplyModelAlone,"1");
		}
	}
	
	private RelativeLayout mReturnRL;
	private TextView mReturnName;
	private TextView mReturnContent;
	private ImageView mReturnClose;
	
	/**
	 * Looks up the reply bar views and hides the bar; its close button clears the shown text and
	 * the static ChatActivity.mReplyModel.
	 */
	private void dealWithReturnMessageLogic(){
		mReturnRL = (RelativeLayout) findViewById(R.id.return_rl);
		mReturnName = (TextView) findViewById(R.id.return_name);
		mReturnClose = (ImageView) findViewById(R.id.return_close);
		mReturnContent = (TextView) findViewById(R.id.return_content);
		mReturnRL.setVisibility(View.GONE);
		
		mReturnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mReturnRL.setVisibility(View.GONE);
				mReturnName.setText("");
				mReturnContent.setText("");
				ChatActivity.mReplyModel = null;
			}
		});
	}
	
	@Override
	protected void doReturnMessageDialog(ReplyModel replyModel, String tag) {
		super.doReturnMessageDialog(replyModel,tag);
		mReturnRL.setVisibility(View.VISIBLE);
		if(tag.equals("1")){//original message

			mReturnName.setText(replyModel.getOriName()+":");
	        mReturnContent.setLinkTextColor(Color.parseColor("#999999"));
			// Content goes through ExpressionCoding.spanMessage at a 0.7 scale and is then made
			// clickable, with links drawn in grey.
			mReturnContent.setText(TextViewLeftProvider.getClickableHtml(this, ExpressionCoding.spanMessage(this,replyModel.getContent(),0.7f,0,false,false),mReturnContent,null));
			//save fromname and replycontent for later dospan
			replyModel.setReplayContent(replyModel.getContent());
			replyModel.setFromname(replyModel.getOriName());
		}else{
			mReturnName.setText(replyModel.getFromname()+":");
	        mReturnContent.setLinkTextColor(Color.parseColor("#999999"));
			mReturnContent.setText(TextViewLeftProvider.getClickableHtml(this, ExpressionCoding.spanMessage(this,replyModel.getReplayContent(),0.7f,0,false,false), mReturnContent, null));
		}
		
		mEditView.setEditText(this, "");

		mReplyModel =replyModel;
	}
	
	@Override
	protected String doReturnMessageAdding(String content) {
		String msg ="";
		if(mReplyModel != null){
			mReplyModel.setContent(content);
			
			String replyContent = mReplyModel.getReplayContent();
			//for consistency of fromname and replycontent
			if(!TextUtils.isEmpty(replyContent) && replyContent.contains("!*~*!")){
				replyContent = replyContent.substring(0,replyContent.indexOf("!*~*!"));
				mReplyModel.setReplayContent(replyContent);
			}
			
			Gson gson = new Gson();
			msg = gson.toJson(mReplyModel);
		}else{
			msg = content;
		}
		return msg;
	}
	
	@Override
	protected void replySendingOver() {
		super.replySendingOver();
		mReturnRL.setVisibility(View.GONE);
		mReturnName.setText("");
		mReturnContent.setText("");
		mReplyModel = null;
	}

	/**
	 * Reads the comma-separated rights value: a "1" entry adds the audio call plugin and a "2"
	 * entry adds the video call plugin. For "1,2" both are added; an empty value splits to a
	 * single empty entry and adds neither.
	 */
	public void openWebRTC(List<GroupApp> itemList) {
		
		String encrypt = (String) SharedPreferenceManager.getSPValue("rights_encrypt","rights", "");
		List item = Arrays.asList(encrypt.split(","));
		if(item.contains("1")){
			itemList.add(new GroupApp(GroupApp.WEBRTC_AUDIO, "语音通话"));
		}
		if(item.contains("2")){
			itemList.add(new GroupApp(GroupApp.WEBRTC_VIDEO, "视频通话"));
		}
	}
	
	@Override
	protected void onDestroy() {
        // Leftover cached messages are marked sent and written back before the base class tears
        // down.
        if (mCacheSendMessage.size() > 0) {
            for (XMessage xm : mCacheSendMessage) {
                xm.setSended();
                xm.updateDB();
            }
        }
		super.onDestroy();
		thread1 = null;
		thread2 = null;
		// Called after super.onDestroy so the input method helper releases its hold on this
		// activity.
		SystemUtils.fixInputMethodManagerLeak(this);
		mEventManager.removeEventListener(EventCode.WEBRTC_SYSTEM_FINISH,this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		// The title starts as the name passed in the intent; the IM_LoadVCard result may replace
		// it later.
		ba.mTitleText = mName;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		SingleChatInfoActivity.launch(SingleChatActivity.this, mId, mName);
	}

	/**
	 * Each launch variant does nothing when the id is the logged-in user's own. Otherwise it opens
	 * the chat with CLEAR_TOP, so an existing instance above it in the task is reused and the
	 * activities on top are closed. A null name is stored as "".
	 */
	public static void launch(Activity activity, String strUserId,
			String strUserName, String tagReply) {
		if (!GCApplication.isLocalUser(strUserId)) {
			Intent it = new Intent(activity, SingleChatActivity.class);
			it.putExtra("id", strUserId);
			it.putExtra("name", strUserName == null ? "" : strUserName);
			it.putExtra("replyalone", tagReply);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(it);
		}
	}

	public static void launch(Activity activity, String strUserId,
			String strUserName) {
		if (!GCApplication.isLocalUser(strUserId)) {
			Intent it = new Intent(activity, SingleChatActivity.class);
			it.putExtra("id", strUserId);
			it.putExtra("name", strUserName == null ? "" : strUserName);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(it);
		}
	}
	
	public static void launch(Activity activity, String strUserId,
			String strUserName, int position) {
		if (!GCApplication.isLocalUser(strUserId)) {
			Intent it = new Intent(activity, SingleChatActivity.class);
			it.putExtra("id", strUserId);
			it.putExtra("name", strUserName == null ? "" : strUserName);
			it.putExtra("position", position);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(it);

		}
	}

	/**
	 * Adds the position, message count, message id and the flag that onSendMessage reads as
	 * seeHimRefrshOnceAtSendingMsg.
	 */
	public static void launch(Activity activity, String strUserId,
			String strUserName, int position, int msgCount, boolean msgLocationTag, String msgId) {
		if (!GCApplication.isLocalUser(strUserId)) {
			Intent it = new Intent(activity, SingleChatActivity.class);
			it.putExtra("id", strUserId);
			it.putExtra("name", strUserName == null ? "" : strUserName);
			it.putExtra("position", position);
			it.putExtra("msgCount", msgCount);
			it.putExtra("seeHimRefrshOnceAtSendingMsg", msgLocationTag);
			it.putExtra("msgId", msgId);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(it);

		}
	}
	
	/**
	 * Same extras as the variant above plus "ishidelight", but no intent flags are added.
	 */
	public static void launchForSearchBydate(Activity activity, String strUserId,
			String strUserName, int position, int msgCount, boolean msgLocationTag, String msgId, boolean isHideLight) {
		if (!GCApplication.isLocalUser(strUserId)) {
			Intent it = new Intent(activity, SingleChatActivity.class);
			it.putExtra("id", strUserId);
			it.putExtra("name", strUserName == null ? "" : strUserName);
			it.putExtra("position", position);
			it.putExtra("msgCount", msgCount);
			it.putExtra("seeHimRefrshOnceAtSendingMsg", msgLocationTag);
			it.putExtra("msgId", msgId);
			it.putExtra("ishidelight", isHideLight);
			activity.startActivity(it);

		}
	}
	
	

	/**
	 * Starts the chat without the local-user check and without intent flags.
	 */
	public static void launchFromAddMember(Activity activity, String strUserId,
			String strUserName) {
		Intent it = new Intent(activity, SingleChatActivity.class);
		it.putExtra("id", strUserId);
		it.putExtra("name", strUserName == null ? "" : strUserName);
		activity.startActivity(it);
	}
	
	/**
	 * Forwards content into the chat; onResume reads these extras and sends the item. If content
	 * is JSON it is read as a ReplyModel, its inner content is used when non-empty, and that
	 * content is cut at the first "!*~*!" marker.
	 */
	public static void launchIntransit(Activity activity, String strUserId,
			String strUserName, String content, int type, boolean bool,
			String title, String description, String appUrl, String thumb,
			String sourceid, String source, String from, String memo, String appId,
			boolean isIntransit,String webUrl,String androidUrl,String iosUrl,String mFromShare,String downloadUrl) {
		Intent it = new Intent(activity, SingleChatActivity.class);
		it.putExtra("id", strUserId);
		it.putExtra("name", strUserName == null ? "" : strUserName);
		if(TextViewLeftProvider.isGoodJson(content)){
			Gson gson = new Gson();
			ReplyModel rm = gson.fromJson(content,ReplyModel.class);
			if(!TextUtils.isEmpty(rm.getContent())){
				content = rm.getContent();
			}
			if(!TextUtils.isEmpty(content) && content.contains("!*~*!")){
				content = content.substring(0,content.indexOf("!*~*!"));
			}
			
		}
		it.putExtra("content", content);
		it.putExtra("type", type);
		it.putExtra("bool", bool);
		it.putExtra("title", title);
		it.putExtra("description", description);
		it.putExtra("appUrl", appUrl);
		it.putExtra("thumb", thumb);
		it.putExtra("sourceid", sourceid);
		it.putExtra("source", source);
		it.putExtra("from", from);
		it.putExtra("memo", memo);
		it.putExtra("appid", appId);
		it.putExtra("isintransit", isIntransit);
		it.putExtra("weburl", webUrl);
		it.putExtra("androidurl", androidUrl);
		it.putExtra("iosurl", iosUrl);
		it.putExtra("mFromShare", mFromShare);
		it.putExtra("downloadUrl", downloadUrl);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);

	}
	
	/**
	 * Forwards a location message. The stored address is split on "||", so "Park||Main St" gives
	 * title "Park" and address "Main St"; with no second part the address is "".
	 */
	public static void launchIntransitForLocation(Activity activity,
			String strUserId, String strUserName, XMessage m) {
		Intent it = new Intent(activity, SingleChatActivity.class);
		it.putExtra("id", strUserId);
		it.putExtra("name", strUserName == null ? "" : strUserName);
		it.putExtra("isintransit", true);
		it.putExtra("type", m.getType());
		it.putExtra("content", "");
		it.putExtra("path", m.getPhotoFilePath());
		it.putExtra("displayName", m.getDisplayName());
		it.putExtra("x", m.getLatitude_x());
		it.putExtra("y", m.getLongitude_y());
		String[] str = m.getLocationAdress().split("\\|\\|");
		it.putExtra("title", str[0]);
		if (str.length > 1 && str[1] != null) {
			it.putExtra("adr", str[1]);
		} else {
			it.putExtra("adr", "");
		}
		it.putExtra("zoom", m.getMap_scale());
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}

	/**
	 * Forwards an emotion message; onResume rebuilds the Emotion from its id, icon and name when
	 * the type is 20.
	 */
	public static void launchIntransitForEmotion(Activity activity,
			String strUserId, String strUserName, XMessage m) {
		Intent it = new Intent(activity, SingleChatActivity.class);
		it.putExtra("id", strUserId);
		it.putExtra("name", strUserName == null ? "" : strUserName);
		it.putExtra("type", m.getType());
		it.putExtra("content", m.getContent());

		it.putExtra("emotionId", m.getEmotionId());
		it.putExtra("emotionIcon", m.getEmotionIcon());
		it.putExtra("emotionName", m.getExtString2(0));
		
		it.putExtra("isintransit", true);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}

	/**
	 * Forwards files through a Serializable list; onResume turns them into file messages only when
	 * no content extra is present.
	 */
	public static void launchIntransitForFile(Activity activity,
			String strUserId, String strUserName, ArrayList<FileItem> filelist) {
		Intent it = new Intent(activity, SingleChatActivity.class);
		it.putExtra("id", strUserId);
		it.putExtra("name", strUserName == null ? "" : strUserName);
		it.putExtra("isintransit", true);
		Bundle bundle = new Bundle();
		bundle.putSerializable("filelist", filelist);
		it.putExtras(bundle);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}

	/**
	 * Consumes the forwarding extras left by the launch methods, sends at most one item, clears
	 * the intent, and then registers for channel app results while the screen is visible.
	 */
	@Override
	protected void onResume() {
		Intent in = getIntent();
		String sourceid, source;
		if (in != null) {
			String content = in.getStringExtra("content");
			String downloadUrl = in.getStringExtra("downloadUrl");
			String title = in.getStringExtra("title");
			String description = in.getStringExtra("description");
			String appUrl = in.getStringExtra("appUrl");
			String thumb = in.getStringExtra("thumb");
			sourceid = in.getStringExtra("sourceid");
			source = in.getStringExtra("source");
			String from = in.getStringExtra("from");
			String memo = in.getStringExtra("memo");
			String appId = in.getStringExtra("appid");
			String weburl = in.getStringExtra("weburl");
			String androidurl = in.getStringExtra("androidurl");
			String iosurl = in.getStringExtra("iosurl");
			String mFromShare = in.getStringExtra("mFromShare");
			boolean isIntransit = in.getBooleanExtra("isintransit", false);
			
			int msgType = in.getIntExtra("type", 0);
			
			ifIntransit = in.getBooleanExtra("isintransit", false);
			
			boolean isFromSelf = in.getBooleanExtra("bool", false);
			
			String path = in.getStringExtra("path");
			String displayName = in.getStringExtra("displayName");
			double location_x = in.getDoubleExtra("x", 0);
			double location_y = in.getDoubleExtra("y", 0);
			String locationTitle = in.getStringExtra("title");
			String locationAdr = in.getStringExtra("adr");
			// The zoom extra is put as a float (the message's map scale). It defaults to 14 when
			// no zoom was put.
			float zoom = in.getFloatExtra("zoom", 14);
			
			// Holds the list put by launchIntransitForFile, or null when none was put.
			ArrayList<FileItem> fileList = (ArrayList<FileItem>) in
					.getSerializableExtra("filelist");
			
			// Content plus a non-zero type dispatches by type: 1 text, 2 voice, 3 photo, 17
			// location, 20 emotion. Types 9, 8, 7, 15 and 11 go to onSendInformation, and any
			// other type sends nothing.
			if(content != null && msgType != 0){//online transfer logic
				isTransfer = true;
				
				if(msgType == 1){
					onSendText(content,null);	
				}else if(msgType == 2){
					onSendVoice(content,null);
				}else if(msgType == 3){
					if(isFromSelf){
						sendPhoto(content,downloadUrl,isIntransit,null);
					}else{
						sendPhoto(content,downloadUrl,isIntransit,null);
					}
				}else if(msgType == 17){
					sendLocation(path,displayName,location_x,location_y,locationTitle,locationAdr,zoom,isIntransit,null);
				}else if(msgType == 9 || msgType == 8
						|| msgType == 7 || msgType == 15 || msgType == 11 ){
					// When a source is present it is passed to onSendInformation; otherwise the
					// "from" extra takes its place. In both cases appId "posts" or "news" replaces
					// the source id.
					if (source != null && !source.equals("")) {
						if(!TextUtils.isEmpty(appId)){
    						if(appId.equals("posts")){
    							sourceid = "posts";
    						}else if(appId.equals("news")){
    							sourceid = "news";
    						}
    					}
    					if(!TextUtils.isEmpty(appUrl)){
    						// Cuts at the last dot, so "page.html.myurl=android" becomes
    						// "page.html".
    						if(appUrl.endsWith(".myurl=android")){
    							appUrl = appUrl.substring(0, appUrl.lastIndexOf("."));
    						}
    					}
    					
    					onSendInformation(title, description, appUrl, thumb,
    							sourceid, source, memo,weburl,androidurl,iosurl,mFromShare,null);
					}else{
						if(!TextUtils.isEmpty(appId)){
    						if(appId.equals("posts")){
    							sourceid = "posts";
    						}else if(appId.equals("news")){
    							sourceid = "news";
    						}
    					}
    					if(!TextUtils.isEmpty(appUrl)){
    						if(appUrl.endsWith(".myurl=android")){
    							appUrl = appUrl.substring(0, appUrl.lastIndexOf("."));
    						}
    					}

    					onSendInformation(title, description, appUrl, thumb,
    							sourceid, from, memo,weburl,androidurl,iosurl,mFromShare,null);
					}
				}else if(msgType == 20){
					String emotionId = in.getStringExtra("emotionId");
					String emotionIcon = in.getStringExtra("emotionIcon");
					String emotionName = in.getStringExtra("emotionName");
					Emotion emotion = new Emotion(emotionId,emotionIcon);
					emotion.setName(emotionName);
					onSendEmotion(emotion, null);
				}
				
			}else if(content != null){
				isTransfer = true;
				sendPhoto(content,downloadUrl,isIntransit,null);
			}else if (fileList != null) {
				buildFileMsg(fileList);
			}
		}
		// Clearing the intent stops a later onResume, for example after returning from another
		// screen, from sending the same item again.
		setIntent(null);
		// Paired with the removal in onPause, so SEND_CHANNEL_APP_EXT results are handled only
		// while the screen is in the foreground.
		addAndManageEventListener(EventCode.SEND_CHANNEL_APP_EXT);
		mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		super.onResume();
		mEditView.requestFocus();
		// isTransfer was set above when forwarded content was sent, so the draft is restored only
		// in that case and after super.onResume.
		if(isTransfer){
			initDraftText();
		}
		pushMsgSync("msg");
		
	}

	@Override
	protected void onInitMessage(XMessage m, long lastSyncMessageTime) {
		super.onInitMessage(m, lastSyncMessageTime);
		m.setFromType(XMessage.FROMTYPE_SINGLE);
		m.setUserId(mId);
		m.setUserName(mName);
	}

	@Override
	protected void saveAndSendMessage(XMessage m, XMessage messageFailed) {

		if (messageFailed != null
				&& mMessageAdapter.containIMMessage(messageFailed)) {
			onDeleteMessage(messageFailed, true);
			mMessageAdapter.addItemId(m);
		}
		
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);

		// Both branches send the message; the forwarding flag is only reset afterwards.
		if(ifIntransit){
			onSendMessage(m);
			
			ifIntransit = false;
		}else{
			
			onSendMessage(m);
		}
		
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		final int code = event.getEventCode();
		// Vcard results for other users are ignored. For this peer, the name is taken from the
		// vcard and the whitelist decides whether sending is allowed.
		if (code == EventCode.IM_LoadVCard) {
			if (event.isSuccess()) {
				final String imUser = (String) event.getParamAtIndex(0);
				if(mId.equals(imUser)){
					vcard = (GoComVCard) event.getReturnParamAtIndex(0);
					if (vcard != null) {
						mName = vcard.mUsername;
					}
					mTextViewTitle.setText(mName);
					
					
					
					String openStatus = (String) SharedPreferenceManager
							.getSPValue("ifwhiteisopen_encrypt", "ifwhiteisopen", "false");
					if(openStatus != null){
						// With the whitelist switch off, sending is allowed. With it on, a vcard
						// whose mNeedapprove is "true" triggers an asynchronous whitelist check
						// that sets mCanSend later; a null vcard or any other value allows sending
						// at once.
						if(openStatus.equals("false")){
							mCanSend = true;
						}else{
							if(vcard != null){
								String ifApproved = vcard.mNeedapprove;
								if(ifApproved.equals("true")){
									
									mEventManager.pushEvent(
											EventCode.GC_CheckWhitelist,
											mId);
									
								}else{
									mCanSend = true;
								}
							}else{
								mCanSend = true;
							}
						}
						
					}
				}
			}
			// The cache is flushed on every IM_LoadVCard result, even a failed one or one for
			// another user, and uses mCanSend as it stands at that moment.
			if (mCacheSendMessage.size() > 0) {

                for (XMessage xm1 : mCacheSendMessage) {
                	
					if (mCanSend) {
						onSendMessage(xm1);
                    } else {
                        xm1.setSended();
                        xm1.updateDB();
					}
                }
                mCacheSendMessage.clear();
			}
		} else if (code == EventCode.SEND_PHOTO) {
			// Parameter 2 names the target activity class, so only the screen of that class sends
			// the photo from parameters 0 and 1.
			if (getClass().getName().equals((String) event.getParams()[2])) {
				sendPhoto((String) event.getParams()[0],
						(String) event.getParams()[1],false,null);
			}
		} else if (code == EventCode.SEND_LOCATION_INFO) {
			if (getClass().getName()
					.equals((String) event.getParamAtIndex(3))) {
				PoiItem poi = (PoiItem) event.getParamAtIndex(1);
				// Parameter 0 serves as both the image path and the display name, and parameter 2
				// holds the map zoom as a Float.
				sendLocation((String) event.getParamAtIndex(0),
						(String) event.getParamAtIndex(0),
						poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint()
								.getLongitude(), poi.getTitle(),
						poi.getSnippet(), (Float) event.getParamAtIndex(2),false,null);		
			}
		} else if (code == EventCode.GC_WhitelistApproved) {
			mCanSend = true;
			mMessageAdapter.removeItem(gm);

		}else if (code == EventCode.GC_CheckWhitelist) {
			if (event.isSuccess()) {
				boolean ifWhitelist = (Boolean) event.getReturnParamAtIndex(0);

				mCanSend = ifWhitelist;
				
			}
		}else if (code == EventCode.GC_CheckWhitelistForRight) {
			if (event.isSuccess()) {
				// The result is a two-element array: element 0 is the call permission and element
				// 1 asks for a re-check. A first re-check pushes one more query; the answer to
				// that query resets the counter, so the loop ends after two rounds.
				boolean[] isAllowArr = (boolean[]) event.getReturnParamAtIndex(0);
				boolean ifVAWhiteList = isAllowArr[0];
				boolean ifReCheck = isAllowArr[1];
				
				if(ifReCheck && countOneTime == 0){
					countOneTime ++;
					mVAWhiteList = ifVAWhiteList;
					mEventManager.pushEvent(EventCode.GC_CheckWhitelistForRight, mId);
				}else{
					countOneTime = 0;
					mVAWhiteList = ifVAWhiteList;
				}
			}
		}else if (code == EventCode.MODIFYWHITELIST) {
			AndroidEventManager.getInstance().pushEvent(EventCode.GC_GetWhitelist);
		}else if(code == EventCode.WEBRTC_SYSTEM_FINISH){
			// Only the second parameter becomes the prompt text; the first is only checked for
			// null.
			String vatype = (String) event.getParamAtIndex(0);
			String audiovideo = (String) event.getParamAtIndex(1);
			if(vatype != null && audiovideo != null){
				
				// Builds a local prompt attributed to the peer and shows it through
				// onReceiveMessage, without sending anything over the network.
				GCMessage gm = new GCMessage(GCMessage.buildMessageId(), XMessage.TYPE_PROMPT);
				StringBuilder mes = new StringBuilder();
				mes.append(audiovideo);
				gm.setFromType(XMessage.FROMTYPE_SINGLE);
				gm.setUserId(mId);
				gm.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(
						mId));
				gm.setSendTime(System.currentTimeMillis());
				gm.setContent(mes.toString());
				onReceiveMessage(gm);
			}
			}else if (code == EventCode.SAVE_TRANSFER_Draft) {
			saveDraftContent();
		} else if (code == EventCode.UNREADMARKGONE) {
			mHandler.sendEmptyMessage(1);
		} else if (code == EventCode.PUSH_CHANNEL_SUBSCRIBE
				|| code == EventCode.PUSH_CHANNEL_UNSUBSCRIBE) {
			mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		} else if (code == EventCode.GET_CHANNEL_APP_EXT) {
			mChannelAppExtList = (List<AppExt>) event
					.getReturnParamAtIndex(0);
		} else if (code == EventCode.SEND_CHANNEL_APP_EXT) {
			if (event.isSuccess()) {
				AppExtResult result = (AppExtResult) event
						.getReturnParamAtIndex(0);
				AppExt appext = (AppExt) event.getParamAtIndex(0);
				handleResult(result, appext);
			} else {
				mToastManager.show("无法完成该操作");
			}
			
		} else if (code == EventCode.SEND_EMOTION_MESSAGE) {
			Emotion emotion = (Emotion) event.getParamAtIndex(0);
			if (null != emotion) {
				onSendEmotion(emotion, null);
			}
		}
		// After a successful reconnect while connection notices are on, the vcard is reloaded off
		// the main thread and messages are synced again.
		if (mNotifyConnection && code == EventCode.IM_Login
				&& GCApplication.isIMConnectionSuccess()) {
			thread2 = new Thread() {
				public void run() {
					mEventManager.runEvent(EventCode.IM_LoadVCard, mId);
				}
			};
			thread2.start();
			pushMsgSync("msg");
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		removeEventListener(EventCode.SEND_CHANNEL_APP_EXT);
	}

	@Override
	public void onSendPlugin(Object obj) {
		super.onSendPlugin(obj);
		builder = new AlertDialog.Builder(SingleChatActivity.this);
		layoutInflater = LayoutInflater.
				from(SingleChatActivity.this);
		 GroupApp item = (GroupApp) obj;
			int appType = item.getLocaltionType();
			if(appType == GroupApp.WEBRTC_AUDIO){
				//语音通话
				long currentTime = Calendar.getInstance().getTimeInMillis();
				if (GCApplication.isLocalerTalkingPeriod() || !GroupChatActivity.isBlueBarShow){
					if((currentTime - lastClickTime) > 3000){
        				lastClickTime = currentTime;
        				String type = getStates();
        				// A "closing" or "none" state, or no talking period, leads to the call
        				// dialog unless a talking period is active. The "talking" state opens the
        				// running session only when its group matches getGroupId, and any other
        				// state shows an error toast.
        				if("closing".equals(type) || "none".equals(type) || !GCApplication.isLocalerTalkingPeriod()){
        					if(GCApplication.isLocalerTalkingPeriod()){
        						mToastManager.show("通话中，请结束通话后重试");
        		            } else {
        		            	if(SystemUtils.isNetworkAvailable(SingleChatActivity.this)){
        		            		final View myLoginView = layoutInflater.inflate(R.layout.mydialog,null);
        	    					showTitle = (TextView) myLoginView.findViewById(R.id.textView_title_mydialog);
        	    					showTitle.setText(getResources().getString(R.string.webrtc_voice));
        	    					builder.setView(myLoginView);
        		    				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	    				
                	    				@Override
                	    				public void onClick(DialogInterface dialog, int which) {
                	    					dialog.dismiss();	
                							// Without video/audio whitelist permission, confirming
                							// only stores a local prompt message in the database
                							// and starts no call.
                							if(!mVAWhiteList){
                								GCMessage gm = new GCMessage(GCMessage.buildMessageId(),XMessage.TYPE_PROMPT);
                								String text = getString(R.string.chat_permisson);
                								gm.setFromType(XMessage.FROMTYPE_SINGLE);
                								gm.setUserId(mId);
                								gm.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(mId));
                								gm.setSendTime(System.currentTimeMillis());
                								gm.setContent("" + text);
                								onReceiveMessageForDB(gm);
                			    			}else{
                			    				String encryptRight = (String) SharedPreferenceManager.getSPValue("rights_encrypt", "rights", "");
                				    			List right = Arrays.asList(encryptRight.split(","));
                				    			// With right "10", a whitelist change for this peer
                				    			// is pushed before the call begins.
                				    			if(right.contains("10")){
                				    				ArrayList<String> al = new ArrayList<String>();
                		    						if (!al.contains(mId)) {
                		    							al.add(mId);
                		    			    			AndroidEventManager.getInstance().pushEvent(
                		    			    					EventCode.MODIFYWHITELIST,
                		    			    					al,
                		    			    					null);
                		    						}
                				    			}
                				    			// Check results 0 and 2 each show a toast and stop;
                				    			// any other result goes on to the call checks.
                				    			int isAlertPermission = WebRTCFloatingWindowService
    	        	    							.checkAlertWindowsPermission(SingleChatActivity.this);
    	        	    					
    	        	    					if (isAlertPermission == 0) {
    	        	    						Toast.makeText(SingleChatActivity.this,
    	        	    								R.string.webrtc_alert_floatview_closestatus,
    	        	    								Toast.LENGTH_LONG).show();
    	        	    					} else if (isAlertPermission == 2) {
    	        	    						Toast.makeText(SingleChatActivity.this,
    	        	    								R.string.webrtc_alert_floatview_open,
    	        	    								Toast.LENGTH_LONG).show();
    	        	    					} else {
    	        	    						
    	        	    						// A call already running, or an active phone call,
    	        	    						// blocks the start. Otherwise the floating call
    	        	    						// service is started with empty session fields, and
    	        	    						// the static flag is set so no second call can
    	        	    						// begin.
    	        	    						if(WebRTCView.mUniqueTalking ){
    	        	    							Toast.makeText(SingleChatActivity.this,
    		        	    								R.string.webrtc_uniquetalking,
    		        	    								Toast.LENGTH_LONG).show();
    	        	    						}else{
    	        	    							if(WebRTCView.isTelephoneStatus(SingleChatActivity.this)){
        	        	    							Toast.makeText(SingleChatActivity.this,
        		        	    								R.string.webrtc_telephone,
        		        	    								Toast.LENGTH_LONG).show();
    	        	    							}else{
    	        	    								Intent intent = new Intent(SingleChatActivity.this,
            	        	    								WebRTCFloatingWindowService.class);
                	        	    					String localUserId = GCApplication.getLocalUser();
                	        	    					String localUserName = GCUserBaseInfoProvider
                	        	    							.getInstance().loadUserName(
                	        	    									localUserId);
                	        	    					intent.putExtra("localUserId", localUserId);
                	        	    					intent.putExtra("localUserName",
                	        	    							localUserName);
                	        	    					intent.putExtra("otheruserid", mId);
                	        	    					
                	        	    					intent.putExtra("vatype", "audio");
                	        	    					intent.putExtra("type", "");
                	        	    					intent.putExtra("sdp", "");
                	        	    					intent.putExtra("sdptype", "");
                	        								startService(intent);
                	        	    					
                	        	    					WebRTCView.mUniqueTalking = true;
    	        	    							}
    	        	    						}	
    	        	    					}
                			    		}
                	    				
                	    			}
        	    				});
        	    			
        	    					builder.setNegativeButton(R.string.no,
        	    						new DialogInterface.OnClickListener() {
        	    		
        	    							@Override
        	    							public void onClick(DialogInterface dialog,
        	    									int which) {
        	    								dialog.dismiss();
        	    							}
        	    						});
                    			
        		    		builder.create().show();
    					}else{
    						mToastManager.show("无网络，请检查网络设置");
    					}
        		    }
        		    
        			}else if("talking".equals(type)){
        				String groupId = getGroupId();
        				String talkingId = GCApplication.getTalkingGroupId();
        				if(groupId.equals(talkingId)){
        					mEventManager.pushEvent(EventCode.SHOW_AGORA_SERVICE);
        				}else{
        					Toast.makeText(SingleChatActivity.this, R.string.talkstatus_talking_anothergroup, Toast.LENGTH_SHORT).show();
        				}
        			}else{
        				mToastManager.show("网络异常");
        			}
				} else {
					mToastManager.show(R.string.clik_too_fast);
				}
				
        	}
			}
			
			else if(appType == GroupApp.WEBRTC_VIDEO){
				//视频通话
				long currentTime = Calendar.getInstance().getTimeInMillis();
				// Same checks and dialog as the audio branch, with the video title and a "video"
				// call type.
				if (GCApplication.isLocalerTalkingPeriod() || !GroupChatActivity.isBlueBarShow){
					if((currentTime - lastClickTime) > 3000){
        				lastClickTime = currentTime;
        				String type = getStates();
        				if("closing".equals(type) || "none".equals(type) || !GCApplication.isLocalerTalkingPeriod()){
        					if(GCApplication.isLocalerTalkingPeriod()){
        						mToastManager.show("通话中，请结束通话后重试");
        		            } else {
        		            	if(SystemUtils.isNetworkAvailable(SingleChatActivity.this)){
        		            		final View myLoginView = layoutInflater.inflate(R.layout.mydialog,null);
        	    					showTitle = (TextView) myLoginView.findViewById(R.id.textView_title_mydialog);
        	    					showTitle.setText(getResources().getString(R.string.webrtc_video));
        	    					builder.setView(myLoginView);
        		    				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	    				
                	    				@Override
                	    				public void onClick(DialogInterface dialog, int which) {
                	    					dialog.dismiss();	
                							if(!mVAWhiteList){
                								GCMessage gm = new GCMessage(GCMessage.buildMessageId(),XMessage.TYPE_PROMPT);
                								String text = getString(R.string.chat_permisson);
                								gm.setFromType(XMessage.FROMTYPE_SINGLE);
                								gm.setUserId(mId);
                								gm.setUserName(GCUserBaseInfoProvider.getInstance().loadUserName(mId));
                								gm.setSendTime(System.currentTimeMillis());
                								gm.setContent("" + text);
                								onReceiveMessageForDB(gm);
                			    			}else{
                			    				String encryptRight = (String) SharedPreferenceManager.getSPValue("rights_encrypt", "rights", "");
                				    			List right = Arrays.asList(encryptRight.split(","));
                				    			if(right.contains("10")){
                				    				ArrayList<String> al = new ArrayList<String>();
                		    						if (!al.contains(mId)) {
                		    							al.add(mId);
                		    			    			AndroidEventManager.getInstance().pushEvent(
                		    			    					EventCode.MODIFYWHITELIST,
                		    			    					al,
                		    			    					null);
                		    						}
                				    			}
                				    			int isAlertPermission = WebRTCFloatingWindowService
    	        	    							.checkAlertWindowsPermission(SingleChatActivity.this);
    	        	    					
    	        	    					if (isAlertPermission == 0) {
    	        	    						Toast.makeText(SingleChatActivity.this,
    	        	    								R.string.webrtc_alert_floatview_closestatus,
    	        	    								Toast.LENGTH_LONG).show();
    	        	    					} else if (isAlertPermission == 2) {
    	        	    						Toast.makeText(SingleChatActivity.this,
    	        	    								R.string.webrtc_alert_floatview_open,
    	        	    								Toast.LENGTH_LONG).show();
    	        	    					} else {
    	        	    						
    	        	    						if(WebRTCView.mUniqueTalking ){
    	        	    							Toast.makeText(SingleChatActivity.this,
    		        	    								R.string.webrtc_uniquetalking,
    		        	    								Toast.LENGTH_LONG).show();
    	        	    						}else{
    	        	    							if(WebRTCView.isTelephoneStatus(SingleChatActivity.this)){
        	        	    							Toast.makeText(SingleChatActivity.this,
        		        	    								R.string.webrtc_telephone,
        		        	    								Toast.LENGTH_LONG).show();
    	        	    							}else{
    	        	    								Intent intent = new Intent(SingleChatActivity.this,
            	        	    								WebRTCFloatingWindowService.class);
                	        	    					String localUserId = GCApplication.getLocalUser();
                	        	    					String localUserName = GCUserBaseInfoProvider
                	        	    							.getInstance().loadUserName(
                	        	    									localUserId);
                	        	    					intent.putExtra("localUserId", localUserId);
                	        	    					intent.putExtra("localUserName",
                	        	    							localUserName);
                	        	    					intent.putExtra("otheruserid", mId);
                	        	    					
                	        	    					// This extra is the only difference in the service
                	        	    					// intent from the audio branch.
                	        	    					intent.putExtra("vatype", "video");
                	        	    					intent.putExtra("type", "");
                	        	    					intent.putExtra("sdp", "");
                	        	    					intent.putExtra("sdptype", "");
                	        								startService(intent);
                	        	    					
                	        	    					WebRTCView.mUniqueTalking = true;
    	        	    							}
    	        	    						}	
    	        	    					}
                			    		}
                	    				
                	    			}
        	    				});
        	    			
        	    					builder.setNegativeButton(R.string.no,
        	    						new DialogInterface.OnClickListener() {
        	    		
        	    							@Override
        	    							public void onClick(DialogInterface dialog,
        	    									int which) {
        	    								dialog.dismiss();
        	    							}
        	    						});
                    			
        		    		builder.create().show();
    					}else{
    						mToastManager.show("无网络，请检查网络设置");
    					}
        		    }
        		    
        			}else if("talking".equals(type)){
        				String groupId = getGroupId();
        				String talkingId = GCApplication.getTalkingGroupId();
        				if(groupId.equals(talkingId)){
        					mEventManager.pushEvent(EventCode.SHOW_AGORA_SERVICE);
        				}else{
        					Toast.makeText(SingleChatActivity.this, R.string.talkstatus_talking_anothergroup, Toast.LENGTH_SHORT).show();
        				}
        			}else{
        				mToastManager.show("网络异常");
        			}
				} else {
					mToastManager.show(R.string.clik_too_fast);
				}
				
				
			}
			}
	}

    @Override
    public boolean onViewLongClicked(XMessage m, int viewId, View view, Object obj) {
		// Returning false means long clicks on messages are not consumed here.
		return false;
	}
	
	@Override
	protected void onSendMessage(XMessage m) {
		// When opened with the refresh flag, the first send re-reads the message count from the
		// database and reloads the last page. The flag is then cleared so this runs once.
		if(seeHimRefrshOnceAtSendingMsg){
			DBReadMessageCountParam param = new DBReadMessageCountParam(getFromType(), mId,mName);
			mEventManager.runEvent(EventCode.DB_ReadMessageCount, param);
			mMessageCount = param.mReturnCount;
			loadLastPage();
			seeHimRefrshOnceAtSendingMsg = false;
		}
		super.onSendMessage(m);
	}

}
