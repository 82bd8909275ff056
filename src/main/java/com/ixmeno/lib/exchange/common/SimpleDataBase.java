package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Простой класс хранения параметров БД
 */
public class SimpleDataBase {

	protected SharedPreferences oData;

	/*
	 * Конструктор 
	 */
	public SimpleDataBase(Context oContext, String sName) {
		// Each sName is a separate private preferences file.
		this.oData = oContext.getSharedPreferences(sName, Context.MODE_PRIVATE);
	}

	/**
	 * Сохранение в базу значения типа long
	 */
	protected void setLong(String sKey, long nLong)	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putLong(sKey, nLong);
		// commit() writes synchronously and blocks the calling thread until the disk write
		// completes. The same holds for the setters below.
		oEdit.commit();
	}
	
	/**
	 * Сохранение в базу обновившихся данных
	 */
	protected void setString(String sKey, String sString)	{
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putString(sKey, sString);
		oEdit.commit();
	}
	
	/**
	 * Сохранение в базу обновившихся данных
	 */
	protected void setBoolean(String sKey, boolean bBool) {
		SharedPreferences.Editor oEdit = oData.edit();
		oEdit.putBoolean(sKey, bBool);
		oEdit.commit();
	}


}
