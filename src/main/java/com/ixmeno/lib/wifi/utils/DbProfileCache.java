/*
 * Keeps points received from the server as JSON in a key-to-JSON SQLite cache keyed by the point's
 * key; updatePoint overwrites any earlier copy and getReadItem rebuilds the Point.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.wifi.items.Point;

import org.json.JSONObject;

/**
 * Точки с профилем и последним отзывом, полученные с сервера
 */
public class DbProfileCache extends JsonDbCache
{
	private static DbProfileCache oAdapter = null;

	public static DbProfileCache getInstance(Context oContext)
	{
		if (oAdapter == null)
			oAdapter = new DbProfileCache(oContext);
		return oAdapter;
	}

	private DbProfileCache(Context oContext)
	{
		super(oContext, "wifi_profiles.db");
	}

	public void updatePoint(Point oPoint)
	{
		// Stored under Point.getKey(), the same key getReadItem has to be given.
		writeJson(oPoint.getKey(), oPoint.getJson().toString());
	}

	public Point getReadItem(String sKey)
	{
		String sJson = readJson(sKey);
		try
		{
			// Null for a missing key and for stored JSON the Point constructor rejects; the error
			// is only logged.
			return sJson == null ? null : new Point(new JSONObject(sJson));
		}
		catch (Exception e)
		{
			Log.e("profile read exception " + e);
			return null;
		}
	}
}
