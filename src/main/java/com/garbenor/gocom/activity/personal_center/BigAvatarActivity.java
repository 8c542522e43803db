/*
 * Shows a user's or group's avatar full-screen in a draggable image view. onCreate first has
 * AvatarHttpPresenter fill the view, with the "mType" extra choosing the single or group path. It
 * then configures the shared ImageLoader with an authenticating downloader and loads the large
 * picture from the server's "/userbigpic/" path. When that picture arrives, the view's image is
 * replaced with a rounded copy; a progress bar and percentage label track the download. A
 * global-layout listener measures the status bar and gives the view the usable screen size.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.glidemodule.AuthImageDownloader;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.BitmapUtil;
import com.garbenor.view.DragImageView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.proxy.DirectSocketFactory;

public class BigAvatarActivity extends Activity{

	private DragImageView dragImageView;
	/**
	 * Display size in pixels, read once in onCreate; window_height still includes the status bar,
	 * which the layout listener subtracts.
	 */
	private int window_width,window_height;// 屏幕宽高
	/**
	 * Zero until the layout listener measures it; zero is the "not yet measured" marker.
	 */
	private int state_height;// 状态栏的高度

	private ViewTreeObserver viewTreeObserver;

	private GoComConnection mConnection;
	
	GoComVCard vcard = null;
	private String mId = null;
	private String mName = null;
	private String mType = null;
	private ProgressBar pBar;
	private TextView mTextPercent;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mId = getIntent().getStringExtra("mId");
		mName = getIntent().getStringExtra("mName");
		mType = getIntent().getStringExtra("mType");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bigavatar);

		Appsee.start("YOUR_APPSEE_API_KEY");


		WindowManager manager = getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();

		pBar = (ProgressBar) this.findViewById(R.id.bigAvatar_progressbars);

		mTextPercent = (TextView) this.findViewById(R.id.txt_bigAvartar_percent);

		dragImageView = (DragImageView) this.findViewById(R.id.detaildepartmember_avatar);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();

		// Any type other than "single", including a missing extra (null), takes the group path.
		if ("single".equals(mType)) {
			avatarHttpPresenter.displayAvatarWithRefreshBigSingle(this, mId,mName, window_width, dragImageView, false);
		} else {
			avatarHttpPresenter.displayAvatarWithRefreshGroup(this, mId, dragImageView, false);
		}
		
		dragImageView.setmActivity(this);
		


		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// Global layout fires many times, and the zero check keeps the measurement
						// to the first pass with a nonzero top. Example: height 1920 with
						// frame.top 72 gives a usable height of 1848.
						if (state_height == 0) {
							// 通过窗口可见区域的顶部取得状态栏高度
							Rect frame = new Rect();
							BigAvatarActivity.this.getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;
							dragImageView.setScreen_H(window_height
									- state_height);
							dragImageView.setScreen_W(window_width);
						}

					}
				});

		// Memory and disk caching are off, so the large picture is fetched each time the screen
		// opens. RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory.
		DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)  
				.cacheOnDisk(false)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		GoComIMConfig config = GCApplication.getGoComIMConfig();

		// The configured host can be remapped through DirectSocketFactory.mapIp. When no mapping
		// exists (null or empty), the configured host is used unchanged.
		String ip = DirectSocketFactory.mapIp.get(config.getIP());

		if (TextUtils.isEmpty(ip)) {
			ip = config.getIP();
		}

		ConnectionConfiguration cc = new ConnectionConfiguration(ip,config.getPort());
		mConnection = new GoComConnection(cc,BigAvatarActivity.this);
		// Built from the app's URL prefix, the user id and a ".head" suffix; a missing id yields
		// "null.head".
		final String url = GCApplication.getUrlPrefix() + "/userbigpic/" + mId+".head";
		// Both loader caches are emptied before init is called with a configuration using
		// AuthImageDownloader and timeouts of 5000 and 3000 ms.
		mImageLoader.clearDiskCache();
		mImageLoader.clearMemoryCache();
		mImageLoader.init(new ImageLoaderConfiguration.Builder(this).imageDownloader(new AuthImageDownloader(this, 5 * 1000, 3 * 1000)).build());
                mImageLoader.displayImage(url, dragImageView, mOptions,
                                new SimpleImageLoadingListener() {

                                        @Override
                                        public void onLoadingComplete(
                        String imageUri, View view, Bitmap loadedImage) {
                                                // The progress views hide on both success and
                                                // failure. On failure, whatever the presenter put
                                                // into the view stays on screen.
                                                pBar.setVisibility(View.GONE);
                                                mTextPercent.setVisibility(View.GONE);
                                                if (loadedImage != null) {
                                                        dragImageView.setImageBitmap(BitmapUtil.toRoundRectBitmap(loadedImage));
                                                }
                                        }

                                        @Override
                                        public void onLoadingFailed(
                        String imageUri, View view, FailReason failReason) {
                                        	pBar.setVisibility(View.GONE);
                        	mTextPercent.setVisibility(View.GONE);
                                        }

                                        },new ImageLoadingProgressListener() {
                                    	
                                    	@Override
                                    	public void onProgressUpdate(String imageUri, View view,
                                    			int current, int total) {
                                    		// The check avoids dividing by zero when the size is
                                    		// unknown. Example: 150000 of 600000 bytes gives
                                    		// 150000*100/600000 = 25, shown as "25%".
                                    		if(total > 0){
                                    			mTextPercent.setText(current * 100 / total + "%");
                                    		}
                                    	}
                                    });
	}
	
	

	/**
	 * Passing "single" as type selects the per-user avatar path; any other value is treated as a
	 * group.
	 */
	public static void launch(Activity mActivity, String id,String name,String type){
		Intent intent = new Intent(mActivity,
				BigAvatarActivity.class);
		intent.putExtra("mId", id);
		intent.putExtra("mName", name);
		intent.putExtra("mType", type);
		mActivity.startActivity(intent);
	}

	@Override
    protected void onResume() {
        super.onResume();
		// Reports the current screen name to the analytics session on every resume.
		Appsee.startScreen(GCApplication.getInstance().getClassName(this));
    }
}
