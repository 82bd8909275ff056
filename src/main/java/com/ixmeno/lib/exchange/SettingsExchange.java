package com.ixmeno.lib.exchange;

/**
 * Настройки библиотеки обмена
 */
public class SettingsExchange
{
	public static final String LOG_TAG = "com.ixmeno.wifi";
	/**
	 * Not final, so logging can be switched off at runtime.
	 */
	public static boolean toLog = true;				//писать ли в logcat
	public static final String GA_ID = "UA-00000000-1";	//идентификатор трекера Google Analytics
}
