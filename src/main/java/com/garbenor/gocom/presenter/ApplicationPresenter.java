/*
 * Sets global startup flags and configures Universal Image Loader, and offers static helpers that
 * load images into ImageViews through Glide. The launch methods use the stored context:
 * lauchConfig writes the crash-handler and log flags on the application classes, and
 * lauchImageEngine builds the ImageLoader configuration and stores the loader in the static
 * mImageLoader. Each display helper builds one Glide request with its own placeholder and error
 * drawables. Chat variants use custom targets that resize the ImageView through the algorithmFor
 * helpers, which share the size limits held in static fields. GIF variants resize the view, then
 * issue a second request from the decoded GIF bytes, and fall back to a bitmap loader when the GIF
 * request fails.
 */
package com.garbenor.gocom.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.glidemodule.AuthImageDownloader;
import com.garbenor.gocom.presenter.interfaces.ApplicationPresenterInterface;
import com.garbenor.utils.BitmapUtil;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Keeps a context only for the launch methods; every display and cache helper is static and takes
 * its own context or view.
 */
public class ApplicationPresenter implements ApplicationPresenterInterface {
    private Context mContext;

    /**
     * Replaced by a fresh builder on each imageLoaderConfig call and kept afterwards only as this
     * field.
     */
    private ImageLoaderConfiguration.Builder builder;

    /**
     * Stays null until imageLoaderConfig has run, so code reading it must come after
     * lauchImageEngine.
     */
    public static ImageLoader mImageLoader;

    /**
     * These limits are computed once, when the class is initialised, from
     * XApplication.getApplication(), so that instance must already exist the first time this class
     * is touched. mLimitedLong is the long-side length that algorithmForImages gives to chat
     * images.
     */
    public static int mLimitedLong = CommonUtils.dip2px(XApplication
            .getApplication(), 160);
    /**
     * Lower bound for the short side in every algorithmFor helper, so very wide or very tall
     * images never collapse to a thin strip.
     */
    public static int mLimitedShort = CommonUtils.dip2px(XApplication
            .getApplication(), 41);
    /**表情*/
    public static int mLimitedEmotionLong = CommonUtils.dip2px(XApplication
            .getApplication(), 115);
    /** 弹出表情直径*/
    public static int mLimitedPopupLong = CommonUtils.dip2px(XApplication
            .getApplication(), 150);

    public ApplicationPresenter(Context context) {
        this.mContext = context;
    }

    @Override
    public void lauchConfig() {
        // Toggle defaults come from integer resources, which can differ between build variants.
        Resources res = this.mContext.getResources();

        int fabricToggle = res.getInteger(R.integer.fabrics);
        // The string literal is compared with itself, so this condition always holds and
        // fabricToggle is set to 1 whatever the resource held; mFabricAndCrashHandlerToggle
        // therefore ends up true.
        if ("releaseStatus" != null
                && "releaseStatus".equals("releaseStatus")) {
            fabricToggle = 1;
        }
        // Only the value 1 turns the flag on; any other integer turns it off.
        if (fabricToggle == 1) {
            GCApplication.mFabricAndCrashHandlerToggle = true;
        } else {
        	GCApplication.mFabricAndCrashHandlerToggle = false;
        }
        res.getInteger(R.integer.leakcanary);
        //配置正式环境与测试环境的默认值
        int logToggle = res.getInteger(R.integer.logToggle);

        // Same literal self-comparison as above, so logToggle is always forced to 0 and
        // XApplication.mLogToggle ends up false regardless of the resource.
        if ("releaseStatus" != null
                && "releaseStatus".equals("releaseStatus")){
            logToggle = 0;
        }
        if (logToggle == 1) {
            XApplication.mLogToggle = true;
        } else {
            XApplication.mLogToggle = false;
        }
    }

    @Override
    public void lauchImageEngine() {
        // Passes the constructor's context, so the loader is configured with whatever context the
        // presenter was created with.
        this.imageLoaderConfig(this.mContext);
    }

    @Override
    public void lauchButterKnife() {

    }

    @Override
    public void lauchOkHttpEngine() {

    }

