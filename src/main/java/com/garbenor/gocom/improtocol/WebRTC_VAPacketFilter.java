/*
 * Accepts packets of the given class. When an attribute set is supplied, it also requires every
 * attribute named in that set to match the packet's value, ignoring case.
 */
package com.garbenor.gocom.improtocol;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.AttributeHelper;

public class WebRTC_VAPacketFilter extends PacketTypeFilter {

	private AttributeHelper mAttris;
	
	public WebRTC_VAPacketFilter(Class<?> packetType) {
		super(packetType);
	}
	
	public WebRTC_VAPacketFilter(Class<?> packetType,AttributeHelper attris) {
		super(packetType);
		mAttris = attris;
	}

	@Override
	public boolean accept(Packet packet) {
		if(super.accept(packet)){
			// With no attribute set, the type check alone decides.
			if (mAttris == null) {
				return true;
			}
			// The cast assumes packets of the filtered type are GoComPacket instances.
			GoComPacket gp = (GoComPacket)packet;
			for (String name : mAttris.getAttributeNames()) {
				// A single mismatch rejects the packet; for example, an expected type="Call"
				// matches type="call" but not type="hangup".
				if (!mAttris.getAttributeValue(name)
						.equalsIgnoreCase(gp.mAttris.getAttributeValue(name))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
