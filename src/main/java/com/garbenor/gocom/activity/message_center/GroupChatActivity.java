/*
 * A group chat screen built on BaseChatActivity that adds group membership checks, an
 * installed-apps plugin bar, quoted replies, @-mentions and a status bar for group voice and video
 * calls. onCreate registers the event listeners and builds the plugin list. onResume starts a
 * membership check on a new thread and sends any forwarded message carried by the launching
 * Intent. Most work then runs in onEventRunEnd, which reacts to event results and chains follow-up
 * events. A successful membership check requests the call state; a call in this group requests its
 * detail and shows the status bar; tapping the bar asks to join, and the join reply starts
 * FloatingWindowService. The installed-app list is cached in shared preferences under keys built
 * from the group id and refreshed when the server's md5 of the list changes.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.PoiItem;
import com.appsee.Appsee;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.BaseChatActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.agora_media.ChannelAgoraView;
import com.garbenor.gocom.activity.agora_media.FloatingWindowService;
import com.garbenor.gocom.adapter.RecentChatAdapter;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.GrpAppTipState;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.ChatMenuPopWindow;
import com.garbenor.view.ShowTipsPopWindow;
import com.garbenor.view.XChatEditView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements XChatEditView.OnEditFocusListener so the edit view can report its cursor position
 * into mFocusIndex, which the @-mention logic relies on.
 */
@SuppressWarnings("deprecation")
public class GroupChatActivity extends BaseChatActivity implements XChatEditView.OnEditFocusListener
{
	protected RelativeLayout viewTitle;
	ImageButton imPost;
	EditText mEditText;
	TextView tvPost;
	/**
	 * Cursor position in the input box, used for two things: spotting a freshly typed '@' in
	 * afterTextChanged, and choosing where onActivityResult inserts or removes text.
	 */
	int mFocusIndex = 0;
	/**
	 * onActivityResult handles @-member picker results only when the request code equals this
	 * value.
	 */
	protected int mRequestCodeSelectAtUser = 10086;

	private ImageView mReturnClose;
	private TextView mReturnContent;
	private TextView mReturnName;
	private RelativeLayout mReturnRL;
	private View mViewTitleRight;

	/**
	 * Holds the last membership result passed to updateViewAddMoment.
	 */
	private boolean isShowMomentBtn = false;
	/**
	 * Taken from the second entry of a CHECK_TALK_STATE result (the first participant's state and
	 * media) and exposed through getStates and getMedia.
	 */
	private String states = null;
	private String media = null;
	/**
	 * myListFromInfo is the last talk detail list shown in the status bar and is used when joining
	 * a call; myListFromOpen is the OPEN_TALKING result and is used when creating one. Both are
	 * cleared once StartVedioOrVoice has been called with them, so a repeated WANT_JOIN_TALKING
	 * reply starts nothing.
	 */
	private ArrayList<TalkState> myListFromInfo = new ArrayList<TalkState>();
	private ArrayList<TalkState> myListFromOpen = new ArrayList<TalkState>();

	/**
	 * Room key of a call this user opened; it is also written to preferences under
	 * "roomkey_encrypt".
	 */
	private String roomKey = "";
	/**
	 * Elapsed call time in seconds. It is seeded from the detail list's duration, increased once a
	 * second by the timer, and shown as hh:mm:ss by the handler.
	 */
	private int talkDuring = 0;
	/**
	 * Only the references are kept; onDestroy drops them without stopping the threads.
	 */
	private Thread thread01 = null;
	private Thread thread02 = null;

	/**
	 * These keys are built again in onCreate, once mId holds the group id, and are not rebuilt
	 * later.
	 */
	private String spAppListKey = mId +"_" + "applist";
	private String spAppListEncryptKey = mId +"_" + "applist" + "_encrypt";
	private String spListmd5Key = mId + "_" + "listmd5";
	private String spListmd5EncryptKey = mId + "_" + "listmd5" + "_encrypt";

	/**
	 * True while the group's TopMessage tip is on. It is passed to ChatMenuPopWindow and reset
	 * whenever the user leaves or loses the group.
	 */
	private boolean mGroupHeaderSurvive = false;

