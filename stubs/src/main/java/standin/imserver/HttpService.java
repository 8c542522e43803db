/* Part of the stand-in IM server (see ImServer): its HTTP service on 127.0.0.1. */
package standin.imserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP paths the client uses (H = AS = http://127.0.0.1:port, W the same + /WorkShare):
 * <ul>
 * <li>Files, GET with an ETag (If-None-Match answers 304): /custompics/, /audios/, /videos/,
 * /offlinefile/, /groupfile/, /emoticonpics/, /WorkShare/photos/ and /WorkShare/photos/last/ +
 * name serve what was uploaded under that name (any folder, one store); /userpic/ID.head and
 * /userbigpic/ID.head the avatar of user or group ID; /biz/ID.png, /emoticonpics/ and /liteapp/*.png
 * fall back to a generated picture; /biz/ID.xml is the menustrip of service account ID (business
 * chat), 404 without one.</li>
 * <li>/liteapp/badge?userid&amp;appid&amp;badge, as a light app's own server would call it: pushes
 * {@code <liteapp type="badge" appid badge/>} to the user; answers "1".</li>
 * <li>POST multipart /upload.php and /grpupload.php (text field filename, file field upfile; the
 * file's own name when filename is missing; a group's file list is made from its offline_send
 * messages): answer "1". /uppic.php (username, upfile): the avatar of that user or group id.</li>
 * <li>Register/reset (form or query parameters, JSON answers):
 * /GoComWebService/restful/GoComeRestful/getRegistCode (moblie) {"code","result":"1"|"0" phone
 * exists|"3" empty}, userRegist (username, password, mobile, code, domain) {"result":"3" ok|"0"
 * bad code|"1" phone exists|"2" name exists|"4"}, getResetCode (moblie) {"code","result":"3"|"0"
 * unknown phone|"4" empty}, resetPassword (password, mobile, code) {"result":"1"|"0" bad code|"2"}.
 * The answer's code is empty: the code goes to the server's console, as a stand-in for the SMS.</li>
 * <li>AS pages: Bless/restful/bless/findBlessInfo and editBlessInfo?province&amp;type=1|2 (JSON
 * blessnum, flowernum, provinces), sendNotice?title&amp;body&amp;sender ({"url"} of the notice page),
 * WebAppWindow.jsp, mMsgPlacardList.jsp, mMsgNewsList.jsp, mSysMsgList.jsp, mail/list.jsp,
 * message_history.jsp?userid&amp;peertype=1|2&amp;peerid (the stored messages),
 * WebApp/sportsPunchAction_userPunchPage.do, /pages/resetpwd.html (the refreshpwdurl page), other
 * /pages/*.html, /liteapp/*.html (bridge.html calls the JS bridge), /app/NAME.apk (the update).</li>
 * <li>/WorkShare/service/...: MomentsApi.</li>
 * </ul>
 */
final class HttpService implements HttpHandler {

	private static final String[] FILE_DIRS = { "/custompics/", "/audios/", "/videos/", "/offlinefile/", "/groupfile/",
			"/emoticonpics/", "/WorkShare/photos/last/", "/WorkShare/photos/" };
	private static byte[] apk;

	private final ImServer server;
	private final HttpServer http;
	private final ExecutorService pool;
	private final MomentsApi moments;
	/** Uploaded files by name. */
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Avatars by user or group id. */
	final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> notices = new ConcurrentHashMap<String, String>();
	private int blessnum = 12, flowernum = 30;
	private final Random random = new Random();

	HttpService(ImServer server, int port) throws IOException {
		this.server = server;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "imserver-http");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		moments = new MomentsApi(server);
	}

	int port() {
		return http.getAddress().getPort();
	}

	void start() {
		http.start();
	}

	void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			// The client writes some paths with "//" (prefix + "/userbigpic/.."), which URI would read as an authority.
			String raw = ex.getRequestURI().toString();
			raw = raw.indexOf('?') < 0 ? raw : raw.substring(0, raw.indexOf('?'));
			String path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
			if (ImServer.LOG) {
				System.out.println("imserver http " + ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			route(ex, path);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(ex, 500, "text/plain", "server error".getBytes("UTF-8"));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, String path) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			upload(ex, path, multipart(ex, type));
			return;
		}
		Map<String, String> p = params(ex);
		State st = server.state;
		if (path.startsWith("/userpic/") || path.startsWith("/userbigpic/")) {
			String id = path.substring(path.indexOf('/', 1) + 1);
			file(ex, avatars.get(id.endsWith(".head") ? id.substring(0, id.length() - 5) : id), "image/png");
		} else if (path.startsWith("/biz/") && path.endsWith(".xml")) {
			Element app = st.apps.get(path.substring(5, path.length() - 4));
			Element strip = app == null ? null : app.kid("menustrip");
			reply(ex, strip == null ? 404 : 200, "text/xml; charset=UTF-8", (strip == null ? "" : strip.toString()).getBytes("UTF-8"));
		} else if (path.startsWith("/biz/")) {
			String name = path.substring(5);
			file(ex, files.containsKey(name) ? files.get(name) : png(name), "image/png");
		} else if (path.equals("/liteapp/badge")) {
			synchronized (st) {
				server.deliver(st.uid(p.get("userid")), Element.el("liteapp").attr("type", "badge").attr("appid", p.get("appid")).attr("badge", p.get("badge")));
			}
			reply(ex, 200, "text/plain", "1".getBytes("UTF-8"));
		} else if (path.startsWith("/liteapp/") && path.endsWith(".png")) {
			file(ex, png(path), "image/png");
		} else if (path.startsWith("/WorkShare/service/")) {
			json(ex, moments.handle(path.substring("/WorkShare/service/".length()), p));
		} else if (dirOf(path) != null) {
			String name = path.substring(dirOf(path).length());
			byte[] b = files.get(name);
			if (b == null && path.startsWith("/emoticonpics/")) {
				b = png(name);
			}
			file(ex, b, mime(name));
		} else if (path.startsWith("/GoComWebService/restful/GoComeRestful/")) {
			synchronized (st) {
				json(ex, register(st, path.substring(path.lastIndexOf('/') + 1), p));
			}
		} else if (path.startsWith("/Bless/restful/bless/")) {
			json(ex, bless(path.substring(path.lastIndexOf('/') + 1), p));
		} else if (path.startsWith("/notice/")) {
			String n = notices.get(path.substring(8));
			html(ex, n == null ? 404 : 200, n == null ? page("通知", "<p>没有这个通知</p>") : n);
		} else if (path.startsWith("/app/") && path.endsWith(".apk")) {
			file(ex, apk(st.appVersion), "application/vnd.android.package-archive");
		} else {
			String page;
			synchronized (st) {
				page = pages(st, path, p);
			}
			html(ex, page == null ? 404 : 200, page == null ? page("404", "<p>" + esc(path) + " 不存在</p>") : page);
		}
	}

	private static String dirOf(String path) {
		for (String d : FILE_DIRS) {
			if (path.startsWith(d)) {
				return d;
			}
		}
		return null;
	}

	// ---- uploads --------------------------------------------------------------------------------

	private void upload(HttpExchange ex, String path, Map<String, Object> parts) throws IOException {
		Object file = parts.get("upfile");
		if (file == null) {
			for (Object o : parts.values()) {
				if (o instanceof Part) {
					file = o;
				}
			}
		}
		if (!(file instanceof Part)) {
			reply(ex, 400, "text/plain", "0".getBytes("UTF-8"));
			return;
		}
		Part f = (Part) file;
		String name = parts.get("filename") instanceof String && !((String) parts.get("filename")).isEmpty()
				? (String) parts.get("filename") : f.filename;
		if (path.equals("/uppic.php")) {
			String id = parts.get("username") instanceof String ? (String) parts.get("username") : name;
			avatars.put(id, f.data);
			synchronized (server.state) {
				State.User u = server.state.users.get(id);
				if (u != null) {
					u.card.put("timestamp", String.valueOf(System.currentTimeMillis()));
				}
			}
		} else {
			files.put(name, f.data);
		}
		if (path.startsWith("/WorkShare/")) {
			json(ex, "{\"result\":true,\"name\":" + JSONObject.quote(name) + "}");
		} else {
			reply(ex, 200, "text/plain", "1".getBytes("UTF-8"));
		}
	}

	static final class Part {
		final String filename;
		final byte[] data;

		Part(String filename, byte[] data) {
			this.filename = filename;
			this.data = data;
		}
	}

	/** Text fields as String, file fields as Part, by field name. */
	private static Map<String, Object> multipart(HttpExchange ex, String contentType) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		int semi = boundary.indexOf(';');
		if (semi >= 0) {
			boundary = boundary.substring(0, semi);
		}
		byte[] body = readAll(ex.getRequestBody());
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		Map<String, Object> parts = new LinkedHashMap<String, Object>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			String headers = new String(body, start, headerEnd - start, "UTF-8");
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			if (name != null) {
				parts.put(name, filename != null ? new Part(filename, data) : new String(data, "UTF-8"));
			}
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition")) {
				for (String item : line.split(";")) {
					item = item.trim();
					if (item.startsWith(key + "=")) {
						return item.substring(key.length() + 1).replace("\"", "");
					}
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- register / reset, bless ----------------------------------------------------------------

	private String register(State st, String op, Map<String, String> p) {
		String mobile = p.containsKey("moblie") ? p.get("moblie") : p.get("mobile");
		mobile = mobile == null ? "" : mobile.trim();
		State.User owner = null;
		for (State.User u : st.users.values()) {
			if (mobile.length() > 0 && mobile.equals(u.card.get("mobile"))) {
				owner = u;
			}
		}
		if (op.equals("getRegistCode") || op.equals("getResetCode")) {
			boolean reg = op.equals("getRegistCode");
			if (mobile.isEmpty()) {
				return "{\"code\":\"\",\"result\":\"" + (reg ? "3" : "4") + "\"}";
			}
			if (reg == (owner != null)) {
				return "{\"code\":\"\",\"result\":\"0\"}";
			}
			String code = String.valueOf(100000 + random.nextInt(900000));
			st.codes.put(mobile, code);
			System.out.println("imserver sms to " + mobile + ": " + code);
			return "{\"code\":\"\",\"result\":\"" + (reg ? "1" : "3") + "\"}";
		}
		String code = p.get("code");
		boolean codeOk = code != null && code.equals(st.codes.get(mobile));
		String password = p.get("password");
		if (op.equals("userRegist")) {
			String domain = p.containsKey("domain") && !p.get("domain").isEmpty() ? p.get("domain") : "guest";
			String name = p.get("username") == null ? "" : p.get("username").trim().toLowerCase();
			if (!codeOk) {
				return "{\"result\":\"0\"}";
			} else if (owner != null) {
				return "{\"result\":\"1\"}";
			} else if (st.users.containsKey(name + "@" + domain)) {
				return "{\"result\":\"2\"}";
			} else if (name.isEmpty() || name.contains("@") || password == null || password.isEmpty()) {
				return "{\"result\":\"4\"}";
			}
			if (!st.domains.containsKey(domain)) {
				st.domains.put(domain, domain);
				st.depts.put("reg-" + domain, new State.Dept("reg-" + domain, "注册用户", domain, domain));
			}
			State.Dept dept = null;
			for (State.Dept d : st.depts.values()) {
				if (dept == null && d.domain.equals(domain) && d.parent.equals(domain)) {
					dept = d;
				}
			}
			State.User u = new State.User(name + "@" + domain, domain, dept.id, 1001 + st.users.size());
			u.md5 = password.matches("[0-9a-fA-F]{32}") ? password.toLowerCase() : State.md5(password);
			for (String k : new String[] { "duty", "email", "officepos", "faxnumber", "cphone", "gender", "sex", "bp",
					"birthday", "sign", "userdetail" }) {
				u.card.put(k, "");
			}
			u.card.put("name", name);
			u.card.put("mobile", mobile);
			u.card.put("needapprove", "false");
			u.card.put("isopen", "true");
			u.card.put("cansearch", "true");
			u.card.put("timestamp", String.valueOf(System.currentTimeMillis()));
			st.users.put(u.id, u);
			dept.users.add(u.id);
			st.codes.remove(mobile);
			return "{\"result\":\"3\"}";
		}
		if (op.equals("resetPassword")) {
			if (!codeOk) {
				return "{\"result\":\"0\"}";
			} else if (owner == null || password == null || password.isEmpty()) {
				return "{\"result\":\"2\"}";
			}
			owner.md5 = password.matches("[0-9a-fA-F]{32}") ? password.toLowerCase() : State.md5(password);
			st.codes.remove(mobile);
			return "{\"result\":\"1\"}";
		}
		return "{\"result\":\"4\"}";
	}

	private synchronized String bless(String op, Map<String, String> p) {
		if (op.equals("sendNotice")) {
			String id = String.valueOf(server.state.nextId());
			notices.put(id, page(p.get("title"), "<p>" + esc(p.get("body")) + "</p><p class=\"small\">" + esc(p.get("sender"))
					+ " " + State.now() + "</p>"));
			return "{\"result\":\"ok\",\"url\":\"" + server.state.http + "/notice/" + id + "\"}";
		}
		if (op.equals("editBlessInfo")) {
			if ("2".equals(p.get("type"))) {
				flowernum++;
			} else {
				blessnum++;
			}
		}
		return "{\"result\":\"ok\",\"blessnum\":\"" + blessnum + "\",\"flowernum\":\"" + flowernum + "\",\"provinces\":["
				+ "{\"province\":\"北京\",\"lot\":116.40,\"lat\":39.90,\"num\":" + (blessnum + flowernum) + "},"
				+ "{\"province\":\"上海\",\"lot\":121.47,\"lat\":31.23,\"num\":8}]}";
	}

	// ---- pages ----------------------------------------------------------------------------------

	/** The HTML page at path, or null. */
	private String pages(State st, String path, Map<String, String> p) throws UnsupportedEncodingException {
		String user = p.containsKey("username") ? p.get("username") : p.get("userid");
		if (path.equals("/mMsgPlacardList.jsp") || path.equals("/mMsgNewsList.jsp") || path.equals("/mSysMsgList.jsp")) {
			String kind = path.contains("Placard") ? "post" : path.contains("News") ? "news" : "sysmsg";
			StringBuilder sb = new StringBuilder("<ul>");
			for (Element n : st.notices.get(kind)) {
				sb.append("<li>").append(esc(n.get("subject"))).append(" <span class=\"small\">").append(esc(n.get("datetime")))
						.append("</span></li>");
			}
			return page(kind.equals("post") ? "公告" : kind.equals("news") ? "新闻" : "系统消息", sb.append("</ul>").toString());
		}
		if (path.equals("/mail/list.jsp")) {
			return page("邮件", "<p>" + esc(st.nameOf(user)) + "，收件箱里没有邮件。</p>");
		}
		if (path.equals("/message_history.jsp")) {
			return history(st, p.get("userid"), p.get("peertype"), p.get("peerid"));
		}
		if (path.equals("/WebAppWindow.jsp")) {
			State.User u = st.users.get(st.uid(user));
			String pwd = "";
			try {
				pwd = new String(Base64.getMimeDecoder().decode(p.containsKey("password") ? p.get("password") : ""), "UTF-8");
			} catch (IllegalArgumentException ignored) {
			}
			if (u == null || !(pwd.equalsIgnoreCase(u.md5) || State.md5(pwd).equals(u.md5))) {
				return page("应用", "<p>登录失败</p>");
			}
			return page("应用", "<p>欢迎，" + esc(u.name()) + "</p>" + appLinks(st));
		}
		if (path.equals("/WebApp/sportsPunchAction_userPunchPage.do")) {
			return page("运动打卡", "<p>" + esc(st.nameOf(st.uid(user))) + " 今天已打卡。</p><p class=\"small\">群组："
					+ esc(st.nameOf(p.get("guid"))) + "</p>");
		}
		if (path.equals("/pages/resetpwd.html")) {
			String msg = "";
			if (p.containsKey("username")) {
				State.User u = st.users.get(st.uid(p.get("username").trim().toLowerCase()));
				if (u == null || !u.card.get("mobile").equals(p.get("mobile"))) {
					msg = "<p>用户名与手机号不符</p>";
				} else if (p.get("password") == null || p.get("password").isEmpty()) {
					msg = "<p>请输入新密码</p>";
				} else {
					u.md5 = State.md5(p.get("password"));
					return page("重置密码", "<p>密码已重置，请用新密码登录。</p>");
				}
			}
			return page("重置密码", msg + "<form method=\"post\"><p>用户名 <input name=\"username\"></p><p>手机号 <input name=\"mobile\"></p>"
					+ "<p>新密码 <input name=\"password\" type=\"password\"></p><p><button type=\"submit\">重置</button></p></form>");
		}
		if (path.equals("/liteapp/bridge.html")) {
			return page("JS桥测试", "<p id=\"out\">等待客户端回调</p>"
					+ "<p><button onclick=\"call('getAppUUID','{}')\">设备标识</button> <button onclick=\"call('getNetworkStatus','{}')\">网络状态</button> "
					+ "<button onclick=\"call('showInfo','{&quot;userId&quot;:&quot;zhangsan@garbenor.com&quot;}')\">个人资料</button> "
					+ "<button onclick=\"call('closeWindow','{}')\">关闭</button></p>"
					+ "<script>function ok(v){document.getElementById('out').innerText='成功：'+v;}"
					+ "function fail(v){document.getElementById('out').innerText='失败：'+v;}"
					+ "function call(m,json){prompt('gocom','gocom_exec###'+m+'###'+btoa(json)+'###ok###fail');}"
					+ "window.onload=function(){call('getAppUUID','{}');};</script>");
		}
		if (path.equals("/liteapp/portal.html")) {
			return page("企业门户", "<p>门户令牌：" + esc(p.get("token")) + "</p>" + appLinks(st));
		}
		if (path.startsWith("/liteapp/") || path.startsWith("/pages/")) {
			String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
			for (Element g : st.liteGroups) {
				for (Element a : g.kids("app")) {
					if (a.get("web", "").replaceAll("\\?.*", "").endsWith(path)) {
						return page(a.get("name"), "<p>" + esc(a.get("memo")) + "</p>" + (p.containsKey("token") ? "<p>令牌：" + esc(p.get("token")) + "</p>" : "")
								+ "<p class=\"small\">" + esc(State.now()) + "</p>");
					}
				}
			}
			return page(name, "<p>" + esc(name) + "</p>");
		}
		if (path.equals("/") || path.equals("/index.html")) {
			return page("Stand-in IM server", "<p>XML port " + server.getXmlPort() + "</p>" + appLinks(st));
		}
		return null;
	}

	private static String appLinks(State st) {
		StringBuilder sb = new StringBuilder("<ul>");
		for (Element g : st.liteGroups) {
			for (Element a : g.kids("app")) {
				sb.append("<li><a href=\"").append(esc(a.get("web"))).append("\">").append(esc(a.get("name"))).append("</a></li>");
			}
		}
		return sb.append("</ul>").toString();
	}

	private static String history(State st, String user, String peertype, String peer) {
		user = st.uid(user);
		List<Element> list = new ArrayList<Element>();
		for (Element m : st.messages.values()) {
			boolean group = "2".equals(peertype) || "group".equals(peertype);
			if (group ? peer != null && peer.equals(m.get("guid"))
					: m.get("guid") == null && (user.equals(m.get("from")) && peer != null && peer.equals(m.get("to"))
							|| user.equals(m.get("to")) && peer != null && peer.equals(m.get("from")))) {
				list.add(m);
			}
		}
		Collections.sort(list, new Comparator<Element>() {
			public int compare(Element a, Element b) {
				return Integer.compare(Integer.parseInt(a.get("id")), Integer.parseInt(b.get("id")));
			}
		});
		StringBuilder sb = new StringBuilder();
		for (Element m : list) {
			sb.append("<p><span class=\"small\">").append(esc(m.get("datetime"))).append(" ").append(esc(m.get("fromname")))
					.append("</span><br>").append(esc(State.textOf(m))).append("</p>");
		}
		return page("聊天记录 - " + st.nameOf(peer), list.isEmpty() ? "<p>没有聊天记录</p>" : sb.toString());
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px}.small{color:#888;font-size:80%}</style>"
				+ "</head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : Element.esc(s);
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Query parameters and, for a form POST, the body's parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		String uri = ex.getRequestURI().toString();
		parseQuery(uri.indexOf('?') < 0 ? null : uri.substring(uri.indexOf('?') + 1), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			String body = new String(readAll(ex.getRequestBody()), "UTF-8");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("json")) {
				p.put("code", body);
			} else {
				parseQuery(body, p);
			}
		}
		return p;
	}

	private static void parseQuery(String q, Map<String, String> p) throws UnsupportedEncodingException {
		if (q == null || q.isEmpty()) {
			return;
		}
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
			p.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void file(HttpExchange ex, byte[] data, String type) throws IOException {
		if (data == null) {
			reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			return;
		}
		String etag = "\"" + Integer.toHexString(Arrays.hashCode(data)) + "-" + data.length + "\"";
		ex.getResponseHeaders().set("ETag", etag);
		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		reply(ex, 200, type, data);
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		reply(ex, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
	}

	private static void html(HttpExchange ex, int code, String html) throws IOException {
		reply(ex, code, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static String mime(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".gif")) {
			return "image/gif";
		} else if (n.endsWith(".amr")) {
			return "audio/amr";
		} else if (n.endsWith(".mp4")) {
			return "video/mp4";
		} else if (n.endsWith(".txt")) {
			return "text/plain; charset=utf-8";
		}
		return "application/octet-stream";
	}

	/** The update package: a small zip holding the version's description. */
	static synchronized byte[] apk(Element version) {
		if (apk == null) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ZipOutputStream z = new ZipOutputStream(b);
				z.putNextEntry(new ZipEntry("assets/version.txt"));
				z.write((version.get("version") + "\n" + version.get("description")).getBytes("UTF-8"));
				z.closeEntry();
				z.close();
				apk = b.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return apk;
	}

	/** A 64x64 picture in one colour taken from the name, as PNG. */
	static byte[] png(String name) {
		int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
		int w = 64, h = 64;
		try {
			byte[] raw = new byte[h * (w * 3 + 1)];
			for (int y = 0, i = 0; y < h; y++) {
				raw[i++] = 0;
				for (int x = 0; x < w; x++) {
					boolean edge = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
					int c = edge ? 0xFFFFFF : rgb;
					raw[i++] = (byte) (c >> 16);
					raw[i++] = (byte) (c >> 8);
					raw[i++] = (byte) c;
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!d.finished()) {
				z.write(buf, 0, d.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
					.put((byte) 0).put((byte) 0).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		byte[] t = type.getBytes("ISO-8859-1");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
