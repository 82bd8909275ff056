/*
 * A helper for one cache table, always in internal storage, created from the given CREATE
 * statement.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

/**
 * Хелпер кэшей во внутренней памяти: одна таблица, при смене версии пересоздаётся
 */
class CacheDbHelper extends SDSQLiteOpenHelper
{
	private static int nStoreMode = 2;

	private final String sTable;
	private final String sCreate;

	CacheDbHelper(Context context, String sName, String sTable, String sCreate)
	{
		// The version is fixed at 1, and store mode 2 keeps the database in the platform's
		// internal folder.
		super(context, sName, null, 1, nStoreMode, 100);
		this.sTable = sTable;
		this.sCreate = sCreate;
	}

	@Override
	public void onCreate(SQLiteDatabase _db)
	{
		// sCreate must create the table named sTable, because onUpgrade drops that name.
		_db.execSQL(sCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
	{
		// On a version change all cached rows are discarded and the table is built again from
		// sCreate.
		_db.execSQL("DROP TABLE IF EXISTS " + sTable);
		onCreate(_db);
	}
}
