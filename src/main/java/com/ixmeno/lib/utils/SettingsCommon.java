package com.ixmeno.lib.utils;

import android.app.Service;

import com.ixmeno.lib.wifi.service.WifiService;

/**
 * Общие настройки приложения
 */
public class SettingsCommon
{
	public static Class<? extends Service> cServiceClass = WifiService.class;	//фоновый сервис приложения

	public static boolean bNoAdvPurchased = false;		//куплена ли полная версия (только тест может выставить)
	public static boolean bUseGoogleAnalytics = true;

	/**
	 * Полный путь к файлу карты во внешней папке приложения; задаётся при старте приложения
	 */
	public static String sMapFileName;

	//имена полных архивов на SRV_WIFI_DB
	public static String sMapName = "moscow";
	/**
	 * Appended to sMapName, e.g. "moscow_full_map.gz".
	 */
	public static String sMapPointsSuffix_full = "_full_map.gz";
	public static String sMapReviewsSuffix_full = "_full_reviews.gz";

	/**
	 * Stored as a byte, so the zoom must stay at or below 127.
	 */
	public static byte nMapMinZoom = 10;

	//границы региона
	public static final double MAX_NORTH = 56.2;
	public static final double MAX_SOUTH = 55.3;
	/**
	 * West and east are longitudes in degrees; north and south above are latitudes.
	 */
	public static final double MAX_WEST = 37.0;
	public static final double MAX_EAST = 38.2;
}
