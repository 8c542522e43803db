/*
 * Fills a header grid with one TextView per string added to the inherited list. getView reuses the
 * cell it is given, or inflates one, and sets its text from getItem.
 */
package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.R;

/**
 * The weekday header above the month grids: one cell per day name.
 */
public class CalendarWeekAdapter extends SetBaseAdapter<String> {

	private Context mContext;

	public CalendarWeekAdapter(Context context) {
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_calendar_week, null);
		}
		// The layout's root must itself be a TextView, because the cell is cast directly with no
		// lookup by id.
		TextView tv = (TextView) convertView;
		tv.setText((String) getItem(position));
		return convertView;
	}
}
