/*
 * Shows avatar images in ImageViews. Each public display method picks a default drawable for one
 * kind of avatar (person, group, channel, app, fold row, video, audio), gets a URL from AvatarUtil
 * and passes both to avatarDisplay. When a refresh is asked for and a URL exists, avatarDisplay
 * runs a request on the shared fixed pool and compares the response's ETag with the one stored
 * under the URL's hash in the "oldetag" preferences. When the ETag has changed, it deletes the
 * cached file and clears the image loader's memory cache. Either way, the display is posted back
 * through mHandler as a what=2 message and ends in displayAvatarVideoRound, which builds loader
 * options by type.
 */
package com.garbenor.gocom.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.garbenor.base.utils.EncryptSHAUtils;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.presenter.interfaces.AvatarInterface;
import com.garbenor.im.XMessage;
import com.garbenor.utils.AvatarUtil;
import com.garbenor.utils.BitmapUtil;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AvatarHttpPresenter {
    /**
     * Read only when the first presenter builds the pool, so changing it later does not resize an
     * existing pool.
     */
    public static int poolLimit = 5;
    /**
     * Static, so every presenter submits to one pool; it is created by the constructor that first
     * finds it null.
     */
    public static ExecutorService fixedThreadPool;
    /**
     * Overwritten by each refresh task with the base URL it used, and read by avatarDisplayGlide,
     * so that method relies on an earlier refresh having set it.
     */
    private String baseUrl;
    /**
     * One static client shared by every Retrofit built in avatarDisplay, with a 10 s connect
     * timeout, 20 s read and write timeouts and retry on connection failure.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .sslSocketFactory(HttpUtils.getSSlContext().getSocketFactory())
            .hostnameVerifier(new HttpUtils.MyHostnameVerifier())
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Bound to the looper of the thread that constructs the presenter, so displays posted by pool
     * tasks run on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // The list must hold url, view, default drawable and type at indexes 0 to 3,
                    // as sendMessageCombine and avatarDisplayGlide build it.
                    ArrayList<Object> objs = (ArrayList<Object>) msg.obj;
                    String url = (String) objs.get(0);
                    ImageView view = (ImageView) objs.get(1);
                    Drawable defaultImg = (Drawable) objs.get(2);
                    String type = (String) objs.get(3);
                    displayAvatarVideoRound(url,view,defaultImg,type);
                    break;

            }
            // Returning false lets Handler go on to its own handleMessage, which does nothing for
            // this plain Handler.
            return false;
        }
    });
    public AvatarHttpPresenter() {
        try {
            if (fixedThreadPool == null) {
                // Later presenters skip this and reuse the existing pool.
                fixedThreadPool = Executors.newFixedThreadPool(poolLimit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void displayAvatarWithRefresh(Context context, String userid, String username, String head, ImageView imageview, boolean isRefresh) {
        // Empty ids and ids containing "@" get a generated placeholder with rounded corners. For
        // example, "a@b" takes this branch, "all" shows the at-all icon, and any other id is shown
        // as a channel.
        if (TextUtils.isEmpty(userid) || userid.contains("@")) {
            Drawable defaultImg = getDefaltImg(BitmapUtil.defaultAvatar(userid,username,100));
            // When offline, refresh is forced to false, so avatarDisplay skips the request and
            // shows whatever the loader has cached, or the default.
            if (SystemUtils.isNetworkAvailable(context)) {
                avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, head),imageview,defaultImg,head,isRefresh,false,"normal");
            } else {
                avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, head),imageview,defaultImg,head,false,false,"normal");
            }
        } else if ("all".equals(userid)) {
            displayAvatarWithRefreshAtAll(context, imageview);
        } else {
            if (SystemUtils.isNetworkAvailable(context)) {
                displayAvatarWithRefreshChannel(context, userid, imageview, isRefresh);
            } else {
                displayAvatarWithRefreshChannel(context, userid, imageview, false);
            }
        }
    }
    /**
     * Same routing as the overload above, but isDefaultAvatar is passed through and there is no
     * "all" branch, so "all" is shown as a channel here.
     */
    public void displayAvatarWithRefresh(Context context, String userid, String username, String head, ImageView imageview, boolean isRefresh, boolean isDefaultAvatar) {
        if (TextUtils.isEmpty(userid) || userid.contains("@")) {
            Drawable defaultImg = getDefaltImg(BitmapUtil.defaultAvatar(userid,username,100));
            if (SystemUtils.isNetworkAvailable(context)) {
                avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, head),imageview,defaultImg,head,isRefresh,isDefaultAvatar,"normal");
            } else {
                avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, head),imageview,defaultImg,head,false,isDefaultAvatar,"normal");
            }
        } else {
            if (SystemUtils.isNetworkAvailable(context)) {
                displayAvatarWithRefreshChannel(context, userid, imageview, isRefresh);
            } else {
                displayAvatarWithRefreshChannel(context, userid, imageview, false);
            }
        }
    }
    public void displayAvatarWithRefreshGroup(Context context, String userid, ImageView imageview, boolean isRefresh) {
        // The bundled group icon is decoded on each call and used as the placeholder; a null param
        // gives the plain avatar URL.
        Bitmap groupBmpDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.head_pic_group);
        BitmapDrawable defaultImg = new BitmapDrawable(groupBmpDefault);
        if (SystemUtils.isNetworkAvailable(context)) {
            avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, null),imageview,defaultImg,null,isRefresh,false,"normal");
        } else {
            avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, null),imageview,defaultImg,null,false,false,"normal");
        }
    }

