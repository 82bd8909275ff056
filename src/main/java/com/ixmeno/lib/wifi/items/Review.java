/*
 * A user review of an access point: its network id, time, rating, text, spot type, image keys and
 * whether it was sent. It is serialized to and read from JSON with matching keys. Images start
 * with local keys, and replaceImageKey swaps each one for the key the server returns after upload.
 */
package com.ixmeno.lib.wifi.items;

import android.content.Context;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.wifi.utils.DbProfileCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Отзыв о точке доступа
 */
public class Review
{
	public Point.NetID oNetID;
	public long nTs;
	public int nRating;
	public String sText = "";
	public Point.EPointSpotType eSpotType = Point.EPointSpotType.PST_UNKNOWN;
	private List<Image> aImages = new ArrayList<Image>();
	/**
	 * This is written to JSON only when true, and a missing "sent" key reads back as false.
	 */
	private boolean bSendToServer = false;

	public Review(Point.NetID oNetID)
	{
		this.oNetID = oNetID;
	}

	public Review(JSONObject oJson)
	{
		// A missing "point" object gives a NetID built from an empty object.
		oNetID = new Point.NetID(oJson.optJSONObject("point") != null ? oJson.optJSONObject("point") : new JSONObject());
		nTs = oJson.optLong("ts", 0);
		nRating = oJson.optInt("rating", 0);
		sText = oJson.optString("text", "");
		int nSpot = oJson.optInt("spot_type", 0);
		// An out-of-range spot type leaves the default PST_UNKNOWN.
		if (nSpot >= 0 && nSpot < Point.EPointSpotType.values().length)
			eSpotType = Point.EPointSpotType.values()[nSpot];
		JSONArray aKeys = oJson.optJSONArray("images");
		if (aKeys != null)
			for (int i = 0; i < aKeys.length(); i++)
				aImages.add(new Image(aKeys.optString(i)));
		bSendToServer = oJson.optBoolean("sent", false);
	}

	/**
	 * Заполнение нового отзыва данными телефона: время и известный тип места
	 */
	public Review processMyReviewData(Context oContext)
	{
		nTs = Dates.getTimeNow();
		// When the profile cache has a point for this network, its spot type replaces the review's
		// type. Otherwise the type stays as it is.
		Point oCached = DbProfileCache.getInstance(oContext).getReadItem(oNetID.getKey());
		if (oCached != null)
			eSpotType = oCached.oProfile.eSpotType;
		return this;
	}

	public JSONObject getJson()
	{
		JSONObject oRes = new JSONObject();
		try
		{
			oRes.put("point", oNetID.getJson());
			oRes.put("ts", nTs);
			oRes.put("rating", nRating);
			oRes.put("text", sText);
			oRes.put("spot_type", eSpotType.ordinal());
			JSONArray aKeys = new JSONArray();
			for (Image oImage : aImages)
				aKeys.put(oImage.getKey());
			oRes.put("images", aKeys);
			if (bSendToServer)
				oRes.put("sent", true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return oRes;
	}

	public boolean isSendToServer()
	{
		return bSendToServer;
	}

	public void setSendToServer(boolean bSend)
	{
		bSendToServer = bSend;
	}

	public List<Image> getFilesToTransmit()
	{
		// Returns the list itself, so the caller's changes affect this review and its JSON.
		return aImages;
	}

	/**
	 * замена локального ключа картинки ключом, данным сервером
	 */
	public void replaceImageKey(String sId, String sKey)
	{
		// Replaces every entry whose key equals sId, not only the first one.
		for (int i = 0; i < aImages.size(); i++)
			if (aImages.get(i).getKey().equals(sId))
				aImages.set(i, new Image(sKey));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Always five stars. For example, rating 3 gives "★★★☆☆ text"; ratings of 5 or more fill
		// all five, and 0 or below fill none.
		for (int i = 0; i < 5; i++)
			sb.append(i < nRating ? '★' : '☆');
		return sb.append(' ').append(sText).toString();
	}
}
