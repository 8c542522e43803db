package com.garbenor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter with a fixed page count whose pages are views. A page that leaves the pager is
 * kept and handed back to getView for the next page, which may reuse it or return a new view.
 */
public abstract class CommonPagerAdapter extends PagerAdapter {

	private int mPageCount;

	private List<View> mListRecycled = new ArrayList<View>();

	/**
	 * Does not refresh the pager; call notifyDataSetChanged when the adapter is already set.
	 */
	public void setPageCount(int nCount) {
		mPageCount = nCount;
	}

	@Override
	public int getCount() {
		return mPageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View recycled = null;
		if (mListRecycled.size() > 0) {
			recycled = mListRecycled.remove(mListRecycled.size() - 1);
		}
		View v = getView(recycled, position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);
		mListRecycled.add(v);
	}

	/**
	 * @param v a page view no longer shown, or null
	 * @param nPos the page to build
	 */
	protected abstract View getView(View v, int nPos);
}
