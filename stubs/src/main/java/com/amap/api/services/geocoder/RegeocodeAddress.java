/* Stand-in for AMap's reverse geocoded address (the AMap search SDK is not served): taken from the stand-in's POI file. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {

	private final String mProvince;
	private final String mCity;
	private final String mCityCode;
	private final List<PoiItem> mPois;

	RegeocodeAddress(String province, String city, String cityCode, List<PoiItem> pois) {
		mProvince = province;
		mCity = city;
		mCityCode = cityCode;
		mPois = pois;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getCityCode() {
		return mCityCode;
	}

	public List<PoiItem> getPois() {
		return mPois;
	}
}
