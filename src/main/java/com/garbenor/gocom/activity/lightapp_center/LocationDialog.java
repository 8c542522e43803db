/*
 * Shows a dialog that runs a one-shot high-accuracy AMap location request and reports the first
 * non-zero fix through AndroidEventManager. If an Event was passed to the constructor, the fix
 * goes out at once as LOCATIONRESULT together with that Event. Otherwise the fix is
 * reverse-geocoded, and onRegeocodeSearched pushes LOCATIONRESULTFORNETAPP with the coordinates, a
 * place title, the city and a snippet. onCreate starts the client and arms a ten-second timer; a
 * fix ends in stopLocation() and dismiss(), and so does the timer's run() after a failure toast if
 * no fix has come.
 */
package com.garbenor.gocom.activity.lightapp_center;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;

import java.util.List;

public class LocationDialog extends Dialog implements AMapLocationListener, Runnable,GeocodeSearch.OnGeocodeSearchListener{ 

	private static final String BEI_JING = "北京市";
	private static final String SHANG_HAI = "上海市";
	private static final String TIAN_JIN = "天津市";
	private static final String CHONG_QING = "重庆市";
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private Event mEvent;
	private Handler handler = new Handler();
	private Context context;
	/**
	 * Set by the first usable fix; run() reads it so the timeout does nothing once a location has
	 * been delivered.
	 */
	private boolean isLocationSuccess = false;
	/**
	 * Kept so the asynchronous reverse-geocode callback sends the same coordinates its query was
	 * built from.
	 */
	private LatLng curLatLng;
	private GeocodeSearch geocoderSearch;
	
	public LocationDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}
	/**
	 * Only this constructor sets mEvent, which selects the direct LOCATIONRESULT path; the other
	 * two leave it null and so lead to reverse geocoding.
	 */
	public LocationDialog(Context context, int themeResId,Event mEvent) {
		super(context, themeResId);
		this.context = context;
		this.mEvent = mEvent;
	}

	public LocationDialog(Context context,boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_dialog);
		// The client is created only when absent; stopLocation() resets it to null, so showing the
		// dialog again starts a fresh request.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this.context);
			// 初始化定位参数
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 启动定位
			mlocationClient.startLocation();
		}
		// A 10 000 ms timeout whose callback is run() on this dialog.
		handler.postDelayed(this, 1000*10);
	}
	
	private void stopLocation(){
		if (null != mlocationClient) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		Double geoLat = aMapLocation.getLatitude();
		Double geoLng = aMapLocation.getLongitude();
		// A latitude or longitude of exactly zero is taken as no fix, so the dialog waits for a
		// later update or the timeout.
		if (geoLat != 0 && geoLng != 0) {
			isLocationSuccess = true;
			curLatLng = new LatLng(geoLat, geoLng);
			if (mEvent == null) {
				geocoderSearch = new GeocodeSearch(this.context.getApplicationContext());
				geocoderSearch.setOnGeocodeSearchListener(this);
				// Searches within 200 metres of the fix; the answer arrives asynchronously in
				// onRegeocodeSearched, and the dialog is dismissed below without waiting for it.
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(geoLat, geoLng), 200, "autonavi");
				geocoderSearch.getFromLocationAsyn(query);
			}
			else {
				AndroidEventManager.getInstance().pushEvent(EventCode.LOCATIONRESULT, curLatLng,mEvent);
			}
			// Stopping here makes the request one-shot, because later updates no longer reach this
			// listener.
			stopLocation();
			dismiss();
		}
	}
	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
	}
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		String city = null;
		// A missing result or address still yields an event carrying only the coordinates, so
		// listeners learn that the lookup ended.
		if (result == null || result.getRegeocodeAddress() == null) {
			AndroidEventManager.getInstance().pushEvent(EventCode.LOCATIONRESULTFORNETAPP, curLatLng, null, null, null);
			return;
		}
		String province = result.getRegeocodeAddress().getProvince();
		String curPoint = null;
		String snippet = null;
		
		// When the province equals one of the four constants, the province string also serves as
		// the city; for any other province the address's city field is used.
		switch (province) {
		case BEI_JING:
		case SHANG_HAI:
		case TIAN_JIN:
		case CHONG_QING:
			city = province;
			break;
		default:
			city = result.getRegeocodeAddress().getCity();
			break;
		}
		
		List<PoiItem> poiItems = result.getRegeocodeAddress().getPois();
		if (poiItems != null) {
			if (poiItems.size() > 0) {
				// Takes the first POI whose title is non-empty; if none qualifies, curPoint and
				// snippet stay null.
				for (int i = 0; i < poiItems.size(); i ++) {
					if (!TextUtils.isEmpty(poiItems.get(i).getTitle())) {
						curPoint = poiItems.get(i).getTitle();
						snippet = poiItems.get(i).getSnippet();
						break;
					}
				}
			}
		}
		AndroidEventManager.getInstance().pushEvent(EventCode.LOCATIONRESULTFORNETAPP, curLatLng,curPoint,city,snippet);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	// Timeout: give up if no location arrived in time
	@Override
	public void run() {
		if (!isLocationSuccess) {
			Toast toast = Toast.makeText(context, R.string.location_fail, Toast.LENGTH_LONG);
			toast.show();
			stopLocation();
			dismiss();
		}
	}
}
