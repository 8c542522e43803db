/*
 * Covers the working-circle feature: issuing posts to a group, listing, comments and praise,
 * deletion, pull-to-refresh and the new-post dot. The logged-in user acts through app events,
 * MomentsManager and real screens. Other users act through direct HTTP calls to the moments
 * service made by server(). Posts are tracked by the id carried by ISSUE_SUCEED, which the tests
 * then use for server lookups. Switching users is done by logging in again within the same test.
 */
package com.garbenor.gocom.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.AppTestBase;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentDetailActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentIssueActivity;
import com.garbenor.gocom.activity.personal_center.MineActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentReplayActivity;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.HttpUtils;
import com.garbenor.view.sendmorephoto.PhotoModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The working circle against the stand-in server: issuing to a group, comments and praise, deleting, refreshing. */
public class MomentsTest extends AppTestBase {

	/**
	 * Posts are issued to this group; zhaoliu is outside it, which the first test relies on when
	 * it expects the post to be invisible to him.
	 */
	private static final String GROUP = "g-mobile"; // zhangsan, lisi and wangwu

	/**
	 * Clearing the static instance makes the next MomentsManager.getInstance() build a fresh
	 * manager for this test.
	 */
	@Before
	public void newMomentsManager() throws Exception {
		// Its listeners went with the last test's event manager state.
		setStatic(MomentsManager.class, "sInstance", null);
	}

