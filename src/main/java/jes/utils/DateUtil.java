/*
 * Produces date and time strings from the current clock in fixed patterns, and formats a given
 * Date. Day values use yyyy-MM-dd, except getToday2 and getOffsetDay8, which use yyyyMMdd.
 */
package jes.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期工具，日期均为 yyyy-MM-dd 格式的字符串
 */
public class DateUtil {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DAY8 = DateTimeFormatter.ofPattern("yyyyMMdd");

	public static String getToday() {
		return LocalDate.now().format(DAY);
	}

	public static String getToday2() {
		return LocalDate.now().format(DAY8);
	}

	/**
	 * 今天之前 n 天
	 */
	public static String getOffsetDay(int n) {
		// A positive n moves back and a negative n moves forward; e.g. n = 1 on 2024-03-01 gives
		// 2024-02-29.
		return LocalDate.now().minusDays(n).format(DAY);
	}

	public static String getOffsetDay8(int n) {
		return LocalDate.now().minusDays(n).format(DAY8);
	}

	/**
	 * 上月最后一天
	 */
	public static String getLastMonthDay() {
		// Going to the first of this month and back one day gives last month's final day; e.g. any
		// day in March 2024 gives 2024-02-29.
		return LocalDate.now().withDayOfMonth(1).minusDays(1).format(DAY);
	}

	public static String getNowTime() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * 纯数字时间戳 yyyyMMddHHmmssSSS
	 */
	public static String getFullTimeStamp() {
		// Seventeen digits with milliseconds, e.g. 20240517093015123.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"));
	}

	/**
	 * 短时间戳 ddHHmmssSSS，用于临时表名
	 */
	public static String getShortTimeStamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddHHmmssSSS"));
	}

	public static String formatDateTime(Date date, String pattern) {
		// A new SimpleDateFormat is built per call because that class must not be shared across
		// threads; an invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(date);
	}
}
