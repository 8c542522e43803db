package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.base.baseviews.FloatViewWeb;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.improtocol.AppPortal;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.HttpUtils;
import com.garbenor.view.LiteAppGroupView;
import com.google.common.io.ByteStreams;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The app centre, the light apps' web view with its JS bridge, the portal, sharing in from other apps, the QR scan. */
public class AppCentreTest extends AppTestBase {

	private static <T extends View> List<T> find(View v, Class<T> c, List<T> found) {
		if (c.isInstance(v)) {
			found.add(c.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), c, found);
		}
		return found;
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static WebView webView(Activity screen) {
		return find(screen.getWindow().getDecorView(), WebView.class, new ArrayList<WebView>()).get(0);
	}

	/** The page the web screen's engine was last told to load. */
	private static String loaded(Activity screen) {
		return shadowOf(webView(screen)).getLastLoadedUrl();
	}

	/** The cell of the named app in the app centre's grids. */
	private static View appCell(View root, String name) {
		for (LiteAppGroupView group : find(root, LiteAppGroupView.class, new ArrayList<LiteAppGroupView>())) {
			View v = withText(group, name);
			if (v != null) {
				while (!v.hasOnClickListeners()) {
					v = (View) v.getParent();
				}
				return v;
			}
		}
		return null;
	}

