package com.garbenor.gocom.improtocol;

/**
 * The state a group app tip was last seen in, sent as an s element of an appstate request.
 */
public class GrpAppTipState {

	private String appid;
	private int stateid;

	public GrpAppTipState(String appid, int stateid) {
		this.appid = appid;
		this.stateid = stateid;
	}

	public String getAppid() {
		return appid;
	}

	public int getStateid() {
		return stateid;
	}
}
