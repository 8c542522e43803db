package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.garbenor.base.baseviews.FloatView;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.agora_media.ChannelAgoraView;
import com.garbenor.gocom.activity.agora_media.WebRTCView;
import com.garbenor.gocom.activity.message_center.ChatActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.ShowMapActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.POIItemWrap;
import com.garbenor.gocom.improtocol.Talk;
import com.garbenor.gocom.improtocol.TalkState;
import com.garbenor.gocom.improtocol.WebRTC_VAprotocal;
import com.garbenor.im.XMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Group calls, one-to-one calls and locations, through the chat screens against the stand-in server. */
@Config(shadows = ShadowParcellingContextImpl.class)
public class CallsTest extends AppTestBase {

	private static final String GROUP = "g-mobile";
	/** What a phone's WebRTC engine would offer or answer; the app's engine is a stand-in. */
	private static final String PLACEHOLDER_SDP = "v=0&#13;&#10;o=- 1 2 IN IP4 127.0.0.1&#13;&#10;s=-&#13;&#10;t=0 0&#13;&#10;"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 0&#13;&#10;";

	/** The va lisi's phone got and the test has not looked at yet. */
	private final List<WebRTC_VAprotocal> mVas = new ArrayList<WebRTC_VAprotocal>();

	@Before
	public void ringtoneCanPlay() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void aVideoCallOpenedInAGroupChatIsJoinedLeftAndClosed() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector lisiTalks = lisi.createPacketCollector(talksOfType("close"));
		PacketCollector lisiCamera = lisi.createPacketCollector(talksOfType("camera"));
		final GroupChatActivity chat = openGroupChat();

