package com.garbenor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garbenor.gocom.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * 系统相关的常用方法：尺寸换算、网络状态、文件类型、图片读取、剪贴板、分享等。
 */
public class SystemUtils {

	/**
	 * File type codes returned by getFileType: 1 text, 2 pdf, 3 picture, 4 audio or video,
	 * 5 other, 6 excel, 7 ppt, 8 word, 9 archive.
	 */
	private static final String[] TYPE_TEXT = {"txt", "text", "log", "rtf", "xml", "htm", "html"};
	private static final String[] TYPE_PDF = {"pdf"};
	private static final String[] TYPE_PICTURE = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
	private static final String[] TYPE_MEDIA = {"mp3", "amr", "wav", "aac", "m4a", "ogg", "mid", "midi",
			"mp4", "3gp", "avi", "mov", "mkv", "rmvb", "rm", "wmv", "flv", "mpeg", "mpg"};
	private static final String[] TYPE_EXCEL = {"xls", "xlsx", "csv", "et"};
	private static final String[] TYPE_PPT = {"ppt", "pptx", "pps", "ppsx", "dps"};
	private static final String[] TYPE_WORD = {"doc", "docx", "wps", "dot", "dotx"};
	private static final String[] TYPE_ZIP = {"zip", "rar", "7z", "tar", "gz", "jar"};

	public static int dipToPixel(Context context, int nDip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (scale * nDip + 0.5f);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
				context.getResources().getDisplayMetrics());
	}

	public static int getDisplayHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isArrayContain(String[] arrays, String value) {
		if (arrays == null || value == null) {
			return false;
		}
		for (String s : arrays) {
			if (value.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The type is taken from the extension after the last dot, case-insensitively. A name with no
	 * extension or an unknown one is 5 (other).
	 */
	public static int getFileType(String path) {
		String ext = FileHelper.getFileExt(path, "").toLowerCase(Locale.ROOT);
		if (isArrayContain(TYPE_TEXT, ext)) {
			return 1;
		} else if (isArrayContain(TYPE_PDF, ext)) {
			return 2;
		} else if (isArrayContain(TYPE_PICTURE, ext)) {
			return 3;
		} else if (isArrayContain(TYPE_MEDIA, ext)) {
			return 4;
		} else if (isArrayContain(TYPE_EXCEL, ext)) {
			return 6;
		} else if (isArrayContain(TYPE_PPT, ext)) {
			return 7;
		} else if (isArrayContain(TYPE_WORD, ext)) {
			return 8;
		} else if (isArrayContain(TYPE_ZIP, ext)) {
			return 9;
		}
		return 5;
	}

	/**
	 * The smallest power of two that is not less than n, and 1 for n of 1 or less. For example
	 * 5 gives 8 and 8 gives 8.
	 */
	public static int nextPowerOf2(int n) {
		if (n <= 1) {
			return 1;
		}
		int result = 1;
		while (result < n) {
			result <<= 1;
		}
		return result;
	}

	/**
	 * Sample size for decoding so that the picture has at most maxNumOfPixels pixels and its
	 * shorter side is about minSideLength. A value of -1 leaves that limit out. Bounds must have
	 * been read into options first; with no bounds the result is 1.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = nextPowerOf2(initialSize);
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		if (w <= 0 || h <= 0) {
			return 1;
		}
		int lowerBound = (maxNumOfPixels == -1) ? 1
				: (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) {
			return lowerBound;
		}
		if (maxNumOfPixels == -1 && minSideLength == -1) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
		if (bytes == null) {
			return null;
		}
		if (opts != null) {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			inStream.close();
		}
		return outStream.toByteArray();
	}

	/**
	 * A representative frame of the video, or null when none can be read.
	 */
	public static Bitmap getVideoThumbnail(String videoPath) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			bitmap = retriever.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 设置状态栏颜色和最近任务列表中的标题与颜色
	 */
	public static void setStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color = activity.getResources().getColor(R.color.blue_font);
			activity.getWindow().setStatusBarColor(color);
			String label = String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
			activity.setTaskDescription(new ActivityManager.TaskDescription(label, null, color));
		}
	}

	/**
	 * InputMethodManager keeps the last focused views, which hold their activity after it is
	 * destroyed. Those references are cleared when they belong to the given context.
	 */
	public static void fixInputMethodManagerLeak(Context destContext) {
		if (destContext == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) destContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		String[] fields = {"mCurRootView", "mServedView", "mNextServedView"};
		for (String param : fields) {
			try {
				Field f = imm.getClass().getDeclaredField(param);
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}
				Object obj = f.get(imm);
				if (obj instanceof View) {
					View v = (View) obj;
					if (v.getContext() == destContext) {
						f.set(imm, null);
					} else {
						break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static boolean getCursorBoolean(Cursor cursor, int columnIndex) {
		return cursor.getInt(columnIndex) == 1;
	}

	public static void copyToClipBoard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * The device's ANDROID_ID, or null when the system has none.
	 */
	public static String getUDIDNum(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getExternalCachePath(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * How many times the text is wider than the room it has in one line, rounded down: 0 means
	 * it fits on one line. The room is the view's width, or the screen width minus the view's
	 * padding while the view has not been laid out.
	 */
	public static int measureTextLength(Context context, TextView textView) {
		float textWidth = textView.getPaint().measureText(textView.getText().toString());
		int width = textView.getWidth();
		if (width <= 0) {
			width = context.getResources().getDisplayMetrics().widthPixels;
		}
		width = width - textView.getPaddingLeft() - textView.getPaddingRight();
		if (width <= 0) {
			return 0;
		}
		return (int) (textWidth / width);
	}

	/**
	 * Adds a maximum length to the filters the EditText already has.
	 */
	public static void addEditTextLengthFilter(EditText editText, int maxLength) {
		InputFilter[] filters = editText.getFilters();
		InputFilter[] newFilters = new InputFilter[filters.length + 1];
		System.arraycopy(filters, 0, newFilters, 0, filters.length);
		newFilters[filters.length] = new InputFilter.LengthFilter(maxLength);
		editText.setFilters(newFilters);
	}

	/**
	 * 调用系统分享。imgPath 为空时分享文字，否则分享该图片。
	 */
	public static void shareMsg(Context context, String activityTitle, String msgTitle,
			String msgText, String imgPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (TextUtils.isEmpty(imgPath)) {
			intent.setType("text/plain");
		} else {
			File f = new File(imgPath);
			if (f.exists() && f.isFile()) {
				intent.setType("image/*");
				// The other app reads the image through the manifest's FileProvider.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
						context.getPackageName() + ".fileprovider", f));
			} else {
				intent.setType("text/plain");
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
		intent.putExtra(Intent.EXTRA_TEXT, msgText);
		context.startActivity(Intent.createChooser(intent, activityTitle));
	}
}
