package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.activity.message_center.ContextMenuModel;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.activity.message_center.ReplyBoardActivity;
import com.garbenor.gocom.activity.message_center.HistoryChatRecordActivity;
import com.garbenor.gocom.activity.message_center.MessageLocationActivity;
import com.garbenor.gocom.improtocol.MessageLocationItem;
import com.garbenor.gocom.activity.message_center.CheckRequestGroupActivity;
import com.garbenor.gocom.activity.message_center.MessageActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.activity.message_center.GroupFileListActivity;
import com.garbenor.gocom.improtocol.GrpFile;
import com.garbenor.gocom.activity.message_center.GroupNameChangeActivity;
import com.garbenor.gocom.activity.message_center.GroupMemberActivity;
import com.garbenor.gocom.activity.message_center.SingleChatInfoActivity;
import com.garbenor.gocom.activity.message_center.GroupChatInfoActivity;
import com.garbenor.gocom.activity.message_center.SearchByDateActivity;
import com.garbenor.gocom.im.TopRecentChatManager;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.gocom.activity.message_center.EnhancedSearchActivity;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.activity.message_center.ImportMessageActivity;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.PlainDomStruct;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** The chat's long-press actions, forwarding, replies, pinned messages, search and chat info. */
public class ChatActionsTest extends AppTestBase {

	private static final String LISI = "lisi@" + DOMAIN;

	private SingleChatActivity openSingleChat(String id, String name) {
		Intent it = new Intent(app, SingleChatActivity.class);
		it.putExtra("id", id);
		it.putExtra("name", name);
		return startActivity(SingleChatActivity.class, it);
	}

