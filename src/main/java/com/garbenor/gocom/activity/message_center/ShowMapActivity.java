/*
 * Shows one place on an AMap map and lets the user hand it to an installed navigation app.
 * onCreate reads the target coordinates, zoom and a "title||detail" address from the Intent, then
 * init wires the views and calls setUpMap once to centre the camera and drop a pin. Registering
 * this class as the LocationSource makes the map call activate, which starts a one-shot location
 * client; onLocationChanged stores the fix in latLng and stops it through deactivate. The
 * navigation button opens a SlidingDrawer listing whichever of the two packages in packageArray
 * getMapAppList finds installed, and tapping an entry builds that app's URI and starts it.
 */
package com.garbenor.gocom.activity.message_center;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.personal_center.ConnectBaseActivity;
import com.garbenor.utils.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowMapActivity extends ConnectBaseActivity implements LocationSource, AMapLocationListener, View.OnClickListener{
	
	/**
	 * Destination latitude; it is passed as the first LatLng argument and as the lat parameter of
	 * both navigation URIs.
	 */
	private double x ;
	/**
	 * Destination longitude, paired with x.
	 */
	private double y ;
	private float scale ;
	/**
	 * Holds "title||detail"; a missing detail or the literal "null" hides the detail line.
	 */
	private String adressStr = "";
	private AMap aMap;
	private OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private Point point = null;
	private ImageView gaodeIcon ;
	private ImageView baiduIcon ;

	private boolean isClickMap = false;
	private boolean isClickLocationIcon = false;
	private LinearLayout backArea = null;
	private TextView locationTitle ;
	private TextView locationAdr ;
	private Handler handler = new Handler() ;
	
	private UiSettings mUiSettings;
	private LinearLayout gaodeMapView;
	private TextView gaodeName;
	private LinearLayout baiduMapView;
	private TextView baiduName;
	private Button navigationBtn;
	private Button cancelBtn;
	private SlidingDrawer sd;
	private static final String GAODE = "gaode" ;
	private static final String BAIDU = "baidu" ;
	
	/**
	 * Device position from the last location fix; it stays null until onLocationChanged succeeds,
	 * which blocks the second navigation option.
	 */
	private LatLng latLng ;
	private boolean isLocationSuccess = false ;
	private LinearLayout noMapAppTip;
	
	/**
	 * Index 0 is looked up under GAODE and index 1 under BAIDU by getMapAppList.
	 */
	private String[] packageArray = { "com.autonavi.minimap", "com.baidu.BaiduMap"};
	/**
	 * True only until the first location callback, so the fix taken at start-up fills latLng
	 * without drawing the location dot.
	 */
	private boolean autoLocation = true ;
	
	private LinearLayout mapContainer = null;
	private View cutOffLine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_showmap);
		SystemUtils.setStatusBar(this);
		//获取intent内容
		x = Double.valueOf(this.getIntent().getDoubleExtra("x", 0));
		y = Double.valueOf(this.getIntent().getDoubleExtra("y", 0));
		scale = Float.valueOf(this.getIntent().getFloatExtra("scale", 0));
		adressStr = this.getIntent().getStringExtra("adress");
		init();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		//返回
		backArea = (LinearLayout) this.findViewById(R.id.back_area);
		backArea.setOnClickListener(this);
		//导航按钮
		navigationBtn = ((Button) findViewById(R.id.navigation_btn));
		navigationBtn.setOnClickListener(this);
		//设置标题和位置
		locationTitle = ((TextView) findViewById(R.id.location_title));
		locationAdr = ((TextView) findViewById(R.id.location_detail_adr));
		// The argument is a regex, so the pipes are escaped. For example "Cafe||12 Main St" gives
		// title "Cafe" and detail "12 Main St", while plain "Cafe" yields a single element and the
		// detail view is hidden.
		String[] adressArray = adressStr.split("\\|\\|");
		locationTitle.setText("" + adressArray[0]);
		if(adressArray.length > 1 && !adressArray[1].equals("null")){
			locationAdr.setVisibility(View.VISIBLE);
			locationAdr.setText(adressArray[1]);
		}else{
			locationAdr.setVisibility(View.GONE);
		}
		//导航应用组件
		sd = ((SlidingDrawer) findViewById(R.id.sd));
		cancelBtn = ((Button) findViewById(R.id.cancel_btn));
		cancelBtn.setOnClickListener(this);
		
		gaodeMapView = ((LinearLayout) findViewById(R.id.gaode_map));
		gaodeMapView.setOnClickListener(this);
		gaodeIcon = ((ImageView) findViewById(R.id.gaode_icon));
		gaodeName = ((TextView) findViewById(R.id.gaode_name));
		baiduMapView = ((LinearLayout) findViewById(R.id.baidu_map));
		baiduMapView.setOnClickListener(this);
		baiduIcon = ((ImageView) findViewById(R.id.baidu_icon));
		baiduName = ((TextView) findViewById(R.id.baidu_name));
		cutOffLine = findViewById(R.id.cut_off_line);
		noMapAppTip = (LinearLayout) findViewById(R.id.no_map_app);
		// Returning true consumes every touch on the "no map app" tip, so gestures cannot reach
		// the map lying under it.
		noMapAppTip.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		//地图
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			setUpMap();
			mUiSettings = aMap.getUiSettings();
			//设置地图比例尺隐藏
			mUiSettings.setScaleControlsEnabled(false);
			//设置缩放按钮不显示
			mUiSettings.setZoomControlsEnabled(false);
		}
		mapContainer = (LinearLayout) findViewById(R.id.map_container);
		// Any touch on the map area first closes an open drawer. Returning false lets the map
		// still receive the gesture.
		mapContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(sd.isOpened()){
					sd.animateClose();
				}
				return false;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		int i = v.getId() ;
		// The title part of the address becomes the destination name for both navigation apps.
		String endName = adressStr.split("\\|\\|")[0] ;
		switch (i) {
		case R.id.back_area:
			ShowMapActivity.this.finish();
			break;
		
		case R.id.cancel_btn:
			//取消按钮
			if(sd.isOpened()){
				sd.animateClose();
			}
			break;
			
		case R.id.navigation_btn:
			//导航按钮
			//判断导航有没
			Map<String, MapAppInfo> appMap = getMapAppList();
			MapAppInfo gaode = appMap.get(GAODE);
			MapAppInfo baidu = appMap.get(BAIDU);
			// With neither app present, both rows are hidden and only the tip is shown inside the
			// drawer.
			if (gaode == null && baidu == null) {
				noMapAppTip.setVisibility(View.VISIBLE);
				gaodeMapView.setVisibility(View.GONE);
				baiduMapView.setVisibility(View.GONE);
			} else {
				noMapAppTip.setVisibility(View.GONE);
				if (gaode != null) {
					gaodeMapView.setVisibility(View.VISIBLE);
					gaodeIcon.setImageDrawable(gaode.getIcon());
					gaodeName.setText(gaode.getAppName());
				} else {
					gaodeMapView.setVisibility(View.GONE);
				}
				if (baidu != null) {
					baiduMapView.setVisibility(View.VISIBLE);
					baiduIcon.setImageDrawable(baidu.getIcon());
					baiduName.setText(baidu.getAppName());
				} else {
					baiduMapView.setVisibility(View.GONE);
				}
	
			}
			// The divider is needed only when both rows are visible.
			if (gaode != null && baidu != null) {
				cutOffLine.setVisibility(View.VISIBLE);
			} else {
				cutOffLine.setVisibility(View.GONE);
			}
			if(!sd.isOpened()){
				sd.animateOpen();
			}
			break;
		
		case R.id.gaode_map:
			if(SystemUtils.isNetworkAvailable(ShowMapActivity.this)){
				// The trailing "0" values become the dev and style parameters of the URI.
				goToGaoDeMap("gocom",endName, x + "", y + "", 0 + "", 0 + "");
			}
			break;
			
		case R.id.baidu_map:
			// This option also needs the device's own position, because the route starts from
			// latLng. Until a fix has arrived, the tap does nothing.
			if(SystemUtils.isNetworkAvailable(ShowMapActivity.this) && latLng != null){
				goBaiDuDeMap(latLng.latitude + "", latLng.longitude + "", endName, x + "", y + "");
			}
			break;

		default:
			break;
		}

		
	}
	/**
	 * Builds a route request whose origin is the device position and whose destination is the
	 * named target, with coordinates marked as gcj02. Any failure to start an activity for the URI
	 * is caught and only printed.
	 */
	public void goBaiDuDeMap(String startLatitude,String startLongitude,String destinationName,String lat,String lon){
		Intent intent = new Intent();
		try{
			intent.setData(Uri.parse("baidumap://map/direction?origin=name:我的位置|latlng:"+startLatitude+","+startLongitude+"&destination=name:"+destinationName+"|latlng:"+lat+","+lon+"&mode=transit&sy=3&index=0&target=1"+
					"&coord_type=gcj02"));
			startActivity(intent); //启动调用
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 跳转到高德地图
	 * @param sourceApplication
	 * @param poiname
	 * @param lat
	 * @param lon
	 * @param dev
	 * @param style
	 */
	public void goToGaoDeMap(String sourceApplication,String poiname,String lat,String lon,String dev,   
            String style) {  
        try{  
            StringBuffer stringBuffer = new StringBuffer("androidamap://navi?sourceApplication=")  
                            .append(sourceApplication);  
            if(!TextUtils.isEmpty(poiname)){  
                stringBuffer.append("&poiname=").append(poiname);  
            }  
            stringBuffer.append("&lat=").append(lat)  
                    .append("&lon=").append(lon)  
                    .append("&dev=").append(dev)  
                    .append("&style=").append(style);  
            Intent intent = new Intent("android.intent.action.VIEW",android.net.Uri.parse(stringBuffer.toString()));  
            // Pinning the package sends the VIEW intent only to that app; if it is absent,
            // startActivity throws and the exception is printed.
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);  //启动调用
        }catch (Exception e){  
            e.printStackTrace();  
       }  
    }  
	
	/**
	 * A missing app is still stored, as a null value, so callers must null-check each entry.
	 */
	public Map<String, MapAppInfo> getMapAppList() {
		Map<String, MapAppInfo> map = new HashMap<String, MapAppInfo>();
		MapAppInfo gaode = isAppInstalled(packageArray[0]);
		MapAppInfo bauidu = isAppInstalled(packageArray[1]);
		map.put(GAODE, gaode);
		map.put(BAIDU, bauidu);
		return map;
	}
	
	/**
	 * Scans every installed package for an exact package-name match. It returns a MapAppInfo
	 * filled from that package's label, version name and icon, or null when nothing matches.
	 */
	public MapAppInfo isAppInstalled(String packageName){  
        PackageManager packageManager = getPackageManager();  
        List<PackageInfo> pinfos = packageManager.getInstalledPackages(0);
        MapAppInfo gmapInfo = null;
        if(pinfos != null){  
            for(int i = 0; i < pinfos.size(); i++){  
                //假如packageName所代表对应的应用已经安装
                if(packageName.equals(pinfos.get(i).packageName)){  
                	gmapInfo = new MapAppInfo(); 
                	gmapInfo.setPackageName(pinfos.get(i).packageName);
                	gmapInfo.setAppName(pinfos.get(i).applicationInfo.loadLabel(packageManager).toString());
                	gmapInfo.setVersion(pinfos.get(i).versionName);
                	gmapInfo.setIcon(pinfos.get(i).applicationInfo.loadIcon(packageManager));
                }
            }  
        }  
        return gmapInfo;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * 设置一些amap的属性
	 */
	@SuppressWarnings("deprecation")
	private void setUpMap() {
		//自定义系统定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory  
				.fromResource(R.drawable.location_bluedot1)); 
		myLocationStyle.strokeColor(Color.TRANSPARENT);//设置圆形的边框颜色
		// An alpha of 0 makes the accuracy circle fully transparent, whatever the RGB values.
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 180));//设置圆形的填充颜色
		aMap.setMyLocationStyle(myLocationStyle);
		// Registering this activity as the source makes the map call activate and deactivate,
		// which start and stop the location client.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		// Both camera moves use the Intent values. With missing extras they default to 0, which
		// gives position (0,0) and zoom 0.
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(x, y)));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(scale));
		MarkerOptions markerOption = new MarkerOptions();
		// The pin marks the destination, not the device.
		markerOption.position(new LatLng(x,y));
		markerOption.draggable(false);
		markerOption.icon(BitmapDescriptorFactory
				.fromBitmap(BitmapFactory.decodeResource(getResources(), 
						R.drawable.location_pin)));
		aMap.addMarker(markerOption);
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if(SystemUtils.isNetworkAvailable(ShowMapActivity.this)){
			if (mListener != null && aMapLocation != null) {
				latLng = new LatLng(aMapLocation.getLatitude(),
						aMapLocation.getLongitude());
				if(autoLocation == false){
					mListener.onLocationChanged(aMapLocation);//显示系统箭头
				}
				isLocationSuccess = true ;
				if (isClickMap) {
					isClickLocationIcon = true ;
				}
				// Stopping here also nulls mListener, so the remaining callbacks of this client
				// are ignored until activate runs again.
				deactivate();
			}
		}
		autoLocation = false ;
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		initLocationClient();
	}
	
	/**
	 * A new client is created only when none exists; deactivate nulls it, so every activate after
	 * a stop starts a fresh high-accuracy location request.
	 */
	private void initLocationClient() {
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			//设置定位监听
			mlocationClient.setLocationListener(this);
			//设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			//设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			// The client is destroyed and dropped, so the next activate must build a new one.
			// Calling this twice is harmless because of the null check.
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}
	
	/**
	 * Holds the package name, label, version name and icon of an installed navigation app, as
	 * filled by isAppInstalled.
	 */
	class MapAppInfo{
		String packageName ; //应用包名
		String appName ; //应用名
		String version; //版本号
		Drawable icon; //图标
		
		public String getPackageName() {
			return packageName;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public String getAppName() {
			return appName;
		}
		public void setAppName(String appName) {
			this.appName = appName;
		}
		public String getVersion() {
			return version;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases any running location client in case no fix arrived before the screen closed.
		deactivate();
	}
}
