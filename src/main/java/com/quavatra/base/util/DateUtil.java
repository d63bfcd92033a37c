/*
 * Date helpers: a month-length lookup and two formatters that render epoch milliseconds in the
 * default time zone, with 0 standing for the current time.
 */
package com.quavatra.base.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {
	
	static Calendar calendar = Calendar.getInstance();

	/**
	 * month is zero-based, hence month + 1. For example, (2024, 1) is February of a leap year and
	 * gives 29, while (1900, 1) gives 28, because 1900 is divisible by 100 but not by 400. Any
	 * month outside 0 to 11 gives -1.
	 */
	public static int daysInMonth(int year, int month) {
		switch (month + 1) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		case 2:
			if (((year % 4 == 0) && !(year % 100 == 0))
					|| (year % 400 == 0))
				return 29;
			else
				return 28;
		default:
			break;
		}
		return -1;
	}
	
	/**
	 * 获取格式化后的时间 yyyy-MM-dd HH:mm:ss，time为0时取当前时间
	 */
	public static String formatDateTime(long time){
		// A new formatter is built on every call, so concurrent callers never share one. Because 0
		// means now, the epoch instant itself cannot be formatted.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(time == 0){
			return sdf.format(System.currentTimeMillis());
		}else{
			return sdf.format(time);
		}
	}
	
	/**
	 * 获取格式化后的日期 yyyy-MM-dd，time为0时取当前时间
	 */
	public static String formatDate(long time){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if(time == 0){
			return sdf.format(System.currentTimeMillis());
		}else{
			return sdf.format(time);
		}
	}

}
