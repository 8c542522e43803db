package com.garbenor.utils;

import android.widget.EditText;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 高德地图与搜索服务之间的坐标转换及输入处理。
 */
public class AMapUtil {

	/**
	 * The trimmed text of the field, or "" when it has none.
	 */
	public static String checkEditText(EditText editText) {
		if (editText != null && editText.getText() != null
				&& !(editText.getText().toString().trim().equals(""))) {
			return editText.getText().toString().trim();
		}
		return "";
	}

	/**
	 * True for null, "" and text of spaces only.
	 */
	public static boolean IsEmptyOrNullString(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	/** 把搜索服务的 LatLonPoint 转成地图的 LatLng */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

	/** 把地图的 LatLng 转成搜索服务的 LatLonPoint */
	public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
		return new LatLonPoint(latlon.latitude, latlon.longitude);
	}
}
