/*
 * Parses and formats date-time text. parseDate tries several patterns in order and is shared by
 * the comparison and the millisecond helpers, which turn a failed parse into an exception or 0.
 */
package com.ralsarex.mobile72.js.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具。接口和本地库里的时间是 "yyyy-MM-dd HH:mm:ss" 文本。
 */
public class DateUtils {

	private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/** parseDate 依次尝试的格式 */
	private static final String[] PARSE_FORMATS = { FORMAT_DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyyMMddHHmmss" };

	/**
	 * 当前时间，yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurDateTime() {
		return new SimpleDateFormat(FORMAT_DATE_TIME, Locale.getDefault()).format(new Date());
	}

	/**
	 * 比较两个时间，精确到分钟：first 早于 second 返回 1，同一分钟返回 0，晚于返回 -1
	 */
	public static int dateTimeCompare(String first, String second) throws ParseException {
		Date a = parseDate(first);
		Date b = parseDate(second);
		if (a == null) {
			throw new ParseException("Unparseable date: " + first, 0);
		}
		if (b == null) {
			throw new ParseException("Unparseable date: " + second, 0);
		}
		// Dividing by 60000 drops seconds and milliseconds, so 125999 ms and 120000 ms both become
		// minute 2 and compare as 0.
		long minuteA = a.getTime() / 60000L;
		long minuteB = b.getTime() / 60000L;
		if (minuteA < minuteB) {
			return 1;
		} else if (minuteA == minuteB) {
			return 0;
		}
		return -1;
	}

	/**
	 * 今天是星期几：星期一为 1 … 星期日为 7
	 */
	public static int getWeek() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// Calendar numbers Sunday 1 through Saturday 7, so Monday 2 becomes 1, Saturday 7 becomes
		// 6, and Sunday becomes 7.
		return day == Calendar.SUNDAY ? 7 : day - 1;
	}

	/**
	 * 相对时间：刚刚、N分钟前、N小时前（今天）、昨天，今年 MM-dd，更早 yyyy-MM-dd
	 */
	public static String getRelativeDate(Date date) {
		long diff = System.currentTimeMillis() - date.getTime();
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// A negative diff (a future date) skips the first three cases and ends at yesterday, MM-dd
		// or yyyy-MM-dd.
		if (diff >= 0 && diff < 60000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 3600000L) {
			// Example: a diff of 150000 ms gives 2 minutes.
			return (diff / 60000L) + "分钟前";
		}
		if (diff >= 0 && Utilities.sameDay(now, then)) {
			// Only reached at one hour or more, so this shows at least 1; a diff of 7200000 ms
			// gives 2.
			return (diff / 3600000L) + "小时前";
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (Utilities.sameDay(yesterday, then)) {
			return "昨天";
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}

	/**
	 * 时间文本转毫秒，无法解析时为 0
	 */
	public static long getTimeFroLong(String time) {
		Date date = parseDate(time);
		return date == null ? 0L : date.getTime();
	}

	/**
	 * 按 PARSE_FORMATS 解析时间文本，无法解析时为 null
	 */
	static Date parseDate(String time) {
		if (time == null) {
			return null;
		}
		String text = time.trim();
		for (String pattern : PARSE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
			// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
			// rolling them over.
			format.setLenient(false);
			try {
				Date date = format.parse(text);
				// parse reads from the start and ignores trailing text, so the date is formatted
				// back and the lengths compared. Text with milliseconds (23 characters against 19)
				// fails this check, and so does text with one-digit months or days, which comes
				// back padded to two digits.
				if (format.format(date).length() == text.length()) {
					return date;
				}
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}
}
