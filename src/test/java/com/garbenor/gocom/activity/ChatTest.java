package com.garbenor.gocom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.AtMemberActivity;
import com.garbenor.gocom.activity.message_center.ContextMenuModel;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.MessageActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.BaseMsg;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.PlainDomStruct;
import com.garbenor.im.IMMessageAdapter;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageprocessor.PhotoInApplyUploadProcessor;
import com.garbenor.im.messageprocessor.PhotoMessageUploadProcessor;
import com.garbenor.im.messageprocessor.VoicePlayProcessor;
import com.google.common.io.ByteStreams;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The chat screens against the stand-in server: zhangsan uses the app, his colleagues use their
 * own connections. Each kind of message is sent from the screen, reaches the other side through
 * the server, and comes back to the app, whose files are downloaded from the server.
 */
public class ChatTest extends AppTestBase {

	private static final String ZHANGSAN = "zhangsan@" + DOMAIN;
	private static final String LISI = "lisi@" + DOMAIN;

	private SingleChatActivity openSingleChat() {
		return open(SingleChatActivity.class, LISI, "李四").get();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> c, String id, String name) {
		Intent intent = new Intent(app, c);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		return Robolectric.buildActivity(c, intent).setup();
	}

	private static IMMessageAdapter adapter(Activity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.lv)).getAdapter();
		return (IMMessageAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
	}

	private static XMessage last(Activity chat) {
		IMMessageAdapter adapter = adapter(chat);
		return adapter.getCount() == 0 ? null : (XMessage) adapter.getItem(adapter.getCount() - 1);
	}

	/** The row the chat's list draws for the message. */
	private static View row(Activity chat, XMessage m) {
		IMMessageAdapter adapter = adapter(chat);
		return adapter.getView(adapter.indexOf(m), null, (ListView) chat.findViewById(R.id.lv));
	}

	private <T> T next(PacketCollector inbox, Class<T> c) {
		Object packet = inbox.nextResult(8000);
		assertNotNull("nothing arrived", packet);
		return c.cast(packet);
	}

	private static GridView firstGrid(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			GridView grid = child instanceof GridView ? (GridView) child
					: child instanceof ViewGroup ? firstGrid((ViewGroup) child) : null;
			if (grid != null) {
				return grid;
			}
		}
		return null;
	}

	private PacketCollector inboxOf(XMPPConnection peer, Class<?> c) {
		return peer.createPacketCollector(new PacketTypeFilter(c));
	}

	private static byte[] download(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	private File write(String name, byte[] data) throws Exception {
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	private File picture(String name) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		File file = new File(app.getCacheDir(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** What lisi's phone sends when he passes the message he got back to zhangsan. */
	private static Msg passBack(Msg arrived) {
		Msg back = new Msg();
		for (String name : arrived.mAttris.getAttributeNames()) {
			if (!"id".equals(name) && !"from".equals(name) && !"fromname".equals(name)) {
				back.mAttris.addAttribute(name, arrived.mAttris.getAttributeValue(name));
			}
		}
		back.mAttris.addAttribute("to", ZHANGSAN);
		back.mAttris.addAttribute("toname", "张三");
		back.mAttris.addAttribute("tag", XMessage.buildMessageId());
		for (BaseMsg.BaseMsgContent c : arrived.getMsgContents()) {
			if ("image".equals(c.Type)) {
				back.addSubElement(PlainDomStruct.buildPhotoSubElement(c.url));
			} else if ("sound".equals(c.Type)) {
				back.addSubElement(PlainDomStruct.buildSoundSubElement(c.url, c.length, "amr"));
			} else if ("movie".equals(c.Type)) {
				back.addSubElement(PlainDomStruct.buildMovieSubElement(c.url.substring(0, c.url.lastIndexOf('.')),
						c.thumburl.substring(0, c.thumburl.lastIndexOf('.')), c.length, "mp4"));
			}
		}
		return back;
	}

	/** Waits for the chat to show a message from lisi of that type. */
	private XMessage waitForReceived(final Activity chat, final int type) throws Exception {
		waitFor("a received message of type " + type, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMessage m = last(chat);
				return m != null && !m.isFromSelf() && m.getType() == type;
			}
		});
		return last(chat);
	}

	private void waitForFile(final String path) throws Exception {
		waitFor(path, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(path).length() > 0;
			}
		});
	}

	private void waitForSent(final XMessage m) throws Exception {
		waitFor("the server's ack", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return m.isSendSuccess();
			}
		});
	}

	@Test
	public void aTextSentFromTheChatReachesTheOtherUserAndShowsSent() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		PacketCollector inbox = inboxOf(connectPeer("lisi", "123456"), Msg.class);
		SingleChatActivity chat = openSingleChat();
		EditText input = (EditText) chat.findViewById(R.id.etTalk);
		input.setText("下午开会");
		input.setSelection(input.length());
		chat.findViewById(R.id.btnExpression).performClick();
		GridView expressions = firstGrid((ViewGroup) chat.findViewById(R.id.vpExpression));
		expressions.performItemClick(expressions.getChildAt(0), 0, 0);
		chat.findViewById(R.id.btnSend).performClick();
		Msg arrived = next(inbox, Msg.class);
		assertEquals(ZHANGSAN, arrived.mAttris.getAttributeValue("from"));
		assertEquals("下午开会[微笑]", arrived.getMsgContents().get(0).content);
		XMessage m = last(chat);
		waitForSent(m);
		assertEquals("下午开会[微笑]", m.getContent());
		assertEquals(View.GONE, row(chat, m).findViewById(R.id.ivWarning).getVisibility());
		assertEquals("", ((EditText) chat.findViewById(R.id.etTalk)).getText().toString());
	}

	@Test
	public void aTextWithAMentionSentInTheGroupReachesEveryMember() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		PacketCollector lisi = inboxOf(connectPeer("lisi", "123456"), Grp.class);
		PacketCollector wangwu = inboxOf(connectPeer("wangwu", "123456"), Grp.class);
		GroupChatActivity chat = open(GroupChatActivity.class, "g-mobile", "移动开发组").get();
		EditText input = (EditText) chat.findViewById(R.id.etTalk);
		input.getText().insert(input.getSelectionStart(), "@");
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(AtMemberActivity.class.getName(), pick.getComponent().getClassName());
		HashMap<String, String> atMap = new HashMap<String, String>();
		atMap.put(LISI, "李四");
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("atMap", atMap));
		assertEquals("@李四 ", input.getText().toString());
		input.append("周会改到三点");
		chat.findViewById(R.id.btnSend).performClick();
		for (PacketCollector inbox : new PacketCollector[] { lisi, wangwu }) {
			Grp arrived = next(inbox, Grp.class);
			assertEquals("g-mobile", arrived.mAttris.getAttributeValue("guid"));
			assertEquals(ZHANGSAN, arrived.mAttris.getAttributeValue("from"));
			assertEquals("@李四 周会改到三点!*~*!" + LISI, arrived.getMsgContents().get(0).content);
		}
		waitForSent(last(chat));
	}

	@Test
	public void aMessageIsCopiedAndDeletedFromItsMenu() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		connectPeer("lisi", "123456").sendPacket(textMessage("zhangsan", "会议室A-301"));
		ActivityController<SingleChatActivity> controller = open(SingleChatActivity.class, LISI, "李四");
		XMessage m = waitForReceived(controller.get(), XMessage.TYPE_TEXT);
		menu(controller.get(), m, "复制");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("会议室A-301", clipboard.getText().toString());
		menu(controller.get(), m, "删除");
		assertTrue(messages(controller.get()).isEmpty());
		controller.pause().stop().destroy();
		idle();
		assertTrue(messages(openSingleChat()).isEmpty());
	}

	/** Long-presses the message's bubble and picks the item of the menu that pops up. */
	private void menu(Activity chat, XMessage m, String title) {
		row(chat, m).findViewById(R.id.textVoiceviewContent).performLongClick();
		GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((ContextMenuModel) grid.getAdapter().getItem(i)).getTitleRes())) {
				grid.getAdapter().getView(i, null, grid).performClick();
				return;
			}
		}
		throw new AssertionError("no " + title + " in the menu");
	}

	@Test
	public void aPhotoIsUploadedAndTheOneReceivedIsDownloaded() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = inboxOf(lisi, Msg.class);
		// both photo processors exist, as after a light app's picture: they push the same code
		PhotoMessageUploadProcessor.getInstance();
		PhotoInApplyUploadProcessor.getInstance();
		SingleChatActivity chat = openSingleChat();
		File photo = picture("photo.png");
		AndroidEventManager.getInstance().runEvent(EventCode.SEND_PHOTO, photo.getPath(), "photo.png",
				SingleChatActivity.class.getName());
		XMessage sent = last(chat);
		assertEquals(XMessage.TYPE_PHOTO, sent.getType());
		Msg arrived = next(inbox, Msg.class);
		BaseMsg.BaseMsgContent image = arrived.getMsgContents().get(0);
		assertEquals("image", image.Type);
		String server = "http://" + arrived.mAttris.getAttributeValue("fileserver") + "/";
		assertArrayEquals(read(sent.getPhotoFilePath()), download(server + "custompics/" + image.url));

		lisi.sendPacket(passBack(arrived));
		XMessage received = waitForReceived(chat, XMessage.TYPE_PHOTO);
		waitForFile(received.getThumbPhotoFilePath());
		waitForFile(received.getPhotoFilePath());
		assertArrayEquals(read(sent.getPhotoFilePath()), read(received.getPhotoFilePath()));
		row(chat, received).findViewById(R.id.viewContent).performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowChatPhotosActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getStringArrayListExtra("savePaths").contains(received.getPhotoFilePath()));
	}

	@Test
	public void aVoiceNoteIsUploadedAndTheOneReceivedIsDownloaded() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = inboxOf(lisi, Msg.class);
		SingleChatActivity chat = openSingleChat();
		// An AMR-NB recording of 100 frames of 12.2 kbit/s, 2 seconds
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes("US-ASCII"));
		for (int i = 0; i < 100; i++) {
			amr.write(0x3c);
			amr.write(new byte[31]);
		}
		chat.onSendVoice(write("record.amr", amr.toByteArray()).getPath(), null);
		XMessage sent = last(chat);
		assertEquals(100, sent.getVoiceFrameCount());
		Msg arrived = next(inbox, Msg.class);
		BaseMsg.BaseMsgContent sound = arrived.getMsgContents().get(0);
		assertEquals("sound", sound.Type);
		assertEquals("2", sound.length);
		String server = "http://" + arrived.mAttris.getAttributeValue("fileserver") + "/";
		assertArrayEquals(amr.toByteArray(), download(server + "audios/" + sound.url));

		lisi.sendPacket(passBack(arrived));
		XMessage received = waitForReceived(chat, XMessage.TYPE_VOICE);
		assertEquals(100, received.getVoiceFrameCount());
		waitForFile(received.getVoiceFilePath());
		assertArrayEquals(amr.toByteArray(), read(received.getVoiceFilePath()));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.getVoiceFilePath()), new MediaInfo(2000, 0));
		row(chat, received).findViewById(R.id.textVoiceviewContent).performClick();
		assertTrue(VoicePlayProcessor.getInstance().isPlaying(received));
	}

	@Test
	public void aVideoIsUploadedAndTheOneReceivedIsDownloadedOnATap() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = inboxOf(lisi, Msg.class);
		SingleChatActivity chat = openSingleChat();
		byte[] video = "a short video".getBytes("UTF-8");
		File file = write("clip.mp4", video);
		// the frame the phone takes for the video's cover (Robolectric's getFrameAtTime() asks for 1)
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 1,
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		chat.onSendPlugin(new GroupApp(2, "视频"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent choose = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		XMessage sent = last(chat);
		Msg arrived = next(inbox, Msg.class);
		BaseMsg.BaseMsgContent movie = arrived.getMsgContents().get(0);
		assertEquals("movie", movie.Type);
		assertEquals("0", movie.length);
		String server = "http://" + arrived.mAttris.getAttributeValue("fileserver") + "/";
		assertArrayEquals(video, download(server + "videos/" + movie.url));

		lisi.sendPacket(passBack(arrived));
		XMessage received = waitForReceived(chat, XMessage.TYPE_VIDEO);
		waitForFile(received.getVideoThumbFilePath());
		assertArrayEquals(read(sent.getVideoThumbFilePath()), read(received.getVideoThumbFilePath()));
		assertFalse(received.isVideoFileExists());
		row(chat, received).findViewById(R.id.btn).performClick();
		waitForFile(received.getVideoFilePath());
		assertArrayEquals(video, read(received.getVideoFilePath()));
		row(chat, received).findViewById(R.id.viewContent).performClick();
		Intent player = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/mp4", player.getType());
		assertEquals(received.getVideoFilePath(), player.getData().getPath());
	}

	@Test
	public void aFileChosenIsUploadedAndTheOneReceivedIsDownloadedOnATap() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = inboxOf(lisi, Msg.class);
		SingleChatActivity chat = openSingleChat();
		byte[] content = "季度报告".getBytes("UTF-8");
		File file = write("报告.txt", content);
		chat.onSendPlugin(new GroupApp(3, "文件"));
		Intent choose = shadowOf(chat).getNextStartedActivityForResult().intent;
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		items.add(new FileItem(file.getPath(), file.getName(), 0));
		shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("choose_file_items", items));
		Msg arrived = next(inbox, Msg.class);
		assertEquals("offline_send", arrived.mAttris.getAttributeValue("msgtype"));
		assertEquals("报告.txt", arrived.mAttris.getAttributeValue("filename"));
		assertEquals(String.valueOf(content.length), arrived.mAttris.getAttributeValue("filesize"));
		String server = "http://" + arrived.mAttris.getAttributeValue("fileserver") + "/";
		assertArrayEquals(content, download(server + "offlinefile/" + arrived.mAttris.getAttributeValue("filetag")));

		lisi.sendPacket(passBack(arrived));
		XMessage received = waitForReceived(chat, XMessage.TYPE_FILE);
		assertEquals("报告.txt", received.getDisplayName());
		row(chat, received).findViewById(R.id.btn).performClick();
		waitForFile(received.getFilePath());
		assertArrayEquals(content, read(received.getFilePath()));
		row(chat, received).findViewById(R.id.viewContent).performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals("text/plain", viewer.getType());
		// The viewer is given a content address it may read the file through.
		assertEquals("content", viewer.getData().getScheme());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(content, ByteStreams.toByteArray(app.getContentResolver().openInputStream(viewer.getData())));
	}

	@Test
	public void aLocationAndAnEmotionArriveWithTheirFields() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = inboxOf(lisi, Msg.class);
		SingleChatActivity chat = openSingleChat();
		PoiItem poi = new PoiItem("1", new LatLonPoint(39.9, 116.4), "天安门", "东城区长安街");
		AndroidEventManager.getInstance().runEvent(EventCode.SEND_LOCATION_INFO, picture("map.png").getPath(), poi,
				16f, SingleChatActivity.class.getName());
		Msg location = next(inbox, Msg.class);
		assertEquals("location", location.mAttris.getAttributeValue("msgtype"));
		assertEquals("39.9", location.mAttris.getAttributeValue("x"));
		assertEquals("116.4", location.mAttris.getAttributeValue("y"));
		assertEquals("16.0", location.mAttris.getAttributeValue("scale"));
		assertEquals("天安门||东城区长安街", location.mAttris.getAttributeValue("label"));

		AndroidEventManager.getInstance().runEvent(EventCode.SEND_EMOTION_MESSAGE, emotion());
		Msg emotion = next(inbox, Msg.class);
		assertEquals("emotion", emotion.mAttris.getAttributeValue("msgtype"));
		assertEquals("e-7", emotion.mAttris.getAttributeValue("emotionid"));
		assertEquals("cat.gif", emotion.mAttris.getAttributeValue("icon"));
		assertEquals("猫", emotion.mAttris.getAttributeValue("emotionname"));

		lisi.sendPacket(passBack(location));
		XMessage received = waitForReceived(chat, XMessage.TYPE_LOCATION);
		assertEquals(39.9, received.getLatitude_x(), 0);
		assertEquals(116.4, received.getLongitude_y(), 0);
		assertEquals("天安门||东城区长安街", received.getLocationAdress());
		lisi.sendPacket(passBack(emotion));
		received = waitForReceived(chat, XMessage.TYPE_EMOTION);
		assertEquals("e-7", received.getEmotionId());
		assertEquals("cat.gif", received.getEmotionIcon());
		assertEquals("[猫]", received.getContent());
	}

	@Test
	public void aLinkCardSharedIntoTheChatArrivesWithItsFields() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = inboxOf(lisi, Msg.class);
		String web = "http://127.0.0.1:" + sServer.getHttpPort() + "/";
		// what the share screen does with a page another app shares
		Activity share = Robolectric.buildActivity(Activity.class).setup().get();
		SingleChatActivity.launchIntransit(share, LISI, "李四", "", XMessage.TYPE_INFO, false, "季度总结", "点击查看",
				web + "pages/site.html", web + "emoticonpics/q.png", null, null, "外部应用", null, null, true,
				web + "pages/site.html", web + "pages/site.html", web + "pages/site.html", "true", null);
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class,
				shadowOf(share).getNextStartedActivity()).setup().get();
		Msg card = next(inbox, Msg.class);
		assertEquals("information", card.mAttris.getAttributeValue("msgtype"));
		assertEquals("外部应用", card.mAttris.getAttributeValue("source"));
		assertEquals("季度总结", card.getInfoContent().title);
		assertEquals("点击查看", card.getInfoContent().description);
		assertEquals(web + "pages/site.html", card.getInfoContent().href);
		assertEquals(web + "emoticonpics/q.png", card.getInfoContent().thumb);

		Msg back = passBack(card);
		BaseMsg.BaseInfoContent info = card.getInfoContent();
		back.addSubElement(PlainDomStruct.buildInfoSubElement(info.title, info.description, info.href, info.thumb,
				info.androidUrl, info.iosUrl));
		lisi.sendPacket(back);
		XMessage received = waitForReceived(chat, XMessage.TYPE_INFO);
		assertEquals("季度总结", ((GCMessage) received).getExtString(0));
		assertEquals("点击查看", ((GCMessage) received).getExtString(1));
		assertEquals(web + "pages/site.html", received.getWebUrl());
		waitForFile(received.getThumbPhotoFilePath());
		assertArrayEquals(download(info.thumb), read(received.getThumbPhotoFilePath()));
	}

	@Test
	public void aLinkCardWhoseTitleHasAnAngleBracketArrivesWhole() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		PacketCollector inbox = inboxOf(connectPeer("lisi", "123456"), Msg.class);
		String web = "http://127.0.0.1:" + sServer.getHttpPort() + "/";
		Activity share = Robolectric.buildActivity(Activity.class).setup().get();
		SingleChatActivity.launchIntransit(share, LISI, "李四", "", XMessage.TYPE_INFO, false, "Q1 < Q2 总结", "点击查看",
				web + "pages/site.html", web + "emoticonpics/q.png", null, null, "外部应用", null, null, true,
				web + "pages/site.html", web + "pages/site.html", web + "pages/site.html", "true", null);
		Robolectric.buildActivity(SingleChatActivity.class, shadowOf(share).getNextStartedActivity()).setup();
		assertEquals("Q1 < Q2 总结", next(inbox, Msg.class).getInfoContent().title);
	}

	private static Emotion emotion() {
		Emotion emotion = new Emotion("e-7", "cat.gif");
		emotion.setName("猫");
		return emotion;
	}

	@Test
	public void aReceivedTextShowsAsAnUnreadRowThatOpensTheChatWhereTheNextOneShowsRead() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		final MessageActivity recent = Robolectric.buildActivity(MessageActivity.class).setup().get();
		lisi.sendPacket(textMessage("zhangsan", "在吗"));
		waitFor("the unread row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View row = rowOf(recent, "李四");
				return row != null && "1".equals(((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
			}
		});
		assertEquals("在吗", ((TextView) rowOf(recent, "李四").findViewById(R.id.tvMessage)).getText().toString());

		ListView list = (ListView) recent.findViewById(R.id.lv);
		list.performItemClick(rowOf(recent, "李四"), indexOf(recent, "李四"), 0);
		Intent intent = shadowOf(recent).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), intent.getComponent().getClassName());
		final SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
		assertEquals("在吗", last(chat).getContent());
		assertEquals(0, RecentChatManager.getInstance().getRecentChat(LISI).getUnreadMessageCount());

		lisi.sendPacket(textMessage("zhangsan", "看一下邮件"));
		waitFor("the text in the open chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "看一下邮件".equals(last(chat).getContent());
			}
		});
		assertTrue(last(chat).isReaded());
		assertEquals(0, RecentChatManager.getInstance().getRecentChat(LISI).getUnreadMessageCount());
	}

	@Test
	public void theInputLeftInAChatIsKeptAsItsDraft() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		connectPeer("lisi", "123456").sendPacket(textMessage("zhangsan", "在吗"));
		waitFor("the recent chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RecentChatManager.getInstance().getRecentChat(LISI) != null;
			}
		});
		ActivityController<SingleChatActivity> controller = open(SingleChatActivity.class, LISI, "李四");
		((EditText) controller.get().findViewById(R.id.etTalk)).setText("明天见");
		controller.pause().stop().destroy();
		idle();
		MessageActivity recent = Robolectric.buildActivity(MessageActivity.class).setup().get();
		assertEquals("[草稿]明天见", ((TextView) rowOf(recent, "李四").findViewById(R.id.tvMessage)).getText().toString());

		SingleChatActivity chat = openSingleChat();
		assertEquals("明天见", ((EditText) chat.findViewById(R.id.etTalk)).getText().toString());
	}

	private static int indexOf(MessageActivity recent, String name) {
		ListView list = (ListView) recent.findViewById(R.id.lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private static View rowOf(MessageActivity recent, String name) {
		ListView list = (ListView) recent.findViewById(R.id.lv);
		int i = indexOf(recent, name);
		return i < 0 ? null : list.getAdapter().getView(i, null, list);
	}

	@Test
	public void aSendWhileDisconnectedShowsFailedAndResendSendsIt() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		SingleChatActivity chat = openSingleChat();
		// zhangsan signs in on another phone: the server closes this connection
		connectPeer("zhangsan", "123456");
		waitFor("the connection to drop", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !GCApplication.isIMConnectionSuccess();
			}
		});
		AndroidEventManager.getInstance().runEvent(EventCode.SEND_EMOTION_MESSAGE, emotion());
		XMessage failed = last(chat);
		assertFalse(failed.isSendSuccess());
		View warning = row(chat, failed).findViewById(R.id.ivWarning);
		assertEquals(View.VISIBLE, warning.getVisibility());

		PacketCollector inbox = inboxOf(connectPeer("lisi", "123456"), Msg.class);
		assertTrue(login("zhangsan", "123456").isSuccess());
		warning.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(); // the dialog hands the click to its listener through the main thread
		Msg arrived = next(inbox, Msg.class);
		assertEquals("emotion", arrived.mAttris.getAttributeValue("msgtype"));
		assertEquals(failed.getId(), arrived.mAttris.getAttributeValue("tag"));
		XMessage resent = last(chat);
		waitForSent(resent);
		assertEquals(View.GONE, row(chat, resent).findViewById(R.id.ivWarning).getVisibility());
	}

	@Test
	public void historyPagesBackFromTheDatabase() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		long start = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < 20; i++) {
			GCMessage m = new GCMessage(XMessage.buildMessageId(), XMessage.TYPE_TEXT);
			m.setFromType(XMessage.FROMTYPE_SINGLE);
			m.setUserId(LISI);
			m.setUserName("李四");
			m.setContent("第" + i + "条");
			m.setSendTime(start + i * 1000);
			m.setReaded(true);
			AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveMessage, m);
		}
		SingleChatActivity chat = openSingleChat();
		assertEquals(15, messages(chat).size());
		assertEquals("第5条", messages(chat).get(0).getContent());
		assertEquals("第19条", last(chat).getContent());

		ListView list = (ListView) chat.findViewById(R.id.lv);
		while (list.getFirstVisiblePosition() > 0) {
			list.scrollListBy(-list.getHeight() / 2);
			idle();
		}
		pull(list);
		assertEquals(20, messages(chat).size());
		assertEquals("第0条", messages(chat).get(0).getContent());
	}

	private static ArrayList<XMessage> messages(Activity chat) {
		ArrayList<XMessage> list = new ArrayList<XMessage>();
		IMMessageAdapter adapter = adapter(chat);
		for (int i = 0; i < adapter.getCount(); i++) {
			XMessage m = (XMessage) adapter.getItem(i);
			if (m.getType() != XMessage.TYPE_TIME) {
				list.add(m);
			}
		}
		return list;
	}

	/** A finger drawn down over the list's top. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 600, 0));
	}
}
