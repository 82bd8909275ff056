/*
 * Read side of a SQLite store of Wi-Fi reviews kept in wifi_reviews.db, with one row per network
 * id and a REVIEWS text column holding JSON. A lazily created shared instance wraps an
 * SDSQLiteOpenHelper: open() reopens that helper, and close() or destroy() shuts it. Each query
 * method first fetches the helper's current database. When that database is null, it returns null,
 * -1 or no rows. WHERE clauses are built by quoting ids as SQL string literals, and matching rows
 * become Review objects by parsing their JSON.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.utils.SDSQLiteOpenHelper;
import com.ixmeno.lib.wifi.items.Review;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DbReviewArchiveCache implements IDbReviewsCache {

	private static final String DATABASE_NAME = "wifi_reviews.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_COMMON = "wifi_reviews";
	
	private static DbReviewArchiveCache oAdapter = null;
	
	private myDbHelper dbHelper;
	
	public static final String KEY_ID = "ID";
	public static final int MAX_SIZE = 1000;
	
	private Context oContext;
	
	
	/**
	 * Returns the one shared instance, creating it on first call with the given context; the
	 * context of later calls is ignored. Construction does not open the database; that is left to
	 * open().
	 */
	public static DbReviewArchiveCache getInstance(Context oCon)
	{
		if(oAdapter == null)
			oAdapter = new DbReviewArchiveCache(oCon);
		return oAdapter;
	}
	
	/**
	 * Closes the shared instance's helper and drops the reference, so the next getInstance builds
	 * a fresh one.
	 */
	public static void destroy()
	{
		if(oAdapter != null)
		{
			oAdapter.close();
			oAdapter = null;
		}
	}
	
	
	
	public DbReviewArchiveCache(Context context)
	{
		oContext	= context;
		dbHelper	= new myDbHelper(oContext, DATABASE_NAME, null, DATABASE_VERSION);

	}
	
	

	@Override
	public DbReviewArchiveCache open() throws SQLiteException {
		dbHelper.reopen();
		return this;
	}

	@Override
	public void close() {
        dbHelper.close();
	}
	
	@Override
	public boolean isOnline() {
		// Online only when the helper's status equals SQLiteDatabase.OPEN_READWRITE; any other
		// status gives false.
		return dbHelper.getDBStatus() == SQLiteDatabase.OPEN_READWRITE;
	}

	@Override
	public int getSize() {
		// -1 marks that no count could be taken, either because there is no database or because
		// the query failed; an empty table gives 0.
		int nCount = -1;
		SQLiteDatabase db = dbHelper.getDB(); 
        if(db!=null)
        {
        	try
        	{
        		// Only the ID column is fetched, since just the row count is needed.
        		Cursor oCursor = db.query(DATABASE_TABLE_COMMON, new String [] { KEY_ID }, null, null, null, null, null);

        		nCount = oCursor.getCount();
        		oCursor.close();
        	}
        	catch(Exception ex)
        	{
        		Log.e("Database Exception: " + ex.getMessage());
        	}
        }
        return nCount;
	}
	
	public Cursor getReadCursor(HashSet<String> oIds) throws Exception {
		Cursor oCursor = null;
		
		// Builds an IN list of quoted ids, doubling any single quote so it stays inside its
		// literal.
		String sWhere = KEY_ID + " IN (";
		for(String sId : oIds)
		{
			sWhere += "'" + String.valueOf(sId).replace("'", "''") + "', ";
		}
		// Each id is followed by ", ", so the trailing separator is dropped after closing the
		// list: ids a and b give ID IN ('a', 'b', ) and then ID IN ('a', 'b'). An empty set gives
		// ID IN ().
		sWhere = (sWhere + ")").replace(", )", ")");
		
		SQLiteDatabase db = dbHelper.getDB(); 
		// Without a database the result is null rather than a cursor; a returned cursor belongs to
		// the caller to close.
		if(db != null)
			oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
		
		return oCursor;
	}
	
	public Cursor getReadCursor() throws Exception {
		Cursor oCursor = null;
		
		SQLiteDatabase db = dbHelper.getDB();
		if(db != null)
			oCursor = db.query(DATABASE_TABLE_COMMON, null, null, null, null, null, null);
		
		return oCursor;
	}
	
	@Override
	public Review getReadItem(String sNetId) {

		Review oRes = null;
		// String.valueOf turns a null id into the text null, so the query then looks for that
		// literal id.
		String sWhere = KEY_ID + " = '"+ String.valueOf(sNetId).replace("'", "''") + "'";
		SQLiteDatabase db = dbHelper.getDB(); 
		if(db == null)
		{
			Log.d("db is null");
		}
        else
        {
           Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);

           // Only the first matching row is read; ID is the primary key, so at most one row can
           // match.
           if(oCursor.moveToFirst())
           {
            	 try
            	 {
            		 // Here REVIEWS is parsed as a single JSON object. A parse failure is logged
            		 // and the result stays null.
            		 String sReview = oCursor.getString(oCursor.getColumnIndex("REVIEWS"));
            		 oRes = new Review(new JSONObject(sReview));
            		 Log.d("read DB string: " + oRes);
            	 } 
            	 catch(Exception e)
            	 {
            		 Log.e(e.toString());
            	 }
           }

           oCursor.close();
        }
        // null covers three cases: no database, no row, or content that failed to parse.
        return oRes;
	}

	 @Override
	public Review[] getReadItems(String sNetId) {
		Review[] aRes = null;
		
		String sWhere = KEY_ID + " = '" + String.valueOf(sNetId).replace("'", "''") + "'";
		SQLiteDatabase db = dbHelper.getDB(); 
        if(db!=null)
        {
        	Cursor oCursor = db.query(DATABASE_TABLE_COMMON, null, sWhere, null, null, null, null);
        	
        	// Every review of the matching row's REVIEWS array, in order; a row whose JSON fails
        	// to parse adds none.
        	ArrayList<Review> aList = new ArrayList<Review>();
        	Log.d("Number of Reviews "+oCursor.getCount());
        	if(oCursor.moveToFirst())
        	{
	            do {
	            	try
	            	{
	            		String sRevItem = oCursor.getString(oCursor.getColumnIndex("REVIEWS")); 
	            		JSONArray jSonArray = new JSONArray(sRevItem);
	            		
	            		for(int num = 0; num < jSonArray.length(); num++)
	            			aList.add(new Review(jSonArray.getJSONObject(num)));
	            	}
	            	catch(Exception ex)
	            	{
	            		Log.e("getReadIteam exception "+ex.toString());
	            	} 	 

	            	Log.d("DB LOAD REVIEW: ["+aList+"]");
	            }
	            while(oCursor.moveToNext());
            }
        	oCursor.close();
        	// A missing row gives an empty array, whereas a missing database gives null.
        	aRes = aList.toArray(new Review[aList.size()]);
        	Log.d("DB LOAD REVIEW: ["+aRes+"]");
        } 
        return aRes;
        
	}

	@Override
	public void insertReview(Review oRev) {
		
	}

	@Override
	public void clearOldData() {
	}
	
	@Override
	public void clearData() {
		try 
		{
			SQLiteDatabase db = dbHelper.getDB(); 
	        
	        if(db!=null)
	        {
	        	// Removes every row but keeps the table; any failure is only logged.
	        	db.execSQL("DELETE FROM " + DATABASE_TABLE_COMMON);
	        }
	    } catch(Exception ex) 
	    {
	    	Log.e("Database Exception: " + ex.getMessage());
	    }
	}

	public static String getPath(Context oCon)
	{
		// Path of the database file in a databases folder under the external location given by
		// Files.
		return Files.getExternalPath(oCon) + "/databases/" + DATABASE_NAME; 
	}
	
	private static class myDbHelper extends SDSQLiteOpenHelper {
			
		/**
		 * One row per network: ID is the text primary key and REVIEWS holds the JSON text.
		 */
		private static final String CREATE_TABLE_COMMON = "create table " + DATABASE_TABLE_COMMON
				+ " (" + KEY_ID + " text primary key, "
				+ "REVIEWS" + " text " + ");";
		
		private static int nStoreMode = 3;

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
		
	    @Override
	    public void onDowngrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
	    	upgrade(_db);
	    }
	    
	    /**
	     * Upgrade and downgrade both drop the table and recreate it empty, so any stored reviews
	     * are lost on a version change.
	     */
	    public void upgrade(SQLiteDatabase _db) {
	    	_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_COMMON);
			onCreate(_db);
	    }
	    
	    
	        
	}			
}
