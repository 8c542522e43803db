/*
 * Drives the service-account, channel, group-app, notice, system-notification, emotion and
 * server-page screens end to end under Robolectric. Most tests log in first, and several also open
 * a second XMPP connection that sends packets in or collects what the app sends out. Each test
 * starts or builds activities and clicks their views. It then hands waitFor a condition for each
 * result that arrives later, and next() builds whichever activity a click started from its
 * recorded intent. Small static helpers search adapter items and freshly laid-out rows by class,
 * identity, id or exact visible text, so the assertions check what the screens actually show. Some
 * tests bypass the screens and push or run events through AndroidEventManager directly.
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
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.ServiceNumberActivity;
import com.garbenor.gocom.activity.address_books.ServiceNumberAddActivity;
import com.garbenor.gocom.activity.message_center.BusinessChatActivity;
import com.garbenor.gocom.activity.message_center.ChannelChatActivity;
import com.garbenor.gocom.activity.message_center.CheckRequestGroupActivity;
import com.garbenor.gocom.activity.message_center.GroupAppActivity;
import com.garbenor.gocom.activity.message_center.GroupAppInfoActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.MessageActivity;
import com.garbenor.gocom.activity.message_center.MessageChannelActivity;
import com.garbenor.gocom.activity.message_center.MessageWebViewActivity;
import com.garbenor.gocom.activity.message_center.NotifyActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.message_center.SystemNotifyListActivity;
import com.garbenor.gocom.activity.personal_center.SystemSetActivity;
import com.garbenor.gocom.activity.personal_center.whitelists.WriteWishesActivity;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.AppExt;
import com.garbenor.gocom.improtocol.AppExtResult;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.GroupApp;
import com.garbenor.gocom.improtocol.Grp;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.ServiceNumber;
import com.garbenor.gocom.improtocol.Whitelist;
import com.garbenor.im.SystemNotify;
import com.garbenor.im.XMessage;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.utils.HttpUtils;
import com.garbenor.view.XChatEditView;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Service accounts and channels, group apps, notices, system notifications, emotions and the
 * server's pages, through their screens against the stand-in server.
 */
public class ServicesTest extends AppTestBase {

