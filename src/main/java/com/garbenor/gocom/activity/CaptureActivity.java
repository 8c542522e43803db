package com.garbenor.gocom.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Reads a QR code for a web page's "tdcode" call. The camera is not driven here: the code is
 * read from a picture chosen in the gallery, and its text goes back as the "scan_str" extra of an
 * OK result.
 */
public class CaptureActivity extends GCBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnAlbum).setOnClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.scan_qrcode;
		ba.mAddBackButton = true;
	}

	@Override
	public void onClick(View v) {
		launchPictureChoose(false);
	}

	/**
	 * The picture comes as a content Uri, or as the "data" Bitmap of a camera or crop result.
	 */
	@Override
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		Bitmap bmp = null;
		try {
			Uri uri = data.getData();
			if (uri != null) {
				InputStream is = getContentResolver().openInputStream(uri);
				try {
					bmp = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} else {
				bmp = (Bitmap) data.getParcelableExtra("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String text = bmp == null ? null : decode(bmp);
		if (text == null) {
			mToastManager.show(R.string.qrcode_not_found);
		} else {
			Intent intent = new Intent();
			intent.putExtra("scan_str", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * The text of the code zxing finds in the picture, or null.
	 */
	private static String decode(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
