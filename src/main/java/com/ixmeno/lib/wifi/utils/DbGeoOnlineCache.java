/*
 * Caches map squares received from the server in an SQLite table, one row per square id and
 * display mode, each stamped with the local time it was stored. insertSquare writes a row or
 * replaces the existing one. getReadSquaresCursor returns only rows of the requested mode whose
 * stamp is within SettingsWifi.SQUARE_TTL of now, so expired squares are skipped when read rather
 * than deleted. The shared instance is created lazily and opens its database in the constructor.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixmeno.lib.exchange.common.Dates;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Квадраты, полученные с сервера, по режиму показа точек; живут SettingsWifi.SQUARE_TTL
 */
public class DbGeoOnlineCache
{
	private static final String DATABASE_NAME = "wifi_spots_online.db";
	private static final String DATABASE_TABLE_COMMON = "squares";

	/**
	 * Lazily created shared instance, built from the application context.
	 */
	private static DbGeoOnlineCache oAdapter = null;

	private CacheDbHelper dbHelper;

	public static DbGeoOnlineCache getInstance(Context oContext)
	{
		if (oAdapter == null)
			oAdapter = new DbGeoOnlineCache(oContext.getApplicationContext());
		return oAdapter;
	}

	private DbGeoOnlineCache(Context oContext)
	{
		// The key (id, mode) lets one square be cached once per mode; a second insert for the same
		// pair replaces the row.
		dbHelper = new CacheDbHelper(oContext, DATABASE_NAME, DATABASE_TABLE_COMMON, "create table " + DATABASE_TABLE_COMMON
				+ " (id text, mode int, ts int8, square text, primary key (id, mode));");
		dbHelper.reopen();
	}

	/**
	 * Cursor с колонкой square (json квадрата) для свежих квадратов из набора в режиме nFilter
	 */
	public Cursor getReadSquaresCursor(HashSet<String> oSquares, int nFilter)
	{
		SQLiteDatabase db = dbHelper.getDB();
		// Null when the helper has no open database, and callers must handle it.
		if (db == null)
			return null;
		// The argument list starts with the square ids; the mode and the cutoff are put in front
		// of them below.
		ArrayList<String> aArgs = new ArrayList<String>(oSquares);
		StringBuilder sb = new StringBuilder("mode = ? AND ts >= ? AND id IN (");
		for (int i = 0; i < oSquares.size(); i++)
			sb.append(i == 0 ? "?" : ", ?");
		sb.append(")");
		// Each insert at index 0 pushes the earlier one back, so nFilter ends up first and the
		// cutoff second, matching "mode = ? AND ts >= ?"; e.g. ids {a, b} with filter 1 give [1,
		// cutoff, a, b].
		aArgs.add(0, Long.toString(Dates.getTimeNow() - SettingsWifi.SQUARE_TTL));
		aArgs.add(0, Integer.toString(nFilter));
		return db.query(DATABASE_TABLE_COMMON, new String[] {"square"}, sb.toString(), aArgs.toArray(new String[aArgs.size()]), null, null, null);
	}

	public void insertSquare(String sKey, String sSquare, int nMode)
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return;
		ContentValues oValues = new ContentValues();
		oValues.put("id", sKey);
		oValues.put("mode", nMode);
		// The local store time, which the TTL cutoff in getReadSquaresCursor is compared against.
		oValues.put("ts", Dates.getTimeNow());
		oValues.put("square", sSquare);
		db.insertWithOnConflict(DATABASE_TABLE_COMMON, null, oValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
