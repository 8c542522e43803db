package com.garbenor.gocom.improtocol;

/**
 * 企业门户: the reply to getportal or getportaltoken, copied from the liteapp attributes.
 */
public class AppPortal {

	private String type;
	private String result;
	private String tag;
	private String reason;
	private String token;
	private String url;

	public void setType(String type) {
		this.type = type;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The portal page; it may hold %token% and %smartid% placeholders.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
