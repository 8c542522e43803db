package com.garbenor.mediarecord;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Records AMR voice notes with a MediaRecorder on a thread of its own, so preparing and stopping
 * never hold up the screen. While recording it tells the loudness every 100 ms. The callbacks of
 * both listeners come on the recorder's thread.
 */
public class AsyncMediaRecorder {

	/**
	 * A start or stop is under way on the recorder's thread; another start is refused meanwhile.
	 */
	public static boolean mDoing;

	private static final int VALUE_INTERVAL = 100;

	private OnValueChangedListener mOnValueChangedListener;
	private OnRecordListener mOnRecordListener;
	private HandlerThread mThread;
	private Handler mHandler;
	private MediaRecorder mMediaRecorder;

	public AsyncMediaRecorder(OnValueChangedListener valueListener, OnRecordListener recordListener) {
		mOnValueChangedListener = valueListener;
		mOnRecordListener = recordListener;
	}

	public void open() {
		mThread = new HandlerThread("AsyncMediaRecorder");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	/**
	 * Ends a recording under way, without telling it, and the thread.
	 */
	public void close() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				release();
			}
		});
		mThread.quitSafely();
	}

	public void startRecord(final String strFilePath) {
		if (mDoing) {
			return;
		}
		mDoing = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean bSuccess = doStart(strFilePath);
				mDoing = false;
				if (mOnRecordListener != null) {
					mOnRecordListener.onStarted(bSuccess);
				}
				if (bSuccess) {
					mHandler.postDelayed(mRunnableValue, VALUE_INTERVAL);
				}
			}
		});
	}

	public void stopRecord() {
		mDoing = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacks(mRunnableValue);
				doStop();
				mDoing = false;
				if (mOnRecordListener != null) {
					mOnRecordListener.onStoped();
				}
			}
		});
	}

	private boolean doStart(String strFilePath) {
		release();
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				if (mOnRecordListener != null) {
					mOnRecordListener.onError();
				}
			}
		});
		try {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(strFilePath);
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			release();
			return false;
		}
	}

	private void doStop() {
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// stopped before any sound was taken: the file holds no frame
				e.printStackTrace();
			}
			release();
		}
	}

	private void release() {
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * Loudness in decibels above an amplitude of 10: about 10 for quiet, 70 at the loudest.
	 */
	private Runnable mRunnableValue = new Runnable() {
		@Override
		public void run() {
			if (mMediaRecorder != null) {
				int nAmplitude = mMediaRecorder.getMaxAmplitude();
				double volume = nAmplitude > 0 ? 20 * Math.log10(nAmplitude / 10.0) : 0;
				if (mOnValueChangedListener != null) {
					mOnValueChangedListener.onValueChanged(volume);
				}
				mHandler.postDelayed(this, VALUE_INTERVAL);
			}
		}
	};

	public static interface OnValueChangedListener {
		public void onValueChanged(double volume);
	}

	public static interface OnRecordListener {
		public void onStarted(boolean bSuccess);

		public void onStoped();

		/** The recorder failed while recording. */
		public void onError();
	}
}
