/*
 * The preview surface drives the camera's life: surfaceCreated opens the camera and starts the
 * preview, and surfaceDestroyed stops any recording and then frees the camera. Whether
 * mMediaRecorder is set tells onClick to start or to stop. startRecord lends the unlocked camera
 * to a new recorder, and releaseRecorder locks it back. stopRecord times the clip by the clock and
 * registers the file.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;

import java.io.File;

/**
 * Records a video for a chat with the back camera. The record button starts and stops; the
 * recording is handed back as a file: uri and entered in the media store with its duration, which
 * is where the chat reads the duration from. The album button leaves for the chat's picture
 * chooser instead (RETURN_PHOTO).
 */
public class CameraActivity extends GCBaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

	private SurfaceHolder mSurfaceHolder;
	/**
	 * Null until surfaceCreated opens it, and again after a failed open or a release; startRecord
	 * refuses to record without it.
	 */
	private Camera mCamera;
	/**
	 * Set only while a recording runs; onClick uses this as the start/stop toggle.
	 */
	private MediaRecorder mMediaRecorder;
	private File mVideoFile;
	/**
	 * Wall-clock start, shared by the timer display and the duration stopRecord stores.
	 */
	private long mStartTime;
	private TextView mTextViewTime;
	private Handler mHandler = new Handler();

	/**
	 * Shows the time recorded, "mm:ss", once a second while recording.
	 */
	private Runnable mTimeRunnable = new Runnable() {
		@Override
		public void run() {
			long nSeconds = (System.currentTimeMillis() - mStartTime) / 1000;
			// For example, 125 seconds shows "02:05"; minutes are not wrapped, so 3700 seconds
			// shows "61:40".
			mTextViewTime.setText(String.format("%02d:%02d", nSeconds / 60, nSeconds % 60));
			// Reposts itself until stopRecord or surfaceDestroyed removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	public static void launchForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mTextViewTime = (TextView) findViewById(R.id.tvTime);
		findViewById(R.id.btnRecord).setOnClickListener(this);
		findViewById(R.id.btnAlbum).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRecord) {
			if (mMediaRecorder == null) {
				startRecord();
			} else {
				stopRecord();
			}
		} else if (v.getId() == R.id.btnAlbum) {
			mEventManager.pushEvent(EventCode.RETURN_PHOTO);
			finish();
		}
	}

	private void startRecord() {
		if (mCamera == null) {
			mToastManager.show(R.string.prompt_record_fail);
			return;
		}
		// Saved next to camera.jpg in the camera folder, with a millisecond name so each recording
		// gets its own file.
		mVideoFile = new File(new File(FilePaths.getCameraSaveFilePath()).getParent(),
				"video_" + System.currentTimeMillis() + ".mp4");
		try {
			// The camera must be unlocked before setCamera so the recorder can drive it;
			// releaseRecorder locks it again.
			mCamera.unlock();
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setCamera(mCamera);
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Comes after both sources are set and before the output file, because the profile
			// fixes the output format and encoders.
			mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
			mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
			mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			mStartTime = System.currentTimeMillis();
			mHandler.post(mTimeRunnable);
		} catch (Exception e) {
			e.printStackTrace();
			// Drops the half-built recorder so that the next click tries to start again instead of
			// stopping.
			releaseRecorder();
			mToastManager.show(R.string.prompt_record_fail);
		}
	}

	private void stopRecord() {
		mHandler.removeCallbacks(mTimeRunnable);
		// Measured before stop, in milliseconds, and later stored as the media store's DURATION.
		long duration = System.currentTimeMillis() - mStartTime;
		try {
			mMediaRecorder.stop();
		} catch (Exception e) {
			// Stopped too soon after starting: nothing was recorded.
			e.printStackTrace();
			releaseRecorder();
			// The partial file is removed and no result is set; the screen stays open so the user
			// can record again.
			mVideoFile.delete();
			mToastManager.show(R.string.prompt_record_fail);
			return;
		}
		// Frees the recorder and relocks the camera before the file is registered and the screen
		// finishes.
		releaseRecorder();
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, mVideoFile.getAbsolutePath());
			values.put(MediaStore.Video.Media.DISPLAY_NAME, mVideoFile.getName());
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Video.Media.DURATION, duration);
			getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			// Without the entry the chat sends the video with no duration.
			e.printStackTrace();
		}
		Intent data = new Intent();
		data.setData(Uri.fromFile(mVideoFile));
		setResult(RESULT_OK, data);
		finish();
	}

	private void releaseRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening fails, mCamera ends up null and startRecord shows the failure toast
			// instead of recording.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHandler.removeCallbacks(mTimeRunnable);
		// The recorder goes first, because it holds the unlocked camera that releaseCamera then
		// frees.
		releaseRecorder();
		releaseCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
