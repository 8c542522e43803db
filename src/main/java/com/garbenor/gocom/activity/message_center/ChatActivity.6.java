package com.garbenor.gocom.activity.message_center;

import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.IMMessageViewProvider;
import com.garbenor.im.MessageFilter;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.PhotoMessageDownloadProcessor;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.GoComToast;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.WarningToast;
import com.garbenor.view.PulldownableListView;
import com.garbenor.view.XChatEditView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat screen base that reacts to finished events in onEventRunEnd, dispatching on the event code.
 * Exactly one branch runs per event.
 */
public class ChatActivity extends GCBaseActivity implements XChatEditView.OnEditListener,
		AbsListView.OnScrollListener, PulldownableListView.OnPullDownListener,
		IMMessageViewProvider.OnViewClickListener, AdapterView.OnItemLongClickListener,
		SensorEventListener {

	private String fileType;

	/**
	 * Time in ms of the last START_WEBVIEW event seen, used to drop repeats within one second.
	 */
	private long lastTime;

	private XMessage m;

	private ChatAttribute mChatAttribute;

	protected XChatEditView mEditView;

	/**
	 * When true, received messages already in the adapter are skipped.
	 */
	private boolean mIsCheckRepeat;

	protected int mLastReadPosition;

	protected IMMessageAdapter mMessageAdapter;

	protected int mMessageCount = 0;

	protected boolean isClickAddEmotion = false;

	private boolean showTransfer = false;

	/**
	 * Last composite item received; read when forwarding a type 11 message.
	 */
	private CompositeMsgItem compositeItem = null;

	private Map map = null;

	/**
	 * Checked before a group status change is applied.
	 */
	public boolean isSelfInGroup = false;

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int nCode = event.getEventCode();
		if (nCode == EventCode.IM_ReceiveMessage) {
			XMessage message = (XMessage) event.getParamAtIndex(0);
			// Only messages that MessageFilter accepts for this conversation's mFromId are
			// considered.
			if (MessageFilter.accept(
					mChatAttribute.mFromId, message)) {
				// With mIsCheckRepeat off, no duplicate lookup is done.
				if (!mIsCheckRepeat || !mMessageAdapter.containIMMessage(message)) {
					// A live message is appended only once mLastReadPosition has reached
					// mMessageCount; below that, it is not added here.
					if (mLastReadPosition >= mMessageCount) {
						onReceiveMessage(message);
					}
				}
			}
		} else if (nCode == EventCode.UploadChatVoice
				|| nCode == EventCode.UploadChatVideo
				|| nCode == EventCode.UploadChatPhoto
				|| nCode == EventCode.UploadChatFile) {
			if (event.isSuccess()) {
				XMessage xm = (XMessage) event.getParamAtIndex(0);
				if (xm != null) {
					XMessage old = mMessageAdapter.findItem(xm.getId());
					if (old != null) {
						old.setUploadSuccess(true);
					}
				}
			}
			// The list is redrawn whether or not the upload succeeded. The upload flag is set only
			// on success, and only on the adapter's copy found by local id.
			mMessageAdapter.notifyDataSetChanged();
		} else if (nCode == EventCode.DownloadChatFile) {
			// The list is redrawn first. ReceiveChat_File is pushed only on success and carries
			// the same first parameter.
			mMessageAdapter.notifyDataSetChanged();
			if (event.isSuccess()) {
				AndroidEventManager.getInstance().pushEvent(EventCode.ReceiveChat_File,
						event.getParamAtIndex(0));
			}
		} else if (nCode == EventCode.DownloadChatVoice
				|| nCode == EventCode.DownloadChatVideo
				|| nCode == EventCode.DownloadChatVideoThumb) {
			mMessageAdapter.notifyDataSetChanged();
		} else if (nCode == EventCode.VoicePlayStarted
				|| nCode == EventCode.VoicePlayErrored
				|| nCode == EventCode.VoicePlayCompletioned
				|| nCode == EventCode.VoicePlayStoped) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.UploadChatPhotoPercentChanged
				|| nCode == EventCode.DownloadChatThumbPhotoPercentChanged
				|| nCode == EventCode.UploadChatVideoPercentChanged
				|| nCode == EventCode.DownloadChatVideoPerChanged
				|| nCode == EventCode.DownloadChatVideoThumbPerChanged
				|| nCode == EventCode.BIZ_DownloadImage
				|| nCode == EventCode.INFO_DownloadImage
				|| nCode == EventCode.BIZ_DownloadItemImage) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.UploadChatFilePerChanged
				|| nCode == EventCode.DownloadChatFilePerChanged
				|| nCode == EventCode.DownloadChatThumbPhoto) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		} else if (nCode == EventCode.IM_SendMessageSuccess) {
			XMessage xm = null;
			xm = (XMessage) event.getParamAtIndex(0);
			if (xm != null) {
				XMessage xmOld = mMessageAdapter.findItem(xm.getId());
				if(xmOld != null){
					xmOld.setSendSuccess(true);
					xmOld.setMsgIdOfServer(xm.getMsgIdOfServer());
					// The server id is copied onto the adapter's own instance before it is
					// registered as a target, because revoke pushes and enhanced-message deletes
					// look messages up by that server id through findTargetItem.
					mMessageAdapter.addTargetXMessage(xmOld);
				}
				redrawMessage(xmOld);
			}
			
			String rightString = (String) SharedPreferenceManager.getSPValue(
					"rights_encrypt", "rights", "");
			// The rights value is a comma-separated list. "3,10,12" splits to ["3","10","12"] and
			// matches, while an empty value splits to [""] and matches nothing. Only one-to-one
			// messages go on.
			List whiltelist = Arrays.asList(rightString.split(","));
			if (whiltelist.contains("10") && xm != null && !xm.isFromGroup()) {
				ArrayList<String> idList = new ArrayList<String>();
				if (!idList.contains(xm.getUserId())) {
					idList.add(xm.getUserId());
					AndroidEventManager.getInstance().pushEvent(EventCode.MODIFYWHITELIST, idList,
							null);
				}
			}

		} else if (nCode == EventCode.IM_SendMessage
				|| nCode == EventCode.IM_SendMessageStart
				|| nCode == EventCode.IM_ConnectionInterrupt) {
			redrawMessage(null);
		} else if (nCode == EventCode.DB_DeleteMessage) {
			String id = (String) event.getParamAtIndex(0);
			if (mChatAttribute.mFromId.equals(id)) {
				// Only a null second parameter, for this chat's id, clears the list; a non-null
				// one leaves it untouched.
				if (event.getParamAtIndex(1) == null) {
					mMessageAdapter.clear();
				}
			}
		} else if (nCode == EventCode.Download_BIZ_IMAGE) {
			redrawMessage((XMessage) event.getParamAtIndex(0));
		}

		/**
		 * 启动http://地址
		 */
		else if (nCode == EventCode.START_WEBVIEW) {
			// An event that already opened a page is never handled twice; setHaveBeenRun marks it
			// only when a page was actually opened.
			if(!event.isHaveBeenRun()){
				long currentTime = System.currentTimeMillis();
				// Repeats within one second are dropped. lastTime is updated even when the launch
				// is dropped, so events that keep arriving under 1000 ms apart all stay dropped:
				// after a long pause, events at 0, 800 and 1600 ms open only one page. The first
				// event always passes because lastTime starts at 0.
				if (currentTime - lastTime > 1000) {
					String url = (String) event.getParams()[1];
					String isShowTransfer = (String) event.getParamAtIndex(2);
					// Only the exact value "showTransfer" in param 2 turns the transfer option on;
					// null, empty or any other value sets the field back to false.
					if (!TextUtils.isEmpty(isShowTransfer)&&isShowTransfer.equals("showTransfer")) {
						showTransfer = true;
					}else {
						showTransfer = false;
					}
					 NetAppWebViewActivity.launch(this, (String)
					 event.getParams()[0], url, showTransfer);
					event.setHaveBeenRun(true);
				}
				lastTime = currentTime;
			}
			
		} else if (nCode == EventCode.INTRANSIT_FROMSINGLE) {
			// Forwarding works on the message stored with setTag, for example by
			// GET_COMPOSITE_ITEM. With no tag, nothing is launched.
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				String textContent = ((XMessage) getTag()).getContent();
				if (!TextUtils.isEmpty(textContent)) {
					// Text from the first "!*~*!" marker on is dropped unless isGoodJson accepts
					// the whole content, so "hello!*~*!x" becomes "hello".
					if (textContent.contains("!*~*!")
							&& (TextUtils.isEmpty(textContent) || !TextViewLeftProvider
									.isGoodJson(textContent))) {
						textContent = textContent.substring(0,
								textContent.indexOf("!*~*!"));
					}
				}
				if(m.getType() == 1){
					SingleChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], textContent,
							m.getType(), false, "", "", "", "", "",
							"", "", "", "", true, "", "",
							"", "false", null);
				}else if(m.getType() == 3){
					if(m.isFromSelf()){
						SingleChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], m.getPhotoFilePath(),
								m.getType(), true, "", "", "", "", "",
								"", "", "", "", true, "", "", "",
								"false", m.getPhotoDownloadUrl());
					}else{
						// For a received photo, the thumbnail is used when the full file is
						// missing. When neither exists, a download is requested and the full path
						// is still passed, although that file is not present when the screen
						// opens.
						String path = m.getPhotoFilePath();
						if(!new File(path).exists()){
							path = m.getThumbPhotoFilePath();
						}
						if(!new File(path).exists()){
							PhotoMessageDownloadProcessor.getInstance()
							.requestDownload(m, false);
							path = m.getPhotoFilePath();
						}
						SingleChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], path,
								m.getType(), false, "", "", "", "", "",
								"", "", "", "", true, "", "", "",
								"false", m.getPhotoDownloadUrl());
					}
				
				}else if (m.getType() == 17) {
					SingleChatActivity.launchIntransitForLocation(this,
									(String) event.getParams()[0],
									(String) event.getParams()[1], m);
				} else if (m.getType() == 11) {
					String title = "";
					String description = "";
					String appUrl = "";
					String androidUrl = "";
					String iosUrl ="";
					String thumb = "";
					// compositeItem keeps whatever GET_COMPOSITE_ITEM or GET_COMPOSITE_HEAD last
					// delivered and is never reset here. Before either arrives, empty strings are
					// forwarded.
					if(compositeItem != null){
						title = compositeItem.getTitle();
						description = compositeItem.getBody();
						appUrl = compositeItem.getUrl();
						androidUrl = compositeItem.getAndroidUrl();
						iosUrl = compositeItem.getIosUrl();
						thumb = compositeItem.getImageurl();
					}

					appUrl = getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb = getTransferedUrl(thumb);
					// These ext-string indices differ from the 7/8/9/15 branch below, which reads
					// source id, source and memo from indices 2, 3 and 4.
					String sourceid = ((GCMessage) m).getExtString(1);
					String source = ((GCMessage) m).getExtString(4);
					String memo = ((GCMessage) m).getExtString(5);
					String from = ((GCMessage) m).getUserName();
					String appId = ((GCMessage) m).getUserId();
					SingleChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from, memo, appId, true, appUrl, androidUrl, iosUrl, "false",
							m.getPhotoDownloadUrl());
				} else if (m.getType() == 9
						|| m.getType() == 8
						|| m.getType() == 7
						|| m.getType() == 15) {
					String title = ((GCMessage) m).getExtString(0);
					String description = ((GCMessage) m).getExtString(1);
					String appUrl = ((GCMessage) m).getExtString2(0);
					String thumb = ((GCMessage) m).getExtString2(1);
					String sourceid = ((GCMessage) m).getExtString(2);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from;
					String appId;
					String isFromShare = ((GCMessage) m).getExtString(5);
					// An ext value of "true" at index 5 makes the local user's name the sender;
					// appId is the message's user id either way.
					if ("true".equals(isFromShare)) {
						from = GCUserBaseInfoProvider.getInstance()
								.loadUserName(GCApplication.getLocalUser());
						appId = ((GCMessage) m).getUserId();
					} else {
						from = ((GCMessage) m).getUserName();
						appId = ((GCMessage) m).getUserId();
					}
					// This branch passes the message's own web URL in the slot where the type 11
					// branch passes appUrl a second time.
					String WebUrl = ((GCMessage) m).getWebUrl();
					String androidUrl = ((GCMessage) m).getAndroidUrl();
					String iosUrl = ((GCMessage) m).getIosUrl();
					WebUrl = getTransferedUrl(WebUrl);
					appUrl =  getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb = getTransferedUrl(thumb);
					SingleChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from, memo, appId, true, WebUrl, androidUrl, iosUrl, "false",
							m.getPhotoDownloadUrl());
				} else if (m.getType() == 20) {
					SingleChatActivity.launchIntransitForEmotion(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], m);
				} else if (m.getType() == 5) {
					ArrayList<FileItem> list = new ArrayList<FileItem>();
					int fileType = SystemUtils.getFileType(m.getFilePath());
					FileItem fi = new FileItem(m.getFilePath(),
							m.getDisplayName(), fileType);
					list.add(fi);
					SingleChatActivity.launchIntransitForFile(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], list);
				}
			}
		} else if (nCode == EventCode.INTRANSIT_FROMGROUP) {
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				
				String textContent = ((XMessage) getTag()).getContent();
				if (!TextUtils.isEmpty(textContent)) {
					if (textContent.contains("!*~*!")
							&& (TextUtils.isEmpty(textContent) || !TextViewLeftProvider
									.isGoodJson(textContent))) {
						textContent = textContent.substring(0,
								textContent.indexOf("!*~*!"));
					}
				}
				if(m.getType() == 1){

					// GroupChatActivity.launchIntransit takes its boolean after the URL strings,
					// not before them as SingleChatActivity.launchIntransit does. The arguments
					// are positional, so keep each launcher's own order.
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], textContent,
							m.getType(), false, "", "", "", "", "",
							"", "", "", "", "", "","", 
							true, "flase", m.getPhotoDownloadUrl());
				}else if(m.getType() == 3){
					if(m.isFromSelf()){
						GroupChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], m.getPhotoFilePath(),
								m.getType(), true, "", "", "", "", "",
								"", "", "", "", "", "","", 
								true, "false", m.getPhotoDownloadUrl());
					}else{
						String path = m.getPhotoFilePath();
						if(!new File(path).exists()){
							path = m.getThumbPhotoFilePath();
						}
						if(!new File(path).exists()){
							PhotoMessageDownloadProcessor.getInstance()
							.requestDownload(m, false);
							path = m.getPhotoFilePath();
						}
						GroupChatActivity.launchIntransit(this,
								(String) event.getParams()[0], (String) event
										.getParams()[1], path,
								m.getType(), false, "", "", "", "", "",
								"", "", "", "", "","",
								"", true, "false", m.getPhotoDownloadUrl());
					}
					
				}else if (m.getType() == 17) {
					GroupChatActivity
							.launchIntransitForLocation(this,
									(String) event.getParams()[0],
									(String) event.getParams()[1], m);
				} else if (m.getType() == 11) {

					String title = "";
					String description = "";
					String appUrl = "";
					String androidUrl = "";
					String iosUrl ="";
					String thumb = "";
					if(compositeItem != null){
						title = compositeItem.getTitle();
						description = compositeItem.getBody();
						appUrl = compositeItem.getUrl();
						androidUrl = compositeItem.getAndroidUrl();
						iosUrl = compositeItem.getIosUrl();
						thumb = compositeItem.getImageurl();
					}

					appUrl = getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb =  getTransferedUrl(thumb);
					String sourceid = ((GCMessage) m).getExtString(1);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from = ((GCMessage) m).getUserName();
					String appId = ((GCMessage) m).getUserId();
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from,memo ,appId, appUrl, androidUrl, iosUrl, true, "false",
							m.getPhotoDownloadUrl());
				} else if (m.getType() == 9
						|| m.getType() == 8
						|| m.getType() == 7
						|| m.getType() == 15) {
					String title = ((GCMessage) m).getExtString(0);
					String description = ((GCMessage) m).getExtString(1);
					String appUrl = ((GCMessage) m).getExtString2(0);
					String thumb = ((GCMessage) m).getExtString2(1);
					String sourceid = ((GCMessage) m).getExtString(2);
					String source = ((GCMessage) m).getExtString(3);
					String memo = ((GCMessage) m).getExtString(4);
					String from;
					String appId;
					String isFromShare = ((GCMessage) m).getExtString(5);
					if ("true".equals(isFromShare)) {
						from = GCUserBaseInfoProvider.getInstance()
								.loadUserName(GCApplication.getLocalUser());
						appId = ((GCMessage) m).getUserId();
					} else {
						from = ((GCMessage) m).getUserName();
						appId = ((GCMessage) m).getUserId();
					}
					String WebUrl = ((GCMessage) m).getWebUrl();
					String androidUrl = ((GCMessage) m).getAndroidUrl();
					String iosUrl = ((GCMessage) m).getIosUrl();
					WebUrl = getTransferedUrl(WebUrl);
					appUrl =  getTransferedUrl(appUrl);
					androidUrl = getTransferedUrl(androidUrl);
					iosUrl = getTransferedUrl(iosUrl);
					thumb = getTransferedUrl(thumb);
					GroupChatActivity.launchIntransit(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], "", m.getType(), false,
							title, description, appUrl, thumb, sourceid, source,
							from, memo, appId, WebUrl, androidUrl, iosUrl, true, "false", m.getPhotoDownloadUrl());
				} else if (m.getType() == 20) {
					GroupChatActivity.launchIntransitForEmotion(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], m);
				} else if (m.getType() == 5) {
					ArrayList<FileItem> list = new ArrayList<FileItem>();
					int fileType = SystemUtils.getFileType(m.getFilePath());
					FileItem fi = new FileItem(m.getFilePath(),
							m.getDisplayName(), fileType);
					list.add(fi);
					GroupChatActivity.launchIntransitForFile(this,
							(String) event.getParams()[0], (String) event
									.getParams()[1], list);
				}
			}
		} else if (nCode == EventCode.LARGE_INTRANSIT_FROMSINGLE) {
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				// A large forward takes its content from param 2 and passes type 0; the tagged
				// message supplies only the photo download url.
				SingleChatActivity.launchIntransit(this,
						(String) event.getParams()[0], (String) event
								.getParams()[1], (String) event.getParams()[2],
						0, false, "", "", "", "", "", "", "",
						"", "", true, "", "", "", "false",
						m.getPhotoDownloadUrl());
			}
		} else if (nCode == EventCode.LARGE_INTRANSIT_FROMGROUP) {
			Object tagIntransit = getTag();
			if (tagIntransit != null) {
				XMessage m = (XMessage) tagIntransit;
				GroupChatActivity.launchIntransit(this,
						(String) event.getParams()[0], (String) event
								.getParams()[1], (String) event.getParams()[2],
						0, true, "", "", "", "", "", "", "",
						"", "", "", "", "", true, "false",
						m.getPhotoDownloadUrl());
			}
			// 从拍摄跳到选择图片后
		} else if (nCode == EventCode.RETURN_PHOTO) {
			// The previously chosen picture file is deleted before the picker is opened again.
			FileHelper.deleteFile(FilePaths.getChatPictureChooseFilePath());
			launchPictureChoose(true);
		}
		/**
		 * 在onSendInformation发送体育跑步信息
		 */
		else if (nCode == EventCode.IM_SENDSPORTMSG) {
			String title = (String) event.getParamAtIndex(0);
			String body = (String) event.getParamAtIndex(1);
			String sportUrl = (String) event.getParamAtIndex(2);
			String sourceId = (String) event.getParamAtIndex(3);
			String source = (String) event.getParamAtIndex(4);
			onSendInformation(title, body, sportUrl, "", sourceId, source, "",
					"", "", "", "false", null);
		}
		/**
		 * 群应用点击事件，开始获取token(url和token拼接后再去加载网页)
		 */
		else if (nCode == EventCode.GET_GROUP_APP_TOKEN) {
			if (event.isSuccess()) {
				GroupApp item = (GroupApp) event.getParamAtIndex(0);
				String token = (String) event.getReturnParamAtIndex(0);
				String url = item.getKey();
				String name = item.getName();
				String smartId;
				// Placeholders are replaced in the order %smartid%, %token%, %groupid%. With token
				// "abc" and group "42", "a?t=%token%&g=%groupid%" becomes "a?t=abc&g=42".
				if (url.contains("%smartid%")) {
					try {
						// If composing the smart id throws, the %smartid% placeholder stays in the
						// url and the page is still opened.
						smartId = CharactorUtils.compositeSmartIdForUrlEncode();
						url = url.replace("%smartid%", smartId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (url.contains("%token%")) {
					url = url.replace("%token%", token);
				}
				if (url.contains("%groupid%")) {
					url = url.replace("%groupid%", getGroupId());
				}
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, name, url);
			} else {
				mToastManager.show("token获取失败！");
			}
		}
		/**
		 * 获取当前token
		 */
		else if (nCode == EventCode.MENU_EVENT_GETTOKEN) {
			// The return parameters are token, url, group id and type, plus an app id at index 4
			// read only for other types. The event is handled at most once.
			if (event.isSuccess() && !event.isHaveBeenRun()) {
				String token = (String) event.getReturnParamAtIndex(0);
				String url = (String) event.getReturnParamAtIndex(1);
				String gId = (String) event.getReturnParamAtIndex(2);
				String type = (String) event.getReturnParamAtIndex(3);
				if ("infoclick".equals(type)) {
					if (url.contains("%token%")) {
						url = url.replace("%token%", token);
					}
					if (url.contains("%smartid%")) {
						String smartId = CharactorUtils
								.compositeSmartIdForUrlEncode();
						url = url.replace("%smartid%", smartId);
					}
					if (url.contains("%groupid%")) {
						url = url.replace("%groupid%", gId);
					}
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "", url);
				} else if ("viewclick".equals(type)) {
					String urlSite = "";
					// A group id containing "http" is itself the page. Otherwise the url is used
					// if it contains "http"; failing both, an empty url is pushed. %groupid% is
					// still replaced with the group id.
					if (gId.contains("http")) {
						urlSite = gId;
					} else if (url.contains("http")) {
						urlSite = url;
					}
					if (urlSite.contains("%token%")) {
						urlSite = urlSite.replace("%token%", token);
					}
					if (urlSite.contains("%smartid%")) {
						String smartId = CharactorUtils
								.compositeSmartIdForUrlEncode();
						urlSite = urlSite.replace("%smartid%", smartId);
					}
					if (urlSite.contains("%groupid%")) {
						urlSite = urlSite.replace("%groupid%", gId);
					}
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "",
							urlSite);
				} else {
					String appId = (String) event.getReturnParamAtIndex(4);
					// The token is appended as a query parameter: "a" becomes "a?token=T" and
					// "a?x=1" becomes "a?x=1&token=T".
					if (gId.contains("?")) {
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_VIEW,
								type, gId + "&token=" + token, appId);
					} else {
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_VIEW,
								type, gId + "?token=" + token, appId);
					}
					String urlSite = "";
					// Unlike "viewclick", values containing "local" are also accepted as the page
					// here.
					if (gId.contains("http") || gId.contains("local")) {
						urlSite = gId;
					} else if (url.contains("http") || url.contains("local")) {
						urlSite = url;
					}
					if (urlSite.contains("%token%")) {
						urlSite = urlSite.replace("%token%", token);
					}
					if (urlSite.contains("%smartid%")) {
						String smartId = CharactorUtils
								.compositeSmartIdForUrlEncode();
						urlSite = urlSite.replace("%smartid%", smartId);
					}
					if (urlSite.contains("%groupid%")) {
						urlSite = urlSite.replace("%groupid%", gId);
					}
					AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "",
							urlSite);
				}
				event.setHaveBeenRun(true);
			}
		}
		/**
		 * 单聊撤回该条消息
		 */
		else if (nCode == EventCode.P2P_MESSAGE_REVOKE) {
			if (event.isSuccess()) {
				// The local message is found by the revoke tag. If it is not in the list, nothing
				// happens and no toast is shown. A non-ok result or a failed event shows the
				// failure toast.
				MsgRevoke msgRevoke = (MsgRevoke) event.getReturnParamAtIndex(0);
				if ("ok".equals(msgRevoke.getResult())) {
					XMessage xmsg = mMessageAdapter.findItem(msgRevoke
							.getTag());
					if (xmsg != null) {
						onDeleteMessage(xmsg, false);
						showAndSavaRevokeMessage(msgRevoke, false,
								msgRevoke.getTime());
						mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
					}

				} else {
					mToastManager.show("撤回失败！");
				}
			} else {
				mToastManager.show("撤回失败！");
			}
		}
		/**
		 * 群聊撤回该条消息
		 */
		else if (nCode == EventCode.GROUP_MESSAGE_REVOKE) {
			if (event.isSuccess()) {
				MsgRevoke msgRevoke = (MsgRevoke) event.getReturnParamAtIndex(0);
				if ("ok".equals(msgRevoke.getResult())) {
					XMessage xmsg = mMessageAdapter.findItem(msgRevoke
							.getTag());
					if (xmsg != null) {
						onDeleteMessage(xmsg, false);
						showAndSavaRevokeMessage(msgRevoke, true,
								msgRevoke.getTime());
						mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
					}

				} else {
					mToastManager.show("撤回失败！");
				}
			} else {
				mToastManager.show("撤回失败！");
			}
		}
		/**
		 * 单聊撤回该条消息推送
		 */
		else if (nCode == EventCode.PUSH_P2P_MESSAGE_REVOKE) {
			MsgRevoke msgRevoke = (MsgRevoke) event.getParamAtIndex(0);
			XMessage m = (XMessage) event.getParamAtIndex(1);
			// A pushed revoke locates the message by its server id, which is registered when
			// sending succeeds. The message from param 1 is what is shown in its place.
			XMessage xmsg = mMessageAdapter.findTargetItem(msgRevoke
					.getTarget());

			if (xmsg != null) {
				onDeleteMessage(xmsg, false);
				showRevokeMessage(m);
				mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
			}
		}
		/***
		 * 群聊撤回该条消息推送
		 */
		else if (nCode == EventCode.PUSH_GROUP_MESSAGE_REVOKE) {
			MsgRevoke msgRevoke = (MsgRevoke) event.getParamAtIndex(0);
			XMessage m = (XMessage) event.getParamAtIndex(1);
			XMessage xmsg = mMessageAdapter.findTargetItem(msgRevoke
					.getTarget());
			if (xmsg != null) {
				onDeleteMessage(xmsg, false);
				showRevokeMessage(m);
				mEventManager.pushEvent(EventCode.REFRESH_CHOOSE_FILE);
			}
		}
		/**
		 * 单聊天页面消息转发
		 */
		else if (nCode == EventCode.GET_COMPOSITE_ITEM) {
			// The map carries the message under "gc" and the composite item under "cmi". The
			// message becomes the tag that the forwarding branches read.
			map  = (HashMap) event.getParamAtIndex(0);
			GCMessage gc = (GCMessage) 
					map.get("gc");
			compositeItem = (CompositeMsgItem) 
					map.get("cmi");
			setTag(gc);
		} else if (nCode == EventCode.GET_COMPOSITE_HEAD) {
			// Only the composite item is replaced; the tag keeps its previous message.
			compositeItem = (CompositeMsgItem) event.getParamAtIndex(0);
		} else if (nCode == EventCode.NOTIFY_CHAT_AVATAR
				|| nCode == EventCode.NOTIFY_CHAT_ADAPTER) {
			mMessageAdapter.notifyDataSetChanged();

		}

		else if (nCode == EventCode.ADD_TOP_MESSAGE) {
			if (event.isSuccess()) {
				String result = (String) event.getReturnParamAtIndex(0);
				if ("ok".equals(result)) {
					GoComToast.makeText(ChatActivity.this, "已添加到群头条", 0, 0).show();
					mEventManager.pushEvent(EventCode.SHOW_IMPORT_MSG_ICON);
				} else if ("msg is none".equals(result)) {
					mToastManager.show("该消息不存在！");
				} else if ("duplicate msg".equals(result)) {
					mToastManager.show("已被标记为群头条");
				} else if ("no".equals(result)) {
					mToastManager.show("群头条添加失败");
				}
			} else {
				mToastManager.show("群头条添加失败");
			}
		}

		else if (nCode == EventCode.NOTIFY_UI_DELETE_ENHANCE_MESSAGE) {
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			// The object removed is the one from the event, not the adapter's copy. It is removed
			// only when a target with its server id is listed.
			if (mMessageAdapter.findTargetItem(xm.getMsgIdOfServer()) != null)
				onDeleteMessage(xm, false);
		} else if (nCode == EventCode.CLEAR_EDITE_DRAFT) {
			mEditView.clearEditeText();
		} else if (nCode == EventCode.SEND_GROUP_STATUS_EXT
				|| nCode == EventCode.SEND_BIZ_STATUS_EXT) {
			// The progress dialog is closed first in every case. A group status change is refused
			// when isSelfInGroup is false, even if the event succeeded.
			dissmissCustomProgressDialog();
			if (nCode == EventCode.SEND_GROUP_STATUS_EXT && !isSelfInGroup) {
				mToastManager.show("无法完成该操作");
			} else {
				if (event.isSuccess()) {
					AppExtResult result = (AppExtResult) event
							.getReturnParamAtIndex(0);
					handleResult(result, null);
				} else {
					WarningToast.makeText(ChatActivity.this, "连接超时",
							0, 2).show();
				}
			}
		} else if (nCode == EventCode.ADD_EMOTION_SUCCESS) {
			// Personal emotion changes refresh board 1; group ones refresh board 0.
			mEditView.refreshEmotionAdapterWholeBoard(1);
			// The toast is shown only for an add started by a click. The flag is cleared so that
			// later adds stay silent.
			if(isClickAddEmotion){
				GoComToast.makeText(ChatActivity.this, "添加成功", 0, 0).show();
				isClickAddEmotion = false;
			}
		} else if (nCode == EventCode.DELETE_EMOTION_SUCCESS) {
			mEditView.refreshEmotionAdapterWholeBoard(1);
		} else if (nCode == EventCode.DELETE_GROUP_EMOTION_SUCCESS
				|| nCode == EventCode.ADD_GROUP_EMOTION_SUCCESS) {
			mEditView.refreshEmotionAdapterWholeBoard(0);
		} else if (nCode == EventCode.ADD_EMOTION) {
			Sys result = (Sys) event.getReturnParamAtIndex(0);
			// Failure means no result, or a "result" attribute of "no". As on success, the toast
			// is limited to adds started by a click.
			if (result == null
					|| "no".equals(result.mAttris.getAttributeValue("result"))) {
				if(isClickAddEmotion){
					mToastManager.show("添加失败");
					isClickAddEmotion = false;
				}
			}
		}
	}
}
