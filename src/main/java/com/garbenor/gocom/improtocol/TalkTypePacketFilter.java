/*
 * Binds the shared packet filter to the `Talk` packet class and the given type string; the
 * matching itself is done in `GoComPacketFilter`.
 */
package com.garbenor.gocom.improtocol;

public class TalkTypePacketFilter extends GoComPacketFilter{

	public TalkTypePacketFilter(String type) {
		super(Talk.class, type);
	}

}
