/*
 * Decodes preview bitmaps for chat messages, choosing the source file and the scaling by message
 * type, and keeps recent results in a small static cache keyed by message id. loadThumbPhoto
 * checks the cache first, decodes on a miss and passes each non-null result to addToCache.
 * loadThumbCompositeItemPhoto reads the same cache but never writes to it. The map and the list
 * are static and are changed together, so the list holds the insertion order of the map's keys.
 */
package com.garbenor.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MessageThumbnailProvider {
	
	private static HashMap<String, Bitmap> mMapIdToThumbPhoto = new HashMap<String, Bitmap>();
	private static List<String> mListId = new LinkedList<String>();
	
	public static Bitmap loadThumbPhoto(XMessage m){
		Bitmap bmp = mMapIdToThumbPhoto.get(m.getId());
		if(bmp == null){
			if(m.getType() == XMessage.TYPE_PHOTO){
				if(m.isThumbPhotoFileExists()){
					// A decoded thumbnail wider than 100 dp is scaled to that width with its
					// aspect ratio kept; at 3 px per dp, a 600x400 file becomes 300x200.
					int nMaxWidth = SystemUtils.dipToPixel(XApplication.getApplication(), 100);
					bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath());
					if(bmp != null && bmp.getWidth() > nMaxWidth){
						int height = bmp.getHeight() * nMaxWidth / bmp.getWidth();
						bmp = Bitmap.createScaledBitmap(bmp,
								nMaxWidth, height,true);
					}
				}else{
					if(m.isFromSelf()){
						BitmapFactory.Options op = new BitmapFactory.Options();
						// Decoding bounds only fills outWidth and outHeight without allocating
						// pixels, so the full image size is known before any real decode.
						op.inJustDecodeBounds = true;
						String strPhotoFilePath = m.getPhotoFilePath();
						BitmapFactory.decodeFile(strPhotoFilePath, op);
						int nMaxWidth = SystemUtils.dipToPixel(XApplication.getApplication(), 100);
						if(op.outWidth > nMaxWidth){
							op.inJustDecodeBounds = false;
							op.inSampleSize = SystemUtils.nextPowerOf2(op.outWidth / nMaxWidth);
							// Forcing at least 2 means an image only slightly wider than the limit
							// is still decoded at half size, not full size.
							if(op.inSampleSize == 1)
								op.inSampleSize = 2;
							try{
								bmp = BitmapFactory.decodeFile(strPhotoFilePath,op);
							}catch(OutOfMemoryError e){
								e.printStackTrace();
								// retry with a coarser sample size
								op.inSampleSize *= 2;
								bmp = BitmapFactory.decodeFile(strPhotoFilePath,op);
							}
						}else{
							bmp = BitmapFactory.decodeFile(strPhotoFilePath);
						}
						
					}else{
						// A received photo with no thumbnail file is decoded from the thumbnail
						// path as is; a null result is not cached.
						String str = m.getThumbPhotoFilePath();
						bmp = BitmapFactory.decodeFile(str);
					}
				}
				if(bmp != null){
					addToCache(m, bmp);
				}
			}else if(m.getType() == XMessage.TYPE_VIDEO){
				bmp = BitmapFactory.decodeFile(m.getVideoThumbFilePath());
				if(bmp != null){
					addToCache(m, bmp);
				}
			}else if(m.getType() == XMessage.TYPE_BIZ_IMAGE || m.getType() == XMessage.TYPE_BIZ_COMPOSITE){
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(m.getImagePath(),op);
				// Images larger than 1080x1920 in either dimension are decoded at a quarter of
				// their width and height.
				if(op.outHeight > 1920 || op.outWidth > 1080){
					op.inSampleSize = 4;
				}
				op.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(m.getImagePath(),op);
				int nScreenHight = XApplication.getScreenHeight();
				// The target is the screen width minus 40 dp, with a maximum height of a quarter
				// of the screen height.
				int nNewScreenWidth = XApplication.getScreenWidth() - SystemUtils.dipToPixel(XApplication.getApplication(), 40) ;
				int nNewScreenHight = nScreenHight / 4;
				if(bmp!= null){
					int nWidth = bmp.getWidth();
					int nHight = bmp.getHeight();
					try{
						// On a 1080x1920 screen at 3 px per dp the target is 960 wide and 480
						// high. A 1000x250 image scales to 960x240. That is under 480, so it is
						// rescaled to 1920x480 and then cropped from the top-left to 960x480.
						bmp = Bitmap.createScaledBitmap(bmp, nNewScreenWidth, nNewScreenWidth * nHight / nWidth, true);
						if(bmp.getHeight() < nNewScreenHight){
							bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * nNewScreenHight / bmp.getHeight(), nNewScreenHight, true);
						}
						bmp = Bitmap.createBitmap(bmp, 0, 0, nNewScreenWidth, (bmp.getHeight() > nNewScreenHight) ? nNewScreenHight : bmp.getHeight(), null, false);
						
					}catch (Exception e) {
						e.printStackTrace();
					}
					// If a scaling step throws, bmp keeps the last stage that succeeded, and that
					// bitmap is cached.
					addToCache(m, bmp);
				}
			}else if (m.getType() == XMessage.TYPE_INFO) {
				bmp = BitmapFactory.decodeFile(m.getThumbPhotoFilePath());
				if (bmp != null) {
					addToCache(m, bmp);
				}
			}
		}
		return bmp;
	}
	
	/**
	 * On a miss the result is not cached, so each call that misses decodes the file again.
	 */
	public static Bitmap loadThumbCompositeItemPhoto(XMessage m){
		Bitmap bmp = mMapIdToThumbPhoto.get(m.getId());
		if(bmp == null){
			bmp = BitmapFactory.decodeFile(m.getImagePath());
			int nMaxWidth = SystemUtils.dipToPixel(XApplication.getApplication(), 100);
			if(bmp != null && bmp.getWidth() > nMaxWidth){
				int height = bmp.getHeight() * nMaxWidth / bmp.getWidth();
				bmp = Bitmap.createScaledBitmap(bmp,
						nMaxWidth, height,true);
			}
		}
		return bmp;
	}
	
	// keeps at most the 5 most recently added thumbnails
	private static void addToCache(XMessage m, Bitmap bmp){
		// New ids go to the tail, so eviction from the head drops the oldest entry.
		mListId.add(m.getId());
		mMapIdToThumbPhoto.put(m.getId(), bmp);
		if(mListId.size() > 5){
			String strPopId = mListId.get(0);
			mListId.remove(0);
			mMapIdToThumbPhoto.remove(strPopId);
		}
	}
	
}
