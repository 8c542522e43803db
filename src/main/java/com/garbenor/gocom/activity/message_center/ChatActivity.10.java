package com.garbenor.gocom.activity.message_center;

import android.app.AlertDialog;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.google.gson.Gson;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.GoComToast;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener, AbsListView.OnScrollListener,
		PulldownableListView.OnPullDownListener, IMMessageViewProvider.OnViewClickListener,
		AdapterView.OnItemLongClickListener, SensorEventListener {

	public boolean SHOWDIALOG = false;
	/**
	 * This is static, so one pending reply quote is shared by every instance of this activity.
	 */
	public static ReplyModel mReplyModel;

	protected List<AppExt> mGroupAppExtList;
	protected List<AppExt> mChannelAppExtList;

	protected XChatEditView mEditView;
	protected IMMessageAdapter mMessageAdapter;

	private AlertDialog alertDialog;
	private XMessage m;
	protected boolean isClickAddEmotion = false;
	private CompositeMsgItem compositeItem = null;
	private int mChooseType = 1;

	public boolean isSelfInGroup = false;
	public boolean isChannel = false;

	/**
	 * The lists are merged and sorted only when both are non-empty. Otherwise each non-empty list
	 * is added in its own order. Sorting needs AppExt to be Comparable.
	 */
	private void setExpandType(String type, ContextMenuManager menu, XMessage m, String pictype) {
		// 既有群扩展 又有频道扩展,将两个扩展都加入集合列表并且排序之后加入菜单
		if (mGroupAppExtList != null && mGroupAppExtList.size() > 0 && mChannelAppExtList != null
				&& mChannelAppExtList.size() > 0) {
			List<AppExt> GroupAllAppExt = new ArrayList<AppExt>();
			for (AppExt mapp : mGroupAppExtList) {
				GroupAllAppExt.add(mapp);
			}
			for (AppExt mapp : mChannelAppExtList) {
				GroupAllAppExt.add(mapp);
			}

			Collections.sort(GroupAllAppExt);

			addExpandMenu(GroupAllAppExt, m, type, pictype, menu);

		} else {
			if (mGroupAppExtList != null && mGroupAppExtList.size() > 0) {
				addExpandMenu(mGroupAppExtList, m, type, pictype, menu);
			}

			if (mChannelAppExtList != null && mChannelAppExtList.size() > 0) {
				addExpandMenu(mChannelAppExtList, m, type, pictype, menu);
			}
		}
	}

	/**
	 * Any non-empty URL containing the %smartid% or %token% placeholder blocks transfer. Null or
	 * empty URLs are ignored, so three empty URLs return true.
	 */
	public boolean isCanTransfer(String pc_url, String android_url, String ios_url) {
		boolean canTransfer = true;
		if (!TextUtils.isEmpty(pc_url)) {
			if (pc_url.contains("%smartid%") || pc_url.contains("%token%")) {
				canTransfer = false;
			}
		}
		if (!TextUtils.isEmpty(android_url)) {
			if (android_url.contains("%smartid%") || android_url.contains("%token%")) {
				canTransfer = false;
			}
		}
		if (!TextUtils.isEmpty(ios_url)) {
			if (ios_url.contains("%smartid%") || ios_url.contains("%token%")) {
				canTransfer = false;
			}
		}
		return canTransfer;
	}

	/**
	 * 长按消息，菜单中应用扩展条目
	 * 
	 * @param list
	 * @param m
	 * @param type
	 * @param pictype
	 * @param menu
	 */
	private void addExpandMenu(List<AppExt> list, XMessage m, String type, String pictype, ContextMenuManager menu) {
		// The AppExt objects in the lists are changed in place. The last long-pressed message's
		// type, content and length stay on them until the menu click sends them.
		for (AppExt mAppExt : list) {
			if (mAppExt.getsupportType().contains(type)) {

				if (TextUtils.isEmpty(pictype)) {
					mAppExt.setMsgType(type);

					if ("file".equals(type)) {
						mAppExt.setFileName(m.getDisplayName());
						mAppExt.setFileUrl(m.getContent());
					}

				} else {
					mAppExt.setMsgType(pictype);
				}

				if (m.getType() == 15 || m.getType() == 12 || m.getType() == 8 || m.getType() == 7
						|| m.getType() == 9) {

					mAppExt.setContent(m.getAndroidUrl());

				} else if (m.getType() == 11) {
					// When compositeItem is null, content is not set here, so the extension keeps
					// whatever content it already held.
					if (compositeItem != null) {
						mAppExt.setContent(compositeItem.getAndroidUrl());
					}
				} else {
					mAppExt.setContent(m.getContent());

					if (m.getType() == 2) {
						mAppExt.setLength(String.valueOf(m.getVoiceSeconds()));
					} else if (m.getType() == 4) {
						mAppExt.setLength(String.valueOf(m.getVideoSeconds()));
					} else if (m.getType() == 5) {
						mAppExt.setLength(String.valueOf(m.getFileSize()));
					}
				}

				// Menu item ids are built as "20" followed by the extension id, e.g. extId "5"
				// gives 205. The click handler rebuilds ids the same way, so both places must
				// change together. A non-numeric extId, or one too long for an int (e.g. "20" +
				// "123456789"), makes parseInt throw.
				menu.add(0, Integer.parseInt("20" + mAppExt.getExtId()), 0, mAppExt.getextName());

				if ("video".equals(type)) {
					mAppExt.setVideoThumb(m.getVideoThumb());
				}
			}
		}
	}

	/**
	 * 是否显示撤回选项
	 */
	public boolean isShowRevoke(XMessage m) {

		// The revoke option needs all of these: the user is still in the group (or it is not a
		// group chat), the message is self-sent, not a channel, sent successfully, p2p or group
		// type (fromType 1 or 2), and less than 120000 ms (two minutes) old.
		return (TextUtils.isEmpty(getGroupId()) || isSelfInGroup) /** 自己在群里面时，显示撤回 **/
				&& m.isFromSelf() && !isChannel && m.isSendSuccess() /** 是否发送成功 **/
				&& (m.getFromType() == 1 || m.getFromType() == 2)
				&& System.currentTimeMillis() - m.getSendTime() < 120000L/** 撤回时间控制在两分钟之内 **/
		;
	}

	protected void setFrom(XMessage m) {
	}

	/**
	 * 对个菜单的响应事件
	 */
	@Override
	public boolean onContextItemSelected(ContextMenuModel item) {
		// The tagged message is looked up again in the adapter, so actions run only if it is still
		// in the list. A message that was deleted or revoked meanwhile falls through to the branch
		// at the bottom.
		final XMessage xmsg = (XMessage) getTag();
		if (xmsg != null) {
			XMessage msg_item = mMessageAdapter.findItem(xmsg.getId());
			if (msg_item != null) {
				if (item.getItemId() == 1) {
					onDeleteMessage((XMessage) getTag(), false);
					
					
				} else if (item.getItemId() == 2) {
					Object tag = getTag();
					if (tag != null && tag instanceof XMessage) {
						XMessage m = (XMessage) tag;
						if (m.getType() == 1) {// 文本消息
							String content = ((XMessage) getTag()).getContent();
							if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									content = replyModel.getContent();
								}
							}
							// 引用回复消息，去掉 图片路径
							if (!TextUtils.isEmpty(content) && content.contains("!*~*!")) {
								// This drops everything from the "!*~*!" marker on, e.g.
								// "hi!*~*!/a.jpg" becomes "hi". If the marker comes first, the
								// copied text is empty.
								content = content.substring(0, content.indexOf("!*~*!"));
							}
							
							SystemUtils.copyToClipBoard(ChatActivity.this, content);

						} else if (m.getType() == 3) {// 图片消息
							if (m.isFromSelf()) {
								SystemUtils.copyToClipBoard(ChatActivity.this, m.getPhotoFilePath());
							} else {
								SystemUtils.copyToClipBoard(ChatActivity.this, m.getThumbPhotoFilePath());
							}

						}
					}
				} else if (item.getItemId() == 0) {

					// The pending reply quote is cleared so it is not carried into the transferred
					// message.
					mReplyModel = null;
					SHOWDIALOG = true;
					SharedPreferenceManager.putSPValue("intransit_encrypt", "intransit");

					RecentUserActivity.launchForResult(ChatActivity.this, SHOWDIALOG, mChooseType);
					Object tagTransfer = getTag();
					if (tagTransfer != null && tagTransfer instanceof XMessage) {
						mEventManager.pushEvent(EventCode.TRANSFER_MESSAGE, tagTransfer);
					}

					mEventManager.pushEvent(EventCode.SAVE_TRANSFER_Draft);

				} else if (item.getItemId() == 3) {

					Object tagShare = getTag();
					if (tagShare != null && tagShare instanceof XMessage) {

						XMessage m = (XMessage) tagShare;
						if (m.getType() == 1) {// 文本消息
							String content = ((XMessage) getTag()).getContent();
							if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									content = replyModel.getContent();
								}
							}
							SystemUtils.shareMsg(ChatActivity.this, "分享到", null, content, null);

						} else if (m.getType() == 3) {// 图片消息
							if (m.isFromSelf()) {
								SystemUtils.shareMsg(ChatActivity.this, "分享到", null, null, m.getPhotoFilePath());
							} else {
								SystemUtils.shareMsg(ChatActivity.this, "分享到", null, null, m.getThumbPhotoFilePath());
							}
						}
					}
				} else if (item.getItemId() == 4) {

					XMessage m = (XMessage) getTag();
					if (!TextUtils.isEmpty(getGroupId()) && !isSelfInGroup) {
						mToastManager.show("您已不在该群组内，不能进行撤回！");

					} else if (System.currentTimeMillis() - m.getSendTime() >= 120000) { /** 撤回时间判断 **/
						mToastManager.show("撤回失败！");
					} else {
						String target = m.getMsgIdOfServer();
						if (m.getFromType() == 1) {
							mEventManager.pushEvent(EventCode.P2P_MESSAGE_REVOKE, target,
									GCApplication.getLocalUser(), GCUserBaseInfoProvider.getInstance()
											.loadUserName(GCApplication.getLocalUser()), m.getUserId(), m.getId());

						} else if (m.getFromType() == 2) {

							mEventManager.pushEvent(EventCode.GROUP_MESSAGE_REVOKE, getGroupId(), getName(),
									GCApplication.getLocalUser(), GCUserBaseInfoProvider.getInstance().loadUserName(
											GCApplication.getLocalUser()), target, m.getId());
						}
					}

				} else if (item.getItemId() == 5) {

					// 是否已经加群，吧群
					if (isSelfInGroup) {
						if (SystemUtils.isNetworkAvailable(this)) {
							XMessage xm = (XMessage) getTag();

							mEventManager.pushEvent(EventCode.ADD_TOP_MESSAGE, GCApplication.getLocalUser(),
									GCApplication.getLocalUserName(), getGroupId(), xm.getMsgIdOfServer());
						} else {
							mToastManager.show("群头条添加失败");
						}
					} else {
						mToastManager.show("您已不在该群组内，不能进行标记！");
					}
				} else {

					if (item.getItemId() == 6) {
						String urlCach = (String) SharedPreferenceManager.getSPValue("wp_tools_url", "", "");

						// Nothing happens when either the cached URL or the HTTP token is empty.
						if (!TextUtils.isEmpty(urlCach) && !TextUtils.isEmpty(GoComConnection.getHttpToken())) {
							String url = "";
							if (urlCach.contains("%token%")) {
								url = urlCach.replace("%token%", GoComConnection.getHttpToken());
							} else {
								url = urlCach;
							}
							postWorkPlaceToolsParams(url, xmsg);
						}

					} else if (item.getItemId() == 7) {

						if (SystemUtils.isNetworkAvailable(this)) // 在有网的情况

						{
							XMessage m = (XMessage) getTag();

							Event event = mEventManager.runEvent(EventCode.READ_EMOTION_BYICON, m.getEmotionIcon());

							Object emo = event.getReturnParamAtIndex(0);
							if (emo == null) {
								Event _event = mEventManager.runEvent(EventCode.READ_EMOTION_COUNT);
								Object obj = _event.getReturnParamAtIndex(0);
								if (obj != null && obj instanceof Integer) {

									// A count up to 148 still allows adding. At 149 or more, the
									// limit dialog is shown instead.
									if ((Integer) obj < 149) {
										isClickAddEmotion = true;
										Emotion emotion = new Emotion(m.getEmotionId(), m.getEmotionIcon());
										emotion.setEmotionType("custom");
										mEventManager.pushEvent(EventCode.ADD_EMOTION, emotion);

									} else {
										alertDialog = showEmotionLimitDialog();
									}

								} else if (obj == null) {
									isClickAddEmotion = true;
									Emotion emotion = new Emotion(m.getEmotionId(), m.getEmotionIcon());
									emotion.setEmotionType("custom");
									mEventManager.pushEvent(EventCode.ADD_EMOTION, emotion);
								}

							} else {
								mToastManager.show(getString(R.string.emoiton_exist));
							}

						} else
						{
							GoComToast.makeText(this, "添加失败", 0, 1).show();
						}
					} else if (item.getItemId() == 12) {
						if (TextUtils.isEmpty(xmsg.getGroupId())
								|| GCIMSystem.mMapCacheGroupId.containsKey(xmsg.getGroupId())) {
							String name = xmsg.getUserName();
							String content = xmsg.getContent();
							String updateid = xmsg.getMsgIdOfServer();
							long time = xmsg.getSendTime();

							// This formats with the device's default time zone and locale.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String datetime = format.format(new Date(time));

							if (!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
								Gson gson = new Gson();
								ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
								if (!TextUtils.isEmpty(replyModel.getContent())) {
									content = replyModel.getContent();
									// For a message that is itself a reply, the new quote points
									// to the root message id rather than this message's id.
									updateid = replyModel.getRootid();
								}

							}

							String userId = xmsg.getUserId();
							if (xmsg.isFromSelf()) {
								name = (String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename",
										"");
								if (TextUtils.isEmpty(name)) {
									name = GCUserBaseInfoProvider.getInstance().loadUserName(
											GCApplication.getLocalUser());
								}
								userId = GCApplication.getLocalUser();
							}
							ReplyModel replyModel = new ReplyModel(xmsg.getMsgIdOfServer(), updateid, userId, name,
									datetime, content, "");
							doReturnMessageDialog(replyModel, "0");
							// 键盘弹出来
							if (mEditView != null) {
								// The keyboard is shown after 300 ms rather than at once, so the
								// reply dialog is set up first.
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										mEditView.showInputMethod();
									}
								}, 300);
							}
						}
					} else if (item.getItemId() == 8) { // 切换到听筒模式
						VoicePlayProcessor.getInstance().setSpeakerOn(false);
						// The choice is stored so the earphone or speaker mode stays in effect
						// after this screen.
						SharedPreferenceManager.putSPValue("is_earphone_mode", true);
						mToastManager.show(R.string.earphone_mode);
					} else if (item.getItemId() == 9) { // 切换到扬声器模式
						VoicePlayProcessor.getInstance().setSpeakerOn(true);
						SharedPreferenceManager.putSPValue("is_earphone_mode", false);
						mToastManager.show(R.string.speaker_mode);
					} else {
						AppExt mChanellAppExt = null;
						if (mChannelAppExtList != null) { /** 应用扩展中看是否存在该条目 **/
							for (AppExt mapp : mChannelAppExtList) {
								// This uses the same "20" + extId formula as addExpandMenu. Both
								// lists are searched, so an id found in both lists sends both the
								// channel event and the group event.
								if (item.getItemId() == Integer.parseInt("20" + mapp.getExtId())) {
									mChanellAppExt = mapp;
									if (TextUtils.isEmpty(mChanellAppExt.getMsgType())) {
										mChanellAppExt.setMsgType(getExpandItemMsgType(xmsg));
									}
									break;
								}
							}

							if (mChanellAppExt != null) {
								if (SystemUtils.isNetworkAvailable(this)) {
									mEventManager.pushEvent(EventCode.SEND_CHANNEL_APP_EXT, mChanellAppExt);
								} else {
									mToastManager.show("连接失败 请重试");
								}
							}
						}

						AppExt mAppExt = null;
						if (mGroupAppExtList != null) {
							for (AppExt mapp : mGroupAppExtList) {
								if (item.getItemId() == Integer.parseInt("20" + mapp.getExtId())) {
									mAppExt = mapp;
									if (TextUtils.isEmpty(mAppExt.getMsgType())) {
										mAppExt.setMsgType(getExpandItemMsgType(xmsg));
									}
									break;
								}
							}

							if (mAppExt != null) {

								if (SystemUtils.isNetworkAvailable(this)) {
									mEventManager.pushEvent(EventCode.SEND_APP_EXT, mAppExt);
								} else {
									mToastManager.show("连接失败 请重试");
								}
							}
						}

						if (mAppExt == null && mChanellAppExt == null) {
							mToastManager.show("无法完成该操作");
						}
					}
				}
			} else if (item.getItemId() == 0) {
				if (xmsg.getType() == 5) {
					mToastManager.show(R.string.file_revoke);
				}
			}
		}
		return true;
	}

	/**
	 * Returns null for types not listed, which leaves the extension's message type unset.
	 */
	protected String getExpandItemMsgType(XMessage m) {
		String msgType = null;
		if (m.getType() == 1) {
			msgType = "text";

		} else if (m.getType() == 3) {
			msgType = "pic";
		} else if (m.getType() == 2) {
			msgType = "voice";
		} else if (m.getType() == 4) {
			msgType = "video";
		} else if (m.getType() == 5) {
			msgType = "file";
		} else if (m.getType() == 15 || m.getType() == 12
				|| m.getType() == 11 || m.getType() == 8
				|| m.getType() == 7 || m.getType() == 9
				|| m.getType() == 11) {
			msgType = "link";
		}
		return msgType;
	}

	protected void doReturnMessageDialog(ReplyModel replyModel, String name) {
		mEditView.switchOffTalking();
	}

	private void postWorkPlaceToolsParams(String url, XMessage msg) {
		Map<String, String> parameters = new HashMap<String, String>();

		// With no group id the target is p2p. For a self-sent message "to" is the message's user
		// id, otherwise it is the local user.
		if (TextUtils.isEmpty(msg.getGroupId())) {
			parameters.put("type", "p2p");
			if (msg.isFromSelf()) {
				parameters.put("to", msg.getUserId());
			} else {
				parameters.put("to", GCApplication.getLocalUser());
			}
		} else {
			parameters.put("type", "grp");
			parameters.put("to", msg.getGroupId());
		}
		parameters.put("contenttype", "text");
		parameters.put("content", msg.getContent());

		if (SystemUtils.isNetworkAvailable(this)) {
			NetAppWebViewActivity.launch(this, "", url, true, parameters);
		} else {
			mToastManager.show(R.string.toast_network_disconnect);
		}
	}

	// 显示并保存撤回消息
	private void showAndSavaRevokeMessage(MsgRevoke msgRevoke, boolean isGroup, String serverTime) {
		GCMessage m = null;

		m = new GCMessage(XMessage.buildMessageId(), 10);
		if (isGroup) {
			m.setGroupId(msgRevoke.getGroupId());
		}

		m.setContent(getResources().getString(R.string.you_revoke_message));
		// serverTime is in seconds and is turned into milliseconds, e.g. "90" becomes 90000. A
		// null or non-numeric value makes parseLong throw.
		onNewMessageEdited(m, true, Long.parseLong(serverTime) * 1000);
		
		// The message is saved synchronously before the recent-chat update is queued.
		mEventManager.runEvent(EventCode.DB_SaveMessage, m);
		mEventManager.pushEvent(EventCode.HandleRecentChat, m);
	}

	private void showRevokeMessage(XMessage revokeMessage) {
		// A time separator is added first when the helper returns one, so it appears above the
		// revoke notice.
		XMessage dtMsg = checkOrCreateTimeMessage(revokeMessage);
		if (dtMsg != null) {
			mMessageAdapter.addItem(dtMsg);
		}
		mMessageAdapter.addItem(revokeMessage);
	}

}
