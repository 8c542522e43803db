/* Stand-in for AMap's POI search result (the AMap search SDK is not served): one page of matches from the stand-in's POI file. */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {

	private final PoiSearch.Query mQuery;
	private final ArrayList<PoiItem> mPois;

	PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
		mQuery = query;
		mPois = pois;
	}

	public PoiSearch.Query getQuery() {
		return mQuery;
	}

	public ArrayList<PoiItem> getPois() {
		return mPois;
	}

	/** The POI file has no city suggestions: always empty. */
	public List<String> getSearchSuggestionCitys() {
		return new ArrayList<String>();
	}
}