	/**
	 * Waits for the first recorded event with this code and returns it; using first rather than
	 * last keeps a later event of the same code from replacing the one the step caused.
	 */
	private Event await(final EventRecorder recorder, final int code) throws Exception {
		waitFor("event " + code, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recorder.first(code) != null;
			}
		});
		return recorder.first(code);
	}

	/** A request to the moments service as the given user, the way another phone would make it. */
	private static JSONObject server(String op, String... keyValues) throws Exception {
		// The varargs alternate key and value, so ("comment", "userid", u, "id", x) posts
		// {userid=u, id=x}; an odd count fails with an index error at keyValues[i + 1].
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		// The operation name is appended to the service path, and the reply body is parsed as
		// JSON; callers read its result or id fields.
		return new JSONObject(HttpUtils.doPostForMoment(GoComConnection.getBlogIpPort() + "/WorkShare/service/Moments/" + op, params));
	}

	/** Issues a moment to the group as the issue screen does, and waits until the server has it. */
	private GCMoments issue(String content) throws Exception {
		EventRecorder recorder = new EventRecorder(EventCode.ISSUE_SUCEED);
		// The moment starts with a local id taken from the manager's counter; the caller uses the
		// id on the moment that ISSUE_SUCEED delivers.
		GCMoments gm = new GCMoments(MomentsManager.getInstance().getMomentIdCount() + "");
		gm.setUserId(GCApplication.getLocalUser());
		gm.setUserName("张三");
		gm.setContent(content);
		gm.setFromSelf(true);
		gm.setReleaseTime(System.currentTimeMillis());
		gm.setUUID(UUID.randomUUID().toString());
		gm.setSendSuccess(false);
		gm.setMomentType("1");
		gm.setReceiverType("3");
		gm.setReceiverId(GROUP);
		gm.setReceiverName("移动开发组");
		// Moment_SendStart is pushed before the send task starts, in that order.
		AndroidEventManager.getInstance().pushEvent(EventCode.Moment_SendStart, gm);
		MomentsManager.getInstance().startMomentSendTask(gm);
		return (GCMoments) await(recorder, EventCode.ISSUE_SUCEED).getParamAtIndex(0);
	}

	/** The newest moments the logged-in user sees, through the list screen's request. */
	@SuppressWarnings("unchecked")
	private List<GCMoments> listed() throws Exception {
		EventRecorder recorder = new EventRecorder(EventCode.IM_GetMomentsEnd);
		// Result parameter 1 of IM_GetMomentsEnd is read as the listed moments.
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_GetMoments, new ArrayList<GCMoments>(), "0", false, null);
		return (List<GCMoments>) await(recorder, EventCode.IM_GetMomentsEnd).getParamAtIndex(1);
	}

	/**
	 * Linear search by id that returns null when nothing matches; every listed moment must have a
	 * non-null id, because getId() is dereferenced.
	 */
	private static GCMoments find(List<GCMoments> moments, String id) {
		for (GCMoments gm : moments) {
			if (gm.getId().equals(id)) {
				return gm;
			}
		}
		return null;
	}

	/**
	 * Depth-first search from v for a TextView whose text equals the given text; it clicks the
	 * match and returns what performClick reports. If that click reports false, the search goes on
	 * with the match's next siblings.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aPostWithTwoPhotosForAGroupIsListedByAMemberOnlyAndItsPhotosDownload() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// Distinct byte contents for each photo let each download be matched to its source byte
		// for byte.
		byte[][] photos = { "photo one".getBytes("UTF-8"), "photo two".getBytes("UTF-8") };
		ArrayList<PhotoModel> picked = new ArrayList<PhotoModel>();
		for (int i = 0; i < photos.length; i++) {
			File f = new File(app.getFilesDir(), "album" + i + ".jpg");
			Files.write(f.toPath(), photos[i]);
			picked.add(new PhotoModel(f.getPath()));
		}
		// The recorder exists before the screen starts, so the ISSUE_SUCEED event caused by the
		// click cannot be missed.
		EventRecorder recorder = new EventRecorder(EventCode.ISSUE_SUCEED);
		MomentIssueActivity screen = startActivity(MomentIssueActivity.class, new Intent(app, MomentIssueActivity.class));
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.pushEvent(EventCode.SELECT_PHOTO_FROMWORKCICLE, picked); // as the album picker sends them
		em.pushEvent(EventCode.SELECT_GROUP, new ArrayList<String>(Arrays.asList(GROUP)),
				new ArrayList<String>(Arrays.asList("移动开发组"))); // as the range picker sends it
		// Lets the screen handle the two pushed selections before the text is entered and the
		// issue button is clicked.
		idle();
		((EditText) screen.findViewById(R.id.issueed)).setText("团建照片");
		assertTrue(clickText(screen.getWindow().getDecorView(), screen.getString(R.string.issuecircle)));
		// The id on the issued moment is the one looked up later in other users' lists.
		String id = ((GCMoments) await(recorder, EventCode.ISSUE_SUCEED).getParamAtIndex(0)).getId();

		// lisi is in the group, so the post must be in his list.
		assertTrue(login("lisi", "123456").isSuccess());
		GCMoments seen = find(listed(), id);
		assertNotNull(seen);
		assertEquals("团建照片", seen.getContent());
		// Photo names are comma-separated, one per photo; downloading them in order and comparing
		// each with photos[i] also checks that their order is kept.
		String[] names = seen.getPicUrlString().split(",");
		assertEquals(2, names.length);
		for (int i = 0; i < names.length; i++) {
			File f = new File(app.getCacheDir(), "download" + i);
			assertTrue(HttpUtils.doDownload(GCApplication.getMomentPhotoUrl() + "/" + names[i], f.getPath(), null, null, null));
			assertArrayEquals(photos[i], Files.readAllBytes(f.toPath()));
		}

		assertTrue(login("zhaoliu", "123456").isSuccess());
		// zhaoliu is outside the group, so the post must be absent from his list.
		assertNull(find(listed(), id));
	}

	@Test
	public void anotherUsersCommentAndPraiseReachTheAuthorAsNewComments() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		String id = issue("周报已发").getId();
		// lisi comments and praises directly against the service, as another phone would.
		assertTrue(server("comment", "userid", "lisi@" + DOMAIN, "id", id, "content", "收到").getBoolean("result"));
		assertTrue(server("praise", "userid", "lisi@" + DOMAIN, "id", id).getBoolean("result"));

		assertTrue(login("zhangsan", "123456").isSuccess()); // the next login asks for them
		waitFor("the new comments", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two means the comment and the praise are each counted as a new comment.
				return MomentsManager.getInstance().getUnreadCommentsTotalCount() == 2;
			}
		});
		MomentReplayActivity replay = startActivity(MomentReplayActivity.class, new Intent(app, MomentReplayActivity.class));
		ListView list = (ListView) replay.findViewById(R.id.lv);
		// The reply screen lists both items, each tied to this post and sent by lisi.
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			GComment gc = (GComment) list.getAdapter().getItem(i);
			assertEquals(id, String.valueOf(gc.getM_id()));
			assertEquals("lisi@" + DOMAIN, gc.getFrom_userid());
		}
		// Opening the reply screen brings the unread count back to zero.
		assertEquals(0, MomentsManager.getInstance().getUnreadCommentsTotalCount());

		list.performItemClick(null, 0, 0); // the post, with its comment and praise
		// The intent the item click started is taken from the reply screen and used to open the
		// detail screen.
		final MomentDetailActivity detail = startActivity(MomentDetailActivity.class, shadowOf(replay).getNextStartedActivity());
		waitFor("the post's comments", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// One row in the comment layout, with the praiser's display name shown separately
				// in the praise field.
				return ((LinearLayout) detail.findViewById(R.id.layoutDetailComments)).getChildCount() == 1
						&& "李四".equals(((TextView) detail.findViewById(R.id.tvDetailPraiseName)).getText().toString());
			}
		});
	}

	@Test
	public void deletingMyCommentAndMyPostRemovesThemOnTheServer() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		GCMoments gm = issue("会议改到三点");
		GComment comment = new GComment(0);
		// The comment refers to its post by the numeric form of the issued id, so that id must
		// parse as an int.
		comment.setM_id(Integer.parseInt(gm.getId()));
		comment.setFrom_userid(GCApplication.getLocalUser());
		comment.setCommentType(1);
		comment.setContent("补充：带电脑");
		// One recorder serves three steps; await looks up each code separately, so an earlier
		// step's event never satisfies a later wait.
		EventRecorder recorder = new EventRecorder(EventCode.IM_PublishComment, EventCode.IM_DeleteComment, EventCode.IM_DeleteMoment);
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.pushEvent(EventCode.IM_PublishComment, comment);
		assertTrue(await(recorder, EventCode.IM_PublishComment).isSuccess());
		String me = GCApplication.getLocalUser();
		// The server's detail view confirms that the comment is stored: its comments array has one
		// entry.
		assertEquals(1, server("detail", "userid", me, "id", gm.getId()).getJSONObject("moment").getJSONArray("comments").length());

		em.pushEvent(EventCode.IM_DeleteComment, comment);
		assertTrue(await(recorder, EventCode.IM_DeleteComment).isSuccess());
		assertEquals(0, server("detail", "userid", me, "id", gm.getId()).getJSONObject("moment").getJSONArray("comments").length());

		em.pushEvent(EventCode.IM_DeleteMoment, gm);
		assertTrue(await(recorder, EventCode.IM_DeleteMoment).isSuccess());
		// After the post is deleted, the detail request for its id reports result false.
		assertFalse(server("detail", "userid", me, "id", gm.getId()).getBoolean("result"));
	}

	@Test
	public void pullToRefreshBringsAPostMadeMeanwhile() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		EventRecorder recorder = new EventRecorder(EventCode.IM_GetMomentsEnd);
		final MomentActivity screen = startActivity(MomentActivity.class, new Intent(app, MomentActivity.class));
		await(recorder, EventCode.IM_GetMomentsEnd); // the refresh that follows the database
		// lisi publishes to everyone after the first load has finished; the numeric id from the
		// reply is turned into a string to compare with getId().
		final String id = String.valueOf(server("publish", "userid", "lisi@" + DOMAIN, "content", "新的动态", "range", "all").getInt("id"));
		// Called directly, as the pull gesture would call it.
		screen.onRefresh();
		waitFor("the new post in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Rows can hold items other than GCMoments, hence the instanceof check before
				// reading the id.
				ListAdapter rows = ((ListView) screen.findViewById(R.id.lv)).getAdapter();
				for (int i = 0; i < rows.getCount(); i++) {
					if (rows.getItem(i) instanceof GCMoments && id.equals(((GCMoments) rows.getItem(i)).getId())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void aPostByAnotherUserIsPushedAsTheNewMomentDotOnTheMineTab() throws Exception {
		assertTrue(login("zhangsan", "123456").isSuccess());
		// The Mine screen is open before lisi publishes, so the dot has to appear from the pushed
		// notice rather than from a screen load.
		final MineActivity mine = startActivity(MineActivity.class, new Intent(app, MineActivity.class));
		assertTrue(server("publish", "userid", "lisi@" + DOMAIN, "content", "新品发布", "range", "all").getBoolean("result"));
		waitFor("the new-moment dot", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mine.findViewById(R.id.tv_Dot).getVisibility() == View.VISIBLE;
			}
		});
	}
}
