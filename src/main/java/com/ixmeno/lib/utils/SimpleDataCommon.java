/*
 * A process-wide holder for simple app flags, stored under the name "simple_data_common".
 */
package com.ixmeno.lib.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.SimpleDataBase;

/**
 * Общие простые данные приложения
 */
public class SimpleDataCommon extends SimpleDataBase
{
	private static final String NAME = "simple_data_common";
	private static final String IS_EXIT = "is_exit";

	private static SimpleDataCommon oSelf;

	private SimpleDataCommon(Context oContext)
	{
		super(oContext, NAME);
	}

	public static SimpleDataCommon getInstance(Context oContext)
	{
		// The first caller creates the instance with the application context, and later context
		// arguments are ignored.
		if (oSelf == null)
			oSelf = new SimpleDataCommon(oContext.getApplicationContext());
		return oSelf;
	}

	/**
	 * Признак выхода из приложения: сервис должен остановиться
	 */
	public boolean getIsExit()
	{
		// The flag defaults to false when it was never stored, so the service keeps running.
		return oData.getBoolean(IS_EXIT, false);
	}
}
