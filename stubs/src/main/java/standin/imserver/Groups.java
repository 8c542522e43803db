/* Part of the stand-in IM server (see ImServer): the grp and talks requests of one session. */
package standin.imserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Groups and their talks (audio/video rooms) for one Session; called with the State's lock held.
 * Replies echo the request and add result, like every reply of the server. Shapes (design where the
 * client code shows nothing):
 * <ul>
 * <li>getmygroups: {@code <group id name myrole grptype open count catalog description domain cd cf
 * updatetime usersstamp usercount/>} children; getmembers: {@code <pkg><grp type="getmembers" guid
 * result="ok"><u id name role="manager|user" needapprove/>..</grp></pkg>}; getgrpinfo: the same
 * attributes on the reply itself.</li>
 * <li>Membership changes go to the other members who are online as {@code <pkg><grp type=".." guid
 * name ..>..</grp></pkg>}: newgroup and adduser (with {@code <u id name/>} of the new members),
 * removeuser and quitgroup (userid), dismissgroup, updategroup, updatemanager ({@code <manager
 * id/>}).</li>
 * <li>Group messages: see Session; the other members get the message, online or queued. A file
 * message (offline_send) adds the file to the group's file list.</li>
 * <li>-resp replies (type with "-resp" appended, attributes as listed): filelist-resp with {@code
 * <file msgid filename filetag from fromname filesize uptime url type/>}; deletefile-resp;
 * addtopmessage-resp; topmessagelist-resp with {@code <top stateid from fromname toptime (seconds) msgid
 * groupname msgdatafrom>the pinned grp message as escaped XML</top>}; deletetopmessage-resp; msg-revoke-resp (msgid target tag time);
 * searchmygroups-resp with {@code <group .../>} entries holding the matching members as {@code <u id
 * name/>}; getapprovelist-resp (amendid); appstate-resp (appid).</li>
 * <li>An invite into a group with open="false" from a member who is not a manager (or from a
 * non-member naming only itself: asking to join) is answered with result="waiting"; its online
 * managers get {@code <grp type="request" guid name userid username id datetime>} with {@code <p id
 * name/>} per invited user. requestapproved then adds them.</li>
 * <li>Group apps: getapplist with {@code <app id name memo installed="1|0" isopen type key
 * updatetime/>}; g2b install/uninstall replies {@code <button type key/>}; a statusbtn g2b and
 * sendappext reply resulttype="text" with {@code <text>}; getappext {@code <ext><item extid extname
 * supporttype appid appname weight/></ext>}.</li>
 * <li>talks: the reply (and the pushes of open, close, join, exit and other changes to the other
 * members) carries the room on the talks element (guid, groupid, groupname, roomid, roomkey, state
 * open|close, creatorid, creatorname, media, sdk, createtime, duration, count) and one {@code <i
 * gocomid userid name media mode from state="talking"/>} per member; userid is the member's number.
 * The wantjoin reply adds the requester's userid, a push the gocomid, userid and name of the member
 * it is about.</li>
 * </ul>
 */
final class Groups {

	private static final Set<String> MESSAGE_TYPES = new HashSet<String>(
			Arrays.asList("msg", "location", "emotion", "information", "offline_send"));

	private final Session s;
	private final State st;
	private final ImServer server;

	Groups(Session s) {
		this.s = s;
		this.st = s.st;
		this.server = s.server;
	}

