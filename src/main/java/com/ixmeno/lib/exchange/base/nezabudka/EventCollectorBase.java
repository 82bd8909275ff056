package com.ixmeno.lib.exchange.base.nezabudka;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Log;

/**
 * Общая часть сборщика событий: контекст приложения и регистрация открытия экранов
 */
public class EventCollectorBase
{
	protected static Context oContext;		//контекст приложения, задаётся один раз

	public static void init(Context oAppContext)
	{
		// Only the first call sets the context; later calls are ignored.
		if (oContext == null)
			oContext = oAppContext.getApplicationContext();
	}

	/**
	 * False until init has run. Events created before that are dropped silently.
	 */
	public static boolean checkInstanceOk()
	{
		return oContext != null;
	}

	/**
	 * регистрация открытия экрана
	 */
	public static void createEventActivityOpen(ACTIVITIES eActivity)
	{
		if (checkInstanceOk())
			Log.i("activity open: " + eActivity);
	}
}
