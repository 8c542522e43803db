package com.garbenor.gocom.improtocol;

/**
 * Writes its attributes as one self-closing patulous element.
 */
public class Patulous extends GoComPacket {
	@Override
	public String toXML() {
		StringBuilder builder = new StringBuilder("<patulous");

		builder.append(mAttris.toAttributeXml()).append("/>");

		return builder.toString();
	}
}