		clickPlugin(chat, 10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ChannelAgoraView[] call = new ChannelAgoraView[1];
		waitFor("the call window", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				call[0] = windowView(ChannelAgoraView.class);
				return call[0] != null;
			}
		});

		List<TalkState> state = talks(lisi, "state", null);
		assertEquals("talking", state.get(1).getState());
		String roomId = state.get(0).getRoomId();
		List<TalkState> wantJoin = talks(lisi, "wantjoin", roomId, "mode", "close");
		String lisiNumber = wantJoin.get(0).getUserid();
		assertNotNull(lisiNumber);
		talks(lisi, "join", roomId, "userid", lisiNumber);
		waitFor("李四's tile", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(call[0], "李四") != null;
			}
		});
		List<TalkState> info = talks(lisi, "info", null);
		assertEquals(3, info.size());

		// The creator's camera is on from the start; turning it off reaches the other member.
		assertTrue(ChannelAgoraView.mLocalCameraStatus);
		call[0].findViewById(R.id.camera_btn_llayout).performClick();
		List<TalkState> camera = ((Talk) next(lisiCamera)).getTalk();
		assertEquals("zhangsan@" + DOMAIN, camera.get(0).getGocomid());
		assertEquals("close", memberOf(camera, "zhangsan").getMode());
		waitFor("the camera to show off", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ChannelAgoraView.mLocalCameraStatus;
			}
		});

		// Shrunk to the floating ball and back (the controls take taps 300 ms apart).
		Thread.sleep(400);
		call[0].findViewById(R.id.video_hide_btn_llayout).performClick();
		waitFor("the floating ball", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return windowView(FloatView.class) != null && windowView(ChannelAgoraView.class) == null;
			}
		});
		tap(windowView(FloatView.class));
		waitFor("the call window back", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return windowView(FloatView.class) == null && windowView(ChannelAgoraView.class) == call[0];
			}
		});

		talks(lisi, "exit", roomId, "userid", lisiNumber);
		waitFor("李四's tile to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(call[0], "李四") == null;
			}
		});

		Thread.sleep(400);
		call[0].findViewById(R.id.video_close).performClick();
		assertNotNull("the close reaches 李四", next(lisiTalks));
		waitFor("the window to close and the end in the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return windowView(ChannelAgoraView.class) == null && isLastPrompt(chat, "通话已结束");
			}
		});
		assertEquals(1, talks(lisi, "state", null).size());
	}

	@Test
	public void aRunningAudioCallShowsTheBlueBarAndIsJoinedFromIt() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector lisiJoins = lisi.createPacketCollector(talksOfType("join"));
		PacketCollector lisiExits = lisi.createPacketCollector(talksOfType("exit"));
		String roomId = talks(lisi, "open", null, "media", "audio", "groupname", "移动开发组", "creatorid",
				"lisi@" + DOMAIN, "creatorname", "李四").get(0).getRoomId();
		final GroupChatActivity chat = openGroupChat();
		final View bar = chat.findViewById(R.id.relativelayout_show_state);
		waitFor("the blue bar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bar.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("李四正在语音通话", ((TextView) chat.findViewById(R.id.tv_show_state)).getText().toString());

		bar.performClick();
		final ChannelAgoraView[] call = new ChannelAgoraView[1];
		waitFor("the call window with both members", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				call[0] = windowView(ChannelAgoraView.class);
				return call[0] != null && findText(call[0], "李四") != null && findText(call[0], "张三") != null;
			}
		});
		waitFor("the blue bar to hide", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bar.getVisibility() == View.GONE;
			}
		});
		Talk joined = (Talk) next(lisiJoins);
		assertEquals("zhangsan@" + DOMAIN, joined.getTalk().get(0).getGocomid());
		String myNumber = joined.getTalk().get(0).getUserid();

		call[0].findViewById(R.id.voice_hung_up).performClick();
		Talk exited = (Talk) next(lisiExits);
		assertEquals(myNumber, exited.getTalk().get(0).getUserid());
		waitFor("the window to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return windowView(ChannelAgoraView.class) == null;
			}
		});

		talks(lisi, "close", roomId);
		waitFor("the end in the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return isLastPrompt(chat, "通话已结束");
			}
		});
	}

	@Test
	public void anAudioCallFromASingleChatIsAnsweredAndHungUpWithItsDuration() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector lisiVa = lisi.createPacketCollector(new PacketTypeFilter(WebRTC_VAprotocal.class));
		final SingleChatActivity chat = openSingleChat("lisi", "李四");

		clickPlugin(chat, 12);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final WebRTCView[] call = new WebRTCView[1];
		waitFor("the call window", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				call[0] = windowView(WebRTCView.class);
				return call[0] != null;
			}
		});
		WebRTC_VAprotocal request = nextVa(lisiVa, "request");
		assertEquals("zhangsan@" + DOMAIN, request.mAttris.getAttributeValue("from"));
		String tag = request.mAttris.getAttributeValue("tag");

		lisi.sendPacket(va("request-resp", "zhangsan", tag, "device", "mobile", "result", "ok"));
		assertEquals("OFFER", nextVa(lisiVa, "sdp").mAttris.getAttributeValue("sdptype"));
		assertNotNull(nextVa(lisiVa, "candidate").mAttris.getAttributeValue("candidate"));
		lisi.sendPacket(va("sdp", "zhangsan", tag, "sdp", PLACEHOLDER_SDP, "sdptype", "ANSWER"));
		lisi.sendPacket(va("candidate", "zhangsan", tag, "sdpindex", "0", "sdpid", "audio", "candidate",
				"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
		final TextView duration = (TextView) call[0].findViewById(R.id.time_audio);
		waitFor("the call to connect and count", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return duration.getText().toString().startsWith("00:00:");
			}
		});

		call[0].findViewById(R.id.cancle_audio).performClick();
		WebRTC_VAprotocal close = nextVa(lisiVa, "close");
		assertEquals("2", close.mAttris.getAttributeValue("code"));
		waitFor("the window to close and the duration in the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMessage last = lastMessage(chat);
				return windowView(WebRTCView.class) == null && last != null && last.getType() == XMessage.TYPE_PROMPT
						&& last.getContent().startsWith("音频通话时间00:00:");
			}
		});
	}

	@Test
	public void anIncomingCallRingsIsAcceptedAndItsDurationStaysInTheChatWhenTheCallerHangsUp() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector lisiVa = lisi.createPacketCollector(new PacketTypeFilter(WebRTC_VAprotocal.class));
		String tag = UUID.randomUUID().toString();
		lisi.sendPacket(va("request", "zhangsan", tag, "device", "mobile", "fromname", "李四"));
		assertEquals("ok", nextVa(lisiVa, "request").mAttris.getAttributeValue("result"));
		final WebRTCView[] call = new WebRTCView[1];
		waitFor("the ringing call window", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				call[0] = windowView(WebRTCView.class);
				return call[0] != null;
			}
		});
		assertEquals(View.VISIBLE, call[0].findViewById(R.id.pickup_audio).getVisibility());
		final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue("rings", vibrator.isVibrating());

		call[0].findViewById(R.id.pickup_audio).performClick();
		WebRTC_VAprotocal accepted = nextVa(lisiVa, "request-resp");
		assertEquals("ok", accepted.mAttris.getAttributeValue("result"));
		assertEquals(tag, accepted.mAttris.getAttributeValue("tag"));
		lisi.sendPacket(va("sdp", "zhangsan", tag, "sdp", PLACEHOLDER_SDP, "sdptype", "OFFER"));
		lisi.sendPacket(va("candidate", "zhangsan", tag, "sdpindex", "0", "sdpid", "audio", "candidate",
				"candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
		assertEquals("ANSWER", nextVa(lisiVa, "sdp").mAttris.getAttributeValue("sdptype"));
		assertTrue("stops ringing", !vibrator.isVibrating());
		assertNotNull(nextVa(lisiVa, "candidate").mAttris.getAttributeValue("candidate"));
		final TextView duration = (TextView) call[0].findViewById(R.id.time_audio);
		waitFor("the call to connect and count", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return duration.getText().toString().startsWith("00:00:");
			}
		});

		lisi.sendPacket(va("close", "zhangsan", tag, "code", "2"));
		waitFor("the window to close and the duration in the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				RecentChat recent = RecentChatManager.getInstance().getRecentChat("lisi@" + DOMAIN);
				return windowView(WebRTCView.class) == null && recent != null
						&& recent.getContent().startsWith("音频通话时间00:00:");
			}
		});
	}

	@Test
	public void aCallToAUserAlreadyInACallGetsBusy() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		connectPeer("wangwu", "123456");
		PacketCollector lisiVa = lisi.createPacketCollector(new PacketTypeFilter(WebRTC_VAprotocal.class));
		lisi.sendPacket(va("request", "wangwu", UUID.randomUUID().toString(), "device", "mobile", "fromname", "李四"));
		assertEquals("ok", nextVa(lisiVa, "request").mAttris.getAttributeValue("result"));
		final SingleChatActivity chat = openSingleChat("wangwu", "王五");

		clickPlugin(chat, 12);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("busy in the chat and no call window", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMessage last = lastMessage(chat);
				return last != null && last.getType() == XMessage.TYPE_PROMPT && "busy".equals(last.getContent())
						&& windowView(WebRTCView.class) == null && !WebRTCView.mUniqueTalking;
			}
		});
	}

	@Test
	public void aLocationChosenNearTheFixIsSentAndShownOnTheMap() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));
		setFix(39.9087, 116.3975);
		final SingleChatActivity chat = openSingleChat("lisi", "李四");

		clickPlugin(chat, 11);
		final POIAroundSearchActivity around = startActivity(POIAroundSearchActivity.class,
				shadowOf(app).getNextStartedActivity());
		final ListView pois = (ListView) around.findViewById(R.id.poiList);
		waitFor("the POIs around the fix", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pois.getAdapter().getCount() > 0;
			}
		});
		assertEquals("天安门", ((POIItemWrap) pois.getAdapter().getItem(0)).getItem().getTitle());
		draw(around);
		pois.performItemClick(pois.getChildAt(1), 1, 1);
		PoiItem chosen = ((POIItemWrap) pois.getAdapter().getItem(1)).getItem();

		around.findViewById(R.id.send_btn).performClick();
		final Msg[] arrived = new Msg[1];
		waitFor("the map picture taken and the location at lisi", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				draw(around);
				Msg m = (Msg) inbox.nextResult(10);
				if (m != null && "location".equals(m.mAttris.getAttributeValue("msgtype"))) {
					arrived[0] = m;
				}
				return arrived[0] != null;
			}
		});
		assertEquals(chosen.getTitle() + "||" + chosen.getSnippet(), arrived[0].mAttris.getAttributeValue("label"));
		assertEquals(chosen.getLatLonPoint().getLatitude(), Double.parseDouble(arrived[0].mAttris.getAttributeValue("x")), 1e-6);
		assertEquals(chosen.getLatLonPoint().getLongitude(), Double.parseDouble(arrived[0].mAttris.getAttributeValue("y")), 1e-6);
		assertTrue(around.isFinishing());

		// lisi's phone sends it back; the chat shows it and a tap opens it on the map.
		Msg back = new Msg();
		for (String name : new String[] { "type", "msgtype", "fileserver", "image", "x", "y", "scale", "label" }) {
			back.mAttris.addAttribute(name, arrived[0].mAttris.getAttributeValue(name));
		}
		back.mAttris.addAttribute("to", "zhangsan@" + DOMAIN);
		back.mAttris.addAttribute("tag", XMessage.buildMessageId());
		lisi.sendPacket(back);
		waitFor("the location in the chat", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMessage last = lastMessage(chat);
				return last != null && last.getType() == XMessage.TYPE_LOCATION && !last.isFromSelf();
			}
		});
		draw(chat);
		ListView list = (ListView) chat.findViewById(R.id.lv);
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.viewContent).performClick();
		ShowMapActivity map = startActivity(ShowMapActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(chosen.getTitle(), ((TextView) map.findViewById(R.id.location_title)).getText().toString());
		assertEquals(chosen.getSnippet(), ((TextView) map.findViewById(R.id.location_detail_adr)).getText().toString());
		LatLng target = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getCameraPosition().target;
		assertEquals(chosen.getLatLonPoint().getLatitude(), target.latitude, 1e-5);
		assertEquals(chosen.getLatLonPoint().getLongitude(), target.longitude, 1e-5);

		// With AMap's app installed, navigation is offered through it.
		PackageInfo amapApp = new PackageInfo();
		amapApp.packageName = "com.autonavi.minimap";
		amapApp.applicationInfo = new ApplicationInfo();
		amapApp.applicationInfo.packageName = amapApp.packageName;
		shadowOf(app.getPackageManager()).installPackage(amapApp);
		map.findViewById(R.id.navigation_btn).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.gaode_map).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.baidu_map).getVisibility());
		map.findViewById(R.id.gaode_map).performClick();
		Intent navi = shadowOf(app).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", navi.getPackage());
		assertTrue(navi.getDataString(), navi.getDataString().contains("&lat=" + chosen.getLatLonPoint().getLatitude()
				+ "&lon=" + chosen.getLatLonPoint().getLongitude()));
	}

	@Test
	public void aKeywordSearchCentresThePlacesAroundOnTheFoundOne() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		setFix(39.9087, 116.3975);
		Intent intent = new Intent(app, POIAroundSearchActivity.class);
		intent.putExtra("location_share", true);
		final POIAroundSearchActivity around = startActivity(POIAroundSearchActivity.class, intent);
		final ListView pois = (ListView) around.findViewById(R.id.poiList);
		final View search = around.findViewById(R.id.etSearch);
		waitFor("the places around and the city", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pois.getAdapter().getCount() > 0 && around.findViewById(R.id.btnSearch).isEnabled();
			}
		});

		search.requestFocus();
		Intent keyIntent = shadowOf(around).getNextStartedActivityForResult().intent;
		final POIKeySearchActivity key = startActivity(POIKeySearchActivity.class, keyIntent);
		((EditText) key.findViewById(R.id.etSearch)).setText("王府井");
		key.findViewById(R.id.btnSearch).performClick();
		final ListView found = (ListView) key.findViewById(R.id.search_result_list);
		waitFor("the places found", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return found.getAdapter().getCount() > 0;
			}
		});
		assertEquals("王府井百货大楼", ((POIItemWrap) found.getAdapter().getItem(0)).getItem().getTitle());
		draw(key);
		// Scrolling to the end asks for the next page, which has no more.
		assertEquals(found.getCount() - 1, found.getLastVisiblePosition());
		key.onScrollStateChanged(found, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("no more results", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.no_more_result).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getChildAt(0), 0, 0);
		assertTrue(key.isFinishing());

		shadowOf(around).receiveResult(keyIntent, shadowOf(key).getResultCode(), shadowOf(key).getResultIntent());
		waitFor("the places around the found one", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pois.getAdapter().getCount() > 0
						&& "王府井百货大楼".equals(((POIItemWrap) pois.getAdapter().getItem(0)).getItem().getTitle());
			}
		});
	}

	// ---- helpers -------------------------------------------------------------------------------

	private GroupChatActivity openGroupChat() throws Exception {
		waitForRights();
		Intent intent = new Intent(app, GroupChatActivity.class);
		intent.putExtra("id", GROUP);
		intent.putExtra("name", "移动开发组");
		final GroupChatActivity chat = startActivity(GroupChatActivity.class, intent);
		waitFor("the membership check", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Field f = ChatActivity.class.getDeclaredField("mCanSend");
				f.setAccessible(true);
				return (Boolean) f.get(chat);
			}
		});
		return chat;
	}

	private SingleChatActivity openSingleChat(String user, String name) throws Exception {
		waitForRights();
		Intent intent = new Intent(app, SingleChatActivity.class);
		intent.putExtra("id", user + "@" + DOMAIN);
		intent.putExtra("name", name);
		return startActivity(SingleChatActivity.class, intent);
	}

	private static XMessage lastMessage(ChatActivity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.lv)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getCount() == 0 ? null : (XMessage) adapter.getItem(adapter.getCount() - 1);
	}

	/** Whether the chat's last message is a prompt with that text. */
	private static boolean isLastPrompt(ChatActivity chat, String text) {
		XMessage last = lastMessage(chat);
		return last != null && last.getType() == XMessage.TYPE_PROMPT && text.equals(last.getContent());
	}

	/** A va of lisi's phone to another user. */
	private static WebRTC_VAprotocal va(String type, String to, String tag, String... attributes) {
		WebRTC_VAprotocal va = new WebRTC_VAprotocal();
		va.mAttris.addAttribute("type", type);
		va.mAttris.addAttribute("vatype", "audio");
		va.mAttris.addAttribute("from", "lisi@" + DOMAIN);
		va.mAttris.addAttribute("to", to + "@" + DOMAIN);
		for (int i = 0; i < attributes.length; i += 2) {
			va.mAttris.addAttribute(attributes[i], attributes[i + 1]);
		}
		va.mAttris.addAttribute("tag", tag);
		return va;
	}

	/** The next va of that type that reached the peer (others are kept for later); the app runs meanwhile. */
	private WebRTC_VAprotocal nextVa(final PacketCollector collector, final String type) throws Exception {
		final WebRTC_VAprotocal[] found = new WebRTC_VAprotocal[1];
		waitFor("a va " + type, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Packet p;
				while ((p = collector.nextResult(10)) != null) {
					mVas.add((WebRTC_VAprotocal) p);
				}
				for (WebRTC_VAprotocal va : mVas) {
					if (type.equals(va.mAttris.getAttributeValue("type"))) {
						found[0] = va;
						mVas.remove(va);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Lays the screen out and draws it, as the display does. */
	private static void draw(android.app.Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	/** The next packet the peer got; the app runs meanwhile. */
	private Packet next(final PacketCollector collector) throws Exception {
		final Packet[] found = new Packet[1];
		waitFor("a packet", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = collector.nextResult(10);
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static TalkState memberOf(List<TalkState> talks, String user) {
		for (TalkState t : talks.subList(1, talks.size())) {
			if ((user + "@" + DOMAIN).equals(t.getGocomid())) {
				return t;
			}
		}
		return null;
	}

	/** A finger's tap on the view. */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The phone's position, as its GPS reports it. */
	private void setFix(double latitude, double longitude) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The rights, which decide the call plugins, arrive after the login. */
	private void waitForRights() throws Exception {
		waitFor("the rights", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !"".equals(SharedPreferenceManager.getSPValue("rights_encrypt", "rights", ""));
			}
		});
	}

	/** Opens the chat's plugin panel and taps the plugin of that type. */
	private static void clickPlugin(android.app.Activity chat, int type) {
		chat.findViewById(R.id.btnAdd).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		draw(chat);
		View plugin = findPlugin(chat.getWindow().getDecorView(), type);
		assertNotNull("plugin " + type, plugin);
		plugin.performClick();
	}

	private static View findPlugin(View view, int type) {
		Object item = view.getTag(R.string.xeditsView);
		if (item instanceof GroupApp && ((GroupApp) item).getLocaltionType() == type) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				View found = findPlugin(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first visible text view showing exactly that text. */
	private static TextView findText(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A view of that class that the app has added to the window manager (the call windows). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T windowView(Class<T> c) {
		try {
			Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
			f.setAccessible(true);
			for (View v : new ArrayList<View>((List<View>) f.get(WindowManagerGlobal.getInstance()))) {
				if (c.isInstance(v)) {
					return (T) v;
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A talks request of the other member, as their phone sends it, and the server's reply. */
	private static List<TalkState> talks(XMPPConnection peer, String type, String roomId, String... attributes)
			throws Exception {
		Talk t = new Talk();
		t.mAttris.addAttribute("type", type);
		t.mAttris.addAttribute("guid", GROUP);
		t.mAttris.addAttribute("groupid", GROUP);
		t.mAttris.addAttribute("sdk", "agora");
		t.mAttris.addAttribute("from", "android");
		if (roomId != null) {
			t.mAttris.addAttribute("roomid", roomId);
		}
		for (int i = 0; i < attributes.length; i += 2) {
			t.mAttris.addAttribute(attributes[i], attributes[i + 1]);
		}
		PacketCollector collector = peer.createPacketCollector(replyOf(type));
		peer.sendPacket(t);
		Talk reply = (Talk) collector.nextResult(5000);
		collector.cancel();
		assertNotNull("reply to " + type, reply);
		return reply.getTalk();
	}

	private static PacketFilter replyOf(final String type) {
		return new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return packet instanceof Talk && type.equals(((Talk) packet).mAttris.getAttributeValue("type"))
						&& ((Talk) packet).mAttris.getAttributeValue("result") != null;
			}
		};
	}

	private static PacketFilter talksOfType(final String type) {
		return new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return packet instanceof Talk && type.equals(((Talk) packet).mAttris.getAttributeValue("type"))
						&& ((Talk) packet).mAttris.getAttributeValue("result") == null;
			}
		};
	}
}
