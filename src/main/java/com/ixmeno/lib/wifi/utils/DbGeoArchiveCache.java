/*
 * Gives read access to a local geo archive of Wi-Fi spots grouped by square, kept in a single
 * shared instance built from the application context. open reopens the helper and reads the LAYER
 * and DATE values from the wifi_ini table into nLevel and nDate; isReady depends on the level
 * being positive. Cursors over all squares or a chosen set of squares are returned to callers, who
 * close them. The helper's create and upgrade code only touch a table named dummy, so the queries
 * here rely on WIFI_SPOTS and wifi_ini already being present in the database file.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;

import java.util.HashSet;

/**
 * Класс-помощник, управляющий таблицей локального гео-архива гео-тегов c точками доступа Wi-Fi.
 */

public class DbGeoArchiveCache
{
	private static final String DATABASE_NAME		 = "wifi_spots.db";
	private static final int	DATABASE_VERSION	= 4;
	private static final String DATABASE_TABLE_COMMON = "WIFI_SPOTS";

	public static final String KEY_ID = "square";

	private static DbGeoArchiveCache oAdapter = null;

	private myDbGeoArcHelper dbHelper;
	private Context oContext;
	private int nLevel = 0; //уровень архива (0 - архив ещё не сформирован)
	private long nDate; //unix timestamp даты архива в секундах


	public static DbGeoArchiveCache getInstance()
	{
		if (oAdapter == null)
			oAdapter = new DbGeoArchiveCache(IxmenoApplication.getContext()).open();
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

	public DbGeoArchiveCache(Context oContext)
	{
		this.oContext = oContext;
		dbHelper = new myDbGeoArcHelper(this.oContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbGeoArchiveCache open() throws SQLiteException
	{
		// Reset first so that a failed read leaves the archive reported as not ready. nDate is not
		// reset and keeps its earlier value if the DATE row is missing.
		nLevel = 0; //сбрасываем уровень
		dbHelper.reopen();

		try {
			SQLiteDatabase oDB = dbHelper.getDB();
			String sWhere = "NAME = 'LAYER'";

			Cursor oCursor = oDB.query("wifi_ini", new String[]{"VALUE"}, sWhere, null, null, null, null);
			if(oCursor.moveToFirst()) nLevel = Integer.parseInt(oCursor.getString(0));
			oCursor.close();

			sWhere = "NAME = 'DATE'";

			oCursor = oDB.query("wifi_ini", new String[]{"VALUE"}, sWhere, null, null, null, null);
			if(oCursor.moveToFirst()) nDate = Long.parseLong(oCursor.getString(0));
			oCursor.close();
		} catch (Exception E) {}
		return this;
	}


	public void close()
	{
		dbHelper.close();
	}

	public boolean isOnline()
	{
		// True only when the helper reports the database as open for read and write.
		return dbHelper.getDBStatus() == SQLiteDatabase.OPEN_READWRITE;
	}

	public boolean isReady()
	{
		return nLevel > 0;
	}

	public int getLevel() {
		return nLevel;
	}

	public long getDate() {
		// The stored date is in seconds; for example 1200 becomes 1200000 milliseconds.
		return nDate * 1000;
	}

	public int getSize() {
		// -1 signals that no database was available or that the query threw; otherwise it is the
		// number of square rows.
		int nResult = -1;
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null) return nResult;
		Cursor oCursor = null;
		try {
			oCursor = oDB.query(DATABASE_TABLE_COMMON, new String[] {KEY_ID}, null, null, null, null, null);
			nResult = oCursor.getCount();
			oCursor.close();
		}
		catch (Exception E) {
			Log.e("Database Exception: " +E.getMessage());
		}
		return nResult;

	}

	//получение Cursor'а с набором квадратов
	public Cursor getReadSquaresCursor(HashSet<String> oSquares) throws Exception
	{
		Cursor oCursor = null;
		//формируем условие SELECT запроса
		StringBuilder sb = new StringBuilder();
		// For {"a", "b"} this builds "SQUARE IN ('a', 'b', )", and the replace below removes the
		// trailing ", ". An empty set gives "SQUARE IN ()".
		sb.append("SQUARE IN (");
		for (String sId : oSquares)
			sb.append("'").append(sId).append("', ");
		sb.append(")");
		String sWhere = sb.toString().replace(", )", ")");
		Log.d("get archive squares: " +sWhere);
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
		{
			Log.d("DB is null");
		}
		else
		{
		   oCursor = oDB.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
		}
		// Null when no database is available; otherwise the caller owns the cursor and must close
		// it.
		return oCursor;
	}

	//получение Cursor'а со всеми квадратами
	public Cursor getReadCursor() throws Exception
	{
		Cursor oCursor = null;
		SQLiteDatabase oDB = dbHelper.getDB();
		if (oDB == null)
		{
			Log.d("DB is null");
		}
		else
		{
		   oCursor = oDB.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		}
		return oCursor;
	}

	public static String getPath(Context oContext)
	{
		// Builds the file path under the external path plus "/databases/".
		return Files.getExternalPath(oContext)+"/databases/"+DATABASE_NAME;
	}

	public static String getDbName()
	{
		return DATABASE_NAME;
	}

	// хелпер для Android database
	private static class myDbGeoArcHelper extends SDSQLiteOpenHelper
	{
		/**
		 * Passed with 1 to SDSQLiteOpenHelper, whose meaning for these values is defined there.
		 */
		private static int nStoreMode = 1; //способ записи: во внутр или внешн память
		public myDbGeoArcHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version, nStoreMode, 1);
		}


		// создание БД
		private static final String CREATE_TABLE_COMMON = 
				"create table dummy " +
				"("
				+KEY_ID+" text primary key, " +
				"spots" +" text "+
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
			upgrade(_db);
		}


		public void upgrade(SQLiteDatabase _db)
		{
			// Upgrading drops and recreates only the dummy table, not WIFI_SPOTS or wifi_ini.
			_db.execSQL("DROP TABLE IF EXISTS dummy");
			onCreate(_db);
		}
	} //класс myDbGeoArcHelper
}
