package com.garbenor.gocom.im;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.MsgRevoke;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat and group requests that go to the server: pinning recent chats and group messages,
 * revoking messages, searching, reply lists, group files, and the groups themselves (lists,
 * members, creating, renaming, managers, leaving, dismissing, join approvals). It also turns the
 * server's pushes of its area into events: revokes, reply lists and group membership changes.
 * After the unread messages of a chat are read from the database (DB_ReadMsgUnreadCountId), the
 * server is told they were read.
 */
public class GroupRunner implements EventManager.OnEventRunner, EventManager.OnEventListener {

	private static final String REVOKED = "撤回了一条消息";

	/** The local user's groups by id, as the group list last gave them. */
	private final Map<String, Group> mMapIdToGroup = new ConcurrentHashMap<String, Group>();

	public GroupRunner() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EventCode.ADD_TOP, this);
		em.registerEventRunner(EventCode.DELETE_TOP, this);
		em.registerEventRunner(EventCode.ADD_TOP_MESSAGE, this);
		em.registerEventRunner(EventCode.DELETE_TOP_MESSAGE, this);
		em.registerEventRunner(EventCode.GET_TOP_MESSAGE_LIST, this);
		em.registerEventRunner(EventCode.GET_GROUPFILE_LIST, this);
		em.registerEventRunner(EventCode.DELETE_GROUPFILE, this);
		em.registerEventRunner(EventCode.ENHANCED_SEARCH, this);
		em.registerEventRunner(EventCode.ENHANCED_SEARCH_MYGROUPS, this);
		em.registerEventRunner(EventCode.P2P_MESSAGE_REVOKE, this);
		em.registerEventRunner(EventCode.GROUP_MESSAGE_REVOKE, this);
		em.registerEventRunner(EventCode.IM_GetReplyListsMessages, this);
		em.registerEventRunner(EventCode.IM_GetReplyGroupMessages, this);
		em.registerEventRunner(EventCode.IM_GetGroup, this);
		em.registerEventRunner(EventCode.IM_GetGroupType, this);
		em.registerEventRunner(EventCode.IM_IsSelfInGroup, this);
		em.registerEventRunner(EventCode.IM_GetGroupInfo, this);
		em.registerEventRunner(EventCode.IM_GetGroupMember, this);
		em.registerEventRunner(EventCode.IM_GetGroupMembersForDetail, this);
		em.registerEventRunner(EventCode.IM_CreateGroup, this);
		em.registerEventRunner(EventCode.IM_AddGroupMember, this);
		em.registerEventRunner(EventCode.IM_DeleteGroupMember, this);
		em.registerEventRunner(EventCode.IM_SetGrpManager, this);
		em.registerEventRunner(EventCode.IM_ChangeGroupInfo, this);
		em.registerEventRunner(EventCode.IM_ChangeGroupName, this);
		em.registerEventRunner(EventCode.IM_ExitGroup, this);
		em.registerEventRunner(EventCode.IM_DismissGroup, this);
		em.registerEventRunner(EventCode.REQUEST_APPROVED, this);
		em.registerEventRunner(EventCode.REQUEST_REJECTED, this);
		em.addEventListener(EventCode.DB_ReadMsgUnreadCountId, this, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		GoComConnection connection = GCIMSystem.mConnection;
		if (code == EventCode.ADD_TOP) {
			// Return value 0: the server's result, empty when refused; the screens save the pin
			// locally when ADD_TOP_SUCCESS comes.
			RecentChat rc = (RecentChat) event.getParamAtIndex(0);
			String result = connection.addTop(rc);
			event.addReturnParam(result);
			if (!TextUtils.isEmpty(result)) {
				event.setSuccess(true);
				AndroidEventManager.getInstance().runEvent(EventCode.ADD_TOP_SUCCESS, rc);
			}
		} else if (code == EventCode.DELETE_TOP) {
			RecentChat rc = (RecentChat) event.getParamAtIndex(0);
			if (connection.deleteTop(rc)) {
				event.setSuccess(true);
				AndroidEventManager.getInstance().runEvent(EventCode.DELETE_TOP_SUCCESS, rc);
			}
		} else if (code == EventCode.ADD_TOP_MESSAGE) {
			// Params: from, fromname, group id, server id of the message; return value 0: "ok" or
			// the server's reason.
			event.addReturnParam(connection.addTopMessage((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3)));
			event.setSuccess(true);
		} else if (code == EventCode.DELETE_TOP_MESSAGE) {
			// Params: from, fromname, group id, state id of the headline.
			event.addReturnParam(connection.deleteTopMessage((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					String.valueOf(event.getParamAtIndex(3))));
			event.setSuccess(true);
		} else if (code == EventCode.GET_TOP_MESSAGE_LIST) {
			// Params: group id, start, page size.
			List<?> list = connection.getTopMessageList((String) event.getParamAtIndex(0),
					(Integer) event.getParamAtIndex(1), (Integer) event.getParamAtIndex(2));
			event.addReturnParam(list);
			event.setSuccess(list != null);
		} else if (code == EventCode.GET_GROUPFILE_LIST) {
			event.addReturnParam(connection.getGrpFileList((String) event.getParamAtIndex(0),
					(Integer) event.getParamAtIndex(1), (Integer) event.getParamAtIndex(2)));
			event.setSuccess(true);
		} else if (code == EventCode.DELETE_GROUPFILE) {
			// Params: from, fromname, group id, server id of the file message.
			String result = connection.deleteGrpFile((String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3));
			event.addReturnParam(result);
			event.setSuccess("ok".equals(result));
		} else if (code == EventCode.ENHANCED_SEARCH) {
			Map<String, List> map = connection.searchX((String) event.getParamAtIndex(0));
			event.addReturnParam(map);
			event.setSuccess(map != null);
		} else if (code == EventCode.ENHANCED_SEARCH_MYGROUPS) {
			Map<String, List> map = connection.searchMyGroups((String) event.getParamAtIndex(0));
			event.addReturnParam(map);
			event.setSuccess(map != null);
		} else if (code == EventCode.P2P_MESSAGE_REVOKE) {
			// Params: server id of the message, from, fromname, to, local id of the message.
			String target = (String) event.getParamAtIndex(0);
			String to = (String) event.getParamAtIndex(3);
			MsgRevoke revoke = connection.P2PMessageRevoke("p2p:revoke", "revoke", target,
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2), to,
					(String) event.getParamAtIndex(4));
			event.addReturnParam(revoke);
			event.setSuccess(revoke != null);
			if (revoke != null && "ok".equals(revoke.getResult())) {
				AndroidEventManager.getInstance().runEvent(EventCode.DB_DeleteRevokeMessage, to, target);
			}
		} else if (code == EventCode.GROUP_MESSAGE_REVOKE) {
			// Params: group id, group name, from, fromname, server id of the message, local id.
			String groupId = (String) event.getParamAtIndex(0);
			String target = (String) event.getParamAtIndex(4);
			MsgRevoke revoke = connection.groupMessageRevoke("msg-revoke", groupId,
					(String) event.getParamAtIndex(1), (String) event.getParamAtIndex(2),
					(String) event.getParamAtIndex(3), target, (String) event.getParamAtIndex(5));
			event.addReturnParam(revoke);
			event.setSuccess(revoke != null);
			if (revoke != null && "ok".equals(revoke.getResult())) {
				AndroidEventManager.getInstance().runEvent(EventCode.DB_DeleteRevokeMessage, groupId, target);
			}
		} else if (code == EventCode.IM_GetReplyListsMessages) {
			// Params: root id, sender, the id to go on from. The list comes as GET_REPLY_LIST.
			connection.getReplyLists((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1),
					(String) event.getParamAtIndex(2));
			event.setSuccess(true);
		} else if (code == EventCode.IM_GetReplyGroupMessages) {
			// Params: root id, group id, the id to go on from.
			connection.getGroupReplyLists((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1),
					(String) event.getParamAtIndex(2));
			event.setSuccess(true);
		} else if (code == EventCode.IM_GetGroup) {
			// Return value 0: the local user's groups.
			event.addReturnParam(loadGroups(connection));
			event.setSuccess(true);
		} else if (code == EventCode.IM_GetGroupType) {
			// The group of this id as the group list last gave it, without asking the server.
			Group group = mMapIdToGroup.get((String) event.getParamAtIndex(0));
			if (group != null) {
				event.addReturnParam(group);
				event.setSuccess(true);
			}
		} else if (code == EventCode.IM_IsSelfInGroup) {
			String groupId = (String) event.getParamAtIndex(0);
			loadGroups(connection);
			event.setSuccess(mMapIdToGroup.containsKey(groupId));
		} else if (code == EventCode.IM_GetGroupInfo) {
			event.addReturnParam(connection.getGroupInfo((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.IM_GetGroupMember) {
			Grp grp = connection.getGroupMembers((String) event.getParamAtIndex(0));
			event.addReturnParam(new ArrayList<GroupMember>(grp.getGroupMembers()));
			event.setSuccess(true);
		} else if (code == EventCode.IM_GetGroupMembersForDetail) {
			Grp grp = connection.getGroupMembers((String) event.getParamAtIndex(0));
			event.addReturnParam(new ArrayList<User>(grp.getUsers()));
			event.setSuccess(true);
		} else if (code == EventCode.IM_CreateGroup) {
			// Params: name, member ids, names by id; return value 0: the new group's id.
			String name = (String) event.getParamAtIndex(0);
			String groupId = connection.createGroup(name, (List<String>) event.getParamAtIndex(1),
					(HashMap<String, String>) event.getParamAtIndex(2));
			if (groupId != null) {
				GCIMSystem.mMapCacheGroupId.put(groupId, name);
				event.addReturnParam(groupId);
				event.setSuccess(true);
			}
		} else if (code == EventCode.IM_AddGroupMember) {
			// Params: group id, member ids, names by id, the group; return value 0: the result
			// ("waiting" when a manager has to approve).
			event.addReturnParam(connection.reviseGroup((String) event.getParamAtIndex(0),
					(List<String>) event.getParamAtIndex(1), null, (Group) event.getParamAtIndex(3)));
			event.setSuccess(true);
		} else if (code == EventCode.IM_DeleteGroupMember) {
			// Params: group id, member id, member name.
			List<String> remove = new ArrayList<String>();
			remove.add((String) event.getParamAtIndex(1));
			event.addReturnParam(connection.reviseGroup((String) event.getParamAtIndex(0), null, remove, null));
			event.setSuccess(true);
		} else if (code == EventCode.IM_SetGrpManager) {
			// Params: the whole new list of managers, group id.
			connection.setGrpManager((List<User>) event.getParamAtIndex(0), (String) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.IM_ChangeGroupInfo) {
			// Params: name, the group, the field changed ("0" avatar, "1" name, "2" join check);
			// return value 0: the result. A new name is announced as IM_ChangeGroupName.
			String name = (String) event.getParamAtIndex(0);
			Group group = (Group) event.getParamAtIndex(1);
			String field = (String) event.getParamAtIndex(2);
			if ("1".equals(field)) {
				Event e = AndroidEventManager.getInstance().runEvent(EventCode.IM_ChangeGroupName,
						group.getId(), name, group);
				event.addReturnParam(e.getReturnParamAtIndex(0));
				event.setSuccess(e.isSuccess());
			} else {
				event.addReturnParam(connection.changeGroupInfo(name, group, field));
				event.setSuccess(true);
			}
		} else if (code == EventCode.IM_ChangeGroupName) {
			// Params: group id, new name, and the group when the caller has it. A Grp there is the
			// server's news of a change made by someone else: nothing is sent.
			String groupId = (String) event.getParamAtIndex(0);
			String name = (String) event.getParamAtIndex(1);
			Object obj = event.getParamAtIndex(2);
			if (!(obj instanceof Grp)) {
				Group group = obj instanceof Group ? (Group) obj : connection.getGroupInfo(groupId);
				String result = connection.changeGroupInfo(name, group, "1");
				event.addReturnParam(result);
				if (!"ok".equals(result)) {
					return;
				}
			}
			if (GCIMSystem.mMapCacheGroupId.containsKey(groupId)) {
				GCIMSystem.mMapCacheGroupId.put(groupId, name);
			}
			RecentChatManager.getInstance().changeName(groupId, name);
			event.setSuccess(true);
		} else if (code == EventCode.IM_ExitGroup) {
			String groupId = (String) event.getParamAtIndex(0);
			try {
				connection.exitGroup(groupId);
			} catch (XMPPException e) {
				// e.g. "must specify another manager" when the creator leaves
				event.setFailMessage(e.getMessage());
				return;
			}
			forgetGroup(groupId);
			event.setSuccess(true);
		} else if (code == EventCode.IM_DismissGroup) {
			String groupId = (String) event.getParamAtIndex(0);
			connection.dismissGroup(groupId);
			forgetGroup(groupId);
			event.setSuccess(true);
		} else if (code == EventCode.REQUEST_APPROVED || code == EventCode.REQUEST_REJECTED) {
			// Params: "true" for an invitation (else an application), applicant, group name,
			// group id, server id of the request, and for an invitation the members invited.
			String isInvite = (String) event.getParamAtIndex(0);
			String applyId = (String) event.getParamAtIndex(1);
			String groupName = (String) event.getParamAtIndex(2);
			String groupId = (String) event.getParamAtIndex(3);
			String msgId = (String) event.getParamAtIndex(4);
			List<GroupMember> list = (List<GroupMember>) event.getParamAtIndex(5);
			String result = code == EventCode.REQUEST_APPROVED
					? connection.requestApproved(isInvite, applyId, groupName, groupId, msgId, list)
					: connection.requestRejected(isInvite, applyId, groupName, groupId, msgId, list);
			event.addReturnParam(result);
			event.setSuccess(true);
		}
	}

	/**
	 * The unread messages of a chat were read: the server is told which (the runner returned the
	 * earliest and newest server ids).
	 */
	@Override
	public void onEventRunEnd(Event event) {
		if (event.getEventCode() == EventCode.DB_ReadMsgUnreadCountId) {
			String minId = (String) event.getReturnParamAtIndex(0);
			String maxId = (String) event.getReturnParamAtIndex(1);
			GoComConnection connection = GCIMSystem.mConnection;
			if (connection != null && maxId != null) {
				try {
					connection.syncUnreadCount((Integer) event.getParamAtIndex(1), minId, maxId,
							(String) event.getParamAtIndex(0), (String) event.getParamAtIndex(2));
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks the server for the local user's groups and keeps them (GCIMSystem.mMapCacheGroupId
	 * holds their names).
	 */
	private List<Group> loadGroups(GoComConnection connection) throws XMPPException {
		List<Group> groups = connection.getGroups();
		mMapIdToGroup.clear();
		GCIMSystem.mMapCacheGroupId.clear();
		for (Group g : groups) {
			mMapIdToGroup.put(g.getId(), g);
			GCIMSystem.mMapCacheGroupId.put(g.getId(), g.getName());
		}
		return groups;
	}

	private void forgetGroup(String groupId) {
		mMapIdToGroup.remove(groupId);
		GCIMSystem.mMapCacheGroupId.remove(groupId);
	}

	/**
	 * The pushes of this area: revokes of both kinds, reply lists and changes of the groups'
	 * members. Replies to requests (they carry result) are left alone, except the reply list,
	 * whose request does not wait for it.
	 */
	public boolean handlePacket(Packet packet) {
		if (!(packet instanceof Msg)) {
			return false;
		}
		Msg msg = (Msg) packet;
		if (msg.isReplyList()) {
			AndroidEventManager.getInstance().runEvent(EventCode.GET_REPLY_LIST,
					new ArrayList<ReplyModel>(msg.getReplyMsgList()));
			return true;
		}
		String type = msg.mAttris.getAttributeValue("type");
		if (type == null || msg.mAttris.getAttributeValue("result") != null) {
			return false;
		}
		if (type.contains("revoke")) {
			onRevoked(new MsgRevoke(msg.mAttris), packet instanceof Grp);
			return true;
		}
		if (packet instanceof Grp) {
			return onGroupChanged((Grp) packet, type);
		}
		return false;
	}

	/**
	 * Someone revoked a message: it leaves the database and the open chat, and a prompt takes its
	 * place. Done on the main thread, after the messages received before it.
	 */
	private void onRevoked(final MsgRevoke revoke, final boolean isGroup) {
		XApplication.getApplication().getMainThreadHandler().post(new Runnable() {
			@Override
			public void run() {
				AndroidEventManager em = AndroidEventManager.getInstance();
				GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_PROMPT);
				if (isGroup) {
					m.setFromType(XMessage.FROMTYPE_GROUP);
					m.setGroupId(revoke.getGroupId());
					m.setGroupName(revoke.getGroupName());
				} else {
					m.setFromType(XMessage.FROMTYPE_SINGLE);
				}
				m.setUserId(revoke.getFrom());
				m.setUserName(revoke.getFromName());
				m.setContent(revoke.getFromName() + REVOKED);
				String time = revoke.getTime();
				m.setSendTime(TextUtils.isEmpty(time) ? System.currentTimeMillis() : Long.parseLong(time) * 1000);
				em.runEvent(EventCode.DB_DeleteRevokeMessage, m.getOtherSideId(), revoke.getTarget());
				em.runEvent(isGroup ? EventCode.PUSH_GROUP_MESSAGE_REVOKE : EventCode.PUSH_P2P_MESSAGE_REVOKE,
						revoke, m);
				em.runEvent(EventCode.DB_SaveMessage, m);
				em.runEvent(EventCode.HandleRecentChat, m);
			}
		});
	}

	/**
	 * A change of a group made by someone else (newgroup, adduser, removeuser, quitgroup,
	 * dismissgroup, updategroup, updatemanager).
	 */
	private boolean onGroupChanged(Grp grp, String type) {
		AndroidEventManager em = AndroidEventManager.getInstance();
		String groupId = grp.mAttris.getAttributeValue("guid");
		String name = grp.mAttris.getAttributeValue("name");
		if ("newgroup".equals(type) || "adduser".equals(type)) {
			boolean bSelf = false;
			for (GroupMember member : grp.getGroupMembers()) {
				if (GCApplication.isLocalUser(member.getId())) {
					bSelf = true;
				}
			}
			if (bSelf) {
				GCIMSystem.mMapCacheGroupId.put(groupId, name);
				em.runEvent(EventCode.IM_SelfInvitedDiscussion, groupId);
				em.runEvent(EventCode.GC_AddressBooksChanged);
			} else {
				em.runEvent(EventCode.OTHERS_EXIT_GROUP, groupId);
			}
		} else if ("removeuser".equals(type)) {
			String userIds = grp.mAttris.getAttributeValue("userid");
			if (userIds != null && Arrays.asList(userIds.split(",")).contains(GCApplication.getLocalUser())) {
				forgetGroup(groupId);
				em.runEvent(EventCode.IM_SelfKickedDiscussion, groupId);
				em.runEvent(EventCode.GC_AddressBooksChanged);
			} else {
				em.runEvent(EventCode.OTHERS_EXIT_GROUP, groupId, userIds);
			}
		} else if ("quitgroup".equals(type)) {
			em.runEvent(EventCode.OTHERS_EXIT_GROUP, groupId, grp.mAttris.getAttributeValue("userid"));
		} else if ("dismissgroup".equals(type)) {
			forgetGroup(groupId);
			em.runEvent(EventCode.IM_ExitToDismissGroup, groupId);
			em.runEvent(EventCode.GC_AddressBooksChanged);
		} else if ("updategroup".equals(type)) {
			em.runEvent(EventCode.IM_ChangeGroupName, groupId, name, grp);
		} else if ("updatemanager".equals(type)) {
			Collection<User> managers = grp.getGrpManagers();
			em.runEvent(EventCode.IM_UpdateGM, new ArrayList<User>(managers), groupId);
			em.runEvent(EventCode.GROUP_MANAGER_CHANGED, groupId);
		} else {
			return false;
		}
		return true;
	}
}
