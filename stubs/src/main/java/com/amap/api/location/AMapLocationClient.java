/*
 * Stand-in for AMap's location client (the AMap location SDK is not served and its fixes come from
 * AMap's servers). It takes the fix from Android's LocationManager instead: on startLocation the
 * last known location of the GPS, else the network provider is delivered on the main thread, and
 * later fixes of those providers follow until stopLocation. Without a fix (or without the location
 * permission) nothing is delivered.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager mLocationManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AMapLocationListener mListener;

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public AMapLocationClient(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void startLocation() {
		try {
			Location last = null;
			for (String provider : PROVIDERS) {
				if (!mLocationManager.isProviderEnabled(provider)) {
					continue;
				}
				mLocationManager.requestLocationUpdates(provider, 2000, 0, mUpdates, Looper.getMainLooper());
				if (last == null) {
					last = mLocationManager.getLastKnownLocation(provider);
				}
			}
			if (last != null) {
				final Location fix = last;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(fix);
					}
				});
			}
		} catch (SecurityException e) {
			// No location permission: no fix, as with the real client.
		}
	}

	public void stopLocation() {
		mHandler.removeCallbacksAndMessages(null);
		mLocationManager.removeUpdates(mUpdates);
	}

	public void onDestroy() {
		stopLocation();
		mListener = null;
	}

	private void deliver(Location location) {
		if (mListener != null) {
			mListener.onLocationChanged(new AMapLocation(location));
		}
	}
}
