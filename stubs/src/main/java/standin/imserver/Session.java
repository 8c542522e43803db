/* Part of the stand-in IM server (see ImServer): one client connection and the requests it makes. */
package standin.imserver;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One client on the XML port. Both sides open with {@code <stream>}; then each top-level element
 * is a packet. Requests are handled in arrival order on the reader thread (holding the State's
 * lock); every reply and push to this client goes through one queue and one writer thread, so the
 * client sees them in order. A reply echoes the request's attributes and adds result="ok" (or
 * result="no" with a reason) and what was asked for. Group and talk requests are in Groups.
 *
 * <p>Shapes chosen where the client code shows nothing (design):
 * <ul>
 * <li>{@code <msg type="p2p">}, {@code <grp type="msg|location|emotion|information|offline_send">} and
 * {@code <biz type="p2b">} messages get an id from one counter and a server datetime; the sender gets
 * {@code <ack tag="client tag" id="server id" datetime=".." result="ok"/>} (with to, guid or appid).
 * The message goes to the other side as sent, plus id, datetime, from and fromname; to a user who
 * is offline it is queued and comes back in the {@code <msg type="offlinemsg" result="ok">} reply of
 * getofflinemsg (msgtype="all"), which empties the queue.</li>
 * <li>P2p revoke ({@code <msg type="p2p:revoke" target="server id" ...>}, any type with "revoke"):
 * reply {@code <msg type="p2p:revoke-resp" result msgid target tag time(seconds)/>}; the peer gets
 * the request's element with msgid and time.</li>
 * <li>Whitelist requests and approvals go to the other user as {@code <whitelist
 * type="whitelistrequest|whitelistapprove" fromid fromname toid toname memo id datetime/>}.</li>
 * <li>va: "request" is answered at once with {@code <va type="request" result="ok"|"no"
 * reason="offline"|"busy" .../>} (with the stun/turn addresses) and relayed to {@code to}; every
 * other va is only relayed. A user is in a call from a request until a close or a refused
 * request-resp.</li>
 * <li>Service accounts answer p2b messages with a {@code <biz type="b2p" msgtype="text">} push
 * ("received: text"); p2b events get {@code <biz type="p2b" result="ok">} (a statusbtn event with
 * {@code <text>}) and clicks a b2p text, or the app's {@code <card key>} of the data file as a b2p
 * of the card's msgtype ("news" by default) with its title, description, href and thumb and a copy
 * of its children (a business chat's card; a status card's begin, li, btns).</li>
 * <li>Password change: {@code <sys type="changepwd" oldpwd newpwd/>} (also oldpassword/newpassword;
 * MD5 hex or plain) replies result ok or no with reason "old password error".</li>
 * <li>Access token: {@code <sys type="getaccesstoken" refreshtoken/>} replies new accesstoken,
 * refreshtoken and httptoken.</li>
 * <li>{@code <sys type="mobileversion" version/>} replies result="ok" when up to date, else
 * result="no" with newversion, description, updateurl and filesize.</li>
 * <li>{@code <post|news|sysmsg type="check"/>} is answered, when the data file has items the user
 * has not had yet, by {@code <post type="check" result="ok" count subject datetime/>}.</li>
 * </ul>
 */
final class Session {

	private static final String END = "</stream>";

	final ImServer server;
	final State st;
	private final Socket socket;
	private final Groups groups;
	private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
	/** The logged-in user, or null. */
	volatile String user;

	Session(ImServer server, Socket socket) {
		this.server = server;
		this.st = server.state;
		this.socket = socket;
		this.groups = new Groups(this);
	}

