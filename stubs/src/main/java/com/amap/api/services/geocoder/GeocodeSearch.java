/*
 * Stand-in for AMap's geocoding (the AMap search SDK is not served and geocodes on AMap's servers).
 * Reverse geocoding answers from the stand-in's POI file (see LocalPoiData): province, city and
 * city code of the POI nearest to the point, and as its POIs that nearest one followed by the others
 * within the query's radius, nearest first.
 * The result goes to the listener on the main thread with code 1000.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		List<LocalPoiData.Entry> entries = new ArrayList<LocalPoiData.Entry>(LocalPoiData.entries());
		Collections.sort(entries, new Comparator<LocalPoiData.Entry>() {
			@Override
			public int compare(LocalPoiData.Entry a, LocalPoiData.Entry b) {
				return Double.compare(LocalPoiData.distance(query.mPoint, a.item.getLatLonPoint()),
						LocalPoiData.distance(query.mPoint, b.item.getLatLonPoint()));
			}
		});
		LocalPoiData.Entry nearest = entries.get(0);
		List<PoiItem> near = new ArrayList<PoiItem>();
		near.add(nearest.item);
		for (LocalPoiData.Entry e : entries.subList(1, entries.size())) {
			if (LocalPoiData.distance(query.mPoint, e.item.getLatLonPoint()) <= query.mRadius) {
				near.add(e.item);
			}
		}
		final RegeocodeResult result = new RegeocodeResult(
				new RegeocodeAddress(nearest.province, nearest.city, nearest.cityCode, near));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onRegeocodeSearched(result, LocalPoiData.CODE_OK);
				}
			}
		});
	}
}