	/** Types the text and presses send; waits until the server has acknowledged it. */
	private XMessage send(ChatActivity chat, final String text) throws Exception {
		((EditText) chat.findViewById(R.id.etTalk)).setText(text);
		chat.findViewById(R.id.btnSend).performClick();
		final XMessage[] found = new XMessage[1];
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		waitFor("the message sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = find(lv, text);
				return found[0] != null && found[0].isSendSuccess();
			}
		});
		return found[0];
	}

	private static XMessage find(ListView lv, String text) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof XMessage && text.equals(((XMessage) o).getContent())) {
				return (XMessage) o;
			}
		}
		return null;
	}

	/** Long-presses the message's bubble and picks the menu item of that title. */
	private void longPressAndChoose(ChatActivity chat, XMessage m, String title) {
		ListView lv = (ListView) chat.findViewById(R.id.lv);
		layOut(lv);
		View bubble = findTagged(lv, m);
		assertNotNull("the message's bubble", bubble);
		assertTrue(bubble.performLongClick());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.menu_gridview);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ContextMenuModel item = (ContextMenuModel) grid.getAdapter().getItem(i);
			titles.append(item.getTitleRes()).append(' ');
			if (title.equals(item.getTitleRes())) {
				grid.getAdapter().getView(i, null, grid).performClick();
				return;
			}
		}
		throw new AssertionError("no " + title + " in the menu: " + titles);
	}

	private static void layOut(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static View findTagged(View v, XMessage m) {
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

	@Test
	public void aRevokedMessageLeavesBothSides() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		XMessage m = send(chat, "撤回我");
		final EventRecorder revoked = new EventRecorder(EventCode.P2P_MESSAGE_REVOKE);
		longPressAndChoose(chat, m, "撤回");
		waitFor("the revoke", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return revoked.last() != null;
			}
		});
		idle();
		ListView lv = (ListView) chat.findViewById(R.id.lv);
		assertNull(find(lv, "撤回我"));
		Msg arrived = (Msg) inbox.nextResult(5000);
		assertEquals("撤回我", arrived.getMsgContents().get(0).content);
		Msg push = (Msg) inbox.nextResult(5000);
		assertNotNull(push);
		System.out.println("PUSH " + push.toXML());
	}

	@SuppressWarnings("unchecked")
	private <T extends android.app.Activity> T next(Class<T> c) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("a started " + c.getSimpleName(), intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return startActivity(c, intent);
	}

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

	@Test
	public void aRevokeFromTheOtherSideDropsTheMessage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		lisi.sendPacket(textMessage("zhangsan", "马上撤回"));
		waitFor("the message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(lv, "马上撤回") != null;
			}
		});
		XMessage m = find(lv, "马上撤回");
		Msg revoke = new Msg();
		revoke.mAttris.addAttribute("type", "p2p:revoke");
		revoke.mAttris.addAttribute("msgtype", "revoke");
		revoke.mAttris.addAttribute("target", m.getMsgIdOfServer());
		revoke.mAttris.addAttribute("from", LISI);
		revoke.mAttris.addAttribute("fromname", "李四");
		revoke.mAttris.addAttribute("to", "zhangsan@" + DOMAIN);
		revoke.mAttris.addAttribute("tag", "t1");
		lisi.sendPacket(revoke);
		waitFor("the revoke", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(lv, "马上撤回") == null;
			}
		});
		assertNotNull(find(lv, "李四撤回了一条消息"));
	}

	@Test
	public void aMessageIsForwardedToAnotherChat() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection wangwu = connectPeer("wangwu", "123456");
		PacketCollector inbox = wangwu.createPacketCollector(new PacketTypeFilter(Msg.class));
		wangwu.sendPacket(textMessage("zhangsan", "在吗"));
		waitFor("wangwu's chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return com.garbenor.gocom.im.RecentChatManager.getInstance().getRecentChat("wangwu@" + DOMAIN) != null;
			}
		});
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		XMessage m = send(chat, "请转给王五");
		longPressAndChoose(chat, m, "转发");
		RecentUserActivity picker = next(RecentUserActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.lv);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.tvName);
			if (name != null && "王五".contentEquals(name.getText())) {
				list.performItemClick(v, i, i);
				row = i;
				break;
			}
		}
		assertTrue("王五 among the recent chats", row >= 0);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		final Intent[] started = new Intent[1];
		waitFor("the forwarding chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals("wangwu@" + DOMAIN, started[0].getStringExtra("id"));
		startActivity(SingleChatActivity.class, started[0]);
		Msg arrived = null;
		for (int i = 0; i < 100 && arrived == null; i++) {
			idle();
			Msg x = (Msg) inbox.nextResult(50);
			if (x != null && "p2p".equals(x.mAttris.getAttributeValue("type"))) {
				arrived = x;
			}
		}
		assertNotNull(arrived);
		assertEquals("请转给王五", arrived.getMsgContents().get(0).content);
	}

	/** A group text message as the app builds it. */
	private static Grp groupMessage(String guid, String groupName, String text) {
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

	private XMessage waitForMessage(ChatActivity chat, final String text) throws Exception {
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(lv, text) != null;
			}
		});
		return find(lv, text);
	}

	@Test
	public void aReplyCarriesItsQuoteAndIsListedUnderTheMessage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Grp.class));
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		lisi.sendPacket(groupMessage("g-mobile", "移动开发组", "明天发版吗"));
		XMessage original = waitForMessage(chat, "明天发版吗");
		longPressAndChoose(chat, original, "回复");
		((EditText) chat.findViewById(R.id.etTalk)).setText("发");
		chat.findViewById(R.id.btnSend).performClick();
		Grp reply = null;
		for (int i = 0; i < 100 && reply == null; i++) {
			idle();
			Grp x = (Grp) inbox.nextResult(50);
			if (x != null && "msg".equals(x.mAttris.getAttributeValue("type"))) {
				reply = x;
			}
		}
		assertNotNull(reply);
		assertTrue(reply.toXML(), reply.toXML().contains("<reply"));
		ListView lv = (ListView) chat.findViewById(R.id.lv);
		XMessage sent = null;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof XMessage && ((XMessage) o).isFromSelf() && ((XMessage) o).getContent().contains("明天发版吗")) {
				sent = (XMessage) o;
			}
		}
		assertNotNull("the reply in the chat", sent);
		layOut(lv);
		View row = findTagged(lv, sent);
		while (row.getId() != R.id.msg_common) {
			row = (View) row.getParent();
		}
		((View) row.getParent()).findViewById(R.id.replay_rl).performClick();
		final ReplyBoardActivity board = next(ReplyBoardActivity.class);
		final ListView replies = (ListView) board.findViewById(R.id.reply_listview);
		waitFor("the replies", new Callable<Boolean>() {
			@Override
			public Boolean call() {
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
		assertEquals(Arrays.asList("张三:发"), listed);
	}

	/** The texts of the rows of a list, read through a view id of its rows. */
	private static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) v.findViewById(textId);
			if (t != null) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void aPinnedGroupMessageIsListedOpenedAndUnpinned() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		XMessage m = send(chat, "周五前提交代码");
		final EventRecorder pinned = new EventRecorder(EventCode.ADD_TOP_MESSAGE);
		longPressAndChoose(chat, m, "群头条");
		waitFor("the pin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pinned.last() != null;
			}
		});
		assertEquals("ok", pinned.last().getReturnParamAtIndex(0));
		chat.findViewById(R.id.import_msg_icon).performClick();
		final ImportMessageActivity headlines = next(ImportMessageActivity.class);
		final ListView list = (ListView) headlines.findViewById(R.id.import_msg_listview);
		waitFor("the headlines", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowTexts(list, R.id.msg_contant).contains("周五前提交代码");
			}
		});
		int row = rowTexts(list, R.id.msg_contant).indexOf("周五前提交代码") + list.getHeaderViewsCount();
		View rowView = list.getAdapter().getView(row, null, list);
		rowView.findViewById(R.id.msg_location).performClick();
		Intent jump = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), jump.getComponent().getClassName());
		assertEquals(m.getId(), jump.getStringExtra("msgId"));
		layOut(list);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, row);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().performClick();
		waitFor("the unpin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !rowTexts(list, R.id.msg_contant).contains("周五前提交代码");
			}
		});
	}

	/** Has the peer send the text to zhangsan and waits until the app has stored it. */
	private void receive(XMPPConnection peer, String text) throws Exception {
		final EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		peer.sendPacket(textMessage("zhangsan", text));
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received.last() != null;
			}
		});
		idle();
	}

	@Test
	public void searchFindsAContactAGroupAndAMessageAndOpensTheChatThere() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		receive(lisi, "李四的周报已发");
		EnhancedSearchActivity search = startActivity(EnhancedSearchActivity.class, new Intent(app, EnhancedSearchActivity.class));
		EditText field = (EditText) search.findViewById(R.id.etSearch);
		field.setText("李四");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		final ListView results = (ListView) search.findViewById(R.id.lv);
		final List<Object> hits = new ArrayList<Object>();
		waitFor("the results", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				hits.clear();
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
		int at = hits.indexOf(history);
		results.performItemClick(results.getAdapter().getView(at, null, results), at, at);
		Intent open = shadowOf(search).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(history.getSearchMsgId(), open.getStringExtra("msgId"));
		ChatActivity chat = startActivity(SingleChatActivity.class, open);
		assertEquals(history.getSearchMsgId(), find((ListView) chat.findViewById(R.id.lv), "李四的周报已发").getId());
	}

	/** Presses the screen's right title button. */
	private static void clickTitleRight(android.app.Activity activity) {
		ViewGroup title = (ViewGroup) activity.findViewById(R.id.viewTitleContainer);
		for (int i = title.getChildCount() - 1; i >= 0; i--) {
			View v = title.getChildAt(i);
			if (v.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams
					&& ((android.widget.RelativeLayout.LayoutParams) v.getLayoutParams()).getRules()[android.widget.RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no right title button");
	}

	/** Picks an item of the group chat's title menu. */
	private void groupMenu(GroupChatActivity chat, int itemId) {
		clickTitleRight(chat);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(itemId).performClick();
	}

	@Test
	public void chatInfoPinsTheChatAndClearsTheHistory() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		receive(lisi, "记得带电脑");
		final SingleChatActivity chat = openSingleChat(LISI, "李四");
		waitForMessage(chat, "记得带电脑");
		clickTitleRight(chat);
		SingleChatInfoActivity info = next(SingleChatInfoActivity.class);
		info.findViewById(R.id.topchatswichview).performClick();
		waitFor("the pin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TopRecentChatManager.getInstance().isTop(LISI);
			}
		});
		info.findViewById(R.id.viewChatRecord).performClick();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the history cleared", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find((ListView) chat.findViewById(R.id.lv), "记得带电脑") == null;
			}
		});
		assertEquals(0, storedMessageCount(LISI));
		info.findViewById(R.id.topchatswichview).performClick();
		waitFor("the unpin", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !TopRecentChatManager.getInstance().isTop(LISI);
			}
		});
	}

	private int storedMessageCount(String peer) {
		DBReadMessageCountParam param = new DBReadMessageCountParam(XMessage.FROMTYPE_SINGLE, peer, null);
		com.garbenor.core.AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadMessageCount, param);
		return param.mReturnCount;
	}

	@Test
	public void searchByDateOpensTheChatAtThatDay() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		XMessage m = send(chat, "今天的第一条");
		groupMenu(chat, R.id.grp_info);
		GroupChatInfoActivity info = next(GroupChatInfoActivity.class);
		info.findViewById(R.id.search_bydate).performClick();
		SearchByDateActivity calendar = next(SearchByDateActivity.class);
		ListView months = (ListView) calendar.findViewById(R.id.lv_calendar);
		View month = months.getAdapter().getView(months.getAdapter().getCount() - 1, null, months);
		GridView days = (GridView) month.findViewById(R.id.gridview);
		int today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			if (Integer.valueOf(today).equals(days.getAdapter().getItem(i))) {
				days.performItemClick(days.getAdapter().getView(i, null, days), i, i);
			}
		}
		Intent open = shadowOf(calendar).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("g-mobile", open.getStringExtra("id"));
		assertEquals(m.getId(), open.getStringExtra("msgId"));
	}

	/** A new group of zhangsan (its creator and manager) and lisi, as the pickers create one. */
	private String createGroup(String name) throws Exception {
		List<String> ids = new ArrayList<String>(Arrays.asList("zhangsan@" + DOMAIN, LISI));
		java.util.HashMap<String, String> names = new java.util.HashMap<String, String>();
		names.put("zhangsan@" + DOMAIN, "张三");
		names.put(LISI, "李四");
		com.garbenor.core.Event e = com.garbenor.core.AndroidEventManager.getInstance()
				.runEvent(EventCode.IM_CreateGroup, name, ids, names);
		assertTrue(e.isSuccess());
		return (String) e.getReturnParamAtIndex(0);
	}

	private static List<String> memberNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((User) list.getAdapter().getItem(i)).getName() + (((User) list.getAdapter().getItem(i)).isManager() ? "*" : ""));
		}
		return names;
	}

	/** Long-presses a member and picks the context menu item (1 manager, 3 remove). */
	private void memberMenu(GroupMemberActivity members, final ListView list, final String name, int item) throws Exception {
		final EventRecorder done = new EventRecorder(EventCode.IM_SetGrpManager, EventCode.IM_DeleteGroupMember);
		int pos = memberNames(list).indexOf(name);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		members.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
		waitFor(name, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.last() != null;
			}
		});
		assertTrue(done.last().isSuccess());
	}

	@Test
	public void aGroupIsRenamedGainsAndLosesAMemberGetsAManagerAndIsQuit() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		receive(connectPeer("wangwu", "123456"), "拉我进群");
		final String gid = createGroup("临时小组");
		GroupChatActivity chat = openGroupChat(gid, "临时小组");
		groupMenu(chat, R.id.grp_info);
		final GroupChatInfoActivity info = next(GroupChatInfoActivity.class);
		waitFor("the group's settings", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return info.findViewById(R.id.ll_group_name).getVisibility() == View.VISIBLE;
			}
		});
		// rename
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
		assertEquals("发布小组", com.garbenor.gocom.im.GCIMSystem.mMapCacheGroupId.get(gid));
		// add wangwu through the picker of the members' grid
		final GridView grid = (GridView) ((ViewGroup) info.findViewById(R.id.ll_member_photo)).getChildAt(0);
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
		RecentUserActivity picker = next(RecentUserActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if ("王五".contentEquals(((TextView) v.findViewById(R.id.tvName)).getText())) {
				list.performItemClick(v, i, i);
			}
		}
		final EventRecorder added = new EventRecorder(EventCode.IM_AddGroupMember);
		picker.findViewById(R.id.btnOK).performClick();
		waitFor("the member added", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return added.last() != null;
			}
		});
		// the members: wangwu is removed again, lisi is made a manager
		info.findViewById(R.id.ll_member).performClick();
		final GroupMemberActivity members = next(GroupMemberActivity.class);
		final ListView memberList = (ListView) members.findViewById(R.id.listdepartmember);
		waitFor("wangwu among the members", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return memberNames(memberList).contains("王五");
			}
		});
		memberMenu(members, memberList, "王五", 3); // remove
		memberMenu(members, memberList, "李四", 1); // set as manager
		waitFor("the members changed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return memberNames(memberList).equals(Arrays.asList("张三*", "李四*"));
			}
		});
		// quit
		final EventRecorder quit = new EventRecorder(EventCode.IM_ExitGroup);
		info.findViewById(R.id.btnDelete).performClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the group quit", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return quit.last() != null;
			}
		});
		assertTrue(quit.last().isSuccess());
		assertTrue(info.isFinishing());
		assertTrue(!com.garbenor.gocom.im.GCIMSystem.mMapCacheGroupId.containsKey(gid));
	}

	/** Uploads a file to the server's group file store as a client does (multipart, upfile). */
	private static void upload(String name, byte[] data) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + sServer.getHttpPort() + "/grpupload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
		java.io.OutputStream out = c.getOutputStream();
		out.write(("--XYZ\r\nContent-Disposition: form-data; name=\"filename\"\r\n\r\n" + name
				+ "\r\n--XYZ\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(data);
		out.write("\r\n--XYZ--\r\n".getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void aGroupFileIsListedAndDownloaded() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		byte[] data = "第三季度计划".getBytes("UTF-8");
		upload("q3-plan.txt", data);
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
		final GrpFile[] listed = new GrpFile[1];
		waitFor("the file listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object o = list.getAdapter().getItem(i);
					if (o instanceof GrpFile && "q3-plan.txt".equals(((GrpFile) o).getFileName())) {
						listed[0] = (GrpFile) o;
						return true;
					}
				}
				return false;
			}
		});
		int row = 0;
		while (list.getAdapter().getItem(row) != listed[0]) {
			row++;
		}
		list.getAdapter().getView(row, null, list).findViewById(R.id.ll_download).performClick();
		final java.io.File saved = new java.io.File(com.garbenor.im.IMFilePathManager.getInstance()
				.getGrpFileListPath("q3-plan.txt", "g-mobile", "q3-plan.txt", listed[0].getFileMsgId()));
		waitFor("the download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.length() == 18;
			}
		});
		assertEquals("第三季度计划", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	private static List<String> recentIds(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((RecentChat) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/** Long-presses the row of the chat and picks the context menu item (1 delete, 3 pin, 4 unpin). */
	private static void recentMenu(MessageActivity recent, ListView list, String id, int item) {
		int pos = recentIds(list).indexOf(id);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		recent.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
	}

	@Test
	public void aRecentChatRowIsPinnedUnpinnedAndDeleted() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final String wangwu = "wangwu@" + DOMAIN;
		receive(connectPeer("wangwu", "123456"), "早");
		receive(connectPeer("lisi", "123456"), "早上好");
		MessageActivity recent = startActivity(MessageActivity.class, new Intent(app, MessageActivity.class));
		final ListView list = (ListView) recent.findViewById(R.id.lv);
		assertEquals(Arrays.asList(LISI, wangwu), recentIds(list).subList(0, 2));
		recentMenu(recent, list, wangwu, 3);
		waitFor("wangwu pinned on top", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recentIds(list).indexOf(wangwu) == 0 && TopRecentChatManager.getInstance().isTop(wangwu);
			}
		});
		recentMenu(recent, list, wangwu, 4);
		waitFor("wangwu unpinned", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recentIds(list).indexOf(wangwu) == 1 && !TopRecentChatManager.getInstance().isTop(wangwu);
			}
		});
		recentMenu(recent, list, LISI, 1);
		waitFor("lisi's row deleted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !recentIds(list).contains(LISI);
			}
		});
	}

	@Test
	public void aManagerApprovesARequestToJoin() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		String gid = createGroup("审批小组");
		Intent it = new Intent(app, CheckRequestGroupActivity.class);
		it.putExtra("userid", "wangwu@" + DOMAIN);
		it.putExtra("username", "王五");
		it.putExtra("groupid", gid);
		it.putExtra("groupname", "审批小组");
		it.putExtra("msgid", "1");
		final CheckRequestGroupActivity check = startActivity(CheckRequestGroupActivity.class, it);
		final EventRecorder approved = new EventRecorder(EventCode.REQUEST_APPROVED);
		check.findViewById(R.id.btnAgree).performClick();
		waitFor("the approval", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return approved.last() != null;
			}
		});
		assertTrue(check.isFinishing());
		List<String> members = new ArrayList<String>();
		for (Object m : (List<?>) com.garbenor.core.AndroidEventManager.getInstance()
				.runEvent(EventCode.IM_GetGroupMember, gid).getReturnParamAtIndex(0)) {
			members.add(((com.garbenor.gocom.improtocol.GroupMember) m).getId());
		}
		assertTrue(members.toString(), members.contains("wangwu@" + DOMAIN));
	}

	@Test
	public void aMembersMessagesAreListedFromTheAvatarAndOpenTheChatThere() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组");
		String mention = "发版了!今晚八点!*~*!zhangsan@" + DOMAIN;
		lisi.sendPacket(groupMessage("g-mobile", "移动开发组", mention));
		XMessage m = waitForMessage(chat, mention);
		ListView lv = (ListView) chat.findViewById(R.id.lv);
		layOut(lv);
		View row = findTagged(lv, m);
		while (row.getId() != R.id.msg_common) {
			row = (View) row.getParent();
		}
		assertTrue(row.findViewById(R.id.ivAvatar).performLongClick());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.window_justhim).performClick();
		MessageLocationActivity messages = next(MessageLocationActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.lv_msg);
		int at = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MessageLocationItem && m.getId().equals(((MessageLocationItem) o).getMessageId())) {
				assertEquals("发版了!今晚八点", ((MessageLocationItem) o).getContent());
				at = i;
			}
		}
		assertTrue("lisi's message listed", at >= 0);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		Intent open = shadowOf(messages).getNextStartedActivity();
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
		String url = shadowOf((android.webkit.WebView) history.findViewById(R.id.webView)).getLastLoadedUrl();
		java.io.InputStream in = new java.net.URL(url).openStream();
		String page = new String(readAll(in), "UTF-8");
		assertTrue(page, page.contains("服务器上的记录"));
	}

	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void theMenuCopiesTheTextWithoutItsMentionsAndDeletesTheMessage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		SingleChatActivity chat = openSingleChat(LISI, "李四");
		String mention = "会议室改到三楼!*~*!zhangsan@" + DOMAIN;
		lisi.sendPacket(textMessage("zhangsan", mention));
		XMessage m = waitForMessage(chat, mention);
		longPressAndChoose(chat, m, "复制");
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("会议室改到三楼", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		longPressAndChoose(chat, m, "删除");
		idle();
		assertNull(find((ListView) chat.findViewById(R.id.lv), mention));
		assertEquals(0, storedMessageCount(LISI));
	}
}