	void start() {
		daemon("imserver-read", new Runnable() {
			public void run() {
				read();
			}
		});
		daemon("imserver-write", new Runnable() {
			public void run() {
				write();
			}
		});
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	void send(X packet) {
		out.add(packet.toString());
	}

	/** Ends the stream and closes the connection once everything queued before is written. */
	void close() {
		out.add(END);
	}

	private void write() {
		try {
			Writer w = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			w.write("<stream>");
			w.flush();
			while (true) {
				String s = out.take();
				if (ImServer.LOG) {
					System.out.println("imserver -> " + user + ": " + s);
				}
				w.write(s);
				w.flush();
				if (s == END) {
					break;
				}
			}
		} catch (Exception e) {
			if (ImServer.LOG) {
				e.printStackTrace();
			}
		} finally {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
	}

	private void read() {
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG && p.getDepth() == 2) {
					X req = X.read(p);
					if (ImServer.LOG) {
						System.out.println("imserver <- " + user + ": " + req);
					}
					synchronized (st) {
						try {
							handle(req);
						} catch (RuntimeException ex) {
							ex.printStackTrace();
							send(no(req, "server error"));
						}
					}
				} else if (e == XmlPullParser.END_TAG && p.getDepth() == 1) {
					break;
				}
			}
		} catch (Exception e) {
			if (ImServer.LOG) {
				e.printStackTrace();
			}
		} finally {
			synchronized (st) {
				leave();
				server.closed(this);
			}
			close();
		}
	}

	static X ok(X req) {
		return req.echo().a("result", "ok");
	}

	static X no(X req, String reason) {
		return req.echo().a("result", "no").a("reason", reason);
	}

	State.User me() {
		return st.users.get(user);
	}

	private void handle(X req) {
		String type = req.get("type", "");
		if (req.name.equals("sys") && (type.equals("challenge") || type.equals("getgocomserver") || type.equals("login")
				|| type.equals("refreshpwdurl") || type.equals("mobileversion"))) {
			sysOpen(req, type);
		} else if (req.name.equals("sec")) {
			send(ok(req));
		} else if (user == null) {
			send(no(req, "not logged in"));
		} else if (req.name.equals("sys")) {
			sys(req, type);
		} else if (req.name.equals("org")) {
			org(req, type);
		} else if (req.name.equals("adb")) {
			adb(req, type);
		} else if (req.name.equals("whitelist")) {
			whitelist(req, type);
		} else if (req.name.equals("msg")) {
			msg(req, type);
		} else if (req.name.equals("grp")) {
			groups.grp(req, type);
		} else if (req.name.equals("talks")) {
			groups.talks(req, type);
		} else if (req.name.equals("va")) {
			va(req, type);
		} else if (req.name.equals("biz")) {
			biz(req, type);
		} else if (req.name.equals("liteapp")) {
			liteapp(req, type);
		} else if (req.name.equals("post") || req.name.equals("news") || req.name.equals("sysmsg")) {
			check(req);
		}
		// mail, trs, ack, blog and anything else: nothing to answer.
	}

	// ---- sys -------------------------------------------------------------------------------

	/** The sys requests that need no login. */
	private void sysOpen(X req, String type) {
		if (type.equals("login")) {
			login(req);
		} else if (type.equals("getgocomserver")) {
			send(ok(req).a("ip", "127.0.0.1").a("port", server.getXmlPort()).a("httpport", server.getHttpPort()));
		} else if (type.equals("refreshpwdurl")) {
			send(ok(req).a("url", st.http + "/pages/resetpwd.html"));
		} else if (type.equals("mobileversion")) {
			String version = st.appVersion.get("version");
			if (compareVersions(req.get("version", "0"), version) >= 0) {
				send(ok(req));
			} else {
				send(req.echo().a("result", "no").a("newversion", version).a("description", st.appVersion.get("description"))
						.a("updateurl", st.http + "/app/" + st.appVersion.get("apk"))
						.a("filesize", HttpService.apk(st.appVersion).length));
			}
		} else {
			send(ok(req));
		}
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void login(X req) {
		X r = X.el("sys").a("type", "login");
		String id = req.get("userid", "").trim().toLowerCase(Locale.ROOT);
		if (id.isEmpty()) {
			send(r.a("result", "no").a("reason", "no userid node"));
			return;
		}
		id = st.uid(id);
		State.User u = st.users.get(id);
		String pwd = req.get("password", "");
		if (!st.domains.containsKey(id.substring(id.indexOf('@') + 1))) {
			send(r.a("result", "no").a("reason", "nodomain"));
		} else if (u == null) {
			send(r.a("result", "no").a("reason", "user or password error"));
		} else if (pwd.isEmpty() ? u.accessToken == null || !u.accessToken.equals(req.get("accesstoken"))
				: !pwd.equalsIgnoreCase(u.md5)) {
			send(r.a("result", "no").a("reason", "password error"));
		} else {
			user = id;
			server.online(this);
			u.accessToken = State.token();
			u.refreshToken = State.token();
			u.httpToken = State.token();
			// The TURN address is the HTTP service's: the network test only opens a connection to it.
			String hp = String.valueOf(server.getHttpPort());
			send(r.a("result", "ok").a("userid", id).a("truename", u.name()).a("domain", u.domain)
					.a("httpip", "local").a("httpport", hp).a("shttpport", hp).a("sslused", "false")
					.a("asip", "local").a("asport", hp).a("workworld", "127.0.0.1:" + hp).a("sworkworld", "127.0.0.1:" + hp)
					.a("sourcefrom", "gocom").a("workplace", "true").a("offlinefilesize", st.offlineFileSize)
					.a("accesstoken", u.accessToken).a("refreshtoken", u.refreshToken).a("httptoken", u.httpToken)
					.a("stunip", "127.0.0.1").a("stunport", "3478").a("turnip", "127.0.0.1").a("turnport", hp)
					.a("turnuser", "gocom").a("turnpswd", "gocom").a("rights", st.rights)
					.a("servertime", System.currentTimeMillis() / 1000));
		}
	}

	private void sys(X req, String type) {
		State.User me = me();
		if (type.equals("pushtoken")) {
			me.pushToken = req.get("baidutoken", req.get("otherpushtoken"));
		} else if (type.equals("logout")) {
			endCall();
			groups.leaveAll();
			server.offline(this);
			user = null;
		} else if (type.equals("updateuser")) {
			for (String k : new String[] { "sign", "bp", "birthday", "faxnumber", "officepos", "duty", "mobile", "email",
					"gender", "needapprove", "isopen", "cansearch" }) {
				if (req.get(k) != null) {
					me.card.put(k, req.get(k));
				}
			}
			me.card.put("sex", me.card.get("gender"));
			me.card.put("timestamp", String.valueOf(System.currentTimeMillis()));
			send(ok(req).a("timestamp", me.card.get("timestamp")));
		} else if (type.equals("getuserinfo")) {
			State.User u = st.users.get(st.uid(req.get("uid", user)));
			send(u == null ? no(req, "no such user") : st.vcard(ok(req), u));
		} else if (type.equals("sign")) {
			me.card.put("sign", req.get("sign", ""));
			send(ok(req));
		} else if (type.equals("updatetimestamp")) {
			me.card.put("timestamp", String.valueOf(System.currentTimeMillis()));
		} else if (type.equals("getsrvar")) {
			send(ok(req).a("value", st.vars.containsKey(req.get("name")) ? st.vars.get(req.get("name")) : ""));
		} else if (type.equals("getsign") || type.equals("getrights")) {
			State.User u = st.users.get(st.uid(req.get("uid", user)));
			if (u == null) {
				send(no(req, "no such user"));
			} else {
				send(type.equals("getsign") ? ok(req).a("sign", u.card.get("sign")) : ok(req).a("rights", st.rights));
			}
		} else if (type.equals("getnotifysettings")) {
			X r = ok(req).add(X.el("global").a("notify", me.notifyGlobal));
			for (String[] kind : new String[][] { { "user", "u" }, { "group", "g" }, { "group2", "group2" } }) {
				for (String id : notifyOff(me, kind[0])) {
					r.add(X.el(kind[1]).a("id", id));
				}
			}
			send(r);
		} else if (type.equals("updatenotifysetting")) {
			boolean on = !"false".equals(req.get("notify"));
			String id = req.get("id", "");
			if (id.equals("global")) {
				me.notifyGlobal = on;
			} else if (on) {
				notifyOff(me, req.get("usertype", "user")).remove(id);
			} else {
				notifyOff(me, req.get("usertype", "user")).add(id);
			}
			send(ok(req));
		} else if (type.equals("getkeywords")) {
			// The client takes the keys only from a reply whose result is "no": it reads that as
			// "your version is out of date".
			if (st.keywordsVersion.equals(req.get("version"))) {
				send(ok(req));
			} else {
				send(req.echo().a("result", "no").a("version", st.keywordsVersion).a("keys", st.keywords));
			}
		} else if (type.equals("toplist")) {
			X r = ok(req).a("timestamp", me.topStamp);
			for (Map.Entry<String, String> e : me.tops.entrySet()) {
				r.add(X.el("top").a("sid", e.getKey()).a("type", e.getValue()).a("name", st.nameOf(e.getKey())));
			}
			send(r);
		} else if (type.equals("addtop") || type.equals("deletetop")) {
			if (type.equals("addtop")) {
				me.tops.put(req.get("sid", ""), req.get("toptype", "0"));
			} else {
				me.tops.remove(req.get("sid", ""));
			}
			me.topStamp = System.currentTimeMillis();
			send(ok(req).a("timestamp", me.topStamp));
		} else if (type.equals("emotions") || type.equals("emotionlib") || type.equals("sync") || type.equals("uploademotion")
				|| type.equals("addemotion") || type.equals("deleteemotion")) {
			emotions(req, type, me);
		} else if (type.equals("changepwd") || type.equals("changpwd") || type.equals("modifypwd") || type.equals("updatepwd")) {
			String old = req.get("oldpwd", req.get("oldpassword", req.get("old", "")));
			String pwd = req.get("newpwd", req.get("newpassword", req.get("new", req.get("password", ""))));
			if (!old.equalsIgnoreCase(me.md5) && !State.md5(old).equals(me.md5)) {
				send(no(req, "old password error"));
			} else if (pwd.isEmpty()) {
				send(no(req, "new password empty"));
			} else {
				me.md5 = pwd.matches("[0-9a-fA-F]{32}") ? pwd.toLowerCase(Locale.ROOT) : State.md5(pwd);
				send(ok(req));
			}
		} else if (type.equals("getaccesstoken") || type.equals("accesstoken") || type.equals("refreshtoken")) {
			me.accessToken = State.token();
			me.httpToken = State.token();
			send(ok(req).a("accesstoken", me.accessToken).a("refreshtoken", me.refreshToken).a("httptoken", me.httpToken));
		} else {
			send(ok(req));
		}
	}

	private static Set<String> notifyOff(State.User u, String kind) {
		Set<String> s = u.notifyOff.get(kind);
		if (s == null) {
			s = new LinkedHashSet<String>();
			u.notifyOff.put(kind, s);
		}
		return s;
	}

	private void emotions(X req, String type, State.User me) {
		X r = ok(req);
		if (type.equals("emotions")) {
			for (String id : me.emotionGroups) {
				r.add(st.emotionGroups.get(id).copy().a("subscribed", "true"));
			}
			X custom = X.el("custom");
			for (X e : me.customEmotions) {
				custom.add(e.copy());
			}
			r.add(custom);
		} else if (type.equals("emotionlib")) {
			List<X> all = new ArrayList<X>(st.emotionGroups.values());
			r.a("total", all.size()).a("first", all.get(0).get("id")).a("last", all.get(all.size() - 1).get("id"));
			for (X g : all) {
				r.add(g.echo().a("subscribed", me.emotionGroups.contains(g.get("id"))));
			}
		} else if (type.equals("sync")) {
			r.add(X.el("emotion").a("timestamp", me.emotionStamp)).add(X.el("top").a("timestamp", me.topStamp));
		} else if (type.equals("uploademotion")) {
			for (X e : req.kids("emotion")) {
				X found = null;
				for (X c : me.customEmotions) {
					if (c.get("icon", "").equals(e.get("icon"))) {
						found = c;
					}
				}
				r.add(found != null ? found.copy() : X.el("emotion").a("id", "c" + st.nextId()).a("name", "").a("icon", e.get("icon")));
			}
		} else {
			boolean add = type.equals("addemotion");
			for (X e : req.kids) {
				String id = e.get("id", "");
				if (e.name.equals("group") && st.emotionGroups.containsKey(id)) {
					if (add) {
						me.emotionGroups.add(id);
						r.add(st.emotionGroups.get(id).copy().a("subscribed", "true"));
					} else {
						me.emotionGroups.remove(id);
						r.add(e.copy());
					}
				} else if (e.name.equals("emotion")) {
					for (Iterator<X> it = me.customEmotions.iterator(); it.hasNext();) {
						if (it.next().get("id", "").equals(id)) {
							it.remove();
						}
					}
					if (add) {
						me.customEmotions.add(e.copy());
					}
					r.add(e.copy());
				}
			}
			me.emotionStamp = System.currentTimeMillis();
		}
		send(r);
	}

	// ---- org, address book, whitelist --------------------------------------------------------

	private void org(X req, String type) {
		X r = ok(req);
		if (type.equals("departmembers")) {
			String parent = req.get("parentid", "");
			State.Dept d = st.depts.get(parent);
			if (d != null) {
				for (String k : d.depts) {
					r.add(st.deptX(st.depts.get(k)));
				}
				for (String u : d.users) {
					r.add(st.userX(st.users.get(u)));
				}
			} else {
				String domain = st.domains.containsKey(parent) ? parent : req.get("domain", me().domain);
				if (!st.domains.containsKey(domain)) {
					send(no(req, "no such department"));
					return;
				}
				for (State.Dept top : st.depts.values()) {
					if (top.parent.equals(domain)) {
						r.add(st.deptX(top));
					}
				}
			}
		} else if (type.equals("getdomains")) {
			for (Map.Entry<String, String> e : st.domains.entrySet()) {
				r.add(X.el("d").a("id", e.getKey()).a("name", e.getValue()).a("domain", e.getKey())
						.a("usercount", st.domainUserCount(e.getKey())));
			}
		} else if (type.equals("search")) {
			String key = req.get("key", "").toLowerCase(Locale.ROOT);
			String domain = req.get("domain");
			if (!key.isEmpty()) {
				for (State.Dept d : st.depts.values()) {
					if ((domain == null || d.domain.equals(domain)) && d.name.toLowerCase(Locale.ROOT).contains(key)) {
						r.add(st.deptX(d));
					}
				}
				for (State.User u : searchUsers(key)) {
					if (domain == null || u.domain.equals(domain)) {
						r.add(st.userX(u));
					}
				}
			}
		}
		send(r);
	}

	/** Users (other than hidden ones) whose id, name, mobile, email or duty contains key. */
	List<State.User> searchUsers(String key) {
		List<State.User> r = new ArrayList<State.User>();
		for (State.User u : st.users.values()) {
			String hay = (u.id + " " + u.name() + " " + u.card.get("mobile") + " " + u.card.get("email") + " "
					+ u.card.get("duty")).toLowerCase(Locale.ROOT);
			if (!"false".equals(u.card.get("cansearch")) && hay.contains(key)) {
				r.add(u);
			}
		}
		return r;
	}

	private void adb(X req, String type) {
		State.User me = me();
		X r = ok(req);
		if (type.equals("getaddressbooks")) {
			for (Map.Entry<String, String> e : me.adbDepts.entrySet()) {
				State.Dept d = st.depts.get(e.getKey());
				if (d != null) {
					r.add(st.deptX(d));
				}
			}
			for (String g : me.adbGroups) {
				if (st.groups.containsKey(g)) {
					r.add(st.groupX("g", st.groups.get(g), user));
				}
			}
			for (String p : me.adbUsers) {
				r.add(X.el("p").a("id", p).a("name", st.nameOf(p)));
			}
		} else if (type.equals("modifyaddressbooks")) {
			for (X part : req.kids) {
				boolean add = part.name.equals("add");
				for (X k : part.kids) {
					String id = k.get("id", "");
					if (k.name.equals("d")) {
						if (add) {
							me.adbDepts.put(id, k.get("domain", me.domain));
						} else {
							me.adbDepts.remove(id);
						}
					} else if (k.name.equals("p")) {
						if (add) {
							me.adbUsers.add(id);
						} else {
							me.adbUsers.remove(id);
						}
					} else if (add) {
						me.adbGroups.add(id);
					} else {
						me.adbGroups.remove(id);
					}
				}
			}
		}
		send(r);
	}

	private void whitelist(X req, String type) {
		X r = ok(req);
		if (type.equals("checkwhitelist")) {
			State.User target = st.users.get(req.get("uid", ""));
			boolean in = target == null || !"true".equals(target.card.get("needapprove")) || target.id.equals(user)
					|| target.whitelist.contains(user);
			r.a("inlist", in);
		} else if (type.equals("whitelistrequest")) {
			String to = req.get("toid", "");
			if (!st.users.containsKey(to)) {
				r = no(req, "no such user");
			} else {
				server.deliver(to, X.el("whitelist").a("type", type).a("fromid", user).a("fromname", me().name()).a("toid", to)
						.a("toname", st.nameOf(to)).a("memo", req.get("memo", "")).a("id", st.nextId()).a("datetime", State.now()));
			}
		} else if (type.equals("whitelistapprove")) {
			String from = req.get("fromid", "");
			if (st.users.containsKey(from) && me().whitelist.add(from)) {
				server.deliver(from, X.el("whitelist").a("type", type).a("fromid", from).a("fromname", st.nameOf(from))
						.a("toid", user).a("toname", me().name()).a("id", st.nextId()).a("datetime", State.now()));
			}
		} else if (type.equals("getwhitelist")) {
			State.User u = st.users.get(req.get("uid", user));
			for (String id : (u != null ? u : me()).whitelist) {
				r.add(X.el("u").a("id", id).a("name", st.nameOf(id)));
			}
		} else if (type.equals("modifywhitelist")) {
			for (X part : req.kids) {
				for (X u : part.kids("u")) {
					if (part.name.equals("add")) {
						me().whitelist.add(u.get("id", ""));
					} else {
						me().whitelist.remove(u.get("id", ""));
					}
				}
			}
		}
		send(r);
	}

	// ---- messages ---------------------------------------------------------------------------

	private void msg(X req, String type) {
		if (type.equals("p2p")) {
			String to = req.get("to", "");
			if (!st.users.containsKey(to)) {
				if (req.get("tag") != null) {
					send(X.el("ack").a("tag", req.get("tag")).a("to", to).a("result", "no").a("reason", "no such user"));
				}
				return;
			}
			X m = stamp(req.copy());
			st.messages.put(m.get("id"), m);
			server.deliver(to, m);
			ack(req, m).a("to", to);
		} else if (type.equals("getofflinemsg")) {
			X r = ok(req).a("type", "offlinemsg");
			if (req.get("minmsgId") == null) {
				List<X> q = st.queue(user);
				r.kids.addAll(q);
				q.clear();
			}
			send(r);
		} else if (type.contains("revoke")) {
			X m = st.messages.get(req.get("target", ""));
			X r = req.echo().a("type", "p2p:revoke-resp").a("msgid", req.get("target")).a("time", System.currentTimeMillis() / 1000);
			if (m == null || !user.equals(m.get("from"))) {
				send(r.a("result", "no").a("reason", "message not found"));
			} else {
				st.messages.remove(m.get("id"));
				send(r.a("result", "ok"));
				server.deliver(m.get("to"), req.echo().a("from", user).a("fromname", me().name()).a("msgid", m.get("id"))
						.a("time", r.get("time")).a("id", st.nextId()));
			}
		} else if (type.equals("searchx")) {
			searchx(req);
		} else if (type.equals("replylist")) {
			send(replyList(req, null));
		}
		// updateofflinemsg, updatemsg, readmsg: nothing to answer.
	}

	/** Gives the message its server id and time and the sender's id and name. */
	X stamp(X m) {
		return m.a("id", st.nextId()).a("datetime", State.now()).a("from", user).a("fromname", me().name());
	}

	/** Acknowledges a sent message (when it carries a client tag); returns the ack for more attributes. */
	X ack(X req, X m) {
		X a = X.el("ack").a("tag", req.get("tag")).a("id", m.get("id")).a("datetime", m.get("datetime")).a("result", "ok");
		if (req.get("tag") != null) {
			send(a);
		}
		return a;
	}

	private void searchx(X req) {
		String key = req.get("key", "").toLowerCase(Locale.ROOT);
		X r = ok(req).a("type", "searchx-resp");
		if (!key.isEmpty()) {
			for (State.User u : searchUsers(key)) {
				r.add(X.el("u").a("id", u.id).a("name", u.name()).a("domain", u.domain).a("description", u.card.get("sign"))
						.a("mobile", u.card.get("mobile")).a("email", u.card.get("email")).a("isopen", u.card.get("isopen"))
						.a("duty", u.card.get("duty")).a("fullpath", st.fullPath(u.dept)).a("telphone", u.card.get("cphone")));
			}
			for (State.Group g : st.groups.values()) {
				if (!g.members.containsKey(user)) {
					continue;
				}
				X gx = st.groupX("g", g, user).a("type", g.grptype);
				for (String m : g.members.keySet()) {
					if ((m + " " + st.nameOf(m)).toLowerCase(Locale.ROOT).contains(key)) {
						gx.add(X.el("u").a("id", m).a("name", st.nameOf(m)));
					}
				}
				if (!gx.kids.isEmpty() || g.name.toLowerCase(Locale.ROOT).contains(key)) {
					r.add(gx);
				}
			}
		}
		send(r);
	}

	/**
	 * The reply list of a message: {@code <o>} holds the root message (an empty {@code <msg>} with its
	 * id, from, fromname, datetime, then its content), each {@code <r>} one reply to it. guid limits it
	 * to a group's messages. It is a {@code <msg>} for a group's request too, as the client reads
	 * reply lists only there.
	 */
	X replyList(X req, String guid) {
		X r = X.el("msg").all(req).a("result", "ok");
		String root = req.get("rootid", "");
		X m = st.messages.get(root);
		if (m != null) {
			r.add(section("o", m));
		}
		List<X> replies = new ArrayList<X>();
		for (X x : st.messages.values()) {
			X rep = x.kid("reply");
			if (rep != null && root.equals(rep.get("rootid", rep.get("id"))) && (guid == null || guid.equals(x.get("guid")))) {
				replies.add(x);
			}
		}
		Collections.sort(replies, new Comparator<X>() {
			public int compare(X a, X b) {
				return Integer.compare(num(a.get("id")), num(b.get("id")));
			}
		});
		for (X x : replies) {
			r.add(section("r", x));
		}
		return r;
	}

	private static X section(String name, X m) {
		X s = X.el(name).add(X.el("msg").a("id", m.get("id")).a("from", m.get("from")).a("fromname", m.get("fromname"))
				.a("datetime", m.get("datetime")));
		for (X k : m.kids) {
			s.add(k.copy());
		}
		return s;
	}

	// ---- one-to-one calls -------------------------------------------------------------------

	private void va(X req, String type) {
		String to = req.get("to", "");
		X relay = req.copy().a("from", user).a("fromname", me().name());
		if (type.equals("request")) {
			X r = req.echo().a("from", user);
			if (!server.isOnline(to)) {
				send(r.a("result", "no").a("reason", "offline"));
			} else if (st.calls.containsKey(to) && !user.equals(st.calls.get(to))
					|| st.calls.containsKey(user) && !to.equals(st.calls.get(user))) {
				send(r.a("result", "no").a("reason", "busy"));
			} else {
				st.calls.put(user, to);
				st.calls.put(to, user);
				send(r.a("result", "ok").a("stunip", "127.0.0.1").a("stunport", "3478").a("turnip", "127.0.0.1")
						.a("turnport", "3478").a("turnuser", "gocom").a("turnpswd", "gocom"));
				server.push(to, relay);
			}
			return;
		}
		if (type.equals("close") || type.equals("request-resp") && !"ok".equals(req.get("result"))) {
			if (to.equals(st.calls.get(user))) {
				st.calls.remove(user);
				st.calls.remove(to);
			}
		}
		server.push(to, relay);
	}

	/** The user leaves the group calls and the call of this session. Caller holds the state lock. */
	void leave() {
		groups.leaveAll();
		endCall();
	}

	/** Ends this user's call, telling the other party. */
	private void endCall() {
		String peer = user == null ? null : st.calls.remove(user);
		if (peer != null) {
			st.calls.remove(peer);
			server.push(peer, X.el("va").a("type", "close").a("from", user).a("to", peer).a("code", "offline"));
		}
	}

	// ---- service accounts, light apps, notices --------------------------------------------------

	private void biz(X req, String type) {
		String appid = req.get("appid", req.get("bizid", ""));
		X app = st.apps.get(appid);
		X r = ok(req);
		if (type.equals("getbizinfo") || type.equals("getappinfo") || type.equals("getappmenu")) {
			if (app == null) {
				send(no(req, "no such app"));
				return;
			}
			r.a("appid", appid).a("name", app.get("name")).a("memo", app.get("memo"))
					.a("subscribed", subscribed(appid)).a("subscribemod", app.get("subscribemod"));
			if (type.equals("getappmenu") && app.kid("menu") != null) {
				r.add(app.kid("menu").copy());
			}
		} else if (type.equals("getusertoken")) {
			r.a("token", State.token());
		} else if (type.equals("getapplist") || type.equals("search")) {
			String words = req.get("words", "").toLowerCase(Locale.ROOT);
			boolean all = !"subscribed".equals(req.get("scope"));
			for (X a : st.apps.values()) {
				String id = a.get("id");
				if ((all || subscribed(id)) && (words.isEmpty() || (a.get("name") + a.get("memo")).toLowerCase(Locale.ROOT).contains(words))) {
					r.add(a.echo().a("appid", id).a("subscribed", subscribed(id)).a("type", "service"));
				}
			}
		} else if (type.equals("getappext")) {
			X ext = X.el("ext");
			for (X e : st.appExts) {
				ext.add(X.el("item").all(e));
			}
			r.add(ext);
		} else if (type.equals("sendappext")) {
			r.a("resulttype", "text").addText("text", "已处理：" + req.allText());
		} else if (type.equals("p2b")) {
			p2b(req, appid, app);
			return;
		}
		send(r);
	}

	private boolean subscribed(String appid) {
		Set<String> s = st.subscribers.get(appid);
		return s != null && s.contains(user);
	}

	private void p2b(X req, String appid, X app) {
		if (app == null) {
			send(no(req, "no such app"));
			return;
		}
		X r = ok(req);
		if ("event".equals(req.get("msgtype"))) {
			X event = req.kid("event");
			String ev = event == null ? "" : event.get("type", "");
			String answer = null;
			if (ev.equals("subscribe")) {
				st.subscribers.get(appid).add(user);
				answer = "欢迎关注" + app.get("name");
			} else if (ev.equals("unsubscribe")) {
				st.subscribers.get(appid).remove(user);
			} else if (ev.equals("statusbtn")) {
				X btn = event.kid("btn");
				r.a("resulttype", "text").addText("text", "已处理：" + (btn == null ? "" : btn.get("name", "")));
			} else if (ev.equals("click")) {
				answer = "你点击了菜单：" + event.get("key", "");
				for (X card : app.kids("card")) {
					if (card.get("key").equals(event.get("key"))) {
						send(r);
						X m = X.el("biz").a("type", "b2p").a("msgtype", card.get("msgtype", "news")).a("id", st.nextId()).a("appid", appid)
								.a("from", appid).a("fromname", app.get("name")).a("to", user).a("datetime", State.now());
						for (String k : new String[] { "title", "description", "href", "thumb" }) {
							if (card.get(k) != null) {
								m.addText(k, card.get(k));
							}
						}
						for (X k : card.kids) {
							m.add(k.copy());
						}
						server.deliver(user, m);
						return;
					}
				}
			} else if (!ev.equals("view")) {
				answer = "已收到：" + ev;
			}
			send(r);
			if (answer != null) {
				b2p(appid, answer);
			}
			return;
		}
		X m = stamp(req.copy());
		st.messages.put(m.get("id"), m);
		ack(req, m).a("appid", appid);
		String body = req.kid("body") != null ? req.kid("body").allText() : "";
		b2p(appid, "text".equals(req.get("msgtype")) ? "received: " + body : "received your " + req.get("msgtype", "message"));
	}

	/** A text message from the service account to this user. */
	private void b2p(String appid, String text) {
		X m = X.el("biz").a("type", "b2p").a("msgtype", "text").a("id", st.nextId()).a("appid", appid).a("from", appid)
				.a("fromname", st.apps.get(appid).get("name")).a("to", user).a("datetime", State.now()).addText("body", text);
		server.deliver(user, m);
	}

	private void liteapp(X req, String type) {
		X r = ok(req);
		if (type.equals("getapplist")) {
			for (X g : st.liteGroups) {
				r.add(g.copy());
			}
		} else if (type.equals("getbanner")) {
			for (X b : st.banners) {
				r.add(b.copy());
			}
		} else if (type.equals("getusertoken")) {
			r.a("token", State.token());
		} else if (type.equals("getportal")) {
			r.a("type", "getportal-resp").a("url", st.portalUrl);
		} else if (type.equals("getportaltoken")) {
			r.a("type", "getportaltoken-resp").a("token", State.token());
		}
		send(r);
	}

	private void check(X req) {
		List<X> items = st.notices.get(req.name);
		Integer seen = me().seen.get(req.name);
		int n = seen == null ? 0 : seen;
		if (items != null && items.size() > n) {
			X last = items.get(items.size() - 1);
			send(ok(req).a("count", items.size() - n).a("subject", last.get("subject")).a("datetime", last.get("datetime")));
			me().seen.put(req.name, items.size());
		}
	}
}
