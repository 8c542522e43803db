/*
 * Builds a centered Toast from the warning_toast layout, showing the warning_notice image beside
 * the given text. Callers create an instance with makeText and then call show, mirroring the
 * platform Toast API.
 */
package com.garbenor.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.gocom.R;

public class WarningToast {

	private Toast mToast;
	
	private WarningToast(Context context, CharSequence text, int duration,int type){
		// Inflating with a null parent means the layout root's own layout_ attributes are not
		// applied.
		View v = LayoutInflater.from(context).inflate(R.layout.warning_toast, null);
		
		TextView textView = (TextView) v.findViewById(R.id.toast_content);
		ImageView imageView = (ImageView) v.findViewById(R.id.toast_image);
		imageView.setImageResource(R.drawable.warning_notice);
		textView.setText(text);
		mToast = new Toast(context);
		mToast.setDuration(duration);
 		mToast.setView(v);
		mToast.setGravity(Gravity.CENTER, 0, 0);
	}
	
	
	public static WarningToast makeText(Context context, CharSequence text, int duration,int type) {
		
		return new WarningToast(context, text, duration,type);
	}
	
	public void show(){
		if (mToast!=null) {
			mToast.show();
		}
	}
}
