/* Part of the stand-in IM server: the company IM server can't be had, so this small server on 127.0.0.1 speaks the client's XML protocol and serves its HTTP paths. */
package standin.imserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in IM server: an XML service (the client's {@code <stream>} protocol, see Session) and an
 * HTTP service (files, uploads, pages, moments: see HttpService and MomentsApi), both on 127.0.0.1,
 * sharing one in-memory State loaded from a data file (resource standin/imserver/data.xml unless
 * another is given). All threads are daemons.
 *
 * <pre>
 * ImServer s = ImServer.start(0, 0);      // 0 = any free port
 * s.getXmlPort(); s.getHttpPort(); s.stop();
 * java standin.imserver.ImServer [xmlPort=9902] [httpPort=9901] [data.xml]
 * </pre>
 */
public final class ImServer {

	static final boolean LOG = Boolean.getBoolean("imserver.log");

	final State state;
	private final ServerSocket xml;
	private final HttpService http;
	/** Logged-in sessions by user id; guarded by the state's lock. */
	private final Map<String, Session> online = new HashMap<String, Session>();
	private final Set<Session> sessions = new LinkedHashSet<Session>();
	private volatile boolean running = true;

	private ImServer(int xmlPort, int httpPort, InputStream data) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		xml = new ServerSocket();
		xml.bind(new InetSocketAddress(lo, xmlPort));
		try {
			http = new HttpService(this, httpPort);
			state = new State(data != null ? data : ImServer.class.getResourceAsStream("data.xml"),
					"http://127.0.0.1:" + http.port());
		} catch (IOException e) {
			xml.close();
			throw e;
		} catch (Exception e) {
			xml.close();
			throw new IOException("could not load the server data", e);
		}
		http.start();
		Thread t = new Thread("imserver-accept") {
			@Override
			public void run() {
				accept();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Starts the server with the bundled data; a port of 0 takes a free one. */
	public static ImServer start(int xmlPort, int httpPort) throws IOException {
		return new ImServer(xmlPort, httpPort, null);
	}

	/** Starts the server with the data file read from data. */
	public static ImServer start(int xmlPort, int httpPort, InputStream data) throws IOException {
		return new ImServer(xmlPort, httpPort, data);
	}

	public int getXmlPort() {
		return xml.getLocalPort();
	}

	public int getHttpPort() {
		return http.port();
	}

	/** Closes both services and every session. */
	public void stop() {
		running = false;
		try {
			xml.close();
		} catch (IOException ignored) {
		}
		http.stop();
		Session[] all;
		synchronized (state) {
			all = sessions.toArray(new Session[0]);
		}
		for (Session s : all) {
			s.close();
		}
	}

	private void accept() {
		while (running) {
			try {
				Socket s = xml.accept();
				Session session = new Session(this, s);
				synchronized (state) {
					sessions.add(session);
				}
				session.start();
			} catch (IOException e) {
				if (running && LOG) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Makes session the live one of its user; an earlier session of that user is told of the conflict and closed. Caller holds the state lock. */
	void online(Session session) {
		Session old = online.put(session.user, session);
		if (old != null && old != session) {
			old.leave();
			old.user = null;
			old.send(Element.el("sys").attr("type", "conflict"));
			old.close();
		}
	}

	/** The session's user is no longer reachable through it (logout). Caller holds the state lock. */
	void offline(Session session) {
		if (session.user != null && online.get(session.user) == session) {
			online.remove(session.user);
		}
	}

	/** Forgets the session, whose connection has ended. Caller holds the state lock. */
	void closed(Session session) {
		offline(session);
		sessions.remove(session);
	}

	boolean isOnline(String user) {
		return online.containsKey(user);
	}

	/** Sends the packet to the user if online; otherwise it is dropped. Caller holds the state lock. */
	void push(String user, Element packet) {
		Session s = online.get(user);
		if (s != null) {
			s.send(packet);
		}
	}

	/** Sends the packet to the user if online, or queues it for the user's getofflinemsg. Caller holds the state lock. */
	void deliver(String user, Element packet) {
		Session s = online.get(user);
		if (s != null) {
			s.send(packet);
		} else if (state.users.containsKey(user)) {
			state.queue(user).add(packet);
		}
	}

	/** {@code java standin.imserver.ImServer [xmlPort] [httpPort] [data file]}: runs until killed. */
	public static void main(String[] args) throws Exception {
		int xmlPort = args.length > 0 ? Integer.parseInt(args[0]) : 9902;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9901;
		ImServer s = args.length > 2 ? start(xmlPort, httpPort, new FileInputStream(args[2])) : start(xmlPort, httpPort);
		System.out.println("Stand-in IM server on 127.0.0.1: XML port " + s.getXmlPort() + ", HTTP port " + s.getHttpPort());
		synchronized (ImServer.class) {
			while (true) {
				ImServer.class.wait();
			}
		}
	}
}
