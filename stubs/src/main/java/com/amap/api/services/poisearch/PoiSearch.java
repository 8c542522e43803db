/*
 * Stand-in for AMap's POI search (the AMap search SDK is not served and searches on AMap's servers).
 * It searches the stand-in's POI file (see LocalPoiData): the keyword must occur in the name or the
 * address, the type must contain one of the query's "|"-separated types, the city (name or code)
 * must match unless it is empty (nationwide), and with a bound the POI must lie within the radius
 * (nearest first if asked). Pages are counted from 0. The result goes to the listener on the main
 * thread with code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.LocalPoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemSearched(PoiItem item, int rCode);
	}

	public static class Query {
		private final String mQuery;
		private final String mCtgr;
		private final String mCity;
		private int mPageSize = 20;
		private int mPageNum;

		public Query(String query, String ctgr, String city) {
			mQuery = query;
			mCtgr = ctgr;
			mCity = city;
		}

		public void setPageSize(int size) {
			mPageSize = size;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}
	}

	public static class SearchBound {
		private final LatLonPoint mCenter;
		private final int mRadius;
		private final boolean mDistanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			mCenter = center;
			mRadius = radiusInMeters;
			mDistanceSort = isDistanceSort;
		}
	}

	private final Query mQuery;
	private OnPoiSearchListener mListener;
	private SearchBound mBound;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void searchPOIAsyn() {
		final PoiResult result = new PoiResult(mQuery, search());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onPoiSearched(result, LocalPoiData.CODE_OK);
				}
			}
		});
	}

	private ArrayList<PoiItem> search() {
		List<LocalPoiData.Entry> found = new ArrayList<LocalPoiData.Entry>();
		for (LocalPoiData.Entry e : LocalPoiData.entries()) {
			if (matches(e)) {
				found.add(e);
			}
		}
		if (mBound != null && mBound.mDistanceSort) {
			Collections.sort(found, new Comparator<LocalPoiData.Entry>() {
				@Override
				public int compare(LocalPoiData.Entry a, LocalPoiData.Entry b) {
					return Double.compare(LocalPoiData.distance(mBound.mCenter, a.item.getLatLonPoint()),
							LocalPoiData.distance(mBound.mCenter, b.item.getLatLonPoint()));
				}
			});
		}
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = mQuery.mPageNum * mQuery.mPageSize;
		for (int i = from; i < found.size() && i < from + mQuery.mPageSize; i++) {
			page.add(found.get(i).item);
		}
		return page;
	}

	private boolean matches(LocalPoiData.Entry e) {
		PoiItem item = e.item;
		if (!TextUtils.isEmpty(mQuery.mQuery)
				&& !item.getTitle().contains(mQuery.mQuery) && !item.getSnippet().contains(mQuery.mQuery)) {
			return false;
		}
		if (!TextUtils.isEmpty(mQuery.mCtgr)) {
			boolean typeMatches = false;
			for (String type : mQuery.mCtgr.split("\\|")) {
				typeMatches |= !type.isEmpty() && e.type.contains(type);
			}
			if (!typeMatches) {
				return false;
			}
		}
		if (!TextUtils.isEmpty(mQuery.mCity) && !mQuery.mCity.equals(e.city) && !mQuery.mCity.equals(e.cityCode)) {
			return false;
		}
		return mBound == null || LocalPoiData.distance(mBound.mCenter, item.getLatLonPoint()) <= mBound.mRadius;
	}
}
