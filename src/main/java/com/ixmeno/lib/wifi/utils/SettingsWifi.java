/*
 * Mutable global Wi-Fi settings: square lifetime in milliseconds and help flag.
 */
package com.ixmeno.lib.wifi.utils;

public class SettingsWifi
{
	public static long SQUARE_TTL = 6 * 60 * 60 * 1000;//6 hours
	public static boolean SHOW_HELP = true;
}
