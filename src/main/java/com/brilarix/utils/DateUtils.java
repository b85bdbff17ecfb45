package com.brilarix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间转换与显示。服务器的时间是"可读时间"：一个按 yyyyMMddHHmmss 书写的 long，
 * 如 20140521183000 表示 2014-05-21 18:30:00（本地时区）。
 */
public class DateUtils {

	/**
	 * 可读时间转毫秒。不是合法的 yyyyMMddHHmmss 时返回 0。
	 */
	public static long readableTimeToMills(long readable) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		format.setLenient(false);
		try {
			return format.parse(String.valueOf(readable)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * 日期，如 "2014/05/21"。也用作"当天"的标识。
	 */
	public static String formatDate(long mills) {
		return new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(new Date(mills));
	}

	/**
	 * 列表用的短时间：今天 "18:30"，昨天 "昨天 18:30"，今年 "05-21 18:30"，更早 "2013-05-21"。
	 */
	public static String formatShortTime(long mills) {
		Calendar now = Calendar.getInstance();
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(mills);
		if (sameDay(now, t)) {
			return new SimpleDateFormat("HH:mm", Locale.CHINA).format(t.getTime());
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(yesterday, t)) {
			return new SimpleDateFormat("昨天 HH:mm", Locale.CHINA).format(t.getTime());
		}
		if (now.get(Calendar.YEAR) == t.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(t.getTime());
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(t.getTime());
	}

	/**
	 * 约会时间，如 "05月21日 周三 18:30"。
	 */
	public static String formatAppointTime(long mills) {
		return new SimpleDateFormat("MM月dd日 E HH:mm", Locale.CHINA).format(new Date(mills));
	}

	/**
	 * 相对时间：1 分钟内 "刚刚"，1 小时内 "N分钟前"，1 天内 "N小时前"，30 天内 "N天前"，
	 * 更早 "2014-05-21"。
	 */
	public static String formatRelativeTime(long mills) {
		long diff = System.currentTimeMillis() - mills;
		if (diff < 0) {
			diff = 0;
		}
		long minutes = diff / (60 * 1000);
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "小时前";
		}
		long days = hours / 24;
		if (days < 30) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(mills));
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
