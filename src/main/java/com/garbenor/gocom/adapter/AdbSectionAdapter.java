/*
 * Serves exactly one row showing the text given at construction, reusing the recycled row when the
 * list supplies one.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.gocom.R;

/**
 * The header row of a section: its letter or title. It has no item and takes no tap.
 */
public class AdbSectionAdapter extends BaseAdapter {

	private Context mContext;
	private String mText;

	public AdbSectionAdapter(Context context, String text) {
		mContext = context;
		mText = text;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// Null because the row stands for no data item.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// A disabled position is treated as a separator and gets neither click nor selection.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root's layout parameters from the XML are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_adb_section, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvName);
		tv.setText(mText);
		return convertView;
	}
}
