/*
 * Connects a Smack XMPPConnection to a ServerSocket on loopback and keeps the accepted socket as
 * the server end. The test therefore plays the server by writing and reading raw bytes. One
 * direction checks that outgoing packets are written as escaped XML; the other checks that
 * incoming XML, with an unknown element first, is parsed into the app's Talk and Msg packets and
 * delivered to PacketTypeFilter collectors.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbenor.gocom.improtocol.BaseMsg;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.improtocol.Talk;
import com.garbenor.gocom.improtocol.TalkState;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * The client library over a loopback socket, with the app's own packet classes and providers: what
 * the app writes reaches the other end as its XML, and what the other end writes comes back as the
 * app's packets.
 */
public class PacketRoundTripTest {

	private ServerSocket mServer;
	private XMPPConnection mConnection;
	private Socket mPeer;

	@Before
	public void connect() throws Exception {
		Class.forName(GoComConnection.class.getName()); // registers the app's providers
		mServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		mConnection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", mServer.getLocalPort()));
		mConnection.connect();
		// connect() opens the client side first; accept then returns the socket that the test
		// drives as the server.
		mPeer = mServer.accept();
	}

	@After
	public void close() throws Exception {
		mConnection.disconnect();
		mPeer.close();
		mServer.close();
	}

	private void peerWrites(String xml) throws Exception {
		OutputStream out = mPeer.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Reads one byte at a time, treating each as a char, until the marker appears; this suits the
	 * ASCII markers used here and blocks until the marker arrives.
	 */
	private String peerReads(String end) throws Exception {
		InputStream in = mPeer.getInputStream();
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf(end) < 0) {
			sb.append((char) in.read());
		}
		return sb.toString();
	}

	@Test
	public void packetsGoOutAsXmlAndComeBackThroughTheirProviders() throws Exception {
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "sign");
		// The value holds <, & and double quotes, which must come out as &lt;, &amp; and &quot; in
		// the attribute.
		sys.mAttris.addAttribute("sign", "a<b & \"c\"");
		mConnection.sendPacket(sys);
		String sent = peerReads("</sys>");
		assertTrue(sent, sent.startsWith("<stream>"));
		assertTrue(sent, sent.contains("sign=\"a&lt;b &amp; &quot;c&quot;\""));

		// Both collectors exist before the peer writes, so the parsed packets queue for them.
		PacketCollector talks = mConnection.createPacketCollector(new PacketTypeFilter(Talk.class));
		PacketCollector msgs = mConnection.createPacketCollector(new PacketTypeFilter(Msg.class));
		// The unknown element leads the input to show that it is skipped and the packets after it
		// still parse.
		peerWrites("<stream><unknown><x/></unknown>"
				+ "<talks type=\"info\" guid=\"g1\" roomid=\"r1\"><i gocomid=\"lisi@garbenor.com\" name=\"Li\" state=\"join\"/>"
				+ "<i gocomid=\"wangwu@garbenor.com\" name=\"Wang\" state=\"exit\"/></talks>"
				+ "<msg type=\"p2p\" from=\"lisi@garbenor.com\" id=\"7\" msgtype=\"text\"><richmsg><ranges>"
				+ "<range type=\"text\" content=\"hello there\"/></ranges></richmsg></msg>");

		Talk talk = (Talk) talks.nextResult(5000);
		List<TalkState> states = talk.getTalk();
		// Three states from two items: the first comes from the talks element itself (room r1),
		// the next two from the i items.
		assertEquals(3, states.size());
		assertEquals("r1", states.get(0).getRoomId());
		assertEquals("lisi@garbenor.com", states.get(1).getGocomid());
		assertEquals("exit", states.get(2).getState());

		// A Talk is a Msg too, so the msg collector sees the talks first.
		assertTrue(msgs.nextResult(5000) instanceof Talk);
		Msg msg = (Msg) msgs.nextResult(5000);
		assertEquals("7", msg.mAttris.getAttributeValue("id"));
		List<BaseMsg.BaseMsgContent> contents = msg.getMsgContents();
		assertEquals("hello there", contents.get(0).content);
		// Nothing more arrives within 100 ms, so the unknown element produced no packet.
		assertNull(msgs.nextResult(100));
	}
}
