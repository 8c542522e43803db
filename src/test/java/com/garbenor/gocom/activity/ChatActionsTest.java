/*
 * Drives the app's message and group features end to end under Robolectric. The app is logged in
 * as zhangsan, and other users connect as plain XMPP clients that send packets or collect what the
 * app sends them. Each test clicks through real activities and then checks list adapters, started
 * intents, stored message counts, the clipboard, notifications or the peer's packets. The private
 * helpers open chats, find a message's row and its long-press menu, send and receive text, and
 * wait on conditions or recorded events, because the server's answers arrive asynchronously. A
 * screen reached by a click is built from the next started intent, so each step relies on the
 * click before it having started exactly that screen.
 */
package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.login_step.LoginActivity;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.activity.message_center.CheckRequestGroupActivity;
import com.garbenor.gocom.activity.message_center.ContextMenuModel;
import com.garbenor.gocom.activity.message_center.EnhancedSearchActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.GroupChatInfoActivity;
import com.garbenor.gocom.activity.message_center.GroupFileListActivity;
import com.garbenor.gocom.activity.message_center.GroupMemberActivity;
import com.garbenor.gocom.activity.message_center.GroupNameChangeActivity;
import com.garbenor.gocom.activity.message_center.HistoryChatRecordActivity;
import com.garbenor.gocom.activity.message_center.ImportMessageActivity;
import com.garbenor.gocom.activity.message_center.MessageActivity;
import com.garbenor.gocom.activity.message_center.MessageLocationActivity;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.activity.message_center.ReplyBoardActivity;
import com.garbenor.gocom.activity.message_center.SearchByDateActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.message_center.SingleChatInfoActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.TopRecentChatManager;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.GrpFile;
import com.garbenor.gocom.improtocol.MessageLocationItem;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.PlainDomStruct;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.im.ConfigManager;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.view.SlideSwitch;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What is done with messages and chats beyond sending them: the long-press menu (revoke, forward,
 * reply, pin as headline, copy, delete), search, chat info, group management, group files, the
 * recent-chat rows and the history on the server. Each job is driven through its screens against
 * the stand-in server; other users are plain client connections.
 */
public class ChatActionsTest extends AppTestBase {

	/**
	 * Full user ids are the login name plus DOMAIN. Intents, stored counts and recent-chat rows
	 * use these full ids, while connectPeer and textMessage are given the bare name.
	 */
	private static final String ZHANGSAN = "zhangsan@" + DOMAIN;
	private static final String LISI = "lisi@" + DOMAIN;
	private static final String WANGWU = "wangwu@" + DOMAIN;

	// ---- screens ----------------------------------------------------------------------------

	private SingleChatActivity openSingleChat(String id, String name) {
		// The screen reads the peer's full id from the id extra and its title from name. Unlike
		// openGroupChat, nothing is awaited before the screen is returned.
		Intent it = new Intent(app, SingleChatActivity.class);
		it.putExtra("id", id);
		it.putExtra("name", name);
		return startActivity(SingleChatActivity.class, it);
	}

