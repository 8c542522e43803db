/*
 * Lets the user choose between compressed and raw picture transfer. On creation it highlights the
 * option matching ConfigManager's current compressed flag. A tap on either row moves the
 * highlight, writes the new flag back to ConfigManager and closes the screen.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.im.ConfigManager;

public class PictureTransferSetupActivity extends GCBaseActivity implements View.OnClickListener{
	public static void launch(Activity activity) {
		Intent it = new Intent(activity,PictureTransferSetupActivity.class);
		// CLEAR_TOP reuses an instance already in the task: activities above it are removed
		// instead of a second copy being stacked.
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(it);
	}
	
	private ImageView radioCompressedBtn;
	private ImageView radioRawBtn;
	private RelativeLayout pic_compressed_ly,pic_raw_ly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
	}

	private void initControl() {
		radioCompressedBtn = (ImageView)findViewById(R.id.picCompressedBtn);
		radioRawBtn = (ImageView)findViewById(R.id.picRawBtn);
		pic_compressed_ly = (RelativeLayout)findViewById(R.id.pic_compressed_layout);
		pic_raw_ly = (RelativeLayout)findViewById(R.id.pic_raw_layout);
		
		// Exactly one of the two images carries the blue choice background, and the other has its
		// background cleared. This keeps the pair behaving like a radio group.
		if (ConfigManager.getInstance().isPictureTransferCompressed()) {
			radioCompressedBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			radioRawBtn.setBackground(null);
		} else {
			radioRawBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			radioCompressedBtn.setBackground(null);
		}
		
		// The click listeners sit on the whole row layouts rather than on the small images, so
		// onClick switches on the layout ids.
		pic_compressed_ly.setOnClickListener(this);
		pic_raw_ly.setOnClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.setup_picture_transfer;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pic_compressed_layout:{
			radioRawBtn.setBackground(null);
			radioCompressedBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			ConfigManager.getInstance().setPictureTransferCompressed(true);
			break;
		}
		case R.id.pic_raw_layout:{
			radioRawBtn.setBackgroundResource(R.drawable.fontsize_blue_choose);
			radioCompressedBtn.setBackground(null);
			ConfigManager.getInstance().setPictureTransferCompressed(false);
			break;
		}
		}
		// Runs for every clicked view, so choosing either option closes the screen right after the
		// setting is saved, even when it was already selected.
		finish();
	}
}
