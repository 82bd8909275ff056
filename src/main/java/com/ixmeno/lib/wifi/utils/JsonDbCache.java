/*
 * Base for key-to-JSON caches. Each subclass names its own database file, and every such file
 * holds one table of id, json text and write time. The constructor opens the database. writeJson
 * inserts or replaces the row for a key, stamped with the current time; readJson returns the
 * stored text or null.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;

/**
 * Общая часть кэшей "ключ - json": таблица cache(id, json, ts) во внутренней памяти
 */
abstract class JsonDbCache
{
	private static final String DATABASE_TABLE_COMMON = "cache";

	private CacheDbHelper dbHelper;

	protected JsonDbCache(Context oContext, String sDbName)
	{
		dbHelper = new CacheDbHelper(oContext.getApplicationContext(), sDbName, DATABASE_TABLE_COMMON, "create table " + DATABASE_TABLE_COMMON
				+ " (id text primary key, json text, ts int8);");
		open();
	}

	public void open() throws SQLiteException
	{
		dbHelper.reopen();
	}

	public boolean isOnline()
	{
		return dbHelper.getDBStatus() == SQLiteDatabase.OPEN_READWRITE;
	}

	protected String readJson(String sKey)
	{
		String sRes = null;
		SQLiteDatabase db = dbHelper.getDB();
		// With no open database the read gives null, the same as for a missing key.
		if (db != null)
		{
			Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String[] {"json"}, "id = ?", new String[] {sKey}, null, null, null);
			if (oCursor.moveToFirst())
				sRes = oCursor.getString(0);
			oCursor.close();
		}
		return sRes;
	}

	protected void writeJson(String sKey, String sJson)
	{
		SQLiteDatabase db = dbHelper.getDB();
		if (db == null)
			return;
		ContentValues oValues = new ContentValues();
		oValues.put("id", sKey);
		oValues.put("json", sJson);
		oValues.put("ts", Dates.getTimeNow());
		// CONFLICT_REPLACE makes a write for an existing key overwrite it, which also refreshes
		// ts.
		db.insertWithOnConflict(DATABASE_TABLE_COMMON, null, oValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
