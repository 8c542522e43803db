/*
 * Runs an Android service that owns one shared connection to the IM server. Event runners
 * registered through AndroidEventManager start the service, log in and query the server, while a
 * single-thread executor feeds every pushed packet and the offline backlog through handlePacket.
 * Packets go first to the five feature runners; those the runners do not take become acks, chat
 * messages or system notices, and chat packets are turned into message objects and announced on
 * the main thread. The connection, the reconnect flag and the map of unacknowledged messages are
 * static state shared by all these paths. GC_Login starts the service with login and reconnect
 * set, onStartCommand pushes IM_Login, and while reconnect stays on, a failed login or a dropped
 * connection schedules another IM_Login.
 */
package com.garbenor.gocom.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.VersionManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.Ack;
import com.garbenor.gocom.improtocol.BaseMsg;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.Notify;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.presenter.interfaces.CloseFloatViewAction;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.IMDatabaseManager;
import com.garbenor.im.StatusBarManager;
import com.garbenor.im.XMessage;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.StringUitls;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The IM service: it connects to the company IM server and logs in, keeps the connection (and
 * logs in again after a drop when "reconnect" was asked), turns pushed packets into events, and
 * runs the event codes that talk to the server.
 * <p>
 * GC_Login, IM_Login and GC_GET_URL are registered when the application starts, since they are
 * needed before the service runs; the others when the service is created.
 */
public class GCIMSystem extends Service {

	/**
	 * The logged-in connection, or null. It is assigned only after a login succeeds and is cleared
	 * by closeConnection, which can run on another thread, so readers such as SendMessageRunner
	 * copy it into a local before using it.
	 */
	public static GoComConnection mConnection;

	/** Group names by id, as the group lists last gave them. */
	public static Map<String, String> mMapCacheGroupId = new ConcurrentHashMap<String, String>();

	/** False from a login until its offline messages have all been handled. */
	public static boolean unreadMessageRunnerFinish = false;

	/**
	 * Schema version passed to IMDatabaseManager.initial for the per-user database that is opened
	 * after each login.
	 */
	private static final int DB_VERSION = 6;
	/**
	 * Milliseconds that scheduleReconnect waits on the main thread before it pushes IM_Login
	 * again.
	 */
	private static final long RECONNECT_DELAY = 5000;

	private static CloseFloatViewAction sFloatViewAction;
	/**
	 * Set by a start intent that carries "reconnect"; cleared by a server "conflict" notice and by
	 * onDestroy. While it is false, failed logins and dropped connections are not retried.
	 */
	private static boolean sReconnect;
	/**
	 * The running service or null. login starts the service when this is null, because IM_Login
	 * can run before the service exists.
	 */
	private static GCIMSystem sService;
	/**
	 * Created in onCreate and null before that, so handlePacket skips these runners until the
	 * service exists.
	 */
	private static GroupRunner sGroupRunner;
	private static ContactRunner sContactRunner;
	private static ServiceRunner sServiceRunner;
	private static MomentsRunner sMomentsRunner;
	private static TalkRunner sTalkRunner;

	/** Messages sent and not yet acknowledged by the server, by their tag (the message id). */
	private static final Map<String, XMessage> sMapTagToSendingMessage = new ConcurrentHashMap<String, XMessage>();

	/**
	 * One thread, so packets and the offline backlog are handled one at a time, in the order they
	 * were submitted.
	 */
	private static final ExecutorService sPacketExecutor = Executors.newSingleThreadExecutor();

	protected AndroidEventManager mEventManager = AndroidEventManager.getInstance();

	/**
	 * Stores the action that FinishTalkingRunner calls; passing null leaves nothing to close.
	 */
	public static void setFloatViewAction(CloseFloatViewAction action) {
		sFloatViewAction = action;
	}