    /**图片加载工具的配置*/
    public void imageLoaderConfig(Context context) {
        // Turns off Universal Image Loader's internal logging before the loader is configured.
        L.writeLogs(false);
        // Defaults applied to every ImageLoader display call: the same drawable for empty URIs and
        // failures, caching in memory and on disk, EXIF rotation honoured, and RGB_565 decoding,
        // which uses 2 bytes per pixel instead of the 4 that ARGB_8888 needs.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        builder = new ImageLoaderConfiguration.Builder(context);
        // 内存缓存宽(px)高（px）
        builder.memoryCacheExtraOptions(480, 800);
        // 硬盘缓存（px）宽（px）高（px）
        builder.diskCacheExtraOptions(480, 800, null);
        // 线程池内加载数量
        builder.threadPoolSize(3);
        // 线程优先级
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        // LIFO makes the most recently queued image load first, which favours views that have just
        // scrolled into sight.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        // An LRU cache capped at 2 * 1024 * 1024 = 2,097,152 bytes.
        builder.memoryCache(new LruMemoryCache(2 * 1024 * 1024));
        builder.memoryCacheSize(2 * 1024 * 1024);
        builder.memoryCacheSizePercentage(5);
        // Disk cache directory resolved from the stored context rather than the parameter;
        // UnlimitedDiscCache places no eviction limit of its own on that directory.
        File cacheDir = StorageUtils.getCacheDirectory(this.mContext);
        builder.diskCache(new UnlimitedDiscCache(cacheDir));
        builder.diskCacheSize(80 * 1024 * 1024);
        builder.diskCacheFileCount(100);
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.imageDownloader(new BaseImageDownloader(context));
        builder.writeDebugLogs();
        // Calling imageDownloader again replaces the BaseImageDownloader set above, because the
        // builder keeps only the last value; AuthImageDownloader is the one the built
        // configuration uses.
        builder.imageDownloader(new AuthImageDownloader(context));
        builder.defaultDisplayImageOptions(options);
        // ImageLoader is a process-wide singleton; a later init with a new configuration is not
        // applied once it has been initialised.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(builder.build());
    }

