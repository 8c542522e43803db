package com.garbenor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbenor.mediarecord.AsyncMediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The one voice recorder of the app. Records into one file of the cache folder, which the
 * listener takes once the recording has stopped; tells its listeners on the main thread, also
 * when a recording passes the longest time allowed, which stops it.
 */
public class MediaRecordManager implements AsyncMediaRecorder.OnRecordListener,
		AsyncMediaRecorder.OnValueChangedListener {

	/** Shorter recordings are not sent. */
	private static final int MIN_RECORD_TIME = 1000;
	/** RecordViewHelper.RECORDLIMITEDTIME seconds. */
	private static final int MAX_RECORD_TIME = 60 * 1000;

	private static MediaRecordManager sInstance;

	public static MediaRecordManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRecordManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private AsyncMediaRecorder mAsyncMediaRecorder;
	private AsyncMediaRecorder.OnValueChangedListener mOnValueChangedListener;
	private List<OnRecordListener> mListListener = new ArrayList<OnRecordListener>();
	private String mRecordFilePath;
	private long mStartTime;

	private MediaRecordManager(Context context) {
		mContext = context;
	}

	/**
	 * Readies the recorder; the loudness of what is recorded goes to the listener, the one of the
	 * screen that opened it last.
	 */
	public void open(AsyncMediaRecorder.OnValueChangedListener listener) {
		mOnValueChangedListener = listener;
		if (mAsyncMediaRecorder == null) {
			mAsyncMediaRecorder = new AsyncMediaRecorder(this, this);
			mAsyncMediaRecorder.open();
		}
	}

	public void close() {
		mHandler.removeCallbacks(mRunnableExceedMaxTime);
		if (mAsyncMediaRecorder != null) {
			mAsyncMediaRecorder.close();
			mAsyncMediaRecorder = null;
		}
	}

	public void addOnRecordListener(OnRecordListener listener) {
		if (!mListListener.contains(listener)) {
			mListListener.add(listener);
		}
	}

	public void removeOnRecordListener(OnRecordListener listener) {
		mListListener.remove(listener);
	}

	public void startRecord() {
		// another screen may have closed the recorder since this one opened it
		open(mOnValueChangedListener);
		mRecordFilePath = SystemUtils.getExternalCachePath(mContext) + File.separator + "record.amr";
		new File(mRecordFilePath).delete();
		mAsyncMediaRecorder.startRecord(mRecordFilePath);
	}

	public void stopRecord() {
		mHandler.removeCallbacks(mRunnableExceedMaxTime);
		if (mAsyncMediaRecorder != null) {
			mAsyncMediaRecorder.stopRecord();
		}
	}

	public String getRecordFilePath() {
		return mRecordFilePath;
	}

	@Override
	public void onValueChanged(double volume) {
		if (mOnValueChangedListener != null) {
			mOnValueChangedListener.onValueChanged(volume);
		}
	}

	@Override
	public void onStarted(final boolean bSuccess) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bSuccess) {
					mStartTime = System.currentTimeMillis();
					mHandler.postDelayed(mRunnableExceedMaxTime, MAX_RECORD_TIME);
				}
				for (OnRecordListener listener : new ArrayList<OnRecordListener>(mListListener)) {
					listener.onStarted(bSuccess);
				}
			}
		});
	}

	@Override
	public void onStoped() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(mRunnableExceedMaxTime);
				boolean bBeyondMinTime = System.currentTimeMillis() - mStartTime >= MIN_RECORD_TIME;
				for (OnRecordListener listener : new ArrayList<OnRecordListener>(mListListener)) {
					listener.onStoped(bBeyondMinTime);
				}
			}
		});
	}

	@Override
	public void onError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(mRunnableExceedMaxTime);
				for (OnRecordListener listener : new ArrayList<OnRecordListener>(mListListener)) {
					listener.onInterrupted();
				}
			}
		});
	}

	private Runnable mRunnableExceedMaxTime = new Runnable() {
		@Override
		public void run() {
			for (OnRecordListener listener : new ArrayList<OnRecordListener>(mListListener)) {
				listener.onExceedMaxTime();
			}
			stopRecord();
		}
	};

	public static interface OnRecordListener {
		public void onStarted(boolean bSuccess);

		/**
		 * The recording has stopped; bBeyondMinTime is false when it was too short to send.
		 */
		public void onStoped(boolean bBeyondMinTime);

		public void onExceedMaxTime();

		/** The recorder failed while recording. */
		public void onInterrupted();
	}
}
