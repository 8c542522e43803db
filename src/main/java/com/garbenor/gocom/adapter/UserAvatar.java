/*
 * Mutable holder for one participant in the voice avatar grid: user id, a separate gocom id used
 * for the avatar lookup, the display name, and mute and mode strings; VoiceAvatarAdapter dims the
 * avatar when mute is "offline".
 */
package com.garbenor.gocom.adapter;

public class UserAvatar {

	private String userId;
	private String gocomId;
	private String name;
	private String mute;
	private String mode;
	
	public UserAvatar(){

	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getGocomId() {
		return gocomId;
	}
	public void setGocomId(String gocomId) {
		this.gocomId = gocomId;
	}
	public UserAvatar(String userId,String gocomeId, String name){
		this.userId = userId;
		this.gocomId = gocomeId;
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getMute() {
		return mute;
	}

	public void setMute(String mute) {
		this.mute = mute;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	
}
