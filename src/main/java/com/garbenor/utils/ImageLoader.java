/*
 * Configures Universal Image Loader: getImageLoaderConfiguration builds default display options
 * and a global configuration, and createDiskCache supplies the disk cache that configuration uses.
 * By default, images are cached on disk but not in memory. The loading, failed and empty-URI
 * states all show the same default_pic drawable.
 */
package com.garbenor.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.garbenor.gocom.R;

public class ImageLoader {
	/**
	 * Universal Image Loader 配置 
	 */
	public static ImageLoaderConfiguration getImageLoaderConfiguration(Context mContext) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_pic) // resource or drawable
				.showImageOnFail(R.drawable.default_pic) // resource or drawable
				.showImageForEmptyUri(R.drawable.default_pic) // resource or drawable
				.showStubImage(R.drawable.default_pic)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
				.memoryCacheExtraOptions(800, 600)
				.diskCacheExtraOptions(800, 600, null)
				.threadPoolSize(3)
				.threadPriority(5)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024)) // 内存缓存
				.memoryCacheSize(2 * 1024 * 1024) // 内存缓存大小
				.memoryCacheSizePercentage(13) 
				.diskCache(createDiskCache(mContext)) // SD卡缓存
				.diskCacheSize(50 * 1024 * 1024) // 50M
				.diskCacheFileCount(100) // 最大文件缓存数
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(mContext))
				.imageDecoder(new BaseImageDecoder(false))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		return config;
	}

	/**
	 * Returns an LRU cache in the app cache directory, capped at 50 MB and 100 files and naming
	 * each file by the hash code of its URL. If opening it throws IOException, it falls back to an
	 * unbounded cache in the same directory.
	 */
	private static DiskCache createDiskCache(Context mContext) {
		File cacheDir = StorageUtils.getCacheDirectory(mContext, true);
		try {
			return new LruDiscCache(cacheDir, null, new HashCodeFileNameGenerator(), 50 * 1024 * 1024, 100);
		} catch (IOException e) {
			return new UnlimitedDiscCache(cacheDir);
		}
	}
}
