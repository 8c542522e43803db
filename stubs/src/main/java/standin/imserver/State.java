/* Part of the stand-in IM server (see ImServer): everything the server knows, loaded from its data file and kept in memory. */
package standin.imserver;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The organisation (domains, departments, users with their vCards and passwords), groups, service
 * accounts, light apps, emotions and settings from the data file (resource data.xml), and what
 * changes while the server runs: stored messages, offline queues, whitelists, address books, pinned
 * chats, talk rooms, calls. Callers hold the State's lock while they read or change it.
 */
final class State {

	static final class Dept {
		final String id, name, domain, parent;
		final List<String> depts = new ArrayList<String>();
		final List<String> users = new ArrayList<String>();

		Dept(String id, String name, String domain, String parent) {
			this.id = id;
			this.name = name;
			this.domain = domain;
			this.parent = parent;
		}
	}

	static final class User {
		final String id, domain, dept;
		final int num;
		String md5;
		/** The vCard in protocol attribute names; "name" is the true name. */
		final LinkedHashMap<String, String> card = new LinkedHashMap<String, String>();
		final LinkedHashSet<String> whitelist = new LinkedHashSet<String>();
		final LinkedHashMap<String, String> adbDepts = new LinkedHashMap<String, String>();
		final LinkedHashSet<String> adbUsers = new LinkedHashSet<String>();
		final LinkedHashSet<String> adbGroups = new LinkedHashSet<String>();
		/** Pinned chats: session id to top type. */
		final LinkedHashMap<String, String> tops = new LinkedHashMap<String, String>();
		long topStamp = System.currentTimeMillis(), emotionStamp = System.currentTimeMillis();
		boolean notifyGlobal = true;
		/** Ids whose messages are not notified, by kind (user, group, group2). */
		final Map<String, Set<String>> notifyOff = new HashMap<String, Set<String>>();
		final LinkedHashSet<String> emotionGroups = new LinkedHashSet<String>();
		final List<Element> customEmotions = new ArrayList<Element>();
		final Map<String, Integer> seen = new HashMap<String, Integer>();
		String accessToken, refreshToken, httpToken, pushToken;

		User(String id, String domain, String dept, int num) {
			this.id = id;
			this.domain = domain;
			this.dept = dept;
			this.num = num;
		}

		String name() {
			return card.get("name");
		}
	}

	static final class Group {
		final String id;
		String name, domain, creator, catalog, description, grptype = "1", open = "true";
		/** Member id to role ("manager" or "user"), in joining order. */
		final LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
		long updated = System.currentTimeMillis(), usersStamp = System.currentTimeMillis();
		final List<Element> files = new ArrayList<Element>();
		final List<Element> tops = new ArrayList<Element>();
		final Set<String> apps = new LinkedHashSet<String>();

		Group(String id) {
			this.id = id;
		}
	}

	/** A group's audio/video talk: the room and its members' {@code <i>} entries by member id. */
	static final class Room {
		String roomid, roomkey, groupid, groupname, creatorid, creatorname, media, sdk;
		long created = System.currentTimeMillis();
		int witnesses;
		final LinkedHashMap<String, Element> members = new LinkedHashMap<String, Element>();
	}

	final String http;
	final String mainDomain;
	final LinkedHashMap<String, String> domains = new LinkedHashMap<String, String>();
	final LinkedHashMap<String, Dept> depts = new LinkedHashMap<String, Dept>();
	final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
	final LinkedHashMap<String, Group> groups = new LinkedHashMap<String, Group>();
	final LinkedHashMap<String, Element> apps = new LinkedHashMap<String, Element>();
	final Map<String, Set<String>> subscribers = new HashMap<String, Set<String>>();
	final List<Element> appExts = new ArrayList<Element>();
	final LinkedHashMap<String, Element> grpApps = new LinkedHashMap<String, Element>();
	final List<Element> liteGroups = new ArrayList<Element>();
	final List<Element> banners = new ArrayList<Element>();
	final LinkedHashMap<String, Element> emotionGroups = new LinkedHashMap<String, Element>();
	final Map<String, String> vars = new HashMap<String, String>();
	final Map<String, List<Element>> notices = new HashMap<String, List<Element>>();
	String portalUrl, keywordsVersion, keywords, rights, offlineFileSize;
	Element appVersion;

	/** Stored messages (p2p and group) by server id. */
	final Map<String, Element> messages = new HashMap<String, Element>();
	/** Packets waiting for users who are offline, fetched with getofflinemsg. */
	final Map<String, List<Element>> offline = new HashMap<String, List<Element>>();
	/** Talk rooms by group id. */
	final Map<String, Room> rooms = new HashMap<String, Room>();
	/** One-to-one calls: each party to the other. */
	final Map<String, String> calls = new HashMap<String, String>();
	/** Verification codes sent for register/reset, by mobile number. */
	final Map<String, String> codes = new HashMap<String, String>();
	private int lastId;

