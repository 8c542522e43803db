package com.garbenor.gocom.im;

import android.content.Context;
import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.MomentRunner;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.Blog;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.parampool.DBReadCommentsParam;
import com.garbenor.im.db.CommentDeleteRunner;
import com.garbenor.im.db.CommentReadRunner;
import com.garbenor.im.db.CommentSaveRunner;
import com.garbenor.im.db.MomentsDeleteRunner;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;

import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The working circle ("moments") on the HTTP service the login reply names (workworld): listing,
 * issuing (the photos uploaded first), comments, praise and deleting. What the server gives is
 * kept in the database, where the moment screens read it. After each login, and when the server
 * pushes a blog, MomentRunner asks for new moments (the new-moment dot) and for what others did to
 * the user's moments (the new comments); unsent moments are retried after a login.
 */
public class MomentsRunner implements EventManager.OnEventRunner, EventManager.OnEventListener {

	private static final String SERVICE = "/WorkShare/service/Moments/";

	/** The range id the group picker gives the whole company. */
	private static final String ALL_COMPANY = "12345678";

	private static final String ALL_COMPANY_NAME = "全公司";

	// Used directly, without their events, so that syncing does not reach the screens' listeners.
	private final CommentReadRunner mCommentRead = new CommentReadRunner();
	private final CommentSaveRunner mCommentSave = new CommentSaveRunner();
	private final CommentDeleteRunner mCommentDelete = new CommentDeleteRunner();
	private final MomentsDeleteRunner mMomentsDelete = new MomentsDeleteRunner();

