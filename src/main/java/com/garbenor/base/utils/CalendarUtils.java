package com.garbenor.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化。
 */
public class CalendarUtils {

	/**
	 * The current time as "yyyyMMdd_HHmmss", fit for a file name.
	 */
	public static String clockTimeOfCurrentMillis() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
	}
}