//用于代表旧版的通道头像
    public void displayAvatarWithRefreshBiz(Context context, String userid, ImageView imageview, boolean isRefresh) {
        Bitmap bizBitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.head_pic_single);
        BitmapDrawable defaultImg = new BitmapDrawable(bizBitmap);
        // The "biz" param chooses both the URL and the base URL; isRefresh is used as given, with
        // no network check.
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, "biz"),imageview,defaultImg,"biz",isRefresh,false,"normal");
    }
//用于代表最新版的通道头像
    public void displayAvatarWithRefreshChannel(Context context, String userid, ImageView imageview, boolean isRefresh) {
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.icon_portrait_normal);
        BitmapDrawable defaultImg = new BitmapDrawable(bitmap);
        // There is no network check here, but both displayAvatarWithRefresh overloads already set
        // refresh to false when offline before calling this.
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, "channel"),imageview,defaultImg,"channel",isRefresh,false,"normal");
    }

    public void displayAvatarWithRefreshChannelFold(Context context,ImageView imageview, boolean isRefresh) {
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.default_channelfold);
        BitmapDrawable defaultImg = new BitmapDrawable(bitmap);
        // A null URL makes avatarDisplay skip the request even when isRefresh is true, and the
        // loader shows defaultImg as its empty-URI image, so this row always shows the bundled
        // icon.
        avatarDisplay(context,null,imageview,defaultImg,"",isRefresh,false,"normal");

    }
    public void displayAvatarWithRefreshSystemNotifyFold(Context context,ImageView imageview, boolean isRefresh) {
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.default_systemnotify);
        BitmapDrawable defaultImg = new BitmapDrawable(bitmap);
        // Works like the channel-fold row, with its own bundled icon.
        avatarDisplay(context,null,imageview,defaultImg,"",isRefresh,false,"normal");

    }
    public void displayAvatarWithRefreshAtAll(Context context,ImageView imageview) {
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.atall);
        BitmapDrawable defaultImg = new BitmapDrawable(bitmap);
        // Refresh is always false, so the at-all icon never triggers a request.
        avatarDisplay(context,null,imageview,defaultImg,"",false,false,"normal");

    }
    /**
     * 群应用头像显示方法
     * **/
    public void displayAvatarWithRefreshGroupApp(Context context,String userid,ImageView imageview,boolean isRefresh) {
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.icon_portrait_normal);
        BitmapDrawable defaultImg = new BitmapDrawable(bitmap);
        // Uses the same icon, param and URL kind as displayAvatarWithRefreshChannel.
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, "channel"),imageview,defaultImg,"channel",isRefresh,false,"normal");

    }

    public void displayAvatarWithRefreshLiteApp(Context context,String userid,ImageView imageview,boolean isRefresh) {
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.icon_portrait_normal);
        BitmapDrawable defaultImg = new BitmapDrawable(bitmap);
        // Same path as the group-app method above.
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, "channel"),imageview,defaultImg,"channel",isRefresh,false,"normal");

    }
