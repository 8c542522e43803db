package com.garbenor.gocom.improtocol;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 夹子应用 (lite app) packet. Requests carry attributes only; a getapplist reply fills
 * mAppGroupList, a getbanner reply mBannerList, and a badge push names one app and its badge.
 */
public class LiteApp extends GoComPacket {

	public List<LiteAppGroup> mAppGroupList = new ArrayList<LiteAppGroup>();
	public List<BannerItem> mBannerList = new ArrayList<BannerItem>();

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<liteapp");
		buf.append(mAttris.toAttributeXml()).append("/>");
		return buf.toString();
	}

	public String getAppId() {
		return mAttris.getAttributeValue("appid");
	}

	/**
	 * Stays 0 when the badge attribute is missing or not a number.
	 */
	public int getBadge() {
		int badge = 0;
		String bg = mAttris.getAttributeValue("badge");
		if (!TextUtils.isEmpty(bg)) {
			try {
				badge = Integer.parseInt(bg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return badge;
	}
}
