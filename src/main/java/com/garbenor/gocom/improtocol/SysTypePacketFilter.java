/*
 * Binds the shared packet filter to the `Sys` packet class and the given type string; the matching
 * itself is done in `GoComPacketFilter`.
 */
package com.garbenor.gocom.improtocol;

public class SysTypePacketFilter extends GoComPacketFilter {

	public SysTypePacketFilter(String type) {
		super(Sys.class,type);
	}

}
