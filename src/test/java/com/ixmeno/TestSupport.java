package com.ixmeno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixmeno.lib.exchange.common.Files;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbCountHotSpots;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewOnlineCache;
import com.ixmeno.lib.wifi.utils.DbTraffic;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.WifiServer;

/** Shared by the tests: app singletons reset between tests, the servers' stand-in, waiting on the main looper. */
public final class TestSupport
{
	private static WifiServer oServer;

	/** Each Robolectric test has a new app with new folders, while static singletons outlive it. */
	public static void resetApp()
	{
		// These caches offer destroy. The classes listed below are reset by clearing their static
		// self-typed fields.
		DbGeoArchiveCache.destroy();
		DbReviewArchiveCache.destroy();
		DbReviewOnlineCache.destroy();
		DbTraffic.destroy();
		DbCountHotSpots.destroy();
		for (String sClass : new String[] {"com.ixmeno.lib.wifi.utils.DbMyReviewCache", "com.ixmeno.lib.wifi.utils.DbProfileCache",
				"com.ixmeno.lib.wifi.utils.DbGeoOnlineCache", "com.ixmeno.lib.utils.SimpleDataCommon",
				"com.ixmeno.lib.wifi.service.units.GeoStateUnit", "com.ixmeno.lib.wifi.service.units.ConnectionInfoUnit",
				"com.ixmeno.lib.gui.utils.MapBitmapFactory"})
			setStatic(sClass, null);
		// The purchase flag is static too, so each test starts with it unset.
		SettingsCommon.bNoAdvPurchased = false;
	}

	private static void setStatic(String sClass, Object oValue)
	{
		try
		{
			// Only static fields whose type is the class itself are cleared, such as
			// DbProfileCache.oAdapter. The next getInstance then builds a fresh instance.
			for (Field oField : Class.forName(sClass).getDeclaredFields())
				if (java.lang.reflect.Modifier.isStatic(oField.getModifiers()) && oField.getType().getName().equals(sClass))
				{
					oField.setAccessible(true);
					oField.set(null, oValue);
				}
		}
		catch (Exception e)
		{
			// A class that is renamed or missing fails the test instead of being skipped.
			throw new RuntimeException(e);
		}
	}

	/** What the first run leaves: the map and both free archives copied from the assets. */
	public static void install(Context oContext)
	{
		String sMap = "maps/" + Files.extractFileName(SettingsCommon.sMapFileName);
		Files.copyFileFromAssets(oContext, sMap, SettingsCommon.sMapFileName, null);
		// The database is closed before its file is overwritten, and reopened afterwards so it
		// reads the copied archive.
		DbGeoArchiveCache.getInstance().close();
		Files.copyFileFromAssets(oContext, sMap + "_free_map.sql", DbGeoArchiveCache.getPath(oContext), null);
		DbGeoArchiveCache.getInstance().open();
		DbReviewArchiveCache.getInstance(oContext).close();
		Files.copyFileFromAssets(oContext, sMap + "_free_reviews.sql", DbReviewArchiveCache.getPath(oContext), null);
		DbReviewArchiveCache.getInstance(oContext).open();
	}

	/** The stand-in for SRV_WIFI and SRV_WIFI_DB on the ports SERVERS names (the hosts file points their names here). */
	public static synchronized WifiServer server() throws Exception
	{
		// Started once and shared by every test in the JVM. It is synchronized so two callers
		// can't both start it.
		if (oServer == null)
		{
			oServer = new WifiServer(portOf(SERVERS.SRV_WIFI), portOf(SERVERS.SRV_WIFI_DB), new File("stubs/server/city"), new File("stubs/server/profiles.json"));
			oServer.start();
		}
		return oServer;
	}

	private static int portOf(SERVERS eServer)
	{
		return java.net.URI.create(eServer.get()).getPort();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(BooleanSupplier oCondition) throws InterruptedException
	{
		// Up to 500 rounds, each advancing the looper 20 ms and sleeping 20 ms, so it gives up
		// after about 10 s of real time.
		for (int i = 0; i < 500 && !oCondition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// A last idle runs anything already due before the final check.
		shadowOf(Looper.getMainLooper()).idle();
		if (!oCondition.getAsBoolean())
			throw new AssertionError("condition not met in time");
	}
}
