/*
 * Keeps per-day counts of found and connected hotspots in a small SQLite table, with one row per
 * day keyed by that day's start timestamp. A single instance is created lazily from the
 * application context and opened at once; destroy closes it and clears the instance. Writes use
 * INSERT OR REPLACE, so putSpots and incrementFoundedSpots accumulate by reading today's row
 * through getToday and writing back the sums. getWeek, getMonth and getAll sum the rows from the
 * week start, the month start, or all rows.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

public class DbCountHotSpots
{
	private static final String DATABASE_NAME		 = "ixmeno_count_hotspots.db";
	private static final int	DATABASE_VERSION	= 1;
	private static final String DATABASE_TABLE_COMMON = "table_hotspots";

	private static DbCountHotSpots oAdapter = null;

	private myDbHelper dbHelper;
	private Context oContext;

	/**
	 * Primary key of the table, so each day start has at most one row.
	 */
	public static final String KEY_ID = "ts"; //unix timestamp начала дня
	

	public static DbCountHotSpots getInstance(Context oContext)
	{
		// The application context is stored so the instance does not hold on to a shorter-lived
		// context.
		if (oAdapter == null)
			oAdapter = new DbCountHotSpots(oContext.getApplicationContext()).open();
		return oAdapter;
	}


	public static void destroy()
	{
		if(oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}

	private DbCountHotSpots(Context oContext)
	{
		this.oContext = oContext;
		dbHelper = new myDbHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private DbCountHotSpots open() throws SQLiteException
	{
		dbHelper.reopen();
		return this;
	}

	private void close()
	{
		dbHelper.close();
	}
	
	//TODO тестовое внесение данных
	public void putTest() {
		putToDate(Dates.dayStart(Dates.getTimeNow()-60L*24*60*60*1000), 1248, 365);
		putToDate(Dates.dayStart(Dates.getTimeNow())-24L*60*60*1000, 24, 8);
		putToDate(Dates.dayStart(Dates.getTimeNow())-20L*24*60*60*1000, 467, 124);
	}
	
	//внесение данных в базу
	public boolean putToday(long nFoundSpots, long nConnectedSpots)
	{
		// Writes absolute values that replace today's row rather than adding to it.
		return putToDate(Dates.dayStart(Dates.getTimeNow()), nFoundSpots, nConnectedSpots);
	}

	//добавление данных
	public boolean putSpots(long nFoundSpots, long nConnectedSpots)
	{
		// Read-modify-write: if today holds 5 found and 2 connected, putSpots(3, 1) stores 8 and
		// 3.
		long[] nTodaySpots = getToday();
		return putToday(nTodaySpots[0] + nFoundSpots, nTodaySpots[1] + nConnectedSpots);
	}
	
	/**
	 * Adds one to today's found count and keeps the connected count.
	 */
	public boolean incrementFoundedSpots()
	{
		// When today has no row yet, getToday gives zeros, so the first call stores 1 found and 0
		// connected.
		long[] nTodaySpots = getToday();
		nTodaySpots[0]++;
		return putToday(nTodaySpots[0], nTodaySpots[1]);
	}
	
	//общий метод внесения данных в базу
	private boolean putToDate(long nDate, long nFoundSpots, long nConnectedSpots)
	{
		boolean bRes = false;
		SQLiteDatabase oDB = dbHelper.getDB();
		
		if (oDB != null) {
			 try {
				 // INSERT OR REPLACE overwrites any row with the same ts. The numbers are written
				 // as quoted text, and SQLite's integer affinity for int8 columns stores them as
				 // integers.
				 oDB.execSQL("INSERT OR REPLACE INTO "+ DATABASE_TABLE_COMMON +" ("
						+ KEY_ID+", " +
						"found" +", connected" +
						") VALUES ('" +nDate+ "', '"+ nFoundSpots+"', '"+nConnectedSpots+"' )");
				 bRes = true;
			 }
			 catch (Exception E) {
				 Log.e("Database Exception: " +E.getMessage());
			 }
		}
		// Returns false when no database is available or the statement throws.
		return bRes;
	}
	
	//получения списка за сегодня
	public long[] getToday()
	{
		// Logs every row of the table on each call.
		showContent();
		
		long nFoundSpots = 0;
		long nConnectedSpots = 0;
		
		SQLiteDatabase oDB = dbHelper.getDB();
		// With no database, returns a zero-filled array of length three, not null as the period
		// queries do.
		if (oDB == null) return new long[3];
		String[] oCols = {"found", "connected"};
		// Matches only the row keyed by the start of the current day.
		String sWhere = KEY_ID + " = '" + Dates.dayStart(Dates.getTimeNow())+"'";
		
		Cursor oCursor = oDB.query(DATABASE_TABLE_COMMON, oCols, sWhere, null, null, null, null, null);
		if(oCursor.moveToFirst())
		{
			nFoundSpots = oCursor.getLong(oCursor.getColumnIndex("found"));
			nConnectedSpots = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		oCursor.close();
		return new long[] {nFoundSpots, nConnectedSpots};
	}
	
	// тест базы, показ её содержимого
	private void showContent() {
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB==null) return;
		
		Cursor oCursor = oDB.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		
		if(oCursor.moveToFirst())
			do{
				long nDate = oCursor.getLong(oCursor.getColumnIndex(KEY_ID));
				long nFoundSpots = oCursor.getLong(oCursor.getColumnIndex("found"));
				long nConnectedSpots = oCursor.getLong(oCursor.getColumnIndex("connected"));
				Log.i(nDate + ": [" + nFoundSpots +","+ nConnectedSpots+"]");
			} while (oCursor.moveToNext());
		oCursor.close();
	}
	
	//получение списка за текущую неделю
	public long[] getWeek()
	{
		long nFoundSpots = 0;
		long nConnectedSpots = 0;
		
		SQLiteDatabase oDB = dbHelper.getDB();
		// Callers must handle null here when the database is unavailable.
		if (oDB == null) return null;
		// Includes every row from the week start onward, today's row included.
		String sWhere = "ts >= '"+Dates.weekStart(Dates.getTimeNow())+"'";
		
		// An aggregate without GROUP BY always yields one row, even when no rows match.
		Cursor oCursor = oDB.rawQuery("SELECT SUM(found) as found,  SUM(connected) as connected FROM "
				+DATABASE_TABLE_COMMON+" WHERE "+sWhere, null);
		if(oCursor.moveToFirst())
		{
			nFoundSpots = oCursor.getLong(oCursor.getColumnIndex("found"));
			nConnectedSpots = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		oCursor.close();
		return new long[] {nFoundSpots, nConnectedSpots};
	}
	
	//получение списка за месяц
	public long[] getMonth()
	{
		long nFoundSpots = 0;
		long nConnectedSpots = 0;
		
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null) return null;
		
		String sWhere = "ts >= '" + Dates.monthStart(Dates.getTimeNow())+"'";
		
		Cursor oCursor = oDB.rawQuery("SELECT SUM(found) as found, SUM(connected) as connected FROM "
				+DATABASE_TABLE_COMMON +" WHERE " + sWhere , null);
		if(oCursor.moveToFirst())
		{
			nFoundSpots = oCursor.getLong(oCursor.getColumnIndex("found"));
			nConnectedSpots = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		oCursor.close();
		return new long[] {nFoundSpots, nConnectedSpots};
	}
	
	//получение списка за всё время
	public long[] getAll()
	{
		long nFoundSpots = 0;
		long nConnectedSpots = 0;
		
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null) return null;
		
		Cursor oCursor = oDB.rawQuery("SELECT SUM(found) as found,  SUM(connected) as connected FROM "
				+DATABASE_TABLE_COMMON, null);
		if(oCursor.moveToFirst())
		{
			nFoundSpots = oCursor.getLong(oCursor.getColumnIndex("found"));
			nConnectedSpots = oCursor.getLong(oCursor.getColumnIndex("connected"));
		}
		oCursor.close();
		return new long[] {nFoundSpots, nConnectedSpots};
	}

	// хелпер для Android database
	private static class myDbHelper extends SDSQLiteOpenHelper
	{
		/**
		 * Passed with 100 to SDSQLiteOpenHelper, whose meaning for these values is defined there.
		 */
		private static int nStoreMode = 2; //способ записи: во внутр или внешн память
		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version, nStoreMode, 100);
		}


		// создание БД
		private static final String CREATE_TABLE_COMMON = 
				"create table table_hotspots " +
				"("
				+"ts" +" int8 primary key,"
				+"found" +"  int8,"
				+"connected" +" int8" +
				");"
				;

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
		{
			// Every version change drops the table and recreates it empty, losing all stored
			// counts.
			upgrade(_db);
		}


		public void upgrade(SQLiteDatabase _db)
		{
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
		}
	} //класс myDbHelper
}
