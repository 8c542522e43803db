package com.garbenor.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间的解析与显示。All times are milliseconds since 1970 in the device's time zone.
 */
public class DateUtils {

	private static final String FORMAT_FULL = "yyyy-MM-dd HH:mm:ss";

	/**
	 * "yyyy-MM-dd HH:mm:ss" to its milliseconds as a decimal string, or null when the text does
	 * not parse.
	 */
	public static String stringtoLong(String strTime) {
		if (TextUtils.isEmpty(strTime)) {
			return null;
		}
		try {
			Date date = new SimpleDateFormat(FORMAT_FULL, Locale.getDefault()).parse(strTime);
			return String.valueOf(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True for a real calendar date written "yyyy-MM-dd" (a single-digit month or day is
	 * accepted), such as a birthday; false for anything else, including null.
	 */
	public static boolean isDate(String strDate) {
		if (TextUtils.isEmpty(strDate) || !strDate.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		sdf.setLenient(false);
		try {
			sdf.parse(strDate);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * The day of the time as "yyyy-M-d", e.g. "2024-3-5".
	 */
	public static String getDate(long lTime) {
		return new SimpleDateFormat("yyyy-M-d", Locale.getDefault()).format(new Date(lTime));
	}

	public static boolean isToday(long lTime) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lTime);
		return now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isInCurrentYear(long lTime) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lTime);
		return now.get(Calendar.YEAR) == c.get(Calendar.YEAR);
	}

	private static boolean isYesterday(long lTime) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -1);
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(lTime);
		return c.get(Calendar.YEAR) == t.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Time of an important message or reply: "HH:mm" today, "昨天 HH:mm" yesterday,
	 * "MM-dd HH:mm" earlier this year, else "yyyy-MM-dd HH:mm".
	 */
	public static String importantMsgTime(long lTime) {
		Date date = new Date(lTime);
		if (isToday(lTime)) {
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		} else if (isYesterday(lTime)) {
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		} else if (isInCurrentYear(lTime)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}

	/**
	 * Time of a moment or comment relative to now: "刚刚" under a minute, "N分钟前" under an hour,
	 * "N小时前" earlier today, "昨天 HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd".
	 */
	public static String timeLogic(long lTime) {
		long diff = System.currentTimeMillis() - lTime;
		if (diff < 0) {
			diff = 0;
		}
		if (diff < 60 * 1000L) {
			return "刚刚";
		} else if (diff < 60 * 60 * 1000L) {
			return diff / (60 * 1000L) + "分钟前";
		} else if (isToday(lTime)) {
			return diff / (60 * 60 * 1000L) + "小时前";
		} else if (isYesterday(lTime)) {
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lTime));
		} else if (isInCurrentYear(lTime)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(lTime));
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(lTime));
	}

	/**
	 * Day heading of the group file list: "今天", "昨天", "M月d日" this year, else "yyyy年M月d日".
	 * Files of one day share the same heading.
	 */
	public static String getGroupFileTimeShow(long lTime) {
		if (isToday(lTime)) {
			return "今天";
		} else if (isYesterday(lTime)) {
			return "昨天";
		} else if (isInCurrentYear(lTime)) {
			return new SimpleDateFormat("M月d日", Locale.getDefault()).format(new Date(lTime));
		}
		return new SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(new Date(lTime));
	}
}
