package com.garbenor.gocom.improtocol;

/**
 * Key exchange: the client sends its key and iv as attributes, the reply carries the server's.
 */
public class Sec extends GoComPacket {

	private String key;
	private String iv;

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<sec");
		buf.append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}
}
