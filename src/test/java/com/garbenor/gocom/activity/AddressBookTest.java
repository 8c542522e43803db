/*
 * Tests the address-book screens end to end under Robolectric. Each test logs in, builds a first
 * screen, then moves on by taking the intent the app last started and building that activity by
 * hand. mStack stands in for the system back stack: next() pauses the current top before it sets
 * up the new screen, back() destroys the finished top and resumes the one beneath it, and
 * leaveScreens() unwinds whatever is left after every test. Helpers read rows and visible text by
 * walking the view tree. Tests wait on app events through EventRecorder or poll a condition with
 * waitFor. Every group a test creates is dismissed on the server afterwards.
 */
package com.garbenor.gocom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.address_books.AddMemberFromAdbActivity;
import com.garbenor.gocom.activity.address_books.AddMemberFromOrgActivity;
import com.garbenor.gocom.activity.address_books.AddressBooksActivity;
import com.garbenor.gocom.activity.address_books.AddressBooksNewActivity;
import com.garbenor.gocom.activity.address_books.DepartmentMemberActivity;
import com.garbenor.gocom.activity.address_books.DetailDepartmentActivity;
import com.garbenor.gocom.activity.address_books.GroupDetailActivity;
import com.garbenor.gocom.activity.address_books.GroupListActivity;
import com.garbenor.gocom.activity.address_books.OrganizationAddressBookActivity;
import com.garbenor.gocom.activity.address_books.SearchActivity;
import com.garbenor.gocom.activity.address_books.SelectedUsersActivity;
import com.garbenor.gocom.activity.address_books.SelectorJsModel;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.activity.message_center.EnhancedSearchActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.GroupMemberActivity;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.personal_center.BigAvatarActivity;
import com.garbenor.gocom.improtocol.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The address book tab, the organisation tree, contacts' and departments' details, org search,
 * groups, and making groups through the pickers, each from the main screen's address-book tab as
 * zhangsan against the stand-in server.
 */
public class AddressBookTest extends AppTestBase {

	/**
	 * The logged-in user's full id. The group-creation tests use it to check that the creator is
	 * added to the member set even though he was never picked.
	 */
	private static final String ZHANGSAN = "zhangsan@" + DOMAIN;

	/** The screens opened, the top one last: the top one is resumed, the others paused. */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();

	/** The groups a test made: they go at its end, so that the server is left as it was. */
	private final List<String> mGroupsMade = new ArrayList<String>();

