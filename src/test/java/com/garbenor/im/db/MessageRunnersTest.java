/*
 * Checks the per-user message database through the runners IMDatabaseManager registers, with every
 * step run synchronously by runEvent. Messages are saved, overwritten, read in a page, counted,
 * checked for existence and deleted, and a recent chat is saved and read back. Each test opens
 * zhangsan's database first under Robolectric.
 */
package com.garbenor.im.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.parampool.DBReadMessageCountParam;
import com.garbenor.gocom.parampool.DBReadMessageParam;
import com.garbenor.im.IMDatabaseManager;
import com.garbenor.im.XMessage;
import com.garbenor.recentchatprovider.ActivityType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The per-user database through the runners IMDatabaseManager registers. */
@RunWith(RobolectricTestRunner.class)
public class MessageRunnersTest {

	private static final String PEER = "lisi@garbenor.com";

	private final AndroidEventManager mEm = AndroidEventManager.getInstance();

	@Before
	public void openDatabase() {
		IMDatabaseManager.getInstance().initial(RuntimeEnvironment.getApplication(), "zhangsan@garbenor.com", 6);
	}

	private GCMessage text(String id, String content, long time) {
		GCMessage m = new GCMessage(id, XMessage.TYPE_TEXT);
		m.setFromType(XMessage.FROMTYPE_SINGLE);
		m.setUserId(PEER);
		m.setUserName("李四");
		m.setContent(content);
		m.setSendTime(time);
		return m;
	}

	private int count() {
		// Counts lisi's single-chat messages through the same event the service uses; the runner
		// writes the result into mReturnCount.
		DBReadMessageCountParam param = new DBReadMessageCountParam(XMessage.FROMTYPE_SINGLE, PEER, "李四");
		mEm.runEvent(EventCode.DB_ReadMessageCount, param);
		return param.mReturnCount;
	}

	@Test
	public void aMessageIsSavedReadCountedAndDeleted() {
		assertTrue(GCApplication.getInstance() != null);
		mEm.runEvent(EventCode.DB_SaveMessage, text("m1", "first", 1000));
		mEm.runEvent(EventCode.DB_SaveMessage, text("m2", "second", 2000));
		GCMessage changed = text("m1", "first, edited", 1000);
		// Saving m1 again with new content replaces the stored row, so the count below is 2, not
		// 3.
		mEm.runEvent(EventCode.DB_SaveMessage, changed);
		assertEquals(2, count());

		DBReadMessageParam param = new DBReadMessageParam(PEER, XMessage.FROMTYPE_SINGLE);
		param.mReadPosition = 1;
		param.mReadCount = 10;
		param.mMessages = new ArrayList<XMessage>();
		// Both messages come back in send order, m1 (1000) before m2 (2000), and m1 carries its
		// edited content.
		mEm.runEvent(EventCode.DB_ReadMessage, param, true);
		assertEquals(2, param.mMessages.size());
		assertEquals("first, edited", param.mMessages.get(0).getContent());
		assertEquals("second", param.mMessages.get(1).getContent());
		assertEquals(PEER, param.mMessages.get(1).getUserId());

		// Only the id of the probe message matters here: an empty content and zero time still find
		// the stored m2.
		assertTrue(mEm.runEvent(EventCode.CHECK_MAG_IS_EXIST, text("m2", "", 0)).isSuccess());
		// Deletion is addressed by peer and message id; afterwards the count drops to 1 and the
		// existence check fails.
		mEm.runEvent(EventCode.DB_DeleteMessage, PEER, "m2");
		assertEquals(1, count());
		assertTrue(!mEm.runEvent(EventCode.CHECK_MAG_IS_EXIST, text("m2", "", 0)).isSuccess());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRecentChatIsSavedAndReadBack() {
		RecentChat rc = new RecentChat(PEER);
		rc.setName("李四");
		rc.setContent("hello");
		rc.setTime(3000);
		rc.setUnreadMessageCount(2);
		rc.setActivityType(ActivityType.SingleChat);
		mEm.runEvent(EventCode.DB_SaveRecentChat, rc);

		// The saved recent chats come back as return parameter 0 of DB_ReadRecentChat.
		List<RecentChat> chats = (List<RecentChat>) mEm.runEvent(EventCode.DB_ReadRecentChat).getReturnParamAtIndex(0);
		assertEquals(1, chats.size());
		RecentChat read = chats.get(0);
		assertNotNull(read);
		assertEquals("hello", read.getContent());
		assertEquals(2, read.getUnreadMessageCount());
		assertEquals(ActivityType.SingleChat, read.getActivityType());
	}
}
