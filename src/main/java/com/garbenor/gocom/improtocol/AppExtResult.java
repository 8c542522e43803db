package com.garbenor.gocom.improtocol;

/**
 * What an app extension or a status button sent back: a content of some result type
 * (toast, text, url, or a file type), or the reason it failed.
 */
public class AppExtResult {

	private String content;
	private String resultType;
	private String reason;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