    /**显示通用图片
     */
    public static void displayCommonImage(Context context, String url,
                                          final ImageView image) {
        // asBitmap decodes even GIF data as a still bitmap, and DiskCacheStrategy.SOURCE stores
        // the original downloaded bytes, so differently sized requests for the same URL reuse one
        // cache entry.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(image);
    }

  
    /**
     * fitCenter scales the bitmap to fit inside the view's bounds while keeping its aspect ratio.
     */
    public static void displayCommonEmotionImage(Context context, String url,final ImageView image) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(image);
    }

    /**显示表情图片*/
    public static void displayEmotionImage(Context context, String url,final ImageView image) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.defult_emotion)
                .error(R.drawable.defult_emotion)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(image);
    }
    /**显示表情面板图片*/
    public static void displayEmotionBoardImage(Context context, String url,final ImageView image) {
        // Uses the application context instead of the parameter, so the request is tied to the
        // application's lifetime and is not paused or cleared with an activity.
        Glide.with(GCApplication.getApplication())
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.defult_board)
                .error(R.drawable.defult_board)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(image);

    }

    /**显示普通的GIF图片*/
    public static void displayCommonGifImage(Context context, String url,
                                             final ImageView image) {
        // asGif accepts only data that decodes as a GIF; anything else ends in the error drawable.
        Glide.with(context)
                .load(url)
                .asGif()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(image);
    }

    public static void displayVideoImage(Context context, String url, String reciver, String name, final ImageView image) {

        // One generated bitmap serves as both placeholder and error image; it is built on every
        // call, on the calling thread.
        Drawable drawable = new BitmapDrawable(BitmapUtil.defaultAvatar(reciver, name, 100));
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(drawable)
                .error(drawable)
                .into(image);

    }

    /**显示头像图片*/
    public static void displayInfoImage(Context context, String url,
                                        final ImageView image, String id) {
        // A null or empty URL loads the placeholder resource itself, so the view never starts a
        // request for a blank model.
        if (TextUtils.isEmpty(url)) {
            Glide.with(context)
                    .load(R.drawable.ic_picture_loading)
                    .asBitmap()
                    .into(image);
        } else {
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .placeholder(R.drawable.ic_picture_loading)
                    .error(R.drawable.ic_picture_loading)
                    .into(image);
        }
    }

    /**显示群组图片*/
    public static void displayGroupInfoImage(Context context, String url,final ImageView image) {
        if (TextUtils.isEmpty(url)) {
            Glide.with(context)
                    .load(R.drawable.ic_picture_loading)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(image);
        } else {
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .placeholder(R.drawable.ic_picture_loading)
                    .error(R.drawable.ic_picture_loading)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(image);
        }
    }



    /**单聊天显示正常图片*/
    public static void displayChatImage(Context context, String url,final ImageView image) {
		// No disk strategy is set here, so Glide's default applies, unlike the overload below that
		// caches the source.
		Glide.with(context)
				.load(url)
				.asBitmap()
				.placeholder(R.drawable.ic_picture_loading)
				.error(R.drawable.ic_picture_loading)
				.into(new BitmapImageViewTarget(image) {
					@Override
					protected void setResource(Bitmap resource) {
						// The superclass draws the bitmap first; the view is resized afterwards
						// and the same bitmap is set again.
						super.setResource(resource);
						// Guards the resize, which divides by the bitmap's dimensions.
						if (resource != null) {
							algorithmForImages(image, resource);
							image.setImageBitmap(resource);
						}
					}
				});
	}


    /**单聊天显示正常图片*/
    public static void displayChatImage(Context context, String url,
                                        final ImageView image, final View loadingView) {
        // Same load as the three-argument overload, plus a loading indicator hidden once the image
        // arrives or the load fails; the GIF loaders fall back to this method.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap mResource) {
                        super.setResource(mResource);
                        if(mResource != null){
                            algorithmForImages(image, mResource);
                            image.setImageBitmap(mResource);
                            // The indicator is optional; a null view skips the hide.
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // The superclass puts the error drawable in the view; the indicator is
                        // hidden here as well, so a failed load does not leave it visible.
                        super.onLoadFailed(e, errorDrawable);
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                });
    }
   /**聊天接收显示表情*/
    public static void displayEmotionChatImage(final Context context, final String url, final ImageView image, final View loadingView) {
        // A bitmap load for received emotions; it is resized with algorithmForGIF, so the long
        // side uses mLimitedEmotionLong instead of the chat-image limit.
        Glide.with(context).load(url).asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource != null) {
                            algorithmForGIF(image, resource);
                            image.setImageBitmap(resource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }

                        }
                    }

                });

    }
    /**单聊天显示正常图片
     *用于聊天列表显示位置图片*/
    public static void displayChatLocationInfoImage(Context context, File url,
                                                    final ImageView image) {
        // Loads from a local File with no resizing; the bitmap is set once by the superclass and
        // once more in the callback.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource != null) {
                            image.setImageBitmap(resource);
                        }
                    }
                });
    }

    /**
     * Loads the URL as a GIF without resizing the view; a failure falls back to the bitmap chat
     * loader with the same indicator.
     */
    public static void displayRightScaleImageGif(final Context context, final String url, final ImageView viewResource, final View loadingView) {
        Glide.with(context)
                .load(url)
                .asGif()
                .error(R.drawable.ic_picture_loadfailed)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new ViewTarget(viewResource) {
                    // This ViewTarget subclass draws nothing itself, so the image appears only
                    // through the second request below.
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        if(resource != null){

                            // Feeds the GIF's raw bytes into a new GIF request on the same view,
                            // which replaces this target on that view.
                            Glide.with(context)
                                    .load(((GifDrawable) resource).getData())
                                    .asGif()
                                    .error(R.drawable.ic_picture_loading)
                                    .into(viewResource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // The GIF request failed, so the same URL is retried as a bitmap, which
                        // also resizes the view and hides the indicator.
                        displayChatImage(context,url,viewResource,loadingView);
                    }
                });
    }
    /**
     * Loads a chat GIF, resizes the view with the chat-image limits, then redisplays it from the
     * decoded bytes with fitCenter.
     */
    public static void displayChatImageGif(final Context context, final String url, final ImageView viewResource, final View loadingView) {
        Glide.with(context)
                .load(url)
                .asGif()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loadfailed)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new ViewTarget(viewResource) {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        if (resource != null) {
                            // The cast holds because asGif delivers GifDrawable resources.
                            GifDrawable glideBitmap =(GifDrawable) resource;
                            // The Drawable overload sizes the view from the GIF's intrinsic width
                            // and height.
                            algorithmForImages(viewResource,glideBitmap);
                            Glide.with(context)
                                    .load(((GifDrawable)resource).getData())
                                    .asGif()
                                    .fitCenter()
                                    .placeholder(R.drawable.ic_picture_loading)
                                    .error(R.drawable.ic_picture_loading)
                                    .into(viewResource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // A failed GIF load is retried as a bitmap through displayChatImage.
                        displayChatImage(context, url, viewResource, loadingView);
                    }

                });
    }


    /**
     * Same flow as displayChatImageGif, but sized with algorithmForGIF, so the long side is
     * mLimitedEmotionLong, and with no placeholder.
     */
    public static void displayEmotionImageGif(final Context context, final String url, final ImageView viewResource, final View loadingView) {


        Glide.with(context)
                .load(url)
                .asGif()
                .fitCenter()
                .error(R.drawable.ic_picture_loadfailed)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new ViewTarget(viewResource) {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        if (resource != null) {
                            GifDrawable glideBitmap = (GifDrawable)resource;
                            // Emotion sizing: the long side is set to mLimitedEmotionLong and the
                            // short side is kept at least mLimitedShort.
                            algorithmForGIF(viewResource, glideBitmap);
                            Glide.with(context)
                                    .load(((GifDrawable)resource).getData())
                                    .asGif()
                                    .fitCenter()
                                    .error(R.drawable.ic_picture_loading)
                                    .into(viewResource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }


                        }
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        displayChatImage(context,url,viewResource,loadingView);

                    }
                });
    }

    /**
     * Same as displayEmotionImageGif except that the view is sized with the chat-image limits from
     * algorithmForImages.
     */
    public static void displayNormalImageGif(final Context context, final String url, final ImageView viewResource, final View loadingView) {

        Glide.with(context)
                .load(url)
                .asGif()
                .fitCenter()
                .error(R.drawable.ic_picture_loadfailed)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new ViewTarget(viewResource) {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {

                        if (resource != null) {
                            GifDrawable glideBitmap = (GifDrawable)resource;
                            algorithmForImages(viewResource, glideBitmap);
                            Glide.with(context)
                                    .load(((GifDrawable)resource).getData())
                                    .asGif()
                                    .fitCenter()
                                    .error(R.drawable.ic_picture_loading)
                                    .into(viewResource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // Falls back to the bitmap loader, which resizes the view and hides the
                        // indicator on success or failure.
                        displayChatImage(context,url,viewResource,loadingView);

                    }
                });
    }

    /**单聊天显示正常图片
     *用于聊天列表显示位置图片*/
    public static void displayChatLocationInfoImage(Context context, String url,
                                                    final ImageView image) {
        // The String overload of the location loader adds DiskCacheStrategy.SOURCE; the view keeps
        // its layout size.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource != null) {

                            image.setImageBitmap(resource);
                        }
                    }
                });
    }
    /**
     * Same request as the String location loader: source caching, a loading placeholder and no
     * view resizing.
     */
    public static void displayEnhanceInfoImage(Context context, String url,
                                               final ImageView image) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource != null) {

                            image.setImageBitmap(resource);
                        }
                    }
                });

    }
    /**
     * Local-file GIF loader; its failure path falls back to displayChatLocalImage with the same
     * file, not to the URL-based loader.
     */
    public static void displayChatLocalImageGif(final Context context, final File url, final ImageView viewResource, final View loadingView) {
        Glide.with(context)
                .load(url)
                .asGif()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .into(new ViewTarget(viewResource) {
                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        if (resource != null) {
                            GifDrawable glideBitmap = (GifDrawable)resource;
                            algorithmForImages(viewResource, glideBitmap);
                            // The second request has no error drawable, so a failure here leaves
                            // the view as the first request left it.
                            Glide.with(context)
                                    .load(((GifDrawable)resource).getData())
                                    .asGif()
                                    .fitCenter()
                                    .into(viewResource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        displayChatLocalImage(context, url, viewResource, loadingView);

                    }
                });
    }

    /**
     * Bitmap loader for a local file that resizes the view with chat-image limits; the indicator
     * is hidden only on success, since no failure callback is overridden.
     */
    public static void displayChatLocalImage(Context context, File url,
                                             final ImageView image, final View loadingView) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        super.setResource(resource);
                        if (resource != null) {
                            algorithmForImages(image, resource);
                            image.setImageBitmap(resource);
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }

                        }
                    }
                });
    }

    /**
     * Clamps the width into a range given by SystemUtils.dipToPixel for 80 and 40, keeping the
     * aspect ratio; a null bitmap, or a width already inside the range, is returned unchanged.
     */
    public static Bitmap scaleImage(Bitmap bt) {
        int nMaxWidth = SystemUtils.dipToPixel(XApplication.getApplication(),
                80);
        int nMinWidth = SystemUtils.dipToPixel(XApplication.getApplication(),
                40);
        if (bt != null) {
            if (bt.getWidth() > nMaxWidth) {
                // Multiplying before dividing keeps integer precision: a 400x300 bitmap with
                // nMaxWidth 160 gives 300 * 160 / 400 = 120, so the result is 160x120.
                int nNewHeight = bt.getHeight() * nMaxWidth / bt.getWidth();
                bt = Bitmap.createScaledBitmap(bt, nMaxWidth, nNewHeight,
                        true);
            } else if (bt.getWidth() < nMinWidth) {
                // Scaling up works the same way: a 20x30 bitmap with nMinWidth 80 gives 30 * 80 /
                // 20 = 120, so the result is 80x120.
                int nNewHeight = bt.getHeight() * nMinWidth / bt.getWidth();
                bt = Bitmap.createScaledBitmap(bt, nMinWidth, nNewHeight,
                        true);
            }
        }
        return bt;
    }

    public static void displayRoundAvatarImage(Context context, String url,
                                               final ImageView image, Drawable defaultImg,
                                               final boolean isSetBackground) {
        // The caller's drawable serves as both placeholder and error image; the source is cached
        // on disk.
        Glide.with(context).load(url).asBitmap()
                .placeholder(defaultImg).error(defaultImg)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE)
				.into(new BitmapImageViewTarget(image) {

					@Override
					protected void setResource(Bitmap resource) {
						// The superclass first sets the square bitmap; the rounded copy from
						// BitmapUtil then replaces it.
						super.setResource(resource);
						// With isSetBackground true the rounded bitmap becomes the view background
						// and the square bitmap stays as the image drawable.
						if (!isSetBackground) {
							image.setImageBitmap(BitmapUtil
									.toRoundRectBitmap(resource));
                        } else {
                            image.setBackgroundDrawable(new BitmapDrawable(BitmapUtil.toRoundRectBitmap(resource)));
                        }
					}

				});
	}


    public static void displayComposedImage(Context context, String url,
                                            final ImageView image) {
        // A SimpleTarget is not bound to the view, so no placeholder or error drawable is shown
        // and the drawable is only placed when it is ready.
        Glide.with(context).load(url).centerCrop()
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(
                            GlideDrawable resource,
                            GlideAnimation<? super GlideDrawable> glideAnimation) {
                        image.setImageDrawable(resource);
                    }
                });
    }

    /*************************
     * 图片加载的监听
     *******************************/
    public static void listenerImage(Context context, String url,
                                     final ImageView image) {
        // Standard load into the view with a listener attached to each outcome.
        Glide.with(context)
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model,
                                               Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on to its default failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                                                   String model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide put the resource into the view as it would
                        // without a listener.
                        return false;
                    }
                }).into(image);
    }

    /******************************
     * 表情
     ***********************/
    public static void displayGifAsImage(Context context, String url,
                                         ImageView image) {
        // Loads GIF data as a still bitmap, showing a distinct image when the load fails.
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loadfailed)
                .into(image);
    }

    public static void displayGif(Context context, String url, ImageView image) {
        // Animated counterpart of displayGifAsImage, with the loading drawable also used for
        // errors.
        Glide.with(context)
                .load(url)
                .asGif()
                .placeholder(R.drawable.ic_picture_loading)
                .error(R.drawable.ic_picture_loading)
                .into(image);
    }

    public static void clearDiskCache(final Context context) {
        // Glide requires disk cache clearing off the main thread, hence the new thread; the call
        // returns before clearing finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    public static void clearMemory(Context context) {
        // Unlike disk clearing, Glide requires this on the main thread.
        Glide.get(context).clearMemory();
    }


    // 显示新版头像图片
    public static File displayNewAvatarImage(Context context, String url) {
        // Stays null when the wait is interrupted or the download fails, so callers must check the
        // result.
        File file = null;
        // downloadOnly fetches the source into Glide's disk cache without decoding it, and hands
        // back a future for the cached file.
        FutureTarget<File> target = Glide
                .with(context)
                .load(url)
                .downloadOnly(800, 800);
        try {
            // Blocks until the download completes, so this method must run off the main thread.
            file = target.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return file;
    }
    /**根据宽高改变显示的比例---缓存的单聊天图片
     * */
    private static void algorithmForImages(final android.widget.ImageView mImageView, final Bitmap resource) {
//获取当前的显示比例
        final float imageWidth = resource.getWidth();
        final float imageHeight = resource.getHeight();
        // Float division: a zero height makes the rate infinite and takes the landscape branch,
        // where the height becomes 0 and is raised to mLimitedShort. A 0x0 image gives NaN, which
        // fails both comparisons, so the params are left unchanged.
        float rate = imageWidth / imageHeight;
//获取父容器布局
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
//根据长，短边与父容器的大小关系进行处理
        if (rate == 1 || rate > 1) {
            // Landscape or square: the width is pinned to the long limit and the height follows
            // the ratio.
            layoutParams.width = mLimitedLong;
            layoutParams.height = (int) (mLimitedLong / rate);
            if (layoutParams.height < mLimitedShort) {
                layoutParams.height = mLimitedShort;
            }
        } else if (rate < 1) {
            // Portrait: the height is pinned and the width follows the ratio.
            layoutParams.height = mLimitedLong;
            layoutParams.width = (int) (rate * layoutParams.height);
            if (layoutParams.width < mLimitedShort) {
                layoutParams.width = mLimitedShort;
            }
        }
//postHandler的post方法提交到主线程更新ui
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                // The params object is already changed in place; the posted call reapplies it from
                // the view's message queue so that a relayout is requested on the UI thread.
                mImageView.setLayoutParams(layoutParams);
            }
        });
    }
    /**根据宽高改变显示的比例---缓存的单聊天图片
     * */
    private static void algorithmForImages(final android.widget.ImageView mImageView, final Drawable resource) {
//获取当前的显示比例
        final float imageWidth = resource.getIntrinsicWidth();
        // Same arithmetic as the Bitmap overload, using the drawable's intrinsic size; for a
        // GifDrawable that is the size of its frames.
        final float imageHeight = resource.getIntrinsicHeight();
        float rate = imageWidth / imageHeight;
//获取父容器布局
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
//根据长，短边与父容器的大小关系进行处理
        if (rate == 1 || rate > 1) {
            layoutParams.width = mLimitedLong;
            layoutParams.height = (int) (mLimitedLong / rate);
            if (layoutParams.height < mLimitedShort) {
                layoutParams.height = mLimitedShort;
            }
        } else if (rate < 1) {
            layoutParams.height = mLimitedLong;
            layoutParams.width = (int) (rate * layoutParams.height);
            if (layoutParams.width < mLimitedShort) {
                layoutParams.width = mLimitedShort;
            }
        }
//postHandler的post方法提交到主线程更新ui
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setLayoutParams(layoutParams);
            }
        });

    }
    /**根据宽高改变显示的比例---缓存的单聊天GIF图片
     *
     * GIF
     * */
    private static void algorithmForGIF(final ImageView mImageView, final Drawable resource) {
//获取当前的显示比例
        final float imageWidth = resource.getIntrinsicWidth();
        // Emotion sizing from a drawable's intrinsic size, with the same branches as
        // algorithmForImages but mLimitedEmotionLong as the long side.
        final float imageHeight = resource.getIntrinsicHeight();
        float rate = imageWidth / imageHeight;
//获取父容器布局
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
//根据长，短边与父容器的大小关系进行处理
        if (rate == 1 || rate > 1) {
            // Example with mLimitedEmotionLong 230 and mLimitedShort 82: a 200x100 emotion gives
            // width 230 and height 115.
            layoutParams.width = mLimitedEmotionLong;
            layoutParams.height = (int) (mLimitedEmotionLong / rate);
            if (layoutParams.height < mLimitedShort) {
                layoutParams.height = mLimitedShort;
            }
        } else if (rate < 1) {
            layoutParams.height = mLimitedEmotionLong;
            layoutParams.width = (int) (rate * layoutParams.height);
            if (layoutParams.width < mLimitedShort) {
                layoutParams.width = mLimitedShort;
            }
        }
//postHandler的post方法提交到主线程更新ui
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setLayoutParams(layoutParams);
            }
        });
    }
    /**根据宽高改变显示的比例---缓存的单聊天GIF图片
     *
     * GIF BItmap形式
     * */
    private static void algorithmForGIF(final android.widget.ImageView mImageView, final Bitmap resource) {
//获取当前的显示比例
        final float imageWidth = resource.getWidth();
        // Bitmap form of the emotion sizing, called from displayEmotionChatImage.
        final float imageHeight = resource.getHeight();
        float rate = imageWidth / imageHeight;
//获取父容器布局
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
//根据长，短边与父容器的大小关系进行处理
        if (rate == 1 || rate > 1) {
            layoutParams.width = mLimitedEmotionLong;
            layoutParams.height = (int) (mLimitedEmotionLong / rate);
            if (layoutParams.height < mLimitedShort) {
                layoutParams.height = mLimitedShort;
            }
        } else if (rate < 1) {
            layoutParams.height = mLimitedEmotionLong;
            layoutParams.width = (int) (rate * layoutParams.height);
            if (layoutParams.width < mLimitedShort) {
                layoutParams.width = mLimitedShort;
            }
        }
//postHandler的post方法提交到主线程更新ui
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setLayoutParams(layoutParams);
            }
        });
    }
    /**根据宽高改变显示的比例---缓存的单聊天GIF图片
     *
     * --弹出层用的GIF Drawable形式
     * */
    private static void algorithmForPopupGIF(final android.widget.ImageView mImageView, final Drawable resource) {
//获取当前的显示比例
        final float imageWidth = resource.getIntrinsicWidth();
        // Popup sizing from intrinsic size, with mLimitedPopupLong as the long side and the same
        // mLimitedShort floor.
        final float imageHeight = resource.getIntrinsicHeight();
        float rate = imageWidth / imageHeight;
//获取父容器布局
        ViewGroup.LayoutParams layoutParams = mImageView.getLayoutParams();
//根据长，短边与父容器的大小关系进行处理
        if (rate == 1 || rate > 1) {
            // Example with mLimitedPopupLong 300: a square image gives 300x300, and a 600x100
            // image gives height 50, raised to mLimitedShort.
            layoutParams.width = mLimitedPopupLong;
            layoutParams.height = (int) (mLimitedPopupLong / rate);
            if (layoutParams.height < mLimitedShort) {
                layoutParams.height = mLimitedShort;
            }
        } else if (rate < 1) {
            layoutParams.height = mLimitedPopupLong;
            layoutParams.width = (int) (rate * layoutParams.height);
            if (layoutParams.width < mLimitedShort) {
                layoutParams.width = mLimitedShort;
            }
        }
//postHandler的post方法提交到主线程更新ui
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setLayoutParams(layoutParams);
            }
        });
    }


}
