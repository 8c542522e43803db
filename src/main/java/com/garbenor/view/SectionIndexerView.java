package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter bar beside a list: draws the section names top to bottom (each at most 20dp tall,
 * the column centred) and, while touched, reports the index of the section under the finger and
 * shows its name in the prompt view.
 */
public class SectionIndexerView extends View {

	public interface OnSectionListener {
		public void onSectionSelected(SectionIndexerView view, int section);
	}

	private List<String> mSections = new ArrayList<String>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextViewPrompt;
	private OnSectionListener mOnSectionListener;
	private int mSectionTouched = -1;
	private int mMaxItemHeight;

	public SectionIndexerView(Context context) {
		super(context);
		init();
	}

	public SectionIndexerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mMaxItemHeight = SystemUtils.dipToPixel(getContext(), 20);
		mPaint.setColor(0xff666666);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(SystemUtils.sp2px(getContext(), 12));
	}

	public void setSections(List<String> sections) {
		mSections = sections;
		invalidate();
	}

	public void setOnSectionListener(OnSectionListener listener) {
		mOnSectionListener = listener;
	}

	/**
	 * The view that shows the touched section's name; it is hidden when the finger lifts.
	 */
	public void setTextViewPrompt(TextView textView) {
		mTextViewPrompt = textView;
	}

	private int getItemHeight() {
		int nCount = mSections.size();
		if (nCount == 0) {
			return mMaxItemHeight;
		}
		return Math.min(mMaxItemHeight, getHeight() / nCount);
	}

	private int getTopOfSections() {
		return (getHeight() - getItemHeight() * mSections.size()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int nItemHeight = getItemHeight();
		int nTop = getTopOfSections();
		float x = getWidth() / 2f;
		float baseline = (nItemHeight - mPaint.ascent() - mPaint.descent()) / 2f;
		for (int i = 0; i < mSections.size(); i++) {
			canvas.drawText(mSections.get(i), x, nTop + i * nItemHeight + baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (mSections.size() > 0) {
				int nSection = (int) ((event.getY() - getTopOfSections()) / getItemHeight());
				nSection = Math.max(0, Math.min(mSections.size() - 1, nSection));
				if (nSection != mSectionTouched) {
					mSectionTouched = nSection;
					if (mTextViewPrompt != null) {
						mTextViewPrompt.setText(mSections.get(nSection));
						mTextViewPrompt.setVisibility(View.VISIBLE);
					}
					if (mOnSectionListener != null) {
						mOnSectionListener.onSectionSelected(this, nSection);
					}
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mSectionTouched = -1;
			if (mTextViewPrompt != null) {
				mTextViewPrompt.setVisibility(View.GONE);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
