/*
 * Shows a map of per-province markers and running flower and wish totals polled from the server,
 * and lets the user either send a flower or write a wish, then returns the choice to the calling
 * activity. onCreate limits the zoom, reverse-geocodes the saved coordinates to fill
 * currentProvince, and starts getData once on a thread and then every 5 seconds on mTimer. getData
 * parses the server JSON off the UI thread and hands count and marker updates to the handler. The
 * flower button plays a flight animation whose end returns the result. The wish button opens
 * WriteWishesActivity, and onActivityResult reports the wish and finishes.
 */
package com.garbenor.gocom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.im.XMessage;
import com.garbenor.utils.HttpUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendWishesActivity extends ChatActivity implements View.OnClickListener,
										OnGetGeoCoderResultListener{
	
	/**
	 * Message codes for the handler; the switch matches 2, 6 and 7 as literals, so SENDFLOWERS,
	 * FLOWERMOVE and HIDELOGVIEW must keep those values.
	 */
	public static final int WISHES = 1;
	public static final int SENDFLOWERS = 2;
	public static final int SENDWISHES = 3;
	public static final int CHANGECOUNT = 0;
	public static final int FLOWERSCOUNT = 4;
	public static final int WISHESCOUNT = 5;
	public static final int FLOWERMOVE = 6;
	public static final int HIDELOGVIEW = 7;
	
	/**
	 * Static, so the value set in onClick when a flower is sent outlives this activity instance.
	 */
	public static int CLICKSENDFLO = 0;
	
	
	TextView addOneTv;
	
	TextView flowersCountTv;
	TextView wishesCountTv;
	TextView showCountTv;
	ImageButton sendFlowerImbtn;
	ImageButton sendWishImbtn;
	ImageView flower;
	
	ImageView imLogo;
	GCApplication app;
	
	/**
	 * share ("setting") holds the stored coordinates and the resolved province; myShare
	 * ("myDataShare") holds the member id and name used to tag outgoing messages.
	 */
	SharedPreferences share;
	SharedPreferences myShare;
	String userId;
	String userName;
	String strUserName;
	
	BitmapDescriptor bd;
	String currentProvince;
	Timer mTimer;
	
	Timer mTimerHideLogo;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private Marker mMarkerLoc;
	private InfoWindow mInfoWindow;
	
	
	// location
	LocationClient mLocClient;
	GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用
	
	LinearLayout mapll;
	
    LatLng ptCenter;
    /**
     * Coordinates reported with each flower or wish; the click threads overwrite them with the
     * fallback values when no province was resolved.
     */
    double latitude,longitude;
    
    String urlToSendFlowers;
	
	/**
	 * The counts are written on background threads (getData and the flower thread) and read on the
	 * UI thread by the handler.
	 */
	int flowernum = 0;
	int blessnum = 0;
	int allCount = 0;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myShare = getSharedPreferences("myDataShare", MODE_PRIVATE);
        userId = myShare.getString("mid", "");
        userName = myShare.getString("mname", "");
        
        strUserName = GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser());
        try {
        	setContentView(R.layout.activity_sendwishes);
        }catch(Exception e) {
        	
        }
        
      mMapView = (MapView) findViewById(R.id.bmapsView);
      // mEditView and mListView come from ChatActivity; hiding them leaves only the map and the
      // send buttons visible.
      mEditView.setVisibility(View.GONE);
      mListView.setVisibility(View.GONE);
      
      
      //获取地图
      mBaiduMap = mMapView.getMap();
      mMapView.removeViewAt(2);//去除百度地图的标识

      mBaiduMap.setBuildingsEnabled(true);
      
       //对地图进行缩放
       MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(4.5f);
       // The allowed zoom runs from 4.5 to 10, and the initial zoom below starts at the minimum.
       mBaiduMap.setMaxAndMinZoomLevel(10f, 4.5f);//画面时候放和缩小                 
       mBaiduMap.setMapStatus(msu);
       
       mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			
			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
				
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				
				float max = mBaiduMap.getMaxZoomLevel();
				float min = mBaiduMap.getMinZoomLevel();
				// A gesture that ends at or past a limit is nudged 0.1 back inside it, e.g. a zoom
				// of 10 becomes 9.9 and 4.5 becomes 4.6.
				if(arg0.zoom >= max){	
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(max-0.1f));
				}else if(arg0.zoom <= min){
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(min+0.1f));
				}		
			}
			
			@Override
			public void onMapStatusChange(MapStatus arg0) {
				
			}
		});
	    
	    // 初始化搜索模块，注册事件监听
        mSearch = GeoCoder.newInstance();
        // Only reverse-geocode results are used; onGetGeoCodeResult is empty.
        mSearch.setOnGetGeoCodeResultListener(this);
	    
		
		share = getSharedPreferences("setting", MODE_PRIVATE);
		
		//默认定位到的经纬度（这里取的是北京）
		longitude = Double.parseDouble(share.getString("longitude", "116.364677"));
		
		// Coordinates are stored as strings, so a non-numeric stored value makes parseDouble throw
		// here.
		latitude = Double.parseDouble(share.getString("latitude", "40.049297"));
		
		LatLng ptCenter = new LatLng(latitude, longitude);
		// The lookup is asynchronous; currentProvince stays null until onGetReverseGeoCodeResult
		// runs, which is why every later use checks for null.
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
		
		

	mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);
	
	//地图标识的点击事件
	mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				
	            Button button = new Button(getApplicationContext());  
	            button.setBackgroundResource(R.drawable.popup);//设置气泡样式
	            
	            //引入这个LatLng的目的是将InfoWindow的显示位置上移
	            //为了使之显示在Marker的上面
	            LatLng ll = marker.getPosition();  
	            // Converts the marker to screen pixels and moves it 47 pixels up before converting
	            // back, e.g. a marker at (300, 500) gets its bubble at (300, 453).
	            Point p = mBaiduMap.getProjection().toScreenLocation(ll);
	            p.y -= 47;
	            LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
	            // The title is the province name followed by its count, as built in getData.
	            button.setText(marker.getTitle());
	            button.setTextColor(0xFF0000FF);
	          //为InfoWindow定义点击事件
	            InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					
					@Override
					public void onInfoWindowClick() {
						mBaiduMap.hideInfoWindow();
					}
				};
				//使用InfoWindow展示气泡
	            mInfoWindow = new InfoWindow(button, llInfo, listener);
	            mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true marks the click as handled.
				return true;
			}
		});
	
	// The first fetch runs on its own thread because getData does network I/O, which must stay off
	// the main thread.
	new  Thread() {
		public void run() {
			try {
				getData();
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}.start();
	
	  initWidget();
  	addListener();
	mTimer = new Timer();   
    TimerTask task = new TimerTask() {    
     public void run(){ 
       getData();
     }    
    };  
       
    // The first timed fetch comes 5 seconds after start and repeats every 5 seconds on the timer
    // thread until mTimer is cancelled on back press or destroy.
    mTimer.schedule(task, 5000, 5000);
	}

	/**
	 * Runs off the UI thread. Any exception is printed and swallowed, so a failed poll leaves the
	 * previous counts and markers in place.
	 */
	public void getData() {
		try {
			
			
		String strResult;
		
		strResult = HttpUtils.doGetString(GCApplication.getAsUrlPrefix() + "Bless/restful/bless/findBlessInfo");
		
		Log.e("SendWishes", "THE CONTENT -----------" + strResult);
		
				JSONObject jObject = new JSONObject(strResult);  
				
				
				if(jObject != null) {
					if(jObject.has("blessnum")) {
						// The count must arrive as a JSON string; it is parsed as a float and
						// truncated, e.g. "12.7" gives 12. A numeric JSON value fails the cast and
						// ends this poll in the catch.
						String strBlessnum = (String) jObject.get("blessnum");
						float fBlessnum = Float.parseFloat(strBlessnum);
						blessnum = (int) fBlessnum;
						// The TextView is updated by the handler on the UI thread, not here.
						handler.sendEmptyMessage(WISHESCOUNT);
					}
					
					if(jObject.has("flowernum")) {
						String strFlowernum = (String) jObject.get("flowernum");
						float fFlowernum = Float.parseFloat(strFlowernum);
						flowernum = (int) fFlowernum;
						handler.sendEmptyMessage(FLOWERSCOUNT);
					}
					
					
					if(jObject.has("provinces")) {
						
						String proResult = jObject.getString("provinces");
						
						JSONArray jsonArray = new JSONArray(proResult);

						 for(int i = 0; i<jsonArray.length(); i++)

						   {

						       
						       JSONObject provincesObj = (JSONObject) jsonArray.get(i);
											  // "lot" carries the longitude and becomes the second
											  // LatLng argument below.
											  double loc = provincesObj.getDouble("lot");
											  double lat = provincesObj.getDouble("lat");

										  // lot and lat are read before this check, so an entry
										  // missing either one throws and stops the loop for this
										  // poll.
										  if(provincesObj.has("province")) {
											  String province = provincesObj.getString("province");
											  int num = provincesObj.getInt("num");
											  
											  bd = BitmapDescriptorFactory
											  .fromResource(R.drawable.icon_gcoding);
											  
											  LatLng llA = new LatLng(lat, loc);
											  
											  // Entries whose province text contains "null" get no
											  // marker.
											  if(!province.contains("null")) {
											//构建MarkerOption，用于在地图上添加Marker   
								           final OverlayOptions oo = new MarkerOptions().position(llA).icon(bd).zIndex(9).title(province+num);
								           // The overlay is added through the handler so the map
								           // is only touched on the UI thread.
								           handler.post(new Runnable() {
								        	   public void run() {
								        		   mBaiduMap.addOverlay(oo);
								        	   }
								           });
											  }
											  
										  }
						 	   }
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	
	  @Override
	  protected void onInitMessage(XMessage m) {
		  super.onInitMessage(m);
		  
		  // Tags every outgoing message with fromType 2 and the member id and name read from
		  // myShare in onCreate.
		  m.setFromType(2);
		  m.setGroupId(userId);
		  m.setGroupName(userName);
	  }
		
	 /**
	  * The caller receives RESULT_OK with "whichbtntoclick" set to "clickflobtn" or
	  * "clickwishbtn", plus the user name and province.
	  */
	 public static void launchForResult(Activity activity,int requestCode){
		 Intent intent = new Intent(activity,SendWishesActivity.class);
		 activity.startActivityForResult(intent,requestCode);
	 }
		
    
    public void initWidget() {
    	
    	flowersCountTv = (TextView) findViewById(R.id.tv_count_flower);
    	wishesCountTv = (TextView) findViewById(R.id.tv_count_wishes);
    	
    	sendWishImbtn = (ImageButton) findViewById(R.id.send_wish_imbtn);
    	sendFlowerImbtn = (ImageButton) findViewById(R.id.send_flower_imbtn);
    	
    	flower = (ImageView) findViewById(R.id.flower);
    	
    	imLogo = (ImageView) findViewById(R.id.im_logo);
    	addOneTv = (TextView) findViewById(R.id.addone);
    
    }
    
    /**
     * Must run after initWidget, which looks up the buttons.
     */
    public void addListener() {
    	sendWishImbtn.setOnClickListener(this);
    	sendFlowerImbtn.setOnClickListener(this);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
	}
	
	@Override
    protected void onBackPressedWeb() {
		super.onBackPressedWeb();
    	// Stops the polling so getData no longer runs after the user leaves.
    	if(mTimer != null) {
    		mTimer.cancel();
    	}
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mTimer != null) {
    		mTimer.cancel();
    	}
	}
    
    /**
     * Created during instance construction on the main thread, so its messages and posted
     * runnables run on the UI thread.
     */
    Handler handler = new Handler() {
    	@SuppressLint("NewApi") public void handleMessage(Message msg) {
    		switch(msg.what) {
    		
    		case FLOWERSCOUNT:
    			
    			
    			try{
    				flowersCountTv.setText(flowernum+"");
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
    			
    			break;
    			
    		case WISHESCOUNT:
    			
    			
    			try{
    				wishesCountTv.setText(blessnum+"");
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
    			break;
    			

    		// Value 2 is SENDFLOWERS; it updates the flower count like FLOWERSCOUNT but without
    		// the try block.
    		case 2:
    			flowersCountTv.setText(flowernum+"");
    			break;
    			
    		case 6:
    			
    			flower.setVisibility(View.VISIBLE);
    			
    			
    			AnimationSet set = new AnimationSet(true);  
    			// Scales the flower from 0 to 1.6 times its size around an absolute pivot point of
    			// 1.5 pixels.
    			ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.6f, 0.0f, 1.6f, 1.5f,
                1.5f);   
    	          
                set.addAnimation(scaleAnim);   
                
                
                WindowManager m = getWindowManager();   
                Display d = m.getDefaultDisplay(); 
                
                // Half the display size, negated, e.g. a 1080×1920 display gives (-540, -960), so
                // the flower flies up and to the left.
                int x = -(d.getWidth()/2);
                

                int y = -(d.getHeight()/2);
               
                
                // Starts 200 pixels below the view's pivot and moves to (x, y); the set's 1000 ms
                // duration and shared interpolator also apply to this animation.
                TranslateAnimation tranAnim = new TranslateAnimation(Animation.ABSOLUTE, flower.getPivotX(), Animation.ABSOLUTE, x, Animation.ABSOLUTE, flower.getPivotY()+200, Animation.ABSOLUTE, y);   
                              
                set.addAnimation(tranAnim);   
                
                set.setInterpolator(new AccelerateInterpolator(0.2f));
                
                set.setDuration(1000);
                
            	flower.startAnimation(set);

                
                
             // 动画监听器  
                tranAnim.setAnimationListener(new Animation.AnimationListener() {   
  
                        public void onAnimationStart(Animation animation) {   
                        }   

         

                        public void onAnimationRepeat(Animation animation) {   
                        }   

         

                        // The end of the flower flight is the only way the flower path closes this
                        // activity. It returns "clickflobtn" with the user name and province.
                        public void onAnimationEnd(Animation animation) {  
                        	
                        	mToastManager.show(R.string.send_flo); 
        					
        					flower.setVisibility(View.GONE);
                        	
                        	Intent intent = new Intent();
                			intent.putExtra("strUserName", strUserName);
                			
                			// currentProvince is still null if reverse geocoding has not returned
                			// or failed, so the fallback province name is sent instead.
                			if(currentProvince == null) {
                				intent.putExtra("currentprovince", "北京市");
                			}else   {
                				intent.putExtra("currentprovince", currentProvince);
                			}
                			
                			intent.putExtra("whichbtntoclick", "clickflobtn");
                			setResult(RESULT_OK, intent);
                			finish();
                        			
                        }   
                });   
        					
        					
                   			
    			break;
    			
    		case 7:
    			
    			imLogo.setVisibility(View.GONE);
    			break;
    		}
    		
    	}
    };

      @Override
     protected void onPause() {
    	  super.onPause();
    	  mMapView.onPause();
     }

      @Override
     protected void onResume() {
    	  super.onResume();
    	  mMapView.onResume();
     }

      @Override
    protected void onDestroy() {
         super.onDestroy();
    	  // Cancels polling and releases the geocoder before the map view is destroyed.
    	  if(mTimer != null) {
    		  mTimer.cancel();
    	  }
    	  if(mSearch != null) {
    		  mSearch.destroy();
    	  }
    	  mMapView.onDestroy();
     }
      
  /**
   * A null or failed result leaves currentProvince unchanged. An empty province falls back to the
   * default name without being saved. Otherwise the province is stored under "currentProvince" in
   * "setting".
   */
  public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	  
	  if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
          return;
      }
	
	currentProvince=result.getAddressDetail().province;
	
	if(currentProvince == null || currentProvince.equals("")) {
		currentProvince = "北京市";
	}
	else {
		SharedPreferences.Editor editor = share.edit();
		editor.putString("currentProvince", currentProvince);
		editor.commit();
	}
	
	
	  }

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}
	
	
	
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
    	if (id == R.id.send_wish_imbtn) {
    		
    		
    		new Thread() {
    			public void run() {
    				try {
    					
    					// Applies the same fallback province and coordinates as the flower path,
    					// so the later wish report has a location.
    					if(currentProvince == null) {
    						currentProvince = "北京市";
    						longitude = 116.364677;
    						latitude = 40.049297;
    					}
    					
    					// The wish itself (type=2) is reported in onActivityResult once the editor returns one.
    					
    				}catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}.start();
    		
    		Intent in = new Intent(this, WriteWishesActivity.class);
    		in.putExtra("presentname", strUserName);
    		
    		// Request code 1 is the one onActivityResult checks before reporting the wish.
    		startActivityForResult(in, 1);
    	} else if (id == R.id.send_flower_imbtn) {
    		
    		// Both buttons stay disabled until the activity finishes, so only one flower or wish
    		// can be sent per visit.
    		sendFlowerImbtn.setEnabled(false);
    		sendWishImbtn.setEnabled(false);
    		
    		handler.sendEmptyMessage(FLOWERMOVE);

    		
    		CLICKSENDFLO = 1;
    			
    		Log.e("SendWishes", "GCApplication.getAsUrlPrefix()---------"+GCApplication.getAsUrlPrefix());
    		
    		new Thread() {

    			public void run() {
    				try {
    					if(currentProvince == null) {
    						currentProvince = "北京市";
    						longitude = 116.364677;
    						latitude = 40.049297;
    					}
    					
    					// type=1 reports a flower for the current province and coordinates; the
    					// province text goes into the query unencoded.
    					String urlToSendFlowers = GCApplication.getAsUrlPrefix() + "Bless/restful/bless/editBlessInfo?province="+currentProvince+"&type=1"
    										+"&lot="+longitude+"&lat="+latitude;
    					HttpUtils.doGetString(new String(urlToSendFlowers.getBytes("UTF-8")));
    					
    					
    					// Increases the count on this side only; the next poll replaces it with
    					// the server value.
    					flowernum++;
    					
    				}catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
    		}.start();
    		
    		// The "+1" label plays for 2000 ms and is hidden by the delayed runnable after the
    		// same 2000 ms.
    		Animation animation = AnimationUtils.loadAnimation(this,R.anim.applaud_animation);

            addOneTv.setVisibility(View.VISIBLE);
            
            animation.setDuration(2000);
            
            addOneTv.startAnimation(animation);
            
            new Handler().postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				addOneTv.setVisibility(View.GONE);
    			}
    		},2000);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// When WriteWishesActivity has set its static BACK flag to 1, the flag is reset and
		// nothing is reported or returned.
		if(WriteWishesActivity.BACK == 1) {
			WriteWishesActivity.BACK = 0;
		}else {
			
			if (requestCode == 1) {
				
				// type=2 reports a wish with the same province and coordinates as a flower report.
				final String urlToSendFlowers = GCApplication.getAsUrlPrefix() + "Bless/restful/bless/editBlessInfo?province="+currentProvince+"&type=2"
						+"&lot="+longitude+"&lat="+latitude;
				new Thread() {
					public void run() {
						try {
							HttpUtils.doGetString(new String(urlToSendFlowers.getBytes("UTF-8")));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				// The intent returned by WriteWishesActivity is reused as this activity's result,
				// with the wish text, user name, button marker and province added.
				Bundle bundle = intent.getExtras();
				String wishesToSend = bundle.getString("wishcontent");
				intent.putExtra("wishcontent", wishesToSend);
				intent.putExtra("strUserName", strUserName);
				intent.putExtra("whichbtntoclick", "clickwishbtn");
				if(currentProvince == null) {
    				intent.putExtra("currentprovince", "北京市");
    			}else   {
    				intent.putExtra("currentprovince", currentProvince);
    			}
				setResult(RESULT_OK, intent);
				finish();
				mToastManager.show(R.string.send_wish); 
			}
		}
		
	}
}
