package com.garbenor.gocom.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.AppItem;
import com.garbenor.gocom.improtocol.AppPortal;
import com.garbenor.gocom.improtocol.BannerItem;
import com.garbenor.gocom.improtocol.BaseMsg;
import com.garbenor.gocom.improtocol.Biz;
import com.garbenor.gocom.improtocol.Btns;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.EnhanceServiceNumber;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.GoComPacket;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.GrpAppTipState;
import com.garbenor.gocom.improtocol.LiteApp;
import com.garbenor.gocom.improtocol.LiteAppGroup;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.News;
import com.garbenor.gocom.improtocol.Post;
import com.garbenor.gocom.improtocol.ServiceMenuMsg;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.improtocol.Sysmsg;
import com.garbenor.im.CompositeMsgItem;
import com.garbenor.im.StatusBarManager;
import com.garbenor.im.SystemNotify;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.StringUitls;

import org.jivesoftware.smack.packet.Packet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The requests of the service accounts (list, search, subscribing, menus, their app extensions,
 * a business's menu strip from H/biz/ID.xml),
 * the group apps, the app centre's light apps and the portal, and the emotions (the store, one's
 * own emotions and their sync after a login). It also turns the server's pushes of this area into
 * messages and events: service account messages (biz b2p) and group app messages (grp b2g), menu
 * updates, subscriptions made on another device, the posts, news and system message notices,
 * group join requests (a system notice) and light app badges.
 * <p>
 * Shapes chosen where the code shows nothing (design): b2p/b2g msgtype "text" (body), "news"
 * (title, description, href, thumb), "html" (title, body, href), "composite" (head, item) and
 * "status" (begin|middle|finish with title, description, image, status, android; li, btns, btn,
 * ext); b2g carries guid and groupname. A join request is {@code <grp type="request" guid name
 * userid username id datetime>}, with {@code <p id name/>} of the members when it is an
 * invitation (userid is then the inviter).
 */
public class ServiceRunner implements EventManager.OnEventRunner, EventManager.OnEventListener {

