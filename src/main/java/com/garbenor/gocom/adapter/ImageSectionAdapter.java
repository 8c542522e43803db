package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.gocom.R;

/**
 * A single picture row telling that the search found nobody. It has no item and takes no tap.
 */
public class ImageSectionAdapter extends BaseAdapter {

	private Context mContext;

	public ImageSectionAdapter(Context context) {
		mContext = context;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_image_section, null);
		}
		return convertView;
	}
}