	State(InputStream data, String http) throws Exception {
		this.http = http;
		Element root = parse(data);
		String main = null;
		for (Element d : root.kids("domain")) {
			domains.put(d.get("id"), d.get("name", d.get("id")));
			if (main == null || "true".equals(d.get("main"))) {
				main = d.get("id");
			}
		}
		mainDomain = main;
		for (Element d : root.kids("domain")) {
			for (Element dept : d.kids("dept")) {
				loadDept(dept, d.get("id"), d.get("id"));
			}
		}
		for (Element g : root.kids("group")) {
			Group group = new Group(g.get("id"));
			group.name = g.get("name");
			group.creator = uid(g.get("creator"));
			group.domain = g.get("domain", users.containsKey(group.creator) ? users.get(group.creator).domain : mainDomain);
			group.catalog = g.get("catalog", "其他");
			group.description = g.get("description", "");
			group.open = g.get("open", "true");
			for (Element m : g.kids("member")) {
				group.members.put(uid(m.get("id")), m.get("role", "user"));
			}
			groups.put(group.id, group);
		}
		for (User u : users.values()) {
			for (Group g : groups.values()) {
				if (g.members.containsKey(u.id)) {
					u.adbGroups.add(g.id);
				}
			}
		}
		for (Element a : root.kids("adb")) {
			User u = users.get(uid(a.get("user")));
			u.adbGroups.clear();
			for (Element k : a.kids) {
				if (k.name.equals("d")) {
					u.adbDepts.put(k.get("id"), k.get("domain", u.domain));
				} else if (k.name.equals("p")) {
					u.adbUsers.add(uid(k.get("id")));
				} else if (k.name.equals("g")) {
					u.adbGroups.add(k.get("id"));
				}
			}
		}
		for (Element w : root.kids("whitelist")) {
			for (Element k : w.kids("u")) {
				users.get(uid(w.get("user"))).whitelist.add(uid(k.get("id")));
			}
		}
		for (Element a : root.kids("app")) {
			Set<String> subs = new LinkedHashSet<String>();
			for (String s : a.get("subscribers", "").split(",")) {
				if (!s.trim().isEmpty()) {
					subs.add(uid(s.trim()));
				}
			}
			a.attrs.remove("subscribers");
			apps.put(a.get("id"), a);
			subscribers.put(a.get("id"), subs);
		}
		appExts.addAll(root.kids("appext"));
		for (Element a : root.kids("grpapp")) {
			for (String g : a.get("installed", "").split(",")) {
				if (groups.containsKey(g)) {
					groups.get(g).apps.add(a.get("id"));
				}
			}
			a.attrs.remove("installed");
			grpApps.put(a.get("id"), a);
		}
		Element lite = root.kid("liteapps");
		liteGroups.addAll(lite.kids("group"));
		banners.addAll(lite.kids("banner"));
		portalUrl = lite.kid("portal").get("url");
		for (Element g : root.kid("emotions").kids("group")) {
			emotionGroups.put(g.get("id"), g);
			if ("true".equals(g.get("subscribed"))) {
				for (User u : users.values()) {
					u.emotionGroups.add(g.get("id"));
				}
			}
			g.attrs.remove("subscribed");
		}
		keywordsVersion = root.kid("keywords").get("version");
		keywords = root.kid("keywords").text;
		for (Element v : root.kids("var")) {
			vars.put(v.get("name"), v.get("value"));
		}
		rights = root.kid("rights").get("value");
		appVersion = root.kid("appversion");
		offlineFileSize = root.kid("offlinefilesize").get("value");
		for (String kind : new String[] { "post", "news", "sysmsg" }) {
			notices.put(kind, root.kids(kind));
		}
	}

	private void loadDept(Element d, String domain, String parent) {
		Dept dept = new Dept(d.get("id"), d.get("name"), domain, parent);
		depts.put(dept.id, dept);
		for (Element k : d.kids) {
			if (k.name.equals("dept")) {
				dept.depts.add(k.get("id"));
				loadDept(k, domain, dept.id);
			} else if (k.name.equals("user")) {
				User u = new User(k.get("id") + "@" + domain, domain, dept.id, 1001 + users.size());
				u.md5 = md5(k.get("password"));
				for (String key : new String[] { "name", "duty", "mobile", "email", "officepos", "faxnumber", "cphone",
						"gender", "bp", "birthday", "sign", "needapprove", "isopen", "cansearch", "userdetail" }) {
					u.card.put(key, k.get(key, defaultCard(key)));
				}
				u.card.put("sex", u.card.get("gender"));
				u.card.put("timestamp", String.valueOf(System.currentTimeMillis()));
				users.put(u.id, u);
				dept.users.add(u.id);
			}
		}
	}

	private static String defaultCard(String key) {
		if (key.equals("needapprove")) {
			return "false";
		}
		if (key.equals("isopen") || key.equals("cansearch")) {
			return "true";
		}
		return "";
	}

