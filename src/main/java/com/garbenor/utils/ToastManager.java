package com.garbenor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One short toast for the whole app: a new text replaces the one on screen instead of queueing
 * behind it. show may be called from any thread; the toast is shown on the main thread.
 */
public class ToastManager {

	private static ToastManager sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Toast mToast;

	private ToastManager(Context appContext) {
		mContext = appContext;
	}

	/**
	 * The manager of the context's application; a new application (as in a new test) gets a new
	 * one.
	 */
	public static synchronized ToastManager getInstance(Context context) {
		Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new ToastManager(appContext);
		}
		return sInstance;
	}

	public void show(int resId) {
		show(mContext.getString(resId));
	}

	public void show(final CharSequence text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showOnMainThread(text);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showOnMainThread(text);
				}
			});
		}
	}

	private void showOnMainThread(CharSequence text) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
