/*
 * Caches reviews fetched from the server, one row per review keyed by network key and review time,
 * along with the local time each row was loaded. Reads return a network's reviews newest first.
 * clearOldData drops rows loaded more than 30 days ago, and clearData empties the table.
 * getInstance opens the shared instance when it creates it; destroy closes and drops it, and the
 * next getInstance builds and opens a new one.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.wifi.items.Review;

import org.json.JSONObject;

/**
 * Кэш отзывов, полученных с сервера: строка на отзыв, ключ - id точки и время отзыва
 */
public class DbReviewOnlineCache implements IDbReviewsCache
{
	private static final String DATABASE_NAME = "wifi_reviews_online.db";
	private static final String DATABASE_TABLE_COMMON = "reviews";
	/**
	 * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. That is beyond the int
	 * range, so the first factor is a long literal.
	 */
	private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;	//отзывы, полученные раньше, удаляются

	private static DbReviewOnlineCache oAdapter = null;

	private CacheDbHelper dbHelper;

	public static DbReviewOnlineCache getInstance(Context oCon)
	{
		if (oAdapter == null)
			oAdapter = new DbReviewOnlineCache(oCon.getApplicationContext()).open();
		return oAdapter;
	}

	public static void destroy()
	{
		if (oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}

	private DbReviewOnlineCache(Context oContext)
	{
		dbHelper = new CacheDbHelper(oContext, DATABASE_NAME, DATABASE_TABLE_COMMON, "create table " + DATABASE_TABLE_COMMON
				+ " (id text, ts int8, review text, loaded int8, primary key (id, ts));");
	}

	@Override
	public DbReviewOnlineCache open() throws SQLiteException
	{
		dbHelper.reopen();
		return this;
	}

	@Override
	public void close()
	{
		dbHelper.close();
	}

	@Override
	public boolean isOnline()
	{
		// Online only while the database is open for writing.
		return dbHelper.getDBStatus() == SQLiteDatabase.OPEN_READWRITE;
	}

	@Override
	public int getSize()
	{
		SQLiteDatabase db = dbHelper.getDB();
		// -1 means there is no database; it is also returned if COUNT yields no row.
		if (db == null)
			return -1;
		Cursor oCursor = db.rawQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE_COMMON, null);
		int nCount = oCursor.moveToFirst() ? oCursor.getInt(0) : -1;
		oCursor.close();
		return nCount;
	}

	@Override
	public Review getReadItem(String sNetId)
	{
		Review[] aReviews = getReadItems(sNetId);
		// getReadItems sorts by ts descending, so index 0 is the newest review.
		return (aReviews != null && aReviews.length > 0) ? aReviews[0] : null;
	}

	/**
	 * отзывы точки, новые первыми
	 */
	@Override
	public Review[] getReadItems(String sNetId)
	{
		SQLiteDatabase db = dbHelper.getDB();
		// Null means there is no database, unlike an empty array, which means no reviews.
		if (db == null)
			return null;
		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"review"}, "id = ?", new String[] {sNetId}, null, null, "ts DESC");
		// The array is sized from the cursor's row count before any row is parsed.
		Review[] aRes = new Review[oCursor.getCount()];
		int num = 0;
		while (oCursor.moveToNext())
		{
			try
			{
				aRes[num] = new Review(new JSONObject(oCursor.getString(0)));
			}
			catch (Exception e)
			{
				Log.e("read review exception " + e);
			}
			// num advances even when parsing fails, so a bad row leaves a null slot in the array,
			// and callers must skip nulls.
			num++;
		}
		oCursor.close();
		return aRes;
	}

	@Override
	public void insertReview(Review oRev)
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return;
		ContentValues oValues = new ContentValues();
		oValues.put("id", oRev.oNetID.getKey());
		oValues.put("ts", oRev.nTs);
		oValues.put("review", oRev.getJson().toString());
		// Every insert stamps the current time, so re-inserting a review starts its 30-day life
		// over.
		oValues.put("loaded", Dates.getTimeNow());
		db.insertWithOnConflict(DATABASE_TABLE_COMMON, null, oValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void clearOldData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
			db.delete(DATABASE_TABLE_COMMON, "loaded < ?", new String[] {Long.toString(Dates.getTimeNow() - MAX_AGE)});
	}

	@Override
	public void clearData()
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db != null)
			db.delete(DATABASE_TABLE_COMMON, null, null);
	}
}