	public static void registerRunners() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EventCode.GC_Login, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				String user = (String) event.getParamAtIndex(0);
				String pwd = (String) event.getParamAtIndex(1);
				String ip = (String) event.getParamAtIndex(2);
				int port = (Integer) event.getParamAtIndex(3);
				// The credentials must be stored before the service starts, since login reads the
				// ip, port, user and password from this config and not from the event.
				GCApplication.getGoComIMConfig().set(user, pwd, ip, port);
				Intent intent = new Intent(GCApplication.getInstance(), GCIMSystem.class);
				// "login" makes onStartCommand push IM_Login; "reconnect" turns on automatic
				// retry.
				intent.putExtra("login", true);
				intent.putExtra("reconnect", true);
				GCApplication.getInstance().startService(intent);
				// Success only means the service was asked to start; the login itself reports
				// through IM_Login.
				event.setSuccess(true);
			}
		});
		em.registerEventRunner(EventCode.IM_Login, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				login(event);
			}
		});
		em.registerEventRunner(EventCode.GC_GET_URL, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				Sys result = null;
				GoComIMConfig config = GCApplication.getGoComIMConfig();
				// Without a configured server address no connection is tried, so result stays null
				// and the event fails.
				if (!TextUtils.isEmpty(config.getIP())) {
					GoComConnection connection = mConnection;
					// The logged-in connection is reused when it is up. Otherwise a throwaway one
					// is connected for this one request and disconnected in finally, and
					// mConnection is left untouched.
					boolean bTemporary = connection == null || !connection.isConnected();
					if (bTemporary) {
						connection = new GoComConnection(new ConnectionConfiguration(config.getIP(), config.getPort()),
								GCApplication.getInstance());
					}
					try {
						if (bTemporary) {
							connection.connect();
						}
						result = connection.getResetPwdUrl();
					} catch (XMPPException e) {
						e.printStackTrace();
					} finally {
						if (bTemporary) {
							connection.disconnect();
						}
					}
				}
				event.setSuccess(result != null);
				// GET_RESETPWD_URL runs in every case, with the Sys answer or with null, so its
				// listeners must accept null.
				AndroidEventManager.getInstance().runEvent(EventCode.GET_RESETPWD_URL, result);
			}
		});
	}

	/**
	 * Connects to the configured server and logs in with the configured user: the password given
	 * at the login screen (as its MD5), else the access token of the last login.
	 */
	private static synchronized void login(Event event) {
		// Synchronized on the class, so two IM_Login events, for example one from
		// scheduleReconnect and one from onStartCommand, cannot build connections at the same
		// time.
		AndroidEventManager em = AndroidEventManager.getInstance();
		// IM_LoginStart runs first, even when the login then fails.
		em.runEvent(EventCode.IM_LoginStart);
		GoComIMConfig config = GCApplication.getGoComIMConfig();
		// Any previous connection is dropped and the app marked offline before dialing, so a
		// reconnect never leaves two live connections.
		closeConnection();
		GoComConnection connection = new GoComConnection(
				new ConnectionConfiguration(config.getIP(), config.getPort()), GCApplication.getInstance());
		try {
			connection.connect();
			// connect, challenge and login run in this order on the one new connection, and an
			// XMPPException from any of them lands in the catch below.
			connection.challenge();
			String pwd = config.getPwd();
			// An empty password is sent as an empty string and is not stored. A 32-character value
			// is taken as an MD5 hex digest already and sent unchanged; any other length is hashed
			// first.
			if (TextUtils.isEmpty(pwd)) {
				pwd = "";
			} else if (pwd.length() != 32) {
				pwd = Encrypter.encryptByMD5(pwd);
			}
			connection.login(config.getUsername(), pwd, "");
			// The digest is saved only after the login succeeded, so a failed attempt never
			// overwrites the stored one.
			if (!TextUtils.isEmpty(pwd)) {
				SharedPreferenceManager.putSPValue(SharedPreferenceManager.KEY_PWD_MD5_ENCRYPT, pwd);
			}
		} catch (XMPPException e) {
			// The half-open connection is closed. mConnection was already cleared by
			// closeConnection and stays null.
			connection.disconnect();
			String reason = e.getMessage();
			// A message that starts with StringUitls.splitString carries a server reason: the text
			// after that prefix becomes the event's fail message and no retry is scheduled. Other
			// failures retry after RECONNECT_DELAY, but only while sReconnect is on. In both cases
			// the event stays unsuccessful.
			if (reason != null && reason.startsWith(StringUitls.splitString)) {
				event.setFailMessage(reason.substring(StringUitls.splitString.length()));
			} else if (sReconnect) {
				scheduleReconnect();
			}
			return;
		}
		// Published only after the login succeeded, so runners never see a connection that is not
		// logged in.
		mConnection = connection;
		// Only a close on error triggers onConnectionInterrupt. A normal close, such as the one
		// closeConnection causes, does nothing, so closing never loops into a reconnect.
		connection.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosed() {
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				onConnectionInterrupt();
			}
		});
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(final Packet packet) {
				// The callback only queues the packet, so the thread that delivers packets returns
				// at once and the order of handling follows the order of arrival.
				sPacketExecutor.execute(new Runnable() {
					@Override
					public void run() {
						handlePacket(packet);
					}
				});
			}
		}, null);
		// SendMessageRunner checks this flag before it sends anything.
		GCApplication.setIMConnectionSuccess(true);
		// The message database is opened per username, so logging in as another user switches to
		// that user's store.
		IMDatabaseManager.getInstance().initial(GCApplication.getInstance(), config.getUsername(), DB_VERSION);
		RecentChatManager.getInstance().initial();
		// When IM_Login ran without the service, the service is started here with reconnect on, so
		// onCreate registers the other runners. Because the intent has no "login" extra,
		// onStartCommand does not push another IM_Login.
		if (sService == null) {
			Intent intent = new Intent(GCApplication.getInstance(), GCIMSystem.class);
			intent.putExtra("reconnect", true);
			GCApplication.getInstance().startService(intent);
		}
		// The backlog fetch is queued on the packet thread behind anything already submitted, so
		// offline and live packets pass through handlePacket on the same thread.
		sPacketExecutor.execute(new Runnable() {
			@Override
			public void run() {
				receiveOfflineMessages();
			}
		});
		// Success is set once the offline fetch has been queued; unreadMessageRunnerFinish tells
		// when it has ended.
		event.setSuccess(true);
	}

	/**
	 * The shared field is cleared before the disconnect, so no other thread picks up the
	 * connection that is being closed. With no connection, only the flag is reset.
	 */
	private static void closeConnection() {
		GoComConnection connection = mConnection;
		mConnection = null;
		GCApplication.setIMConnectionSuccess(false);
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * The check runs when the delay ends, so a conflict, onDestroy, or a login that succeeded in
	 * the meantime makes the retry do nothing.
	 */
	private static void scheduleReconnect() {
		XApplication.getApplication().getMainThreadHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (sReconnect && !GCApplication.isIMConnectionSuccess()) {
					AndroidEventManager.getInstance().pushEvent(EventCode.IM_Login, 0);
				}
			}
		}, RECONNECT_DELAY);
	}

	/**
	 * Marks the app offline and announces IM_ConnectionInterrupt. mConnection is left as it is;
	 * the next login's closeConnection disconnects it.
	 */
	private static void onConnectionInterrupt() {
		GCApplication.setIMConnectionSuccess(false);
		AndroidEventManager.getInstance().runEvent(EventCode.IM_ConnectionInterrupt);
		if (sReconnect) {
			scheduleReconnect();
		}
	}

	/**
	 * Plain unread, buddy and biz messages are merged in that order and fed through handlePacket
	 * like live packets. With no connection or no answer nothing is handled, but the flag is still
	 * set to true.
	 */
	private static void receiveOfflineMessages() {
		GoComConnection connection = mConnection;
		Msg offline = connection == null ? null : connection.getUnreadMessages();
		if (offline != null) {
			List<Msg> messages = new ArrayList<Msg>(offline.getUnreadMsgs());
			messages.addAll(offline.getUnreadBuddyMsgs());
			messages.addAll(offline.getUnreadBizMsgs());
			for (Msg m : messages) {
				handlePacket(m);
			}
		}
		unreadMessageRunnerFinish = true;
	}

	/** Called on one worker thread, in the order the packets arrived. */
	private static void handlePacket(Packet packet) {
		// The runners are tried in this fixed order, and the first that returns true consumes the
		// packet, which then never reaches the generic handling below. Runners that are still null
		// are skipped.
		if (sGroupRunner != null && sGroupRunner.handlePacket(packet)
				|| sContactRunner != null && sContactRunner.handlePacket(packet)
				|| sServiceRunner != null && sServiceRunner.handlePacket(packet)
				|| sTalkRunner != null && sTalkRunner.handlePacket(packet)
				|| sMomentsRunner != null && sMomentsRunner.handlePacket(packet)) {
			return;
		}
		if (packet instanceof Ack) {
			onAck((Ack) packet);
		} else if (packet instanceof Grp) {
			Grp grp = (Grp) packet;
			String type = grp.mAttris.getAttributeValue("type");
			// Only these group types become chat messages, and toMessages reads the same "type"
			// attribute as the message kind.
			if ("msg".equals(type) || "location".equals(type) || "emotion".equals(type)
					|| "information".equals(type) || "offline_send".equals(type)) {
				receiveMessages(toMessages(grp, XMessage.FROMTYPE_GROUP));
			}
		} else if (packet instanceof Msg) {
			Msg msg = (Msg) packet;
			// Only "p2p" msg packets become chat messages; toMessages takes their kind from
			// "msgtype".
			if ("p2p".equals(msg.mAttris.getAttributeValue("type"))) {
				receiveMessages(toMessages(msg, XMessage.FROMTYPE_SINGLE));
			}
		} else if (packet instanceof Sys) {
			Sys sys = (Sys) packet;
			String type = sys.mAttris.getAttributeValue("type");
			if ("mobileversion".equals(type)) {
				AndroidEventManager.getInstance().runEvent(EventCode.APP_Updata_Handle, sys);
			} else if ("conflict".equals(type)) {
				sReconnect = false;
				closeConnection();
				AndroidEventManager.getInstance().runEvent(EventCode.IM_Conflict, 0);
			}
		}
	}

	/**
	 * Removing the entry by tag makes a second ack for the same tag, or an ack with an unknown
	 * tag, do nothing. A result of "ok" means success and anything else marks the message failed.
	 * It is stored either way, but only a success is announced.
	 */
	private static void onAck(Ack ack) {
		XMessage xm = sMapTagToSendingMessage.remove(ack.mAttris.getAttributeValue("tag"));
		if (xm != null) {
			xm.setMsgIdOfServer(ack.mAttris.getAttributeValue("id"));
			xm.setSendSuccess("ok".equals(ack.mAttris.getAttributeValue("result")));
			xm.updateDB();
			if (xm.isSendSuccess()) {
				AndroidEventManager.getInstance().runEvent(EventCode.IM_SendMessageSuccess, xm);
			}
		}
	}

	/**
	 * The messages a pushed msg or grp holds: one for each text, image, sound or movie of its
	 * body, or one for a location, emotion, file or link card.
	 */
	private static List<XMessage> toMessages(BaseMsg packet, int fromType) {
		List<XMessage> messages = new ArrayList<XMessage>();
		// Group packets carry the kind in "type", single-chat packets in "msgtype".
		String msgType = packet.mAttris.getAttributeValue(fromType == XMessage.FROMTYPE_GROUP ? "type" : "msgtype");
		String tag = packet.mAttris.getAttributeValue("tag");
		// The packet's tag becomes the message id, so the same message delivered twice gets the
		// same id and CHECK_MAG_IS_EXIST can drop the second copy. A packet without a tag gets a
		// newly built id.
		String id = TextUtils.isEmpty(tag) ? XMessage.buildMessageId() : tag;
		String fileServer = packet.mAttris.getAttributeValue("fileserver");
		String filePrefix = fileServer == null ? GCApplication.getUrlPrefix()
				: (fileServer.startsWith("http") ? fileServer : "http://" + fileServer) + "/";
		if ("location".equals(msgType)) {
			GCMessage m = newMessage(packet, id, XMessage.TYPE_LOCATION, fromType);
			m.setLatitude_x(parseDouble(packet.mAttris.getAttributeValue("x")));
			m.setLongitude_y(parseDouble(packet.mAttris.getAttributeValue("y")));
			m.setMap_scale((float) parseDouble(packet.mAttris.getAttributeValue("scale")));
			m.setLocationAdress(packet.mAttris.getAttributeValue("label"));
			m.setPhotoDownloadUrl(filePrefix + "custompics/" + packet.mAttris.getAttributeValue("image"));
			// A location uses the same image as its full picture and its thumbnail.
			m.setThumbPhotoDownloadUrl(m.getPhotoDownloadUrl());
			messages.add(m);
		} else if ("emotion".equals(msgType)) {
			GCMessage m = newMessage(packet, id, XMessage.TYPE_EMOTION, fromType);
			m.setEmotionId(packet.mAttris.getAttributeValue("emotionid"));
			m.setEmotionIcon(packet.mAttris.getAttributeValue("icon"));
			// The emotion's name in brackets is the text shown, so "smile" becomes "[smile]".
			m.setContent("[" + packet.mAttris.getAttributeValue("emotionname") + "]");
			messages.add(m);
		} else if ("offline_send".equals(msgType)) {
			GCMessage m = newMessage(packet, id, XMessage.TYPE_FILE, fromType);
			String fileTag = packet.mAttris.getAttributeValue("filetag");
			m.setDisplayName(packet.mAttris.getAttributeValue("filename"));
			m.setFileTagName(fileTag);
			// A missing or unparsable size becomes 0, and a fraction is truncated.
			m.setFileSize((long) parseDouble(packet.mAttris.getAttributeValue("filesize")));
			// Group files live under groupfile/ and single-chat files under offlinefile/, each
			// keyed by the file tag.
			m.setFileDownloadUrl(filePrefix + (fromType == XMessage.FROMTYPE_GROUP ? "groupfile/" : "offlinefile/") + fileTag);
			messages.add(m);
		} else if ("information".equals(msgType)) {
			GCMessage m = newMessage(packet, id, XMessage.TYPE_INFO, fromType);
			BaseMsg.BaseInfoContent info = packet.getInfoContent();
			m.setExtString(info.title);
			m.setExtStringNext(info.description);
			m.setExtStringNext(packet.mAttris.getAttributeValue("sourceid"));
			m.setExtStringNext(packet.mAttris.getAttributeValue("source"));
			m.setExtStringNext(packet.mAttris.getAttributeValue("memo"));
			m.setWebUrl(info.href);
			m.setAndroidUrl(info.androidUrl);
			m.setIosUrl(info.iosUrl);
			m.setExtString2("");
			m.setExtString2Next(info.thumb);
			messages.add(m);
		} else {
			List<BaseMsg.BaseMsgContent> contents = packet.getMsgContents();
			// Each part of the body becomes its own message. The first keeps the id and the others
			// get a suffix: text, image and text under tag "abc" give "abc", "abc_1" and "abc_2",
			// the same ids on every delivery.
			for (int i = 0; i < contents.size(); ++i) {
				BaseMsg.BaseMsgContent content = contents.get(i);
				String messageId = i == 0 ? id : id + "_" + i;
				GCMessage m;
				if ("image".equals(content.Type)) {
					m = newMessage(packet, messageId, XMessage.TYPE_PHOTO, fromType);
					m.setPhotoDownloadUrl(filePrefix + "custompics/" + content.url);
					m.setThumbPhotoDownloadUrl(filePrefix + "custompics/" + content.url);
				} else if ("sound".equals(content.Type)) {
					m = newMessage(packet, messageId, XMessage.TYPE_VOICE, fromType);
					m.setVoiceDownloadUrl(filePrefix + "audios/" + content.url);
					// The frame count is the length times 50, so "2.5" gives 125 and an unparsable
					// length gives 0.
					m.setVoiceFrameCount((int) (parseDouble(content.length) * 50));
				} else if ("movie".equals(content.Type)) {
					m = newMessage(packet, messageId, XMessage.TYPE_VIDEO, fromType);
					m.setVideoDownloadUrl(filePrefix + "videos/" + content.url);
					m.setVideoThumb(content.thumburl);
					// Seconds are truncated, so "12.9" gives 12.
					m.setVideoSeconds((int) parseDouble(content.length));
				} else {
					// Any other content type, an unknown one included, is taken as text.
					m = newMessage(packet, messageId, XMessage.TYPE_TEXT, fromType);
					m.setContent(content.content);
				}
				messages.add(m);
			}
		}
		return messages;
	}

	/**
	 * In a group the user is the sender. In a single chat from the local user the user is the "to"
	 * side, so the message is filed under the other person's conversation.
	 */
	private static GCMessage newMessage(BaseMsg packet, String id, int type, int fromType) {
		GCMessage m = new GCMessage(id, type);
		m.setFromType(fromType);
		String from = packet.mAttris.getAttributeValue("from");
		boolean bFromSelf = GCApplication.isLocalUser(from);
		m.setFromSelf(bFromSelf);
		if (fromType == XMessage.FROMTYPE_GROUP) {
			m.setGroupId(packet.mAttris.getAttributeValue("guid"));
			m.setGroupName(packet.mAttris.getAttributeValue("groupname"));
			m.setUserId(from);
			m.setUserName(packet.mAttris.getAttributeValue("fromname"));
		} else if (bFromSelf) {
			m.setUserId(packet.mAttris.getAttributeValue("to"));
			m.setUserName(packet.mAttris.getAttributeValue("toname"));
		} else {
			m.setUserId(from);
			m.setUserName(packet.mAttris.getAttributeValue("fromname"));
		}
		m.setMsgIdOfServer(packet.mAttris.getAttributeValue("id"));
		// The current time is used when "datetime" is missing or fails to parse.
		long time = System.currentTimeMillis();
		String datetime = packet.mAttris.getAttributeValue("datetime");
		if (!TextUtils.isEmpty(datetime)) {
			try {
				time = GoComConnection.DF_MSGTIME.parse(datetime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		m.setSendTime(time);
		// Messages from the local user are marked sent and successful, so they never show as
		// pending.
		if (bFromSelf) {
			m.setSended();
			m.setSendSuccess(true);
		}
		return m;
	}

	/**
	 * Any failure gives 0, including null input, for which Double.parseDouble throws
	 * NullPointerException.
	 */
	private static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Announces received messages on the main thread, as the chat screen does with its own: the
	 * open chat sees them first (and marks them read), then they are stored and the recent chats
	 * follow.
	 */
	static void receiveMessages(final List<XMessage> messages) {
		XApplication.getApplication().getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				AndroidEventManager em = AndroidEventManager.getInstance();
				for (XMessage xm : messages) {
					// A message that CHECK_MAG_IS_EXIST reports as known is skipped entirely: it
					// is not stored again, not added to recent chats and not notified.
					if (em.runEvent(EventCode.CHECK_MAG_IS_EXIST, xm).isSuccess()) {
						continue;
					}
					em.runEvent(EventCode.IM_ReceiveMessage, xm);
					em.runEvent(EventCode.DB_SaveMessage, xm);
					em.runEvent(EventCode.HandleRecentChat, xm);
					// The status bar shows only messages from others that are still unread after
					// IM_ReceiveMessage has run.
					if (!xm.isFromSelf() && !xm.isReaded()) {
						StatusBarManager.getInstance().showNewMessage(xm);
					}
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// With sService set, login no longer starts the service itself.
		sService = this;
		mEventManager.registerEventRunner(EventCode.IM_SendMessage, new SendMessageRunner());
		mEventManager.registerEventRunner(EventCode.IM_LoadVCard, new LoadVCardRunner());
		mEventManager.registerEventRunner(EventCode.IM_SaveVCard, new SaveVCardRunner());
		mEventManager.registerEventRunner(EventCode.GC_SetSign, new SetSignRunner());
		mEventManager.registerEventRunner(EventCode.UPDATE_TIMESTAMP, new UpdateTimestampRunner());
		mEventManager.registerEventRunner(EventCode.GC_GetReciveMessageSetting, new GetReceiveMessageSettingRunner());
		mEventManager.registerEventRunner(EventCode.GC_SetReciveMessageSetting, new SetReceiveMessageSettingRunner());
		mEventManager.registerEventRunner(EventCode.IM_SendMobileToken, new SendMobileTokenRunner());
		mEventManager.registerEventRunner(EventCode.APP_Updata, new AppUpdataRunner());
		mEventManager.registerEventRunner(EventCode.APP_Download, new AppDownloadRunner());
		mEventManager.registerEventRunner(EventCode.AppBackground, new AppBackgroundRunner());
		mEventManager.registerEventRunner(EventCode.FINISH_TALKING, new FinishTalkingRunner());
		mEventManager.registerEventRunner(EventCode.GET_GROUP_APP_EXT, new GetAppExtRunnner());
		// The packet runners are created last; until then handlePacket passes over them.
		sGroupRunner = new GroupRunner();
		sContactRunner = new ContactRunner();
		sServiceRunner = new ServiceRunner();
		sTalkRunner = new TalkRunner();
		sMomentsRunner = new MomentsRunner();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the sticky service, and then both flags keep
		// their current values.
		if (intent != null) {
			if (intent.getBooleanExtra("reconnect", false)) {
				sReconnect = true;
			}
			if (intent.getBooleanExtra("login", false)) {
				mEventManager.pushEvent(EventCode.IM_Login, 0);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sService = null;
		// Reconnect goes off before the close, so a pending retry finds it off and does nothing.
		// Pending sends are forgotten, and their later acks are ignored.
		sReconnect = false;
		sMapTagToSendingMessage.clear();
		closeConnection();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound and is only started.
		return null;
	}

	/** Sends a message; the server's ack makes it sent (IM_SendMessageSuccess). */
	class SendMessageRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			XMessage xm = (XMessage) event.getParamAtIndex(0);
			GoComConnection connection = mConnection;
			// The message is marked sent before the check, so it leaves the pending state either
			// way. When offline it is stored as failed and the event stays unsuccessful.
			xm.setSended();
			if (connection == null || !GCApplication.isIMConnectionSuccess()) {
				xm.setSendSuccess(false);
				xm.updateDB();
				return;
			}
			// The message is registered before the send, so an ack that arrives quickly still
			// finds it.
			sMapTagToSendingMessage.put(xm.getId(), xm);
			connection.sendMessage(xm);
			xm.updateDB();
			event.setSuccess(true);
		}
	}

	/** Loads a user's vCard from the server: return value 0. */
	class LoadVCardRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			String user = (String) event.getParamAtIndex(0);
			GoComVCard vcard = mConnection.getVCard(user);
			event.addReturnParam(vcard);
			event.setSuccess(true);
		}
	}

	class SaveVCardRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			mConnection.setVCard((GoComVCard) event.getParamAtIndex(0));
			event.setSuccess(true);
		}
	}

	class SetSignRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			mConnection.setSign((String) event.getParamAtIndex(0));
			event.setSuccess(true);
		}
	}

	class UpdateTimestampRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			String user = (String) event.getParamAtIndex(0);
			mConnection.updateTimestamp(TextUtils.isEmpty(user) ? GCApplication.getLocalUser() : user);
			event.setSuccess(true);
		}
	}

	class GetReceiveMessageSettingRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			Notify notify = mConnection.getReceiveNewMessageNotify((String) event.getParamAtIndex(0));
			// In the form ConfigManager reads: global#users$groups%group2
			ConfigManager.getInstance().setDontReceiveNewMessageNotify(notify.mGlobal + "#"
					+ TextUtils.join(",", notify.getUserids()) + "$" + TextUtils.join(",", notify.getGroupids()) + "%"
					+ TextUtils.join(",", notify.getGroup2ids()));
			// The Notify is also returned to the caller, as return value 0.
			event.addReturnParam(notify);
			event.setSuccess(true);
		}
	}

	/** Params: the user or group id, its kind ("user", "global", or the group kind), "true"/"false". */
	class SetReceiveMessageSettingRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			mConnection.setReceiveNewMessageNotify((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1),
					(String) event.getParamAtIndex(2), GCApplication.getLocalUser());
			mConnection.getReceiveNewMessageNotify(GCApplication.getLocalUser());
			event.setSuccess(true);
		}
	}

	class SendMobileTokenRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			// Without a connection nothing is sent and the event stays unsuccessful.
			if (mConnection != null) {
				mConnection.sendMobileToken((String) event.getParamAtIndex(0));
				event.setSuccess(true);
			}
		}
	}

	/** Asks the server for the newest version; its answer arrives as APP_Updata_Handle. */
	class AppUpdataRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			mConnection.appUpdata(VersionManager.getVersionManager().getNow_version());
			event.setSuccess(true);
		}
	}

	/** Params: the url, the screen, its handler (told the progress), the file name. */
	class AppDownloadRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			String url = (String) event.getParamAtIndex(0);
			Context context = (Context) event.getParamAtIndex(1);
			Handler handler = (Handler) event.getParamAtIndex(2);
			String name = (String) event.getParamAtIndex(3);
			HttpUtils.doDownloadFile(url, context, handler, name);
			// The downloading flag is cleared once doDownloadFile returns.
			VersionManager.getVersionManager().setIsdownloading(false);
			event.setSuccess(true);
		}
	}

	/** The app went to the background: new messages are shown in the status bar from now on. */
	class AppBackgroundRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			StatusBarManager.getInstance().clearStatusBar();
			event.setSuccess(true);
		}
	}

	/** Ends the call window that is open, if any. */
	class FinishTalkingRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			// The action is copied into a local because setFloatViewAction may replace it at any
			// time. The event succeeds even when no window is open.
			CloseFloatViewAction action = sFloatViewAction;
			if (action != null) {
				action.closeFloatViewDisconnectting();
			}
			event.setSuccess(true);
		}
	}

	/** The app extensions of a group: return value 0. */
	public class GetAppExtRunnner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			event.addReturnParam(mConnection.getAppExt((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		}
	}
}
