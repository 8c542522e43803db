package com.garbenor.gocom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.gocom.R;

import java.util.Calendar;

/**
 * The day grid of one month, seven columns from Sunday. The cells before the 1st are empty. Each
 * cell is a LinearLayout whose first child shows the day; for the days of the month that child
 * carries itself as its tag, which is how a tap tells a day from an empty cell. Today is drawn in
 * green.
 */
public class CalendarAdapter extends BaseAdapter {

	/**
	 * Today's cell and today's day text, from the last grid that drew the current month; the
	 * screen clears them when it opens.
	 */
	public static View todayTv;
	public static TextView todayText;

	private Context mContext;
	private int mYear;
	private int mMonth;

	/**
	 * Cells before the 1st: 0 when the month starts on a Sunday.
	 */
	private int mFirstDayOffset;
	private int mDayCount;

	private int mTodayYear;
	private int mTodayMonth;
	private int mTodayDay;

	/**
	 * @param month 1 to 12
	 */
	public CalendarAdapter(Context context, int year, int month) {
		mContext = context;
		mYear = year;
		mMonth = month;
		Calendar c = Calendar.getInstance();
		mTodayYear = c.get(Calendar.YEAR);
		mTodayMonth = c.get(Calendar.MONTH) + 1;
		mTodayDay = c.get(Calendar.DAY_OF_MONTH);
		c.clear();
		c.set(year, month - 1, 1);
		mFirstDayOffset = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		mDayCount = c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getCount() {
		return mFirstDayOffset + mDayCount;
	}

	/**
	 * The day of the month, or null for an empty cell.
	 */
	@Override
	public Object getItem(int position) {
		int day = position - mFirstDayOffset + 1;
		return day >= 1 ? Integer.valueOf(day) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_calendar_day, null);
		}
		LinearLayout ll = (LinearLayout) convertView;
		TextView tv = (TextView) ll.getChildAt(0);
		Integer day = (Integer) getItem(position);
		if (day == null) {
			tv.setText("");
			tv.setTag(null);
		} else {
			tv.setText(String.valueOf(day));
			tv.setTag(tv);
			if (mYear == mTodayYear && mMonth == mTodayMonth && day == mTodayDay) {
				tv.setTextColor(mContext.getResources().getColor(R.color.green_light));
				todayTv = ll;
				todayText = tv;
			} else {
				tv.setTextColor(mContext.getResources().getColor(R.color.text_select));
			}
		}
		return convertView;
	}
}