	/** Reads the whole data file (or any XML) into an element tree; "{http}" in values becomes the HTTP root. */
	Element parse(InputStream in) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(new InputStreamReader(in, "UTF-8"));
		while (p.next() != XmlPullParser.START_TAG) {
		}
		Element root = Element.read(p);
		fill(root);
		return root;
	}

	private void fill(Element x) {
		for (Map.Entry<String, String> e : x.attrs.entrySet()) {
			e.setValue(e.getValue().replace("{http}", http));
		}
		if (x.text != null) {
			x.text = x.text.replace("{http}", http);
		}
		for (Element k : x.kids) {
			fill(k);
		}
	}

	/** "name" becomes "name@maindomain"; an id with a domain is kept. */
	String uid(String s) {
		if (s == null || s.isEmpty() || s.contains("@")) {
			return s;
		}
		return s + "@" + mainDomain;
	}

	synchronized int nextId() {
		return ++lastId;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	String nameOf(String id) {
		User u = users.get(id);
		if (u != null) {
			return u.name();
		}
		Group g = groups.get(id);
		return g != null ? g.name : id;
	}

	boolean isMember(Group g, String user) {
		return g != null && g.members.containsKey(user);
	}

	boolean isManager(Group g, String user) {
		return g != null && "manager".equals(g.members.get(user));
	}

	/** Users in the department and below it. */
	int userCount(Dept d) {
		int n = d.users.size();
		for (String k : d.depts) {
			n += userCount(depts.get(k));
		}
		return n;
	}

	int domainUserCount(String domain) {
		int n = 0;
		for (User u : users.values()) {
			if (u.domain.equals(domain)) {
				n++;
			}
		}
		return n;
	}

	/** The path from the domain down to the department, e.g. "Garbenor/总部/研发中心". */
	String fullPath(String deptId) {
		StringBuilder sb = new StringBuilder();
		Dept d = depts.get(deptId);
		while (d != null) {
			sb.insert(0, "/" + d.name);
			d = depts.get(d.parent);
		}
		return sb.insert(0, domains.get(depts.get(deptId).domain)).toString();
	}

	Element deptX(Dept d) {
		return Element.el("d").attr("id", d.id).attr("name", d.name).attr("domain", d.domain).attr("parentid", d.parent)
				.attr("usercount", userCount(d));
	}

	Element userX(User u) {
		return Element.el("u").attr("id", u.id).attr("name", u.name()).attr("duty", u.card.get("duty"))
				.attr("needapprove", u.card.get("needapprove")).attr("memo", u.card.get("sign")).attr("domain", u.domain)
				.attr("depart", depts.get(u.dept).name);
	}

	/** A group as the {@code <group>} entry of getmygroups and the attributes of getgrpinfo, seen by user me. */
	Element groupX(String tag, Group g, String me) {
		String role = g.members.get(me);
		return Element.el(tag).attr("id", g.id).attr("name", g.name).attr("myrole", role == null ? "none" : role).attr("grptype", g.grptype)
				.attr("open", g.open).attr("count", g.members.size()).attr("usercount", g.members.size()).attr("catalog", g.catalog)
				.attr("description", g.description).attr("domain", g.domain).attr("cd", g.creator).attr("cf", nameOf(g.creator))
				.attr("isexit", "1").attr("updatetime", g.updated).attr("usersstamp", g.usersStamp);
	}

	/** The full vCard of getuserinfo. */
	Element vcard(Element reply, User u) {
		reply.all(toX(u.card));
		Dept d = depts.get(u.dept);
		return reply.attr("username", u.name()).attr("depart", d.name).attr("department", d.name)
				.attr("fullpath", fullPath(u.dept)).attr("domain", u.domain);
	}

	private static Element toX(Map<String, String> m) {
		Element x = new Element("x");
		x.attrs.putAll(m);
		return x;
	}

	/** The text of a message: its text ranges, or a short label for other content. */
	static String textOf(Element msg) {
		StringBuilder sb = new StringBuilder();
		Element rich = msg.kid("richmsg");
		Element ranges = rich == null ? null : rich.kid("ranges");
		if (ranges != null) {
			for (Element r : ranges.kids("range")) {
				String type = r.get("type", "");
				sb.append(type.equals("text") ? r.get("content", "") : "[" + type + "]");
			}
		}
		if (sb.length() == 0) {
			String mt = msg.get("msgtype", msg.get("type", ""));
			if (msg.kid("body") != null) {
				sb.append(msg.kid("body").allText());
			} else if (msg.kid("title") != null) {
				sb.append(msg.kid("title").allText());
			} else {
				sb.append("[").append(mt).append("]");
			}
		}
		return sb.toString();
	}

	List<Element> queue(String user) {
		List<Element> q = offline.get(user);
		if (q == null) {
			q = new ArrayList<Element>();
			offline.put(user, q);
		}
		return q;
	}
}
