package com.garbenor.gocom.improtocol;

/**
 * One picture of the app centre banner and the page it opens.
 */
public class BannerItem {

	private String img;
	private String url;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