	/**
	 * Runs after each test. Groups are dismissed first, while the session from the test's login is
	 * still there, and only then are the screens torn down. A failed dismissal fails the test
	 * here.
	 */
	@After
	public void leaveScreens() {
		for (String groupId : mGroupsMade) {
			assertTrue(AndroidEventManager.getInstance().runEvent(EventCode.IM_DismissGroup, groupId).isSuccess());
		}
		// Only the top controller is still resumed, because next() paused each one under it. So
		// only the top needs a pause before stop.
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).pause();
		}
		// Stops and destroys from the top down, the reverse of the order the screens were opened.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			mStack.get(i).stop().destroy();
		}
		// selectorJsModel is static, so a fresh model keeps one test's banned, preselected and
		// limit settings from leaking into the next.
		NetAppWebViewActivity.selectorJsModel = new SelectorJsModel();
	}

	/**
	 * Throws IndexOutOfBoundsException if no screen has been opened yet.
	 */
	private Activity top() {
		return mStack.get(mStack.size() - 1).get();
	}

	/** Starts the activity the app asked for last, as the system would: the top one pauses. */
	private <T extends Activity> T next(Class<T> c) {
		// Idles first so that work the tap posted, such as a deferred startActivity, has run
		// before the started intent is read.
		idle();
		// getNextStartedActivity consumes the intent, so each start can be taken once. A second
		// next() for the same start fails the assertNotNull.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		// The old top is paused before the new activity is set up, in the order Android uses when
		// one screen covers another.
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).pause();
		}
		// setup() takes the activity through create, start, postCreate and resume. The intent the
		// app built is passed in, so its extras reach the new screen.
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		mStack.add(controller);
		return controller.get();
	}

	/** The top screen has finished: it goes, and the one under it comes back. */
	private Activity back() {
		// back() relies on the screen having called finish() itself; if it hasn't, the assertion
		// names the class.
		ActivityController<? extends Activity> gone = mStack.remove(mStack.size() - 1);
		assertTrue(gone.get().getClass().getSimpleName() + " finished", gone.get().isFinishing());
		gone.pause().stop().destroy();
		// Resuming the screen beneath lets it react to what the finished screen left behind, as it
		// would on return.
		mStack.get(mStack.size() - 1).resume();
		return top();
	}

	/** Logs zhangsan in and opens the main screen's address-book tab. */
	private AddressBooksActivity openAddressBook() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// MainActivity is built directly rather than through next(), because nothing started it;
		// it becomes the bottom of mStack.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		mStack.add(main);
		main.get().findViewById(R.id.tab_addressbooks).performClick();
		// The tab hosts its screens in an ActivityGroup, so the address book is never started
		// through the app. It is read from the group's LocalActivityManager instead.
		final AddressBooksActivity adb = (AddressBooksActivity) AddressBooksNewActivity.group.getLocalActivityManager()
				.getCurrentActivity();
		// Polls the activity's mGetSuccess flag until the saved contacts and groups have loaded.
		waitFor("the address book", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adb.mGetSuccess;
			}
		});
		return adb;
	}

	/** Opens the organisation from the tab and goes down to the department by its path. */
	private OrganizationAddressBookActivity openOrganization(String... path) throws Exception {
		AddressBooksActivity adb = openAddressBook();
		// The row's label is read from the app's string resources, so the match follows whatever
		// text the row shows.
		clickRow((ListView) adb.findViewById(R.id.lv), app.getString(R.string.addressbooks_online));
		OrganizationAddressBookActivity org = next(OrganizationAddressBookActivity.class);
		// Waits for a root-level entry, so the first level has loaded before any element of the
		// path is tapped.
		waitForText(org, "合作伙伴");
		// With an empty path, the root level is returned as it is.
		goDown(org, path);
		return org;
	}

	// ---- reading and driving the screens

	/** The texts of the list's rows, in order, each row's texts joined by spaces. */
	private static List<String> rowTexts(AdapterView<?> lv) {
		// getView(i, null, lv) makes the adapter inflate a fresh view for every position. Rows
		// that are not laid out on screen are read too.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			texts.add(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return texts;
	}

	private static List<String> firstWords(List<String> rows) {
		List<String> words = new ArrayList<String>();
		for (String row : rows) {
			// Keeps the text before the first space: "移动开发组 3人" gives "移动开发组". A section letter
			// with no space is kept whole.
			words.add(row.split(" ")[0]);
		}
		return words;
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, StringBuilder sb) {
		// Views that are INVISIBLE or GONE, and everything under them, are skipped, so hidden text
		// never enters an assertion.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only non-blank text counts, trimmed and joined with single spaces in depth-first order.
		// A group row with a name view and a count view yields "全员群 6人".
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			sb.append(sb.length() > 0 ? " " : "").append(((TextView) v).getText().toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Taps the list row that shows the text. */
	private static void clickRow(AdapterView<?> lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			// A contains match, and the first matching row wins. A text that is also part of an
			// earlier row's text picks that earlier row.
			if (texts(row).contains(text)) {
				// Calls the list's OnItemClickListener with the fresh row view and the adapter's
				// item id, as a real tap would.
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rowTexts(lv));
	}

	/** Taps the visible view showing exactly the text, or the clickable view holding it. */
	private static void clickText(Activity a, String text) {
		// Unlike clickRow, the text must equal a view's whole trimmed text.
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in " + texts(a), v);
		// Climbs to the nearest clickable ancestor, since the label is often not the view with the
		// listener. If none is clickable, the topmost view reached is clicked.
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Taps the view of the id inside the row (a RecyclerView item) that shows the text. */
	private static void clickInRow(Activity a, String text, int id) {
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in " + texts(a), v);
		// Climbs until an ancestor contains the id, that is, the row holding both the label and
		// the button. If the id is never found, the cast of the root's parent throws
		// ClassCastException.
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		v.findViewById(id).performClick();
	}

	/**
	 * Returns the first exact trimmed match in depth-first order, or null. Hidden branches are not
	 * searched.
	 */
	private static TextView findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView tv = findText(((ViewGroup) v).getChildAt(i), text);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	private static <T extends View> T findFirst(View v, Class<T> c) {
		// Visibility is checked only on the candidate. Children of a hidden group are still
		// searched, unlike in findText.
		if (c.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = findFirst(((ViewGroup) v).getChildAt(i), c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void waitForText(final Activity a, final String text) throws Exception {
		waitUntil(a, text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(a.getWindow().getDecorView(), text) != null;
			}
		});
	}

	/** Taps the department (or domain) and waits until its level has loaded. */
	private void goDown(Activity org, String... path) throws Exception {
		for (String name : path) {
			// A new recorder is made before each tap, so the GC_GetORG event that the tap raises
			// cannot be missed. An earlier level's event cannot satisfy this level's wait.
			EventRecorder loaded = new EventRecorder(EventCode.GC_GetORG);
			clickText(org, name);
			waitForEvent(loaded, EventCode.GC_GetORG);
			// Idling lets the screen draw the loaded level before the next name is looked for in
			// it.
			idle();
		}
	}

	private void waitUntil(Activity a, String what, Callable<Boolean> condition) throws Exception {
		try {
			waitFor(what, condition);
		} catch (AssertionError e) {
			// Rethrows with the screen's visible text added to the message. The original stack
			// trace is not kept.
			throw new AssertionError(e.getMessage() + "; the screen shows: " + texts(a));
		}
	}

	private Event waitForEvent(final EventRecorder recorder, final int code) throws Exception {
		waitFor("event " + code, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recorder.first(code) != null;
			}
		});
		return recorder.first(code);
	}

	/** The ids of the group's members as the server has them. */
	private List<String> membersOf(String groupId) {
		// runEvent runs the event and hands it back. Return parameter 0 holds the members as User
		// objects.
		Event e = AndroidEventManager.getInstance().runEvent(EventCode.IM_GetGroupMembersForDetail, groupId);
		List<String> ids = new ArrayList<String>();
		for (Object u : (List<?>) e.getReturnParamAtIndex(0)) {
			ids.add(((User) u).getId());
		}
		return ids;
	}

	private static void type(EditText et, String text) {
		// Sets the text and then sends only an Enter key-down, which the search screens take as
		// submitting the query.
		et.setText(text);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	// ---- the jobs

	@Test
	public void theTabListsMySavedContactsAndGroupsInSections() throws Exception {
		final AddressBooksActivity adb = openAddressBook();
		final ListView lv = (ListView) adb.findViewById(R.id.lv);
		List<String> rows = rowTexts(lv);
		// The first four rows come before any contact, with a second header opening the saved
		// groups. Saved users come last, each section letter just before its names.
		assertEquals(Arrays.asList("企业通讯录", "群组", "服务号", "群组"), rows.subList(0, 4));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("移动开发组 3人", "全员群 6人")));
		// a user's row shows his duty too once his vCard is in
		assertEquals(Arrays.asList("W", "吴九", "Z", "赵六"), firstWords(rows.subList(rows.size() - 4, rows.size())));

		// a long press on 赵六 and "delete" take him out of the book, here and on the server
		int pos = firstWords(rowTexts(lv)).indexOf("赵六");
		// A long press on the contact's row, then menu item 1, removes him. The row view is built
		// fresh because the list is not laid out.
		View row = lv.getAdapter().getView(pos, null, lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
		adb.onContextItemSelected(new RoboMenuItem(1));
		waitUntil(adb, "赵六 to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter can be null while the list is rebuilt after the removal.
				return lv.getAdapter() != null && !firstWords(rowTexts(lv)).contains("赵六");
			}
		});
		assertFalse(GCApplication.isInAddressBooks("zhaoliu@" + DOMAIN, User.class.getName()));
		// Puts the contact back on the server, so later tests find the same address book.
		AndroidEventManager.getInstance().runEvent(EventCode.GC_AddAddressBooks, "zhaoliu@" + DOMAIN, User.class.getName());

		// the search box opens the enhanced search
		adb.findViewById(R.id.etSearch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The touch on the box starts the search screen. peekNextStartedActivity does not consume
		// the intent, so the next line can still read it.
		waitFor("the search screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		assertEquals(EnhancedSearchActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theOrganisationGoesDownTwoLevelsAndBackUpByBreadcrumb() throws Exception {
		final OrganizationAddressBookActivity org = openOrganization("Garbenor", "总部");
		// Each department shows its member count in brackets, in the server's order.
		assertTrue(texts(org), texts(org).contains("研发中心 (3) 市场部 (2) 行政部 (1)"));

		// Tapping the top level's breadcrumb entry goes back up one level.
		clickText(org, "Garbenor");
		waitUntil(org, "the level Garbenor", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends when a department of the lower level is gone, not on an event.
				return findText(org.getWindow().getDecorView(), "研发中心") == null;
			}
		});
		assertNotNull(findText(org.getWindow().getDecorView(), "总部"));

		// Back from a lower level returns to the root level on the same screen: the root entry is
		// shown again and the level's name is gone.
		org.onBackPressed();
		idle();
		assertNotNull(findText(org.getWindow().getDecorView(), "合作伙伴"));
		assertNull(findText(org.getWindow().getDecorView(), "总部"));
	}

	@Test
	public void aDepartmentsMembersAreListedAndMadeIntoADiscussionGroup() throws Exception {
		OrganizationAddressBookActivity org = openOrganization("Garbenor", "总部");
		// Taps the info button inside the department's row rather than its name, which goDown uses
		// to go down a level.
		clickInRow(org, "市场部", R.id.groupInfo);
		final DetailDepartmentActivity detail = next(DetailDepartmentActivity.class);
		final AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.gridview_avatar);
		waitUntil(detail, "the members", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for exactly two avatars, the department's member count.
				return grid.getAdapter().getCount() == 2;
			}
		});
		assertEquals(Arrays.asList("赵六", "孙七"), firstWords(rowTexts(grid)));

		// The recorder is made before the tap so the creation event is caught.
		EventRecorder created = new EventRecorder(EventCode.IM_CreateGroup);
		detail.findViewById(R.id.detaildepartment_send).performClick();
		Event e = waitForEvent(created, EventCode.IM_CreateGroup);
		assertTrue(e.isSuccess());
		// A group chat is started as soon as the group exists; only its class is checked.
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
		String groupId = (String) e.getReturnParamAtIndex(0);
		// The id is recorded straight away, so the group is dismissed even if a later assertion
		// fails.
		mGroupsMade.add(groupId);
		// Parameter 0 is the name the screen gave the group: the department's name plus a suffix.
		assertEquals("市场部讨论组", e.getParamAtIndex(0));
		// Compared as sets because member order is not fixed. The creator is included though he is
		// not in the department.
		assertEquals(new HashSet<String>(Arrays.asList("zhaoliu@" + DOMAIN, "sunqi@" + DOMAIN, ZHANGSAN)),
				new HashSet<String>(membersOf(groupId)));
	}

	@Test
	public void orgSearchFindsAUserByNameAndADepartmentsMembers() throws Exception {
		// No path, so the org screen stays at its root level.
		OrganizationAddressBookActivity org = openOrganization();
		// A touch-down alone on this box starts the search screen, which next() then builds.
		org.findViewById(R.id.ab_etSearch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		final SearchActivity search = next(SearchActivity.class);
		final ListView lv = (ListView) search.findViewById(R.id.lv);
		type((EditText) search.findViewById(R.id.etSearch), "王五");
		// Waits for any result, then requires exactly one.
		waitUntil(search, "王五", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter().getCount() > 0;
			}
		});
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(rowTexts(lv).get(0), rowTexts(lv).get(0).contains("王五"));

		// Part of a department's name finds the department itself.
		type((EditText) search.findViewById(R.id.etSearch), "市场");
		waitUntil(search, "市场部", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowTexts(lv).toString().contains("市场部");
			}
		});
		clickRow(lv, "市场部");
		final DepartmentMemberActivity members = next(DepartmentMemberActivity.class);
		final ListView list = (ListView) members.findViewById(R.id.listdepartmember);
		waitUntil(members, "the members", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		assertEquals(Arrays.asList("赵六", "孙七"), firstWords(rowTexts(list)));
		// The title is the resource text followed by the member count, here (2).
		assertTrue(texts(members), texts(members).startsWith(app.getString(R.string.department_title) + "(2)"));
	}

	@Test
	public void aUsersDetailsAreShownSavedToMyAddressBookThenRemoved() throws Exception {
		// Walks down three levels to the department whose member list holds the contact.
		OrganizationAddressBookActivity org = openOrganization("Garbenor", "总部", "市场部");
		clickText(org, "孙七");
		final DetailUserActivity detail = next(DetailUserActivity.class);
		// Waits for the contact's duty text, which shows only once his details have arrived.
		waitForText(detail, "市场专员");
		assertEquals("孙七", ((TextView) detail.findViewById(R.id.detaildepartmember_name)).getText().toString());
		final TextView save = (TextView) detail.findViewById(R.id.save_address_text);
		assertEquals(app.getString(R.string.save_to_address), save.getText().toString());

		// The phone icon starts a dial intent carrying the contact's number. Only the intent is
		// checked; no activity is built.
		detail.findViewById(R.id.detaildepartmember_imageviewcellphone).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000005", dial.getDataString());
		detail.findViewById(R.id.detaildepartmember_avatar).performClick();
		assertEquals(BigAvatarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The send button starts a single chat whose "id" extra is the contact's full id.
		detail.findViewById(R.id.detaildepartmember_send).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("sunqi@" + DOMAIN, chat.getStringExtra("id"));

		// The same button both saves and removes. Its label flips each time, and a toast reports
		// the result.
		detail.findViewById(R.id.save_or_cancel).performClick();
		waitUntil(detail, "saved", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.remove_from_address).equals(save.getText().toString());
			}
		});
		// Checks the latest toast shown, so it must follow the save that raised it.
		assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		assertTrue(GCApplication.isInAddressBooks("sunqi@" + DOMAIN, User.class.getName()));

		detail.findViewById(R.id.save_or_cancel).performClick();
		waitUntil(detail, "removed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.save_to_address).equals(save.getText().toString());
			}
		});
		assertEquals(app.getString(R.string.cancelsave_success), ShadowToast.getTextOfLatestToast());
		assertFalse(GCApplication.isInAddressBooks("sunqi@" + DOMAIN, User.class.getName()));
	}

	@Test
	public void theGroupListFiltersAndAGroupsDetailsShowItsMembersAndSaveState() throws Exception {
		AddressBooksActivity adb = openAddressBook();
		clickRow((ListView) adb.findViewById(R.id.lv), app.getString(R.string.group));
		final GroupListActivity groups = next(GroupListActivity.class);
		final ListView lv = (ListView) groups.findViewById(R.id.lv);
		// The adapter is set only once the groups have loaded.
		waitUntil(groups, "the groups", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		List<String> rows = rowTexts(lv);
		for (String[] section : new String[][] { { "H", "合作伙伴群 4人" }, { "Q", "全员群 6人" }, { "Y", "移动开发组 3人" } }) {
			// Each section letter must sit directly above its group. If "H" is at index 3, the
			// group must be at index 4.
			assertEquals(rows.indexOf(section[0]) + 1, rows.indexOf(section[1]));
		}
		((EditText) groups.findViewById(R.id.etSearch)).setText("伙伴");
		// Filtering runs on setText with no wait. Only the matching group and its own letter
		// remain.
		assertEquals(Arrays.asList("H", "合作伙伴群 4人"), rowTexts(lv));
		((EditText) groups.findViewById(R.id.etSearch)).setText(null);

		// The filter was cleared above, so every group is listed again before the row is tapped.
		clickRow(lv, "移动开发组");
		final GroupDetailActivity detail = next(GroupDetailActivity.class);
		waitForText(detail, "(3人)");
		final TextView save = (TextView) detail.findViewById(R.id.save_address_text);
		// The group starts out saved, so the button offers removal.
		assertEquals(app.getString(R.string.remove_from_address), save.getText().toString());

		detail.findViewById(R.id.save_address).performClick();
		waitUntil(detail, "removed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.save_to_address).equals(save.getText().toString());
			}
		});
		assertFalse(GCApplication.isInAddressBooks("g-mobile", com.garbenor.gocom.improtocol.Group.class.getName()));
		detail.findViewById(R.id.save_address).performClick();
		waitUntil(detail, "saved", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.remove_from_address).equals(save.getText().toString());
			}
		});
		// The group ends up saved again, as the test found it.
		assertTrue(GCApplication.isInAddressBooks("g-mobile", com.garbenor.gocom.improtocol.Group.class.getName()));

		detail.findViewById(R.id.msg_send).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat's "id" extra is the group's id.
		assertEquals("g-mobile", chat.getStringExtra("id"));
	}

	@Test
	public void aGroupIsCreatedWithMembersPickedFromTheOrgAndFromMyAddressBook() throws Exception {
		AddressBooksActivity adb = openAddressBook();
		clickRow((ListView) adb.findViewById(R.id.lv), app.getString(R.string.group));
		GroupListActivity groups = next(GroupListActivity.class);
		// The first visible ImageButton on the group list is taken as the button that starts a new
		// group.
		findFirst(groups.getWindow().getDecorView(), ImageButton.class).performClick();
		RecentUserActivity recent = next(RecentUserActivity.class);

		recent.findViewById(R.id.addressbooks_org).performClick();
		AddMemberFromOrgActivity org = next(AddMemberFromOrgActivity.class);
		waitForText(org, "合作伙伴");
		goDown(org, "Garbenor", "总部", "市场部");
		// Tapping a user in the picker selects him. The back button then finishes the picker, and
		// back() checks that it has.
		clickText(org, "孙七");
		org.findViewById(R.id.title_back).performClick();
		recent = (RecentUserActivity) back();

		// The selection made in the org picker carries over into the address-book picker.
		recent.findViewById(R.id.address_local).performClick();
		final AddMemberFromAdbActivity picker = next(AddMemberFromAdbActivity.class);
		final ListView lv = (ListView) picker.findViewById(R.id.lv);
		waitUntil(picker, "my address book", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		clickRow(lv, "吴九");
		picker.findViewById(R.id.selectedSize).performClick();
		SelectedUsersActivity selected = next(SelectedUsersActivity.class);
		// Three selected: the two picks plus the creator himself.
		assertTrue(texts(selected), texts(selected).startsWith(app.getString(R.string.selected_users) + "(3)"));
		// Sorted by initial, each letter row before its names; the creator is among them.
		assertEquals(Arrays.asList("S", "孙七", "W", "吴九", "Z", "张三"),
				firstWords(rowTexts((ListView) selected.findViewById(R.id.lv))));
		// Confirming finishes the selected-users screen, and back() returns to the picker.
		clickText(selected, app.getString(R.string.ok));
		back();

		EventRecorder created = new EventRecorder(EventCode.IM_CreateGroup);
		picker.findViewById(R.id.btnOK).performClick();
		Event e = waitForEvent(created, EventCode.IM_CreateGroup);
		assertTrue(e.isSuccess());
		mGroupsMade.add((String) e.getReturnParamAtIndex(0));
		// The generated name joins the first two names and the member count.
		assertEquals("孙七、吴九等3人的群组", e.getParamAtIndex(0));
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(e.getReturnParamAtIndex(0), chat.getStringExtra("id"));
		// One member comes from another domain, so the id is spelled out in full.
		assertEquals(new HashSet<String>(Arrays.asList("sunqi@" + DOMAIN, "wujiu@partner.garbenor.com", ZHANGSAN)),
				new HashSet<String>(membersOf((String) e.getReturnParamAtIndex(0))));
	}

	/**
	 * From a group's member list, more members come through the org picker; select-all in a
	 * department leaves out the user himself, who is in the group.
	 */
	@Test
	public void moreMembersAreAddedToAGroupBySelectAllInADepartment() throws Exception {
		// The test logs in without the main screen; the group is created directly through the
		// event manager.
		assertTrue(login("zhangsan", "123456").isSuccess());
		HashMap<String, String> names = new HashMap<String, String>();
		names.put(ZHANGSAN, "张三");
		names.put("zhaoliu@" + DOMAIN, "赵六");
		// The parameters are the group's name, the member ids and a map from id to display name.
		Event made = AndroidEventManager.getInstance().runEvent(EventCode.IM_CreateGroup, "项目组",
				new ArrayList<String>(names.keySet()), names);
		String groupId = (String) made.getReturnParamAtIndex(0);
		mGroupsMade.add(groupId);

		Intent intent = new Intent(app, GroupMemberActivity.class).putExtra("id", groupId).putExtra("name", "项目组");
		// GroupMemberActivity is built directly and becomes the bottom of mStack.
		ActivityController<GroupMemberActivity> controller = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup();
		mStack.add(controller);
		waitForText(controller.get(), "赵六");
		// the button shows once the group's info has come, after the members
		waitForText(controller.get(), app.getString(R.string.add_manager));
		clickText(controller.get(), app.getString(R.string.add_manager));
		RecentUserActivity recent = next(RecentUserActivity.class);

		// One recorder serves both codes. It is made before the picker opens, so the group-info
		// fetch at the picker's start is recorded.
		EventRecorder recorder = new EventRecorder(EventCode.IM_GetGroupInfo, EventCode.IM_AddGroupMember);
		recent.findViewById(R.id.addressbooks_org).performClick();
		AddMemberFromOrgActivity org = next(AddMemberFromOrgActivity.class);
		// The picker fetches the group's info. Waiting for it means the existing members are known
		// before select-all.
		waitForEvent(recorder, EventCode.IM_GetGroupInfo);
		waitForText(org, "合作伙伴");
		goDown(org, "Garbenor", "总部", "研发中心", "移动开发部");
		// Select-all picks the whole department, but only the one member not already in the group
		// is sent, as parameter 1.
		org.findViewById(R.id.recycler_allchoose).performClick();
		org.findViewById(R.id.btnOK).performClick();
		Event e = waitForEvent(recorder, EventCode.IM_AddGroupMember);
		assertTrue(e.isSuccess());
		assertEquals(Arrays.asList("lisi@" + DOMAIN), e.getParamAtIndex(1));
		// Adding the members starts the group chat.
		assertEquals(GroupChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(membersOf(groupId).contains("lisi@" + DOMAIN));
	}

	@Test
	public void thePickersHonourTheBannedPreselectedAndLimitSettingsOfTheWebPage() throws Exception {
		// The picker reads the static model, so it is set before RecentUserActivity is built.
		assertTrue(login("zhangsan", "123456").isSuccess());
		// what the web page's selectUsers call leaves in the model (NetAppWebViewActivity)
		SelectorJsModel model = new SelectorJsModel();
		// A limit of 2 with one user preselected leaves room for one more pick.
		model.setSelType("1");
		model.setSelLimit("2");
		ArrayList<String> selected = new ArrayList<String>(Arrays.asList("zhaoliu@" + DOMAIN));
		model.setSelectedUsersList(selected);
		model.setSelectedListAll(selected);
		model.setBanUsersList(new ArrayList<String>(Arrays.asList("wujiu@partner.garbenor.com")));
		NetAppWebViewActivity.selectorJsModel = model;
		// The extras mark the picker as opened from the web page, so it answers with a result
		// instead of creating a group.
		Intent intent = new Intent(app, RecentUserActivity.class).putExtra("ismail", true).putExtra("isFromJS", true)
				.putExtra("sourceClass", NetAppWebViewActivity.class.getName()).putExtra("chooseType", 2);
		ActivityController<RecentUserActivity> controller = Robolectric.buildActivity(RecentUserActivity.class, intent).setup();
		mStack.add(controller);

		controller.get().findViewById(R.id.address_local).performClick();
		final AddMemberFromAdbActivity picker = next(AddMemberFromAdbActivity.class);
		final ListView lv = (ListView) picker.findViewById(R.id.lv);
		waitUntil(picker, "my address book", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		TextView ok = (TextView) picker.findViewById(R.id.btnOK);
		// The label reads (picked/limit); the preselected user makes it start at 1/2.
		assertEquals("确定(1/2)", ok.getText().toString());
		// The banned contact cannot be picked, so the count stays at 1.
		clickRow(lv, "吴九");
		assertEquals("确定(1/2)", ok.getText().toString());
		// A group counts as one pick, which reaches the limit.
		clickRow(lv, "移动开发组");
		assertEquals("确定(2/2)", ok.getText().toString());
		// A third pick over the limit raises a toast and is refused.
		clickRow(lv, "全员群");
		assertEquals(app.getString(R.string.selector_adduser_limit), ShadowToast.getTextOfLatestToast());
		assertEquals("确定(2/2)", ok.getText().toString());
		// a group's members fetched meanwhile for another screen (CustomAppActivity) change nothing
		EventRecorder fetched = new EventRecorder(EventCode.IM_GetGroupMember);
		// pushEvent runs the fetch asynchronously. Its result, meant for another screen, must
		// leave the picker's count unchanged.
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_GetGroupMember, "g-company", new StringBuilder(), "0", "1");
		assertTrue(waitForEvent(fetched, EventCode.IM_GetGroupMember).isSuccess());
		assertEquals("确定(2/2)", ok.getText().toString());

		// OK finishes both the picker and RecentUserActivity. back() returns the latter, whose
		// result holds the picked user ids and group ids; the banned contact is not among them.
		ok.performClick();
		RecentUserActivity recent = (RecentUserActivity) back();
		assertTrue(recent.isFinishing());
		Intent result = shadowOf(recent).getResultIntent();
		assertEquals(Arrays.asList("zhaoliu@" + DOMAIN), result.getStringArrayListExtra("ids"));
		assertEquals(Arrays.asList("g-mobile"), result.getStringArrayListExtra("grpids"));
	}
}
