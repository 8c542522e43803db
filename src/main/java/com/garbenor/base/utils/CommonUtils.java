package com.garbenor.base.utils;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.garbenor.utils.LogUtil;

import java.util.Locale;

/**
 * 通用工具：尺寸换算、机型识别、设备信息、简单动画等。
 */
public class CommonUtils {

	/** Length of the slide and fade animations, in milliseconds. */
	private static final long ANIMATION_DURATION = 300;

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The maker of the phone as one of the Constants codes (MEIZU, SAMSUNG, XIAOMI, HUAWEI),
	 * from Build.MANUFACTURER; 0 for any other maker.
	 */
	public static int cellphoneIdentityInit() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
		if (manufacturer.contains("meizu")) {
			return Constants.MEIZU;
		} else if (manufacturer.contains("samsung")) {
			return Constants.SAMSUNG;
		} else if (manufacturer.contains("xiaomi")) {
			return Constants.XIAOMI;
		} else if (manufacturer.contains("huawei")) {
			return Constants.HUAWEI;
		}
		return 0;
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

	/**
	 * With type 1 a grey, dimmed copy of the drawable (a muted or offline member); with any other
	 * type the copy's colours are restored. Null for a null drawable.
	 */
	public static Drawable mutableDrawable(Drawable drawable, int type) {
		if (drawable == null) {
			return null;
		}
		Drawable d = drawable.mutate();
		if (type == 1) {
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrix dim = new ColorMatrix();
			dim.setScale(0.6f, 0.6f, 0.6f, 1f);
			cm.postConcat(dim);
			d.setColorFilter(new ColorMatrixColorFilter(cm));
		} else {
			d.clearColorFilter();
		}
		return d;
	}

	/**
	 * Shows the soft keyboard when the screen opens.
	 */
	public static void openInput(Activity activity) {
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Slides the view vertically until its translationY is y.
	 */
	public static void goTranslateUP(View view, float y) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), y);
		animator.setDuration(ANIMATION_DURATION);
		animator.start();
	}

	/**
	 * Slides the view horizontally until its left edge is at x within its parent.
	 */
	public static void goTranslateRight(View view, Context context, float x) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "x", view.getX(), x);
		animator.setDuration(ANIMATION_DURATION);
		animator.start();
	}

	/**
	 * Fades the view in from transparent.
	 */
	public static void goAlpha(View view) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
		animator.setDuration(ANIMATION_DURATION);
		animator.start();
	}

	public static String getPhoneBrand() {
		return Build.BRAND;
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public static int[] getScreenWH(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}

	/**
	 * The MIME type for the extension of the URL, or null when it is not known.
	 */
	public static String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (TextUtils.isEmpty(extension)) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Brand, model, system version and screen of the device on one line; it is also written to
	 * the log.
	 */
	public static String getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String info = "brand=" + Build.BRAND + " model=" + Build.MODEL
				+ " manufacturer=" + Build.MANUFACTURER
				+ " android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT
				+ " screen=" + dm.widthPixels + "x" + dm.heightPixels + " density=" + dm.density;
		LogUtil.d(info);
		return info;
	}

	/**
	 * The phone's IMEI. Since Android 10 apps may no longer read it, so the device's ANDROID_ID
	 * is used when the system refuses or has none, and "" when there is neither.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getDeviceIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} catch (Exception e) {
			imei = null;
		}
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei == null ? "" : imei;
	}
}