	public MomentsRunner() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EventCode.IM_GetMoments, this);
		em.registerEventRunner(EventCode.Moment_SendStart, this);
		em.registerEventRunner(EventCode.Upload_MomentPhotos, this);
		em.registerEventRunner(EventCode.START_ISSUE_MOMENT, this);
		em.registerEventRunner(EventCode.IM_PublishComment, this);
		em.registerEventRunner(EventCode.IM_Praise, this);
		em.registerEventRunner(EventCode.IM_DeleteComment, this);
		em.registerEventRunner(EventCode.IM_DeleteMoment, this);
		em.registerEventRunner(EventCode.IM_MsgDetailInfo, this);
		em.addEventListener(EventCode.IM_Login, this, false);
	}

	/** A pushed blog: something new in the working circle. */
	public boolean handlePacket(Packet packet) {
		if (packet instanceof Blog) {
			pollBlogs();
			return true;
		}
		return false;
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (event.getEventCode() == EventCode.IM_Login && event.isSuccess()) {
			MomentsManager.getInstance().initMomentSendTask();
			pollBlogs();
		}
	}

	private static void pollBlogs() {
		String user = GCApplication.getLocalUser();
		int maxid = Integer.parseInt("" + SharedPreferenceManager.getSPValue(null, user + "momentmaxid", 0));
		long timestamp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE)
				.getLong(user + "momentmaxtimestemp", 0);
		MomentRunner.getHasNewBlogs("{\"userid\":" + JSONObject.quote(user) + ",\"maxid\":" + maxid + "}");
		MomentRunner.getMyBlogsNotify("{\"userid\":" + JSONObject.quote(user) + ",\"timestamp\":" + timestamp + "}");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		AndroidEventManager em = AndroidEventManager.getInstance();
		String user = GCApplication.getLocalUser();
		if (code == EventCode.IM_GetMoments) {
			// Params: the moments shown, "0" (newest, pull down) or "1" (older than those shown,
			// pull up), whether only one group's, the group. IM_GetMomentsEnd gets the flag, the
			// moments not shown yet and the shown ones that changed; all are saved first.
			List<GCMoments> shown = (List<GCMoments>) event.getParamAtIndex(0);
			String flag = (String) event.getParamAtIndex(1);
			boolean fromGroup = Boolean.TRUE.equals(event.getParamAtIndex(2));
			String groupId = (String) event.getParamAtIndex(3);
			Map<String, GCMoments> mapShown = new HashMap<String, GCMoments>();
			int before = 0;
			for (GCMoments gm : shown) {
				mapShown.put(gm.getId(), gm);
				if ("1".equals(flag) && gm.getSendSuccess()
						&& (before == 0 || Integer.parseInt(gm.getId()) < before)) {
					before = Integer.parseInt(gm.getId());
				}
			}
			List<GCMoments> newMoments = new ArrayList<GCMoments>();
			List<GCMoments> oldMoments = new ArrayList<GCMoments>();
			JSONObject reply = post("list", params("userid", user, "before", String.valueOf(before)));
			JSONArray list = reply == null ? new JSONArray() : reply.getJSONArray("moments");
			for (int i = 0; i < list.length(); i++) {
				GCMoments gm = toMoment(list.getJSONObject(i));
				if (fromGroup && !("," + gm.getReceiverid() + ",").contains("," + groupId + ",")) {
					continue;
				}
				save(gm);
				GCMoments old = mapShown.get(gm.getId());
				if (old == null) {
					newMoments.add(gm);
				} else if (!sameComments(old, gm)) {
					oldMoments.add(gm);
				}
			}
			event.setSuccess(reply != null);
			em.runEvent(EventCode.IM_GetMomentsEnd, flag, newMoments, oldMoments);
		} else if (code == EventCode.Moment_SendStart) {
			// The moment being issued is kept, unsent, until the server has it.
			GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			synchronized (gm) {
				em.runEvent(EventCode.DB_SaveMoments, gm);
			}
			event.setSuccess(true);
		} else if (code == EventCode.Upload_MomentPhotos) {
			// The pictures are first copied into the cache folder (which marks a moment read back
			// from the database as not uploaded yet), then uploaded one by one; the moment then
			// holds the names the server gave them and is issued.
			GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			String cache = SystemUtils.getExternalCachePath(XApplication.getApplication());
			List<String> paths = new ArrayList<String>();
			synchronized (gm) {
				boolean bCopied = false;
				String[] pics = gm.getPicUrlString().split(",");
				for (int i = 0; i < pics.length; i++) {
					String path = pics[i];
					if (!path.startsWith(cache)) {
						path = cache + File.separator + gm.getUUID() + "_" + i + "." + FileHelper.getFileExt(path, "jpg");
						bCopied = FileHelper.copyFile(path, pics[i]) | bCopied;
					}
					paths.add(path);
				}
				if (bCopied) {
					gm.setPicUrlString(StringUitls.getStringFromList(paths, ","));
					em.runEvent(EventCode.DB_SaveMoments, gm);
				}
			}
			List<String> names = new ArrayList<String>();
			for (String path : paths) {
				String reply = HttpUtils.doPost(GoComConnection.getBlogIpPort() + SERVICE + "upload", path, null, null, null);
				JSONObject o = TextUtils.isEmpty(reply) ? null : new JSONObject(reply);
				if (o == null || !o.optBoolean("result")) {
					em.runEvent(EventCode.Upload_MomentPhotoFail, gm);
					return;
				}
				names.add(o.getString("name"));
			}
			gm.setPicUrlString(StringUitls.getStringFromList(names, ","));
			gm.photoSendSuccess = true;
			event.setSuccess(true);
			em.runEvent(EventCode.Upload_MomentPhotoSuccess, gm);
			em.pushEvent(EventCode.START_ISSUE_MOMENT, gm);
		} else if (code == EventCode.START_ISSUE_MOMENT) {
			// Publishes the moment to its range; on success it takes the server's id, and its row
			// under the local id is replaced by one written whole from the server's moment (a moment
			// read back from the database has nothing set to save).
			GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			String receivers = gm.getReceiverid() == null ? "" : gm.getReceiverid();
			JSONObject reply = post("publish", params("userid", user,
					"content", StringUitls.escapeReplace(gm.getContent()),
					"photos", gm.getPicUrlString() == null ? "" : gm.getPicUrlString(),
					"range", receivers.contains(ALL_COMPANY) ? "all" : "groups", "groups", receivers));
			if (reply == null) {
				em.runEvent(EventCode.ISSUE_FAIL, gm);
				return;
			}
			synchronized (gm) {
				String localId = gm.getId();
				GCMoments sent = toMoment(reply.getJSONObject("moment"));
				sent.setUUID(gm.getUUID());
				sent.setReceiverName(gm.getReceiverName());
				gm.setId(sent.getId());
				gm.setReleaseTime(sent.getReleaseTime());
				gm.setSendSuccess(true);
				mMomentsDelete.onEventRun(new Event(EventCode.DB_DeleteMoments, new Object[] { user, localId, "" }));
				em.runEvent(EventCode.DB_SaveMoments, sent);
			}
			event.setSuccess(true);
			em.runEvent(EventCode.ISSUE_SUCEED, gm);
		} else if (code == EventCode.IM_PublishComment) {
			// A comment (type 1) or a reply to someone's comment (type 3); saved and shown through
			// DB_SaveComments once the server has it.
			GComment gc = (GComment) event.getParamAtIndex(0);
			Map<String, String> params = params("userid", user, "id", String.valueOf(gc.getM_id()),
					"content", StringUitls.escapeReplace(gc.getContent()));
			if (gc.getCommentType() == 3) {
				params.put("touserid", gc.getTo_userid());
			}
			JSONObject reply = post("comment", params);
			if (reply != null) {
				gc.setId(reply.getInt("replyid"));
				event.setSuccess(true);
				em.runEvent(EventCode.DB_SaveComments, gc, 0L);
			}
		} else if (code == EventCode.IM_Praise) {
			// Params: the user, the moment id. The praise is kept as a comment of type 2.
			String momentId = (String) event.getParamAtIndex(1);
			JSONObject reply = post("praise", params("userid", user, "id", momentId));
			if (reply != null) {
				GComment gc = new GComment(reply.getInt("replyid"));
				gc.setM_id(Integer.parseInt(momentId));
				gc.setFrom_userid(user);
				gc.setFrom_username((String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", ""));
				gc.setIsfromself(true);
				gc.setIsReaded(true);
				gc.setCommentType(2);
				event.setSuccess(true);
				em.runEvent(EventCode.DB_SaveComments, gc, 0L);
			}
		} else if (code == EventCode.IM_DeleteComment) {
			// A comment of the user's, or the user's praise (type 2), which is taken back.
			GComment gc = (GComment) event.getParamAtIndex(0);
			JSONObject reply = post(gc.getCommentType() == 2 ? "unpraise" : "deletecomment",
					params("userid", user, "id", String.valueOf(gc.getM_id()), "replyid", String.valueOf(gc.getId())));
			if (reply != null) {
				event.setSuccess(true);
				em.runEvent(EventCode.DB_DeleteComments, user, String.valueOf(gc.getId()), String.valueOf(gc.getM_id()), 0L);
			}
		} else if (code == EventCode.IM_DeleteMoment) {
			GCMoments gm = (GCMoments) event.getParamAtIndex(0);
			if (post("delete", params("userid", user, "id", gm.getId())) != null) {
				event.setSuccess(true);
				em.runEvent(EventCode.DB_DeleteMoments, user, gm.getId(), "");
			}
		} else if (code == EventCode.IM_MsgDetailInfo) {
			// Param: the moment id. IM_MsgDetailInfoEnd gets the moment with its comments, or null
			// when it is gone.
			JSONObject reply = post("detail", params("userid", user, "id", (String) event.getParamAtIndex(0)));
			GCMoments gm = reply == null ? null : toMoment(reply.getJSONObject("moment"));
			event.setSuccess(gm != null);
			em.runEvent(EventCode.IM_MsgDetailInfoEnd, gm);
		}
	}

	private static Map<String, String> params(String... keyValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/** The server's answer, or null when it failed or could not be had. */
	private static JSONObject post(String op, Map<String, String> params) {
		String reply = HttpUtils.doPostForMoment(GoComConnection.getBlogIpPort() + SERVICE + op, params);
		try {
			JSONObject o = TextUtils.isEmpty(reply) ? null : new JSONObject(reply);
			return o != null && o.optBoolean("result") ? o : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A moment as the server gives it, with its praises (type 2) and comments (1, or 3 for a reply). */
	private static GCMoments toMoment(JSONObject o) throws Exception {
		String user = GCApplication.getLocalUser();
		GCMoments gm = new GCMoments(String.valueOf(o.getInt("id")));
		gm.setUserId(o.getString("userid"));
		gm.setUserName(o.optString("username"));
		gm.setContent(StringUitls.escapeReplaceReverse(o.optString("content")));
		gm.setFromSelf(user.equals(gm.getUserId()));
		gm.setReleaseTime(o.optLong("timestamp"));
		gm.setTimestemp(o.optLong("timestamp"));
		List<String> photos = new ArrayList<String>();
		JSONArray array = o.getJSONArray("photos");
		for (int i = 0; i < array.length(); i++) {
			photos.add(array.getString(i));
		}
		gm.setPicUrlString(StringUitls.getStringFromList(photos, ","));
		gm.photoSendSuccess = true;
		if ("all".equals(o.optString("range"))) {
			gm.setReceiverType("2");
			gm.setReceiverId(ALL_COMPANY);
			gm.setReceiverName(ALL_COMPANY_NAME);
		} else {
			List<String> ids = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			array = o.getJSONArray("groups");
			for (int i = 0; i < array.length(); i++) {
				String id = array.getString(i);
				ids.add(id);
				names.add(GCIMSystem.mMapCacheGroupId.containsKey(id) ? GCIMSystem.mMapCacheGroupId.get(id) : id);
			}
			gm.setReceiverType("3");
			gm.setReceiverId(StringUitls.getStringFromList(ids, ","));
			gm.setReceiverName(StringUitls.getStringFromList(names, "|||"));
		}
		gm.setSendSuccess(true);
		gm.setMomentType("1");
		int momentId = o.getInt("id");
		array = o.getJSONArray("praises");
		for (int i = 0; i < array.length(); i++) {
			gm.addComment(toComment(array.getJSONObject(i), momentId, 2));
		}
		array = o.getJSONArray("comments");
		for (int i = 0; i < array.length(); i++) {
			JSONObject c = array.getJSONObject(i);
			gm.addComment(toComment(c, momentId, TextUtils.isEmpty(c.optString("touserid")) ? 1 : 3));
		}
		return gm;
	}

	private static GComment toComment(JSONObject c, int momentId, int type) throws Exception {
		GComment gc = new GComment(c.getInt("replyid"));
		gc.setM_id(momentId);
		gc.setFrom_userid(c.getString("userid"));
		gc.setFrom_username(c.optString("username"));
		gc.setTo_userid(c.optString("touserid"));
		gc.setTo_username(c.optString("tousername"));
		gc.setContent(StringUitls.escapeReplaceReverse(c.optString("content")));
		gc.setIsfromself(GCApplication.getLocalUser().equals(gc.getFrom_userid()));
		gc.setCommentType(type);
		return gc;
	}

	private static boolean sameComments(GCMoments shown, GCMoments fetched) {
		if (shown.getComments().size() != fetched.getComments().size()) {
			return false;
		}
		for (GComment gc : fetched.getComments()) {
			if (shown.getCommentById(gc.getId()) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the moment and makes its stored comments those the server gave: comments it no longer
	 * has are deleted, new ones are stored as read, and stored ones keep whether they were read.
	 */
	private void save(GCMoments gm) throws Exception {
		String user = GCApplication.getLocalUser();
		AndroidEventManager.getInstance().runEvent(EventCode.DB_SaveMoments, gm);
		DBReadCommentsParam param = new DBReadCommentsParam(user, gm.getId());
		param.mComments = new ArrayList<GComment>();
		mCommentRead.onEventRun(new Event(EventCode.DB_ReadComments, new Object[] { param }));
		for (GComment stored : param.mComments) {
			if (gm.getCommentById(stored.getId()) == null) {
				mCommentDelete.onEventRun(new Event(EventCode.DB_DeleteComments,
						new Object[] { user, String.valueOf(stored.getId()), gm.getId() }));
			}
		}
		for (GComment gc : gm.getComments()) {
			boolean bStored = false;
			for (GComment stored : param.mComments) {
				bStored |= stored.getId().equals(gc.getId());
			}
			if (!bStored) {
				gc.setIsReaded(true);
			}
			mCommentSave.onEventRun(new Event(EventCode.DB_SaveComments, new Object[] { gc }));
		}
	}
}
