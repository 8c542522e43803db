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

	void send(Element packet) {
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
					Element req = Element.read(p);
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

	static Element ok(Element req) {
		return req.echo().attr("result", "ok");
	}

	static Element no(Element req, String reason) {
		return req.echo().attr("result", "no").attr("reason", reason);
	}

	State.User me() {
		return st.users.get(user);
	}

	private void handle(Element req) {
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
	private void sysOpen(Element req, String type) {
		if (type.equals("login")) {
			login(req);
		} else if (type.equals("getgocomserver")) {
			send(ok(req).attr("ip", "127.0.0.1").attr("port", server.getXmlPort()).attr("httpport", server.getHttpPort()));
		} else if (type.equals("refreshpwdurl")) {
			send(ok(req).attr("url", st.http + "/pages/resetpwd.html"));
		} else if (type.equals("mobileversion")) {
			String version = st.appVersion.get("version");
			if (compareVersions(req.get("version", "0"), version) >= 0) {
				send(ok(req));
			} else {
				send(req.echo().attr("result", "no").attr("newversion", version).attr("description", st.appVersion.get("description"))
						.attr("updateurl", st.http + "/app/" + st.appVersion.get("apk"))
						.attr("filesize", HttpService.apk(st.appVersion).length));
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

	private void login(Element req) {
		Element r = Element.el("sys").attr("type", "login");
		String id = req.get("userid", "").trim().toLowerCase(Locale.ROOT);
		if (id.isEmpty()) {
			send(r.attr("result", "no").attr("reason", "no userid node"));
			return;
		}
		id = st.uid(id);
		State.User u = st.users.get(id);
		String pwd = req.get("password", "");
		if (!st.domains.containsKey(id.substring(id.indexOf('@') + 1))) {
			send(r.attr("result", "no").attr("reason", "nodomain"));
		} else if (u == null) {
			send(r.attr("result", "no").attr("reason", "user or password error"));
		} else if (pwd.isEmpty() ? u.accessToken == null || !u.accessToken.equals(req.get("accesstoken"))
				: !pwd.equalsIgnoreCase(u.md5)) {
			send(r.attr("result", "no").attr("reason", "password error"));
		} else {
			user = id;
			server.online(this);
			u.accessToken = State.token();
			u.refreshToken = State.token();
			u.httpToken = State.token();
			// The TURN address is the HTTP service's: the network test only opens a connection to it.
			String hp = String.valueOf(server.getHttpPort());
			send(r.attr("result", "ok").attr("userid", id).attr("truename", u.name()).attr("domain", u.domain)
					.attr("httpip", "local").attr("httpport", hp).attr("shttpport", hp).attr("sslused", "false")
					.attr("asip", "local").attr("asport", hp).attr("workworld", "127.0.0.1:" + hp).attr("sworkworld", "127.0.0.1:" + hp)
					.attr("sourcefrom", "gocom").attr("workplace", "true").attr("offlinefilesize", st.offlineFileSize)
					.attr("accesstoken", u.accessToken).attr("refreshtoken", u.refreshToken).attr("httptoken", u.httpToken)
					.attr("stunip", "127.0.0.1").attr("stunport", "3478").attr("turnip", "127.0.0.1").attr("turnport", hp)
					.attr("turnuser", "gocom").attr("turnpswd", "gocom").attr("rights", st.rights)
					.attr("servertime", System.currentTimeMillis() / 1000));
		}
	}

	private void sys(Element req, String type) {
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
			send(ok(req).attr("timestamp", me.card.get("timestamp")));
		} else if (type.equals("getuserinfo")) {
			State.User u = st.users.get(st.uid(req.get("uid", user)));
			send(u == null ? no(req, "no such user") : st.vcard(ok(req), u));
		} else if (type.equals("sign")) {
			me.card.put("sign", req.get("sign", ""));
			send(ok(req));
		} else if (type.equals("updatetimestamp")) {
			me.card.put("timestamp", String.valueOf(System.currentTimeMillis()));
		} else if (type.equals("getsrvar")) {
			send(ok(req).attr("value", st.vars.containsKey(req.get("name")) ? st.vars.get(req.get("name")) : ""));
		} else if (type.equals("getsign") || type.equals("getrights")) {
			State.User u = st.users.get(st.uid(req.get("uid", user)));
			if (u == null) {
				send(no(req, "no such user"));
			} else {
				send(type.equals("getsign") ? ok(req).attr("sign", u.card.get("sign")) : ok(req).attr("rights", st.rights));
			}
		} else if (type.equals("getnotifysettings")) {
			Element r = ok(req).add(Element.el("global").attr("notify", me.notifyGlobal));
			for (String[] kind : new String[][] { { "user", "u" }, { "group", "g" }, { "group2", "group2" } }) {
				for (String id : notifyOff(me, kind[0])) {
					r.add(Element.el(kind[1]).attr("id", id));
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
				send(req.echo().attr("result", "no").attr("version", st.keywordsVersion).attr("keys", st.keywords));
			}
		} else if (type.equals("toplist")) {
			Element r = ok(req).attr("timestamp", me.topStamp);
			for (Map.Entry<String, String> e : me.tops.entrySet()) {
				r.add(Element.el("top").attr("sid", e.getKey()).attr("type", e.getValue()).attr("name", st.nameOf(e.getKey())));
			}
			send(r);
		} else if (type.equals("addtop") || type.equals("deletetop")) {
			if (type.equals("addtop")) {
				me.tops.put(req.get("sid", ""), req.get("toptype", "0"));
			} else {
				me.tops.remove(req.get("sid", ""));
			}
			me.topStamp = System.currentTimeMillis();
			send(ok(req).attr("timestamp", me.topStamp));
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
			send(ok(req).attr("accesstoken", me.accessToken).attr("refreshtoken", me.refreshToken).attr("httptoken", me.httpToken));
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

	private void emotions(Element req, String type, State.User me) {
		Element r = ok(req);
		if (type.equals("emotions")) {
			for (String id : me.emotionGroups) {
				r.add(st.emotionGroups.get(id).copy().attr("subscribed", "true"));
			}
			Element custom = Element.el("custom");
			for (Element e : me.customEmotions) {
				custom.add(e.copy());
			}
			r.add(custom);
		} else if (type.equals("emotionlib")) {
			List<Element> all = new ArrayList<Element>(st.emotionGroups.values());
			r.attr("total", all.size()).attr("first", all.get(0).get("id")).attr("last", all.get(all.size() - 1).get("id"));
			for (Element g : all) {
				r.add(g.echo().attr("subscribed", me.emotionGroups.contains(g.get("id"))));
			}
		} else if (type.equals("sync")) {
			r.add(Element.el("emotion").attr("timestamp", me.emotionStamp)).add(Element.el("top").attr("timestamp", me.topStamp));
		} else if (type.equals("uploademotion")) {
			for (Element e : req.kids("emotion")) {
				Element found = null;
				for (Element c : me.customEmotions) {
					if (c.get("icon", "").equals(e.get("icon"))) {
						found = c;
					}
				}
				r.add(found != null ? found.copy() : Element.el("emotion").attr("id", "c" + st.nextId()).attr("name", "").attr("icon", e.get("icon")));
			}
		} else {
			boolean add = type.equals("addemotion");
			for (Element e : req.kids) {
				String id = e.get("id", "");
				if (e.name.equals("group") && st.emotionGroups.containsKey(id)) {
					if (add) {
						me.emotionGroups.add(id);
						r.add(st.emotionGroups.get(id).copy().attr("subscribed", "true"));
					} else {
						me.emotionGroups.remove(id);
						r.add(e.copy());
					}
				} else if (e.name.equals("emotion")) {
					for (Iterator<Element> it = me.customEmotions.iterator(); it.hasNext();) {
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

	private void org(Element req, String type) {
		Element r = ok(req);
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
				r.add(Element.el("d").attr("id", e.getKey()).attr("name", e.getValue()).attr("domain", e.getKey())
						.attr("usercount", st.domainUserCount(e.getKey())));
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

	private void adb(Element req, String type) {
		State.User me = me();
		Element r = ok(req);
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
				r.add(Element.el("p").attr("id", p).attr("name", st.nameOf(p)));
			}
		} else if (type.equals("modifyaddressbooks")) {
			for (Element part : req.kids) {
				boolean add = part.name.equals("add");
				for (Element k : part.kids) {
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

	private void whitelist(Element req, String type) {
		Element r = ok(req);
		if (type.equals("checkwhitelist")) {
			State.User target = st.users.get(req.get("uid", ""));
			boolean in = target == null || !"true".equals(target.card.get("needapprove")) || target.id.equals(user)
					|| target.whitelist.contains(user);
			r.attr("inlist", in);
		} else if (type.equals("whitelistrequest")) {
			String to = req.get("toid", "");
			if (!st.users.containsKey(to)) {
				r = no(req, "no such user");
			} else {
				server.deliver(to, Element.el("whitelist").attr("type", type).attr("fromid", user).attr("fromname", me().name()).attr("toid", to)
						.attr("toname", st.nameOf(to)).attr("memo", req.get("memo", "")).attr("id", st.nextId()).attr("datetime", State.now()));
			}
		} else if (type.equals("whitelistapprove")) {
			String from = req.get("fromid", "");
			if (st.users.containsKey(from) && me().whitelist.add(from)) {
				server.deliver(from, Element.el("whitelist").attr("type", type).attr("fromid", from).attr("fromname", st.nameOf(from))
						.attr("toid", user).attr("toname", me().name()).attr("id", st.nextId()).attr("datetime", State.now()));
			}
		} else if (type.equals("getwhitelist")) {
			State.User u = st.users.get(req.get("uid", user));
			for (String id : (u != null ? u : me()).whitelist) {
				r.add(Element.el("u").attr("id", id).attr("name", st.nameOf(id)));
			}
		} else if (type.equals("modifywhitelist")) {
			for (Element part : req.kids) {
				for (Element u : part.kids("u")) {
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

	private void msg(Element req, String type) {
		if (type.equals("p2p")) {
			String to = req.get("to", "");
			if (!st.users.containsKey(to)) {
				if (req.get("tag") != null) {
					send(Element.el("ack").attr("tag", req.get("tag")).attr("to", to).attr("result", "no").attr("reason", "no such user"));
				}
				return;
			}
			Element m = stamp(req.copy());
			st.messages.put(m.get("id"), m);
			server.deliver(to, m);
			ack(req, m).attr("to", to);
		} else if (type.equals("getofflinemsg")) {
			Element r = ok(req).attr("type", "offlinemsg");
			if (req.get("minmsgId") == null) {
				List<Element> q = st.queue(user);
				r.kids.addAll(q);
				q.clear();
			}
			send(r);
		} else if (type.contains("revoke")) {
			Element m = st.messages.get(req.get("target", ""));
			Element r = req.echo().attr("type", "p2p:revoke-resp").attr("msgid", req.get("target")).attr("time", System.currentTimeMillis() / 1000);
			if (m == null || !user.equals(m.get("from"))) {
				send(r.attr("result", "no").attr("reason", "message not found"));
			} else {
				st.messages.remove(m.get("id"));
				send(r.attr("result", "ok"));
				server.deliver(m.get("to"), req.echo().attr("from", user).attr("fromname", me().name()).attr("msgid", m.get("id"))
						.attr("time", r.get("time")).attr("id", st.nextId()));
			}
		} else if (type.equals("searchx")) {
			searchx(req);
		} else if (type.equals("replylist")) {
			send(replyList(req, null));
		}
		// updateofflinemsg, updatemsg, readmsg: nothing to answer.
	}

	/** Gives the message its server id and time and the sender's id and name. */
	Element stamp(Element m) {
		return m.attr("id", st.nextId()).attr("datetime", State.now()).attr("from", user).attr("fromname", me().name());
	}

	/** Acknowledges a sent message (when it carries a client tag); returns the ack for more attributes. */
	Element ack(Element req, Element m) {
		Element a = Element.el("ack").attr("tag", req.get("tag")).attr("id", m.get("id")).attr("datetime", m.get("datetime")).attr("result", "ok");
		if (req.get("tag") != null) {
			send(a);
		}
		return a;
	}

	private void searchx(Element req) {
		String key = req.get("key", "").toLowerCase(Locale.ROOT);
		Element r = ok(req).attr("type", "searchx-resp");
		if (!key.isEmpty()) {
			for (State.User u : searchUsers(key)) {
				r.add(Element.el("u").attr("id", u.id).attr("name", u.name()).attr("domain", u.domain).attr("description", u.card.get("sign"))
						.attr("mobile", u.card.get("mobile")).attr("email", u.card.get("email")).attr("isopen", u.card.get("isopen"))
						.attr("duty", u.card.get("duty")).attr("fullpath", st.fullPath(u.dept)).attr("telphone", u.card.get("cphone")));
			}
			for (State.Group g : st.groups.values()) {
				if (!g.members.containsKey(user)) {
					continue;
				}
				Element gx = st.groupX("g", g, user).attr("type", g.grptype);
				for (String m : g.members.keySet()) {
					if ((m + " " + st.nameOf(m)).toLowerCase(Locale.ROOT).contains(key)) {
						gx.add(Element.el("u").attr("id", m).attr("name", st.nameOf(m)));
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
	Element replyList(Element req, String guid) {
		Element r = Element.el("msg").all(req).attr("result", "ok");
		String root = req.get("rootid", "");
		Element m = st.messages.get(root);
		if (m != null) {
			r.add(section("o", m));
		}
		List<Element> replies = new ArrayList<Element>();
		for (Element x : st.messages.values()) {
			Element rep = x.kid("reply");
			if (rep != null && root.equals(rep.get("rootid", rep.get("id"))) && (guid == null || guid.equals(x.get("guid")))) {
				replies.add(x);
			}
		}
		Collections.sort(replies, new Comparator<Element>() {
			public int compare(Element a, Element b) {
				return Integer.compare(num(a.get("id")), num(b.get("id")));
			}
		});
		for (Element x : replies) {
			r.add(section("r", x));
		}
		return r;
	}

	private static Element section(String name, Element m) {
		Element s = Element.el(name).add(Element.el("msg").attr("id", m.get("id")).attr("from", m.get("from")).attr("fromname", m.get("fromname"))
				.attr("datetime", m.get("datetime")));
		for (Element k : m.kids) {
			s.add(k.copy());
		}
		return s;
	}

	// ---- one-to-one calls -------------------------------------------------------------------

	private void va(Element req, String type) {
		String to = req.get("to", "");
		Element relay = req.copy().attr("from", user).attr("fromname", me().name());
		if (type.equals("request")) {
			Element r = req.echo().attr("from", user);
			if (!server.isOnline(to)) {
				send(r.attr("result", "no").attr("reason", "offline"));
			} else if (st.calls.containsKey(to) && !user.equals(st.calls.get(to))
					|| st.calls.containsKey(user) && !to.equals(st.calls.get(user))) {
				send(r.attr("result", "no").attr("reason", "busy"));
			} else {
				st.calls.put(user, to);
				st.calls.put(to, user);
				send(r.attr("result", "ok").attr("stunip", "127.0.0.1").attr("stunport", "3478").attr("turnip", "127.0.0.1")
						.attr("turnport", "3478").attr("turnuser", "gocom").attr("turnpswd", "gocom"));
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
			server.push(peer, Element.el("va").attr("type", "close").attr("from", user).attr("to", peer).attr("code", "offline"));
		}
	}

	// ---- service accounts, light apps, notices --------------------------------------------------

	private void biz(Element req, String type) {
		String appid = req.get("appid", req.get("bizid", ""));
		Element app = st.apps.get(appid);
		Element r = ok(req);
		if (type.equals("getbizinfo") || type.equals("getappinfo") || type.equals("getappmenu")) {
			if (app == null) {
				send(no(req, "no such app"));
				return;
			}
			r.attr("appid", appid).attr("name", app.get("name")).attr("memo", app.get("memo"))
					.attr("subscribed", subscribed(appid)).attr("subscribemod", app.get("subscribemod"));
			if (type.equals("getappmenu") && app.kid("menu") != null) {
				r.add(app.kid("menu").copy());
			}
		} else if (type.equals("getusertoken")) {
			r.attr("token", State.token());
		} else if (type.equals("getapplist") || type.equals("search")) {
			String words = req.get("words", "").toLowerCase(Locale.ROOT);
			boolean all = !"subscribed".equals(req.get("scope"));
			for (Element a : st.apps.values()) {
				String id = a.get("id");
				if ((all || subscribed(id)) && (words.isEmpty() || (a.get("name") + a.get("memo")).toLowerCase(Locale.ROOT).contains(words))) {
					r.add(a.echo().attr("appid", id).attr("subscribed", subscribed(id)).attr("type", "service"));
				}
			}
		} else if (type.equals("getappext")) {
			Element ext = Element.el("ext");
			for (Element e : st.appExts) {
				ext.add(Element.el("item").all(e));
			}
			r.add(ext);
		} else if (type.equals("sendappext")) {
			r.attr("resulttype", "text").addText("text", "已处理：" + req.allText());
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

	private void p2b(Element req, String appid, Element app) {
		if (app == null) {
			send(no(req, "no such app"));
			return;
		}
		Element r = ok(req);
		if ("event".equals(req.get("msgtype"))) {
			Element event = req.kid("event");
			String ev = event == null ? "" : event.get("type", "");
			String answer = null;
			if (ev.equals("subscribe")) {
				st.subscribers.get(appid).add(user);
				answer = "欢迎关注" + app.get("name");
			} else if (ev.equals("unsubscribe")) {
				st.subscribers.get(appid).remove(user);
			} else if (ev.equals("statusbtn")) {
				Element btn = event.kid("btn");
				r.attr("resulttype", "text").addText("text", "已处理：" + (btn == null ? "" : btn.get("name", "")));
			} else if (ev.equals("click")) {
				answer = "你点击了菜单：" + event.get("key", "");
				for (Element card : app.kids("card")) {
					if (card.get("key").equals(event.get("key"))) {
						send(r);
						Element m = Element.el("biz").attr("type", "b2p").attr("msgtype", card.get("msgtype", "news")).attr("id", st.nextId()).attr("appid", appid)
								.attr("from", appid).attr("fromname", app.get("name")).attr("to", user).attr("datetime", State.now());
						for (String k : new String[] { "title", "description", "href", "thumb" }) {
							if (card.get(k) != null) {
								m.addText(k, card.get(k));
							}
						}
						for (Element k : card.kids) {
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
		Element m = stamp(req.copy());
		st.messages.put(m.get("id"), m);
		ack(req, m).attr("appid", appid);
		String body = req.kid("body") != null ? req.kid("body").allText() : "";
		b2p(appid, "text".equals(req.get("msgtype")) ? "received: " + body : "received your " + req.get("msgtype", "message"));
	}

	/** A text message from the service account to this user. */
	private void b2p(String appid, String text) {
		Element m = Element.el("biz").attr("type", "b2p").attr("msgtype", "text").attr("id", st.nextId()).attr("appid", appid).attr("from", appid)
				.attr("fromname", st.apps.get(appid).get("name")).attr("to", user).attr("datetime", State.now()).addText("body", text);
		server.deliver(user, m);
	}

	private void liteapp(Element req, String type) {
		Element r = ok(req);
		if (type.equals("getapplist")) {
			for (Element g : st.liteGroups) {
				r.add(g.copy());
			}
		} else if (type.equals("getbanner")) {
			for (Element b : st.banners) {
				r.add(b.copy());
			}
		} else if (type.equals("getusertoken")) {
			r.attr("token", State.token());
		} else if (type.equals("getportal")) {
			r.attr("type", "getportal-resp").attr("url", st.portalUrl);
		} else if (type.equals("getportaltoken")) {
			r.attr("type", "getportaltoken-resp").attr("token", State.token());
		}
		send(r);
	}

	private void check(Element req) {
		List<Element> items = st.notices.get(req.name);
		Integer seen = me().seen.get(req.name);
		int n = seen == null ? 0 : seen;
		if (items != null && items.size() > n) {
			Element last = items.get(items.size() - 1);
			send(ok(req).attr("count", items.size() - n).attr("subject", last.get("subject")).attr("datetime", last.get("datetime")));
			me().seen.put(req.name, items.size());
		}
	}
}
