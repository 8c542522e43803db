package com.garbenor.gocom.improtocol;

/**
 * An entry known by its id: users, departments, groups, apps and the other list items of the
 * protocol.
 */
public abstract class IDObject {

	public abstract String getId();
}