	void grp(Element req, String type) {
		String me = s.user;
		String guid = req.get("guid", req.get("groupid", ""));
		State.Group g = st.groups.get(guid);
		Element r = Session.ok(req);
		if (MESSAGE_TYPES.contains(type)) {
			message(req, g);
			return;
		} else if (type.contains("revoke")) {
			revoke(req, g);
			return;
		} else if (type.equals("getmygroups")) {
			for (State.Group x : st.groups.values()) {
				if (x.members.containsKey(me)) {
					r.add(st.groupX("group", x, me));
				}
			}
		} else if (type.equals("newgroup")) {
			newGroup(req);
			return;
		} else if (type.equals("searchmygroups")) {
			searchMyGroups(req);
			return;
		} else if (type.equals("getapprovelist")) {
			r.attr("type", "getapprovelist-resp").attr("amendid", req.get("localid", "0"));
		} else if (type.equals("getusertoken")) {
			r.attr("token", State.token());
		} else if (type.equals("getappext")) {
			Element ext = Element.el("ext");
			for (Element e : st.appExts) {
				ext.add(Element.el("item").all(e));
			}
			r.add(ext);
		} else if (type.equals("sendappext")) {
			r.attr("resulttype", "text").addText("text", "已处理：" + req.allText());
		} else if (type.equals("appstate")) {
			Element state = req.kid("s");
			r.attr("type", "appstate-resp").attr("appid", state == null ? null : state.get("appid"));
		} else if (g == null) {
			s.send(Session.no(req, "no such group").attr("type", respType(type)));
			return;
		} else if (type.equals("getmembers")) {
			r.attr("count", g.members.size());
			for (Map.Entry<String, String> m : g.members.entrySet()) {
				State.User u = st.users.get(m.getKey());
				r.add(Element.el("u").attr("id", m.getKey()).attr("name", st.nameOf(m.getKey())).attr("role", m.getValue())
						.attr("needapprove", u == null ? "false" : u.card.get("needapprove")));
			}
			s.send(Element.el("pkg").add(r));
			return;
		} else if (type.equals("getgrpinfo")) {
			Element info = st.groupX("x", g, me);
			info.attrs.remove("id");
			r.all(info);
		} else if (type.equals("replylist")) {
			s.send(s.replyList(req, g.id));
			return;
		} else if (type.equals("invite") && "false".equals(g.open) && !st.isManager(g, me)) {
			request(req, g, r);
			return;
		} else if (!s.st.isMember(g, me) && !type.equals("getappinfo") && !type.equals("getapplist")
				&& !type.equals("checkapplist")) {
			s.send(Session.no(req, "not in group").attr("type", respType(type)));
			return;
		} else if (type.equals("invite") || type.equals("requestapproved")) {
			List<String> added = new ArrayList<String>();
			List<String> ids = new ArrayList<String>(Arrays.asList(req.get("userid", "").split(",")));
			for (Element u : req.kids("u")) {
				ids.add(u.get("id", ""));
			}
			for (String id : ids) {
				id = st.uid(id.trim());
				if (st.users.containsKey(id) && !g.members.containsKey(id)) {
					g.members.put(id, "user");
					st.users.get(id).adbGroups.add(g.id);
					added.add(id);
				}
			}
			if (!added.isEmpty()) {
				changed(g);
				Element push = Element.el("grp").attr("type", "adduser").attr("guid", g.id).attr("name", g.name).attr("inviterid", me)
						.attr("invitername", st.nameOf(me)).attr("count", g.members.size());
				for (String id : added) {
					push.add(Element.el("u").attr("id", id).attr("name", st.nameOf(id)));
				}
				pushMembers(g, push, me);
			}
		} else if (type.equals("requestrejected")) {
			// nothing kept: the applicant was never a member
		} else if (type.equals("removeuser") || type.equals("dismissgroup") || type.equals("updatemanager")) {
			if (!st.isManager(g, me)) {
				s.send(Session.no(req, "no permission"));
				return;
			}
			if (type.equals("removeuser")) {
				List<String> gone = new ArrayList<String>();
				for (String id : req.get("userid", "").split(",")) {
					if (g.members.remove(st.uid(id.trim())) != null) {
						gone.add(st.uid(id.trim()));
					}
				}
				changed(g);
				Element push = Element.el("grp").attr("type", "removeuser").attr("guid", g.id).attr("name", g.name)
						.attr("userid", join(gone)).attr("manager", me).attr("count", g.members.size());
				pushMembers(g, push, me);
				for (String id : gone) {
					server.push(id, Element.el("pkg").add(push.copy()));
				}
			} else if (type.equals("dismissgroup")) {
				pushMembers(g, Element.el("grp").attr("type", "dismissgroup").attr("guid", g.id).attr("name", g.name).attr("userid", me), me);
				st.groups.remove(g.id);
				st.rooms.remove(g.id);
			} else {
				Set<String> managers = new HashSet<String>();
				for (Element m : req.kids("manager")) {
					managers.add(st.uid(m.get("id", "")));
				}
				for (Map.Entry<String, String> m : g.members.entrySet()) {
					m.setValue(managers.contains(m.getKey()) ? "manager" : "user");
				}
				changed(g);
				Element push = Element.el("grp").attr("type", "updatemanager").attr("guid", g.id).attr("name", g.name);
				for (String id : managers) {
					push.add(Element.el("manager").attr("id", id));
				}
				pushMembers(g, push, me);
			}
		} else if (type.equals("quitgroup")) {
			g.members.remove(me);
			st.users.get(me).adbGroups.remove(g.id);
			if (g.members.isEmpty()) {
				st.groups.remove(g.id);
			} else {
				if (!g.members.containsValue("manager")) {
					g.members.put(g.members.keySet().iterator().next(), "manager");
				}
				changed(g);
				pushMembers(g, Element.el("grp").attr("type", "quitgroup").attr("guid", g.id).attr("name", g.name).attr("userid", me)
						.attr("username", st.nameOf(me)).attr("count", g.members.size()), me);
			}
		} else if (type.equals("updategroup")) {
			g.name = req.get("name", g.name);
			g.open = req.get("open", g.open);
			g.catalog = req.get("catalog", g.catalog);
			g.description = req.get("descrption", req.get("description", g.description));
			g.updated = System.currentTimeMillis();
			pushMembers(g, st.groupX("grp", g, me).attr("type", "updategroup").attr("guid", g.id).attr("field", req.get("field")), me);
		} else if (type.equals("getappinfo")) {
			Element app = st.grpApps.get(req.get("appid", ""));
			if (app == null) {
				s.send(Session.no(req, "no such app"));
				return;
			}
			r.attr("name", app.get("name")).attr("memo", app.get("memo")).attr("installed", g.apps.contains(app.get("id")) ? "1" : "0")
					.attr("isopen", "1");
		} else if (type.equals("getapplist")) {
			boolean mine = "installed".equals(req.get("scope")) || "my".equals(req.get("scope"));
			for (Element app : st.grpApps.values()) {
				boolean in = g.apps.contains(app.get("id"));
				if (in || !mine) {
					r.add(Element.el("app").all(app).attr("installed", in ? "1" : "0").attr("isopen", "1").attr("updatetime", g.updated));
				}
			}
		} else if (type.equals("checkapplist")) {
			r.attr("applistmd5", State.md5(g.apps.toString()));
		} else if (type.equals("g2b")) {
			Element app = st.grpApps.get(req.get("appid", ""));
			Element event = req.kid("event");
			String ev = event == null ? "" : event.get("type", "");
			if (app != null && ev.equals("install")) {
				g.apps.add(app.get("id"));
				r.add(Element.el("button").attr("type", app.get("type")).attr("key", app.get("key")));
			} else if (app != null && ev.equals("uninstall")) {
				g.apps.remove(app.get("id"));
				r.add(Element.el("button").attr("type", app.get("type")).attr("key", app.get("key")));
			} else {
				Element btn = event == null ? null : event.kid("btn");
				r.attr("resulttype", "text").addText("text", "已处理：" + (btn == null ? ev : btn.get("name", "")));
			}
		} else if (type.equals("filelist")) {
			r.attr("type", "filelist-resp");
			page(r, g.files, req, "msgid");
		} else if (type.equals("deletefile")) {
			r.attr("type", "deletefile-resp");
			Element f = find(g.files, "msgid", req.get("msgid"));
			if (f == null) {
				r = Session.no(req, "file not found").attr("type", "deletefile-resp");
			} else if (!me.equals(f.get("from")) && !st.isManager(g, me)) {
				r = Session.no(req, "no permission").attr("type", "deletefile-resp");
			} else {
				g.files.remove(f);
			}
		} else if (type.equals("addtopmessage")) {
			r.attr("type", "addtopmessage-resp");
			Element m = st.messages.get(req.get("msgid", ""));
			if (m == null || !g.id.equals(m.get("guid"))) {
				r = Session.no(req, "message not found").attr("type", "addtopmessage-resp");
			} else {
				g.tops.add(0, Element.el("top").attr("stateid", st.nextId()).attr("from", me).attr("fromname", st.nameOf(me))
						.attr("toptime", System.currentTimeMillis() / 1000).attr("msgid", m.get("id")).attr("groupname", g.name)
						.attr("msgdatafrom", m.get("fromname")).text(m.toString()));
				r.attr("stateid", g.tops.get(0).get("stateid"));
			}
		} else if (type.equals("topmessagelist")) {
			r.attr("type", "topmessagelist-resp");
			page(r, g.tops, req, "stateid");
		} else if (type.equals("deletetopmessage")) {
			r.attr("type", "deletetopmessage-resp");
			Element t = find(g.tops, "stateid", req.get("stateid"));
			if (t == null) {
				r = Session.no(req, "top message not found").attr("type", "deletetopmessage-resp");
			} else {
				g.tops.remove(t);
			}
		}
		s.send(r);
	}

