package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.base.baseviews.SelfDialog;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FileItem;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.personal_center.BackgroundActivity;
import com.garbenor.gocom.activity.personal_center.BirthdayActivity;
import com.garbenor.gocom.activity.personal_center.CellphoneActivity;
import com.garbenor.gocom.activity.personal_center.ChangPasswordActivity;
import com.garbenor.gocom.activity.personal_center.ChooseChatBackgroundActivity;
import com.garbenor.gocom.activity.personal_center.ChooseFileActivity;
import com.garbenor.gocom.activity.personal_center.CommonSettingActivity;
import com.garbenor.gocom.activity.personal_center.EmailActivity;
import com.garbenor.gocom.activity.personal_center.FontSizeActivity;
import com.garbenor.gocom.activity.personal_center.PersonalInformationActivity;
import com.garbenor.gocom.activity.personal_center.SetUpPrivacyActivity;
import com.garbenor.gocom.activity.personal_center.SexSetActivity;
import com.garbenor.gocom.activity.personal_center.SignActivity;
import com.garbenor.gocom.activity.personal_center.SystemSetActivity;
import com.garbenor.gocom.activity.personal_center.whitelists.WhiteListActivity;
import com.garbenor.gocom.activity.personal_center.whitelists.WhiteListRequestActivity;
import com.garbenor.gocom.activity.personal_center.whitelists.WhiteListValidateActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.WhitelistValidate;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * "Mine" through its screens against the stand-in server: the mine tab, personal information and
 * its edit screens, the avatar, common settings seen by the chat screen, privacy, the password,
 * whitelists, my files and the network test.
 */
public class MineTest extends AppTestBase {

	/** Logs in and opens the main screen, on its recent chats. */
	private ActivityController<MainActivity> openMain(String user, String pwd) throws Exception {
		assertTrue(login(user, pwd).isSuccess());
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Logs in and opens the main screen on its "mine" tab. */
	private ActivityController<MainActivity> openMainOnMine(String user, String pwd) throws Exception {
		ActivityController<MainActivity> main = openMain(user, pwd);
		main.get().findViewById(R.id.tab_mine).performClick();
		idle();
		return main;
	}

	/** The screen of the tab the main screen shows. */
	private static Activity tab(ActivityController<MainActivity> main) throws Exception {
		Field f = MainActivity.class.getDeclaredField("mLocalActivityManager");
		f.setAccessible(true);
		return ((LocalActivityManager) f.get(main.get())).getCurrentActivity();
	}

	/** The screen the app asked for last, built as the system would. */
	private <T extends Activity> ActivityController<T> next(Class<T> c) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedActivity();
			assertNotNull("no " + c.getSimpleName() + " started", intent);
		} while (!c.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(c, intent).setup();
	}

