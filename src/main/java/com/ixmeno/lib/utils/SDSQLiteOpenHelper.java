/*
 * A SQLiteOpenHelper that chooses where its database file lives and keeps one open handle. Store
 * mode 2 keeps the bare name, so the platform's internal database folder is used. Any other mode
 * puts the file under the app's external path in "databases/". reopen, getDB, getDBStatus and
 * close all synchronize on the helper, and close always clears the handle.
 */
package com.ixmeno.lib.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;

import java.io.File;

/**
 * SQLiteOpenHelper, хранящий БД во внутренней (nStoreMode 2) или внешней (1, 3) памяти
 */
public abstract class SDSQLiteOpenHelper extends SQLiteOpenHelper
{
	private SQLiteDatabase oDB = null;

	public SDSQLiteOpenHelper(Context oContext, String sName, SQLiteDatabase.CursorFactory oFactory, int nVersion, int nStoreMode, int nReserved)
	{
		super(oContext, getDbName(oContext, sName, nStoreMode), oFactory, nVersion);
	}

	private static String getDbName(Context oContext, String sName, int nStoreMode)
	{
		// Every mode except 2 gets an absolute path on external storage. The folder is created
		// here, before SQLiteOpenHelper tries to open the file.
		if (nStoreMode == 2)
			return sName;
		String sDir = Files.getExternalPath(oContext) + "/databases/";
		new File(sDir).mkdirs();
		return sDir + sName;
	}

	/**
	 * (пере)открытие БД; при ошибке getDB() вернёт null
	 */
	public synchronized void reopen()
	{
		// Closing first releases any earlier handle, so reopen also works on a helper that is
		// already open.
		close();
		try
		{
			// This runs onCreate or onUpgrade of the subclass when needed. Any failure leaves the
			// handle null instead of throwing.
			oDB = getWritableDatabase();
		}
		catch (Exception e)
		{
			Log.e("Database open exception: " + e.getMessage());
			oDB = null;
		}
	}

	public synchronized SQLiteDatabase getDB()
	{
		return oDB;
	}

	/**
	 * SQLiteDatabase.OPEN_READWRITE (0), OPEN_READONLY (1) или -1, если БД закрыта
	 */
	public synchronized int getDBStatus()
	{
		if (oDB == null || !oDB.isOpen())
			return -1;
		return oDB.isReadOnly() ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE;
	}

	@Override
	public synchronized void close()
	{
		// oDB is cleared so that getDB and getDBStatus report a closed database after close.
		super.close();
		oDB = null;
	}
}