	public ServiceRunner() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EventCode.GET_ALLSERVICENUMBER, this);
		em.registerEventRunner(EventCode.SEARCH_SERVICENUMBER, this);
		em.registerEventRunner(EventCode.SUBSCRIBE_SERVICENUMBER, this);
		em.registerEventRunner(EventCode.UNSUBSCRIBE_SERVICENUMBER, this);
		em.registerEventRunner(EventCode.GET_SERVICENUMBER_INFO, this);
		em.registerEventRunner(EventCode.GETBIZINFO, this);
		em.registerEventRunner(EventCode.Service_DownloadMeun, this);
		em.registerEventRunner(EventCode.Service_UpdateMeun, this);
		em.registerEventRunner(EventCode.BIZ_DownloadMeun, this);
		em.registerEventRunner(EventCode.BIZ_DownloadRightImage, this);
		em.registerEventRunner(EventCode.MENU_EVENT_CLICK, this);
		em.registerEventRunner(EventCode.MENU_EVENT_URL, this);
		em.registerEventRunner(EventCode.MENU_EVENT_VIEW, this);
		em.registerEventRunner(EventCode.MENU_EVENT_SEND_PHOTO, this);
		em.registerEventRunner(EventCode.MENU_EVENT_GETTOKEN, this);
		em.registerEventRunner(EventCode.GET_CHANNEL_APP_EXT, this);
		em.registerEventRunner(EventCode.SEND_CHANNEL_APP_EXT, this);
		em.registerEventRunner(EventCode.SEND_BIZ_STATUS_EXT, this);
		em.registerEventRunner(EventCode.GETALLGROUPAPP, this);
		em.registerEventRunner(EventCode.GET_GROUP_INFO, this);
		em.registerEventRunner(EventCode.INSTALL_GROUP_APP, this);
		em.registerEventRunner(EventCode.UNINSTALL_GROUP_APP, this);
		em.registerEventRunner(EventCode.GET_GROUP_APP_TOKEN, this);
		em.registerEventRunner(EventCode.GET_APP_TIP_STATE, this);
		em.registerEventRunner(EventCode.SEND_APP_EXT, this);
		em.registerEventRunner(EventCode.SEND_GROUP_STATUS_EXT, this);
		em.registerEventRunner(EventCode.GET_LITE_APP_LIST, this);
		em.registerEventRunner(EventCode.GET_LITE_APP_BANNER, this);
		em.registerEventRunner(EventCode.GET_LITE_APP_TOKEN, this);
		em.registerEventRunner(EventCode.GETPORTAL, this);
		em.registerEventRunner(EventCode.GETPORTALTOKEN, this);
		em.registerEventRunner(EventCode.SendEmail_File, this);
		em.registerEventRunner(EventCode.CHECK_TIMEPSTAMP, this);
		em.registerEventRunner(EventCode.GET_EMOTION_LIST, this);
		em.registerEventRunner(EventCode.GET_EMOTIONLIB_LIST, this);
		em.registerEventRunner(EventCode.UPLOAD_EMOTION, this);
		em.registerEventRunner(EventCode.ADD_EMOTION, this);
		em.registerEventRunner(EventCode.DELETE_EMOTION, this);
		em.addEventListener(EventCode.IM_Login, this, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		GoComConnection connection = GCIMSystem.mConnection;
		if (code == EventCode.GET_ALLSERVICENUMBER) {
			// Return value 0: every service account, null when the server did not answer.
			event.addReturnParam(connection.getAllServiceNumber());
			event.setSuccess(true);
		} else if (code == EventCode.SEARCH_SERVICENUMBER) {
			event.addReturnParam(connection.searchServiceNumber((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.SUBSCRIBE_SERVICENUMBER) {
			// Params: the account's id, the account; return value 0: the server's result ("ok").
			event.addReturnParam(connection.subscribeServiceNumber((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.UNSUBSCRIBE_SERVICENUMBER) {
			String result = connection.unsubscribeServiceNumber((String) event.getParamAtIndex(0));
			event.addReturnParam(result);
			event.setSuccess("ok".equals(result));
		} else if (code == EventCode.GET_SERVICENUMBER_INFO) {
			// Return value 0: the account, null when there is no such account.
			event.addReturnParam(connection.getServiceNumberInfo((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.GETBIZINFO) {
			String callbackUrl = connection.getChannelInfo((String) event.getParamAtIndex(0)).mAttris
					.getAttributeValue("callbackurl");
			if (callbackUrl != null) {
				event.addReturnParam(callbackUrl);
				event.setSuccess(true);
			}
		} else if (code == EventCode.Service_DownloadMeun || code == EventCode.Service_UpdateMeun) {
			// Param: the account's id; return values: its menu, its id.
			String appId = (String) event.getParamAtIndex(0);
			ServiceMenuMsg menu = connection.getAppMenu(appId);
			event.addReturnParam(menu);
			event.addReturnParam(appId);
			event.setSuccess(menu != null);
		} else if (code == EventCode.BIZ_DownloadMeun) {
			// Param: the business's id; return value 0: its menu strip as XML, served next to
			// its icon.
			String xml = HttpUtils.doGetString(GCApplication.getUrlPrefix() + "biz/" + event.getParamAtIndex(0) + ".xml");
			event.addReturnParam(xml);
			event.setSuccess(xml != null);
		} else if (code == EventCode.BIZ_DownloadRightImage) {
			// Params: the icon's url, the account's id; the icon goes where the screen reads it.
			event.setSuccess(HttpUtils.doDownload((String) event.getParamAtIndex(0),
					FilePaths.getBizImageFilePath((String) event.getParamAtIndex(1)), null, null, null));
		} else if (code == EventCode.MENU_EVENT_CLICK) {
			// Params: the item's type, its key, the account's id. The server answers with a b2p
			// message.
			connection.MenuEventClick((String) event.getParamAtIndex(2), (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.MENU_EVENT_URL) {
			// Params: the item's type, its url, the account's id.
			connection.MenuEventUrl((String) event.getParamAtIndex(2), (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.MENU_EVENT_VIEW) {
			connection.MenuEventView((String) event.getParamAtIndex(2), (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.MENU_EVENT_SEND_PHOTO) {
			// Params: the item's type, its key, the account's id, the uploaded name, the picture.
			connection.MenuEventSendPhoto((String) event.getParamAtIndex(2), (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(3),
					(String) event.getParamAtIndex(4));
			event.setSuccess(true);
		} else if (code == EventCode.MENU_EVENT_GETTOKEN) {
			// Params: the app's id, then three values the screens read back after the token, and
			// "grp" for a group app. Return values: the token, params 1 to 3, the app's id.
			String appId = (String) event.getParamAtIndex(0);
			String token = connection.MenuEventGetToken(appId, (String) event.getParamAtIndex(4));
			event.addReturnParam(token);
			event.addReturnParam(event.getParamAtIndex(1));
			event.addReturnParam(event.getParamAtIndex(2));
			event.addReturnParam(event.getParamAtIndex(3));
			event.addReturnParam(appId);
			event.setSuccess(token != null);
		} else if (code == EventCode.GET_CHANNEL_APP_EXT) {
			List<AppExt> list = connection.getChannelAppExt();
			event.addReturnParam(list);
			event.setSuccess(list != null);
		} else if (code == EventCode.SEND_CHANNEL_APP_EXT || code == EventCode.SEND_APP_EXT) {
			AppExt appExt = (AppExt) event.getParamAtIndex(0);
			AppExtResult result = code == EventCode.SEND_APP_EXT ? connection.sendAppExt(appExt)
					: connection.sendChannelAppExt(appExt);
			event.addReturnParam(result);
			event.setSuccess(result != null);
		} else if (code == EventCode.SEND_BIZ_STATUS_EXT || code == EventCode.SEND_GROUP_STATUS_EXT) {
			// Params: the button, the message it belongs to.
			Btns btn = (Btns) event.getParamAtIndex(0);
			XMessage xm = (XMessage) event.getParamAtIndex(1);
			AppExtResult result = code == EventCode.SEND_GROUP_STATUS_EXT ? connection.sendGroupStatusExt(btn, xm)
					: connection.sendBizStatusExt(btn, xm);
			event.addReturnParam(result);
			event.setSuccess(result != null);
		} else if (code == EventCode.GETALLGROUPAPP) {
			// Params: group id, "all" or "installed" (and the list's md5, read back by the screen).
			List<GroupApp> list = connection.getGroupApp((String) event.getParamAtIndex(1),
					(String) event.getParamAtIndex(0));
			event.addReturnParam(list);
			event.setSuccess(list != null);
		} else if (code == EventCode.GET_GROUP_INFO) {
			// Params: the app's id, group id; return value 0: the app, null when it is gone.
			event.addReturnParam(connection.getGroupAppInfo((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1)));
			event.setSuccess(true);
		} else if (code == EventCode.INSTALL_GROUP_APP || code == EventCode.UNINSTALL_GROUP_APP) {
			// Params: the app's id, group id, user id; return value 0: the app's type and key.
			GroupApp app = connection.installOrUninstallApp((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					code == EventCode.INSTALL_GROUP_APP);
			event.addReturnParam(app);
			event.setSuccess(app != null);
		} else if (code == EventCode.GET_GROUP_APP_TOKEN) {
			String token = connection.getGroupAppToken(((GroupApp) event.getParamAtIndex(0)).getId());
			event.addReturnParam(token);
			event.setSuccess(token != null);
		} else if (code == EventCode.GET_APP_TIP_STATE) {
			event.addReturnParam(connection.getAppTipSate((String) event.getParamAtIndex(0),
					(GrpAppTipState) event.getParamAtIndex(1)));
			event.setSuccess(true);
		} else if (code == EventCode.GET_LITE_APP_LIST) {
			List<LiteAppGroup> list = connection.getLiteAppList();
			event.addReturnParam(list);
			event.setSuccess(list != null);
		} else if (code == EventCode.GET_LITE_APP_BANNER) {
			List<BannerItem> list = connection.getLiteAppBanner();
			event.addReturnParam(list);
			event.setSuccess(list != null);
		} else if (code == EventCode.GET_LITE_APP_TOKEN) {
			String token = connection.getLiteAppToken(((AppItem) event.getParamAtIndex(0)).getId());
			event.addReturnParam(token);
			event.setSuccess(token != null);
		} else if (code == EventCode.GETPORTAL || code == EventCode.GETPORTALTOKEN) {
			// Params: the request's type ("getportal" or "getportaltoken"), the domain.
			String type = (String) event.getParamAtIndex(0);
			String domain = (String) event.getParamAtIndex(1);
			AppPortal portal = code == EventCode.GETPORTAL ? connection.getPortal(type, domain)
					: connection.getPortalToken(type, domain);
			event.addReturnParam(portal);
			event.setSuccess(portal != null);
		} else if (code == EventCode.SendEmail_File) {
			// The file a web page chose has been uploaded: return value 0 is where it can be had.
			event.addReturnParam(((XMessage) event.getParamAtIndex(0)).getFileDownloadUrl());
			event.setSuccess(true);
		} else if (code == EventCode.CHECK_TIMEPSTAMP) {
			checkAfterLogin(connection);
			event.setSuccess(true);
		} else if (code == EventCode.GET_EMOTION_LIST) {
			// The server's list of one's emotions and packages replaces the stored one.
			List<Emotion> list = connection.getEmotionList();
			if (list != null) {
				AndroidEventManager em = AndroidEventManager.getInstance();
				em.runEvent(EventCode.DELETE_DB_EMOTION, null, "deleteTable");
				em.runEvent(EventCode.SAVE_DB_EMOTION, list);
				event.addReturnParam(list);
				event.setSuccess(true);
			}
		} else if (code == EventCode.GET_EMOTIONLIB_LIST) {
			// Params: fromid, direction, count; return value 0: the store's packages.
			List<Emotion> list = connection.getEmotionLibList((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2));
			event.addReturnParam(list);
			event.setSuccess(list != null);
		} else if (code == EventCode.UPLOAD_EMOTION) {
			// A picture of one's own was uploaded under its MD5 name: the server makes it an
			// emotion, which is then added to one's emotions.
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			Emotion emotion = connection.uploadEmotion(xm.getFileTagName());
			if (emotion != null) {
				Sys result = addEmotion(connection, emotion);
				event.addReturnParam(result);
				event.setSuccess(result != null && result.isResultAttrOk());
			}
		} else if (code == EventCode.ADD_EMOTION) {
			// Param: an emotion ("custom") or a package ("group"); return value 0: the reply.
			Sys result = addEmotion(connection, (Emotion) event.getParamAtIndex(0));
			event.addReturnParam(result);
			event.setSuccess(result != null && result.isResultAttrOk());
		} else if (code == EventCode.DELETE_EMOTION) {
			// Param: the emotions (or the one package) to remove; return value 0: the reply.
			List<Emotion> list = (List<Emotion>) event.getParamAtIndex(0);
			Sys result = connection.deleteEmotion(list);
			event.addReturnParam(result);
			if (result != null && result.isResultAttrOk()) {
				AndroidEventManager em = AndroidEventManager.getInstance();
				em.runEvent(EventCode.DELETE_DB_EMOTION, result.receiveDeleteEmotionList);
				em.runEvent(!list.isEmpty() && "group".equals(list.get(0).getEmotionType())
						? EventCode.DELETE_GROUP_EMOTION_SUCCESS : EventCode.DELETE_EMOTION_SUCCESS, list);
				event.setSuccess(true);
			}
		}
	}

	/**
	 * Adds an emotion or a package to one's own; what the server added is stored and announced
	 * (ADD_EMOTION_SUCCESS, or ADD_GROUP_EMOTION_SUCCESS for a package).
	 */
	private Sys addEmotion(GoComConnection connection, Emotion emotion) throws Exception {
		Sys result = connection.addEmotion(emotion);
		if (result != null && result.isResultAttrOk()) {
			AndroidEventManager em = AndroidEventManager.getInstance();
			em.runEvent(EventCode.SAVE_DB_EMOTION, result.receiveAddEmotionList);
			em.runEvent("group".equals(emotion.getEmotionType()) ? EventCode.ADD_GROUP_EMOTION_SUCCESS
					: EventCode.ADD_EMOTION_SUCCESS, emotion);
		}
		return result;
	}

	/**
	 * After a login: the server is asked whether its posts, news and system messages have
	 * something new (it answers with pushes), and the emotions are read again when their
	 * timestamp changed since they were last stored.
	 */
	private void checkAfterLogin(GoComConnection connection) throws Exception {
		// The rights decide, among others, which call plugins the chats offer.
		SharedPreferenceManager.putSPValue("rights_encrypt", connection.getRights(GCApplication.getLocalUser()));
		connection.checkPost();
		connection.checkNews();
		connection.checkSysmsg();
		String timestamp = connection.getServerTimestamp("emotion");
		String key = SharedPreferenceManager.EMOTION_TIMESTAMP + GCApplication.getLocalUser();
		if (timestamp != null && !timestamp.equals(SharedPreferenceManager.getSPValue(key, key, ""))) {
			if (AndroidEventManager.getInstance().runEvent(EventCode.GET_EMOTION_LIST).isSuccess()) {
				SharedPreferenceManager.putSPValue(key, timestamp);
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (event.getEventCode() == EventCode.IM_Login && event.isSuccess()) {
			AndroidEventManager.getInstance().pushEvent(EventCode.CHECK_TIMEPSTAMP);
		}
	}

	/**
	 * The pushes of this area; replies to requests (they carry result) are left alone, except the
	 * answers to the notice checks, which are what the checks push.
	 */
	public boolean handlePacket(Packet packet) {
		if (packet instanceof Post || packet instanceof News || packet instanceof Sysmsg) {
			final GoComPacket notice = (GoComPacket) packet;
			if (!notice.isResultAttrNo()) {
				XApplication.getApplication().getMainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, notice);
					}
				});
			}
			return true;
		} else if (packet instanceof LiteApp) {
			return onLiteApp((LiteApp) packet);
		} else if (!(packet instanceof BaseMsg)) {
			return false;
		}
		BaseMsg msg = (BaseMsg) packet;
		String type = msg.mAttris.getAttributeValue("type");
		if (type == null || msg.mAttris.getAttributeValue("result") != null) {
			return false;
		}
		if (packet instanceof Grp) {
			if ("b2g".equals(type)) {
				GCIMSystem.receiveMessages(toMessage(msg, XMessage.FROMTYPE_GROUPAPP));
				return true;
			} else if ("request".equals(type)) {
				onRequest((Grp) packet);
				return true;
			}
		} else if (packet instanceof Biz || packet instanceof Msg) {
			// A Msg here is a service account message of the offline list.
			if ("b2p".equals(type)) {
				GCIMSystem.receiveMessages(toMessage(msg, XMessage.FROMTYPE_BIZ));
				return true;
			} else if (packet instanceof Biz) {
				return onBiz((Biz) packet, type);
			}
		}
		return false;
	}

	/**
	 * A new menu of a service account is read again (Service_UpdateMeun); a subscription made or
	 * ended on another device is announced.
	 */
	private boolean onBiz(Biz biz, String type) {
		AndroidEventManager em = AndroidEventManager.getInstance();
		String appId = biz.mAttris.getAttributeValue("appid");
		if ("updateappmenu".equals(type)) {
			em.pushEvent(EventCode.Service_UpdateMeun, appId);
			return true;
		} else if ("p2b".equals(type)) {
			String fromPC = biz.mAttris.getAttributeValue("fromPC");
			if ("true".equals(fromPC)) {
				em.runEvent(EventCode.PUSH_CHANNEL_SUBSCRIBE, appId);
				return true;
			} else if ("false".equals(fromPC)) {
				em.runEvent(EventCode.PUSH_CHANNEL_UNSUBSCRIBE, appId);
				return true;
			}
		}
		return false;
	}

	/**
	 * A badge of one app (LITEAPP_BADGE_CHANGE, then the main tab's dot is redrawn); any other
	 * push means the app list changed (REFRESH_LITE_APP_LIST).
	 */
	private boolean onLiteApp(LiteApp app) {
		String type = app.mAttris.getAttributeValue("type");
		if (type == null || app.mAttris.getAttributeValue("result") != null) {
			return false;
		}
		AndroidEventManager em = AndroidEventManager.getInstance();
		if ("badge".equals(type)) {
			em.runEvent(EventCode.LITEAPP_BADGE_CHANGE, app);
			em.runEvent(EventCode.NOTIFY_MAIN_TAB, false);
		} else {
			em.runEvent(EventCode.REFRESH_LITE_APP_LIST);
		}
		return true;
	}

	/**
	 * A request to join a group that a manager checks: it becomes a system notice (an
	 * invitation's members are kept for the check screen) and the "systemnotify" recent chat.
	 */
	private void onRequest(Grp grp) {
		String msgId = grp.mAttris.getAttributeValue("id");
		String groupId = grp.mAttris.getAttributeValue("guid");
		String groupName = grp.mAttris.getAttributeValue("name");
		String userName = grp.mAttris.getAttributeValue("username");
		List<GroupMember> members = grp.getGroupMembers();
		final SystemNotify sn = new SystemNotify();
		sn.setId(msgId);
		sn.setMsgId(msgId);
		sn.setGroupId(groupId);
		sn.setGroupName(groupName);
		sn.setUserId(grp.mAttris.getAttributeValue("userid"));
		sn.setUserName(userName);
		sn.setDateTime(parseTime(grp.mAttris.getAttributeValue("datetime")));
		sn.setCheckState(0);
		if (members.isEmpty()) {
			sn.setType(0);
			sn.setContent("申请加入群" + groupName);
		} else {
			sn.setType(1);
			sn.setContent("邀请" + members.size() + "人加入群" + groupName);
			SharedPreferenceManager.putSPValue(groupId + GCApplication.getLocalUser() + msgId + "add_member_check_encrypt",
					StringUitls.getStringFromObject(new ArrayList<GroupMember>(members)));
		}
		final GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
		m.setFromType(XMessage.FROMTYPE_SYSTEMNOTIFY);
		m.setUserId(sn.getUserId());
		m.setUserName(userName);
		m.setContent(userName + sn.getContent());
		m.setSendTime(sn.getDateTime());
		XApplication.getApplication().getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				AndroidEventManager em = AndroidEventManager.getInstance();
				sn.onUpdateDB();
				em.runEvent(EventCode.NOTIFY_SYSTEMNOTIFY_LIST, sn);
				em.runEvent(EventCode.HandleRecentChat, m);
			}
		});
	}

	/**
	 * The message a b2p (fromType 5) or b2g (fromType 4) packet holds. A service account's
	 * cards (7, 8, 9) are kept under the account as a group, as the business chat keeps them.
	 */
	private List<XMessage> toMessage(BaseMsg packet, int fromType) {
		String msgType = packet.mAttris.getAttributeValue("msgtype");
		String title = packet.mAttris.getAttributeValue("title");
		GCMessage m;
		if ("status".equals(msgType) && packet.getEsn() != null) {
			EnhanceServiceNumber esn = packet.getEsn();
			Gson gson = new Gson();
			m = newMessage(packet, XMessage.TYPE_ENHANCE, fromType);
			m.setmProcess(esn.getProcess());
			m.setmStatus(esn.mAttris.getAttributeValue("status"));
			m.setContent(esn.mAttris.getAttributeValue("title"));
			m.setExtString2("");
			m.setExtString2Next(esn.mAttris.getAttributeValue("title"));
			m.setExtString2Next(esn.mAttris.getAttributeValue("description"));
			m.setExtString2Next(gson.toJson(esn.formList));
			m.setExtString2Next(gson.toJson(esn.btnsList));
			m.setExtString2Next(esn.getDirection());
			m.setPhotoDownloadUrl(esn.mAttris.getAttributeValue("image"));
			m.setAndroidUrl(esn.mAttris.getAttributeValue("android"));
		} else if ("composite".equals(msgType) && !packet.compositeMsgItem.getCompositeMsgItems().isEmpty()) {
			m = newMessage(packet, XMessage.TYPE_BIZ_COMPOSITE, fromType);
			List<CompositeMsgItem> items = packet.compositeMsgItem.getCompositeMsgItems();
			for (int i = 0; i < items.size(); ++i) {
				items.get(i).addMsgInfo(m.getId() + "_" + i, m.getUserName(), m.getUserId());
			}
			m.setContent(items.get(0).getTitle());
			m.setExtString(StringUitls.getStringFromObject(packet.compositeMsgItem));
			m.setExtString2(items.get(0).getImageurl());
			m.setExtString2Next(items.get(0).getImageurl());
		} else if ("news".equals(msgType) || "html".equals(msgType)) {
			String thumb = packet.mAttris.getAttributeValue("thumb");
			int type = "html".equals(msgType) ? XMessage.TYPE_BIZ_HTML
					: (TextUtils.isEmpty(thumb) ? XMessage.TYPE_BIZ_TEXT : XMessage.TYPE_BIZ_IMAGE);
			m = newMessage(packet, type, fromType);
			m.setContent(title);
			m.setExtString(title);
			m.setExtStringNext(packet.mAttris.getAttributeValue("html".equals(msgType) ? "body" : "description"));
			m.setExtString2(packet.mAttris.getAttributeValue("href"));
			m.setExtString2Next(thumb);
		} else {
			m = newMessage(packet, XMessage.TYPE_TEXT, fromType);
			m.setContent(packet.mAttris.getAttributeValue("body"));
		}
		List<XMessage> messages = new ArrayList<XMessage>();
		messages.add(m);
		return messages;
	}

	private GCMessage newMessage(BaseMsg packet, int type, int fromType) {
		String serverId = packet.mAttris.getAttributeValue("id");
		GCMessage m = new GCMessage(TextUtils.isEmpty(serverId) ? XMessage.buildMessageId() : serverId, type);
		m.setFromType(fromType);
		String appId = packet.mAttris.getAttributeValue("appid");
		if (TextUtils.isEmpty(appId)) {
			appId = packet.mAttris.getAttributeValue("from");
		}
		String name = packet.mAttris.getAttributeValue("fromname");
		m.setUserId(appId);
		m.setUserName(name);
		if (fromType == XMessage.FROMTYPE_GROUPAPP) {
			m.setGroupId(packet.mAttris.getAttributeValue("guid"));
			m.setGroupName(packet.mAttris.getAttributeValue("groupname"));
			m.setGroupAppId(appId);
			m.setmGroupAppName(name);
			m.setSceneType(name);
		} else if (type == XMessage.TYPE_BIZ_TEXT || type == XMessage.TYPE_BIZ_IMAGE || type == XMessage.TYPE_BIZ_HTML) {
			m.setGroupId(appId);
			m.setGroupName(name);
		}
		m.setMsgIdOfServer(serverId);
		m.setSendTime(parseTime(packet.mAttris.getAttributeValue("datetime")));
		return m;
	}

	private static long parseTime(String datetime) {
		if (!TextUtils.isEmpty(datetime)) {
			try {
				return GoComConnection.DF_MSGTIME.parse(datetime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return System.currentTimeMillis();
	}
}
