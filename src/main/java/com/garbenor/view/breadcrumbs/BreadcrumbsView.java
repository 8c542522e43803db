package com.garbenor.view.breadcrumbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.view.breadcrumbs.model.BreadcrumbItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal, scrolling row of crumbs "A > B > C". Tapping a crumb before the last removes the
 * crumbs after it and tells the callback. The row scrolls to its end when a crumb is added.
 */
public class BreadcrumbsView extends HorizontalScrollView {

	/**
	 * Told after the row scrolled forward to a new crumb, and back after crumbs were removed.
	 */
	public interface ScrollAction {
		public void doScrollAction();

		public void doScrollActionBack();
	}

	private static final int COLOR_LAST = 0xff333333;
	private static final int COLOR_LINK = 0xff3a8ee6;

	private LinearLayout mLayoutItems;
	private List<BreadcrumbItem> mItems = new ArrayList<BreadcrumbItem>();
	private DefaultBreadcrumbsCallback mCallback;
	private ScrollAction mScrollAction;

	public BreadcrumbsView(Context context) {
		super(context);
		init();
	}

	public BreadcrumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		mLayoutItems = new LinearLayout(getContext());
		mLayoutItems.setOrientation(LinearLayout.HORIZONTAL);
		mLayoutItems.setGravity(Gravity.CENTER_VERTICAL);
		addView(mLayoutItems);
	}

	public void setCallback(DefaultBreadcrumbsCallback callback) {
		mCallback = callback;
	}

	public void onDoScrollAction(ScrollAction action) {
		mScrollAction = action;
	}

	public List<BreadcrumbItem> getItems() {
		return mItems;
	}

	public void setItems(List<BreadcrumbItem> items) {
		mItems = items;
		refreshViews();
	}

	public void addItem(BreadcrumbItem item) {
		mItems.add(item);
		refreshViews();
		post(new Runnable() {
			@Override
			public void run() {
				fullScroll(FOCUS_RIGHT);
				if (mScrollAction != null) {
					mScrollAction.doScrollAction();
				}
			}
		});
	}

	public void removeLastItem() {
		if (mItems.size() > 0) {
			removeItemsAfter(mItems.size() - 2);
		}
	}

	private void removeItemsAfter(int position) {
		while (mItems.size() > position + 1) {
			mItems.remove(mItems.size() - 1);
		}
		refreshViews();
		if (mScrollAction != null) {
			mScrollAction.doScrollActionBack();
		}
	}

	private void refreshViews() {
		mLayoutItems.removeAllViews();
		Context context = getContext();
		int nPadding = SystemUtils.dipToPixel(context, 6);
		for (int i = 0; i < mItems.size(); i++) {
			if (i > 0) {
				TextView arrow = new TextView(context);
				arrow.setText(">");
				arrow.setTextColor(COLOR_LAST);
				mLayoutItems.addView(arrow);
			}
			final int position = i;
			boolean bLast = i == mItems.size() - 1;
			TextView tv = new TextView(context);
			tv.setText(mItems.get(i).getSelectedItem());
			tv.setPadding(nPadding, nPadding, nPadding, nPadding);
			tv.setTextColor(bLast ? COLOR_LAST : COLOR_LINK);
			if (!bLast) {
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeItemsAfter(position);
						if (mCallback != null) {
							mCallback.onNavigateBack(mItems.get(position), position);
						}
					}
				});
			}
			mLayoutItems.addView(tv);
		}
	}
}
