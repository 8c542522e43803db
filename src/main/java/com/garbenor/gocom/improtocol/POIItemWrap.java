package com.garbenor.gocom.improtocol;

import com.amap.api.services.core.PoiItem;

/**
 * A point of interest in a search list, with whether it is the selected one.
 */
public class POIItemWrap {

	private PoiItem item;
	private boolean flag;

	public POIItemWrap(PoiItem item, boolean flag) {
		this.item = item;
		this.flag = flag;
	}

	public PoiItem getItem() {
		return item;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
