/*
 * Sets up Glide for the app: applyOptions passes the builder to glideConfig, which sets the memory
 * cache, bitmap pool, disk cache folder and decode format and then calls Glide.setup.
 * registerComponents makes Glide fetch every GlideUrl through one OkHttpClient. That client adds
 * an httptoken header to each request and uses the SSL socket factory and hostname verifier from
 * HttpUtils.
 */
package com.garbenor.gocom.glidemodule;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * @Description 图片加载module
 */

public class OkHttpGlideModule implements GlideModule{

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        glideConfig(context,builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

        OkHttpClient okHttpClient = new OkHttpClient();

        //添加拦截器自动添加上httptoken
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is fetched inside intercept, so each image request sends whatever
                // GoComConnection holds at send time, not the value when the client was built.
                Request originalRequest = chain.request();
                Request modifiedRequest;
                Request.Builder requestBuilder = originalRequest.newBuilder()
                        .addHeader("httptoken", GoComConnection.getHttpToken());
                modifiedRequest = requestBuilder.build();
                return chain.proceed(modifiedRequest);
            }
        });

        // If building the SSL context throws, the trace is printed and the client goes on without
        // the custom socket factory. The hostname verifier below is still installed.
        try {
            okHttpClient.setSslSocketFactory(HttpUtils.getSSlContext().getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

        okHttpClient.setHostnameVerifier(new HttpUtils.MyHostnameVerifier());
        // Binding GlideUrl to InputStream sends Glide's URL image loads through this client, so
        // they all carry the header and SSL settings above.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));


    }

    public void glideConfig(Context context, GlideBuilder builder){
        //内置磁盘不够用了没关系，SD卡提供空间
        File externalCacheDir = context.getExternalCacheDir();
        File cacheFile = new File((externalCacheDir != null ? externalCacheDir : context.getCacheDir()).getAbsolutePath()+"/gocom_images/");

        // mkdir creates only the final gocom_images folder, inside a cache directory the Context
        // supplies.
        if(!cacheFile.exists()) {
            cacheFile.mkdir();
        }
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        //动态返回显存缓存大小（字节）
        calculator.getMemoryCacheSize();
        //设置内存缓存大小为2M，节省手机内存空间
        builder.setMemoryCache(new LruResourceCache(2*1024*1024));
        //设置bitmap缓存池大小，节省手机内存空间
        builder.setBitmapPool(new LruBitmapPool(3));
        //设置磁盘缓存大小为250M
        DiskCache diskCache = DiskLruCacheWrapper.get(cacheFile, 1024*1024*250);
        // The disk cache is 1024*1024*250 = 262,144,000 bytes, kept in gocom_images under the
        // external cache directory, or the internal one when external storage is unavailable.
        builder.setDiskCache(diskCache);
        //设置图片解码格式
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
        Glide.setup(builder);

    }


}
