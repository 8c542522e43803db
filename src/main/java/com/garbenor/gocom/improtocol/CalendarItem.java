/*
 * Plain holder for one calendar entry's date string, year, month, id, name and Android context,
 * all set by the constructor.
 */
package com.garbenor.gocom.improtocol;

import android.content.Context;

import java.util.ArrayList;

public class CalendarItem {

	public Context context;
	public String mDate;
	public String id;
	public String name;
	public int month;
	public int year;
	public ArrayList<String> days;

	public CalendarItem(Context context, String date, int year, int month, String id, String name) {
		this.context = context;
		mDate = date;
		this.year = year;
		this.month = month;
		this.id = id;
		this.name = name;
	}

	public String getDate() {
		return mDate;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/**
	 * days is never assigned in this class, so this returns null unless a caller sets the public
	 * field.
	 */
	public ArrayList getDayList() {
		return days;
	}

	public Context getContext() {
		return context;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
