/*
 * Helpers for wall-clock time, monotonic time since boot, and the start of the day, week or month
 * that holds a given timestamp. startOf works in the device's default time zone and locale.
 */
package com.ixmeno.lib.exchange.common;

import android.os.SystemClock;

import java.util.Calendar;

/**
 * Работа с датами (все значения - unix timestamp в мс, по местному календарю)
 */
public class Dates
{
	public static long getTimeNow()
	{
		return System.currentTimeMillis();
	}

	public static long getElapsedRealtimeMillis()
	{
		return SystemClock.elapsedRealtime();
	}

	public static long dayStart(long nTime)
	{
		return startOf(nTime, Calendar.DAY_OF_MONTH);
	}

	public static long weekStart(long nTime)
	{
		return startOf(nTime, Calendar.WEEK_OF_YEAR);
	}

	public static long monthStart(long nTime)
	{
		return startOf(nTime, Calendar.MONTH);
	}

	/**
	 * First it zeroes the time of day. For a week it then moves to the locale's first day of the
	 * week, and for a month to day 1. Example: 14:35 on the 17th gives 00:00:00.000 on the 17th
	 * for dayStart and 00:00 on the 1st for monthStart.
	 */
	private static long startOf(long nTime, int nField)
	{
		Calendar oCal = Calendar.getInstance();
		oCal.setTimeInMillis(nTime);
		oCal.set(Calendar.HOUR_OF_DAY, 0);
		oCal.set(Calendar.MINUTE, 0);
		oCal.set(Calendar.SECOND, 0);
		oCal.set(Calendar.MILLISECOND, 0);
		if (nField == Calendar.WEEK_OF_YEAR)
			oCal.set(Calendar.DAY_OF_WEEK, oCal.getFirstDayOfWeek());
		else if (nField == Calendar.MONTH)
			oCal.set(Calendar.DAY_OF_MONTH, 1);
		return oCal.getTimeInMillis();
	}
}
