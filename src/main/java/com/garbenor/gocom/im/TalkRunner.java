package com.garbenor.gocom.im;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.activity.agora_media.WebRTCFloatingWindowService;
import com.garbenor.gocom.activity.agora_media.WebRTCView;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.improtocol.Talk;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.improtocol.WebRTC_VAprotocal;
import com.garbenor.im.XMessage;

import org.jivesoftware.smack.packet.Packet;

import java.util.List;

/**
 * The calls: group audio/video calls (talks) with their state, members, camera and presence,
 * the signalling of one-to-one WebRTC calls (va), and a service account's "current location"
 * menu. It also turns the server's pushes of its area into events: other members opening,
 * joining, leaving or closing a group call, their camera and presence changes, and the va
 * messages of a one-to-one call, whose request opens the call window of the callee. The end of a
 * group's call is written into the group chat as a prompt.
 */
public class TalkRunner implements EventManager.OnEventRunner {

	private static final String SDK = "agora";
	private static final String FROM = "android";
	/** The prompt a group chat shows when its call has ended. */
	private static final String TALK_CLOSED = "通话已结束";

	/** The va attributes in the order WEBRTC_VA_RECEIVE hands them on. */
	private static final String[] VA_ATTRIBUTES = {"type", "vatype", "from", "fromname", "to", "sdp", "sdptype",
			"sdpindex", "sdpid", "candidate", "device", "result", "tag", "code"};