	/** Taps the view showing the text (the title bar's buttons are such views). */
	private static void clickText(Activity activity, int resId) {
		View v = findText(activity.getWindow().getDecorView(), activity.getString(resId));
		assertNotNull(activity.getString(resId), v);
		v.performClick();
		idle();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(((TextView) activity.findViewById(id)).getText().toString());
			}
		});
	}

	private void waitForFinish(final Activity activity) throws Exception {
		waitFor(activity.getClass().getSimpleName() + " to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** Types into the edit screen's field and taps its save button. */
	private static void typeAndSave(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
		clickText(screen, R.string.save);
	}

	/** Waits until the recorder has had an event, and gives the last one. */
	private Event waitForEvent(final EventRecorder recorder, String what) throws Exception {
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recorder.last() != null;
			}
		});
		return recorder.last();
	}

	/** The user's vCard as the server has it now. */
	private GoComVCard vcardFromServer(String user) throws Exception {
		final EventRecorder loaded = new EventRecorder(EventCode.IM_LoadVCard);
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, user);
		return (GoComVCard) waitForEvent(loaded, "IM_LoadVCard").getReturnParamAtIndex(0);
	}

	@Test
	public void theMineTabShowsTheUsersNameAndDutyFromTheServer() throws Exception {
		ActivityController<MainActivity> main = openMainOnMine("zhangsan", "123456");
		assertEquals("张三", ((TextView) tab(main).findViewById(R.id.onlyNametv)).getText().toString());
		// Once the card has come from the server, the tab shows it when it comes back.
		vcardFromServer(GCApplication.getLocalUser());
		main.pause().resume();
		waitForText(tab(main), R.id.departtv, "Android工程师");
		assertEquals("张三", ((TextView) tab(main).findViewById(R.id.nametv)).getText().toString());
	}

	@Test
	public void personalInformationIsEditedSavedAndReadBackFromTheServer() throws Exception {
		tab(openMainOnMine("wangwu", "123456")).findViewById(R.id.viewHead).performClick();
		ActivityController<PersonalInformationActivity> info = next(PersonalInformationActivity.class);
		PersonalInformationActivity screen = info.get();
		// wangwu has no sign yet; the edits are refused while invalid.
		waitForText(screen, R.id.autograph, screen.getString(R.string.nosetting));

		screen.findViewById(R.id.birthdate_relativelayout).performClick();
		BirthdayActivity birthday = next(BirthdayActivity.class).get();
		typeAndSave(birthday, R.id.birthdayEdit, "1991-02-30");
		assertEquals(birthday.getString(R.string.birthday_error), ShadowToast.getTextOfLatestToast());
		typeAndSave(birthday, R.id.birthdayEdit, "1991-02-03");
		waitForFinish(birthday);
		info.pause().resume();
		waitForText(screen, R.id.birthdate_setup, "1991-02-03");

		screen.findViewById(R.id.autograph_relativelayout).performClick();
		SignActivity sign = next(SignActivity.class).get();
		typeAndSave(sign, R.id.signEdit, "今天写代码\uD83D\uDE00");
		assertEquals(sign.getString(R.string.sign_signFail), ShadowToast.getTextOfLatestToast());
		typeAndSave(sign, R.id.signEdit, "今天写代码");
		waitForFinish(sign);
		info.pause().resume();
		waitForText(screen, R.id.autograph, "今天写代码");

		screen.findViewById(R.id.cellphone_relativelayout).performClick();
		CellphoneActivity cellphone = next(CellphoneActivity.class).get();
		typeAndSave(cellphone, R.id.cellphoneEdit, "13911112222");
		waitForFinish(cellphone);
		info.pause().resume();
		waitForText(screen, R.id.cellphone, "13911112222");

		screen.findViewById(R.id.emil_relativelayout).performClick();
		EmailActivity email = next(EmailActivity.class).get();
		typeAndSave(email, R.id.emailEdit, "wangwu-at-garbenor");
		assertEquals(email.getString(R.string.email_changefail), ShadowToast.getTextOfLatestToast());
		typeAndSave(email, R.id.emailEdit, "ww@garbenor.com");
		waitForFinish(email);
		info.pause().resume();
		waitForText(screen, R.id.emil, "ww@garbenor.com");

		GoComVCard card = vcardFromServer(GCApplication.getLocalUser());
		assertEquals("1991-02-03", card.birthday);
		assertEquals("今天写代码", card.mSign);
		assertEquals("13911112222", card.mMobile);
		assertEquals("ww@garbenor.com", card.mEmail);
	}

	@Test
	public void aGenderTappedBeforeTheCardHasLoadedLeavesNoProgressDialog() throws Exception {
		assertTrue(login("wangwu", "123456").isSuccess());
		SexSetActivity sex = Robolectric.buildActivity(SexSetActivity.class).setup().get();
		sex.findViewById(R.id.man_relativeLayout).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress == null || !progress.isShowing());
	}

	@Test
	public void anAvatarIsClippedUploadedAndFetchedByUrl() throws Exception {
		tab(openMainOnMine("wangwu", "123456")).findViewById(R.id.viewHead).performClick();
		PersonalInformationActivity info = next(PersonalInformationActivity.class).get();
		File photo = new File(app.getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// "Choose from albums" in the photo row's menu, and the album's answer.
		info.onContextItemSelected(new RoboMenuItem(2));
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		PictureBigClipActivity clip = next(PictureBigClipActivity.class).get();
		final EventRecorder uploads = new EventRecorder(EventCode.GC_UploadAvatar, EventCode.GC_UploadBigAvatar);
		clip.findViewById(R.id.ok).performClick();
		waitForFinish(clip);
		assertTrue(uploads.first(EventCode.GC_UploadAvatar).isSuccess());
		assertTrue(uploads.first(EventCode.GC_UploadBigAvatar).isSuccess());
		InputStream in = new URL(GCApplication.getUrlPrefix() + "userpic/" + GCApplication.getLocalUser() + ".head").openStream();
		Bitmap avatar = BitmapFactory.decodeStream(in);
		in.close();
		assertNotNull(avatar);
		assertEquals(avatar.getWidth(), avatar.getHeight());
	}

	@Test
	public void fontSizeAndChatBackgroundAreSeenByTheChatScreen() throws Exception {
		tab(openMainOnMine("zhangsan", "123456")).findViewById(R.id.my).performClick();
		next(SystemSetActivity.class).get().findViewById(R.id.setup_common).performClick();
		ActivityController<CommonSettingActivity> common = next(CommonSettingActivity.class);
		common.get().findViewById(R.id.setup_fontsize_relativelayout).performClick();
		next(FontSizeActivity.class).get().findViewById(R.id.font_big_layout).performClick();
		common.pause().resume();
		assertEquals(common.get().getString(R.string.setup_fontBig),
				((TextView) common.get().findViewById(R.id.tv_textsize)).getText().toString());
		common.get().findViewById(R.id.setup_chatBackground).performClick();
		next(BackgroundActivity.class).get().findViewById(R.id.background_select).performClick();
		GridView grid = (GridView) next(ChooseChatBackgroundActivity.class).get().findViewById(R.id.gv);
		int chosen = (Integer) grid.getItemAtPosition(2);
		grid.performItemClick(null, 2, 2);

		final EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		connectPeer("lisi", "123456").sendPacket(textMessage("zhangsan", "字大一点"));
		waitForEvent(received, "the message");
		Intent chat = new Intent(app, SingleChatActivity.class).putExtra("id", "lisi@" + DOMAIN).putExtra("name", "李四");
		SingleChatActivity screen = Robolectric.buildActivity(SingleChatActivity.class, chat).setup().get();
		idle();
		TextView text = (TextView) findText(screen.getWindow().getDecorView(), "字大一点");
		assertNotNull(text);
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, screen.getResources().getDisplayMetrics()),
				text.getTextSize(), 0.01f);
		assertEquals(chosen, shadowOf(screen.findViewById(R.id.chatLayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void theEmailScreenOpenedWithoutACardShowsTheStoredEmail() throws Exception {
		assertTrue(login("lisi", "123456").isSuccess());
		final EmailActivity email = startActivity(EmailActivity.class, new Intent(app, EmailActivity.class));
		waitFor("the stored email", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "lisi@garbenor.com".equals(((EditText) email.findViewById(R.id.emailEdit)).getText().toString());
			}
		});
	}

	@Test
	public void privacySwitchesAreSavedInTheVCard() throws Exception {
		tab(openMainOnMine("zhaoliu", "123456")).findViewById(R.id.my).performClick();
		vcardFromServer(GCApplication.getLocalUser());
		next(SystemSetActivity.class).get().findViewById(R.id.setup_privacy).performClick();
		SetUpPrivacyActivity privacy = next(SetUpPrivacyActivity.class).get();
		final EventRecorder saved = new EventRecorder(EventCode.IM_SaveVCard);
		// zhaoliu needs no approval and is open: ask for approval, close the info.
		privacy.findViewById(R.id.mSlideSwitchViewOpenVerify).performClick();
		privacy.findViewById(R.id.mSlideSwitchViewOpenMyInfo).performClick();
		waitFor("two saves", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.events.size() == 2;
			}
		});
		assertEquals(privacy.getString(R.string.set_savesuccess), ShadowToast.getTextOfLatestToast());
		GoComVCard card = vcardFromServer(GCApplication.getLocalUser());
		assertEquals("true", card.mNeedapprove);
		assertEquals("false", card.mIsopen);
		// Back as they were.
		privacy.findViewById(R.id.mSlideSwitchViewOpenVerify).performClick();
		privacy.findViewById(R.id.mSlideSwitchViewOpenMyInfo).performClick();
		waitFor("two more saves", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return saved.events.size() == 4;
			}
		});
		assertEquals("false", vcardFromServer(GCApplication.getLocalUser()).mNeedapprove);
	}

	@Test
	public void theChangedPasswordIsKeptAndNeededByTheNextLogin() throws Exception {
		tab(openMainOnMine("sunqi", "654321")).findViewById(R.id.viewHead).performClick();
		next(PersonalInformationActivity.class).get().findViewById(R.id.my_password_rl).performClick();
		ChangPasswordActivity screen = next(ChangPasswordActivity.class).get();
		((EditText) screen.findViewById(R.id.old_Edit)).setText("000000");
		((EditText) screen.findViewById(R.id.new_Edit)).setText("abc123");
		((EditText) screen.findViewById(R.id.re_new_Edit)).setText("abc123");
		screen.findViewById(R.id.sure).performClick();
		waitFor("the wrong old password's message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof SelfDialog && d.isShowing()
						&& findText(d.getWindow().getDecorView(), "旧密码不正确") != null;
			}
		});
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) screen.findViewById(R.id.old_Edit)).setText("654321");
		screen.findViewById(R.id.sure).performClick();
		waitForFinish(screen);
		assertEquals("abc123", GCApplication.getGoComIMConfig().getPwd());

		assertEquals("password error", login("sunqi", "654321").getFailMessage());
		assertTrue(login("sunqi", "abc123").isSuccess());
		// Back as it was.
		final EventRecorder result = new EventRecorder(EventCode.Result_Chang_PWD);
		AndroidEventManager.getInstance().pushEvent(EventCode.Chang_PWD, "654321", "abc123");
		assertEquals("ok", waitForEvent(result, "the password back").getParamAtIndex(0));
	}

	/** The names the whitelist screen lists once it lists the name, or once it no longer does. */
	private List<String> whitelisted(final WhiteListActivity screen, final String name, final boolean listed)
			throws Exception {
		final List<String> names = new ArrayList<String>();
		waitFor(name + (listed ? " listed" : " gone"), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView lv = (ListView) screen.findViewById(R.id.whitelist_lv);
				names.clear();
				for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
					names.add(((User) lv.getAdapter().getItem(i)).getName());
				}
				return lv.getAdapter() != null && names.contains(name) == listed;
			}
		});
		return names;
	}

	@Test
	public void aWhitelistRequestIsAcceptedAndBothWhitelistsShowIt() throws Exception {
		assertTrue(login("wangwu", "123456").isSuccess());
		// No current screen opens the request form; it takes the other user's id.
		Intent request = new Intent(app, WhiteListRequestActivity.class).putExtra("id", "zhouba@" + DOMAIN);
		WhiteListRequestActivity form = Robolectric.buildActivity(WhiteListRequestActivity.class, request).setup().get();
		final EventRecorder sent = new EventRecorder(EventCode.GC_RequestWhitelist);
		((EditText) form.findViewById(R.id.reason_content)).setText("我是王五，有事相商");
		// A request the server refuses is told and the form stays.
		Intent refused = new Intent(app, WhiteListRequestActivity.class).putExtra("id", "nobody@" + DOMAIN);
		WhiteListRequestActivity other = Robolectric.buildActivity(WhiteListRequestActivity.class, refused).setup().get();
		((EditText) other.findViewById(R.id.reason_content)).setText("我是王五");
		clickText(other, R.string.send);
		assertFalse(waitForEvent(sent, "the refused request").isSuccess());
		assertEquals(app.getString(R.string.operate_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(other.isFinishing());
		sent.events.clear();
		clickText(form, R.string.send);
		assertTrue(waitForEvent(sent, "the request").isSuccess());
		assertTrue(form.isFinishing());

		// zhouba finds it in the validate row of the recent chats.
		final ActivityController<MainActivity> main = openMain("zhouba", "123456");
		final ListView chats = (ListView) tab(main).findViewById(R.id.lv);
		final int[] row = { -1 };
		waitFor("the validate row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < chats.getAdapter().getCount(); i++) {
					Object o = chats.getAdapter().getItem(i);
					if (o instanceof RecentChat && ((RecentChat) o).getActivityType() == ActivityType.Validate) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		chats.performItemClick(null, row[0], row[0]);
		WhiteListValidateActivity validate = next(WhiteListValidateActivity.class).get();
		final ListView requests = (ListView) validate.findViewById(R.id.lv);
		waitFor("the request in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return requests.getChildCount() == 1;
			}
		});
		assertEquals("我是王五，有事相商", ((WhitelistValidate) requests.getAdapter().getItem(0)).getReason());
		// The request's card shows its reason.
		requests.performItemClick(requests.getChildAt(0), 0, 0);
		final DetailUserActivity card = next(DetailUserActivity.class).get();
		waitFor("the reason on the card", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "我是王五，有事相商".equals(((TextView) card.findViewById(R.id.validate_content)).getText().toString());
			}
		});
		final EventRecorder approved = new EventRecorder(EventCode.GC_WhitelistApprove);
		requests.getChildAt(0).findViewById(R.id.tvAccept).performClick();
		assertTrue(waitForEvent(approved, "the approval").isSuccess());
		WhiteListActivity zhoubaList = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
		whitelisted(zhoubaList, "王五", true);

		// wangwu gets the approval at the next login and takes zhouba in.
		final EventRecorder added = new EventRecorder(EventCode.MODIFYWHITELIST);
		assertTrue(login("wangwu", "123456").isSuccess());
		waitForEvent(added, "zhouba taken in");
		WhiteListActivity wangwuList = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
		whitelisted(wangwuList, "周八", true);
	}

	@Test
	public void aUserIsRemovedFromTheWhitelist() throws Exception {
		assertTrue(login("zhouba", "123456").isSuccess());
		WhiteListActivity screen = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
		ListView lv = (ListView) screen.findViewById(R.id.whitelist_lv);
		int row = whitelisted(screen, "张三", true).indexOf("张三");
		// A long press on the row, then "delete" in its menu.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
		screen.onContextItemSelected(new RoboMenuItem(1));
		whitelisted(screen, "张三", false);
		// Back as it was.
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("zhangsan@" + DOMAIN);
		AndroidEventManager.getInstance().pushEvent(EventCode.MODIFYWHITELIST, ids, null);
		whitelisted(screen, "张三", true);
	}

	@Test
	public void myFilesListAReceivedFile() throws Exception {
		ActivityController<MainActivity> main = openMainOnMine("zhangsan", "123456");
		// lisi puts a file on the server and sends it.
		File file = new File(app.getCacheDir(), "周报.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("本周完成登录模块".getBytes("UTF-8"));
		out.close();
		Map<String, String> values = new HashMap<String, String>();
		values.put("filename", "weekly-report.txt");
		Map<String, String> files = new HashMap<String, String>();
		files.put("upfile", file.getPath());
		assertEquals("1", HttpUtils.doPost(GCApplication.getUploadFileUrl(), values, files));
		Msg msg = textMessage("zhangsan", "");
		msg.mAttris.addAttribute("msgtype", "offline_send");
		msg.mAttris.addAttribute("filename", "周报.txt");
		msg.mAttris.addAttribute("filetag", "weekly-report.txt");
		msg.mAttris.addAttribute("filesize", String.valueOf(file.length()));
		final EventRecorder received = new EventRecorder(EventCode.IM_ReceiveMessage);
		connectPeer("lisi", "123456").sendPacket(msg);
		waitForEvent(received, "the file message");
		// Received in the chat, where its button downloads it.
		Intent intent = new Intent(app, SingleChatActivity.class).putExtra("id", "lisi@" + DOMAIN).putExtra("name", "李四");
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
		idle();
		final EventRecorder downloaded = new EventRecorder(EventCode.DownloadChatFile);
		chat.findViewById(R.id.btn).performClick();
		assertTrue(waitForEvent(downloaded, "the download").isSuccess());

		tab(main).findViewById(R.id.setup_file).performClick();
		ChooseFileActivity myFiles = next(ChooseFileActivity.class).get();
		ListView lv = (ListView) myFiles.findViewById(R.id.lvLevel2);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("周报.txt", ((FileItem) lv.getAdapter().getItem(0)).getName());
	}

	@Test
	public void theNetworkTestPassesItsUploadAndTurnChecks() throws Exception {
		tab(openMainOnMine("zhangsan", "123456")).findViewById(R.id.net_test).performClick();
		NetTestActivity screen = next(NetTestActivity.class).get();
		final EventRecorder turn = new EventRecorder(EventCode.NET_VIDEO_TEST_TURN);
		screen.findViewById(R.id.startBtn).performClick();
		waitForText(screen, R.id.file_state, screen.getString(R.string.net_test_pass));
		// 1: the TURN address of the login reply answers.
		assertEquals(1, waitForEvent(turn, "the TURN check").getReturnParamAtIndex(0));
	}
}