//    用来代表size大的单聊头像
    public void displayAvatarWithRefreshBigSingle(Context context, String userid, String username, int size, ImageView imageview, boolean isRefresh){
        // The size goes to the placeholder generator so the default matches a larger view; the
        // loader still uses the "normal" radius of 16.
        Drawable defaultImg = getDefaltImg(BitmapUtil.defaultAvatar(userid,username,size));
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, null),imageview,defaultImg,null,isRefresh,false,"normal");
    }
    public void displayAvatarWithRefreshApps(Context context, String userid, ImageView imageview,  XMessage xm, boolean isRefresh)  {
        Bitmap mBmpAppAvatarDefault = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.icon_portrait_app);
        Bitmap bitmap = BitmapFactory.decodeResource(XApplication.getApplication().getResources(),
                R.drawable.head_pic_single);
        // A non-null message selects the app icon as placeholder; otherwise the single-person icon
        // is used.
        BitmapDrawable defaultImg = new BitmapDrawable(xm != null ? mBmpAppAvatarDefault : bitmap);
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, null),imageview,defaultImg,null,isRefresh,false,"normal");
    }
//封装接口的视频头像展示方法
    public void displayVideoImage(Context context, String userid, String username, ImageView view,boolean isRefresh) {
        // This placeholder is not rounded, which matches the "video" options having no displayer.
        Drawable defaultImg = new BitmapDrawable(BitmapUtil.defaultAvatar(userid,username,100));
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, null),view,defaultImg,null,isRefresh,false,"video");
    }
//封装接口的音频圆形头像展示方法
    public void displayAudioCircleAvatarImage(Context context, String userid, String username, ImageView view,boolean isRefresh) {
        // The placeholder is pre-rounded into a circle to match the radius-200 displayer used for
        // "audio".
        Drawable defaultImg = new BitmapDrawable(BitmapUtil.toRoundBitmap(BitmapUtil.defaultAvatar(userid, username, 100)));
        avatarDisplay(context,AvatarUtil.getAvatarUrl(context, userid, null),view,defaultImg,null,isRefresh,false,"audio");
    }
//接收项目本地图片的灰色默认图，转成允许的头像格式Drawable对象
    public Drawable getDefaltImg(Bitmap defaultImg){
        // The bitmap's corners are rounded before wrapping, so placeholders match the radius-16
        // "normal" display.
        Drawable defaultAvataImg = new BitmapDrawable(BitmapUtil.toRoundRectBitmap(defaultImg));
        return  defaultAvataImg;
    }
    public Drawable getDefaltDrawable(Bitmap defaultImg){
        // Wraps the bitmap as it is, with no rounding.
        Drawable defaultAvataImg = new BitmapDrawable(defaultImg);
        return  defaultAvataImg;
    }
