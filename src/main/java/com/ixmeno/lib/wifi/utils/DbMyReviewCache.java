/*
 * Keeps the user's own reviews as JSON in a key-to-JSON SQLite cache keyed by the reviewed
 * network's key, so each point holds one review and a later write replaces it. Reads rebuild a
 * Review from the stored text.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.wifi.items.Review;

import org.json.JSONObject;

/**
 * Мои отзывы, по ключу точки
 */
public class DbMyReviewCache extends JsonDbCache
{
	private static DbMyReviewCache oAdapter = null;

	public static DbMyReviewCache getInstance(Context oContext)
	{
		if (oAdapter == null)
			oAdapter = new DbMyReviewCache(oContext);
		return oAdapter;
	}

	private DbMyReviewCache(Context oContext)
	{
		super(oContext, "wifi_my_reviews.db");
	}

	public void updateReview(Review oReview)
	{
		writeJson(oReview.oNetID.getKey(), oReview.getJson().toString());
	}

	public Review getReadItem(String sKey)
	{
		String sJson = readJson(sKey);
		try
		{
			// Gives null both for a missing key and for stored JSON that fails to parse, so
			// callers can't tell the two apart; the parse error is only logged.
			return sJson == null ? null : new Review(new JSONObject(sJson));
		}
		catch (Exception e)
		{
			Log.e("my review read exception " + e);
			return null;
		}
	}
}
