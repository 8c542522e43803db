package com.garbenor.view.processbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.garbenor.gocom.R;
import com.garbenor.utils.SystemUtils;

/**
 * A Button that shows a process: progress 0 shows its own text, 1 to 99 the "in progress" text with
 * a bar along the bottom filled to the progress, 100 the "complete" text and -1 the "error" text.
 */
public class ActionProcessButton extends Button {

	private Paint mPaint = new Paint();
	private CharSequence mNormalText;
	private int mProgress;

	public ActionProcessButton(Context context) {
		super(context);
		mNormalText = getText();
	}

	public ActionProcessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNormalText = getText();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		if (progress == 0) {
			setText(mNormalText);
		} else if (progress == -1) {
			setText(R.string.process_button_error);
		} else if (progress >= 100) {
			setText(R.string.process_button_complete);
		} else {
			setText(R.string.process_button_progress);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mProgress > 0 && mProgress < 100) {
			int nBarHeight = SystemUtils.dipToPixel(getContext(), 3);
			mPaint.setColor(0x66ffffff);
			canvas.drawRect(0, getHeight() - nBarHeight, getWidth() * mProgress / 100f, getHeight(), mPaint);
		}
	}
}
