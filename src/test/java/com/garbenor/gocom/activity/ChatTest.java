package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.im.XMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;

import java.util.concurrent.Callable;

/** The chat screens against the stand-in server: sending and receiving each kind of message. */
public class ChatTest extends AppTestBase {

	private static final String LISI = "lisi@" + DOMAIN;

	private SingleChatActivity openSingleChat(String id, String name) {
		Intent intent = new Intent(app, SingleChatActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		return startActivity(SingleChatActivity.class, intent);
	}

	@Test
	public void aTextSentFromTheChatReachesTheOtherUserAndShowsSent() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));
		final SingleChatActivity chat = openSingleChat(LISI, "李四");
		((EditText) chat.findViewById(R.id.etTalk)).setText("下午开会");
		chat.findViewById(R.id.btnSend).performClick();
		Msg arrived = (Msg) inbox.nextResult(5000);
		assertNotNull(arrived);
		assertEquals("下午开会", arrived.getMsgContents().get(0).content);
		waitFor("the bubble shows sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMessage last = lastMessage(chat);
				return last != null && last.isSendSuccess();
			}
		});
	}

	private static XMessage lastMessage(ChatActivity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.lv)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getCount() == 0 ? null : (XMessage) adapter.getItem(adapter.getCount() - 1);
	}
}
