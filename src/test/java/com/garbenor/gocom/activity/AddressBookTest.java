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
import com.garbenor.gocom.activity.address_books.SelectorJsModel;
import com.garbenor.gocom.activity.message_center.DetailUserActivity;
import com.garbenor.gocom.activity.message_center.EnhancedSearchActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.activity.message_center.GroupMemberActivity;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.improtocol.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The address book tab, the organisation tree, contacts' and departments' details, org search,
 * groups, and making groups through the pickers, each from the main screen's address-book tab as
 * zhangsan against the stand-in server.
 */
public class AddressBookTest extends AppTestBase {

	private static final String ZHANGSAN = "zhangsan@" + DOMAIN;

	/** The screens opened, the top one last: the top one is resumed, the others paused. */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();

	@After
	public void leaveScreens() {
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).pause();
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			mStack.get(i).stop().destroy();
		}
		NetAppWebViewActivity.selectorJsModel = new SelectorJsModel();
	}

	private Activity top() {
		return mStack.get(mStack.size() - 1).get();
	}

	/** Starts the activity the app asked for last, as the system would: the top one pauses. */
	private <T extends Activity> T next(Class<T> c) {
		idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(c.getName(), intent.getComponent().getClassName());
		if (!mStack.isEmpty()) {
			mStack.get(mStack.size() - 1).pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		mStack.add(controller);
		return controller.get();
	}

	/** The top screen has finished: it goes, and the one under it comes back. */
	private Activity back() {
		ActivityController<? extends Activity> gone = mStack.remove(mStack.size() - 1);
		assertTrue(gone.get().getClass().getSimpleName() + " finished", gone.get().isFinishing());
		gone.pause().stop().destroy();
		mStack.get(mStack.size() - 1).resume();
		return top();
	}

	/** Logs zhangsan in and opens the main screen's address-book tab. */
	private AddressBooksActivity openAddressBook() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		mStack.add(main);
		main.get().findViewById(R.id.tab_addressbooks).performClick();
		final AddressBooksActivity adb = (AddressBooksActivity) AddressBooksNewActivity.group.getLocalActivityManager()
				.getCurrentActivity();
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
		clickRow((ListView) adb.findViewById(R.id.lv), app.getString(R.string.addressbooks_online));
		OrganizationAddressBookActivity org = next(OrganizationAddressBookActivity.class);
		waitForText(org, "合作伙伴");
		for (String name : path) {
			clickText(org, name);
			waitForCrumb(org, name);
		}
		return org;
	}

	// ---- reading and driving the screens

	/** The texts of the list's rows, in order, each row's texts joined by spaces. */
	private static List<String> rowTexts(AdapterView<?> lv) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			texts.add(texts(((android.widget.Adapter) lv.getAdapter()).getView(i, null, lv)));
		}
		return texts;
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
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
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
			View row = ((android.widget.Adapter) lv.getAdapter()).getView(i, null, lv);
			if (texts(row).contains(text)) {
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rowTexts(lv));
	}

	/** Taps the visible view showing exactly the text, or the clickable view holding it. */
	private static void clickText(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in " + texts(a), v);
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Taps the view of the id inside the row (a RecyclerView item) that shows the text. */
	private static void clickInRow(Activity a, String text, int id) {
		View v = findText(a.getWindow().getDecorView(), text);
		assertNotNull("no " + text + " in " + texts(a), v);
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		v.findViewById(id).performClick();
	}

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

	/** Waits until the organisation has loaded the level whose crumb is the text. */
	private void waitForCrumb(final Activity a, final String text) throws Exception {
		waitUntil(a, "the level " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts(a).contains("> " + text + " ") && !texts(a).endsWith("> " + text);
			}
		});
	}

	private void waitUntil(Activity a, String what, Callable<Boolean> condition) throws Exception {
		try {
			waitFor(what, condition);
		} catch (AssertionError e) {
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
		Event e = AndroidEventManager.getInstance().runEvent(EventCode.IM_GetGroupMembersForDetail, groupId);
		List<String> ids = new ArrayList<String>();
		for (Object u : (List<?>) e.getReturnParamAtIndex(0)) {
			ids.add(((User) u).getId());
		}
		return ids;
	}

	private static void type(EditText et, String text) {
		et.setText(text);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	// ---- the jobs

	@Test
	public void theTabListsMySavedContactsAndGroupsInSections() throws Exception {
		final AddressBooksActivity adb = openAddressBook();
		final ListView lv = (ListView) adb.findViewById(R.id.lv);
		assertEquals(Arrays.asList("企业通讯录", "群组", "服务号", "群组", "移动开发组 3人", "全员群 6人", "W", "吴九", "Z", "赵六"),
				rowTexts(lv));

		// a long press on 赵六 and "delete" take him out of the book, here and on the server
		int pos = rowTexts(lv).indexOf("赵六");
		View row = lv.getAdapter().getView(pos, null, lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
		adb.onContextItemSelected(new RoboMenuItem(1));
		waitUntil(adb, "赵六 to go", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lv.getAdapter() != null && !rowTexts(lv).contains("赵六");
			}
		});
		assertFalse(GCApplication.isInAddressBooks("zhaoliu@" + DOMAIN, User.class.getName()));

		// the search box opens the enhanced search
		adb.findViewById(R.id.etSearch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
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
		assertTrue(texts(org), texts(org).contains("研发中心 (3) 市场部 (2) 行政部 (1)"));

		clickText(org, "Garbenor");
		waitUntil(org, "the level Garbenor", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(org.getWindow().getDecorView(), "研发中心") == null;
			}
		});
		assertNotNull(findText(org.getWindow().getDecorView(), "总部"));

		org.onBackPressed();
		idle();
		assertNotNull(findText(org.getWindow().getDecorView(), "合作伙伴"));
		assertNull(findText(org.getWindow().getDecorView(), "总部"));
	}
}
