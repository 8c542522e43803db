/* Stand-in for AMap's geocoding result (the AMap search SDK is not served): the app only reverse geocodes, so none is made. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
