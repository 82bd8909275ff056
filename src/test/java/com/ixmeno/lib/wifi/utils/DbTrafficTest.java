/*
 * Fills DbTraffic and DbCountHotSpots with their putTest rows plus today's values, then compares
 * getToday, getWeek, getMonth and getAll with sums the test works out itself. The expected rows
 * repeat the putTest data, dated today, yesterday, 20 days back and at the day start 60 days back.
 * The helper sum adds every row dated on or after a period start, taken from the same Dates
 * helpers, so each expectation tracks the calendar of the day the test runs.
 */
package com.ixmeno.lib.wifi.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.exchange.common.Dates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-day counters: DbTraffic (cell, wifi, total) and DbCountHotSpots (found, connected), with their sums. */
@RunWith(RobolectricTestRunner.class)
public class DbTrafficTest
{
	/**
	 * One day in milliseconds, 86,400,000; subtracting whole days from today's start lands on
	 * earlier day starts.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Context oContext;
	/**
	 * Read once in setUp so every expected date derives from the same instant.
	 */
	private long nNow;

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oContext = RuntimeEnvironment.getApplication();
		nNow = Dates.getTimeNow();
	}

	/** Sums of the rows {day, values...} dated from nFrom on. */
	private static long[] sum(long[][] aRows, long nFrom)
	{
		// One slot per value column: the first column is the day, so a row {day, a, b, c} gives
		// three sums.
		long[] aRes = new long[aRows[0].length - 1];
		for (long[] aRow : aRows)
			if (aRow[0] >= nFrom)
				for (int i = 0; i < aRes.length; i++)
					aRes[i] += aRow[i + 1];
		return aRes;
	}

	@Test
	public void trafficIsStoredPerDayAndSummedByWeekMonthAndAll()
	{
		DbTraffic oDb = DbTraffic.getInstance(oContext);
		oDb.putTest();
		// The second putToday replaces the first rather than adding to it. After 100/400 and then
		// 120/500 the row is cell 120, total 500 and wifi 500 minus 120, 380.
		assertTrue(oDb.putToday(100, 400));
		assertTrue(oDb.putToday(120, 500));
		long nToday = Dates.dayStart(nNow);
		long[][] aRows = {{nToday, 120, 380, 500}, {nToday - DAY, 10327771, 109886606, 120214377},
				{nToday - 20 * DAY, 827771, 73386606, 74214377}, {Dates.dayStart(nNow - 60 * DAY), 1327771, 10886606, 12214377}};

		assertArrayEquals(new long[] {120, 380, 500}, oDb.getToday());
		assertArrayEquals(sum(aRows, Dates.weekStart(nNow)), oDb.getWeek());
		assertArrayEquals(sum(aRows, Dates.monthStart(nNow)), oDb.getMonth());
		// Long.MIN_VALUE lets every row through the date filter.
		assertArrayEquals(sum(aRows, Long.MIN_VALUE), oDb.getAll());
	}

	@Test
	public void hotSpotsAreAddedCountedAndSummed()
	{
		DbCountHotSpots oDb = DbCountHotSpots.getInstance(oContext);
		oDb.putTest();
		assertTrue(oDb.putSpots(3, 1));
		// Unlike putToday, putSpots adds: 3 plus 2 found and 1 plus 1 connected give {5, 2}.
		assertTrue(oDb.putSpots(2, 1));
		assertArrayEquals(new long[] {5, 2}, oDb.getToday());
		// Raises only the found count: {5, 2} becomes {6, 2}.
		assertTrue(oDb.incrementFoundedSpots());
		assertArrayEquals(new long[] {6, 2}, oDb.getToday());

		long nToday = Dates.dayStart(nNow);
		long[][] aRows = {{nToday, 6, 2}, {nToday - DAY, 24, 8}, {nToday - 20 * DAY, 467, 124}, {Dates.dayStart(nNow - 60 * DAY), 1248, 365}};
		assertArrayEquals(sum(aRows, Dates.weekStart(nNow)), oDb.getWeek());
		assertArrayEquals(sum(aRows, Dates.monthStart(nNow)), oDb.getMonth());
		assertArrayEquals(sum(aRows, Long.MIN_VALUE), oDb.getAll());
	}
}
