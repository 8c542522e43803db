/*
 * Builds an untitled dialog in code: a centred message above a full-width confirm button, with 16
 * dp of padding around and between them. The message, button text and click action may be set
 * before or after the dialog is shown; values set before are held in fields and applied when
 * onCreate builds the views, values set after go straight to the views.
 */
package com.garbenor.base.baseviews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;

/**
 * A small untitled dialog: a message and one confirm button whose text and action the caller
 * sets.
 */
public class SelfDialog extends Dialog {

	public interface onYesOnclickListener {
		public void onYesClick();
	}

	private TextView mTextViewMessage;
	private Button mButtonYes;
	private String mMessage;
	private String mYesText;
	private onYesOnclickListener mYesOnclickListener;

	public SelfDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, so it comes before the layout
		// is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();
		int nPadding = SystemUtils.dipToPixel(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(nPadding, nPadding, nPadding, nPadding);
		mTextViewMessage = new TextView(context);
		mTextViewMessage.setGravity(Gravity.CENTER);
		mTextViewMessage.setText(mMessage);
		layout.addView(mTextViewMessage, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mButtonYes = new Button(context);
		mButtonYes.setText(mYesText);
		mButtonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a click does nothing, and the click alone does not dismiss
				// the dialog.
				if (mYesOnclickListener != null) {
					mYesOnclickListener.onYesClick();
				}
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = nPadding;
		layout.addView(mButtonYes, lp);
		setContentView(layout);
	}

	public void setMessage(String message) {
		mMessage = message;
		// The view is null until onCreate runs; the field keeps the text for it until then.
		if (mTextViewMessage != null) {
			mTextViewMessage.setText(message);
		}
	}

	public void setYesOnclickListener(String yesText, onYesOnclickListener listener) {
		mYesText = yesText;
		mYesOnclickListener = listener;
		if (mButtonYes != null) {
			mButtonYes.setText(yesText);
		}
	}
}