	@Override
	protected void onCreate(Bundle icicle) {
		// The field keys at the top depend on mId, which is only read after super.onCreate, so the
		// keys are rebuilt right after this call.
		super.onCreate(icicle);
		spAppListKey = mId +"_" + "applist";
		spAppListEncryptKey = mId +"_" + "applist" + "_encrypt";
		spListmd5Key = mId + "_" + "listmd5";
		spListmd5EncryptKey = mId + "_" + "listmd5" + "_encrypt";

		isChat = true;

		// The title-right menu button starts hidden and becomes visible only when a membership
		// check succeeds (updateViewTitleRight).
		mViewTitleRight = addImageButtonInTitleRight(R.drawable.groupchat_titleedit_selector);
		mViewTitleRight.setVisibility(View.GONE);

		viewTitle = (RelativeLayout) findViewById(R.id.viewTitleContainer);

		relativeLayoutShowState = (RelativeLayout) findViewById(R.id.relativelayout_show_state);
		talkTime = (TextView) findViewById(R.id.talk_time);
		tvShowState = (TextView) findViewById(R.id.tv_show_state);
		backThree = findViewById(R.id.popup_back_three);

		importMsgIcon = (ImageView) findViewById(R.id.import_msg_icon);
		importMsgIcon.setImageResource(R.drawable.selector_importmsg_normal);
		mGroupHeaderSurvive = false;

		// A tap logs the "VIPMsg" event with the same one-key map to both analytics libraries,
		// then opens ImportMessageActivity for this group.
		importMsgIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> map_value = new HashMap<String, String>();
				map_value.put("key", "default");
				MobclickAgent.onEvent(GroupChatActivity.this, "VIPMsg", map_value);
				Map<String, Object> appsee_value = new HashMap<String, Object>();
				appsee_value.put("key", "default");
				Appsee.addEvent("VIPMsg", appsee_value);
				ImportMessageActivity.launch(GroupChatActivity.this, mId);
			}
		});

		// These listeners stay for the activity's lifetime. CHECK_TALK_STATE, IM_GetGroupInfo and
		// the SEND_*_APP_EXT codes are added in onResume instead, and some of them are removed
		// again in onPause.
		addAndManageEventListener(EventCode.IM_IsSelfInGroup);
		addAndManageEventListener(EventCode.IM_ExitGroup);
		addAndManageEventListener(EventCode.IM_ExitToDismissGroup);
		addAndManageEventListener(EventCode.IM_DismissGroup);
		addAndManageEventListener(EventCode.IM_SelfKickedDiscussion);
		addAndManageEventListener(EventCode.IM_SelfInvitedDiscussion);
		addAndManageEventListener(EventCode.IM_ChangeGroupName);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);
		addAndManageEventListener(EventCode.ISSUE_SUCEED_FROMGROUP);
		addAndManageEventListener(EventCode.CHECK_GROUP_APP_LIST);
		addAndManageEventListener(EventCode.GROUP_APP_INSTALL);
		addAndManageEventListener(EventCode.GROUP_APP_INFO_UPDATE);
		addAndManageEventListener(EventCode.GROUP_BUTTON_INFO_UPDATE);
		addAndManageEventListener(EventCode.GETALLGROUPAPP);

		addAndManageEventListener(EventCode.SEND_PHOTO);
		addAndManageEventListener(EventCode.IM_UpdateGM, true);
		addAndManageEventListener(EventCode.GET_TALKING_DETAIL);
		addAndManageEventListener(EventCode.GET_TALKING_NOTICE);
		addAndManageEventListener(EventCode.OPEN_TALKING);
		addAndManageEventListener(EventCode.WANT_JOIN_TALKING);
		addAndManageEventListener(EventCode.TALKING_OFF);
		addAndManageEventListener(EventCode.CHECK_TALK_STATE_AGAIN);
		addAndManageEventListener(EventCode.SWITCH_PC);
		addAndManageEventListener(EventCode.JOIN_EXIT_CHECK_BLUEBAR);
		addAndManageEventListener(EventCode.GET_APP_TIP_STATE);
		addAndManageEventListener(EventCode.SHOW_IMPORT_MSG_ICON);
		addAndManageEventListener(EventCode.SEND_LOCATION_INFO);
		addAndManageEventListener(EventCode.SAVE_TRANSFER_Draft);
		addAndManageEventListener(EventCode.UNREADMARKGONE);

		// 云管控订阅和退订 主动通知添加
		addAndManageEventListener(EventCode.PUSH_CHANNEL_SUBSCRIBE);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UNSUBSCRIBE);
		addAndManageEventListener(EventCode.GET_GROUP_APP_EXT);
		addAndManageEventListener(EventCode.GET_CHANNEL_APP_EXT);
		addAndManageEventListener(EventCode.SEND_EMOTION_MESSAGE);

		mEditText = (EditText) findViewById(R.id.etTalk);
		mEditView.setOnEditFocusListener(this);
		mEditText.addTextChangedListener(mTextChangedListener());

		// The plugin order is photo, video, file, location, wish and notice. openAgora may then
		// append call items, and the finished list goes to the edit view.
		List<GroupApp> itemList = new ArrayList<GroupApp>();
		itemList.add(new GroupApp(GroupApp.PHOTO, "照片"));
		itemList.add(new GroupApp(GroupApp.VIDEO, "视频"));
		itemList.add(new GroupApp(GroupApp.FILE, "文件"));
		// 支持位置
		itemList.add(new GroupApp(GroupApp.LOCATION_SHARE, "位置"));
		// The wishes (4) and notice (5) screens read this group from "myDataShare".
		itemList.add(new GroupApp(GroupApp.WISH, "祝福"));
		itemList.add(new GroupApp(GroupApp.NOTIFY, "通知"));
		// apply() writes asynchronously, so the values are in memory right away but may reach
		// storage later.
		getSharedPreferences("myDataShare", Context.MODE_PRIVATE).edit().putString("mid", mId).putString("mname", mName).apply();
		openAgora(itemList);
		mEditView.setPluginList(itemList);

		// Static copy of the open group's id for code outside this class; onDestroy sets it back
		// to null.
		mGroupIdOfGroupChatActivity = getGroupId();

		// 从服务器端获取已安装的应用
		mEventManager.pushEvent(EventCode.GETALLGROUPAPP, mId, "installed");

		// 获取@人的草稿
		Map<String, String> atKey = getAtDraftMap();
		// getAtDraftMap returns null when no draft was saved. Otherwise its entries are copied
		// into atMapKeyToUserid and the stored draft is emptied, so it is restored only once.
		if (atKey != null) {
			for (String userid : atKey.keySet()) {
				atMapKeyToUserid.put(userid, atKey.get(userid));
			}
			atKey.clear();
			SharedPreferenceManager.putSPValue(mId + "at_somebody_map", "");
		}

		mUnreadUpListView = findViewById(R.id.listview_unread_up);
		mUnreadUpCount = (TextView) findViewById(R.id.unreadup_count);
		// Posted to the list view so the check runs after layout, when getFirstVisiblePosition
		// reflects the shown rows. Example: 30 unread, unread start at 40, first visible 50; since
		// 50 > 43 the banner shows "30条新消息". 150 unread would show "99+".
		mListView.post(new Runnable() {
			public void run() {
				int firstVisiblePosition = mListView.getFirstVisiblePosition();
				if (nUnreadMessageCount > 0 && firstVisiblePosition > (mUnreadPositionOfWhole+3)) {
					mUnreadUpListView.setVisibility(View.VISIBLE);

					String content;
					if (nUnreadMessageCount > 99) {
						content = "99+条新消息";
					} else {
						content = nUnreadMessageCount + "条新消息";
					}
					mUnreadUpCount.setText(content);

					mUnreadUpListView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Jumps to the first unread row, offset by the header count. If the
							// first visible position has not moved, the same selection is set
							// again after 600 ms. With no unread position the list goes to the top
							// instead.
							if (mUnreadPositionOfWhole > 0) {
								final int headerViewsCount = mListView.getHeaderViewsCount();
								int beforeChanged = mListView.getFirstVisiblePosition();
								mListView.setSelection(mUnreadPositionOfWhole + headerViewsCount);
								int afterChanged = mListView.getFirstVisiblePosition();
								if(beforeChanged == afterChanged){
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mListView.setSelection(mUnreadPositionOfWhole + headerViewsCount);
										}
									}, 600);
								}
							} else {
								int beforeChanged = mListView.getFirstVisiblePosition();
								mListView.setSelection(0);
								int afterChanged = mListView.getFirstVisiblePosition();
								if(beforeChanged == afterChanged){
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mListView.setSelection(0);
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
		// Binds the quoted-reply banner views and hides the banner before any reply mode below can
		// show it.
		dealWithReturnMessageLogic();

		// "replyalone" picks the reply source: "2" quotes ReplyBoardActivity.mReplyModelAlone with
		// tag "1", and "3" quotes ImportMessageActivity.topMessageReplyModel with tag "0". A
		// missing model or any other value opens no reply.
		String replyTag = getIntent().getStringExtra("replyalone");
		if (!TextUtils.isEmpty(replyTag) && replyTag.equals("2")) {
			if (ReplyBoardActivity.mReplyModelAlone != null) {
				doReturnMessageDialog(ReplyBoardActivity.mReplyModelAlone, "1");
			}
		}
		if ("3".equals(replyTag)) {
			if (ImportMessageActivity.topMessageReplyModel != null) {
				doReturnMessageDialog(ImportMessageActivity.topMessageReplyModel, "0");
			}
		}
	}

	/**
	 * Runs on the thread that created the activity. Timer and event code only post here, so all
	 * view changes happen on that thread. what 1 refreshes the call clock, 2 hides the unread
	 * banner, and 3 shows or hides the dim overlay by arg1.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TIMER_TASK:
					// Example: talkDuring 3725 gives 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5, so
					// "01:02:05".
					talkTime.setText(String.format("%02d:%02d:%02d", talkDuring / 3600, talkDuring % 3600 / 60,
							talkDuring % 60));
					break;
				case 2:
					if (mUnreadUpListView != null) {
						mUnreadUpListView.setVisibility(View.GONE);
					}
					break;
				case 3:
					int switchBackGroud = msg.arg1;
					if (switchBackGroud == 1) {
						backThree.setVisibility(View.VISIBLE);
					} else {
						backThree.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Binds the quoted-reply banner. The close button empties it and clears the reply model held
	 * in ChatActivity.mReplyModel.
	 */
	private void dealWithReturnMessageLogic() {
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
	protected void doReturnMessageDialog(ReplyModel replyModel,String tag) {
		super.doReturnMessageDialog(replyModel, tag);
		mReturnRL.setVisibility(View.VISIBLE);
		if (tag.equals("1")) {
			mReturnName.setText(replyModel.getOriName() + ":");
			mReturnContent.setLinkTextColor(Color.parseColor("#999999"));
			String content = replyModel.getContent();
			// 为消除附加字符串显示到界面上增加如下判断：
			if (!TextUtils.isEmpty(content)) {
				// Everything from the first "!*~*!" on is cut for display. Example:
				// "hello!*~*!extra" shows as "hello".
				if (content.contains("!*~*!")) {
					content = content.substring(0,content.indexOf("!*~*!"));
				}
			}
	  mReturnContent.setText(TextViewLeftProvider.getClickableHtml(this,ExpressionCoding.spanMessage(this,
					content,0.7f, 0, false, false), mReturnContent, null));

			// The full content is copied here, marker included; doReturnMessageAdding trims it
			// before sending.
			replyModel.setReplayContent(replyModel.getContent());
			replyModel.setFromname(replyModel.getOriName());
		} else {
			mReturnName.setText(replyModel.getFromname() + ":");
			mReturnContent.setLinkTextColor(Color.parseColor("#999999"));
			String replyContent = replyModel.getReplayContent();
			// 为消除附加字符串显示到界面上增加如下判断：
			if (!TextUtils.isEmpty(replyContent)) {
				if (replyContent.contains("!*~*!")) {
					replyContent = replyContent.substring(0,replyContent.indexOf("!*~*!"));
				}
			}
			mReturnContent.setText(TextViewLeftProvider.getClickableHtml(this,ExpressionCoding.spanMessage(this,
					replyContent,0.7f,0, false, false), mReturnContent, null));
		}
		mReplyModel = replyModel;
		mEditView.setEditText(this, "");
	}
	@Override
	protected String doReturnMessageAdding(String content) {
		String s = "";
		if (mReplyModel != null) {//表示发送的是回执消息
			mReplyModel.setContent(content);
			String replyContent = mReplyModel.getReplayContent();
			// 为消除附加字符串显示到界面上增加如下判断：
			if (!TextUtils.isEmpty(replyContent)) {
				if (replyContent.contains("!*~*!")) {
					replyContent = replyContent.substring(0,replyContent.indexOf("!*~*!"));
					mReplyModel.setReplayContent(replyContent);
				}
			}
			Gson gson = new Gson();
			s = gson.toJson(mReplyModel);
		} else {//表示发送的是普通消息
			s = content;
		}
		return s;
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
	 * The rights preference is a comma-separated list. Only exact entries "12" and "13" add the
	 * audio and video call plugins. Example: "3,12" adds audio only. An empty value splits to one
	 * empty entry, so nothing is added.
	 */
	public void openAgora(List<GroupApp> itemList){
		Object sp = SharedPreferenceManager.getSPValue("rights_encrypt", "rights", "");
		List<String> agoralist = Arrays.asList(((String)sp).split(","));
		if(agoralist.contains("12")){
			itemList.add(new GroupApp(GroupApp.AUDIO, "语音通话"));
		}
		if(agoralist.contains("13")){
			itemList.add(new GroupApp(GroupApp.VIDEO_FREQUENCY, "视频通话"));
		}
	}
	/**
	 * onTextChanged drops @ entries whose display name no longer appears in the text.
	 * beforeTextChanged records where a selected range starts. afterTextChanged opens the member
	 * picker when the cursor has moved exactly one place past mFocusIndex onto an '@'. Example:
	 * mFocusIndex 5, an '@' typed at 5 moves the cursor to 6, charAt(5) is '@', and the picker
	 * opens.
	 */
	private TextWatcher mTextChangedListener() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = s.toString();
				if (atMapKeyToUserid.size() > 0) {
					for (String userId : atMapKeyToUserid.keySet()) {
						if (!content.contains(atMapKeyToUserid.get(userId))) {
							atMapKeyToUserid.remove(userId);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (mEditText.getSelectionEnd() > mEditText.getSelectionStart()) {
					mFocusIndex = mEditText.getSelectionStart();
				}
			}

			@Override
			public void afterTextChanged(Editable edit) {
				if (mEditText.getSelectionStart() - mFocusIndex == 1) {
					if (edit.charAt(mFocusIndex) == '@') {
						AtMemberActivity.launchForResult(GroupChatActivity.this, mId, mName, isManager);
					}
				}
				// Always tracks the new cursor, so the next single-character step is measured from
				// here.
				mFocusIndex = mEditText.getSelectionStart();
			}
		};
	}

	@Override
	protected View addImageButtonInTitleRight(int resId) {
		ImageButton ib = new ImageButton(this);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setImageResource(resId);
		ib.setPadding(SystemUtils.dipToPixel(this, 10), 0, 0, 0);
		addViewInTitleRight(ib, CommonUtils.dip2px(this, 30), CommonUtils.dip2px(this, 25), SystemUtils.dipToPixel(this, 14), SystemUtils.dipToPixel(this, 11));

		return ib;
	}

	// 通话状态蓝条
	private RelativeLayout relativeLayoutShowState;
	private TextView talkTime;
	private TextView tvShowState;
	private View backThree;
	private ImageView importMsgIcon;
	private View mUnreadUpListView;
	private TextView mUnreadUpCount;

	public static final int TIMER_TASK = 1;

	/**
	 * Created by setupTime only while task is null, so one timer runs per activity; onDestroy
	 * cancels both.
	 */
	public TimerTask task;
	public Timer timer;


	public static String mGroupIdOfGroupChatActivity;

	/**
	 * Static mirror of the status bar's visibility, kept in step by every show and hide in this
	 * class.
	 */
	public static boolean isBlueBarShow = false;

	@Override
	public String getGroupId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getStates() {
		return states;
	}

	@Override
	public String getMedia() {
		return media;
	}

	/**
	 * userIdFromWantJoin comes from the WANT_JOIN_TALKING reply and is sent as EXTRA_USER_ID.
	 * infoOfJoinningStatus holds a copy of the latest talk detail or notice list.
	 */
	public static String userIdFromWantJoin;
	public static ArrayList<TalkState> infoOfJoinningStatus = new ArrayList<TalkState>();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAnalysisGroupEntryTag = false;
		mGroupIdOfGroupChatActivity = null;
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		thread01 = null;
		thread02 = null;
		removeEventLis();
		SystemUtils.fixInputMethodManagerLeak(this);
		reconnectThread = null;
	}

	/**
	 * Removes the IM_GetGroupInfo request that was pushed with pushEventEx for this group.
	 */
	public void removeEventLis() {
		mEventManager.removeEventEx(EventCode.IM_GetGroupInfo, mId);
	}

	/**
	 * Set true in onResume and false in onDestroy.
	 */
	public static boolean mAnalysisGroupEntryTag = false;

	@Override
	protected void onResume() {
		mAnalysisGroupEntryTag = true;
		pushMsgSync("msg");
		// Runs the membership check off the main thread. Its result arrives in onEventRunEnd under
		// IM_IsSelfInGroup.
		thread01 = new Thread() {
			public void run() {
				mEventManager.runEvent(EventCode.IM_IsSelfInGroup, mId);
			}

		};
		thread01.start();
		addAndManageEventListener(EventCode.CHECK_TALK_STATE);
		addAndManageEventListener(EventCode.IM_GetGroupInfo);

		// 推送消息监听
		addAndManageEventListener(EventCode.SEND_CHANNEL_APP_EXT);
		addAndManageEventListener(EventCode.SEND_APP_EXT);


		Intent in = getIntent();
		if(in != null) {
			String content = in.getStringExtra("content");
			String downloadUrl = in.getStringExtra("downloadUrl");
			String title = in.getStringExtra("title");
			String description = in.getStringExtra("description");
			String appUrl = in.getStringExtra("appUrl");
			String thumb = in.getStringExtra("thumb");
			String sourceid = in.getStringExtra("sourceid");
			String source = in.getStringExtra("source");
			String from = in.getStringExtra("from");;
			String memo = in.getStringExtra("memo");
			String appId = in.getStringExtra("appid");// webapp唯一标示
			String webUrl = in.getStringExtra("weburl");// 网页跳转的链接
			String androidUrl = in.getStringExtra("androidurl");// 安卓跳转的链接
			String iosUrl = in.getStringExtra("iosurl");// iOS跳转的链接

			boolean isIntransit = in.getBooleanExtra("isintransit", false);
			int msgType = in.getIntExtra("type", 0);
			boolean isFromSelf = in.getBooleanExtra("bool", false);

			// 定位消息
			String path = in.getStringExtra("path");// 地图缩略图的地址
			String displayName = in.getStringExtra("displayName");// 地址信息
			double location_x = in.getDoubleExtra("x", 0);// x坐标
			double location_y = in.getDoubleExtra("y", 0);// y坐标
			String locationTitle = in.getStringExtra("title");// 标题信息
			String locationAdr = in.getStringExtra("adr");// location详细信息
			// The zoom extra is put as a float (the message's map scale); 14 when none was put.
			float zoom = in.getFloatExtra("zoom", 14);// 放大倍数

			// 转发文件
			ArrayList<FileItem> fileList = (ArrayList<FileItem>) in.getSerializableExtra("filelist");

			// A non-null content with a non-zero type is dispatched by type: 1 text, 2 voice, 3
			// photo, 17 location, 7/8/9/11/15 information card, 20 emotion. Any other type sends
			// nothing but still sets isTransfer.
			if (content != null && msgType != 0) {
				isTransfer = true;
				if (msgType == 1) {
					onSendText(content, null);
				} else if (msgType == 2) {
					onSendVoice(content, null);
				} else if (msgType == 3) {
					if (isFromSelf) {
						sendPhoto(content, downloadUrl, isIntransit, null);
					} else {
						sendPhoto(content, downloadUrl, isIntransit, null);
					}
				} else if (msgType == 17) {
					// launchIntransitForLocation sets content to "" so this branch is reached; the
					// coordinates default to 0 when absent.
					sendLocation(path, displayName, location_x, location_y, locationTitle, locationAdr, zoom, isIntransit, null);
				} else if (msgType == 9 || msgType == 8 || msgType == 7 || msgType == 15 || msgType == 11) {
					// When a non-empty source is given it is sent as the source; otherwise the
					// "from" extra is used in its place.
					if (source != null && !source.equals("")) {
						// appId为posts或news时，sourceid取相同值
						if (!TextUtils.isEmpty(appId)) {
							if (appId.equals("posts")) {
								sourceid = "posts";
							} else if (appId.equals("news")) {
								sourceid = "news";
							}
						}
						// 去掉url末尾的平台标识
						if (!TextUtils.isEmpty(appUrl)) {
							// Example: "page.html.myurl=android" becomes "page.html".
							// lastIndexOf(".") finds the dot before "myurl" because the suffix
							// itself contains no other dot.
							if (appUrl.endsWith(".myurl=android")) {
								appUrl = appUrl.substring(0, appUrl.lastIndexOf("."));
							}
						}

						onSendInformation(title, description, appUrl, thumb, sourceid, source, memo, webUrl, androidUrl, iosUrl, "false", null);
					} else {
						// appId为posts或news时，sourceid取相同值
						if (!TextUtils.isEmpty(appId)) {
							if (appId.equals("posts")) {
								sourceid = "posts";
							} else if (appId.equals("news")) {
								sourceid = "news";
							}
						}
						// 去掉url末尾的平台标识
						if (!TextUtils.isEmpty(appUrl)) {
							if (appUrl.endsWith(".myurl=android")) {
								appUrl = appUrl.substring(0, appUrl.lastIndexOf("."));
							}
						}

						onSendInformation(title, description, appUrl, thumb, sourceid, from, memo, webUrl, androidUrl, iosUrl, "false", null);
					}
				} else if (msgType == 20) {
					// The emotion is rebuilt from the three extras that launchIntransitForEmotion
					// put.
					String emotionId = in.getStringExtra("emotionId");
					String emotionIcon = in.getStringExtra("emotionIcon");
					String emotionName = in.getStringExtra("emotionName");
					Emotion emotion = new Emotion(emotionId, emotionIcon);
					emotion.setName(emotionName);
					onSendEmotion(emotion, null);
				}
			} else {
				// With no type, plain content is sent as a photo. With no content at all, the
				// serialized file list from launchIntransitForFile is sent.
				if (content != null) {
					isTransfer = true;
					sendPhoto(content, downloadUrl, isIntransit, null);
				} else {
					if (fileList != null) {
						buildFileMsg(fileList);
					}
				}
			}
		}
		// 获取频道应用扩展列表
		mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		setIntent(null);
		// The base onResume runs only after forwarded messages have been sent.
		super.onResume();
		mEditView.requestFocus();
		// After a forward, initDraftText runs once resume is complete.
		if (isTransfer) {
			initDraftText();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeEventListener(EventCode.CHECK_TALK_STATE);
		// 推送消息监听
		removeEventListener(EventCode.SEND_CHANNEL_APP_EXT);
		removeEventListener(EventCode.SEND_APP_EXT);

	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);

		ba.mAddBackButton = true;
		ba.mTitleText = mName;
	}

	/**
	 * Every launch variant maps a null name to "". All but launchForSearchBydate add
	 * FLAG_ACTIVITY_CLEAR_TOP, which closes activities above an existing instance of this screen
	 * in the task.
	 */
	public static void launch(Activity activity, String id, String name, String tagReply) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("replyalone", tagReply);
		intent.putExtra("name", name == null ? "" : name);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	public static void launch(Activity activity, String id, String name) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name == null ? "" : name);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Adds the position and msgId extras for opening at a given message.
	 */
	public static void launch(Activity activity, String id, String name, int position, String msgId) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name == null ? "" : name);
		intent.putExtra("position", position);
		intent.putExtra("msgId", msgId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * The boolean extra shares its name with the flag that onSendMessage checks.
	 */
	public static void launch(Activity activity, String id, String name, int position, int msgCount, boolean msgLocationTag, String msgId) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name == null ? "" : name);
		intent.putExtra("position", position);
		intent.putExtra("msgCount", msgCount);
		intent.putExtra("seeHimRefrshOnceAtSendingMsg", msgLocationTag);
		intent.putExtra("msgId", msgId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/*
	 * 搜索时候定位到指定消息
	 */
	public static void launchForSearchBydate(Activity activity, String id, String name, int position, int msgCount, boolean msgLocationTag,
			String msgId, boolean isHideLight) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name == null ? "" : name);
		intent.putExtra("position", position);
		intent.putExtra("msgCount", msgCount);
		intent.putExtra("seeHimRefrshOnceAtSendingMsg", msgLocationTag);
		intent.putExtra("msgId", msgId);
		intent.putExtra("ishidelight", isHideLight);
		activity.startActivity(intent);
	}
	/**
	 * The extras put here are the ones onResume reads to send the message on. If content is JSON
	 * (a quoted reply), it is parsed with Gson. The reply's own text is sent if non-empty,
	 * otherwise the whole JSON string, and either is cut at "!*~*!". Example: content
	 * {"content":"ok!*~*!x"} is forwarded as "ok".
	 */
	public static void launchIntransit(Activity activity, String strUserId, String strUserName, String content, int type, boolean bool,
			String title, String description, String appUrl, String thumb, String sourceid, String source, String from, String memo,
			String appId, String webUrl, String androidUrl, String iosUrl, boolean isIntransit,
			String mFromShare, String downloadUrl) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		if(TextViewLeftProvider.isGoodJson(content)){//表示此时对回执消息进行转发
			Gson gson = new Gson();
			ReplyModel replyModel = gson.fromJson(content,ReplyModel.class);
			String replyContent = replyModel.getContent();
			//如果用户输入此内容，则发送，否处 则发送带出在replyContent的信息
			if(!TextUtils.isEmpty(replyContent)){
				content = replyContent;
			}
			// 为消除附加字符串显示到界面上增加如下判断：
			if (!TextUtils.isEmpty(content)) {
				if (content.contains("!*~*!")) {
					content = content.substring(0,content.indexOf("!*~*!"));
				}
			}
		}
		intent.putExtra("content", content);
		intent.putExtra("type", type);
		intent.putExtra("bool", bool);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		intent.putExtra("appUrl", appUrl);
		intent.putExtra("thumb", thumb);
		intent.putExtra("sourceid", sourceid);
		intent.putExtra("source", source);
		intent.putExtra("from", from);// 应用消息的来自通知
		intent.putExtra("memo", memo);
		intent.putExtra("appid", appId);
		intent.putExtra("weburl", webUrl);
		intent.putExtra("androidurl", androidUrl);
		intent.putExtra("iosurl", iosUrl);

		intent.putExtra("isintransit", isIntransit);
		intent.putExtra("mFromShare", mFromShare);
		intent.putExtra("downloadUrl", downloadUrl);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	// 转发位置消息
	public static void launchIntransitForLocation(Activity activity, String strUserId, String strUserName, XMessage m) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		intent.putExtra("isintransit", true);
		intent.putExtra("type", m.getType());
		intent.putExtra("content", "");
		intent.putExtra("path", m.getPhotoFilePath());
		intent.putExtra("displayName", m.getDisplayName());
		intent.putExtra("x", m.getLatitude_x());
		intent.putExtra("y", m.getLongitude_y());
		// The address holds a title and details separated by "||". Example: "Park||Main St 1"
		// gives title "Park" and adr "Main St 1". "Park" alone gives adr "".
		String [] str = m.getLocationAdress().split("\\|\\|");
		intent.putExtra("title", str[0]);
		// 为了兼容如果后台返回的数据中没有详细信息，防止取空
		if(str.length > 1 && str[1] != null){
			intent.putExtra("adr", str[1]);
		}else{
			intent.putExtra("adr", "");
		}
		intent.putExtra("zoom", m.getMap_scale());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);

	}

	// 转发表情消息
	public static void launchIntransitForEmotion(Activity activity, String strUserId, String strUserName, XMessage m) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		intent.putExtra("isintransit", true);

		intent.putExtra("content", m.getContent());
		intent.putExtra("emotionId", m.getEmotionId());
		intent.putExtra("emotionIcon", m.getEmotionIcon());
		// The emotion name is read from the message's second extension string at index 0.
		intent.putExtra("emotionName", m.getExtString2(0));
		intent.putExtra("type", m.getType());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);

	}

	/**
	 * Puts neither content nor type, so onResume reaches the file-list branch.
	 */
	public static void launchIntransitForFile(Activity activity, String strUserId, String strUserName, ArrayList<FileItem> list) {
		Intent intent = new Intent(activity, GroupChatActivity.class);
		intent.putExtra("id", strUserId);
		intent.putExtra("name", strUserName == null ? "" : strUserName);
		intent.putExtra("isintransit", true);
		Bundle bundle = new Bundle();
		bundle.putSerializable("filelist", list);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onInitMessage(XMessage m, long serverTime) {
		super.onInitMessage(m, serverTime);

		m.setFromType(XMessage.FROMTYPE_GROUP);
		if(serverTime!=0){
			m.setSendTime(serverTime);
		}else{
			m.setSendTime(System.currentTimeMillis());
		}
		m.setGroupId(mId);
		m.setGroupName(mName);
	}

	@Override
	protected int getFromType() {
		return 2;
	}

	@Override
	public boolean onViewLongClicked(final XMessage message, int nViewId, View view, int type) {
		if (nViewId == R.id.ivAvatar && !TextUtils.isEmpty(message.getUserId()) && !message.getUserId().equals(GCApplication.getLocalUser())
				&& (TextUtils.isEmpty(message.getSceneType()) || "msg".equals(message.getSceneType()))) {
			createPopupWindowForGroupChatAvatar(GroupChatActivity.this, view, message);
		} else {
			super.onViewLongClicked(message, nViewId, view, 0);
		}
		return true;
	}

	@Override
	public boolean onViewLongClicked(final XMessage message, int nViewId, View view, Object obj) {
		if (nViewId == R.id.ivAvatar && !TextUtils.isEmpty(message.getUserId()) && !message.getUserId().equals(GCApplication.getLocalUser())
				&& (TextUtils.isEmpty(message.getSceneType()) || "msg".equals(message.getSceneType()))) {
			createPopupWindowForGroupChatAvatar(GroupChatActivity.this, view, message);
		} else {
			super.onViewLongClicked(message, nViewId, view, 0);
		}

		return true;

	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		int[] location = new int[2];
		viewTitle.getLocationOnScreen(location);
		int y = location[1] + viewTitle.getHeight();

		ChatMenuPopWindow menuPopWindow = new ChatMenuPopWindow(this, getFromType(), isManager,mGroupHeaderSurvive);
		menuPopWindow.showPopupWindow(this, mViewTitleRight, y, mId, mName);
		backgroundAlpha(1);
		menuPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(0);
			}
		});
	}

	/**
	 * Non-null only while the polling thread runs, which keeps it to one poller at a time.
	 */
	private Thread reconnectThread = null;

	/**
	 * Polls up to 27 times while the user is not in the group and the network is up. Tries 1 to 10
	 * wait 3 s; after that the wait grows by 3 s each time, up to 54 s on try 27, about 540 s in
	 * all. Each push is checked again first, so a successful IM_IsSelfInGroup stops further
	 * requests.
	 */
	private void startReconnectByItSelf() {
		// 不在群组时，按递增间隔轮询发送IsSelfInGroup

		if (reconnectThread == null) {
			reconnectThread = new Thread() {
				public void run() {
					for (int i = 1; reconnectThread != null && !isSelfInGroup
							&& SystemUtils.isNetworkAvailable(GroupChatActivity.this) && i < 28; i++) {

						int delayFactor = i;
						if (delayFactor < 10) {
							delayFactor = 1;
						} else {
							delayFactor -= 9;
						}

						// 轮询时间，时长
						try {
							sleep(delayFactor * 3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!isSelfInGroup && SystemUtils.isNetworkAvailable(GroupChatActivity.this)) {
							mEventManager.pushEvent(EventCode.IM_IsSelfInGroup, mId);
						}

					}
					reconnectThread = null;
				}
			};
			reconnectThread.start();
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// On success the screen is locked: input and plugins closed, status bar and reply banner
		// hidden, important-message icon reset, sending disabled, group app extensions dropped. On
		// failure the input simply stays visible.
		if (code == EventCode.IM_ExitGroup || code == EventCode.IM_DismissGroup) {
			String id = (String) event.getParamAtIndex(0);
			if (mId.equals(id)) {
				if (event.isSuccess()) {

					mEditView.hideAllPullUpView(true);
					mEditView.isShowMoreSet = false;
					mEditView.isHide = true;
					mEditView.hideInputMethod();
					relativeLayoutShowState.setVisibility(View.GONE);
					isBlueBarShow = false;
					importMsgIcon.setImageResource(R.drawable.selector_importmsg_normal);
					mGroupHeaderSurvive = false;
					mEditView.setVisibility(View.GONE);
					mCanSend = false;
					setTitleRightFalse(event);
					if (mGroupAppExtList != null && mGroupAppExtList.size() > 0) {
						mGroupAppExtList.clear();
					}
					if (mReturnRL != null) {
						mReturnRL.setVisibility(View.GONE);
					}
				} else {
					mEditView.setVisibility(View.VISIBLE);

				}
			}
		} else if (code == EventCode.IM_ExitToDismissGroup) {
			String id = (String) event.getParamAtIndex(0);
			if (mId.equals(id)) {
				mCanSend = false;
				mEditView.hideAllPullUpView(true);
				mEditView.isShowMoreSet = false;
				mEditView.isHide = true;
				mEditView.hideInputMethod();
				relativeLayoutShowState.setVisibility(View.GONE);
				isBlueBarShow = false;
				importMsgIcon.setImageResource(R.drawable.selector_importmsg_normal);
				mGroupHeaderSurvive = false;
				mEditView.setVisibility(View.GONE);
				setTitleRightFalse(event);
				if (mGroupAppExtList != null && mGroupAppExtList.size() > 0) {
					mGroupAppExtList.clear();
				}
				if (mReturnRL != null) {
					mReturnRL.setVisibility(View.GONE);
				}
				mEventManager.runEvent(EventCode.IM_IsSelfInGroup, mId);
			}
		} else if (code == EventCode.IM_IsSelfInGroup) {
			String id = (String) event.getParamAtIndex(0);
			if (mId.equals(id)) {
				if (event.isSuccess()) {
					mCanSend = true;
					isSelfInGroup = true;
					mEditView.setVisibility(View.VISIBLE);
					mEventManager.runEvent(EventCode.CHECK_TALK_STATE, mId);
					mEventManager.pushEventEx(EventCode.IM_GetGroupInfo, this, mId);
					// 云管控：获取群应用扩展
					mEventManager.pushEvent(EventCode.GET_GROUP_APP_EXT, mId);
					// 判断是否显示重要消息
					int stateid = (Integer) SharedPreferenceManager.getSPValue(null,"import_msg_stateid" + GCApplication.getLocalUser() + mId,0);
					// 为兼容未登陆状态第一次登陆应用却未拿到按钮状态
					if (stateid == 0) {
						String sStateid = "import_msg_stateid" + GCApplication.getLocalUser() + mId;
						stateid = sp.getInt(sStateid, 0);
					}
					mEventManager.pushEvent(EventCode.GET_APP_TIP_STATE, mId, new GrpAppTipState("TopMessage", stateid));

				} else {
					isSelfInGroup = false;
					mEditView.hideInputMethod();
					mEditView.hideAllPullUpView(true);

					mEditView.setVisibility(View.GONE);
					relativeLayoutShowState.setVisibility(View.GONE);
					isBlueBarShow = false;
					importMsgIcon.setImageResource(R.drawable.selector_importmsg_normal);
					mGroupHeaderSurvive = false;
					if (mGroupAppExtList != null && mGroupAppExtList.size() > 0) {
						mGroupAppExtList.clear();
					}
					if (mReturnRL != null) {
						mReturnRL.setVisibility(View.GONE);
					}
					startReconnectByItSelf();
				}
				updateViewTitleRight(event.isSuccess());
				updateViewAddMoment(event.isSuccess());
			}
		} else if (code == EventCode.IM_SelfKickedDiscussion) {
			mCanSend = false;
			mEditView.hideAllPullUpView(true);
			mEditView.isShowMoreSet = false;
			mEditView.isHide = true;
			mEditView.hideInputMethod();
			relativeLayoutShowState.setVisibility(View.GONE);
			isBlueBarShow = false;
			mEditView.setVisibility(View.GONE);
			setTitleRightFalse(event);
			if (mReturnRL != null) {
				mReturnRL.setVisibility(View.GONE);
			}
		} else if (code == EventCode.IM_SelfInvitedDiscussion) {
			String discussionId = (String) event.getParamAtIndex(0);
			if (mId.equals(discussionId)) {
				updateViewTitleRight(true);
				updateViewAddMoment(true);
			}
		} else if (code == EventCode.IM_ChangeGroupName) {
			if (event.isSuccess()) {
				String id = (String) event.getParamAtIndex(0);
				if (mId.equals(id)) {
					mEventManager.pushEvent(EventCode.IM_GetGroupInfo, id);
				}
			}
		} else if (code == EventCode.IM_GetGroupInfo) {
			if (event.isSuccess()) {
				String id = (String) event.getParamAtIndex(0);
				String param = (String) event.getParamAtIndex(2);
				if (mId.equals(id)) {
					Group group = (Group) event.getReturnParamAtIndex(0);
					if ("grpsettings".equals(param)) {
						if (group.isManager()) {
							isManager = true;
							openWpGrpSettingsWebView();
						} else {
							isManager = false;// 防止员工在多台设备登录之间是否是管理员做出切换
							mToastManager.show("请确认是否具备管理员权限！");
						}
					} else {
						if (group.isManager()) {
							if (mEditView.isHide) {
								List<GroupApp> itemList = new ArrayList<GroupApp>();
								itemList.add(new GroupApp(GroupApp.ADD, "添加应用", "addapp"));
								isManager = true;
								mEditView.changePlugins(itemList);
							}
							boolean isShowTips = (Boolean) SharedPreferenceManager.getSPValue("","is_show_tips"+GCApplication.getLocalUser(), false);
							String isWorkPlaceOpened = (String) SharedPreferenceManager.getSPValue("is_workpalce_opened", "", "");
							// The tip shows once per local user, and only when the workplace flag
							// is "true". The flag is saved before showing, so it will not show
							// again.
							if (!isShowTips && "true".equals(isWorkPlaceOpened)) {
								SharedPreferenceManager.putSPValue("is_show_tips"+GCApplication.getLocalUser(), true);
								showTips();
							}
						} else {
							isManager = false;// 防止员工在多台设备登录之间是否是管理员做出切换
						}
						mName = group.getName();
						mTextViewTitle.setText(group.getName() + "(" + group.getTotalCount() + getString(R.string.people) + ")");
						RecentChatManager.getInstance().changeName(mId,group.getName());
					}
				}
			}
		} else if (code == EventCode.IM_UpdateGM) {
			List<User> list = (List<User>) event.getParamAtIndex(0);
			String grpId = (String) event.getParamAtIndex(1);
			if (grpId.equals(mId)) {
				List<GroupApp> itemList = new ArrayList<GroupApp>();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < list.size(); i++) {
					sb.append(list.get(i).getId()).append(",");
				}
				if (("," + sb.toString()).contains("," + GCApplication.getLocalUser() + ",")) {// 表示已经被设置为管理员
					itemList.add(new GroupApp(GroupApp.ADD, "添加应用", "addapp"));
					mEditView.changePlugins(itemList);
					isManager = true;
				} else {// 表示当前用户已被设置非管理员
					isManager = false;
					mEditView.removeButtonOfAddApp();
				}
			}
		} else if (code == EventCode.ISSUE_SUCEED_FROMGROUP) {
			mToastManager.show(R.string.issue_moment_suceed);
		} else if (code == EventCode.CHECK_GROUP_APP_LIST) {
			if (event.isSuccess()) {
				String id = (String) event.getParamAtIndex(0);
				Boolean flag = (Boolean) event.getParamAtIndex(1);
				if (mId.equals(id)) {
					String applistmd5 = (String) event.getReturnParamAtIndex(0);
					String localmd5 = (String) SharedPreferenceManager.getSPValue(spListmd5EncryptKey, spListmd5Key , "");
					if (flag) {
						// 只存md5不请求接口
						SharedPreferenceManager.putSPValue(spListmd5EncryptKey , applistmd5);
					} else {
						// 1.当前本地无md5
						if (TextUtils.isEmpty(localmd5)) {
							AndroidEventManager.getInstance().pushEvent(EventCode.GETALLGROUPAPP, mId, "installed", applistmd5);
						} else if (!localmd5.equals(applistmd5)) {
							// 2.当前本地md5与服务器返回的md5不同
							AndroidEventManager.getInstance().pushEvent(EventCode.GETALLGROUPAPP, mId, "installed", applistmd5);
						} else {
							// 3.当前md5相同
							String localAppList = (String) SharedPreferenceManager.getSPValue(spAppListEncryptKey , spAppListKey, "");
							if (!TextUtils.isEmpty(localAppList)) {
								List<GroupApp> list = parseAppListString(localAppList);
								if (list.size() > 0) {
									mEditView.clearInstalledAppList();
									mEditView.changePlugins(list);
								}
							}
						}
					}
				}
			}
		} else if (code == EventCode.SEND_PHOTO) {
			if (getClass().getName().equals((String) event.getParams()[2])) {
				sendPhoto((String) event.getParams()[0], (String) event.getParams()[1], false, null);
			}
		} else if (code == EventCode.SEND_LOCATION_INFO) {
			if (getClass().getName().equals((String) event.getParamAtIndex(3))) {
				PoiItem item = (PoiItem) event.getParamAtIndex(1);
				sendLocation((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(0), item.getLatLonPoint().getLatitude(), item
						.getLatLonPoint().getLongitude(), item.getTitle(), item.getSnippet(), (Float) event.getParamAtIndex(2), false, null);
			}
		} else if (code == EventCode.GETALLGROUPAPP) {
			if (event.isSuccess()) {
				String id = (String) event.getParamAtIndex(0);
				String installType = (String) event.getParamAtIndex(1);
				if (mId.equals(id)) {
					if ("installed".equals(installType)) {
						String applistmd5 = (String) event.getParamAtIndex(2);
						SharedPreferenceManager.putSPValue(spListmd5EncryptKey, applistmd5);
						mEditView.clearInstalledAppList();
						List<GroupApp> list = (List<GroupApp>) event.getReturnParamAtIndex(0);
						String applistString = appListToString(list);
						// 存入对应群的appList
						SharedPreferenceManager.putSPValue(spAppListEncryptKey , applistString);
						mEditView.changePlugins(list);
					}
				}
			}
		} else if (code == EventCode.GROUP_APP_INSTALL) {
			String groupId = (String) event.getParamAtIndex(0);
			if (mId.equals(groupId)) {
				// 云管控安装和卸载之后重新走getAppExt请求
				mEventManager.pushEvent(EventCode.GET_GROUP_APP_EXT, mId);
				String operationType = (String) event.getParamAtIndex(1);
				GroupApp groupApp = (GroupApp) event.getParamAtIndex(2);
				// 从sp中找到安装的应用 获取appList
				String localAppList = (String) SharedPreferenceManager.getSPValue(spAppListEncryptKey, spAppListKey, "");
				List<GroupApp> list = parseAppListString(localAppList);
				if (operationType.equals("appinstall")) {
					// 安装
					list.add(groupApp);
				} else {
					// 卸载
					for (GroupApp item : list) {
						if (item.getId().equals(groupApp.getId())) {
							list.remove(item);
							break;
						}
					}
				}
				// 重新刷新平台列表
				mEditView.clearInstalledAppList();
				mEditView.changePlugins(list);
				// 存入对应群的appList
				String appListString = appListToString(list);
				SharedPreferenceManager.putSPValue(spAppListEncryptKey, appListString);

			}
		} else if (code == EventCode.GROUP_APP_INFO_UPDATE) {
			GroupApp groupApp = (GroupApp) event.getParamAtIndex(0);
			// 从sp中找到安装的应用 获取appList
			String localAppList = (String) SharedPreferenceManager.getSPValue(spAppListEncryptKey, spAppListKey, "");
			List<GroupApp> list = parseAppListString(localAppList);
			for (GroupApp item : list) {
				if (item.getId().equals(groupApp.getId())) {
					item.setName(groupApp.getName());
					break;
				}
			}

			// 重新刷新平台列表
			mEditView.clearInstalledAppList();
			mEditView.changePlugins(list);
			// 存入对应群的appList
			String appListString = appListToString(list);
			SharedPreferenceManager.putSPValue(spAppListEncryptKey , appListString);

		} else if (code == EventCode.GROUP_BUTTON_INFO_UPDATE) {
			GroupApp groupApp = (GroupApp) event.getParamAtIndex(0);
			// 从sp中找到安装的应用 获取appList
			String localAppList = (String) SharedPreferenceManager.getSPValue(spAppListEncryptKey, spAppListKey, "");
			List<GroupApp> list = parseAppListString(localAppList);
			for (GroupApp item : list) {
				if (item.getId().equals(groupApp.getId())) {
					item.setType(groupApp.getType());
					item.setKey(groupApp.getKey());
					break;
				}
			}
			// 重新刷新平台列表
			mEditView.clearInstalledAppList();
			mEditView.changePlugins(list);
			// 存入对应群的appList
			String appListString = appListToString(list);
			SharedPreferenceManager.putSPValue(spAppListEncryptKey , appListString);

		} else if (code == EventCode.CHECK_TALK_STATE) {
			if (event.isHaveBeenRun())
				return;

			List<TalkState> listState = (List<TalkState>) event.getReturnParamAtIndex(0);
			if (listState != null && listState.size() > 1) {
				states = listState.get(1).getState();
				media = listState.get(1).getMedia();
				String groupId = listState.get(0).getGuid();
				if ("talking".equals(states)) {
					if (mCanSend) {
						if (groupId == null || !groupId.equals(mId)) {
							return;
						}
						if (groupId.equals(ChannelAgoraView.mGroupIdUnique)) {
							relativeLayoutShowState.setVisibility(View.GONE);
							isBlueBarShow = false;
						} else {
							mEventManager.pushEvent(EventCode.GET_TALKING_DETAIL, mId);
						}
					} else {
						relativeLayoutShowState.setVisibility(View.GONE);
						isBlueBarShow = false;
					}
				} else {
					relativeLayoutShowState.setVisibility(View.GONE);
					isBlueBarShow = false;
				}
			}
			event.setHaveBeenRun(true);
		} else if (code == EventCode.GET_TALKING_DETAIL) {
			// 获取成功，刷新蓝条；获取失败，重新请求GET_TALKING_DETAIL
			if (event.isHaveBeenRun())
				return;

			if (event == null)
				return;
			ArrayList<TalkState> listInfo = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
			if (listInfo != null && listInfo.size() > 1) {
				String detailGroupId = listInfo.get(0).getGuid();
				if (mCanSend) {
					if (detailGroupId.equals(mId) && !detailGroupId.equals(ChannelAgoraView.mGroupIdUnique)) {
						talkTime.setText("");
						tvShowState.setText("");
						composeBlueBarShow(listInfo);
						infoOfJoinningStatus.clear();
						infoOfJoinningStatus.addAll(listInfo);
					} else {
						relativeLayoutShowState.setVisibility(View.GONE);
						isBlueBarShow = false;
					}
				} else {
					relativeLayoutShowState.setVisibility(View.GONE);
					isBlueBarShow = false;
				}

			} else {
				// 未获取到详情，重新请求
				mEventManager.pushEvent(EventCode.GET_TALKING_DETAIL, mId);
			}
			event.setHaveBeenRun(true);
		} else if (code == EventCode.TALKING_OFF) {
			String guId = (String) event.getParamAtIndex(0);
			if (mId.equals(guId)) {

				relativeLayoutShowState.setVisibility(View.GONE);

				isBlueBarShow = false;

			}
		} else if (code == EventCode.OPEN_TALKING) {

			// A null or empty reply is reported as a network error. A failure reason on the first
			// entry picks the toast; a reason containing "48005" gets its own message. On success
			// the list and room key are kept and a creator join request is sent.
			ArrayList<TalkState> list = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
			if (list == null || list.size() <= 0) {
				mToastManager.show("网络异常");
				return;
			}

			String faildReason = list.get(0).getFaildReason();

			if (faildReason != null) {
				if ("talks is closing".equals(list.get(0).getFaildReason())) {
					mToastManager.show("服务器繁忙，请稍后再试！");
				} else if ("already had a talks".equals(list.get(0).getFaildReason())) {
					mToastManager.show("通话中，请结束通话后重试");
				} else if ("unknown error".equals(list.get(0).getFaildReason())) {
					mToastManager.show("暂时无法连接到服务器，请稍后再试。");
				} else if (list.get(0).getFaildReason().contains("48005")) {
					mToastManager.show("费用不足，暂时无法通话");
				} else {
					mToastManager.show("暂时无法连接到服务器，请稍后再试。");
				}
				return;
			}
			list.get(0).getTonotify();
			myListFromOpen = list;
			roomKey = myListFromOpen.get(0).getRoomKey();
			SharedPreferenceManager.putSPValue("roomkey_encrypt",roomKey);

			composeWantJoinTalkParamsForCreator(list);
			ChannelAgoraView.oneTimeOpenCreatorCamera = true;
		} else if (code == EventCode.WANT_JOIN_TALKING) {
			if (event.isHaveBeenRun())
				return;

			if (event.isSuccess()) {

				List<TalkState> listFromWantJoin = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
				if (listFromWantJoin != null && listFromWantJoin.size() > 0) {
					userIdFromWantJoin = listFromWantJoin.get(0).getUserid();
				}

				if (mCreatorOrJoinerToWantJoinAction != null && mCreatorOrJoinerToWantJoinAction.equals("creator")) {

					if (myListFromOpen != null && myListFromOpen.size() > 0) {
						if ("audio".equals(myListFromOpen.get(0).getMedia())) {
							StartVedioOrVoice(257, myListFromOpen, mCreatorOrJoinerToWantJoinAction);
						} else {
							StartVedioOrVoice(256, myListFromOpen, mCreatorOrJoinerToWantJoinAction);
						}

						myListFromOpen.clear();

					}

				}

				if (mCreatorOrJoinerToWantJoinAction != null && mCreatorOrJoinerToWantJoinAction.equals("joiner")) {

					if (myListFromInfo != null && myListFromInfo.size() > 0) {
						if ("audio".equals(myListFromInfo.get(0).getMedia())) {
							StartVedioOrVoice(257, myListFromInfo, mCreatorOrJoinerToWantJoinAction);
						} else {
							StartVedioOrVoice(256, myListFromInfo, mCreatorOrJoinerToWantJoinAction);
						}

						myListFromInfo.clear();

					}

				}

			} else {
				mToastManager.show("服务器正忙");

			}
			event.setHaveBeenRun(true);
		} else if (code == EventCode.CHECK_TALK_STATE_AGAIN) {
			mEventManager.runEvent(EventCode.CHECK_TALK_STATE, mId);

		} else if (code == EventCode.SWITCH_PC) {
			tvShowState.setText("通话已转移至电脑端");
		} else if (code == EventCode.JOIN_EXIT_CHECK_BLUEBAR) {
			mEventManager.pushEvent(EventCode.GET_TALKING_NOTICE, mId);
		} else if (code == EventCode.GET_TALKING_NOTICE) {
			if (event.isHaveBeenRun())
				return;

			if (event == null)
				return;
			ArrayList<TalkState> listInfo = (ArrayList<TalkState>) event.getReturnParamAtIndex(0);
			if (listInfo != null && listInfo.size() > 1) {

				if (mCanSend) {
					String blueBarGroupId = listInfo.get(0).getGuid();
					infoOfJoinningStatus.clear();
					infoOfJoinningStatus.addAll(listInfo);
					//加入或退组时，如果是当前组，且是本地成员在通话，则不出现蓝条 否则其他情况出现蓝条
					if (GCApplication.localerTalkingPeriod && blueBarGroupId != null && blueBarGroupId.equals(mId)) {

						relativeLayoutShowState.setVisibility(View.GONE);
						isBlueBarShow = false;
					} else {
						talkTime.setText("");
						tvShowState.setText("");
						composeBlueBarShow(listInfo);
					}

				}

			}
			event.setHaveBeenRun(true);
		} else if (code == EventCode.GET_APP_TIP_STATE) {
			if (event.isSuccess()) {
				String returnId = (String) event.getReturnParamAtIndex(0);
				if (!TextUtils.isEmpty(returnId)) {
					String tipAppId = null;
					try {
						// 判断数据是否正确
						if (returnId.contains(",")) {
							tipAppId = returnId.split(",")[1];
						} else {
							tipAppId = returnId;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if ("TopMessage".equals(tipAppId)) {
						importMsgIcon.setImageResource(R.drawable.selector_importmsg_icon);
						mGroupHeaderSurvive = true;
						if (!RecentChatAdapter.mGroupHeaderID.contains(mId)) {
							RecentChatAdapter.mGroupHeaderID.add(mId);
						}
					} else {
						importMsgIcon.setImageResource(R.drawable.selector_importmsg_normal);
						mGroupHeaderSurvive = false;
						if (RecentChatAdapter.mGroupHeaderID.contains(mId)) {
							RecentChatAdapter.mGroupHeaderID.remove(mId);
						}
					}
				} else {
					importMsgIcon.setImageResource(R.drawable.selector_importmsg_normal);
					mGroupHeaderSurvive = false;
					if (RecentChatAdapter.mGroupHeaderID.contains(mId)) {
						RecentChatAdapter.mGroupHeaderID.remove(mId);
					}
				}
			}
		} else if (code == EventCode.SHOW_IMPORT_MSG_ICON) {
			importMsgIcon.setImageResource(R.drawable.selector_importmsg_icon);
			mGroupHeaderSurvive = true;
		} else if (code == EventCode.SAVE_TRANSFER_Draft) {
			// 保存草稿
			saveDraftContent();
		} else if (code == EventCode.UNREADMARKGONE) {
			mHandler.sendEmptyMessage(2);
		} else if (code == EventCode.PUSH_CHANNEL_SUBSCRIBE || code == EventCode.PUSH_CHANNEL_UNSUBSCRIBE) {
			// 请求获取推送消息列表
			mEventManager.pushEvent(EventCode.GET_CHANNEL_APP_EXT, mId);
		} else if (code == EventCode.GET_GROUP_APP_EXT) {
			// The returned lists are stored as given for use elsewhere in the chat screen.
			mGroupAppExtList = (List) event.getReturnParamAtIndex(0);
		} else if (code == EventCode.GET_CHANNEL_APP_EXT) {
			mChannelAppExtList = (List) event.getReturnParamAtIndex(0);
		} else if (code == EventCode.SEND_APP_EXT || code == EventCode.SEND_CHANNEL_APP_EXT) {
			if (event.isSuccess()) {
				AppExtResult result = (AppExtResult) event.getReturnParamAtIndex(0);
				AppExt appExt = (AppExt) event.getParamAtIndex(0);
				// 处理SendAppExt方法回调
				handleResult(result, appExt);
			} else {
				mToastManager.show("无法完成该操作");
			}
		} else if (code == EventCode.SEND_EMOTION_MESSAGE) {
			Emotion emotion = (Emotion) event.getParamAtIndex(0);
			if (emotion != null) {
				onSendEmotion(emotion, null);
			}
		}
		// Applies to every event reaching here: after a successful IM login, membership and call
		// state are rechecked on a new thread and messages are synced again.
		if (mNotifyConnection) {
			if (code == EventCode.IM_Login && GCApplication.isIMConnectionSuccess()) {
				// 重新登录后再次检查群状态和通话状态
				thread02 = new Thread() {
					public void run() {
						mEventManager.runEvent(EventCode.IM_IsSelfInGroup, mId);
						mEventManager.runEvent(EventCode.CHECK_TALK_STATE, mId);
					}
				};
				thread02.start();
				pushMsgSync("msg");
			}
		}
	}

	/**
	 * Opens only when both the URL and the HTTP token are non-empty and the URL contains
	 * "%token%". The token replaces that placeholder and the group id goes as the "groupid"
	 * parameter. With no network a toast shows instead.
	 */
	private void openWpGrpSettingsWebView() {
		String wpGrpSettingsUrl = (String) SharedPreferenceManager.getSPValue("wp_grpsettings_url", "", "");
		if (!TextUtils.isEmpty(wpGrpSettingsUrl) && !TextUtils.isEmpty(GoComConnection.getHttpToken())) {
			if (wpGrpSettingsUrl.contains("%token%")) {
				wpGrpSettingsUrl = wpGrpSettingsUrl.replace("%token%", GoComConnection.getHttpToken());
				Map<String, String> parameters = new HashMap<>();
				parameters.put("groupid", mId);
				if (SystemUtils.isNetworkAvailable(this)) {
					NetAppWebViewActivity.launch(this, "", wpGrpSettingsUrl, true, parameters);
				} else {
					mToastManager.show(R.string.toast_network_disconnect);
				}
			}
		}
	}

	/**
	 * Entry 0 holds the group, from index 1 the participants. For each participant whose id equals
	 * the local IM username, EXIT_TALKING is pushed with entry 0's group, name and room, the local
	 * user, userIdFromWantJoin, and that participant's name and media.
	 */
	private void eliminateCoupleNameForWeb(ArrayList<TalkState> listInfo) {

		int i;
		String gocomidLocal = GCApplication.getGoComIMConfig().getUsername();
		for (i = 1; i < listInfo.size(); i++) {

			TalkState talkState = listInfo.get(i);
			String gocomid = talkState.getGocomid();
			if (gocomid.equals(gocomidLocal)) {
				String groupid = listInfo.get(0).getGuid();
				String groupName = listInfo.get(0).getGroupName();
				String roomid = listInfo.get(0).getRoomId();
				String gocomid1 = GCApplication.getLocalUser();
				String userid = userIdFromWantJoin;
				String username = listInfo.get(i).getName();
				String media = listInfo.get(i).getMedia();

				mEventManager.pushEvent(EventCode.EXIT_TALKING, groupid, groupName, roomid, gocomid1, userid, username, media);
			}

		}
	}

	/**
	 * Builds the bar from the detail list, where entry 0 is the group and the rest are
	 * participants. Participants other than the local user are counted, and the first one's name
	 * starts the text. The count and entry 1's media pick the wording; a count of 0 hides the bar.
	 * It then stores the list for joining, seeds the clock and sets the tap handler.
	 */
	private void composeBlueBarShow(ArrayList<TalkState> listInfo) {

		StringBuilder sb = new StringBuilder();
		int inTalkCount = 0;
		boolean flag = false;// 为追加用户姓名，只有第一个追加进去
		for (int i = 1; i < listInfo.size(); i++) {
			if (!listInfo.get(i).getGocomid().equals(GCApplication.getLocalUser())) {
				inTalkCount++;
				if (!flag) {
					flag = true;
					sb.append(listInfo.get(i).getName());
				}
			}
		}

		// Example: [group, local, A, B] gives count 2 and the text "A" + wait + "2" + the audio
		// wording. [group, local, A] gives "A" + the single audio wording.
		if ("audio".equals(listInfo.get(1).getMedia())) {
			if (inTalkCount >= 2) {
				sb.append(getString(R.string.wait) + inTalkCount + getString(R.string.isaudiotalking));
			} else {
				sb.append(getString(R.string.waitaudio));
			}
			tvShowState.setText("" + sb.toString());
		} else {
			if (inTalkCount >= 2) {
				sb.append(getString(R.string.wait) + inTalkCount + getString(R.string.isvideotalking));
			} else {
				sb.append(getString(R.string.waitvideo));
			}
			tvShowState.setText("" + sb.toString());
		}

		if (inTalkCount == 0) {
			relativeLayoutShowState.setVisibility(View.GONE);
			isBlueBarShow = false;
		} else {
			relativeLayoutShowState.setVisibility(View.VISIBLE);
			isBlueBarShow = true;
		}

		// 自己在非android端通话时，提示正在其他设备通话
		for (int i = 1; i < listInfo.size(); i++) {
			if (GCApplication.getLocalUser().equals(listInfo.get(i).getGocomid()) && !"android".equals(listInfo.get(i).getFrom())) {
				if (listInfo.get(i).getFrom() != null) {
					// 显示自己的通话状态
					relativeLayoutShowState.setVisibility(View.VISIBLE);
					isBlueBarShow = true;
					tvShowState.setText("您正在其他设备进行通话");
				}
				break;
			}
		}

		myListFromInfo = listInfo;

		myList = listInfo;

		// Entry 0's duration is read as whole seconds, matching the once-a-second count in
		// setupTime.
		int talkStartTime = Integer.parseInt(listInfo.get(0).getDuration());
		talkDuring = talkStartTime;
		// The timer starts only once; later lists only reset talkDuring.
		if (task == null) {
			setupTime();
		}

		relativeLayoutShowState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 3秒内防止重复点击，本地通话中时不允许加入
				Calendar calendar = Calendar.getInstance();
				long currentTime = calendar.getTimeInMillis();
				// Taps closer than 3000 ms apart only show the too-fast toast. A tap during a
				// local call is refused; otherwise the bar hides and a join request is sent with
				// the stored list.
				if (currentTime - lastClickTime > 3000) {
					lastClickTime = currentTime;
					if (GCApplication.isLocalerTalkingPeriod()) {
						mToastManager.show("通话中，请结束通话后重试");
					} else {
						if (myList == null || myList.size() <= 0) {
							return;
						}

						relativeLayoutShowState.setVisibility(View.GONE);

						isBlueBarShow = false;
						composeWantJoinTalkParamsForjoin(myList);
					}
				} else {
					mToastManager.show(R.string.clik_too_fast);
				}

			}
		});

	}

	/**
	 * The role must be set before the push, because the WANT_JOIN_TALKING reply reads it to choose
	 * myListFromOpen. A null field shows the parameter error toast instead. The group id comes
	 * from getGroupId here, while the join path uses getGuid.
	 */
	private void composeWantJoinTalkParamsForCreator(ArrayList<TalkState> info) {
		TalkState talkState = info.get(0);
		String groupId = talkState.getGroupId();
		String groupName = talkState.getGroupName();

		String roomId = talkState.getRoomId();
		// 信息发起者信息
		String gocomId = GCApplication.getLocalUser();
		String userTrueName = (String) SharedPreferenceManager.getSPValue("truename_encrypt",
				"truename","");

		String media = talkState.getMedia();

		// 发起通话为open
		String mode = "open";

		if (groupId != null && groupName != null && roomId != null && gocomId != null && userTrueName != null && media != null && mode != null) {
			mCreatorOrJoinerToWantJoinAction = "creator";
			mEventManager.pushEvent(EventCode.WANT_JOIN_TALKING, groupId, groupName, roomId, gocomId, userTrueName, media, mode);
		} else {
			Toast.makeText(GroupChatActivity.this, R.string.service_params_incorrect, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Same as the creator path but with mode "close", role "joiner", and the group id taken from
	 * the entry's guid.
	 */
	private void composeWantJoinTalkParamsForjoin(ArrayList<TalkState> info) {
		TalkState talkState = info.get(0);
		String groupId = talkState.getGuid();
		String groupName = talkState.getGroupName();

		String roomId = talkState.getRoomId();
		// 信息发起者信息
		String gocomId = GCApplication.getLocalUser();
		String userTrueName = (String) SharedPreferenceManager.getSPValue("truename_encrypt",
				"truename","");
		String media = talkState.getMedia();

		// 加入通话为close
		String mode = "close";

		if (groupId != null && groupName != null && roomId != null && gocomId != null && userTrueName != null && media != null && mode != null) {
			mCreatorOrJoinerToWantJoinAction = "joiner";
			mEventManager.pushEvent(EventCode.WANT_JOIN_TALKING, groupId, groupName, roomId, gocomId, userTrueName, media, mode);
		} else {
			Toast.makeText(GroupChatActivity.this, R.string.service_params_incorrect, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Either "creator" or "joiner", set just before each WANT_JOIN_TALKING push.
	 */
	private String mCreatorOrJoinerToWantJoinAction;

	/**
	 * Hides the soft keyboard, then hands the call to FloatingWindowService: the type (257 or 256
	 * from the caller), user id, group id and name, the local user's name from preferences, the
	 * sorted participant list and the role.
	 */
	private void StartVedioOrVoice(int callingTypeVoice, ArrayList<TalkState> list, String creatorOrJoinerTag) {
		ArrayList<TalkState> talkStatesSortedList = talkStateListSortForVideoPre(list);

		EditText et = (EditText) mEditView.findViewById(R.id.etTalk);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

		Intent toChannel = new Intent(this, FloatingWindowService.class);
		toChannel.putExtra("EXTRA_TYPE", callingTypeVoice);

		toChannel.putExtra("EXTRA_USER_ID", userIdFromWantJoin);
		// 组Id
		toChannel.putExtra("GROUP_ID", GroupChatActivity.this.getGroupId());
		// 用户名
		String name = (String) SharedPreferenceManager.getSPValue("truename_encrypt",
				"truename", "");
		toChannel.putExtra("EXTRA_USER_NAME", name);
		// 组名
		toChannel.putExtra("EXTRA_GROUP_NAME", getName());
		// 数组
		toChannel.putExtra("EXTRA_LIST_DATA", talkStatesSortedList);
		// 发起者或加入者标识
		toChannel.putExtra("CREAT_OR_JOINER_TO_WANTJOINACTION", creatorOrJoinerTag);
		startService(toChannel);
	}

	/**
	 * Reorders the list in place and returns the same list. Entry 0 is never moved; each
	 * participant with mode "open" is moved to index 1. Example: [g, x(close), y(open)] becomes
	 * [g, y, x]. Lists shorter than 2 are returned unchanged.
	 */
	private ArrayList<TalkState> talkStateListSortForVideoPre(ArrayList<TalkState> list) {

		if (list != null && list.size() >= 2) {
			// 循环遍历
			for (int i = 1; i < list.size(); i++) {
				TalkState talkState = list.get(i);
				if (talkState.getMode().equals("open")) {
					list.remove(i);
					list.add(1, talkState);
				}
			}
		}

		return list;
	}

	@Override
	public void onFocusCheck(int start) {
		mFocusIndex = start;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == mRequestCodeSelectAtUser) {
				HashMap<String, String> atMap = (HashMap<String, String>) data.getSerializableExtra("atMap");
				StringBuffer sb = new StringBuffer();
				for (String userId : atMap.keySet()) {
					if (!atMapKeyToUserid.containsKey(userId)) {
						atMapKeyToUserid.put(userId, atMap.get(userId));
						if (!sb.toString().contains(" ")) {
							sb.append(atMap.get(userId) + " ");
						} else {
							sb.append("@" + atMap.get(userId) + " ");
						}
					}
				}

				if (!TextUtils.isEmpty(sb.toString())) {
					mEditText.getEditableText().insert(mFocusIndex, sb.toString());
				} else {
					mEditText.getEditableText().replace(mFocusIndex - 1, mFocusIndex, "");
				}
			}
		}
	}

	/**
	 * The draft is a JSON array of objects whose keys are user ids and whose values are names. An
	 * empty stored string gives null. A parse error keeps the pairs read before it.
	 */
	public Map<String, String> getAtDraftMap() {
		Map<String, String> itemMap = new HashMap<String, String>();
		String result = (String) SharedPreferenceManager.getSPValue(mId + "at_somebody_map", "", "");
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONArray array = new JSONArray(result);
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemObject = array.getJSONObject(i);
					JSONArray names = itemObject.names();
					if (names != null) {
						for (int j = 0; j < names.length(); j++) {
							String name = names.getString(j);
							String value = itemObject.getString(name);
							itemMap.put(name, value);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			itemMap = null;
		}
		return itemMap;
	}

	/**
	 * The timer thread adds one second per tick (first tick after 1 s) and only sends TIMER_TASK,
	 * so the handler updates the text on its own thread. The inner Runnable runs directly on the
	 * timer thread.
	 */
	private void setupTime() {
		task = new TimerTask() {
			@Override
			public void run() {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// 在此处添加执行的代码
						talkDuring++;
						mHandler.sendEmptyMessage(TIMER_TASK);
					}
				};
				runnable.run();
			}
		};
		timer = new Timer();
		timer.schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次
	}

	// 创建群聊头像的PopupMenu
	public void createPopupMenuForGroupChatAvatar(Context context, View anchorView, final XMessage message) {
		PopupMenu popupMenu = new PopupMenu(context, anchorView);

		popupMenu.getMenuInflater().inflate(R.menu.menu_chatavatar, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				// @TA
				case R.id.menu_tohim:

					if (isSelfInGroup) {
						mEditText.getText().append("@" + message.getUserName() + " ");
						if (findViewById(R.id.viewInput).getVisibility() != View.VISIBLE) {
							// 执行的是AbstractInput 中的btnSwitch点击事件，弹出软键盘
							findViewById(R.id.btnSwitch).performClick();
						} else {
							mEditText.requestFocus();
							mEditText.performClick();
						}
					}
					break;

				// 看TA
				case R.id.menu_seehim:
					MessageLocationActivity.launch(GroupChatActivity.this, message.getUserId(), message.getUserName());

					break;
				default:
					break;

				}
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * PopupWindow version of the avatar actions. An @ for a user already in atMapKeyToUserid
	 * appends nothing more, but still opens the input. Both actions dismiss the window.
	 */
	public void createPopupWindowForGroupChatAvatar(Context context, View anchorView, final XMessage message) {
		View view = View.inflate(this, R.layout.popupwindow_seehim, null);
		final PopupWindow popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		// Gives the window a background, which outside-touch dismissal needs on older platform
		// versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// @TA
		TextView seeHim = (TextView) view.findViewById(R.id.window_seehim);
		// 看TA
		TextView justHim = (TextView) view.findViewById(R.id.window_justhim);

		seeHim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isSelfInGroup) {
					if (!atMapKeyToUserid.containsKey(message.getUserId())) {
						atMapKeyToUserid.put(message.getUserId(), message.getUserName());
						mEditText.getText().append("@" + message.getUserName() + " ");
					}

					if (findViewById(R.id.viewInput).getVisibility() != View.VISIBLE) {
						// 执行的是AbstractInput 中的btnSwitch点击事件，弹出软键盘
						findViewById(R.id.btnSwitch).performClick();
					} else {
						mEditText.requestFocus();
						mEditText.performClick();
					}
				}
				popupWindow.dismiss();

			}

		});

		// 看TA
		justHim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageLocationActivity.launch(GroupChatActivity.this, message.getUserId(), message.getUserName());
				popupWindow.dismiss();
			}

		});

		// 使其聚集 要想监听菜单里控件的事件就必须要调用此方法
		popupWindow.setFocusable(true);

		// 设置可触
		popupWindow.setOutsideTouchable(true);

		// 获取被点击的位置坐标，弹框锚点设置为头像
		int[] toLocation = new int[2];
		anchorView.getLocationOnScreen(toLocation);
		float toY = toLocation[1];
		int dx = anchorView.getRight();
		int dy = 0;
		int[] scrennWH = CommonUtils.getScreenWH(this);
		int px50 = CommonUtils.dip2px(this, 50);

		// 头像位于屏幕下方1/4时向上偏移
		if (toY > scrennWH[1] * 0.75) {
			dy = -px50;
			popupWindow.showAsDropDown(anchorView, dx, dy);
		} else {
			popupWindow.showAsDropDown(anchorView, dx, dy);
		}

	}

	@Override
	protected void onSendMessage(XMessage m) {
		if (seeHimRefrshOnceAtSendingMsg) {
			DBReadMessageCountParam param = new DBReadMessageCountParam(getFromType(), mId, mName);
			mEventManager.runEvent(EventCode.DB_ReadMessageCount, param);
			mMessageCount = param.mReturnCount;
			loadLastPage();
			seeHimRefrshOnceAtSendingMsg = false;
		}
		super.onSendMessage(m);
	}

	/**
	 * 1 shows the backThree overlay and any other value hides it. The change goes through handler
	 * message 3, so it can be called from any thread.
	 */
	public void backgroundAlpha(int switchBackgroud) {
		Message message = mHandler.obtainMessage();
		message.what = 3;
		message.arg1 = switchBackgroud;
		mHandler.sendMessage(message);

	}

	/**
	 * Hides the title-right menu button when the event (exit, dismiss, kicked) is about this group.
	 */
	private void setTitleRightFalse(Event event) {
		String id = (String) event.getParamAtIndex(0);
		if (mId.equals(id)) {
			updateViewTitleRight(false);
		}
	}

	/**
	 * Shows the one-time tip under the title bar, at the right, where the group menu opens.
	 */
	private void showTips() {
		int[] location = new int[2];
		viewTitle.getLocationOnScreen(location);
		int y = location[1] + viewTitle.getHeight();
		ShowTipsPopWindow tipsPopWindow = new ShowTipsPopWindow(this, getFromType(), isManager);
		tipsPopWindow.showPopWindow(this, mViewTitleRight, y);
	}

	/**
	 * The title-right menu button shows only while the local user is in the group.
	 */
	private void updateViewTitleRight(boolean bSelfInGroup) {
		mViewTitleRight.setVisibility(bSelfInGroup ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only stores the flag; nothing in this class reads it.
	 */
	private void updateViewAddMoment(boolean bSelfInGroup) {
		isShowMomentBtn = bSelfInGroup;
	}

	/**
	 * The installed apps as kept in the preferences: a JSON array of their id, name, type and key.
	 */
	private String appListToString(List<GroupApp> list) {
		JSONArray array = new JSONArray();
		try {
			for (GroupApp app : list) {
				JSONObject item = new JSONObject();
				item.put("id", app.getId());
				item.put("name", app.getName());
				item.put("type", app.getType());
				item.put("key", app.getKey());
				array.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * Reads what appListToString wrote back into installed apps (location type 0). An empty or
	 * broken string gives the apps read before the error, or none.
	 */
	private List<GroupApp> parseAppListString(String appList) {
		List<GroupApp> list = new ArrayList<GroupApp>();
		if (!TextUtils.isEmpty(appList)) {
			try {
				JSONArray array = new JSONArray(appList);
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					list.add(new GroupApp(item.optString("id", null), 0, item.optString("name", null),
							item.optString("type", null), item.optString("key", null)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