	/**
	 * An invite into a group that checks who joins (open="false") from someone who is not its
	 * manager: the managers who are online get a request, the sender the result "waiting".
	 */
	private void request(Element req, State.Group g, Element r) {
		String me = s.user;
		Element push = Element.el("grp").attr("type", "request").attr("guid", g.id).attr("name", g.name).attr("userid", me)
				.attr("username", st.nameOf(me)).attr("id", st.nextId()).attr("datetime", State.now());
		for (String id : req.get("userid", "").split(",")) {
			id = st.uid(id.trim());
			if (st.users.containsKey(id) && !g.members.containsKey(id) && !id.equals(me)) {
				push.add(Element.el("p").attr("id", id).attr("name", st.nameOf(id)));
			}
		}
		for (String id : g.members.keySet()) {
			if (st.isManager(g, id)) {
				server.push(id, push.copy());
			}
		}
		s.send(r.attr("result", "waiting"));
	}

	private static String respType(String type) {
		return type.equals("filelist") || type.equals("deletefile") || type.equals("addtopmessage")
				|| type.equals("topmessagelist") || type.equals("deletetopmessage") ? type + "-resp" : type;
	}

	private static String join(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		}
		return sb.toString();
	}

	private static Element find(List<Element> list, String key, String value) {
		for (Element x : list) {
			if (x.get(key, "").equals(value)) {
				return x;
			}
		}
		return null;
	}

	/** Adds the page of list (newest first) that starts after startid (0 = from the newest), pagesize long. */
	private static void page(Element r, List<Element> list, Element req, String idKey) {
		String start = req.get("startid", "0");
		int size = parse(req.get("pagesize"), 20);
		boolean on = start.equals("0") || start.isEmpty();
		int n = 0;
		for (Element x : list) {
			if (on && n < size) {
				r.add(x.copy());
				n++;
			}
			if (x.get(idKey, "").equals(start)) {
				on = true;
			}
		}
		r.attr("pagecount", (list.size() + size - 1) / Math.max(size, 1)).attr("total", list.size());
	}

	private static int parse(String s, int def) {
		try {
			int v = Integer.parseInt(s);
			return v > 0 ? v : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void changed(State.Group g) {
		g.usersStamp = System.currentTimeMillis();
		g.updated = g.usersStamp;
	}

	/** Tells the group's other members who are online, as {@code <pkg>grp</pkg>}. */
	private void pushMembers(State.Group g, Element grp, String except) {
		for (String m : g.members.keySet()) {
			if (!m.equals(except)) {
				server.push(m, Element.el("pkg").add(grp.copy()));
			}
		}
	}

	private void newGroup(Element req) {
		String me = s.user;
		String id = req.get("guid", "g-" + st.nextId());
		if (st.groups.containsKey(id)) {
			s.send(Session.no(req, "group exists"));
			return;
		}
		State.Group g = new State.Group(id);
		g.name = req.get("name", "群组");
		g.creator = me;
		g.domain = req.get("domain", st.users.get(me).domain);
		g.grptype = req.get("grptype", "1");
		g.open = req.get("open", "true");
		g.catalog = req.get("catalog", "其他");
		g.description = req.get("description", "");
		g.members.put(me, "manager");
		for (Element u : req.kids("u")) {
			String uid = st.uid(u.get("id", ""));
			if (st.users.containsKey(uid) && !g.members.containsKey(uid)) {
				g.members.put(uid, "user");
			}
		}
		st.groups.put(id, g);
		Element push = st.groupX("grp", g, null).attr("type", "newgroup").attr("guid", id).attr("creator", me).attr("creatorname", st.nameOf(me));
		push.attrs.remove("myrole");
		for (String m : g.members.keySet()) {
			st.users.get(m).adbGroups.add(id);
			push.add(Element.el("u").attr("id", m).attr("name", st.nameOf(m)).attr("role", g.members.get(m)));
		}
		s.send(Session.ok(req).attr("guid", id));
		pushMembers(g, push, me);
	}

	private void searchMyGroups(Element req) {
		String key = req.get("keywords", "").toLowerCase(Locale.ROOT);
		Element r = Session.ok(req).attr("type", "searchmygroups-resp");
		for (State.Group g : st.groups.values()) {
			if (!g.members.containsKey(s.user) || key.isEmpty()) {
				continue;
			}
			Element gx = st.groupX("group", g, s.user);
			for (String m : g.members.keySet()) {
				if ((m + " " + st.nameOf(m)).toLowerCase(Locale.ROOT).contains(key)) {
					gx.add(Element.el("u").attr("id", m).attr("name", st.nameOf(m)));
				}
			}
			if (!gx.kids.isEmpty() || g.name.toLowerCase(Locale.ROOT).contains(key)) {
				r.add(gx);
			}
		}
		s.send(r);
	}

	private void message(Element req, State.Group g) {
		String me = s.user;
		if (!st.isMember(g, me)) {
			if (req.get("tag") != null) {
				s.send(Element.el("ack").attr("tag", req.get("tag")).attr("guid", req.get("guid")).attr("result", "no").attr("reason", "not in group"));
			}
			return;
		}
		Element m = s.stamp(req.copy()).attr("guid", g.id).attr("groupname", g.name);
		st.messages.put(m.get("id"), m);
		if ("offline_send".equals(req.get("type"))) {
			addFile(g, m.get("id"), req.get("filename"), req.get("filetag"), req.get("filesize"), req.get("fileserver"));
		}
		for (String member : g.members.keySet()) {
			if (!member.equals(me)) {
				server.deliver(member, m);
			}
		}
		s.ack(req, m).attr("guid", g.id);
	}

	/** Adds an entry to the group's file list (newest first). Caller holds the state lock. */
	void addFile(State.Group g, String msgid, String filename, String filetag, String filesize, String url) {
		String name = filename == null ? filetag : filename;
		int dot = name == null ? -1 : name.lastIndexOf('.');
		g.files.add(0, Element.el("file").attr("msgid", msgid).attr("filename", name).attr("filetag", filetag == null ? filename : filetag)
				.attr("from", s.user).attr("fromname", st.nameOf(s.user)).attr("filesize", filesize).attr("uptime", State.now())
				.attr("url", url).attr("type", dot < 0 ? "" : name.substring(dot + 1)));
	}

	private void revoke(Element req, State.Group g) {
		Element m = st.messages.get(req.get("target", ""));
		Element r = req.echo().attr("type", "msg-revoke-resp").attr("msgid", req.get("target")).attr("time", System.currentTimeMillis() / 1000);
		if (g == null || m == null || !g.id.equals(m.get("guid")) || !s.user.equals(m.get("from"))) {
			s.send(r.attr("result", "no").attr("reason", "message not found"));
			return;
		}
		st.messages.remove(m.get("id"));
		s.send(r.attr("result", "ok"));
		Element push = req.echo().attr("from", s.user).attr("fromname", st.nameOf(s.user)).attr("msgid", m.get("id")).attr("time", r.get("time"))
				.attr("id", st.nextId());
		for (String member : g.members.keySet()) {
			if (!member.equals(s.user)) {
				server.deliver(member, push);
			}
		}
	}

	// ---- talks ----------------------------------------------------------------------------------

	void talks(Element req, String type) {
		String me = s.user;
		String gid = req.get("groupid", req.get("guid", ""));
		State.Group g = st.groups.get(gid);
		State.Room room = st.rooms.get(gid);
		Element r = Session.ok(req);
		if (type.equals("state") || type.equals("info")) {
			s.send(room(r, room, gid));
			return;
		}
		if (g == null || !g.members.containsKey(me)) {
			s.send(room(Session.no(req, "not in group"), room, gid));
			return;
		}
		if (type.equals("open")) {
			if (room != null) {
				s.send(room(Session.no(req, "already had a talks"), room, gid));
				return;
			}
			room = new State.Room();
			room.groupid = gid;
			room.groupname = g.name;
			room.roomid = "room-" + st.nextId();
			room.roomkey = State.token();
			room.creatorid = me;
			room.creatorname = req.get("creatorname", st.nameOf(me));
			room.media = req.get("media", "audio");
			room.sdk = req.get("sdk", "agora");
			st.rooms.put(gid, room);
			join(room, req);
			s.send(room(r, room, gid));
			tell(g.members.keySet(), room, "open", gid);
		} else if (type.equals("close")) {
			if (room != null) {
				st.rooms.remove(gid);
				tell(g.members.keySet(), null, "close", gid);
			}
			s.send(room(r, null, gid));
		} else if (room == null) {
			s.send(room(Session.no(req, "talks is closing"), null, gid));
		} else if (type.equals("witnessjoin") || type.equals("witnessexit")) {
			room.witnesses = Math.max(0, room.witnesses + (type.equals("witnessjoin") ? 1 : -1));
			s.send(room(r, room, gid).attr("witnesses", room.witnesses));
		} else if (type.equals("exit")) {
			leave(room, me);
			s.send(room(r, st.rooms.get(gid), gid));
		} else {
			// join, wantjoin, a rejoin, camera, presence ...: the member's entry takes the request's values
			Element i = room.members.get(me);
			if (i == null) {
				i = join(room, req);
			}
			if (req.get("tomode") != null) {
				i.attr("mode", req.get("tomode"));
			}
			if (req.get("presence") != null) {
				i.attr("presence", req.get("presence"));
			}
			if (req.get("media") != null && !type.equals("wantjoin")) {
				i.attr("media", req.get("media"));
			}
			if (type.equals("wantjoin")) {
				r.attr("userid", st.users.get(me).num);
			}
			s.send(room(r, room, gid));
			List<String> others = new ArrayList<String>(room.members.keySet());
			if (type.equals("wantjoin")) {
				others = Collections.singletonList(room.creatorid);
			}
			tell(others, room, type.equals("wantjoin") ? type : type.equals("camera") || type.equals("presence") ? type : "join", gid);
		}
	}

	private Element join(State.Room room, Element req) {
		String me = s.user;
		Element i = Element.el("i").attr("gocomid", me).attr("userid", st.users.get(me).num).attr("name", st.nameOf(me))
				.attr("media", req.get("media", room.media)).attr("mode", req.get("mode", req.get("tomode", "normal")))
				.attr("from", req.get("from", "android")).attr("state", "talking");
		room.members.put(me, i);
		return i;
	}

	/** Takes the user out of the room and tells the others; an empty room is closed. */
	private void leave(State.Room room, String user) {
		if (room.members.remove(user) == null) {
			return;
		}
		State.Group g = st.groups.get(room.groupid);
		if (room.members.isEmpty()) {
			st.rooms.remove(room.groupid);
			if (g != null) {
				tell(g.members.keySet(), null, "close", room.groupid);
			}
		} else {
			tell(room.members.keySet(), room, "exit", room.groupid, user);
		}
	}

	/** Leaves every room the session's user is in (on logout or disconnect). */
	void leaveAll() {
		if (s.user == null) {
			return;
		}
		for (State.Room room : new ArrayList<State.Room>(st.rooms.values())) {
			leave(room, s.user);
		}
	}

	private void tell(Collection<String> to, State.Room room, String type, String gid) {
		tell(to, room, type, gid, s.user);
	}

	private void tell(Collection<String> to, State.Room room, String type, String gid, String who) {
		Element push = room(Element.el("talks").attr("type", type).attr("gocomid", who).attr("userid", st.users.get(who).num)
				.attr("name", st.nameOf(who)), room, gid);
		for (String m : new ArrayList<String>(to)) {
			if (!m.equals(who)) {
				server.push(m, push);
			}
		}
	}

	/** Puts the room's state on the talks element: the room's attributes and an {@code <i>} per member. */
	private Element room(Element r, State.Room room, String gid) {
		State.Group g = st.groups.get(gid);
		r.attr("guid", gid).attr("groupid", gid).attr("groupname", g == null ? null : g.name);
		if (room == null) {
			return r.attr("state", "close").attr("count", 0);
		}
		r.attr("state", "open").attr("roomid", room.roomid).attr("roomkey", room.roomkey).attr("creatorid", room.creatorid)
				.attr("creatorname", room.creatorname).attr("media", room.media).attr("sdk", room.sdk)
				.attr("createtime", room.created / 1000).attr("duration", (System.currentTimeMillis() - room.created) / 1000)
				.attr("count", room.members.size());
		for (Element i : room.members.values()) {
			r.add(i.copy());
		}
		return r;
	}
}
