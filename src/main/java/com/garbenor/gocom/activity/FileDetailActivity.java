/*
 * Shows the name of a file handed over by launch and opens that file when the button is tapped.
 * launch puts the name and path into the intent, and onCreate reads them back into mName and
 * mPath. onClick then chooses between two routes. A local path goes straight to openFile. A path
 * that starts with "http" is first downloaded on a worker thread, and the result is handled back
 * on the UI thread.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.utils.HttpUtils;

import java.io.File;

/**
 * A file a web page hands over (WebViewActivity's getFile): its name and an open button. A file
 * on a server is first downloaded into the message folder under its name; a local path opens as
 * it is.
 */
public class FileDetailActivity extends GCBaseActivity implements View.OnClickListener {

	private String mName;
	private String mPath;

	public static void launch(Activity activity, String name, String path) {
		Intent intent = new Intent(activity, FileDetailActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("path", path);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mName = getIntent().getStringExtra("name");
		mPath = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.tvName)).setText(mName);
		findViewById(R.id.btnOpen).setOnClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.file;
		ba.mAddBackButton = true;
	}

	@Override
	public void onClick(View v) {
		// Both "http" and "https" paths pass this prefix test, so only paths without it are opened
		// in place.
		if (!mPath.startsWith("http")) {
			openFile(mPath, null, false, mName);
			return;
		}
		// Only the last segment of the name is kept. For example, "docs/a.pdf" is saved as a.pdf
		// in the message folder, which stops the name from pointing into a subfolder.
		final String localPath = IMFilePathManager.getInstance().getMessageFolderPath()
				+ File.separator + new File(String.valueOf(mName)).getName();
		showXProgressDialog();
		// The download result comes back as a boolean, so the download runs off the UI thread to
		// keep the screen responsive.
		new Thread() {
			@Override
			public void run() {
				final boolean bSuccess = HttpUtils.doDownload(mPath, localPath, null, null, null);
				// Views and the dialog must be touched on the UI thread, so dismissing the dialog
				// and opening the file are posted back there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissXProgressDialog();
						if (bSuccess) {
							openFile(localPath, null, false, mName);
						} else {
							mToastManager.show(R.string.file_downloading_failed);
						}
					}
				});
			}
		}.start();
	}
}
