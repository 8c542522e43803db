/*
 * Checks the IM service end to end. Each test logs in through the app's login event and drives the
 * service by pushing event codes to AndroidEventManager. It then checks three things: the events
 * the service raises back, what a second Smack client connected directly as another user received,
 * and what the per-user database and RecentChatManager stored. EventRecorder objects collect the
 * raised events, and waitFor is handed a condition to wait on before the assertions run.
 */
package com.garbenor.gocom.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.im.XMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;

import java.util.concurrent.Callable;

/** The IM service against the stand-in server: log in, receive, send, offline delivery, vCards. */
public class IMServiceTest extends AppTestBase {

	/**
	 * Runs DB_ReadMessageCount synchronously through runEvent, so the runner has written the count
	 * into mReturnCount by the time it is read on the next line; the name argument is left null
	 * here.
	 */
	private int storedMessageCount(String peer) {
		DBReadMessageCountParam param = new DBReadMessageCountParam(XMessage.FROMTYPE_SINGLE, peer, null);
		AndroidEventManager.getInstance().runEvent(EventCode.DB_ReadMessageCount, param);
		return param.mReturnCount;
	}

	@Test
	public void loginThroughTheLoginEventSucceeds() throws Exception {
		Event event = login("zhangsan", "123456");
		assertTrue(event.isSuccess());
		assertTrue(GCApplication.isIMConnectionSuccess());
		assertEquals("zhangsan@" + DOMAIN, GCApplication.getLocalUser());
	}

	@Test
	public void aWrongPasswordGivesTheServersReason() throws Exception {
		Event event = login("zhangsan", "wrong");
		assertFalse(event.isSuccess());
		// The failure text is expected to be the server's own reason, passed through unchanged.
		assertEquals("password error", event.getFailMessage());
		assertFalse(GCApplication.isIMConnectionSuccess());
	}

	@Test
	public void aMessageFromAnotherUserIsAnnouncedStoredAndCountedUnread() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// The recorder exists before lisi sends, so the IM_ReceiveMessage event that the send
		// causes is among those it sees.
		final EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		XMPPConnection lisi = connectPeer("lisi", "123456");
		lisi.sendPacket(textMessage("zhangsan", "你好"));
		waitFor("IM_ReceiveMessage", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received.last() != null;
			}
		});
		// Parameter 0 of IM_ReceiveMessage holds the received XMessage.
		XMessage xm = (XMessage) received.last().getParamAtIndex(0);
		String peer = "lisi@" + DOMAIN;
		assertEquals(peer, xm.getUserId());
		assertEquals("你好", xm.getContent());
		assertFalse(xm.isFromSelf());
		// A count of 1 shows the incoming message was stored exactly once under the sender's full
		// address.
		assertEquals(1, storedMessageCount(peer));
		assertEquals("你好", RecentChatManager.getInstance().getRecentChat(peer).getContent());
		assertEquals(1, RecentChatManager.getInstance().getRecentChat(peer).getUnreadMessageCount());
	}

	@Test
	public void aSentMessageReachesTheOtherUserAndIsAcknowledged() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		// The collector on lisi's connection is created before zhangsan sends, so the arriving Msg
		// is queued for nextResult instead of being missed.
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));
		final EventRecorder sent = new EventRecorder(EventCode.IM_SendMessageSuccess);
		GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
		m.setFromType(XMessage.FROMTYPE_SINGLE);
		m.setUserId("lisi@" + DOMAIN);
		m.setUserName("李四");
		m.setContent("下午开会");
		m.setSendTime(System.currentTimeMillis());
		// Completion is awaited through IM_SendMessageSuccess rather than checked right after
		// pushEvent.
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, m);
		waitFor("IM_SendMessageSuccess", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent.last() != null;
			}
		});
		assertTrue(((XMessage) sent.last().getParamAtIndex(0)).isSendSuccess());
		// nextResult returns null if nothing arrives within 5000 ms, which the next assertion
		// turns into a failure.
		Msg arrived = (Msg) inbox.nextResult(5000);
		assertNotNull(arrived);
		// The server stamps the sender's full address in the from attribute.
		assertEquals("zhangsan@" + DOMAIN, arrived.mAttris.getAttributeValue("from"));
		assertEquals("下午开会", arrived.getMsgContents().get(0).content);
	}

	@Test
	public void aMessageTheServerRefusesIsMarkedFailedAndNotSentAgain() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// This recorder watches IM_SendMessage itself, so any resend of the refused message would
		// show up as a second recorded event.
		final EventRecorder sends = new EventRecorder(EventCode.IM_SendMessage);
		GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
		m.setFromType(XMessage.FROMTYPE_SINGLE);
		m.setUserId("nobody@" + DOMAIN);
		m.setContent("在吗");
		m.setSendTime(System.currentTimeMillis());
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_SendMessage, m);
		waitFor("IM_SendMessage", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sends.last() != null;
			}
		});
		// The pause and idle give a resend time to happen before the events are counted; exactly
		// one send is expected.
		Thread.sleep(1500);
		idle();
		assertEquals(1, sends.events.size());
		// isSended true with isSendSuccess false means the send was attempted and marked failed.
		assertTrue(m.isSended());
		assertFalse(m.isSendSuccess());
	}

	@Test
	public void aMessageSentWhileOfflineArrivesAtTheNextLogin() throws Exception {
		// zhaoliu is not logged in yet, so the server has to hold wangwu's message for later
		// delivery.
		XMPPConnection wangwu = connectPeer("wangwu", "123456");
		wangwu.sendPacket(textMessage("zhaoliu", "离线消息"));
		// A short pause lets the server take the message before zhaoliu logs in.
		Thread.sleep(300);
		// Recording starts before the login, because the held message can be delivered while the
		// login is still completing.
		final EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		assertTrue(login("zhaoliu", "123456").isSuccess());
		waitFor("the offline message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received.last() != null;
			}
		});
		assertEquals("离线消息", ((XMessage) received.last().getParamAtIndex(0)).getContent());
	}

	@Test
	public void aSavedVCardComesBackFromTheServer() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// One recorder serves both the load and the save; it is cleared between steps so that
		// last() always refers to the current step.
		final EventRecorder loaded = new EventRecorder(EventCode.IM_LoadVCard, EventCode.IM_SaveVCard);
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
		waitFor("IM_LoadVCard", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded.last() != null;
			}
		});
		// The loaded vCard comes back as return parameter 0 of IM_LoadVCard; only its mobile
		// number is changed before saving.
		GoComVCard vcard = (GoComVCard) loaded.last().getReturnParamAtIndex(0);
		vcard.mMobile = "13900001111";
		// Without this clear, the wait for IM_SaveVCard would be satisfied at once by the load
		// event already recorded.
		loaded.events.clear();
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_SaveVCard, vcard);
		waitFor("IM_SaveVCard", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded.last() != null;
			}
		});
		assertTrue(loaded.last().isSuccess());
		loaded.events.clear();
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, GCApplication.getLocalUser());
		waitFor("IM_LoadVCard again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded.last() != null;
			}
		});
		// Reloading from the server must show the saved number, proving it round-tripped.
		assertEquals("13900001111", ((GoComVCard) loaded.last().getReturnParamAtIndex(0)).mMobile);
	}
}
