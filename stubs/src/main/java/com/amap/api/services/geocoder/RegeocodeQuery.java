/* Stand-in for AMap's reverse geocoding query (the AMap search SDK is not served). */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	final LatLonPoint mPoint;
	final float mRadius;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
		mRadius = radius;
	}
}
