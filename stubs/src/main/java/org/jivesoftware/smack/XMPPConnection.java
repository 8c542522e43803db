/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.PacketProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.proxy.DirectSocketFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A connection to the IM server over one TCP socket carrying an XML stream in each direction.
 * Each side opens with {@code <stream>}; every packet is one top-level element inside it, and
 * {@code </stream>} ends the session. A reader thread turns each incoming element into a packet
 * with the PacketProvider registered for its name and hands it to the collectors and listeners
 * whose filters accept it.
 */
public class XMPPConnection {

	/** Depth of the packets' elements: the stream element is at depth 1. */
	private static final int PACKET_DEPTH = 2;

	protected Logger logger = Logger.getLogger(XMPPConnection.class.getName());

	private final ConnectionConfiguration config;
	private final List<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
	private final List<ListenerWrapper> listeners = new CopyOnWriteArrayList<ListenerWrapper>();
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	/** Guards socket, writer and connected; never held while waiting for a reply. */
	private final Object lock = new Object();
	private Socket socket;
	private Writer writer;
	private volatile boolean connected;
	private String user;

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
	}

	/**
	 * Opens the socket to the configured host and port (through the address DirectSocketFactory.mapIp
	 * holds for the host, which is filled on first use), writes the opening {@code <stream>} and
	 * starts the reader thread.
	 */
	public void connect() throws XMPPException {
		String host = config.getHost();
		Socket s = new Socket();
		try {
			String ip = DirectSocketFactory.mapIp.get(host);
			if (ip == null) {
				ip = InetAddress.getByName(host).getHostAddress();
				DirectSocketFactory.mapIp.put(host, ip);
			}
			s.connect(new InetSocketAddress(ip, config.getPort()), SmackConfiguration.getPacketReplyTimeout());
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new InputStreamReader(s.getInputStream(), "UTF-8"));
			synchronized (lock) {
				socket = s;
				writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
				writer.write("<stream>");
				writer.flush();
				connected = true;
			}
			final Socket session = s;
			Thread reader = new Thread("Smack Packet Reader") {
				@Override
				public void run() {
					readPackets(parser, session);
				}
			};
			reader.setDaemon(true);
			reader.start();
		} catch (IOException | XmlPullParserException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			XMPPException x = new XMPPException("Could not connect to " + host + ":" + config.getPort());
			x.initCause(e);
			throw x;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/** Authentication is the subclass's business; the base only records the user. */
	public synchronized void login(String username, String password, String resource) throws XMPPException {
		user = username;
	}

	public String getUser() {
		return user;
	}

	/** Writes the packet's XML. Throws IllegalStateException when not connected. */
	public void sendPacket(Packet packet) {
		String xml = packet.toXML();
		Socket s;
		IOException error;
		synchronized (lock) {
			if (!connected) {
				throw new IllegalStateException("Not connected to server.");
			}
			s = socket;
			try {
				writer.write(xml);
				writer.flush();
				logger.fine("SENT " + xml);
				return;
			} catch (IOException e) {
				error = e;
			}
		}
		connectionLost(s, error);
	}

	public PacketCollector createPacketCollector(PacketFilter filter) {
		PacketCollector collector = new PacketCollector(this, filter);
		collectors.add(collector);
		return collector;
	}

	void removePacketCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	/** The listener is called on the reader thread for every incoming packet the filter accepts (a null filter accepts all). */
	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		listeners.add(new ListenerWrapper(listener, filter));
	}

	public void removePacketListener(PacketListener listener) {
		for (ListenerWrapper w : listeners) {
			if (w.listener == listener) {
				listeners.remove(w);
			}
		}
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/** Writes the closing {@code </stream>}, closes the socket and tells the connection listeners. */
	public void disconnect() {
		Socket s;
		synchronized (lock) {
			if (!connected) {
				return;
			}
			s = socket;
			try {
				writer.write("</stream>");
				writer.flush();
			} catch (IOException ignored) {
			}
		}
		if (close(s)) {
			for (ConnectionListener l : connectionListeners) {
				l.connectionClosed();
			}
		}
	}

	/** Closes the session s if it is still the live one; true when this call closed it. */
	private boolean close(Socket s) {
		synchronized (lock) {
			if (!connected || socket != s) {
				return false;
			}
			connected = false;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return true;
		}
	}

	private void connectionLost(Socket s, Exception e) {
		if (close(s)) {
			logger.log(Level.WARNING, "connection closed on error", e);
			for (ConnectionListener l : connectionListeners) {
				l.connectionClosedOnError(e);
			}
		}
	}

	/** The reader thread: skips the server's opening tag, then reads packets until the stream ends. */
	private void readPackets(XmlPullParser parser, Socket session) {
		try {
			int event = parser.next();
			while (event != XmlPullParser.START_TAG) {
				if (event == XmlPullParser.END_DOCUMENT) {
					throw new EOFException("Stream closed by the server");
				}
				event = parser.next();
			}
			event = parser.next();
			while (true) {
				if (event == XmlPullParser.END_DOCUMENT
						|| (event == XmlPullParser.END_TAG && parser.getDepth() < PACKET_DEPTH)) {
					throw new EOFException("Stream closed by the server");
				}
				if (event == XmlPullParser.START_TAG && parser.getDepth() == PACKET_DEPTH) {
					event = readPacket(parser);
				} else {
					event = parser.next();
				}
			}
		} catch (Exception e) {
			connectionLost(session, e);
		}
	}

	/**
	 * Reads one top-level element, the parser being on its start tag, delivers its packet, and
	 * returns the event that follows the element. Whatever the provider consumed, the parser is
	 * brought to the element's end tag; if the provider already went past it, the event it stopped
	 * on is returned unread.
	 */
	private int readPacket(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		int line = parser.getLineNumber();
		int column = parser.getColumnNumber();
		PacketProvider provider = ProviderManager.getInstance().getPacketProvider(name);
		Packet packet = null;
		if (provider != null) {
			try {
				packet = provider.parsePacket(parser);
			} catch (XmlPullParserException | IOException e) {
				throw e;
			} catch (Exception e) {
				logger.log(Level.WARNING, "could not parse <" + name + ">", e);
			}
		}
		int event = parser.getEventType();
		int depth = parser.getDepth();
		boolean untouched = event == XmlPullParser.START_TAG && depth == PACKET_DEPTH
				&& line == parser.getLineNumber() && column == parser.getColumnNumber();
		boolean inside = depth > PACKET_DEPTH
				|| (depth == PACKET_DEPTH && event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG);
		if (untouched || inside) {
			while (!(event == XmlPullParser.END_TAG && parser.getDepth() == PACKET_DEPTH)) {
				event = parser.next();
			}
		}
		if (packet != null) {
			logger.fine("RECV <" + name + "> as " + packet.getClass().getName());
			deliver(packet);
		}
		if (event == XmlPullParser.END_TAG && parser.getDepth() == PACKET_DEPTH) {
			return parser.next();
		}
		return event;
	}

	private void deliver(Packet packet) {
		for (PacketCollector collector : collectors) {
			try {
				collector.processPacket(packet);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "packet filter failed", e);
			}
		}
		for (ListenerWrapper w : listeners) {
			try {
				if (w.filter == null || w.filter.accept(packet)) {
					w.listener.processPacket(packet);
				}
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "packet listener failed", e);
			}
		}
	}

	private static class ListenerWrapper {
		final PacketListener listener;
		final PacketFilter filter;

		ListenerWrapper(PacketListener listener, PacketFilter filter) {
			this.listener = listener;
			this.filter = filter;
		}
	}
}
