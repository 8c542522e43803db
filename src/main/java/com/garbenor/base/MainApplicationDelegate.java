/*
 * Main delegate that starts the app's engines and offers static helpers for avatars. Engine launch
 * goes through ApplicationPresenter in a fixed order: config, image engine, ButterKnife, then
 * OkHttp. BaseApplicationRevision constructs this delegate and then calls onCreate, so that launch
 * runs twice at startup. The display helpers share the static mImageLoader, which must be set
 * before any of them is called. Each helper crops the loaded bitmap to a square anchored at the
 * top-left before showing it.
 */
package com.garbenor.base;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.gocom.presenter.interfaces.ApplicationPresenterInterface;
import com.garbenor.utils.BitmapUtil;

public class MainApplicationDelegate extends DefaultApplicationDelegate {

    // ================================================================================================================
    //
    // PUBLIC FIELD
    //
    // ================================================================================================================
    public static ImageLoader mImageLoader ;
    public static PauseOnScrollListener listenerOfImageLoaderR ;


    // ================================================================================================================
    //
    // PRIVATE FIELD
    //
    // ================================================================================================================
    private ImageLoaderConfiguration.Builder builder ;


    // ================================================================================================================
    //
    // CONSTRUCTOR
    //
    // ================================================================================================================

    public MainApplicationDelegate(Application application) {
        super(application);
        mApplication = application;
        // The engines start already during reflective construction, before onCreate is called.
        lauchEngine(application);
    }

    // ================================================================================================================
    //
    // ON-OVERRIDE
    //
    // ================================================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the second launch of the same engine sequence, on a new presenter.
        lauchEngine(mApplication);
    }

    // ================================================================================================================
    //
    // METHODS
    //
    // ================================================================================================================

    /*启动引擎*/
    private void lauchEngine(Application application) {
        // A new presenter is created on each call. The four launch steps run in this order, so
        // configuration is loaded before the image and HTTP engines start.
        ApplicationPresenterInterface appPresenter = new ApplicationPresenter(application);
        appPresenter.lauchConfig();
        appPresenter.lauchImageEngine();
        appPresenter.lauchButterKnife();
        appPresenter.lauchOkHttpEngine();
    }

    public static String avatarUrl(String id, String type) {
        String u = GoComConnection.httpAndPort;      //获取http下载地址
        if (u == null) {
            return null;
        }

        String url = null;
        if (type == null) {
            url = "http://" + u + "/userpic/" + id + ".head";
        } else if (type.equals("biz")) {
            url = "http://" + u + "/biz/" + id + ".png";
        } else if (type.equals("channel"))
            url = "http://" + u + "/biz/" + id + ".png";
        return url;
    }

    /** 加载图片  显示默认图片*/
    public static void displayImage(String url, ImageView view) {
        // No DisplayImageOptions are passed, so the loader's default options apply, with no
        // placeholder images.
        mImageLoader.displayImage(url, view, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // With a null bitmap the view is left as the loader set it.
                if (loadedImage != null) {
                    // The bitmap is cropped to a square from the top-left. A 100x150 image (width
                    // x height) keeps its top 100x100, dropping the bottom 50 rows. A 200x120
                    // image keeps its left 120x120. A square image is shown as is.
                    if (loadedImage.getHeight() > loadedImage.getWidth()) {
                        loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getWidth(), null, false);
                    } else if (loadedImage.getHeight() < loadedImage.getWidth()) {
                        loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getHeight(), loadedImage.getHeight(), null, false);
                    }
                    // The cast holds because the listener receives the same ImageView that was
                    // passed to displayImage.
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(loadedImage);
                }
            }
        });
    }

    /** 加载用户视频显示默认图片*/
    public static void displayAvatarVideo(String url, ImageView view) {

        // The avatar drawable is shown for an empty URI and for a failed load. Images are cached
        // in memory only, never on disk. RGB_565 uses 2 bytes per pixel instead of 4, at the cost
        // of alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.avatar_user)
                .showImageOnFail(R.drawable.avatar_user)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        mImageLoader.displayImage(url, view, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the fallback image set by the options in place.
                if (loadedImage == null) return;
                if (loadedImage.getHeight() > loadedImage.getWidth()) {
                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getWidth(), null, false);
                } else if (loadedImage.getHeight() < loadedImage.getWidth()) {
                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getHeight(), loadedImage.getHeight(), null, false);
                }
                ImageView imageView = (ImageView) view;
                imageView.setImageBitmap(loadedImage);
            }
        });
    }

    /** 加载用户视频显示圆形图片*/
    public static void displayAvatarVideoRound(final Context context, String url, ImageView view) {

        // Unlike displayAvatarVideo, this also shows the avatar drawable while loading, so the
        // view is never empty during the request.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_user)
                .showImageForEmptyUri(R.drawable.avatar_user)
                .showImageOnFail(R.drawable.avatar_user)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        mImageLoader.displayImage(url, view, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null) return;
                if (loadedImage.getHeight() > loadedImage.getWidth()) {
                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getWidth(), null, false);
                } else if (loadedImage.getHeight() < loadedImage.getWidth()) {
                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getHeight(), loadedImage.getHeight(), null, false);
                }
                ImageView imageView = (ImageView) view;
                // The square crop happens before toRoundBitmap, so the rounding always works on
                // equal sides.
                imageView.setImageBitmap(BitmapUtil.toRoundBitmap(loadedImage));
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure, the bundled avatar is decoded from resources through the given
                // context and rounded like a loaded image, so success and failure look alike.
                super.onLoadingFailed(imageUri, view, failReason);
                ImageView imageView = (ImageView) view;
                Bitmap faceImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_user);
                imageView.setImageBitmap(BitmapUtil.toRoundBitmap(faceImage));
            }
        });
    }

    public static void imageLoaderConfigRound(Context context) {
        // Logging of the image-loader library is switched off.
        L.writeLogs(false);

        DisplayImageOptions options;
        // Unlike the video helpers, these options cache to disk as well. resetViewBeforeLoading
        // clears the view before each load, and RoundedBitmapDisplayer(20) rounds corners with a
        // 20-pixel radius instead of making a full circle.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_user)
                .showImageForEmptyUri(R.drawable.avatar_user)
                .showImageOnFail(R.drawable.avatar_user)
                .cacheInMemory(true)   // 图片下载后是否缓存到内存
                .cacheOnDisk(true)    // 图片下载后是否缓存到sd卡
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .displayer(new RoundedBitmapDisplayer(20))// 圆角20px
                .build();
    }

}
