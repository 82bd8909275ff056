/*
 * Keeps per-day mobile and Wi-Fi traffic counters in a SQLite table keyed by the timestamp of each
 * day's start, and sums them for today, this week, this month or all time. One shared instance is
 * created and opened on the first request and closed by destroy(). Writes go through putToDate,
 * which upserts a row so each day has at most one; putToday derives the Wi-Fi share as total minus
 * cell. Each reader returns a three-element array ordered cell, wifi, total, with negative values
 * clamped to zero.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

public class DbTraffic {

	private static final String DATABASE_TABLE_COMMON = "table_traffic";
	private static final String DATABASE_NAME = "ixmeno_wifi_traffic.db";
	private static final int DATABASE_VERSION = 1;
	
	private static DbTraffic oAdapter = null;
	
	private myDbHelper dbHelper;
	
	public static final String KEY_ID = "ts";
	
	private Context oContext;
	
	
	/**
	 * Creates and opens the shared instance on first call; the context passed on later calls is
	 * ignored.
	 */
	public static DbTraffic getInstance(Context oCon)
	{
		if(oAdapter == null)
		{
			oAdapter = new DbTraffic(oCon).open();
		}
		return oAdapter;
	}
	
	/**
	 * Closes the database and forgets the instance, so a later getInstance opens a new one.
	 */
	public static void destroy()
	{
		if(oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}
	
	

	private DbTraffic(Context context)
	{
		oContext = context;
		dbHelper = new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);
		
		
	}
	
	

	private DbTraffic open() throws SQLiteException {
		dbHelper.reopen();
		return this;
	}

	private void close() {
        dbHelper.close();
	}

	
	/**
	 * Writes three fixed sample rows on earlier days through putToDate. In each row total equals
	 * cell plus wifi, e.g. 1327771 + 10886606 = 12214377, matching how putToday derives wifi.
	 */
	public void putTest()
	{
		long nNow = Dates.getTimeNow();
		putToDate(Dates.dayStart(nNow - 5184000000L), 1327771, 10886606, 12214377);
		putToDate(Dates.dayStart(Dates.getTimeNow()) - 86400000L, 10327771, 109886606, 120214377);
		putToDate(Dates.dayStart(Dates.getTimeNow()) - 1728000000L, 827771, 73386606, 74214377);
	}
	
	public boolean putToday(long nTrafCell, long nTrafTotal)
	{
		// The Wi-Fi figure is derived, not passed in: cell 200 and total 500 store wifi 300. A
		// total below cell stores a negative wifi, which the readers report as 0.
		return putToDate(Dates.dayStart(Dates.getTimeNow()), nTrafCell, nTrafTotal - nTrafCell, nTrafTotal);
	}
	
	private boolean putToDate(long nDate, long nTrafCell, long nTrafWifi, long nTrafTotal)
	{
		boolean bOk = false;
		SQLiteDatabase db = dbHelper.getDB(); 
        
        if(db!=null)
        {
        	try {
        	// INSERT OR REPLACE on the ts primary key makes a second write for the same day
        	// replace that day's row, so a day keeps the last values written, not their sum.
        	// Numbers are written as quoted text; the int8 columns have integer affinity, so
        	// SQLite stores them as integers.
        	db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_COMMON + " (" + DbTraffic.KEY_ID + ", " + 
        			"cell" + ", " +
        			"wifi" + ", " +
        			"total" + ") VALUES (" +
        			"'" + nDate + "'" + ", " +
        			"'" + nTrafCell + "'"   + ", " +
        			"'" + nTrafWifi + "'"   + ", " +
        			"'" + nTrafTotal + "' )");
        	bOk = true;
        	} catch(Exception ex) {
        		Log.e("Database Exception: " + ex.getMessage());
        	}
        }
        // false when there is no database or the statement failed.
        return bOk;
	}
	
	public long[] getToday()
	{
		long[] res = null;
		SQLiteDatabase db = dbHelper.getDB(); 
        
        if(db!=null)
        {
        	long nTrafCell	= 0;
        	long nTrafWifi	= 0;
        	long nTrafTotal	= 0;
        	String[] oCols = {"cell",
        					"wifi",
        					"total"};
        	
    		
    		// Matches only the row whose key is exactly today's start from Dates.dayStart, the
    		// same key putToday writes.
    		String sWhere = KEY_ID + " = '" + Dates.dayStart(Dates.getTimeNow()) + "'";
    		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, oCols, sWhere, null, null, null, null, null);

            // With no row for today, all three counters stay 0.
            if(oCursor.moveToFirst())
            {
        		nTrafCell	= oCursor.getLong(oCursor.getColumnIndex("cell"));
        		nTrafWifi	= oCursor.getLong(oCursor.getColumnIndex("wifi"));
        		nTrafTotal	= oCursor.getLong(oCursor.getColumnIndex("total"));
           
            }
            oCursor.close();
            
            // Negative stored values, e.g. a wifi share derived from a total smaller than cell,
            // are reported as 0.
            if(nTrafCell < 0)
            	nTrafCell = 0;
            
            if(nTrafWifi < 0)
            	nTrafWifi = 0;
            
            if(nTrafTotal < 0)
            	nTrafTotal = 0;
        	
            res = new long[] {nTrafCell, nTrafWifi, nTrafTotal};
        
        }
        else
        {
        	// Without a database, today reads as three zeros, whereas the week, month and all-time
        	// readers return null.
        	res = new long[3];
        }
		return res;
	}

	/**
	 * Only logs each stored row as its key followed by cell, wifi and total; nothing is returned.
	 */
	public void showContent()
	{
		SQLiteDatabase db = dbHelper.getDB(); 
        
        if(db!=null)
        {
	        Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);

	        if(oCursor.moveToFirst()) {
	        	do {
	        		long nDate	= oCursor.getLong(oCursor.getColumnIndex(DbTraffic.KEY_ID));
	        		long nTrafCell	= oCursor.getLong(oCursor.getColumnIndex("cell"));
	        		long nTrafWifi	= oCursor.getLong(oCursor.getColumnIndex("wifi"));
	        		long nTrafTotal	= oCursor.getLong(oCursor.getColumnIndex("total"));
	        		
	        		Log.i(nDate + ": [" + nTrafCell + "," + nTrafWifi + "," + nTrafTotal + "]");
	        	}
	        	while(oCursor.moveToNext());
	        }
	        oCursor.close();
        }
	}

	public long[] getWeek()
	{
		long[] res = null;
		SQLiteDatabase db = dbHelper.getDB(); 
        
        if(db!=null)
        {
        	long nTrafCell	= 0;
        	long nTrafWifi	= 0;
        	long nTrafTotal	= 0;
    		
    		// Sums every day whose key is at or after the current week's start, today's row
    		// included. The start is written as a text literal, and SQLite converts it to a number
    		// when comparing it with the integer-affinity ts column.
    		String sWhere = KEY_ID + " >= '" + Dates.weekStart(Dates.getTimeNow()) + "'";
    		Cursor oCursor = db.rawQuery("SELECT " +
            		"SUM(cell) as cell, " +
            		"SUM(wifi) as wifi, " +
            		"SUM(total) as total " +
            		"FROM " + DATABASE_TABLE_COMMON + " " +
            		"WHERE " + sWhere, null);

            // An aggregate without GROUP BY always yields exactly one row; when no day matches,
            // the sums are SQL NULL.
            if(oCursor.moveToFirst())
            {
        		nTrafCell	= oCursor.getLong(oCursor.getColumnIndex("cell"));
        		nTrafWifi	= oCursor.getLong(oCursor.getColumnIndex("wifi"));
        		nTrafTotal	= oCursor.getLong(oCursor.getColumnIndex("total"));
           
            }
            oCursor.close();
            
            if(nTrafCell < 0)
            	nTrafCell = 0;
            
            if(nTrafWifi < 0)
            	nTrafWifi = 0;
            
            if(nTrafTotal < 0)
            	nTrafTotal = 0;
        	
            res = new long[] {nTrafCell, nTrafWifi, nTrafTotal};
        
        }
		// null only when there is no database.
		return res;
	}

	public long[] getMonth()
	{
		long[] res = null;
		SQLiteDatabase db = dbHelper.getDB(); 
        
        if(db!=null)
        {
        	long nTrafCell	= 0;
        	long nTrafWifi	= 0;
        	long nTrafTotal	= 0;
        	
    		
    		// Same summing as getWeek, but from the start of the current month.
    		String sWhere = KEY_ID + " >= '" + Dates.monthStart(Dates.getTimeNow()) + "'";
    		Cursor oCursor = db.rawQuery("SELECT " +
            		"SUM(cell) as cell, " +
            		"SUM(wifi) as wifi, " +
            		"SUM(total) as total " +
            		"FROM " + DATABASE_TABLE_COMMON + " " +
            		"WHERE " + sWhere, null);
    		
            if(oCursor.moveToFirst())
            {
        		nTrafCell	= oCursor.getLong(oCursor.getColumnIndex("cell"));
        		nTrafWifi	= oCursor.getLong(oCursor.getColumnIndex("wifi"));
        		nTrafTotal	= oCursor.getLong(oCursor.getColumnIndex("total"));
           
            }
            oCursor.close();
            
            if(nTrafCell < 0)
            	nTrafCell = 0;
            
            if(nTrafWifi < 0)
            	nTrafWifi = 0;
            
            if(nTrafTotal < 0)
            	nTrafTotal = 0;
        	
            res = new long[] {nTrafCell, nTrafWifi, nTrafTotal};
        
        }
		return res;
	}

	public long[] getAll()
	{
		long[] res = null;
		SQLiteDatabase db = dbHelper.getDB(); 
        
        if(db!=null)
        {
        	long nTrafCell	= 0;
        	long nTrafWifi	= 0;
        	long nTrafTotal	= 0;
        	
    		// No WHERE clause, so the totals cover every stored day.
    		Cursor oCursor = db.rawQuery("SELECT " +
            		"SUM(cell) as cell, " +
            		"SUM(wifi) as wifi, " +
            		"SUM(total) as total " +
            		"FROM " + DATABASE_TABLE_COMMON, null);
    		
            if(oCursor.moveToFirst())
            {
        		nTrafCell	= oCursor.getLong(oCursor.getColumnIndex("cell"));
        		nTrafWifi	= oCursor.getLong(oCursor.getColumnIndex("wifi"));
        		nTrafTotal	= oCursor.getLong(oCursor.getColumnIndex("total"));
           
            }
            oCursor.close();
            
            if(nTrafCell < 0)
            	nTrafCell = 0;
            
            if(nTrafWifi < 0)
            	nTrafWifi = 0;
            
            if(nTrafTotal < 0)
            	nTrafTotal = 0;
        	
            res = new long[] {nTrafCell, nTrafWifi, nTrafTotal};
        
        }
		return res;
	}
	
	
	private static class myDbHelper extends SDSQLiteOpenHelper {
			
		/**
		 * ts is the day-start key; cell, wifi and total are 64-bit integer columns.
		 */
		private static final String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON +
													" (" + KEY_ID + " int8 primary key," +
													"cell" + "  int8," +
													"wifi"   + "  int8," +
													"total" + " int8" + ");";
		
		private static int nStoreMode = 2;

		public myDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version, nStoreMode, 100);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_COMMON);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			upgrade(_db);
		}
	    
	    /**
	     * Any upgrade drops the table and recreates it empty, discarding all stored daily history.
	     */
	    public void upgrade(SQLiteDatabase _db) {
	    	_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
	    }
	}

	
}
