/*
 * Lets the user set the chat background in one of three ways: by opening
 * ChooseChatBackgroundActivity, by taking a photo, or by picking a picture from the phone. The
 * camera and gallery paths use the inherited launchCamera and launchPictureChoose helpers.
 * onSetCropExtra points the crop intent's output at the chat picture-choose file.
 * onPictureChooseResult then copies that file into the message folder under the fixed name
 * "background" and passes the copy's path to ChatBackgroundProvider. Both overrides rely on the
 * same FilePaths value, so the crop output and the copy source cannot drift apart.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.utils.FileHelper;

import java.io.File;

public class BackgroundActivity extends GCBaseActivity implements View.OnClickListener {

	private RelativeLayout selectLayout = null;
	private RelativeLayout selectfromcellphoneLayout = null;
	private RelativeLayout photographLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_chatBackground;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, BackgroundActivity.class);
		// With CLEAR_TOP, if this screen is already in the task, the activities above it are
		// cleared instead of a second copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	private void initControl() {
		selectLayout = (RelativeLayout) findViewById(R.id.background_select);
		selectfromcellphoneLayout = (RelativeLayout) findViewById(R.id.background_selectfromcellphone);
		photographLayout = (RelativeLayout) findViewById(R.id.background_photograph);
		selectLayout.setOnClickListener(this);
		selectfromcellphoneLayout.setOnClickListener(this);
		photographLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.background_select) {
			//选择
			ChooseChatBackgroundActivity.launch(this);
		}
		else if(view.getId() == R.id.background_photograph){
			//拍照
			launchCamera(false);
		}
		else if(view.getId() == R.id.background_selectfromcellphone)
		{
			//从手机选择
			launchPictureChoose();
		}
	}

	@Override
	protected void onPictureChooseResult(final Intent data) {
		super.onPictureChooseResult(data);
		// The file name is fixed, so each new choice overwrites the previous background at the
		// same path, and the saved path stays the same.
		final String newPath = IMFilePathManager.getInstance().getMessageFolderPath()+File.separator+"background";
		FileHelper.copyFile(newPath, FilePaths.getChatPictureChooseFilePath());
		ChatBackgroundProvider.saveBackground(newPath);
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
		// return-data false keeps the cropped bitmap out of the result Intent, so the result
		// arrives only as the file named by EXTRA_OUTPUT below.
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);

		// This must match the path that onPictureChooseResult copies from, or the saved background
		// would be a stale or missing file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}
}
