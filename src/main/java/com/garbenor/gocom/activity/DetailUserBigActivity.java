/*
 * Shows a user's avatar full screen. The cached small avatar appears at once, then Universal Image
 * Loader downloads a large version from a URL built from the "user" extra, with a percentage shown
 * while it loads. The image view is a DragImageView, which is given the usable screen size once a
 * layout pass reveals the status bar height. A GoComConnection is also built from the configured
 * server address, mapped to an ip when a mapping exists.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.view.DragImageView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.proxy.DirectSocketFactory;

public class DetailUserBigActivity extends Activity {
	
	private static final String TAG = "DetailUserBigActivity";
	
	GoComVCard    			vcard 		= null;
	private ImageView 		avatarImageView = null;
	private String mId=null;
	
	/**
	 * Shared loader singleton; every onCreate initialises it again and clears its caches.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private ProgressBar pBar;
	private TextView mTextPercent;
	private GoComConnection mConnection;
	private DragImageView dragImageView; 
	private ViewTreeObserver viewTreeObserver;
	/**
	 * Display size read in onCreate; minus the status bar height, it bounds the drag area.
	 */
	private int window_width,window_height;// 屏幕宽度和高度  
	private int state_height;// 状态栏的高度  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getStringExtra("mId");	
		Log.i(TAG, "mId="+mId);
		// Must precede setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detailuserbig);
		pBar = (ProgressBar) findViewById(R.id.bigAvatar_progressbars);
		mTextPercent = (TextView) findViewById(R.id.txt_bigAvartar_percent);
		
		avatarImageView = (ImageView)findViewById(R.id.detaildepartmember_avatar);
		avatarImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(mId, true));
		
		  
		  
		WindowManager manager = getWindowManager();  
		window_width = manager.getDefaultDisplay().getWidth();// 获取屏幕宽度  
		window_height = manager.getDefaultDisplay().getHeight();// 获取屏幕高度  
		// Found by the same id as avatarImageView, so both fields refer to one view.
		this.dragImageView = (DragImageView) findViewById(R.id.detaildepartmember_avatar);  
		dragImageView.setImageBitmap(GCUserBaseInfoProvider.getInstance().loadAvatar(mId, true));
		dragImageView.setmActivity(this);  
		  
		// 获取状态栏的高度  
		viewTreeObserver = dragImageView.getViewTreeObserver();  
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		  
			@Override  
			public void onGlobalLayout() {  
				// frame.top gives the status bar height once the window is laid out, and the zero
				// check stops the work after a non-zero value is found. Example: a 1920-pixel
				// display with a 72-pixel bar gives a usable height of 1848.
				if (state_height == 0) {  
				                                    // 获取状况栏高度  
					Rect frame = new Rect();  
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
					state_height = frame.top;  
					dragImageView.setScreen_H(window_height - state_height);  
					dragImageView.setScreen_W(window_width);  
				}  
			}  
		}); 
		
		// The large image is cached in memory and on disk, decoded as RGB_565 at two bytes per
		// pixel, and not rotated by EXIF data.
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// map the configured server address to an ip when a mapping exists
		boolean bUseIp = true;
		GoComIMConfig config = GCApplication.getGoComIMConfig();
		// Looks up a mapped ip for the configured host; with no entry or an empty one, the
		// configured address itself is used.
		String ip = DirectSocketFactory.mapIp.get(config.getIP());
		if(!bUseIp){
			ip = null;
		}
		if(TextUtils.isEmpty(ip)){
		}
		if(TextUtils.isEmpty(ip)){
			ip = config.getIP();
		}
		ConnectionConfiguration cc = new ConnectionConfiguration(ip, config.getPort());
		mConnection = new GoComConnection(cc, this);
		
		String user = getIntent().getStringExtra("user");
		// Example: prefix P and user "u1" give P/userbigpic/u1.head.
		String url = GCApplication.getUrlPrefix() + "/userbigpic/" + user + ".head";
		
		// Connect timeout 5000 ms and read timeout 3000 ms; clearing both caches right afterwards
		// means each visit downloads the large image again.
		mImageLoader.init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new BaseImageDownloader(this, 5000, 3000))
				.build());
		mImageLoader.clearDiskCache();
		mImageLoader.clearMemoryCache();
		mImageLoader.displayImage(url, avatarImageView, mOptions, new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				pBar.setVisibility(View.GONE);
				mTextPercent.setVisibility(View.GONE);
				avatarImageView.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// On failure the small avatar stays in place, and the progress widgets are hidden
				// in both outcomes.
				Toast.makeText(DetailUserBigActivity.this, "\u83b7\u53d6\u5934\u50cf\u5927\u56fe\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
				pBar.setVisibility(View.GONE);
				mTextPercent.setVisibility(View.GONE);
			}
		}, new ImageLoadingProgressListener() {
			
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				// Integer percentage; a total of zero or less means the size is unknown, and the
				// text is left unchanged. Example: 300 of 1200 bytes shows 25%.
				if(total > 0){
					mTextPercent.setText((current * 100 / total) + "%");
				}
			}
		});
	}
}
