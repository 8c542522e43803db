package com.garbenor.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * 系统裁剪图片时的输出位置。
 */
public class ImageCutUtil {

	/**
	 * Where the current crop writes its picture; set by the screen that starts the crop.
	 */
	public static Uri cropImageUri;

	/**
	 * A new, empty JPEG entry in the media store (on external storage when it is mounted, else
	 * internal), for the crop to write into. The screen deletes it through the content resolver
	 * when it is done.
	 */
	public static Uri createImagePathUri(Context context) {
		String name = "crop_" + System.currentTimeMillis() + ".jpg";
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return context.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
	}
}
