/*
 * Holds a whitelisted user's id and name, both null until set; getId fulfils the IDObject contract
 * with that same id field.
 */
package com.garbenor.gocom.improtocol;

import java.io.Serializable;

/**
 * One user of a group's whitelist.
 */
public class WhiteListMember extends IDObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
