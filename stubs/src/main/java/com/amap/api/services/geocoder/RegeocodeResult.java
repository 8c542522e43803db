/* Stand-in for AMap's reverse geocoding result (the AMap search SDK is not served). */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeAddress address) {
		mAddress = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
