package com.garbenor.gocom.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.personal_center.ConnectBaseActivity;
import com.garbenor.gocom.adapter.POIListAdapter;
import com.garbenor.gocom.improtocol.POIItemWrap;
import com.garbenor.utils.AMapUtil;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*****
 * 地图选点界面及选点结果界面
 */
public class POIAroundSearchActivity extends ConnectBaseActivity implements
        PoiSearch.OnPoiSearchListener, LocationSource, AMapLocationListener, AdapterView.OnItemClickListener, View.OnClickListener,
        GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener, AbsListView.OnScrollListener {

    protected EditText searchEditText;
    protected LinearLayout waitingPanel;
    protected TextView mSearch;
    protected ImageView clearKey;
    private AMap aMap;
    private UiSettings mUiSettings;//定义一个UiSettings对象
    private ProgressDialog progDialog = null;
    private PoiResult poiResult; // poi返回的结果
    private int currentPage = 0;// 当前页面，从0开始计数
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;
    private LatLonPoint curLp = null;
    // 当前搜索中心点的经纬度信息
    private ListView poiListView = null; // 搜索到的POI列表
    // POI搜索类型
    private String deepType = "\u6c7d\u8f66\u670d\u52a1|\u6c7d\u8f66\u9500\u552e|\u6c7d\u8f66\u7ef4\u4fee|\u6469\u6258\u8f66\u670d\u52a1|\u9910\u996e\u670d\u52a1|\u8d2d\u7269\u670d\u52a1|\u751f\u6d3b\u670d\u52a1|\u4f53\u80b2\u4f11\u95f2\u670d\u52a1|\u533b\u7597\u4fdd\u5065\u670d\u52a1|\u4f4f\u5bbf\u670d\u52a1|\u98ce\u666f\u540d\u80dc|\u5546\u52a1\u4f4f\u5b85|\u653f\u5e9c\u673a\u6784\u53ca\u793e\u4f1a\u56e2\u4f53|\u79d1\u6559\u6587\u5316\u670d\u52a1|\u4ea4\u901a\u8bbe\u65bd\u670d\u52a1|\u91d1\u878d\u4fdd\u9669\u670d\u52a1|\u516c\u53f8\u4f01\u4e1a|\u9053\u8def\u9644\u5c5e\u8bbe\u65bd|\u5730\u540d\u5730\u5740\u4fe1\u606f|\u516c\u5171\u8bbe\u65bd";
    private String appId;
    // 该app的appId
    private String type;
    private Point point = null;
    private List<PoiItem> poiItems;// poi数据
    private POIListAdapter adapter = null;
    private AbsoluteLayout absoluteLayout = null;
    // 红色标志相对于屏幕比例点的布局
    private int curIndex = 0;
    // 用户单击列表POI点选项时选择项索引值
    private boolean isClickMap = false;
    // 屏幕是由手指操作移动的还是由定位成功移动的
    private boolean isClickLocationIcon = false;
    // 为true,点击右下角定位图标定位时刷新附近位置列表
    private boolean isFirst = true;
    // 首次镜头移动结束时加载附近位置列表
    private boolean isZoomInit = true;
    // 首次定位成功时设置地图缩放级别
    private float lastZoom = 0;
    // 上一次镜头移动结束时的缩放级别
    private String curCity = null;// 当前检索城市
    private String key;
    private TextView sendBtn = null;
    private PoiItem selectPoiItem = null;
    private LinearLayout backArea = null;
    private ProgressBar progressBar = null;
    private ImageView pinImg = null;
    private Animation translateAnimation = null;
    private boolean hasMeasured = true;
    // 确定当前页面布局获得图标布局位置的
    private Handler handler = new Handler();
    private boolean isLocationSuccess = false;
    // 是否定位成功
    private LatLonPoint locationLatlng = null;
    // 定位成功后位置
    private boolean isRefresh = false;
    // 刷新列表设置第一条可选
    private boolean isShareLocation = false;
    //是否分享附近位置
    private String sourceClass;//发送者sourceClass

    // 定位
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private OnLocationChangedListener mListener;
    //逆地理编码
    private GeocodeSearch geocoderSearch;
    private static final String GOCOM_MAP_SCREENSHOT = "/gocom_map_pic";
    private List<POIItemWrap> onePagelist = null;
    private static final int PAGE_SIZE = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or the window keeps its title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_poi_around_search);
        SystemUtils.setStatusBar(this);
        appId = getIntent().getStringExtra("appid");
        type = getIntent().getStringExtra("type");
        key = getIntent().getStringExtra("key");
        isShareLocation = getIntent().getBooleanExtra("location_share", false);
        // getExtras() is read directly, so the starting intent must carry extras; a missing
        // sourceClass falls back to the literal "sourceClass".
        sourceClass = getIntent().getExtras().getString("sourceClass");
        if(sourceClass == null){
            sourceClass = "sourceClass";
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // 初始化布局，并设置搜索监听器
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init() {
        waitingPanel = (LinearLayout) findViewById(R.id.wating_panel);
        clearKey = (ImageView) findViewById(R.id.ivClear);
        clearKey.setOnClickListener(this);
        mSearch = (TextView) findViewById(R.id.btnSearch);
        // The search controls stay disabled until a location is known: the text box is enabled on
        // the first fix and this button once reverse geocoding succeeds.
        mSearch.setEnabled(false);
        mSearch.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.etSearch);
        searchEditText.setEnabled(false);
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus opens the key search screen instead of letting the user type here.
                // Focus is cleared on every failure path so the next tap fires this again.
                if (b) {
                    if (SystemUtils.isNetworkAvailable(POIAroundSearchActivity.this)) {

                        // Both the first location fix and the reverse geocoded city code are
                        // needed to scope the key search.
                        if (locationLatlng != null && curCity != null) {
                            Intent intent = new Intent(POIAroundSearchActivity.this, POIKeySearchActivity.class);
                            intent.putExtra("city", curCity);
                            intent.putExtra("point", locationLatlng);
                            startActivityForResult(intent, 100);
                        } else {
                            searchEditText.clearFocus();
                            ToastManager.getInstance(getApplicationContext()).show(R.string.no_search_location);
                        }
                        
                    } else {
                        searchEditText.clearFocus();
                    }
                }
            }
        });
        pinImg = (ImageView) findViewById(R.id.pin_img);
        // Lifts the pin by twice its own height over 500 ms and then drops it back, as a hint that
        // a new search started.
        translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2.0f);
        translateAnimation.setDuration(500);
        backArea = (LinearLayout) findViewById(R.id.back_area);
        backArea.setOnClickListener(this);
        sendBtn = (TextView) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        absoluteLayout = (AbsoluteLayout) findViewById(R.id.red_point_linear);

        ViewTreeObserver vto = absoluteLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Runs only once, on the first pre-draw after layout. It places the pin so its
                // bottom tip sits on the layout centre, which is the camera target. For a 1080x800
                // layout and a 60x90 pin, x = 540 - 30 = 510 and y = 400 - 90 = 310, so the tip
                // lands at y = 400.
                if (hasMeasured == true) {
                    int width = absoluteLayout.getMeasuredWidth();
                    int height = absoluteLayout.getMeasuredHeight();
                    pinImg.setX(width / 2 - pinImg.getMeasuredWidth() / 2);
                    pinImg.setY(height / 2 - pinImg.getMeasuredHeight());
                    hasMeasured = false;
                }
                // Returning true lets every draw go ahead, including the ones after the pin is
                // placed.
                return true;
            }
        });

        absoluteLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // This marks the next camera move as user driven. Returning false still passes the
                // touch on to the map underneath.
                isClickMap = true;
                return false;
            }
        });

        poiListView = (ListView) findViewById(R.id.poiList);
        poiListView.setOnItemClickListener(this);
        adapter = new POIListAdapter(this);
        poiListView.setAdapter(adapter);
        poiListView.setOnScrollListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        if (aMap == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            aMap = supportMapFragment.getMap();
            
            setUpMap();
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setScaleControlsEnabled(false);
            mUiSettings.setZoomControlsEnabled(false);
        }
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    @Override
    public void onClick(View view) {
        int resId = view.getId();
        switch (resId) {
            case R.id.ivClear://清除关键字
                searchEditText.setText(null);
                break;
            case R.id.back_area://返回键
                finish();
                break;
            case R.id.send_btn:
                // In share mode, the list must hold at least one row, and the map screenshot is
                // sent instead of the POI event.
                if (isShareLocation) {//分享位置发送地图截图
                    if (adapter.getCount() == 0) {
                        ToastManager.getInstance(getApplicationContext()).show(R.string.select_location_tip);
                    } else {
                        screenShot();
                    }
                } else {
                    if (selectPoiItem != null) {
                        AndroidEventManager.getInstance()
                                .runEvent(EventCode.SEND_MY_LOCATION, selectPoiItem, appId, type, key);
                        finish();
                    } else {
                        ToastManager.getInstance(getApplicationContext()).show(R.string.error_location);
                    }
                }
                break;
            default:
                break;
        }
    }

    /*********
     * 位置搜索返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        searchEditText.clearFocus();
        // This checks only the result code, which the key search screen sets to 200 with an "item"
        // extra. The request code is not checked.
        if (resultCode == 200) {
            PoiItem item = (PoiItem) data.getParcelableExtra("item");
            // An item without coordinates keeps the previous centre, so the search repeats around
            // the old point.
            if (null != item.getLatLonPoint()) {
                curLp = item.getLatLonPoint();
            }
            // The list is searched before the camera moves. The move's own finish callback
            // searches again only if isClickMap is set.
            doSearchQuery();
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(AMapUtil.convertToLatLng(curLp)));
        }
    }
    
    /***********
     * 获取地图截图并保存在本存中Environment.getExternalStorageDirectory()+"/gocom_map_pic"文件夹中
     */
    public void screenShot() {
		// Overlays are cleared so the capture shows only the base map.
		aMap.clear();
		aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
			@Override
			public void onMapScreenShot(Bitmap bitmap) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				if (bitmap != null) {
					String mapImagedirs = Environment.getExternalStorageDirectory() + GOCOM_MAP_SCREENSHOT;
					File destDir = new File(mapImagedirs);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					// The file is named map_ plus a yyyyMMddHHmmss timestamp, so two captures in
					// the same second write to the same file.
					String mapImageUrl = mapImagedirs + "/map_" + sdf.format(new Date()) + ".png";
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(mapImageUrl);
						boolean b = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						try {
							fos.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						StringBuffer buffer = new StringBuffer();
						if (b)
							buffer.append("截屏成功 ");
						else
							buffer.append("截屏失败 ");
						// The event is pushed and the screen closed only while online; otherwise
						// the saved file stays and the user remains here.
						if (SystemUtils.isNetworkAvailable(POIAroundSearchActivity.this)) {
							AndroidEventManager.getInstance().pushEvent(EventCode.SEND_LOCATION_INFO, mapImageUrl,
									selectPoiItem, aMap.getCameraPosition().zoom, sourceClass);
							POIAroundSearchActivity.this.finish();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ToastManager.getInstance(getApplicationContext()).show("截屏失败");
					}
				}
			}
		});
	}

    /******
     * 设置一些amap的属性
     */
    private void setUpMap() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // 自定义定位蓝点图标
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_bluedot1));
        // 自定义精度范围的圆形边框颜色
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        // 设置圆形的填充颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 180));
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setOnCameraChangeListener(this);
    }

    /****************** 用于定位 回调定位结果 ********/
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (SystemUtils.isNetworkAvailable(this)) {
            if (mListener != null && aMapLocation != null) {
                mListener.onLocationChanged(aMapLocation);
                isLocationSuccess = true;
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                curLp = AMapUtil.convertToLatLonPoint(latLng);
                locationLatlng = curLp;
                // A fix that arrives after a touch comes from the location button. This flag lets
                // the camera finish that follows search again, even though the zoom changed.
                if (isClickMap == true) {// 表示刷新附近位置列表
                    isClickLocationIcon = true;
                }
                searchEditText.setEnabled(true);
                // Location stops after a single fix. mListener becomes null, so later callbacks
                // are ignored until activate runs again.
                deactivate();
                point = aMap.getProjection().toScreenLocation(latLng);
                // Zoom is forced to 17 only on the first fix, so later fixes keep the user's zoom.
                if (isZoomInit == true) {// 首次定位时设置缩放级别
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                    isZoomInit = false;
                }
                getAddress(curLp);
            }
        }
    }

    // 响应地理编码
    public void getAddress(final LatLonPoint latLonPoint) {
        // Resolves the address within 200 m of the point, in the map's own coordinate type. The
        // result arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 逆理编码查询条件：逆理编码查询的地理坐标点、查询范围、坐标类型。
        geocoderSearch.getFromLocationAsyn(query);// 异步查询
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        if (SystemUtils.isNetworkAvailable(this)) {
            curLp = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
            getAddress(curLp);
            // The first camera settle always loads the list. After that, only moves that began
            // with a touch can reload it.
            if (isFirst) {
                isFirst = false;
                doSearchQuery();
                lastZoom = cameraPosition.zoom;
            } else {
                if (isClickMap) {
                    // A zoom change alone does not reload, unless it came from the location
                    // button. A pan at the same zoom bounces the pin and reloads.
                    if (lastZoom != cameraPosition.zoom) {
                        lastZoom = cameraPosition.zoom;
                        if (isClickLocationIcon) {
                            doSearchQuery();
                            isClickLocationIcon = false;
                        }
                    } else {
                        pinImg.startAnimation(translateAnimation);
                        doSearchQuery();
                    }
                }
            }
            // This is cleared after every settle, so programmatic moves that follow do not trigger
            // a search.
            isClickMap = false;
        }
    }

    /**
     * 开始周边地点搜索
     */
    protected void doSearchQuery() {
        isRefresh = true;//刷新列表
        // Resetting the page and clearing the adapter makes the first row of the new first page
        // the selected one in onPoiSearched.
        currentPage = 0;
        adapter.clearList();
        progressBar.setVisibility(View.VISIBLE);
        poiListView.setVisibility(View.GONE);
        aMap.setOnMapClickListener(null);
        query = new PoiSearch.Query("", deepType, "");
        query.setPageSize(PAGE_SIZE);// 设置每页最多返回多少条poi item
        query.setPageNum(currentPage);// 设置查第一页

        if (curLp != null) {
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            // The search covers a 2000 m circle around the current centre. Without a centre, no
            // request is sent.
            poiSearch.setBound(new PoiSearch.SearchBound(curLp, 2000, true));
            // 设置搜索区域为以lp点为圆心，其周围2000米范围
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    /**
     * 查询下一页
     */
    private void nextPageQuery(int pageNum) {
        // This reuses the query and PoiSearch built by the last doSearchQuery, so one must have
        // run with a non-null centre. Because the query object is mutated in place, the equality
        // check in onPoiSearched still accepts the page.
        query.setPageNum(pageNum);// 设置查后一页
        poiSearch.searchPOIAsyn();
    }

    /*****
     * POI搜索结果
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        progressBar.setVisibility(View.GONE);
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Responses for a query replaced by a newer doSearchQuery are dropped.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    poiItems = poiResult.getPois();// 取得当前页的poiitem数据
                    if (poiItems != null && poiItems.size() > 0) {
                        // The page counter advances only on a non-empty page. It then holds the
                        // 0-based number of the next page to fetch: after the first page it is 1.
                        currentPage++;
                        onePagelist = new ArrayList<POIItemWrap>();
                        for (int i = 0; i < poiItems.size(); i++) {
                            if (i == 0) {//首项仅在列表为空时设为选中
                                if (adapter.getCount() == 0) {
                                    onePagelist.add(new POIItemWrap(poiItems.get(i), true));
                                    selectPoiItem = poiItems.get(i);
                                    curIndex = 0;
                                } else {
                                    onePagelist.add(new POIItemWrap(poiItems.get(i), false));
                                }
                            } else {
                                onePagelist.add(new POIItemWrap(poiItems.get(i), false));
                            }
                        }
                        adapter.appendPoiList(onePagelist);
                        poiListView.setVisibility(View.VISIBLE);
                        // Only the first page of a fresh search scrolls the list back to the top.
                        // Appended pages keep the scroll position.
                        if (isRefresh) {//刷新列表需要刷新到顶部
                            poiListView.setSelection(0);
                            isRefresh = false;
                        }
                    } else {
                        // An empty page on an empty list means no results; on a filled list it
                        // means the end was reached.
                        if (adapter.getCount() == 0) {
                            ToastManager.getInstance(getApplicationContext()).show(R.string.no_result);
                        } else if (adapter.getCount() > 0) {
                            ToastManager.getInstance(getApplicationContext()).show(R.string.no_more_result);
                        }
                    }
                }
            } else {
                ToastManager.getInstance(getApplicationContext()).show(R.string.no_result);
            }
        } else if (rCode == 1101) {
            ToastManager.getInstance(getApplicationContext()).show(R.string.error_network);
        } else if (rCode == 1002 || rCode == 1008 || rCode == 1013) {
            ToastManager.getInstance(getApplicationContext()).show(R.string.error_key);
        } else {
            ToastManager.getInstance(getApplicationContext()).show(getString(R.string.error_other) + rCode);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }

    /**
     * 列表item选中回调
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Cleared so the camera move below does not count as a user move and does not reload the
        // list.
        isClickMap = false;
        ((POIItemWrap) adapter.getItem(curIndex)).setFlag(false);
        ((POIItemWrap) adapter.getItem(i)).setFlag(true);
        adapter.notifyDataSetChanged();
        curIndex = i;
        PoiItem poiItem = ((POIItemWrap) adapterView.getAdapter().getItem(i)).getItem();
        // 移动到列表所选点
        LatLng ll = AMapUtil.convertToLatLng(poiItem.getLatLonPoint());
        selectPoiItem = poiItem;
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(ll), 1000, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        // A client is built only when none exists. deactivate destroys it and sets it to null, so
        // each activation after a fix starts a new one.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            // 设置定位回调监听
            mlocationClient.setLocationListener(this);
            // 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 启动定位，首次定位成功后在onLocationChanged中停止
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            // Location is stopped before the client is destroyed, and the reference is dropped so
            // activate can create a new client.
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deactivate();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Idle with the last row visible requests the next page, whose number is held in
            // currentPage.
            if (poiListView.getLastVisiblePosition() == (poiListView.getCount() - 1)) {
                //加载更多功能的代码
                nextPageQuery(currentPage);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * 逆地理编码结果返回
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null) {
                // The city code is what the key search screen receives as "city". Once it is
                // known, the search button is enabled.
                curCity = result.getRegeocodeAddress().getCityCode();
                mSearch.setEnabled(true);
            } else {
                ToastManager.getInstance(getApplicationContext()).show(R.string.no_result);
            }
        } else if (rCode == 1101) {
            ToastManager.getInstance(getApplicationContext()).show(R.string.error_network);
        } else if (rCode == 1002 || rCode == 1008 || rCode == 1013) {
            ToastManager.getInstance(getApplicationContext()).show(R.string.error_key);
        } else {
            ToastManager.getInstance(getApplicationContext()).show(getString(R.string.error_other) + rCode);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }
}