	/**
	 * Returns only after the screen reports zhangsan as a member, so a caller that sends or opens
	 * the title menu right away is not acting before membership has been settled.
	 */
	private GroupChatActivity openGroupChat(String id, String name) throws Exception {
		Intent it = new Intent(app, GroupChatActivity.class);
		it.putExtra("id", id);
		it.putExtra("name", name);
		final GroupChatActivity chat = startActivity(GroupChatActivity.class, it);
		waitFor("the membership", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.isSelfInGroup();
			}
		});
		return chat;
	}

	/** Builds the screen the app started last, which must be of that class. */
	private <T extends Activity> T next(Class<T> c) {
		// getNextStartedActivity takes the intent off the application's queue, so each call moves
		// past one started screen. A null here means the preceding click started nothing.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("a started " + c.getSimpleName(), intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		// The screen is built from the captured intent, so it receives the extras exactly as the
		// app set them.
		return startActivity(c, intent);
	}

	/** Waits for the next screen the app starts and returns its intent. */
	private Intent awaitStarted() throws Exception {
		// A one-element array lets the anonymous Callable pass the polled intent back out, since
		// it may only capture final locals.
		final Intent[] started = new Intent[1];
		waitFor("a started screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll consumes the intent it sees, so the one returned is the first screen
				// started after the previous check.
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/**
	 * Returns the latest event the recorder holds. The recorder must be created before the action
	 * that raises the event, otherwise there is nothing for it to catch.
	 */
	private Event await(String what, final EventRecorder recorder) throws Exception {
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recorder.last() != null;
			}
		});
		return recorder.last();
	}

	private static void clickTitleRight(Activity activity) {
		// Scans the title bar's children from last to first and clicks the first one whose
		// RelativeLayout params set ALIGN_PARENT_RIGHT. getRules holds 0 for an unset rule, so any
		// nonzero value marks the right-aligned button. Children with other layout params are
		// skipped, and finding no match fails the test.
		ViewGroup title = (ViewGroup) activity.findViewById(R.id.viewTitleContainer);
		for (int i = title.getChildCount() - 1; i >= 0; i--) {
			View v = title.getChildAt(i);
			if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams && ((RelativeLayout.LayoutParams) v
					.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no right title button");
	}

	/** Picks an item of the group chat's title menu. */
	private void groupMenu(GroupChatActivity chat, int itemId) {
		clickTitleRight(chat);
		// The title button opens a popup, and the item is looked up in the latest popup's content.
		// Another popup must not open between these two steps.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(itemId).performClick();
	}

	private static void confirm() {
		// Acts only on the most recent alert dialog, so it has to follow directly after the click
		// that opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void layOut(View v) {
		// Measures and lays the view out at a fixed 480 by 800. A ListView creates its row
		// children only once laid out, and searching for a message's row needs those children.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** The index of the first row whose view of that id shows the text, or -1. */
	private static int rowShowing(ListView list, int textId, String text) {
		// Each row view is built fresh from the adapter with no recycled view, so the list need
		// not be laid out. contentEquals compares against whatever CharSequence the view holds,
		// including a Spannable.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			if (t != null && text.contentEquals(t.getText())) {
				return i;
			}
		}
		return -1;
	}

	private static void clickRow(ListView list, int row) {
		// A freshly built row view is passed through performItemClick, with the row index as both
		// position and id, so the list's item-click listener runs as it would on a tap.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	// ---- messages ---------------------------------------------------------------------------

	private static ListView messages(ChatActivity chat) {
		// Both single and group chat screens keep their message list under R.id.lv.
		return (ListView) chat.findViewById(R.id.lv);
	}

	private static XMessage find(ListView lv, String text) {
		// Returns the first XMessage whose content equals the text exactly. Adapter items of other
		// types are skipped, and null means there was no match.
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof XMessage && text.equals(((XMessage) o).getContent())) {
				return (XMessage) o;
			}
		}
		return null;
	}

	private XMessage waitForMessage(ChatActivity chat, final String text) throws Exception {
		final ListView lv = messages(chat);
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(lv, text) != null;
			}
		});
		// The lookup is repeated after the wait because the Callable can only report a Boolean.
		return find(lv, text);
	}

	/** Types the text and presses send; waits until the server has acknowledged it. */
	private XMessage send(ChatActivity chat, final String text) throws Exception {
		((EditText) chat.findViewById(R.id.etTalk)).setText(text);
		// Sending works through the real input field and send button rather than an event, so the
		// screen's own send path is exercised.
		chat.findViewById(R.id.btnSend).performClick();
		final ListView lv = messages(chat);
		waitFor("the message sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for isSendSuccess as well as presence means callers get a message the
				// server has acknowledged. The revoke test relies on this when it compares
				// getMsgIdOfServer.
				return find(lv, text) != null && find(lv, text).isSendSuccess();
			}
		});
		return find(lv, text);
	}

	/** Has the peer send the text to zhangsan and waits until the app has taken it in. */
	private void receive(XMPPConnection peer, String text) throws Exception {
		// The recorder is created before the packet goes out, so the IM_ReceiveMessage event
		// cannot slip past. idle is then called so follow-up work settles before callers inspect
		// screens or notifications.
		EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		peer.sendPacket(textMessage("zhangsan", text));
		await(text, received);
		idle();
	}

	/** A group text message as the app builds it. */
	private static Grp groupMessage(String guid, String groupName, String text) {
		// type msg marks a chat message, and guid and groupname name the group. tag is a fresh id
		// from XMessage.buildMessageId, datetime is formatted with the app's DF_MSGTIME, and the
		// text goes in as a sub-element.
		Grp grp = new Grp();
		grp.mAttris.addAttribute("type", "msg");
		grp.mAttris.addAttribute("guid", guid);
		grp.mAttris.addAttribute("groupname", groupName);
		grp.mAttris.addAttribute("msgtype", "text");
		grp.mAttris.addAttribute("tag", XMessage.buildMessageId());
		grp.mAttris.addAttribute("datetime", GoComConnection.DF_MSGTIME.format(new Date()));
		grp.addSubElement(PlainDomStruct.buildTextSubElement(text));
		return grp;
	}

	/** The next packet of that type the peer gets, while the app runs. */
	private static Msg awaitPacket(PacketCollector inbox, String type) {
		// Tries 200 times, each time running idle and then waiting up to 50 ms on the collector,
		// which gives about 10 seconds of collector waiting before failing. Packets of other types
		// are read and discarded. So when a test first awaits a p2p packet and then a p2p:revoke,
		// the second search only sees what came after the first.
		for (int i = 0; i < 200; i++) {
			idle();
			Msg m = (Msg) inbox.nextResult(50);
			if (m != null && type.equals(m.mAttris.getAttributeValue("type"))) {
				return m;
			}
		}
		throw new AssertionError("no " + type + " packet");
	}

	private static int storedMessageCount(String peer) {
		// Counts the single-chat messages stored for the peer's full id. The count is read from
		// the param right after runEvent returns, so the DB_ReadMessageCount handler must fill
		// mReturnCount before returning.
		DBReadMessageCountParam param = new DBReadMessageCountParam(XMessage.FROMTYPE_SINGLE, peer, null);
		AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadMessageCount, param);
		return param.mReturnCount;
	}

	/** The row of a message in the chat (its msg_common view), laid out. */
	private static View rowOf(ChatActivity chat, XMessage m) {
		// The list is laid out first so the rows exist as children. The bubble tagged with this
		// message is found, then its parents are climbed until the msg_common view is reached.
		ListView lv = messages(chat);
		layOut(lv);
		View v = findTagged(lv, m);
		assertNotNull("the message's row", v);
		while (v.getId() != R.id.msg_common) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static View findTagged(View v, XMessage m) {
		// Depth-first search for the viewContent view whose tag is this exact XMessage instance.
		// It compares by reference, not equals, and returns the first match or null.
		if (v.getId() == R.id.viewContent && v.getTag() == m) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findTagged(((ViewGroup) v).getChildAt(i), m);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Long-presses the message's bubble and picks the menu item of that title. */
	private void longPressAndChoose(ChatActivity chat, XMessage m, String title) {
		// The long click must be handled, meaning performLongClick returns true, before the menu
		// popup exists to be searched.
		assertTrue(rowOf(chat, m).findViewById(R.id.viewContent).performLongClick());
		GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_gridview);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Menu entries are ContextMenuModel items, and getTitleRes returns their title text.
			// The matching item's view is built and clicked. The titles seen are collected only
			// for the failure message.
			String itemTitle = ((ContextMenuModel) grid.getAdapter().getItem(i)).getTitleRes();
			titles.append(itemTitle).append(' ');
			if (title.equals(itemTitle)) {
				grid.getAdapter().getView(i, null, grid).performClick();
				return;
			}
		}
		throw new AssertionError("no " + title + " in the menu: " + titles);
	}

	// ---- groups -----------------------------------------------------------------------------

	/** A new group of zhangsan (its creator and manager) and lisi, as the pickers create one. */
	private static String createGroup(String name) {
		// zhangsan and lisi are passed with their display names. The id list comes from the map's
		// keys, so its order follows the HashMap and not the put order.
		HashMap<String, String> names = new HashMap<String, String>();
		names.put(ZHANGSAN, "张三");
		names.put(LISI, "李四");
		Event e = AndroidEventManager.getInstance().runEvent(EventCode.IM_CreateGroup, name,
				new ArrayList<String>(names.keySet()), names);
		// IM_CreateGroup runs synchronously, and the new group's id is its first return parameter.
		assertTrue(e.isSuccess());
		return (String) e.getReturnParamAtIndex(0);
	}

	/** The members as the list shows them, managers marked with a star. */
	private static List<String> memberNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// For example, with zhangsan as manager and lisi as a plain member, the list yields
			// [张三*, 李四].
			User u = (User) list.getAdapter().getItem(i);
			names.add(u.getName() + (u.isManager() ? "*" : ""));
		}
		return names;
	}

	/** Long-presses a member and picks the context menu item (1 make manager, 3 remove). */
	private void memberMenu(GroupMemberActivity members, ListView list, String name, int item) throws Exception {
		// Both events are recorded because the chosen item either sets a manager or deletes a
		// member. Whichever arrives first satisfies the wait, and it must report success.
		EventRecorder done = new EventRecorder(EventCode.IM_SetGrpManager, EventCode.IM_DeleteGroupMember);
		int pos = memberNames(list).indexOf(name);
		// The long click sets the list position that onContextItemSelected then acts on. Because
		// of this, the two calls must stay in this order.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		members.onContextItemSelected(new RoboMenuItem(item));
		assertTrue(await(name, done).isSuccess());
	}

	// ---- the long-press menu ----------------------------------------------------------------

	@Test
	public void aRevokedMessageLeavesBothSides() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		// The collector is created before sending, so lisi's client keeps every Msg packet from
		// this point on, including both the original message and the revoke.
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		XMessage m = send(chat, "撤回我");
		// Recording starts before the menu is used, so the P2P_MESSAGE_REVOKE event raised by
		// choosing revoke is caught.
		EventRecorder revoked = new EventRecorder(EventCode.P2P_MESSAGE_REVOKE);
		longPressAndChoose(chat, m, "撤回");
		await("the revoke", revoked);
		idle();
		assertNull(find(messages(chat), "撤回我"));
		assertNotNull(find(messages(chat), "你撤回了一条消息"));
		assertEquals(1, storedMessageCount(LISI)); // the prompt in its place
		// The original p2p packet is read first. The revoke is then searched among the packets
		// that follow, and its target must equal the server id of the message that was sent.
		assertEquals("撤回我", awaitPacket(inbox, "p2p").getMsgContents().get(0).content);
		assertEquals(m.getMsgIdOfServer(), awaitPacket(inbox, "p2p:revoke").mAttris.getAttributeValue("target"));
	}

	@Test
	public void aRevokeFromTheOtherSideDropsTheMessage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		lisi.sendPacket(textMessage("zhangsan", "马上撤回"));
		XMessage m = waitForMessage(chat, "马上撤回");
		// Built by hand the way lisi's client would send it: type p2p:revoke, msgtype revoke,
		// target set to the server id the app recorded for the received message, from and to, and
		// a fresh tag.
		Msg revoke = new Msg();
		revoke.mAttris.addAttribute("type", "p2p:revoke");
		revoke.mAttris.addAttribute("msgtype", "revoke");
		revoke.mAttris.addAttribute("target", m.getMsgIdOfServer());
		revoke.mAttris.addAttribute("from", LISI);
		revoke.mAttris.addAttribute("fromname", "李四");
		revoke.mAttris.addAttribute("to", ZHANGSAN);
		revoke.mAttris.addAttribute("tag", XMessage.buildMessageId());
		lisi.sendPacket(revoke);
		// The app's notice takes the message's place. The test waits for the notice first and only
		// then checks that the original is gone.
		waitForMessage(chat, "李四撤回了一条消息");
		assertNull(find(messages(chat), "马上撤回"));
	}

	@Test
	public void aMessageIsForwardedToAnotherChat() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection wangwu = connectPeer("wangwu", "123456");
		PacketCollector inbox = wangwu.createPacketCollector(new PacketTypeFilter(Msg.class));
		// wangwu writes first so that a chat with him exists among the recent chats the forward
		// picker lists.
		receive(wangwu, "在吗");
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		XMessage m = send(chat, "请转给王五");
		longPressAndChoose(chat, m, "转发");
		RecentUserActivity picker = next(RecentUserActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.lv);
		int row = rowShowing(list, R.id.tvName, "王五");
		assertTrue("王五 among the recent chats", row >= 0);
		clickRow(list, row);
		// The picker asks for confirmation. The app then starts the target chat, and that intent
		// is polled for rather than read at once.
		confirm();
		Intent forward = awaitStarted();
		assertEquals(WANGWU, forward.getStringExtra("id"));
		startActivity(SingleChatActivity.class, forward);
		// The forwarded text is checked as wangwu's client receives it, after the target chat
		// screen has been built from the forwarding intent.
		assertEquals("请转给王五", awaitPacket(inbox, "p2p").getMsgContents().get(0).content);
	}

	@Test
	public void aReplyCarriesItsQuoteAndIsListedUnderTheMessage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		// Only Grp packets are collected, since the reply goes out in the group.
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Grp.class));
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		lisi.sendPacket(groupMessage("g-mobile", "移动开发组", "明天发版吗"));
		XMessage original = waitForMessage(chat, "明天发版吗");
		// Choosing reply makes the next text sent quote the original. The outgoing packet must
		// carry a reply element holding the original's server id.
		longPressAndChoose(chat, original, "回复");
		((EditText) chat.findViewById(R.id.etTalk)).setText("发");
		chat.findViewById(R.id.btnSend).performClick();
		Msg reply = awaitPacket(inbox, "msg");
		assertTrue(reply.toXML(), reply.toXML().contains("<reply id=\"" + original.getMsgIdOfServer() + "\""));
		// the reply's quote opens the list of the message's replies
		XMessage sent = null;
		// Every row is scanned, keeping the last message from self, which is the reply just sent.
		for (int i = 0; i < messages(chat).getAdapter().getCount(); i++) {
			Object o = messages(chat).getAdapter().getItem(i);
			if (o instanceof XMessage && ((XMessage) o).isFromSelf()) {
				sent = (XMessage) o;
			}
		}
		((View) rowOf(chat, sent).getParent()).findViewById(R.id.replay_rl).performClick();
		ReplyBoardActivity board = next(ReplyBoardActivity.class);
		final ListView replies = (ListView) board.findViewById(R.id.reply_listview);
		waitFor("the replies", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter may still be null or empty while the replies load, so both are
				// checked.
				return replies.getAdapter() != null && replies.getAdapter().getCount() > 0;
			}
		});
		assertEquals("明天发版吗", ((TextView) board.findViewById(R.id.rh_content)).getText().toString());
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < replies.getAdapter().getCount(); i++) {
			Object o = replies.getAdapter().getItem(i);
			if (o instanceof ReplyModel) {
				listed.add(((ReplyModel) o).getOriName() + ":" + ((ReplyModel) o).getContent());
			}
		}
		// Only ReplyModel items are listed, each as sender:content, so the board must hold exactly
		// one reply, from zhangsan.
		assertEquals(Arrays.asList("张三:发"), listed);
	}

	@Test
	public void aPinnedGroupMessageIsListedOpenedAndUnpinned() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		XMessage m = send(chat, "周五前提交代码");
		EventRecorder pinned = new EventRecorder(EventCode.ADD_TOP_MESSAGE);
		longPressAndChoose(chat, m, "群头条");
		// On success the pin event's first return parameter is "ok".
		assertEquals("ok", await("the pin", pinned).getReturnParamAtIndex(0));
		chat.findViewById(R.id.import_msg_icon).performClick();
		ImportMessageActivity headlines = next(ImportMessageActivity.class);
		final ListView list = (ListView) headlines.findViewById(R.id.import_msg_listview);
		waitFor("the headline", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowShowing(list, R.id.msg_contant, "周五前提交代码") >= 0;
			}
		});
		int row = rowShowing(list, R.id.msg_contant, "周五前提交代码");
		View rowView = list.getAdapter().getView(row, null, list);
		rowView.findViewById(R.id.msg_location).performClick();
		// The location button starts the group chat positioned at the pinned message, identified
		// by its local id in msgId.
		Intent jump = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals(m.getId(), jump.getStringExtra("msgId"));
		// The list is laid out before the long click. The content view of the popup that opens is
		// itself what gets clicked to unpin.
		layOut(list);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, row);
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		waitFor("the unpin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowShowing(list, R.id.msg_contant, "周五前提交代码") < 0;
			}
		});
	}

	@Test
	public void theMenuCopiesTheTextWithoutItsMentionsAndDeletesTheMessage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		// The text ends with the mention marker !*~*! followed by zhangsan's full id. Copying
		// drops the marker and the id, so the clipboard holds only the part before the marker.
		String mention = "会议室改到三楼!*~*!" + ZHANGSAN;
		lisi.sendPacket(textMessage("zhangsan", mention));
		XMessage m = waitForMessage(chat, mention);
		longPressAndChoose(chat, m, "复制");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("会议室改到三楼", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPressAndChoose(chat, m, "删除");
		idle();
		assertNull(find(messages(chat), mention));
		// Deleting removes the message from the database as well as the list, so lisi's stored
		// count falls to zero.
		assertEquals(0, storedMessageCount(LISI));
	}

	// ---- search -----------------------------------------------------------------------------

	@Test
	public void searchFindsAContactAGroupAndAMessageAndOpensTheChatThere() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// The received message gives the search a history hit for the term.
		receive(connectPeer("lisi", "123456"), "李四的周报已发");
		EnhancedSearchActivity search = startActivity(EnhancedSearchActivity.class, new Intent(app, EnhancedSearchActivity.class));
		EditText field = (EditText) search.findViewById(R.id.etSearch);
		field.setText("李四");
		// Pressing Enter in the field starts the search.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		final ListView results = (ListView) search.findViewById(R.id.lv);
		final List<Object> hits = new ArrayList<Object>();
		waitFor("the results", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				hits.clear();
				// The adapter may still be null early on. The hits are rebuilt on every poll so
				// the list checked afterwards is the final one, and the wait lasts until it holds
				// at least four items.
				for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
					hits.add(results.getItemAtPosition(i));
				}
				return hits.size() > 3;
			}
		});
		User contact = null;
		User history = null;
		List<String> groups = new ArrayList<String>();
		for (Object o : hits) {
			// Message hits are Users flagged isFromSearch, other Users are contacts, and Groups
			// are groups. If several hits of one kind appear, the last one wins.
			if (o instanceof User && ((User) o).isFromSearch()) {
				history = (User) o;
			} else if (o instanceof User) {
				contact = (User) o;
			} else if (o instanceof Group) {
				groups.add(((Group) o).getId());
			}
		}
		assertEquals(LISI, contact.getId());
		assertTrue(groups.toString(), groups.contains("g-mobile"));
		assertEquals(LISI, history.getId());
		clickRow(results, hits.indexOf(history));
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), open.getComponent().getClassName());
		ChatActivity chat = startActivity(SingleChatActivity.class, open);
		// The opened chat must point at the message by the same id the hit carried.
		assertEquals(history.getSearchMsgId(), find(messages(chat), "李四的周报已发").getId());
	}

	@Test
	public void searchByDateOpensTheChatAtThatDay() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		XMessage m = send(chat, "今天的第一条");
		groupMenu(chat, R.id.grp_info);
		next(GroupChatInfoActivity.class).findViewById(R.id.search_bydate).performClick();
		SearchByDateActivity calendar = next(SearchByDateActivity.class);
		ListView months = (ListView) calendar.findViewById(R.id.lv_calendar);
		// The last row of the months list is taken as the current month, and its day grid is
		// searched.
		View thisMonth = months.getAdapter().getView(months.getAdapter().getCount() - 1, null, months);
		GridView days = (GridView) thisMonth.findViewById(R.id.gridview);
		// Boxed so that equals can compare it with the grid's items. Items that are not this day
		// never match.
		Integer today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			if (today.equals(days.getAdapter().getItem(i))) {
				days.performItemClick(days.getAdapter().getView(i, null, days), i, i);
			}
		}
		// Picking today starts the group chat at the day's first message, which is the one just
		// sent, carried as msgId.
		Intent open = shadowOf(calendar).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("g-mobile", open.getStringExtra("id"));
		assertEquals(m.getId(), open.getStringExtra("msgId"));
	}

	@Test
	public void aMembersMessagesAreListedFromTheAvatarAndOpenTheChatThere() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		String mention = "发版了!今晚八点!*~*!" + ZHANGSAN;
		lisi.sendPacket(groupMessage("g-mobile", "移动开发组", mention));
		XMessage m = waitForMessage(chat, mention);
		// Long-pressing the avatar opens a popup whose window_justhim item lists only that
		// sender's messages.
		assertTrue(rowOf(chat, m).findViewById(R.id.ivAvatar).performLongClick());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.window_justhim).performClick();
		MessageLocationActivity lisisMessages = next(MessageLocationActivity.class);
		ListView list = (ListView) lisisMessages.findViewById(R.id.lv_msg);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MessageLocationItem && m.getId().equals(((MessageLocationItem) o).getMessageId())) {
				// The mention is stripped. "发版了!今晚八点!*~*!" plus the id becomes "发版了!今晚八点", so only
				// the trailing marker and id are dropped and the earlier "!" stays.
				assertEquals("发版了!今晚八点", ((MessageLocationItem) o).getContent());
				row = i;
			}
		}
		assertTrue("lisi's message listed", row >= 0);
		clickRow(list, row);
		Intent open = shadowOf(lisisMessages).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(m.getId(), open.getStringExtra("msgId"));
	}

	@Test
	public void theHistoryOnTheServerShowsTheChatsMessages() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		receive(connectPeer("lisi", "123456"), "服务器上的记录");
		Intent it = new Intent(app, HistoryChatRecordActivity.class);
		it.putExtra("id", LISI);
		it.putExtra("fromtype", 1);
		HistoryChatRecordActivity history = startActivity(HistoryChatRecordActivity.class, it);
		// The screen loads the history into a WebView. Its last loaded URL is fetched directly
		// over HTTP, and the page must contain the received text.
		String url = shadowOf((WebView) history.findViewById(R.id.webView)).getLastLoadedUrl();
		String page = new String(readAll(new URL(url).openStream()), "UTF-8");
		assertTrue(page, page.contains("服务器上的记录"));
	}

	// ---- chats and groups -------------------------------------------------------------------

	@Test
	public void chatInfoPinsTheChatAndClearsTheHistory() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		receive(connectPeer("lisi", "123456"), "记得带电脑");
		final SingleChatActivity chat = openSingleChat(LISI, "李四");
		waitForMessage(chat, "记得带电脑");
		clickTitleRight(chat);
		SingleChatInfoActivity info = next(SingleChatInfoActivity.class);
		// The pin switch takes effect through TopRecentChatManager, which is polled until it
		// reports lisi as pinned.
		info.findViewById(R.id.topchatswichview).performClick();
		waitFor("the pin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TopRecentChatManager.getInstance().isTop(LISI);
			}
		});
		info.findViewById(R.id.viewChatRecord).performClick();
		// Confirming the clear empties both the open chat's list and the database.
		confirm();
		waitFor("the history cleared", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(messages(chat), "记得带电脑") == null;
			}
		});
		assertEquals(0, storedMessageCount(LISI));
		// Clicking the same switch again unpins the chat.
		info.findViewById(R.id.topchatswichview).performClick();
		waitFor("the unpin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !TopRecentChatManager.getInstance().isTop(LISI);
			}
		});
	}

	private SingleChatInfoActivity openChatInfo(String id, String name) {
		return startActivity(SingleChatInfoActivity.class,
				new Intent(app, SingleChatInfoActivity.class).putExtra("id", id).putExtra("name", name));
	}

	/** Whether the do-not-disturb switch of the chat's info screen is on. */
	private static boolean doNotDisturb(SingleChatInfoActivity info) throws Exception {
		// SlideSwitch's state is read from its private mChecked field by reflection.
		Field checked = SlideSwitch.class.getDeclaredField("mChecked");
		checked.setAccessible(true);
		return checked.getBoolean(info.findViewById(R.id.msgnotifyswichview));
	}

	private void waitForMuted(final String id, final boolean muted) throws Exception {
		waitFor(muted ? "muted" : "unmuted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isReceiveNewMessageNotify is true while notifications are on, so the wait ends
				// once it is the opposite of muted. For example, muted=true waits until it returns
				// false.
				return ConfigManager.getInstance().isReceiveNewMessageNotify("user", id) != muted;
			}
		});
	}

	/** Whether the message from the peer raises a status-bar notification. */
	private boolean notifies(XMPPConnection peer, String text) throws Exception {
		// All notifications are cancelled first, so the count reflects only this message, and
		// exactly one must be showing.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		receive(peer, text);
		return shadowOf(nm).size() == 1;
	}

	@Test
	public void aChatMutedFromItsInfoRaisesNoNotificationTillItIsUnmuted() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		XMPPConnection wangwu = connectPeer("wangwu", "123456");
		SingleChatInfoActivity info = openChatInfo(LISI, "李四");
		assertFalse(doNotDisturb(info));
		info.findViewById(R.id.msgnotifyswichview).performClick();
		waitForMuted(LISI, true);
		// A freshly opened info screen must show the switch on, which means the setting outlasts
		// the screen that changed it.
		assertTrue(doNotDisturb(openChatInfo(LISI, "李四")));
		// the next login, on a phone that has no settings yet, brings them from the server
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("dontreceivenotify").commit();
		// The login screen is driven through its fields and button, so the app's own sign-in path
		// is what brings the setting back.
		LoginActivity login = startActivity(LoginActivity.class, new Intent(app, LoginActivity.class));
		((EditText) login.findViewById(R.id.etUserName)).setText("zhangsan");
		((EditText) login.findViewById(R.id.etPwd)).setText("123456");
		login.findViewById(R.id.btnSignIn).performClick();
		waitForMuted(LISI, true);
		info = openChatInfo(LISI, "李四");
		assertTrue(doNotDisturb(info));
		// Only lisi's chat is muted, so his message raises nothing while wangwu's raises one
		// notification.
		assertFalse(notifies(lisi, "开会了吗"));
		assertTrue(notifies(wangwu, "三点开会"));
		info.findViewById(R.id.msgnotifyswichview).performClick();
		waitForMuted(LISI, false);
		assertFalse(doNotDisturb(openChatInfo(LISI, "李四")));
		// After unmuting, lisi's messages notify again.
		assertTrue(notifies(lisi, "马上到"));
	}

	@Test
	public void aRecentChatRowIsPinnedUnpinnedAndDeleted() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// wangwu writes first and lisi second, so lisi's newer chat heads the list.
		receive(connectPeer("wangwu", "123456"), "早");
		receive(connectPeer("lisi", "123456"), "早上好");
		MessageActivity recent = startActivity(MessageActivity.class, new Intent(app, MessageActivity.class));
		final ListView list = (ListView) recent.findViewById(R.id.lv);
		assertEquals(Arrays.asList(LISI, WANGWU), recentIds(list).subList(0, 2));
		recentMenu(recent, list, WANGWU, 3);
		// After pinning, wangwu moves to the top and the manager records it. Unpinning puts him
		// back second, behind the newer lisi.
		waitFor("wangwu pinned on top", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recentIds(list).indexOf(WANGWU) == 0 && TopRecentChatManager.getInstance().isTop(WANGWU);
			}
		});
		recentMenu(recent, list, WANGWU, 4);
		waitFor("wangwu unpinned", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recentIds(list).indexOf(WANGWU) == 1 && !TopRecentChatManager.getInstance().isTop(WANGWU);
			}
		});
		recentMenu(recent, list, LISI, 1);
		// Delete is checked at once, without waiting.
		assertFalse(recentIds(list).contains(LISI));
	}

	private static List<String> recentIds(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to RecentChat, so the list must hold only recent-chat
			// rows.
			ids.add(((RecentChat) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/** Long-presses the chat's row and picks the context menu item (1 delete, 3 pin, 4 unpin). */
	private static void recentMenu(MessageActivity recent, ListView list, String id, int item) {
		// The long click sets the position that onContextItemSelected acts on. indexOf gives -1
		// for an id that is not listed.
		int pos = recentIds(list).indexOf(id);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		recent.onContextItemSelected(new RoboMenuItem(item));
	}

	@Test
	public void aGroupIsRenamedGainsAndLosesAMemberGetsAManagerAndIsQuit() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// wangwu writes first so he appears among the add-member picker's candidates.
		receive(connectPeer("wangwu", "123456"), "拉我进群");
		String gid = createGroup("临时小组");
		GroupChatActivity chat = openGroupChat(gid, "临时小组");
		groupMenu(chat, R.id.grp_info);
		final GroupChatInfoActivity info = next(GroupChatInfoActivity.class);
		// The group-name row becomes visible only once the screen knows zhangsan manages the
		// group, and the edits below depend on it.
		waitFor("the manager's settings", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return info.findViewById(R.id.ll_group_name).getVisibility() == View.VISIBLE;
			}
		});
		// renamed
		info.findViewById(R.id.ll_group_name).performClick();
		GroupNameChangeActivity rename = next(GroupNameChangeActivity.class);
		((EditText) rename.findViewById(R.id.et)).setText("发布小组");
		clickTitleRight(rename);
		waitFor("the new name", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "发布小组".contentEquals(((TextView) info.findViewById(R.id.tvName)).getText());
			}
		});
		// The rename also updates the static cache that maps group ids to names.
		assertEquals("发布小组", GCIMSystem.mMapCacheGroupId.get(gid));
		// wangwu added through the picker behind the members' grid
		GridView grid = (GridView) ((ViewGroup) info.findViewById(R.id.ll_member_photo)).getChildAt(0);
		// The last cell of the members' grid is the one that opens the add picker.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		RecentUserActivity picker = next(RecentUserActivity.class);
		ListView candidates = (ListView) picker.findViewById(R.id.lv);
		clickRow(candidates, rowShowing(candidates, R.id.tvName, "王五"));
		// The recorder is created before OK is pressed, so the IM_AddGroupMember event is caught.
		EventRecorder added = new EventRecorder(EventCode.IM_AddGroupMember);
		picker.findViewById(R.id.btnOK).performClick();
		await("the member added", added);
		// wangwu removed again, lisi made a manager
		info.findViewById(R.id.ll_member).performClick();
		GroupMemberActivity members = next(GroupMemberActivity.class);
		final ListView memberList = (ListView) members.findViewById(R.id.listdepartmember);
		waitFor("wangwu among the members", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return memberNames(memberList).contains("王五");
			}
		});
		// wangwu is removed with item 3, then lisi is made a manager with item 1. That leaves the
		// two original members, both starred.
		memberMenu(members, memberList, "王五", 3);
		memberMenu(members, memberList, "李四", 1);
		waitFor("the members changed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return memberNames(memberList).equals(Arrays.asList("张三*", "李四*"));
			}
		});
		// quit
		EventRecorder quit = new EventRecorder(EventCode.IM_ExitGroup);
		// The delete button quits the group after confirmation. On success the info screen
		// finishes and the group leaves the cache.
		info.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertTrue(await("the group quit", quit).isSuccess());
		assertTrue(info.isFinishing());
		assertFalse(GCIMSystem.mMapCacheGroupId.containsKey(gid));
	}

	@Test
	public void aManagerApprovesARequestToJoin() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		String gid = createGroup("审批小组");
		// The approval screen is opened directly, with the request's user, group and message id as
		// extras.
		Intent it = new Intent(app, CheckRequestGroupActivity.class);
		it.putExtra("userid", WANGWU);
		it.putExtra("username", "王五");
		it.putExtra("groupid", gid);
		it.putExtra("groupname", "审批小组");
		it.putExtra("msgid", "1");
		CheckRequestGroupActivity check = startActivity(CheckRequestGroupActivity.class, it);
		EventRecorder approved = new EventRecorder(EventCode.REQUEST_APPROVED);
		check.findViewById(R.id.btnAgree).performClick();
		await("the approval", approved);
		assertTrue(check.isFinishing());
		List<String> members = new ArrayList<String>();
		// IM_GetGroupMember returns the member list as its first return parameter. Their ids are
		// collected to check that wangwu joined.
		for (Object m : (List<?>) AndroidEventManager.getInstance().runEvent(EventCode.IM_GetGroupMember, gid)
				.getReturnParamAtIndex(0)) {
			members.add(((GroupMember) m).getId());
		}
		assertTrue(members.toString(), members.contains(WANGWU));
	}

	@Test
	public void aGroupFileIsListedAndDownloaded() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		byte[] data = "第三季度计划".getBytes("UTF-8");
		// The file is uploaded first so the server holds it before the group is told about it.
		upload("q3-plan.txt", data);
		// An offline_send group packet announces the file. filetag names the stored file, filesize
		// gives its byte count (18 here, six characters of three UTF-8 bytes each), and fileserver
		// gives the HTTP host and port to download from.
		Grp file = new Grp();
		file.mAttris.addAttribute("type", "offline_send");
		file.mAttris.addAttribute("guid", "g-mobile");
		file.mAttris.addAttribute("groupname", "移动开发组");
		file.mAttris.addAttribute("filename", "q3-plan.txt");
		file.mAttris.addAttribute("filetag", "q3-plan.txt");
		file.mAttris.addAttribute("filesize", String.valueOf(data.length));
		file.mAttris.addAttribute("fileserver", "127.0.0.1:" + sServer.getHttpPort());
		file.mAttris.addAttribute("tag", XMessage.buildMessageId());
		file.mAttris.addAttribute("datetime", GoComConnection.DF_MSGTIME.format(new Date()));
		lisi.sendPacket(file);
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		groupMenu(chat, R.id.grp_file);
		GroupFileListActivity files = next(GroupFileListActivity.class);
		final ListView list = (ListView) files.findViewById(R.id.lv_grpfile);
		waitFor("the file listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowShowing(list, R.id.tvName, "q3-plan.txt") >= 0;
			}
		});
		int row = rowShowing(list, R.id.tvName, "q3-plan.txt");
		GrpFile listed = (GrpFile) list.getAdapter().getItem(row);
		list.getAdapter().getView(row, null, list).findViewById(R.id.ll_download).performClick();
		// The save path comes from IMFilePathManager, built from the file name, group id, tag and
		// the listed file's message id.
		final File saved = new File(IMFilePathManager.getInstance().getGrpFileListPath("q3-plan.txt", "g-mobile",
				"q3-plan.txt", listed.getFileMsgId()));
		final int size = data.length;
		// The download counts as finished once the saved file's length reaches the data size. The
		// content is then compared as UTF-8 text.
		waitFor("the download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.length() == size;
			}
		});
		assertEquals("第三季度计划", new String(readAll(new java.io.FileInputStream(saved)), "UTF-8"));
	}

	/** Uploads a file to the server's group file store as a client does (multipart, upfile). */
	private static void upload(String name, byte[] data) throws Exception {
		// The multipart body is written by hand with boundary XYZ: a filename field, then the
		// upfile part carrying the raw bytes, closed by --XYZ--. Each part's headers end with a
		// blank CRLF line before the content.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + sServer.getHttpPort()
				+ "/grpupload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
		OutputStream out = c.getOutputStream();
		out.write(("--XYZ\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\n" + name
				+ "\r\n--XYZ\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(data);
		out.write("\r\n--XYZ--\r\n".getBytes("UTF-8"));
		out.close();
		// Reading the response code completes the request, and any status other than 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1. The > 0 test also stops on 0, which
		// read only returns for an empty buffer. The input is closed afterwards.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