	public TalkRunner() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EventCode.CHECK_TALK_STATE, this);
		em.registerEventRunner(EventCode.CHECK_TALK_STATE_SPECIAL, this);
		em.registerEventRunner(EventCode.GET_TALKING_DETAIL, this);
		em.registerEventRunner(EventCode.GET_TALKING_DETAIL_CHECK, this);
		em.registerEventRunner(EventCode.GET_TALKING_DETAIL_INITIALDATA, this);
		em.registerEventRunner(EventCode.GET_TALKING_NOTICE, this);
		em.registerEventRunner(EventCode.OPEN_TALKING, this);
		em.registerEventRunner(EventCode.WANT_JOIN_TALKING, this);
		em.registerEventRunner(EventCode.JOIN_TALKING, this);
		em.registerEventRunner(EventCode.EXIT_TALKING, this);
		em.registerEventRunner(EventCode.CLOSE_TALKING, this);
		em.registerEventRunner(EventCode.CHANGE_VIDEO_MODE, this);
		em.registerEventRunner(EventCode.PRESENCE_OF_STATUS, this);
		em.registerEventRunner(EventCode.WEBRTC_VA, this);
		em.registerEventRunner(EventCode.MENU_EVENT_LOCATION_CURRENT, this);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		GoComConnection connection = GCIMSystem.mConnection;
		if (code == EventCode.CHECK_TALK_STATE || code == EventCode.CHECK_TALK_STATE_SPECIAL) {
			// Param: the group id; return value 0: the talks element, then its state.
			event.addReturnParam(connection.getTalkStates((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.GET_TALKING_DETAIL || code == EventCode.GET_TALKING_DETAIL_CHECK
				|| code == EventCode.GET_TALKING_DETAIL_INITIALDATA || code == EventCode.GET_TALKING_NOTICE) {
			// Param: the group id; return value 0: the room, then one state per member.
			event.addReturnParam(connection.getTalkingDetail((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.OPEN_TALKING) {
			// Params: group id, group name, media, creator id, creator name; return value 0: the
			// room, whose reason says why the server refused.
			List<TalkState> states = connection.openTalking((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2), SDK,
					(String) event.getParamAtIndex(3), (String) event.getParamAtIndex(4));
			event.addReturnParam(states);
			event.setSuccess("ok".equals(states.get(0).getResult()));
		} else if (code == EventCode.WANT_JOIN_TALKING) {
			// Params: group id, group name, room id, user id, user name, media, mode ("open" for
			// the creator); return value 0: the talks element with the user's number in the room.
			event.addReturnParam(connection.wantJoinOrExitTalking((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3), (String) event.getParamAtIndex(4),
					(String) event.getParamAtIndex(5), (String) event.getParamAtIndex(6)));
			event.setSuccess(true);
		} else if (code == EventCode.JOIN_TALKING) {
			// Params: group id, room id, user id, user name, media, number in the room, client,
			// group name.
			connection.JoinOrExitTalking("join", (String) event.getParamAtIndex(0), (String) event.getParamAtIndex(4),
					SDK, (String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(5), (String) event.getParamAtIndex(3),
					(String) event.getParamAtIndex(6), (String) event.getParamAtIndex(7));
			event.setSuccess(true);
		} else if (code == EventCode.EXIT_TALKING) {
			// Params: group id, group name, room id, user id, number in the room, user name, media.
			connection.JoinOrExitTalking("exit", (String) event.getParamAtIndex(0), (String) event.getParamAtIndex(6),
					SDK, (String) event.getParamAtIndex(2), (String) event.getParamAtIndex(3),
					(String) event.getParamAtIndex(4), (String) event.getParamAtIndex(5), FROM,
					(String) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.CLOSE_TALKING) {
			// Params as EXIT_TALKING.
			event.addReturnParam(connection.closeTalking("close", SDK, (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3), (String) event.getParamAtIndex(4),
					(String) event.getParamAtIndex(5), (String) event.getParamAtIndex(6)));
			event.setSuccess(true);
			promptTalkClosed((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1),
					(String) event.getParamAtIndex(3), (String) event.getParamAtIndex(5));
		} else if (code == EventCode.CHANGE_VIDEO_MODE) {
			// Params: group id, room id, user id, number in the room, true to open the camera;
			// return value 0: the answer, whose result and reason the controller reads.
			boolean bOpen = (Boolean) event.getParamAtIndex(4);
			List<TalkState> states = connection.closeOrOpenCamear("camera", SDK, (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3), bOpen ? "open" : "close", FROM);
			event.addReturnParam(states);
			event.setSuccess("ok".equals(states.get(0).getResult()));
		} else if (code == EventCode.PRESENCE_OF_STATUS) {
			// Params: group id, room id, user id, number in the room, "online" or "offline".
			event.addReturnParam(connection.presenceOfStatus("presence", (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3), (String) event.getParamAtIndex(4)));
			event.setSuccess(true);
		} else if (code == EventCode.WEBRTC_VA) {
			sendVA(event, connection);
		} else if (code == EventCode.MENU_EVENT_LOCATION_CURRENT) {
			// Params: menu type, key, service account id, latitude, longitude, map scale, address.
			connection.MenuEventSendLocation((String) event.getParamAtIndex(2), (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), String.valueOf(event.getParamAtIndex(3)),
					String.valueOf(event.getParamAtIndex(4)), (String) event.getParamAtIndex(5),
					(String) event.getParamAtIndex(6));
			event.setSuccess(true);
		}
	}

	/**
	 * Sends one va of a call. Params: type, vatype, from, to, then by type: request (device,
	 * from name, tag), request-resp (device, result, tag), sdp (sdp, sdp type, tag), candidate
	 * (m-line index, mid, candidate, tag), close (tag, code). The server answers only a request:
	 * when it refuses (the callee is offline or busy) the reason is the fail message, the call
	 * window ends and the chat is told the reason.
	 */
	private void sendVA(Event event, GoComConnection connection) throws Exception {
		String type = (String) event.getParamAtIndex(0);
		WebRTC_VAprotocal va = new WebRTC_VAprotocal();
		va.mAttris.addAttribute("type", type);
		va.mAttris.addAttribute("vatype", (String) event.getParamAtIndex(1));
		va.mAttris.addAttribute("from", (String) event.getParamAtIndex(2));
		va.mAttris.addAttribute("to", (String) event.getParamAtIndex(3));
		String[] names;
		if ("close".equals(type)) {
			names = new String[] {"tag", "code"};
		} else if ("request".equals(type)) {
			names = new String[] {"device", "fromname", "tag"};
		} else if ("request-resp".equals(type)) {
			names = new String[] {"device", "result", "tag"};
		} else if ("sdp".equals(type)) {
			names = new String[] {"sdp", "sdptype", "tag"};
		} else {
			names = new String[] {"sdpindex", "sdpid", "candidate", "tag"};
		}
		for (int i = 0; i < names.length; ++i) {
			va.mAttris.addAttribute(names[i], (String) event.getParamAtIndex(4 + i));
		}
		if (!"request".equals(type)) {
			connection.sendPacket(va);
			event.setSuccess(true);
			return;
		}
		WebRTC_VAprotocal r = connection.getVA(va);
		if (r == null) {
			return;
		}
		if (r.isResultAttrOk()) {
			event.setSuccess(true);
		} else {
			String reason = r.mAttris.getAttributeValue("reason");
			event.setFailMessage(reason);
			AndroidEventManager em = AndroidEventManager.getInstance();
			// Handed on as the answer to one's own request (the call window ignores requests).
			Object[] params = toParams(r);
			params[0] = "request-resp";
			em.runEvent(EventCode.WEBRTC_VA_RECEIVE, params);
			em.runEvent(EventCode.WEBRTC_SYSTEM_FINISH, va.mAttris.getAttributeValue("vatype"), reason);
		}
	}

	/**
	 * The server's pushes of calls; replies to requests are left to their senders (a talks reply
	 * carries result, and so does the answer to a va request).
	 */
	public boolean handlePacket(Packet packet) {
		if (packet instanceof Talk) {
			Talk talk = (Talk) packet;
			if (talk.mAttris.getAttributeValue("result") != null) {
				return false;
			}
			onTalkChanged(talk.getTalk());
			return true;
		} else if (packet instanceof WebRTC_VAprotocal) {
			WebRTC_VAprotocal va = (WebRTC_VAprotocal) packet;
			String type = va.mAttris.getAttributeValue("type");
			if ("request".equals(type) && va.mAttris.getAttributeValue("result") != null) {
				return false;
			}
			onVA(va, type);
			return true;
		} else if (packet instanceof Sys) {
			// Logged in somewhere else: the call that is running ends (the IM service does the rest).
			if ("conflict".equals(((Sys) packet).mAttris.getAttributeValue("type"))) {
				AndroidEventManager.getInstance().runEvent(EventCode.FORCE_CLOSE, "login_conflict",
						GCApplication.getLocalUser());
			}
		}
		return false;
	}

	/**
	 * Someone else opened, joined, left or closed a group call, or changed camera or presence in
	 * it: the call window and the group chat's "call running" bar follow.
	 */
	private void onTalkChanged(List<TalkState> states) {
		AndroidEventManager em = AndroidEventManager.getInstance();
		String type = states.get(0).getType();
		String groupId = valueOf(states, "guid");
		if ("open".equals(type)) {
			em.runEvent(EventCode.JOIN_EXIT_CHECK_BLUEBAR, groupId);
		} else if ("join".equals(type)) {
			em.runEvent(EventCode.JOIN_NOTICE, groupId, valueOf(states, "gocomid"), valueOf(states, "userid"),
					valueOf(states, "name"), valueOf(states, "media"), valueOf(states, "mode"));
			em.runEvent(EventCode.JOIN_EXIT_CHECK_BLUEBAR, groupId);
		} else if ("exit".equals(type)) {
			em.runEvent(EventCode.EXIT_NOTICE, groupId, valueOf(states, "gocomid"), valueOf(states, "userid"),
					valueOf(states, "name"));
			em.runEvent(EventCode.JOIN_EXIT_CHECK_BLUEBAR, groupId);
		} else if ("close".equals(type)) {
			em.runEvent(EventCode.TALKING_OFF, groupId);
			em.runEvent(EventCode.PUSH_EXIT_TALKING, groupId);
			promptTalkClosed(groupId, valueOf(states, "groupname"), valueOf(states, "gocomid"), valueOf(states, "name"));
		} else if ("camera".equals(type)) {
			String tomode = valueOf(states, "tomode");
			em.runEvent(EventCode.CHANGE_VIDEO_MODE_NOTICE, groupId, valueOf(states, "sdk"), valueOf(states, "roomid"),
					valueOf(states, "userid"), tomode == null ? valueOf(states, "mode") : tomode,
					valueOf(states, "from"));
		} else if ("presence".equals(type)) {
			em.runEvent(EventCode.PRESENCE_NOTICE, groupId, valueOf(states, "userid"), valueOf(states, "roomid"),
					valueOf(states, "gocomid"), valueOf(states, "presence"));
		}
	}

	/** The end of a group's call, written into the group chat as a prompt (by the one who ended it). */
	private static void promptTalkClosed(final String groupId, final String groupName, final String userId,
			final String userName) {
		XApplication.getApplication().getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				AndroidEventManager em = AndroidEventManager.getInstance();
				GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
				m.setFromType(XMessage.FROMTYPE_GROUP);
				m.setGroupId(groupId);
				m.setGroupName(groupName);
				m.setUserId(userId);
				m.setUserName(userName);
				m.setContent(TALK_CLOSED);
				m.setSendTime(System.currentTimeMillis());
				em.runEvent(EventCode.IM_ReceiveMessage, m);
				em.runEvent(EventCode.DB_SaveMessage, m);
				em.runEvent(EventCode.HandleRecentChat, m);
			}
		});
	}

	/**
	 * A value of a talks push: from the talks element, else from the entry of the member the
	 * push is about (the element's gocomid).
	 */
	private static String valueOf(List<TalkState> states, String name) {
		String value = states.get(0).mAttris.getAttributeValue(name);
		String gocomid = states.get(0).getGocomid();
		for (int i = 1; value == null && gocomid != null && i < states.size(); ++i) {
			if (gocomid.equals(states.get(i).getGocomid())) {
				value = states.get(i).mAttris.getAttributeValue(name);
			}
		}
		return value;
	}

	/**
	 * A va of a one-to-one call. A request rings: the call window opens for it (and the screen
	 * wakes), unless a call is already running, whose window then notes who called. Every other
	 * va goes to the call window.
	 */
	private void onVA(WebRTC_VAprotocal va, String type) {
		AndroidEventManager em = AndroidEventManager.getInstance();
		if (!"request".equals(type)) {
			em.runEvent(EventCode.WEBRTC_VA_RECEIVE, toParams(va));
		} else if (WebRTCView.mUniqueTalking) {
			em.runEvent(EventCode.WEBRTC_VA_REJECTOTHERS, toParams(va));
		} else {
			GCApplication app = GCApplication.getInstance();
			String tag = va.mAttris.getAttributeValue("tag");
			String localUserId = GCApplication.getLocalUser();
			WebRTCView.tagVA = tag;
			WebRTCView.mUniqueTalking = true;
			wakeUp(app);
			Intent intent = new Intent(app, WebRTCFloatingWindowService.class);
			intent.putExtra("localUserId", localUserId);
			intent.putExtra("localUserName", GCUserBaseInfoProvider.getInstance().loadUserName(localUserId));
			intent.putExtra("otheruserid", va.mAttris.getAttributeValue("from"));
			intent.putExtra("vatype", va.mAttris.getAttributeValue("vatype"));
			intent.putExtra("type", type);
			intent.putExtra("sdp", va.mAttris.getAttributeValue("sdp"));
			intent.putExtra("sdptype", va.mAttris.getAttributeValue("sdptype"));
			intent.putExtra("uuid", tag);
			app.startService(intent);
		}
	}

	/** Turns the screen on and lifts the keyguard while a call rings; the call window releases both. */
	private static void wakeUp(Context context) {
		if (GCApplication.wl == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			GCApplication.wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"gocom:va");
			GCApplication.wl.acquire();
		}
		if (GCApplication.kl == null) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			GCApplication.kl = km.newKeyguardLock("gocom:va");
			GCApplication.kl.disableKeyguard();
		}
	}

	private static Object[] toParams(WebRTC_VAprotocal va) {
		Object[] params = new Object[VA_ATTRIBUTES.length];
		for (int i = 0; i < params.length; ++i) {
			params[i] = va.mAttris.getAttributeValue(VA_ATTRIBUTES[i]);
		}
		return params;
	}
}
