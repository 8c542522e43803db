/* Part of the stand-in IM server (see ImServer): the working circle ("moments") over HTTP, as JSON. */
package standin.imserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The working circle. Paths are under W/WorkShare/service/ (W = http://127.0.0.1:httpport, the
 * login reply's workworld). Parameters come as query or form fields, or inside a JSON object in
 * the parameter {@code code} (or a JSON body); every answer is a JSON object, {"result":false,
 * "reason":".."} on failure. A user sees a moment when it is theirs, when its range is "all", or
 * when its range is "groups" and they are in one of its groups.
 *
 * <p>The existing client calls:
 * <ul>
 * <li>{@code Blog/getHasNewBlogs?code={"userid","maxid"}} → {"result": a visible moment of someone
 * else has an id above maxid, "maxid": the highest visible id}</li>
 * <li>{@code Blog/getMyBlogsNotify?code={"userid","timestamp"}} → {"notify":[{"notifytype":
 * "reply"|"like"|"dislike"|"deletereply"|"deleteblog", "replyid", "blogid", "fromid", "fromname",
 * "touserid", "tousername", "content", "originaltext", "originalimage", "globaltimestamp"}]}: what
 * others did after timestamp to the user's moments and comments (and deleted moments the user
 * saw), oldest first</li>
 * <li>{@code Blog/getMsgByMyGroups} (POST code={"userid","msgid","oldmsg":[ids]}) → {"result":true,
 * "msgs":[moments with id above msgid], "deleted":[ids of oldmsg that are gone]}</li>
 * </ul>
 * The moments API for the app (a moment is {"id", "userid", "username", "content", "photos":[names
 * served at W/WorkShare/photos/NAME], "range":"all"|"groups", "groups":[guid], "time":"yyyy-MM-dd
 * HH:mm:ss", "timestamp":ms, "praises":[{"replyid","userid","username"}], "comments":[{"replyid",
 * "userid", "username", "touserid", "tousername", "content", "time"}]}):
 * <ul>
 * <li>{@code Moments/upload}: multipart, text field filename, file field upfile → {"result":true,
 * "name"}</li>
 * <li>{@code Moments/publish}: userid, content, photos (names, comma-separated), range ("all" or
 * "groups"), groups (guids, comma-separated) → {"result":true, "id", "time", "moment"}</li>
 * <li>{@code Moments/list}: userid, before (an id; 0 = newest), count (20), ofuser (only that
 * user's) → {"result":true, "moments":[newest first], "maxid"}</li>
 * <li>{@code Moments/detail}: userid, id → {"result":true, "moment"}</li>
 * <li>{@code Moments/comment}: userid, id, content, touserid (optional) → {"result":true,
 * "replyid", "comment"}</li>
 * <li>{@code Moments/praise}, {@code Moments/unpraise}: userid, id → {"result":true, "replyid"}</li>
 * <li>{@code Moments/deletecomment}: userid, replyid (the comment's author or the moment's) →
 * {"result":true}</li>
 * <li>{@code Moments/delete}: userid, id (the author) → {"result":true}</li>
 * </ul>
 */
final class MomentsApi {

	private static final class Moment {
		int id;
		String user, content, range, time;
		long timestamp;
		final List<String> photos = new ArrayList<String>();
		final Set<String> groups = new LinkedHashSet<String>();
		final LinkedHashMap<String, Reply> praises = new LinkedHashMap<String, Reply>();
		final List<Reply> comments = new ArrayList<Reply>();
	}

	private static final class Reply {
		int id;
		String user, toUser, content, time;
	}

	private final ImServer server;
	private final Map<Integer, Moment> moments = new LinkedHashMap<Integer, Moment>();
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private int lastBlog, lastReply;
	private long lastStamp;

	MomentsApi(ImServer server) {
		this.server = server;
	}

	String handle(String op, Map<String, String> params) throws JSONException {
		State st = server.state;
		synchronized (st) {
			JSONObject p = new JSONObject();
			for (Map.Entry<String, String> e : params.entrySet()) {
				p.put(e.getKey(), e.getValue());
			}
			String code = params.get("code");
			if (code != null && code.trim().startsWith("{")) {
				JSONObject c = new JSONObject(code);
				for (Iterator<String> it = c.keys(); it.hasNext();) {
					String k = it.next();
					p.put(k, c.get(k));
				}
			} else if (code != null && !p.has("userid")) {
				p.put("userid", code);
			}
			String user = st.uid(p.optString("userid"));
			if (!st.users.containsKey(user)) {
				return fail("no such user");
			}
			return dispatch(st, op, p, user).toString();
		}
	}

	private JSONObject dispatch(State st, String op, JSONObject p, String user) throws JSONException {
		JSONObject r = new JSONObject().put("result", true);
		Moment m = moments.get(p.optInt("id", p.optInt("blogid", -1)));
		if (op.equals("Blog/getHasNewBlogs")) {
			int maxid = p.optInt("maxid", p.optInt("msgid", 0)), top = 0;
			boolean news = false;
			for (Moment x : moments.values()) {
				if (visible(st, x, user)) {
					top = Math.max(top, x.id);
					news |= x.id > maxid && !x.user.equals(user);
				}
			}
			return r.put("result", news).put("maxid", top);
		} else if (op.equals("Blog/getMyBlogsNotify")) {
			long since = p.optLong("timestamp", p.optLong("globaltimestamp", 0));
			JSONArray list = new JSONArray();
			for (JSONObject e : events) {
				if (e.getLong("globaltimestamp") > since && !user.equals(e.getString("fromid"))
						&& e.getJSONArray("targets").toString().contains(JSONObject.quote(user))) {
					JSONObject copy = new JSONObject(e.toString());
					copy.remove("targets");
					list.put(copy);
				}
			}
			return new JSONObject().put("notify", list);
		} else if (op.equals("Blog/getMsgByMyGroups") || op.equals("Moments/list")) {
			int above = p.optInt("msgid", 0), before = p.optInt("before", 0), count = p.optInt("count", 20);
			String of = p.has("ofuser") ? st.uid(p.getString("ofuser")) : null;
			JSONArray list = new JSONArray();
			int top = 0;
			List<Moment> all = new ArrayList<Moment>(moments.values());
			for (int i = all.size() - 1; i >= 0; i--) {
				Moment x = all.get(i);
				if (visible(st, x, user) && x.id > above && (before <= 0 || x.id < before) && (of == null || of.equals(x.user))
						&& list.length() < count) {
					list.put(json(st, x));
					top = Math.max(top, x.id);
				}
			}
			if (op.equals("Moments/list")) {
				return r.put("moments", list).put("maxid", top);
			}
			JSONArray deleted = new JSONArray();
			JSONArray old = p.optJSONArray("oldmsg");
			for (int i = 0; old != null && i < old.length(); i++) {
				if (!moments.containsKey(old.optInt(i))) {
					deleted.put(old.get(i));
				}
			}
			return r.put("msgs", list).put("deleted", deleted);
		} else if (op.equals("Moments/publish")) {
			Moment x = new Moment();
			x.id = ++lastBlog;
			x.user = user;
			x.content = p.optString("content");
			x.range = "groups".equals(p.optString("range")) ? "groups" : "all";
			x.timestamp = stamp();
			x.time = State.now();
			for (String s : p.optString("photos").split(",")) {
				if (!s.trim().isEmpty()) {
					x.photos.add(s.trim());
				}
			}
			for (String g : p.optString("groups").split(",")) {
				if (st.groups.containsKey(g.trim())) {
					x.groups.add(g.trim());
				}
			}
			moments.put(x.id, x);
			for (String u : st.users.keySet()) {
				if (!u.equals(user) && visible(st, x, u)) {
					blog(u, x, null, st);
				}
			}
			return r.put("id", x.id).put("time", x.time).put("moment", json(st, x));
		} else if (m == null || !visible(st, m, user)) {
			return new JSONObject().put("result", false).put("reason", "no such moment");
		} else if (op.equals("Moments/detail")) {
			return r.put("moment", json(st, m));
		} else if (op.equals("Moments/comment") || op.equals("Moments/praise")) {
			boolean praise = op.equals("Moments/praise");
			if (praise && m.praises.containsKey(user)) {
				return r.put("replyid", m.praises.get(user).id);
			}
			Reply c = new Reply();
			c.id = ++lastReply;
			c.user = user;
			c.toUser = praise ? "" : st.uid(p.optString("touserid"));
			c.content = praise ? "" : p.optString("content");
			c.time = State.now();
			if (praise) {
				m.praises.put(user, c);
			} else {
				m.comments.add(c);
			}
			event(st, praise ? "like" : "reply", m, c, targets(m, c));
			return r.put("replyid", c.id).put("comment", json(st, c));
		} else if (op.equals("Moments/unpraise")) {
			Reply c = m.praises.remove(user);
			if (c != null) {
				event(st, "dislike", m, c, targets(m, c));
			}
			return r;
		} else if (op.equals("Moments/deletecomment")) {
			for (Iterator<Reply> it = m.comments.iterator(); it.hasNext();) {
				Reply c = it.next();
				if (c.id == p.optInt("replyid") && (c.user.equals(user) || m.user.equals(user))) {
					it.remove();
					event(st, "deletereply", m, c, targets(m, c));
					return r;
				}
			}
			return new JSONObject().put("result", false).put("reason", "no such comment");
		} else if (op.equals("Moments/delete")) {
			if (!m.user.equals(user)) {
				return new JSONObject().put("result", false).put("reason", "not the author");
			}
			moments.remove(m.id);
			Set<String> seers = new LinkedHashSet<String>();
			for (String u : st.users.keySet()) {
				if (visible(st, m, u)) {
					seers.add(u);
				}
			}
			event(st, "deleteblog", m, null, seers);
			return r;
		}
		return new JSONObject().put("result", false).put("reason", "unknown request " + op);
	}

	private static String fail(String reason) {
		return "{\"result\":false,\"reason\":" + JSONObject.quote(reason) + "}";
	}

	private boolean visible(State st, Moment m, String user) {
		if (m.user.equals(user) || "all".equals(m.range)) {
			return true;
		}
		for (String g : m.groups) {
			if (st.isMember(st.groups.get(g), user)) {
				return true;
			}
		}
		return false;
	}

	/** A time stamp in ms that always grows. */
	private long stamp() {
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		return lastStamp;
	}

	private static Set<String> targets(Moment m, Reply c) {
		Set<String> t = new LinkedHashSet<String>();
		t.add(m.user);
		if (c.toUser != null && !c.toUser.isEmpty()) {
			t.add(c.toUser);
		}
		return t;
	}

	private void event(State st, String type, Moment m, Reply c, Set<String> targets) throws JSONException {
		String from = c != null ? c.user : m.user;
		events.add(new JSONObject().put("notifytype", type).put("blogid", String.valueOf(m.id))
				.put("replyid", String.valueOf(c == null ? 0 : c.id)).put("fromid", from).put("fromname", st.nameOf(from))
				.put("touserid", c == null || c.toUser == null ? "" : c.toUser)
				.put("tousername", c == null || c.toUser == null || c.toUser.isEmpty() ? "" : st.nameOf(c.toUser))
				.put("content", c == null ? "" : c.content).put("originaltext", m.content)
				.put("originalimage", m.photos.isEmpty() ? "" : m.photos.get(0)).put("globaltimestamp", stamp())
				.put("targets", new JSONArray(targets)));
		for (String u : targets) {
			if (!u.equals(from)) {
				blog(u, m, c, st);
			}
		}
	}

	/** Tells an online user that the working circle has something new for them. */
	private void blog(String user, Moment m, Reply c, State st) {
		String to = c == null || c.toUser == null ? "" : c.toUser;
		server.push(user, Element.el("blog").add(Element.el("content").text(c == null ? "" : c.content))
				.add(Element.el("to").text(to)).add(Element.el("toname").text(to.isEmpty() ? "" : st.nameOf(to)))
				.add(Element.el("original_text").text(m.content))
				.add(Element.el("original_image").text(m.photos.isEmpty() ? "" : m.photos.get(0))));
	}

	private JSONObject json(State st, Moment m) throws JSONException {
		JSONArray praises = new JSONArray(), comments = new JSONArray();
		for (Reply c : m.praises.values()) {
			praises.put(new JSONObject().put("replyid", c.id).put("userid", c.user).put("username", st.nameOf(c.user)));
		}
		for (Reply c : m.comments) {
			comments.put(json(st, c));
		}
		return new JSONObject().put("id", m.id).put("userid", m.user).put("username", st.nameOf(m.user))
				.put("content", m.content).put("photos", new JSONArray(m.photos)).put("range", m.range)
				.put("groups", new JSONArray(m.groups)).put("time", m.time).put("timestamp", m.timestamp)
				.put("praises", praises).put("comments", comments);
	}

	private static JSONObject json(State st, Reply c) throws JSONException {
		return new JSONObject().put("replyid", c.id).put("userid", c.user).put("username", st.nameOf(c.user))
				.put("touserid", c.toUser == null ? "" : c.toUser)
				.put("tousername", c.toUser == null || c.toUser.isEmpty() ? "" : st.nameOf(c.toUser))
				.put("content", c.content).put("time", c.time);
	}
}
