/*
 * A map point built from server or saved JSON, with its network id, access type, coordinates,
 * count, address, place profile and last review. getJson writes the same keys that the JSON
 * constructor reads, so JSON and the Bundle built on it give a round trip. The exceptions are oTag
 * and the update time, which are not saved. setUpdated and isTimeToRequest limit profile requests
 * for a point to once per hour.
 */
package com.ixmeno.lib.wifi.items;

import android.os.Bundle;

import com.ixmeno.lib.exchange.common.Dates;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

/**
 * Точка на карте: сеть Wi-Fi или пузырь с числом сетей
 */
public class Point
{
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long REQUEST_TTL = 60 * 60 * 1000;	//как часто спрашивать профиль у сервера

	public enum EPointType
	{
		PT_NETWORK,
		PT_BULK
	}

	public enum EPointSpotType
	{
		PST_UNKNOWN,
		PST_CAFE,
		PST_HOTEL,
		PST_SHOP,
		PST_TRANSPORT
	}

	/**
	 * Идентификатор сети: ssid + bssid
	 */
	public static class NetID
	{
		public String sSSID;
		public String sBSSID;

		public NetID(String sSSID, String sBSSID)
		{
			this.sSSID = sSSID;
			this.sBSSID = sBSSID;
		}

		public NetID(JSONObject oJson)
		{
			this(oJson.optString("ssid"), oJson.optString("bssid"));
		}

		public String getKey()
		{
			return sSSID + ":" + sBSSID;
		}

		public JSONObject getJson()
		{
			JSONObject oRes = new JSONObject();
			try
			{
				oRes.put("ssid", sSSID);
				oRes.put("bssid", sBSSID);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return oRes;
		}
	}

	/**
	 * Профиль места
	 */
	public static class Profile
	{
		public EPointSpotType eSpotType = EPointSpotType.PST_UNKNOWN;

		public void parseJson(JSONObject oJson)
		{
			int nSpot = oJson.optInt("spot_type", 0);
			// An ordinal outside the enum falls back to PST_UNKNOWN. For example, 3 gives PST_SHOP
			// and 7 gives PST_UNKNOWN.
			eSpotType = (nSpot >= 0 && nSpot < EPointSpotType.values().length) ? EPointSpotType.values()[nSpot] : EPointSpotType.PST_UNKNOWN;
		}

		public JSONObject getJson() throws JSONException
		{
			// Writes the ordinal, which parseJson reads back through values().
			return new JSONObject().put("spot_type", eSpotType.ordinal());
		}
	}

	public NetID oID;
	public EPointType eType = EPointType.PT_NETWORK;
	public Profile oProfile = new Profile();
	public Review oLastReview;
	public String sAddress = "";
	public int nType;		//0 - закрыта, 1 - открыта, 2 - частная, 3 - платная, 4 - корпоративная, 5 - частная
	public double fX;		//долгота
	public double fY;		//широта
	public int nCount = 1;
	/**
	 * oTag is not part of getJson, so it is lost in a Bundle or JSON round trip.
	 */
	public Object oTag;		//маркер на карте

	/**
	 * It starts at 0, so a new or restored point is due for a request at once.
	 */
	private long nUpdatedTs = 0;

	public Point(JSONObject oJson)
	{
		oID = new NetID(oJson);
		// Only "pt" equal to 1 means a bulk point. getJson writes the ordinal, and PT_BULK is 1,
		// so the type survives a round trip.
		eType = oJson.optInt("pt", 0) == 1 ? EPointType.PT_BULK : EPointType.PT_NETWORK;
		nType = oJson.optInt("type", 0);
		// Missing coordinates become 0, and fX is longitude while fY is latitude. getPosition
		// swaps them into LatLong's order.
		fX = oJson.optDouble("lon", 0);
		fY = oJson.optDouble("lat", 0);
		nCount = oJson.optInt("count", 1);
		sAddress = oJson.optString("address", "");
		if (oJson.optJSONObject("profile") != null)
			oProfile.parseJson(oJson.optJSONObject("profile"));
		if (oJson.optJSONObject("review") != null)
			oLastReview = new Review(oJson.optJSONObject("review"));
	}

	public Point(Bundle oState)
	{
		this(toJson(oState.getString("point")));
	}

	private static JSONObject toJson(String sJson)
	{
		try
		{
			// A string that cannot be parsed yields an empty object, so the point gets all default
			// values.
			return new JSONObject(sJson);
		}
		catch (JSONException e)
		{
			return new JSONObject();
		}
	}

	public Bundle getState()
	{
		Bundle oState = new Bundle();
		oState.putString("point", getJson().toString());
		return oState;
	}

	public JSONObject getJson()
	{
		// Starts from the id's object, so "ssid" and "bssid" sit at the top level next to the
		// other fields.
		JSONObject oRes = oID.getJson();
		try
		{
			oRes.put("pt", eType.ordinal());
			oRes.put("type", nType);
			oRes.put("lon", fX);
			oRes.put("lat", fY);
			oRes.put("count", nCount);
			oRes.put("address", sAddress);
			oRes.put("profile", oProfile.getJson());
			if (oLastReview != null)
				oRes.put("review", oLastReview.getJson());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return oRes;
	}

	public String getKey()
	{
		return oID.getKey();
	}

	public String getName()
	{
		return oID.sSSID;
	}

	public LatLong getPosition()
	{
		return new LatLong(fY, fX);
	}

	public void setUpdated()
	{
		nUpdatedTs = Dates.getTimeNow();
	}

	public boolean isTimeToRequest()
	{
		// True once more than an hour has passed since setUpdated, and always true before the
		// first call.
		return Dates.getTimeNow() - nUpdatedTs > REQUEST_TTL;
	}

	@Override
	public boolean equals(Object oOther)
	{
		// Two points are equal only when every serialized field matches. Equal points then have
		// equal keys, which keeps this consistent with hashCode.
		return oOther instanceof Point && getJson().toString().equals(((Point) oOther).getJson().toString());
	}

	@Override
	public int hashCode()
	{
		return getKey().hashCode();
	}
}
