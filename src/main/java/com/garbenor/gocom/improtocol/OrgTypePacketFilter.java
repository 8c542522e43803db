package com.garbenor.gocom.improtocol;

/**
 * Filter preset to match Org packets of the given type.
 */
public class OrgTypePacketFilter extends GoComPacketFilter {

	public OrgTypePacketFilter(String type) {
		super(Org.class, type);
	}

}
