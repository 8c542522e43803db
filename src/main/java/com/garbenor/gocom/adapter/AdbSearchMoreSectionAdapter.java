package com.garbenor.gocom.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.utils.StringUitls;

/**
 * The summary row on top of a full search result, e.g. "共12条相关记录", with the count
 * highlighted. It has no item and takes no tap.
 */
public class AdbSearchMoreSectionAdapter extends BaseAdapter {

	private Context mContext;
	private String mText;
	private String mCount;
	private boolean mIsShow = true;

	public AdbSearchMoreSectionAdapter(Context context, String text, String count) {
		mContext = context;
		mText = text;
		mCount = count;
	}

	/**
	 * Does not refresh; the count to highlight stays the one given at construction.
	 */
	public void setText(String text) {
		mText = text;
	}

	public void setVisible(boolean bShow) {
		mIsShow = bShow;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_adb_search_more_section, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvName);
		tv.setText(Html.fromHtml(StringUitls.getColorText(mCount, mText)));
		tv.setVisibility(mIsShow ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
