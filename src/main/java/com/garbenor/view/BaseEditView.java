package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the chat input bars. It owns the soft keyboard and the panels that pull up under the
 * input row (expressions, plugins): only one of them is open at a time, and opening the keyboard
 * closes any open panel first. Subclasses set mEditText and add their layout.
 */
public class BaseEditView extends LinearLayout {

	/**
	 * Set by the subclasses and their screens: the plugin panel is the one that should stay open.
	 */
	public boolean isShowMoreSet;

	/**
	 * Set by the subclasses and their screens: true while the panels are closed, as they start.
	 */
	public boolean isHide = true;

	protected EditText mEditText;

	protected InputMethodManager mInputMethodManager;

	/**
	 * True from showInputMethod until 100 ms after hideInputMethod.
	 */
	protected boolean mInputMethodVisible;

	protected List<PullUpViewWrapper> mListPullUpViewWrapper = new ArrayList<PullUpViewWrapper>();

	public BaseEditView(Context context) {
		super(context);
		init();
	}

	public BaseEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Registers a panel. A panel registered again gets a new wrapper, which measures its height
	 * anew.
	 */
	public void addPullUpView(View view) {
		removePullUpView(view);
		mListPullUpViewWrapper.add(new PullUpViewWrapper(view));
	}

	public void removePullUpView(View view) {
		PullUpViewWrapper wrapper = findWrapper(view);
		if (wrapper != null) {
			removeCallbacks(wrapper);
			removeCallbacks(wrapper.mRunnableDelayShow);
			mListPullUpViewWrapper.remove(wrapper);
		}
	}

	protected PullUpViewWrapper findWrapper(View view) {
		for (PullUpViewWrapper wrapper : mListPullUpViewWrapper) {
			if (wrapper.mView == view) {
				return wrapper;
			}
		}
		return null;
	}

	public boolean isPullUpViewVisible(View view) {
		PullUpViewWrapper wrapper = findWrapper(view);
		return wrapper != null && wrapper.mVisible;
	}

	public void hidePullUpView(View view, boolean bAnim) {
		PullUpViewWrapper wrapper = findWrapper(view);
		if (wrapper != null) {
			wrapper.hide(bAnim);
		}
	}

	public void hideAllPullUpView(boolean bAnim) {
		for (PullUpViewWrapper wrapper : mListPullUpViewWrapper) {
			wrapper.hide(bAnim);
		}
	}

	/**
	 * Opens a panel. The keyboard, or any other open panel, is closed first, and the panel then
	 * opens after a short delay.
	 */
	public void showPullUpview(View view) {
		if (mInputMethodVisible) {
			hideInputMethod();
			PullUpViewWrapper wrapper = findWrapper(view);
			if (wrapper != null) {
				wrapper.show(true);
			}
		} else {
			boolean bDelay = false;
			for (PullUpViewWrapper wrapper : mListPullUpViewWrapper) {
				if (wrapper.mVisible && wrapper.mView != view) {
					wrapper.hide(true);
					bDelay = true;
				}
			}
			PullUpViewWrapper wrapper = findWrapper(view);
			if (wrapper != null) {
				wrapper.show(bDelay);
			}
		}
	}

	/**
	 * Opens the keyboard on mEditText. An open panel is closed first and the keyboard follows
	 * 200 ms later.
	 */
	public void showInputMethod() {
		mInputMethodVisible = true;
		removeCallbacks(mRunnableDelaySetInputMethodVisible);
		for (PullUpViewWrapper wrapper : mListPullUpViewWrapper) {
			if (wrapper.mVisible) {
				wrapper.hide(true);
				postDelayed(mRunnableDelayShowInputMethod, 200);
				return;
			}
		}
		openInputMethod();
	}

	/**
	 * Closes the keyboard. The editor stops taking focus from touches until showInputMethod.
	 */
	public void hideInputMethod() {
		mEditText.setFocusableInTouchMode(false);
		mEditText.clearFocus();
		if (mInputMethodManager.isActive()) {
			mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		postDelayed(mRunnableDelaySetInputMethodVisible, 100);
	}

	private void openInputMethod() {
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		mInputMethodManager.showSoftInput(mEditText, 0);
	}

	private Runnable mRunnableDelayShowInputMethod = new Runnable() {
		@Override
		public void run() {
			openInputMethod();
		}
	};

	private Runnable mRunnableDelaySetInputMethodVisible = new Runnable() {
		@Override
		public void run() {
			mInputMethodVisible = false;
		}
	};

	/**
	 * Animates a panel's layout height between 0 and its natural height, one frame per posted run.
	 */
	protected class PullUpViewWrapper implements Runnable {

		public final View mView;
		public Scroller mScroller = new Scroller(getContext());
		public boolean mVisible;
		public int mHeight;

		public PullUpViewWrapper(View view) {
			mView = view;
			measureView(mView);
			mHeight = mView.getMeasuredHeight();
			mVisible = true;
		}

		public Runnable mRunnableDelayShow = new Runnable() {

			@Override
			public void run() {
				show(false);
			}
		};

		public void show(boolean bDelay) {
			if (bDelay) {
				postDelayed(mRunnableDelayShow, 200);
			} else {
				mVisible = true;
				mScroller.startScroll(0, mView.getHeight(), 0, mHeight - mView.getHeight());
				post(this);
			}
		}

		public void hide(boolean bAnim) {
			removeCallbacks(mRunnableDelayShow);
			if (mVisible) {
				mVisible = false;
				if (bAnim) {
					mScroller.startScroll(0, mView.getHeight(), 0, 0 - mView.getHeight());
					post(this);
				} else {
					removeCallbacks(this);
					ViewGroup.LayoutParams lp = mView.getLayoutParams();
					lp.height = 0;
					mView.setLayoutParams(lp);
				}
			}
		}

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				ViewGroup.LayoutParams lp = mView.getLayoutParams();
				lp.height = mScroller.getCurrY();
				mView.setLayoutParams(lp);
				post(this);
			}
		}

		private void measureView(View v) {
			ViewGroup.LayoutParams p = v.getLayoutParams();
			if (p == null) {
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			int nWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
			int nHeight = p.height;
			int nHeightSpec;
			if (nHeight > 0) {
				nHeightSpec = MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY);
			} else {
				nHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			}
			v.measure(nWidthSpec, nHeightSpec);
		}
	}
}