	/** Builds the activity that the given one started last, as the system would. */
	private <T extends Activity> T next(Activity from, Class<T> c) {
		// getNextStartedActivity takes the intent off the shadow's record of started activities,
		// so a second call returns the next one or null; the assertion turns "the click started
		// nothing" into a clear failure.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		// Comparing class names makes a click that opened the wrong screen fail here, instead of
		// later with a confusing error inside buildActivity.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		// Building from the recorded intent keeps the extras the starting screen put in it, and
		// setup() runs the lifecycle through resume so the views exist when this returns.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The items of a list that are of the given class. */
	private static <T> List<T> items(ListView lv, Class<T> c) {
		// The result is in adapter order; a list with no adapter yet gives an empty list rather
		// than throwing, which lets waitFor conditions call this before the screen has loaded.
		List<T> list = new ArrayList<T>();
		Adapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); ++i) {
			// Rows of other types, such as headers or separators holding other objects, are
			// skipped, so counts like size() == 2 count only items of class c.
			if (c.isInstance(a.getItem(i))) {
				list.add(c.cast(a.getItem(i)));
			}
		}
		return list;
	}

	/**
	 * Matching is by identity, not equals, so the item must be the very object the adapter
	 * returned, as the callers get it from items() or account(); -1 means it is not in the list.
	 */
	private static int position(ListView lv, Object item) {
		for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
			if (lv.getAdapter().getItem(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first ServiceNumber item whose id equals the given one, or null when the list
	 * has none yet, which is what the waitFor conditions test for.
	 */
	private static ServiceNumber account(ListView lv, String id) {
		for (ServiceNumber sn : items(lv, ServiceNumber.class)) {
			if (id.equals(sn.getId())) {
				return sn;
			}
		}
		return null;
	}

	/** The view of a list item, laid out by its adapter. */
	private static View row(ListView lv, int position) {
		// Passing null as convertView makes the adapter inflate a new view on every call, with the
		// listeners it attaches. So row(lv, 1) called twice gives two different views, and the
		// tests call it again to read text that changed after a click.
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Depth-first, parent before children, returning the first TextView whose whole text equals
	 * the argument; a partial match does not count, and null means nothing under v shows it.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The button a screen added on the right of its title. */
	private static View titleRight(Activity activity) {
		// The right-hand button is taken to be the last child of the title container, so this
		// relies on each screen adding that button after the rest of its title views.
		ViewGroup title = (ViewGroup) activity.findViewById(R.id.viewTitleContainer);
		return title.getChildAt(title.getChildCount() - 1);
	}

	/**
	 * Looks for a message whose content equals the text exactly, among the XMessage items of the
	 * chat's R.id.lv list.
	 */
	private static boolean hasMessage(Activity chat, String content) {
		for (XMessage m : items((ListView) chat.findViewById(R.id.lv), XMessage.class)) {
			if (content.equals(m.getContent())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aServiceAccountFoundBySearchIsSubscribedAndListed() throws Exception {
		// The search flow has four steps, each gated by a waitFor: the full list of 2 accounts, a
		// search with no match, clearing back to the full list, and a search that leaves only
		// svc-hr.
		assertTrue(login("sunqi", "654321").isSuccess());
		ActivityController<ServiceNumberActivity> controller = Robolectric.buildActivity(ServiceNumberActivity.class,
				new Intent(app, ServiceNumberActivity.class)).setup();
		final ServiceNumberActivity list = controller.get();
		// The title's right button on the subscribed-accounts screen opens the add screen, which
		// next() then builds.
		titleRight(list).performClick();
		final ServiceNumberAddActivity add = next(list, ServiceNumberAddActivity.class);
		final ListView found = (ListView) add.findViewById(R.id.lv);
		waitFor("every account", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return items(found, ServiceNumber.class).size() == 2;
			}
		});
		((EditText) add.findViewById(R.id.etSearch)).setText("天气预报");
		add.findViewById(R.id.btnSearch).performClick();
		final TextView noResult = (TextView) add.findViewById(R.id.tv_noResult);
		waitFor("the no-result text", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The no-result text must both be visible and quote the search term, so a stale
				// message from an earlier search does not satisfy the condition.
				return noResult.getVisibility() == View.VISIBLE && noResult.getText().toString().contains("天气预报");
			}
		});
		add.findViewById(R.id.ivClear).performClick();
		waitFor("every account again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Requiring the result list to be visible again, as well as to hold 2 accounts,
				// checks that clearing the search hides the no-result state.
				return found.getVisibility() == View.VISIBLE && items(found, ServiceNumber.class).size() == 2;
			}
		});
		((EditText) add.findViewById(R.id.etSearch)).setText("人事");
		add.findViewById(R.id.btnSearch).performClick();
		waitFor("the search result", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return items(found, ServiceNumber.class).size() == 1 && account(found, "svc-hr") != null;
			}
		});
		ServiceNumber hr = account(found, "svc-hr");
		// The click goes to the subscribe area of a row laid out off-screen, and reaches whatever
		// listener the adapter attached to that view.
		row(found, position(found, hr)).findViewById(R.id.ll_sub).performClick();
		waitFor("subscribed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.getString(R.string.subscribe_service_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Pausing and resuming the first screen, whose controller was kept for this, makes it run
		// onResume again; the test relies on that to show the new subscription in its list.
		controller.pause().resume();
		final ListView mine = (ListView) list.findViewById(R.id.lv);
		waitFor("the account in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return account(mine, "svc-hr") != null;
			}
		});
	}

	@Test
	public void aChannelAnswersATextAndAMenuClick() throws Exception {
		// This user is expected to be subscribed to svc-hr already, since the list is only waited
		// on, never added to.
		assertTrue(login("zhangsan", "123456").isSuccess());
		ServiceNumberActivity list = startActivity(ServiceNumberActivity.class, new Intent(app, ServiceNumberActivity.class));
		final ListView mine = (ListView) list.findViewById(R.id.lv);
		waitFor("the subscribed accounts", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return account(mine, "svc-hr") != null;
			}
		});
		int position = position(mine, account(mine, "svc-hr"));
		// performItemClick with the laid-out row and its position calls the list's item-click
		// listener as a tap would; the id argument is 0 because the tests never read it.
		mine.performItemClick(row(mine, position), position, 0);
		final ChannelChatActivity chat = next(list, ChannelChatActivity.class);
		((EditText) chat.findViewById(R.id.etTalk)).setText("请假三天");
		chat.findViewById(R.id.btnSend).performClick();
		waitFor("the account's reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The channel answers a text by echoing it with a "received: " prefix, so the
				// reply is found by exact content.
				return hasMessage(chat, "received: 请假三天");
			}
		});
		clickMenu(chat, "查工资");
		waitFor("the answer to the click", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The menu click is answered with a message that names the cell's key, which is
				// how the test tells it reached the account.
				return hasMessage(chat, "你点击了菜单：HR_SALARY");
			}
		});
	}

	/**
	 * Returns the first GroupApp item with the given id, or null while the app list has not
	 * loaded.
	 */
	private static GroupApp groupApp(ListView lv, String id) {
		for (GroupApp a : items(lv, GroupApp.class)) {
			if (id.equals(a.getId())) {
				return a;
			}
		}
		return null;
	}

	/** Opens the group's chat and waits for its group info, which names its manager. */
	private GroupChatActivity openGroupChat(String id, String name, int members) throws Exception {
		final GroupChatActivity chat = startActivity(GroupChatActivity.class,
				new Intent(app, GroupChatActivity.class).putExtra("id", id).putExtra("name", name));
		final String title = name + "(" + members + chat.getString(R.string.people) + ")";
		waitFor("the group info", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(chat.getWindow().getDecorView(), title) != null;
			}
		});
		return chat;
	}

	@Test
	public void aManagerInstallsAGroupAppFromTheChatsPanelAndUninstallsIt() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// In this group the logged-in user is not the manager, so opening the panel must not offer
		// the add-app plugin.
		GroupChatActivity member = openGroupChat("g-partner", "合作伙伴群", 4);
		member.findViewById(R.id.btnAdd).performClick();
		// idle() lets the panel finish appearing before the absence of the plugin is asserted;
		// without it the check could pass only because nothing had shown yet.
		idle();
		assertNull(findText(member.findViewById(R.id.chatEditView), "添加应用"));
		final GroupChatActivity chat = openGroupChat("g-mobile", "移动开发组", 3);
		clickPlugin(chat, "添加应用");
		// The intent is read by hand instead of through next() because the controller is kept for
		// the pause and resume below.
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(GroupAppActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<GroupAppActivity> controller = Robolectric.buildActivity(GroupAppActivity.class, open).setup();
		GroupAppActivity apps = controller.get();
		final ListView list = (ListView) apps.findViewById(R.id.lv_groupapp);
		waitFor("the group's apps", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return groupApp(list, "gapp-sign") != null;
			}
		});
		// ifInstallEd is "0" before installing and is expected to become "1" once the list
		// reloads.
		assertEquals("0", groupApp(list, "gapp-sign").ifInstallEd());
		int position = position(list, groupApp(list, "gapp-sign"));
		list.performItemClick(row(list, position), position, 0);
		final GroupAppInfoActivity info = next(apps, GroupAppInfoActivity.class);
		final TextView button = (TextView) info.findViewById(R.id.groupapp_btn);
		waitFor("the app's details", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The button shows the add text only once the app's details have loaded, so that
				// text gates the first click.
				return info.getString(R.string.addapp).equals(button.getText().toString());
			}
		});
		// The same button installs here and, at its second click below, uninstalls; the toast and
		// the status text tell the two results apart.
		button.performClick();
		waitFor("installed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return info.getString(R.string.add_app_success).equals(ShadowToast.getTextOfLatestToast())
						&& info.getString(R.string.alreadyadd).equals(((TextView) info.findViewById(R.id.groupapp_no)).getText().toString());
			}
		});
		// The group chat opened earlier is still live, and the installed app is expected to appear
		// in its plugin panel without reopening it.
		waitFor("the app in the chat's panel", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(chat.findViewById(R.id.chatEditView), "签到") != null;
			}
		});
		// Resuming the app list makes it read the apps again, which is how the installed flag
		// reaches the GroupApp item.
		controller.pause().resume();
		waitFor("the list shows it installed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "1".equals(groupApp(list, "gapp-sign").ifInstallEd());
			}
		});
		button.performClick();
		waitFor("uninstalled", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return info.getString(R.string.delete_app_success).equals(ShadowToast.getTextOfLatestToast())
						&& info.getString(R.string.noadd).equals(((TextView) info.findViewById(R.id.groupapp_no)).getText().toString());
			}
		});
	}

	@Test
	public void textSentToAGroupAppReachesItAsTyped() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// The content mixes <, & and double quotes, so the assertion checks they survive the round
		// trip without being escaped or dropped.
		AppExt text = new AppExt();
		text.setGroupId("g-mobile");
		text.setExtId("gapp-sign");
		text.setMsgType("text");
		text.setContent("1<2 & \"3\"");
		// runEvent returns the finished Event, so the AppExtResult is read from its first return
		// parameter with no waiting.
		Event sent = AndroidEventManager.getInstance().runEvent(EventCode.SEND_APP_EXT, text);
		assertEquals("已处理：1<2 & \"3\"", ((AppExtResult) sent.getReturnParamAtIndex(0)).getContent());
	}

	/** The next grp packet of the type that the collector gets, or null. */
	private static Grp nextGrp(PacketCollector collector, String type) {
		// Each nextResult call waits up to 5000 ms. Packets of other types are skipped, and null
		// is returned once a wait ends with nothing. The cast to Grp holds for the collectors in
		// this class because they filter on Grp.
		for (Packet p = collector.nextResult(5000); p != null; p = collector.nextResult(5000)) {
			if (type.equals(((Grp) p).mAttris.getAttributeValue("type"))) {
				return (Grp) p;
			}
		}
		return null;
	}

	/** Clicks the plugin of the chat's panel that is labelled with the text. */
	private static void clickPlugin(Activity chat, String label) {
		// Opening the panel and running idle() makes its plugin cells exist before they are
		// searched for.
		chat.findViewById(R.id.btnAdd).performClick();
		idle();
		View name = findText(chat.findViewById(R.id.chatEditView), label);
		assertNotNull("no plugin " + label, name);
		((View) name.getParent()).findViewById(R.id.btn_itemPhoto).performClick();
	}

	@Test
	public void aWishTypedPastItsFiftyCharactersKeepsTheFirstFifty() throws Exception {
		// No login is needed here; the screen is started only with the name of the person the wish
		// is for.
		WriteWishesActivity wish = startActivity(WriteWishesActivity.class,
				new Intent(app, WriteWishesActivity.class).putExtra("presentname", "李四"));
		EditText text = (EditText) wish.findViewById(R.id.send_wishes_et);
		// new char[50] holds 50 '\0' characters, so the replace makes a string of exactly 50
		// copies of one character.
		String fifty = new String(new char[50]).replace('\0', '好');
		text.setText(fifty);
		text.setSelection(50);
		// Appending a 51st character must leave the text at the first 50 and the cursor at 50, so
		// the field is expected to reject the extra character rather than cut something else.
		text.getText().append("多");
		assertEquals(fifty, text.getText().toString());
		assertEquals(50, text.getSelectionStart());
	}

	@Test
	public void aNoticeIsSentIntoTheGroup() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		// The collector is created before the notice is sent, so the packet cannot arrive before
		// anything is collecting it.
		PacketCollector inbox = lisi.createPacketCollector(new PacketTypeFilter(Grp.class));
		GroupChatActivity chat = startActivity(GroupChatActivity.class,
				new Intent(app, GroupChatActivity.class).putExtra("id", "g-mobile").putExtra("name", "移动开发组"));
		clickPlugin(chat, "通知");
		// The plugin starts the notice screen for a result, so the request code and intent come
		// from getNextStartedActivityForResult.
		ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(NotifyActivity.class.getName(), request.intent.getComponent().getClassName());
		final NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, request.intent).setup().get();
		((EditText) notify.findViewById(R.id.ed_notifytitle)).setText("周五团建");
		((EditText) notify.findViewById(R.id.ed_notifycontent)).setText("下午三点出发");
		titleRight(notify).performClick();
		// Tapping the title's right button is expected to send the notice and finish the screen,
		// so finishing is what the test waits for.
		waitFor("the notice page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notify.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(notify).getResultCode());
		// The notice screen was built apart from the chat, so its result is handed to the chat as
		// onActivityResult would receive it, and that is what sends the group packet.
		shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(notify).getResultIntent());
		Grp arrived = nextGrp(inbox, "information");
		assertNotNull(arrived);
		// The "mid" preference is expected to hold the id of the group the notice went to.
		assertEquals("g-mobile", app.getSharedPreferences("myDataShare", 0).getString("mid", null));
		assertEquals("g-mobile", arrived.mAttris.getAttributeValue("guid"));
		assertEquals("周五团建", arrived.getInfoContent().title);
		// The notice arrives as an information packet whose link points at a notice page, with the
		// typed title carried along.
		assertTrue(arrived.getInfoContent().href.contains("/notice/"));
	}

	@Test
	public void anInvitationIsListedAsASystemNotificationAndApproved() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// The recorder exists before the invitation is sent, so a system-notification event that
		// comes at once is not missed.
		final EventRecorder notified = new EventRecorder(EventCode.NOTIFY_SYSTEMNOTIFY_LIST);
		XMPPConnection lisi = connectPeer("lisi", "123456");
		PacketCollector replies = lisi.createPacketCollector(new PacketTypeFilter(Grp.class));
		Grp invite = new Grp();
		invite.mAttris.addAttribute("type", "invite");
		invite.mAttris.addAttribute("guid", "g-company");
		invite.mAttris.addAttribute("userid", "wujiu@partner.garbenor.com");
		lisi.sendPacket(invite);
		// The server first answers the inviting connection with result "waiting", which means the
		// invitation waits for approval.
		assertEquals("waiting", ((Grp) replies.nextResult(5000)).mAttris.getAttributeValue("result"));
		waitFor("the request", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notified.last() != null;
			}
		});
		SystemNotifyListActivity list = startActivity(SystemNotifyListActivity.class, new Intent(app, SystemNotifyListActivity.class));
		final ListView lv = (ListView) list.findViewById(R.id.lv);
		// The list is expected to hold only this request, so its first item is the one just made;
		// check state 0 means not yet handled.
		final SystemNotify sn = items(lv, SystemNotify.class).get(0);
		assertEquals("g-company", sn.getGroupId());
		assertEquals(0, sn.getCheckState());
		lv.performItemClick(row(lv, 0), 0, 0);
		final CheckRequestGroupActivity check = next(list, CheckRequestGroupActivity.class);
		// The detail text counts the people invited, here 1.
		assertEquals("李四邀请1人加入本群", ((TextView) check.findViewById(R.id.apply_detail)).getText().toString());
		check.findViewById(R.id.btnAgree).performClick();
		waitFor("approved", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Approving must both finish the screen and set the item's check state to 1, on
				// the same object the list held.
				return check.isFinishing() && sn.getCheckState() == 1;
			}
		});
		// After approval the inviting connection gets an adduser packet whose first member is the
		// person who was invited.
		Grp added = nextGrp(replies, "adduser");
		assertNotNull(added);
		assertEquals("wujiu@partner.garbenor.com", added.getGroupMembers().get(0).getId());
		// The group as the other tests know it.
		final EventRecorder removed = new EventRecorder(EventCode.IM_DeleteGroupMember);
		// Removing the added member restores the group's membership, and the wait makes sure the
		// removal ran before the test ends.
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_DeleteGroupMember, "g-company", "wujiu@partner.garbenor.com", "吴九");
		waitFor("the member removed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return removed.last() != null;
			}
		});
	}

	/**
	 * Looks up a stored emotion by its icon name through a synchronous event; null means the user
	 * has not added it.
	 */
	private Object emotionByIcon(String icon) {
		return AndroidEventManager.getInstance().runEvent(EventCode.READ_EMOTION_BYICON, icon).getReturnParamAtIndex(0);
	}

	@Test
	public void aReceivedEmotionIsAddedToMineAndDeletedInTheEditor() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final EventRecorder changed = new EventRecorder(EventCode.ADD_EMOTION_SUCCESS, EventCode.DELETE_EMOTION_SUCCESS);
		XMPPConnection lisi = connectPeer("lisi", "123456");
		// An empty text message is turned into an emotion by its msgtype, id, icon and name
		// attributes.
		Msg emotion = textMessage("zhangsan", "");
		emotion.mAttris.addAttribute("msgtype", "emotion");
		emotion.mAttris.addAttribute("emotionid", "e-dog-1");
		emotion.mAttris.addAttribute("icon", "dog-tail.png");
		emotion.mAttris.addAttribute("emotionname", "摇尾巴");
		lisi.sendPacket(emotion);
		final SingleChatActivity chat = startActivity(SingleChatActivity.class,
				new Intent(app, SingleChatActivity.class).putExtra("id", "lisi@" + DOMAIN).putExtra("name", "李四"));
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		waitFor("the emotion", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A received emotion is listed as its name in square brackets.
				return hasMessage(chat, "[摇尾巴]");
			}
		});
		// Receiving an emotion must not store it; only the menu action below adds it.
		assertNull(emotionByIcon("dog-tail.png"));
		// The emotion is the newest message, so it is taken to be the last row of the list.
		int position = lv.getCount() - 1;
		// The long-click listener is called directly; it is expected to show a popup whose grid
		// holds the message actions.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, position), position, 0);
		View menu = shadowOf(app).getLatestPopupWindow().getContentView();
		GridView items = (GridView) menu.findViewById(R.id.menu_gridview);
		for (int i = 0; i < items.getAdapter().getCount(); ++i) {
			View item = items.getAdapter().getView(i, null, items);
			// Each grid cell is laid out fresh, and only the cell showing the add-emotion text is
			// clicked.
			if (findText(item, "添加表情") != null) {
				item.performClick();
			}
		}
		waitFor("added", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return changed.first(EventCode.ADD_EMOTION_SUCCESS) != null;
			}
		});
		assertNotNull(emotionByIcon("dog-tail.png"));

		EditExpressionActivity editor = startActivity(EditExpressionActivity.class, new Intent(app, EditExpressionActivity.class));
		editor.findViewById(R.id.emotion_title_edit).performClick();
		GridView grid = (GridView) editor.findViewById(R.id.emotion_gridview);
		// The editor must list exactly the one emotion just added, which also shows it held none
		// before.
		assertEquals(1, grid.getAdapter().getCount());
		// In edit mode, clicking the cell selects it for deletion, and idle() lets that take
		// effect before done is pressed.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		idle();
		editor.findViewById(R.id.del_done).performClick();
		waitFor("deleted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return changed.first(EventCode.DELETE_EMOTION_SUCCESS) != null;
			}
		});
		assertNull(emotionByIcon("dog-tail.png"));
		// The editor's grid is expected to be empty right after deletion, without reopening the
		// screen.
		assertEquals(0, grid.getAdapter().getCount());
	}

	/**
	 * Reads the emotion packages held in XChatEditView's static facePackage list, which the store
	 * is expected to update when a package is subscribed or cancelled.
	 */
	private static boolean hasPackage(String id) {
		for (Emotion e : XChatEditView.facePackage) {
			if (id.equals(e.getId())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void anEmotionPackageIsSubscribedInTheStore() throws Exception {
		assertTrue(login("wangwu", "123456").isSuccess());
		final SingleChatActivity chat = startActivity(SingleChatActivity.class,
				new Intent(app, SingleChatActivity.class).putExtra("id", "lisi@" + DOMAIN).putExtra("name", "李四"));
		chat.findViewById(R.id.btnExpression).performClick();
		// Opening the emotion panel and then its background button leads to the store screen.
		chat.findViewById(R.id.facetype_bg).performClick();
		ExpressionEntryActivity store = next(chat, ExpressionEntryActivity.class);
		final ListView lv = (ListView) store.findViewById(R.id.lv);
		waitFor("the store's packages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return items(lv, Emotion.class).size() == 2;
			}
		});
		assertFalse(hasPackage("e-dog"));
		// The store is expected to list exactly 2 packages, with the one under test at row 1.
		final View dog = row(lv, 1);
		assertEquals("小狗", ((TextView) dog.findViewById(R.id.expressionName)).getText().toString());
		assertEquals("订阅", ((TextView) dog.findViewById(R.id.tv_button)).getText().toString());
		// The same download area subscribes and, when clicked again, cancels; the button text
		// switches between the two words the assertions check.
		dog.findViewById(R.id.ll_download).performClick();
		waitFor("subscribed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "取消".equals(((TextView) row(lv, 1).findViewById(R.id.tv_button)).getText().toString());
			}
		});
		// The store sets this static flag after a subscription, and the test expects it set.
		assertTrue(ExpressionEntryActivity.mChangEditView);
		assertTrue(hasPackage("e-dog"));
		row(lv, 1).findViewById(R.id.ll_download).performClick();
		waitFor("cancelled", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "订阅".equals(((TextView) row(lv, 1).findViewById(R.id.tv_button)).getText().toString());
			}
		});
		assertFalse(hasPackage("e-dog"));
	}

	@Test
	public void thePostsRowOpensItsPage() throws Exception {
		// A user the other tests leave alone: the server tells each user of its posts once.
		final EventRecorder login = new EventRecorder(EventCode.IM_Login);
		// The login is pushed as an event with the server's address and port, rather than through
		// login(), so that a separate user can be used.
		AndroidEventManager.getInstance().pushEvent(EventCode.GC_Login, "zhengshi@partner.garbenor.com", "123456", "127.0.0.1",
				sServer.getXmlPort());
		waitFor("IM_Login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.last() != null;
			}
		});
		assertTrue(login.last().isSuccess());
		waitFor("the posts row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The posts row is expected to be created after login without any action by the
				// user.
				return RecentChatManager.getInstance().getRecentChat("posts") != null;
			}
		});
		MessageActivity recent = startActivity(MessageActivity.class, new Intent(app, MessageActivity.class));
		ListView lv = (ListView) recent.findViewById(R.id.lv);
		RecentChat posts = null;
		// If the list held more than one posts row the last one would be kept, but the test
		// expects exactly one.
		for (RecentChat rc : items(lv, RecentChat.class)) {
			if ("posts".equals(rc.getId())) {
				posts = rc;
			}
		}
		assertNotNull(posts);
		assertEquals("年会通知", posts.getContent());
		int position = position(lv, posts);
		lv.performItemClick(row(lv, position), position, 0);
		MessageWebViewActivity page = next(recent, MessageWebViewActivity.class);
		// The page is loaded with loadUrl, so the shadow's last loaded URL is the list page the
		// row opened.
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.contains("mMsgPlacardList.jsp"));
		// Fetching the same URL over HTTP checks that the server's page lists the post the row
		// showed.
		assertTrue(HttpUtils.doGetString(url).contains("年会通知"));
	}

	/** Robolectric's web view drops what is posted; this one keeps it. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * Set by postUrl, and null until the web view posts something.
		 */
		String postedUrl;
		byte[] posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			posted = postData;
		}
	}

	@Test
	@Config(shadows = ShadowPostingWebView.class)
	public void theMailListIsPostedWithThePasswordOutOfItsAddress() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		MessageWebViewActivity page = startActivity(MessageWebViewActivity.class,
				new Intent(app, MessageWebViewActivity.class).putExtra("id", "email").putExtra("name", "邮件"));
		ShadowPostingWebView web = Shadow.extract(page.findViewById(R.id.webView));
		// No URL was loaded the ordinary way, which shows the mail screen posts its list request
		// instead.
		assertNull(web.getLastLoadedUrl());
		assertTrue(web.postedUrl, web.postedUrl.endsWith("/mail/list.jsp"));
		// The body is form-encoded and carries the full user id, the password and page=1; the
		// password travels only in the body, not in the posted URL.
		assertEquals("username=zhangsan@" + DOMAIN + "&password=e14fcd72fc01736928c70c08a0328de5&page=1", new String(web.posted));
	}

	@Test
	public void aWhitelistRequestMakesTheValidateRow() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		XMPPConnection lisi = connectPeer("lisi", "123456");
		Whitelist request = new Whitelist();
		request.mAttris.addAttribute("type", "whitelistrequest");
		request.mAttris.addAttribute("fromid", "lisi@" + DOMAIN);
		request.mAttris.addAttribute("toid", "zhangsan@" + DOMAIN);
		request.mAttris.addAttribute("memo", "我是李四");
		// The request names both ends and a memo, and is sent from the second connection to the
		// logged-in user.
		lisi.sendPacket(request);
		waitFor("the validate row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RecentChatManager.getInstance().getRecentChat("validate") != null;
			}
		});
		// The validate row's content is the sender's display name, a colon and the memo.
		assertEquals("李四:我是李四", RecentChatManager.getInstance().getRecentChat("validate").getContent());
	}

	/**
	 * Returns the first RecentChat item in the list with the given id, or null while it is
	 * missing.
	 */
	private static RecentChat recentChat(ListView lv, String id) {
		for (RecentChat rc : items(lv, RecentChat.class)) {
			if (id.equals(rc.getId())) {
				return rc;
			}
		}
		return null;
	}

	@Test
	public void serviceAccountsAreFoldedInTheRecentChatsUntilTheSettingUnfoldsThem() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final ChannelChatActivity chat = startActivity(ChannelChatActivity.class,
				new Intent(app, ChannelChatActivity.class).putExtra("id", "svc-news").putExtra("name", "公司新闻"));
		((EditText) chat.findViewById(R.id.etTalk)).setText("订阅了");
		// Sending a message makes the account a recent chat, and its echoed reply becomes the
		// latest message.
		chat.findViewById(R.id.btnSend).performClick();
		waitFor("the account's reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hasMessage(chat, "received: 订阅了");
			}
		});
		MessageActivity recent = startActivity(MessageActivity.class, new Intent(app, MessageActivity.class));
		final ListView lv = (ListView) recent.findViewById(R.id.lv);
		waitFor("the fold", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recentChat(lv, "channelfold") != null;
			}
		});
		// While folded, service accounts share the channelfold row, whose content is the account
		// name, a colon and its last message, and the account has no row of its own.
		assertEquals("公司新闻:received: 订阅了", recentChat(lv, "channelfold").getContent());
		assertNull(recentChat(lv, "svc-news"));
		int position = position(lv, recentChat(lv, "channelfold"));
		lv.performItemClick(row(lv, position), position, 0);
		MessageChannelActivity channels = next(recent, MessageChannelActivity.class);
		// The fold row opens a screen that lists the folded accounts one by one.
		assertNotNull(recentChat((ListView) channels.findViewById(R.id.lv), "svc-news"));

		SystemSetActivity settings = startActivity(SystemSetActivity.class, new Intent(app, SystemSetActivity.class));
		// The switch toggles folding; idle() lets the recent-chat list, still live from the screen
		// above, rebuild before it is checked.
		settings.findViewById(R.id.mSlideSwitchViewChannelFold).performClick();
		idle();
		assertNotNull(recentChat(lv, "svc-news"));
		assertNull(recentChat(lv, "channelfold"));
		// Clicking the switch a second time folds the accounts again, so the account's own row
		// disappears.
		settings.findViewById(R.id.mSlideSwitchViewChannelFold).performClick();
		idle();
		assertNull(recentChat(lv, "svc-news"));
	}

	/** Opens the channel of an account and clicks the cell of its menu labelled with the text. */
	private ChannelChatActivity clickMenu(String appId, String name, String label) throws Exception {
		ChannelChatActivity chat = startActivity(ChannelChatActivity.class,
				new Intent(app, ChannelChatActivity.class).putExtra("id", appId).putExtra("name", name));
		clickMenu(chat, label);
		return chat;
	}

	/** Clicks the cell of the channel's menu labelled with the text, once the menu is there. */
	private void clickMenu(ChannelChatActivity chat, final String label) throws Exception {
		// The menu container's child cells are what gets searched and clicked.
		final ViewGroup cells = (ViewGroup) chat.findViewById(R.id.meunview);
		waitFor("the menu", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(cells, label) != null;
			}
		});
		// Every cell containing the label is clicked, so the labels of a menu are expected to be
		// distinct.
		for (int i = 0; i < cells.getChildCount(); ++i) {
			if (findText(cells.getChildAt(i), label) != null) {
				cells.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void aMenuReadAgainReplacesTheCellsOfTheOpenChannel() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		ChannelChatActivity chat = startActivity(ChannelChatActivity.class,
				new Intent(app, ChannelChatActivity.class).putExtra("id", "svc-it").putExtra("name", "IT服务台"));
		final ViewGroup cells = (ViewGroup) chat.findViewById(R.id.meunview);
		waitFor("the menu", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(cells, "报修") != null;
			}
		});
		// The recorder is made before the event is pushed, so its completion cannot be missed.
		final EventRecorder update = new EventRecorder(EventCode.Service_UpdateMeun);
		AndroidEventManager.getInstance().pushEvent(EventCode.Service_UpdateMeun, "svc-it");
		waitFor("the menu read again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return update.last() != null;
			}
		});
		// idle() lets the open channel apply the menu it read again before its cells are counted.
		idle();
		// The menu read the second time is expected to hold a single cell, and the count shows the
		// old cells were replaced rather than added to.
		assertEquals(1, cells.getChildCount());
	}

	@Test
	public void aNewsCardOpensTheBusinessChatWhoseTitleButtonOpensItsPage() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// The recorder is made before the menu click, as the image download can finish at any time
		// after it.
		final EventRecorder image = new EventRecorder(EventCode.BIZ_DownloadRightImage);
		clickMenu("svc-news", "公司新闻", "最新");
		MessageActivity recent = startActivity(MessageActivity.class, new Intent(app, MessageActivity.class));
		final ListView lv = (ListView) recent.findViewById(R.id.lv);
		waitFor("the business row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RecentChat rc = recentChat(lv, "svc-news");
				// The menu click makes the account's recent row a business one, and only then does
				// the row open the business chat.
				return rc != null && rc.getActivityType() == ActivityType.BIZ;
			}
		});
		int position = position(lv, recentChat(lv, "svc-news"));
		lv.performItemClick(row(lv, position), position, 0);
		final BusinessChatActivity biz = next(recent, BusinessChatActivity.class);
		// The news card is already in the business chat when it opens, so it is checked without
		// waiting.
		assertTrue(hasMessage(biz, "公司获得年度创新奖"));
		// The title's right button is taken from the image download event, so the test waits for
		// that event before clicking.
		waitFor("the title button", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.last() != null;
			}
		});
		idle();
		titleRight(biz).performClick();
		idle();
		Intent page = shadowOf(biz).getNextStartedActivity();
		// The title button opens the news page in the web-app screen.
		assertEquals(NetAppWebViewActivity.class.getName(), page.getComponent().getClassName());
	}

	@Test
	public void aStatusCardsButtonIsAnswered() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		final ChannelChatActivity chat = clickMenu("svc-it", "IT服务台", "报修");
		final ListView lv = (ListView) chat.findViewById(R.id.lv);
		waitFor("the status card", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hasMessage(chat, "报修单");
			}
		});
		// The status card is the newest message, so it is the last row, laid out fresh so its
		// buttons have their listeners.
		View card = row(lv, lv.getAdapter().getCount() - 1);
		assertNotNull(findText(card, "笔记本电脑"));
		// Clicking the card's confirm button sends it to the account, and the answer comes back as
		// a dialog message.
		findText(card, "确认").performClick();
		waitFor("the answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && "已处理：确认".equals(shadowOf(dialog).getMessage().toString());
			}
		});
	}
}
