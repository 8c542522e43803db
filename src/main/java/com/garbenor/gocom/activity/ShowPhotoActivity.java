package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;

import java.io.File;

/**
 * Shows a picture chosen for a chat before it is sent. "Send" hands it to the chat screen that
 * started this one (SEND_PHOTO with that screen's class name); back drops it.
 */
public class ShowPhotoActivity extends GCBaseActivity {

	private String mPath;
	private String mDisplayName;
	private String mClassName;

	public static void launch(Activity activity, String path, String displayName, int requestCode) {
		Intent intent = new Intent(activity, ShowPhotoActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("displayName", displayName);
		intent.putExtra("className", activity.getClass().getName());
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPath = getIntent().getStringExtra("path");
		mDisplayName = getIntent().getStringExtra("displayName");
		mClassName = getIntent().getStringExtra("className");
		addButtonInTitleRight(R.string.send);
		ImageView imageView = (ImageView) findViewById(R.id.ivPhoto);
		Glide.with(this).load(new File(mPath)).into(imageView);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		// No result is set: the chat's request code for this screen is never generated, so a
		// RESULT_OK under code 0 would reach its camera handler.
		mEventManager.pushEvent(EventCode.SEND_PHOTO, mPath, mDisplayName, mClassName);
		finish();
	}
}