	private MainActivity appCentre() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final MainActivity main = startActivity(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.tab_appcenter).performClick();
		waitFor("the banners and the app groups", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View root = main.getWindow().getDecorView();
				return ((ViewGroup) root.findViewById(R.id.viewGroup)).getChildCount() == 2
						&& find(root, LiteAppGroupView.class, new ArrayList<LiteAppGroupView>()).size() == 2;
			}
		});
		return main;
	}

	@Test
	public void theAppCentreShowsTheServersBannersAndGroupsAndOpensAnAppWithItsToken() throws Exception {
		MainActivity main = appCentre();
		View root = main.getWindow().getDecorView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.vp_banner).getVisibility());
		assertNotNull(withText(root, "办公"));
		assertNotNull(withText(root, "生活"));

		final EventRecorder token = new EventRecorder(EventCode.GET_LITE_APP_TOKEN);
		appCell(root, "报销").performClick();
		waitFor("the app's token", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return token.last() != null;
			}
		});
		Intent next = shadowOf(main).getNextStartedActivity();
		NetAppWebViewActivity page = startActivity(NetAppWebViewActivity.class, next);
		String serverToken = (String) token.last().getReturnParamAtIndex(0);
		assertEquals("http://127.0.0.1:" + sServer.getHttpPort() + "/liteapp/expense.html?token=" + serverToken, loaded(page));
	}

	@Test
	public void offlineTheAppCentreShowsTheAppsAndBannersItLastHad() throws Exception {
		appCentre();
		// The server can't be reached any more: the link drops and a new login finds no one there.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		GCApplication.getGoComIMConfig().set("127.0.0.1", gone.getLocalPort(), DOMAIN);
		GCIMSystem.mConnection.disconnect();
		final MainActivity main = startActivity(MainActivity.class, new Intent(app, MainActivity.class));
		final EventRecorder failed = new EventRecorder(EventCode.GET_LITE_APP_LIST, EventCode.GET_LITE_APP_BANNER);
		main.findViewById(R.id.tab_appcenter).performClick();
		waitFor("both requests to fail", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return failed.first(EventCode.GET_LITE_APP_LIST) != null && failed.first(EventCode.GET_LITE_APP_BANNER) != null;
			}
		});
		assertFalse(failed.first(EventCode.GET_LITE_APP_LIST).isSuccess());
		View root = main.getWindow().getDecorView();
		assertNotNull(appCell(root, "考勤"));
		assertNotNull(appCell(root, "报销"));
		assertEquals(2, ((ViewGroup) root.findViewById(R.id.viewGroup)).getChildCount());
	}

	@Test
	public void aBadgePushedForAnAppShowsOnItsCellAndOnTheTab() throws Exception {
		final MainActivity main = appCentre();
		assertEquals(View.GONE, main.findViewById(R.id.iv_appcenter_dot).getVisibility());
		// As the notice app's own server would set it for the user.
		HttpUtils.doGetString("http://127.0.0.1:" + sServer.getHttpPort() + "/liteapp/badge?userid=zhangsan&appid=la-notice&badge=3");
		waitFor("the badge", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView number = (TextView) appCell(main.getWindow().getDecorView(), "公告").findViewById(R.id.tv_Number);
				return number.getVisibility() == View.VISIBLE && "3".equals(number.getText().toString());
			}
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_appcenter_dot).getVisibility());
	}

	/** The light app of the bridge, opened from the app centre. */
	private NetAppWebViewActivity bridgePage() throws Exception {
		MainActivity main = appCentre();
		appCell(main.getWindow().getDecorView(), "JS桥测试").performClick();
		return startActivity(NetAppWebViewActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** What the page's script does to call the client: prompt('gocom', 'gocom_exec###method###base64###ok###fail'). */
	private static void call(NetAppWebViewActivity page, String method, String json) throws Exception {
		WebView web = webView(page);
		String exec = "gocom_exec###" + method + "###" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP) + "###ok###fail";
		shadowOf(web).getWebChromeClient().onJsPrompt(web, shadowOf(web).getLastLoadedUrl(), "gocom", exec,
				new JsPromptResult(new JsResult.ResultReceiver() {
					@Override
					public void onJsResultComplete(JsResult result) {
					}
				}));
	}

	@Test
	public void theBridgeAnswersTheDevicesIdOpensAChatAndClosesThePage() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		NetAppWebViewActivity page = bridgePage();
		assertTrue(loaded(page).endsWith("/liteapp/bridge.html"));

		call(page, "getAppUUID", "{}");
		assertEquals("javascript:ok('a1b2c3d4e5f60718')", loaded(page));

		call(page, "chatWithUser", "{\"userId\":\"lisi@" + DOMAIN + "\"}");
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("lisi@" + DOMAIN, chat.getStringExtra("id"));

		// Only the sports page a group chat opens may post to that group.
		EventRecorder groupPost = new EventRecorder(EventCode.IM_SENDSPORTMSG);
		call(page, "sendGroupInfoMsg", "{\"guid\":\"g-mobile\",\"title\":\"打卡\",\"body\":\"5公里\"}");
		idle();
		assertNull(groupPost.last());

		call(page, "closeWindow", "{}");
		assertTrue(page.isFinishing());
	}

	@Test
	public void theFloatingBallEnlargesTheTextAndClosesThePage() throws Exception {
		final NetAppWebViewActivity page = bridgePage();
		page.findViewById(R.id.hint_screen_bnt).performClick(); // the first page's hint starts the ball
		final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		final FloatViewWeb[] ball = new FloatViewWeb[1];
		waitFor("the floating ball", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (View v : windows.getViews()) {
					if (v instanceof FloatViewWeb) {
						ball[0] = (FloatViewWeb) v;
					}
				}
				return ball[0] != null;
			}
		});
		WebView web = webView(page);
		ball[0].findViewById(R.id.webfv_left_bigger_rl).performClick();
		idle();
		assertEquals(120, web.getSettings().getTextZoom());
		ball[0].findViewById(R.id.webfv_left_exit_rl).performClick();
		idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aLinkCardSentFromThePageReachesTheReceiverAndThePageHearsOfIt() throws Exception {
		final NetAppWebViewActivity page = bridgePage();
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));
		call(page, "sendInfoMsg", "{\"receivers\":\"lisi@" + DOMAIN + "\",\"sourceId\":\"la-bridge\",\"source\":\"JS桥测试\","
				+ "\"title\":\"周五团建\",\"subject\":\"报名截止周三\",\"url\":\"http://example.com/teambuilding\","
				+ "\"iconUrl\":\"http://example.com/icon.png\"}");
		Msg card = (Msg) inbox.nextResult(10000);
		assertNotNull(card);
		assertEquals("information", card.mAttris.getAttributeValue("msgtype"));
		assertEquals("周五团建", card.getInfoContent().title);
		assertEquals("报名截止周三", card.getInfoContent().description);
		assertEquals("http://example.com/teambuilding", card.getInfoContent().href);
		assertEquals("http://example.com/icon.png", card.getInfoContent().thumb);
		waitFor("the page's callback", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "javascript:ok('suceed')".equals(loaded(page));
			}
		});
	}

	@Test
	public void aPageAddressGetsTheUserAndTheMd5OfThePassword() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		String url = "http://127.0.0.1:" + sServer.getHttpPort() + "/liteapp/attendance.html?u=%gcusername%&p=%gcmd5password%";
		Intent intent = new Intent(app, NetAppWebViewActivity.class).putExtra("url", url);
		assertEquals(url.replace("%gcusername%", "zhangsan@" + DOMAIN).replace("%gcmd5password%", "e10adc3949ba59abbe56e057f20f883e"),
				loaded(startActivity(NetAppWebViewActivity.class, intent)));
	}

	@Test
	public void theCrosswalkScreenLoadsTheAddressItIsGiven() throws Exception {
		String page = "http://127.0.0.1:" + sServer.getHttpPort() + "/pages/mail.html";
		CrossWalkActivity screen = startActivity(CrossWalkActivity.class,
				new Intent(app, CrossWalkActivity.class).putExtra("mUrl", page));
		assertEquals(page, loaded(screen));
	}

	@Test
	public void theCustomPortalLoadsWithItsToken() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final EventRecorder token = new EventRecorder(EventCode.GETPORTALTOKEN);
		MainActivity.mCustomApps = true;
		try {
			final MainActivity main = startActivity(MainActivity.class, new Intent(app, MainActivity.class));
			main.findViewById(R.id.tab_appcenter).performClick();
			waitFor("the portal page", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return token.last() != null && loaded(main) != null && loaded(main).contains("token=");
				}
			});
			// The screen asks at its start and at each resume; the first token fills the address.
			AppPortal portal = (AppPortal) token.first(EventCode.GETPORTALTOKEN).getReturnParamAtIndex(0);
			assertEquals("http://127.0.0.1:" + sServer.getHttpPort() + "/liteapp/portal.html?token=" + portal.getToken(), loaded(main));
		} finally {
			MainActivity.mCustomApps = false;
		}
	}

	@Test
	public void aQrCodePickedFromTheGalleryGoesBackToThePageThatAskedForIt() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		NetAppWebViewActivity page = bridgePage();
		call(page, "tdcode", "{}");
		ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
		CaptureActivity capture = startActivity(CaptureActivity.class, scan.intent);

		capture.findViewById(R.id.btnAlbum).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		BitMatrix code = new QRCodeWriter().encode("https://garbenor.com/checkin?id=42", BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < code.getWidth(); x++) {
			for (int y = 0; y < code.getHeight(); y++) {
				image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Uri picked = Uri.parse("content://media/external/images/media/42");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertTrue(capture.isFinishing());
		assertEquals("https://garbenor.com/checkin?id=42", shadowOf(capture).getResultIntent().getStringExtra("scan_str"));
		shadowOf(page).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("javascript:ok('https://garbenor.com/checkin?id=42')", loaded(page));
	}

	@Test
	public void aPictureShareThatHoldsOnlyALinkOpensThePicker() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class).setType("image/jpeg")
				.putExtra(Intent.EXTRA_TEXT, "季度报告 https://example.com/report");
		ShareActivity share = startActivity(ShareActivity.class, send);
		assertFalse(share.isFinishing());
		assertNotNull(((ListView) share.findViewById(R.id.lv)).getAdapter());
	}

	@Test
	public void aLinkWithAPictureSharedFromAnotherAppReachesTheChosenChat() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		XMPPConnection lisi = connectPeer("lisi", "123456");
		lisi.sendPacket(textMessage("zhangsan", "报告发我一下")); // lisi is now among the recent chats
		waitFor("lisi's message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return received.last() != null;
			}
		});
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Msg.class));

		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		File picture = new File(Files.createTempDirectory("gallery").toFile(), "report.png");
		ImageIO.write(image, "png", picture);
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class).setType("image/png")
				.putExtra(Intent.EXTRA_TEXT, "季度报告 https://example.com/report").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		ShareActivity share = startActivity(ShareActivity.class, send);
		ListView recent = (ListView) share.findViewById(R.id.lv);
		for (int i = 0; i < recent.getAdapter().getCount(); i++) {
			if (recent.getAdapter().getItem(i) instanceof User && ("lisi@" + DOMAIN).equals(((User) recent.getAdapter().getItem(i)).getId())) {
				recent.performItemClick(null, i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ShadowActivity shadowShare = shadowOf(share);
		final Intent[] chat = new Intent[1];
		waitFor("the chat with the shared link", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowShare.getNextStartedActivity();
				if (next != null && SingleChatActivity.class.getName().equals(next.getComponent().getClassName())) {
					chat[0] = next;
				}
				return chat[0] != null;
			}
		});
		// The chat screen sends what it was handed when it resumes.
		Robolectric.buildActivity(SingleChatActivity.class, chat[0]).create().start().postCreate(null).resume();

		Msg card = (Msg) inbox.nextResult(10000);
		assertNotNull(card);
		assertEquals("information", card.mAttris.getAttributeValue("msgtype"));
		assertEquals("https://example.com/report", card.getInfoContent().href);
		File thumb = new File(app.getCacheDir(), "thumb");
		assertTrue(HttpUtils.doDownload(card.getInfoContent().thumb, thumb.getPath(), null, null, null));
		BufferedImage uploaded = ImageIO.read(thumb); // the picture as sent, compressed by default
		assertEquals(64, uploaded.getWidth());
		assertEquals(48, uploaded.getHeight());
	}

	@Test
	public void aWebPageUploadsAChosenFileAndHandsOneOverToOpen() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		String page = "http://127.0.0.1:" + sServer.getHttpPort() + "/pages/mail.html";
		WebViewActivity screen = startActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", page + "?p=%gcmd5password%"));
		final WebView web = (WebView) screen.findViewById(R.id.webView);
		assertEquals(page + "?p=e10adc3949ba59abbe56e057f20f883e", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?choosefile");
		ShadowActivity.IntentForResult choose = shadowOf(screen).getNextStartedActivityForResult();
		File file = new File(Files.createTempDirectory("files").toFile(), "minutes.txt");
		Files.write(file.toPath(), "会议纪要".getBytes("UTF-8"));
		ArrayList<FileItem> chosen = new ArrayList<FileItem>();
		chosen.add(new FileItem(file.getPath(), file.getName(), 5));
		shadowOf(screen).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putExtra("choose_file_items", chosen));
		waitFor("the page to hear of the upload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl().startsWith("javascript:sendChooseFile(");
			}
		});
		String[] args = shadowOf(web).getLastLoadedUrl().split("'");
		assertEquals("minutes.txt", args[1]);
		String url = args[7];
		File copy = new File(app.getCacheDir(), "uploaded");
		assertTrue(HttpUtils.doDownload(url, copy.getPath(), null, null, null));
		assertEquals("会议纪要", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?getFile=minutes.txt&path=" + url);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(FileDetailActivity.class.getName(), detail.getComponent().getClassName());
		final FileDetailActivity opener = startActivity(FileDetailActivity.class, detail);
		opener.findViewById(R.id.btnOpen).performClick();
		final Intent[] view = new Intent[1];
		waitFor("the file to open", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				view[0] = shadowOf(opener).getNextStartedActivity();
				return view[0] != null && Intent.ACTION_VIEW.equals(view[0].getAction());
			}
		});
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("会议纪要", new String(ByteStreams.toByteArray(app.getContentResolver().openInputStream(view[0].getData())), "UTF-8"));
	}
}