//承接UI层方法的调用，根据是否要刷新，决定具体是显示本地还是网络请求
    public void avatarDisplay(final Context context, final String url, final ImageView view, final Drawable defaultImg,final String param, boolean isRefresh,final boolean isDefaultAvatar, final String type){
        // Both conditions are needed, since a null URL has nothing to request. Otherwise the image
        // is displayed at once on the calling thread, from the loader's caches or the default.
        if(isRefresh && url != null){
            fixedThreadPool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The param (null, "biz" or "channel") picks the host that the relative url is
                    // resolved against.
                    String requestBaseUrl = AvatarUtil.getBaseAvatarUrl(context,param);
                    baseUrl = requestBaseUrl;
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(requestBaseUrl)
                            .client(httpClient)
                            .build();
                    AvatarInterface audioInterfaceInstance = retrofit.create(AvatarInterface.class);
                    final Call<ResponseBody> audioStringResponse = audioInterfaceInstance.getAvatarResponse(url);
                    try {
                        Response<ResponseBody> response = audioStringResponse.execute();
                        // Only the first ETag header counts; a response without one leaves eTag
                        // empty and falls to the else branch.
                        List<String> tags = response.raw().headers("ETag");
                        String eTag = "";
                        if(tags.size() > 0){
                            eTag = tags.get(0);
                        }
                        // The decimal hashCode of the URL is both the cache file name and the
                        // preferences key for its last ETag.
                        String code = "" + url.hashCode();
                        SharedPreferences spe = context.getSharedPreferences("oldetag", Context.MODE_PRIVATE);
                        String oldetag = spe.getString(code, "");//获取原存储的etag
                        // On a new ETag, the file is deleted and the whole shared memory cache is
                        // cleared before the display is posted, so the loader runs with those
                        // caches already emptied. The new ETag is saved afterwards with a
                        // synchronous commit on this worker thread.
                        if(eTag != "" && !eTag.equals(oldetag)){
                            File oldImage = getExternalCacheImage(context, code);
                            deleteFile(oldImage);//清除文件
                            ApplicationPresenter.mImageLoader.clearMemoryCache();
                            sendMessageCombine(url,view,defaultImg,type);
                            SharedPreferences.Editor editor = context.getSharedPreferences("oldetag", Context.MODE_PRIVATE).edit();
                            editor.putString(code, eTag).commit();
                        }else{
//                            如果是默认头像，那么删除缓存文件，重新刷一下
                            if(isDefaultAvatar){
                                File oldImage = getExternalCacheImage(context, code);
                                deleteFile(oldImage);//清除文件
                                ApplicationPresenter.mImageLoader.clearMemoryCache();
                            }
                            sendMessageCombine(url,view,defaultImg,type);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendMessageCombine(url,view,defaultImg,type);
                    }
                    // The Future returned by submit is not kept, so this result is never read.
                    return true;
                }
            });

        }else{
            displayAvatarVideoRound(url,view,defaultImg,type);
        }
    }
    /**
     * @notice 最后给图片加载器处理，按类型设置显示参数,将头像做圆角处理
     */
    public void displayAvatarVideoRound(String url, ImageView imageView, Drawable defaultImg, String type) {
        // A type other than the three below leaves options null, and the loader then falls back to
        // its configured default options.
        DisplayImageOptions avatarOptions = null;
        // "normal" rounds the corners with radius 16 and caches in memory and on disk, decoding at
        // RGB_565 to halve memory per pixel.
        if("normal".equals(type)){
            avatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultImg)
                    .showImageForEmptyUri(defaultImg)
                    .showImageOnFail(defaultImg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new RoundedBitmapDisplayer(16))//此处设置圆角的弧度
                    .build();
        }else if("video".equals(type)){
            // "video" has no displayer, so the image is shown unrounded.
            avatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultImg)
                    .showImageForEmptyUri(defaultImg)
                    .showImageOnFail(defaultImg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }else if("audio".equals(type)){
            // "audio" uses radius 200, which makes avatars of ordinary size appear circular.
            avatarOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(defaultImg)
                    .showImageForEmptyUri(defaultImg)
                    .showImageOnFail(defaultImg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new RoundedBitmapDisplayer(200))
                    .build();
        }
        // A null view is skipped, so a late message for a view that no longer exists does nothing.
        if(imageView != null){
            ApplicationPresenter.mImageLoader.displayImage(url, imageView, avatarOptions);
        }
    }

    /**
     * Each call starts a new thread that requests against the last stored baseUrl using Retrofit's
     * default client rather than httpClient.
     */
    public void avatarDisplayGlide(final Context context, final String url, final ImageView view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = url;
                // baseUrl here is whatever the most recent refresh task stored.
                Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).build();
                AvatarInterface audioInterfaceInstance = retrofit.create(AvatarInterface.class);
                final Call<ResponseBody> audioStringResponse = audioInterfaceInstance.getAvatarResponse(path);
                try {
                    Response<ResponseBody> response =  audioStringResponse.execute();
                    List<String> tags = response.raw().headers("ETag");
                    String eTag = tags.size() > 0 ? tags.get(0) : "";
                    // oldetag is always empty, so any non-empty ETag counts as changed.
                    String oldetag="";
                    if (eTag != "" && !eTag.equals(oldetag)) {
                        // The stored copy is named by the SHA-256 of the path plus ".0" in a fixed
                        // folder on external storage; it is deleted before ApplicationPresenter
                        // writes a fresh one.
                        String sha256Code = EncryptSHAUtils.SHA256(path);
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/gocomeeee/" + sha256Code + ".0");
                        deleteFile(file);//清除存储文件
                        File fileAvatar = ApplicationPresenter.displayNewAvatarImage(context, path);
                        Message message = mHandler.obtainMessage();
                        message.what = 2;
                        ArrayList<Object> objects = new ArrayList<Object>();
                        objects.add("file://" + fileAvatar.getAbsolutePath());
                        objects.add(view);
                        objects.add(null);
                        objects.add(null);
                        message.obj = objects;
                        mHandler.sendMessage(message);
                        SharedPreferences.Editor editor = context.getSharedPreferences("avatar_etag", Context.MODE_PRIVATE).edit();
                        // The ETag is stored under the file name in "avatar_etag", a preferences
                        // file separate from "oldetag".
                        editor.putString(fileAvatar.getName(), eTag).commit();
                    }else{
//                        硬盘显示头像
                        ApplicationPresenter.displayCommonImage(context, path, view);
                    }
                } catch (IOException e) {
                    // On failure, this method displays nothing.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Packs the four values in the order handleMessage reads them and hands them to the handler's
     * thread.
     */
    private void sendMessageCombine(String url,ImageView view, Drawable defaultImg, String type) {
        Message message = mHandler.obtainMessage();
        message.what = 2;
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(url);
        objects.add(view);
        objects.add(defaultImg);
        objects.add(type);
        message.obj = objects;
        mHandler.sendMessage(message);
    }

    /**
     * Missing paths are ignored. A directory's children are removed first so that the final delete
     * can remove the emptied directory; for a plain file, that final call repeats on a path
     * already gone.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }
    /**
     * Builds <external storage>/Android/data/<package>/cache/<imageName> without creating the file
     * or checking that it exists.
     */
    private static File getExternalCacheImage(Context mContext, String imageName) {
        File externalCacheRootDir = new File(new File(Environment.getExternalStorageDirectory(),"Android"),"data");
        File externalCacheImageDir = new File(new File(externalCacheRootDir,mContext.getPackageName()),"cache");
        File externalCacheImageNameDir = new File(externalCacheImageDir, imageName);
        //只返回路径，不检查文件是否存在
        return externalCacheImageNameDir;
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 100, picks a sample size from the encoded byte
     * count, and decodes again at RGB_565. For example, 100 KB of JPEG gives a size of 4, so each
     * side is a quarter as long and about 1/16 of the pixels remain.
     */
    public Bitmap composeImageWithBytes(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        int baosLength = os.toByteArray().length;
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());     //将压缩后的字节数组转成输入流
        BitmapFactory.Options options = new BitmapFactory.Options();      //位图解码参数
        options.inPreferredConfig = Bitmap.Config.RGB_565;     //设置位图颜色显示优化方式
        options.inJustDecodeBounds = false;
        // The size grows in bands: below 40 KB gives 1, below 70 KB gives 2, below 200 KB gives 4,
        // below 600 KB gives 10 and below 2 MB gives 40.
        if (baosLength < 40 * 1024) {    //判断如果图片大小大于40K,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            options.inSampleSize = 1;
        } else if (baosLength >= 40 * 1024 && baosLength < 70 * 1024) {
            options.inSampleSize = 2;
        } else if (baosLength >= 70 * 1024 && baosLength < 200 * 1024) {
            options.inSampleSize = 4;
        } else if (baosLength >= 200 * 1024 && baosLength < 600 * 1024) {
            options.inSampleSize = 10;
        } else if (baosLength >= 600 * 1024 && baosLength < 2 * 1024 * 1024) {
            options.inSampleSize = 40;
        } else {
            // 2 MB and above gives 100. The decoder rounds sizes down to a power of two, so 10, 40
            // and 100 act as 8, 32 and 64.
            options.inSampleSize = 100;
        }
        Bitmap imitateBitmap = null;
        // decodeStream returns null if the bytes cannot be decoded, and that null is passed
        // straight back to the caller.
        imitateBitmap = BitmapFactory.decodeStream(is, null, options);
        return imitateBitmap;
    }
}
