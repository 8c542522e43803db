package com.garbenor.gocom.improtocol;

/**
 * One-to-one WebRTC signalling (va): request, request-resp, sdp, candidate and close, all
 * carried in attributes.
 */
public class WebRTC_VAprotocal extends GoComPacket {

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<va");
		buf.append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}

}
