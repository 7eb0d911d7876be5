/*
 * Formats timestamps as relative "ago" text or as patterned dates, and converts time text from one
 * pattern to another. The relative-time and text overloads all end in getStringDateTime(Date,
 * String). That method creates a new SimpleDateFormat in the default locale on each call, so no
 * formatter is shared between threads.
 */
package com.dalvoza.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式化
 */
public class DateTimeUtils {

	/**
	 * The thresholds are in milliseconds; the L suffix keeps the arithmetic in long.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 距现在的相对时间：不到 1 分钟（含将来的时间）为“刚刚”，然后是“N分钟前”、“N小时前”、
	 * 30 天内的“N天前”，更早的显示日期 yyyy-MM-dd。
	 * @param millis 毫秒时间戳
	 */
	public static String getTimeDifference(long millis) {
		long diff = System.currentTimeMillis() - millis;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			// Whole units are truncated, e.g. a diff of 5,400,000 ms (90 minutes) skips this
			// branch and gives "1小时前".
			return (diff / MINUTE) + "分钟前";
		} else if (diff < DAY) {
			return (diff / HOUR) + "小时前";
		} else if (diff < 30 * DAY) {
			return (diff / DAY) + "天前";
		}
		return getStringDateTime(millis, "yyyy-MM-dd");
	}

	/**
	 * 同 getTimeDifference(long)，参数为毫秒数的文字；不是数字时原样返回（null 返回 ""）。
	 */
	public static String getTimeDifference(String millisText) {
		if (StringUtils.isEmpty(millisText)) {
			return "";
		}
		try {
			// Surrounding spaces are trimmed before parsing, so " 123 " still counts as a number.
			return getTimeDifference(Long.parseLong(millisText.trim()));
		} catch (NumberFormatException e) {
			return millisText;
		}
	}

	public static String getStringDateTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** @param millis 毫秒时间戳 */
	public static String getStringDateTime(long millis, String pattern) {
		return getStringDateTime(new Date(millis), pattern);
	}

	/**
	 * 把 fromPattern 格式的时间文字转成 toPattern 格式，如 "07:30:00"（HH:mm:ss）→ "07:30"（HH:mm）。
	 * 无法解析时原样返回。
	 */
	public static String getStringDateTime(String src, String fromPattern, String toPattern) {
		if (StringUtils.isEmpty(src)) {
			return src;
		}
		try {
			// parse stops once the pattern is satisfied, so trailing text after a match is ignored
			// instead of failing.
			Date date = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(src);
			return getStringDateTime(date, toPattern);
		} catch (ParseException e) {
			return src;
		}
	}
}
