package com.garbenor.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.gocom.R;

/**
 * Centred toast with an icon in front of the text, in the layout WarningToast uses. Type 0 shows
 * the success icon, any other type the failure icon.
 */
public class GoComToast {

	private Toast mToast;

	private GoComToast(Context context, CharSequence text, int duration, int type) {
		View v = LayoutInflater.from(context).inflate(R.layout.warning_toast, null);
		TextView textView = (TextView) v.findViewById(R.id.toast_content);
		ImageView imageView = (ImageView) v.findViewById(R.id.toast_image);
		imageView.setImageResource(type == 0 ? R.drawable.net_check_success : R.drawable.net_check_fail);
		textView.setText(text);
		mToast = new Toast(context);
		mToast.setDuration(duration);
		mToast.setView(v);
		mToast.setGravity(Gravity.CENTER, 0, 0);
	}

	public static GoComToast makeText(Context context, CharSequence text, int duration, int type) {
		return new GoComToast(context, text, duration, type);
	}

	public void show() {
		mToast.show();
	}
}
