package com.ixmeno.lib.wifi.utils;

import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.exchange.common.PacketsCommon;
import com.ixmeno.lib.files.FileBase;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketsWifi
{
	/**
	 * Upper bound for squares carried in one packet.
	 */
	static final int MAX_SQUARE_IN_PACKET = 50;
	/**
	 * Default count asked for in a reviews request.
	 */
	public static final int MAX_REVIEWS_IN_PACKET = 100;

	/**
	 * Map flags are single bits and can be OR-ed together, e.g. 4 | 16 = 20 for non-empty public
	 * points.
	 */
	public static final int MAP_FLAG_ALL_TYPES	= 1;
	public static final int MAP_FLAG_DETAILED	= 2;	//exchange
	public static final int MAP_FLAG_NOT_EMPTY	= 4;	//exchange
	public static final int MAP_FLAG_PRIVATE	= 8;	//exchange
	public static final int MAP_FLAG_PUBLIC		= 16;	//exchange
	public static final int MAP_FLAG_HALF		= 32;	//exchange
	public static final int MAP_FLAG_UNKNOWN	= 64;	//exchange

	/**Returns json object with records for requesting reviews
	 * @param oPoint - point whose reviews are requested*/
	public static JSONObject prepareGetReviewsPacket(Point oPoint, long nTs, int nCount)
	{
		// Stays null if any put throws, so callers get null rather than a partial packet.
		JSONObject oRes	= null;	//TODO: change to normal error processing

		try
		{
			JSONObject oMess	= new JSONObject();
			oMess.put("a", "wifi reviews get");
			// The point goes out as its NetID json only; other point fields are not sent.
			oMess.put("point", oPoint.oID.getJson());
			oMess.put("ts", nTs);
			oMess.put("count", nCount);

			JSONArray oMessages	= new JSONArray();
			oMessages.put(oMess);

			oRes	= new JSONObject();
			oRes.put("messages", oMessages);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return oRes;
	}
	
	
	/**Returns json object with records for requesting reviews
	 * @param mNetID - id of point*/
	public static JSONObject prepareGetReviewsPacket(Point.NetID mNetID, long nTs, int nCount)
	{
		JSONObject oRes	= null;	//TODO: change to normal error processing

		try
		{
			JSONObject oMess	= new JSONObject();
			oMess.put("a", "wifi reviews get");
			oMess.put("point", mNetID.getJson());
			oMess.put("ts", nTs);
			oMess.put("count", nCount);

			JSONArray oMessages	= new JSONArray();
			oMessages.put(oMess);

			oRes	= new JSONObject();
			oRes.put("messages", oMessages);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return oRes;
	}
	
	
	

	/**Returns json object with records for requesting my review
	 * @param oNetID - id of point*/
	public static JSONObject prepareGetMyReviewPacket(Point.NetID oNetID)
	{
		// Starts from the common packet, so even on a failed put the caller gets a non-null object
		// without "messages".
		JSONObject oRes	= PacketsCommon.preparePacket();

		try
		{
			JSONObject oMess	= new JSONObject();
			oMess.put("a", "wifi my review get");
			oMess.put("point", oNetID.getJson());

			JSONArray oMessages	= new JSONArray();
			oMessages.put(oMess);

			oRes.put("messages", oMessages);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return oRes;
	}

	/**Returns json object with records for requesting point profile
	 * @param oPoint - point whose profile is requested*/
	public static JSONObject prepareGetPointProfilePacket(Point oPoint)
	{
		JSONObject oRes	= null;	//TODO: change to normal error processing

		try
		{
			JSONObject oMess	= new JSONObject();
			oMess.put("a", "wifi profile get");
			oMess.put("point", oPoint.oID.getJson());

			JSONArray oMessages	= new JSONArray();
			oMessages.put(oMess);

			oRes	= new JSONObject();
			oRes.put("messages", oMessages);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return oRes;
	}

	/**Returns request parameters for requesting image from server
	 * @param sKey - file key
	 * @param sSize - requested image size*/
	public static ArrayList<NameValuePair> prepareGetImageFields(String sKey, String sSize)
	{
		ArrayList<NameValuePair> oGetParams	= new ArrayList<NameValuePair>();

		oGetParams.add(new BasicNameValuePair("key", sKey));
		oGetParams.add(new BasicNameValuePair("size", sSize));

		return oGetParams;
	}

	/**Returns json object with records for sending my review
	 * @param oReview - review to send*/
	public static JSONObject preparePostMyReviewPacket(Review oReview)
	{
		JSONObject oRes	= PacketsCommon.preparePacket();

		try
		{
				JSONObject oMess	= new JSONObject();
				oMess.put("a", "wifi reviews add");
				oMess.put("review", oReview.getJson());
	
				JSONArray oMessages	= new JSONArray();
				oMessages.put(oMess);
	
				oRes.put("messages", oMessages);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.i("TO SEND: " + oRes);
		return oRes;
	}

	/**Returns json object with records for sending file to server
	 * @param oFile - file to send (will not read)*/
	public static JSONArray preparePostFilePacket(FileBase oFile)
	{
		// Returns a bare message array, not a packet wrapped in "messages", since it goes as the
		// upload's form field.
		JSONArray oRes	= null;	//TODO: change to normal error processing

		try
		{
			JSONObject oMess	= new JSONObject();
			oMess.put("a", "file upload");
			oMess.put("type", oFile.getStringType());
			oMess.put("id", oFile.getKey());

			oRes	= new JSONArray();
			oRes.put(oMess);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.i("TO SEND: " + oRes);
		return oRes;
	}

	/**Returns specified message as json object
	 * @param sPacket - server packet
	 * @param nNum - number of message in array
	 * @return JSON object of message*/
	public static JSONObject getMessage(String sPacket, int nNum)
	{
		try {
			JSONObject oJSON		= new JSONObject(sPacket);
			JSONArray oMessages		= oJSON.getJSONArray("messages");
			
			// Checks against length rather than length - 1, so nNum equal to the length still
			// passes; getJSONObject then throws, and the catch returns null.
			if(oMessages.length() >= nNum)
			{
				return oMessages.getJSONObject(nNum);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**Returns client uid as string - from header of packet
	 * @param sPacket - server packet
	 * @return - client uid, or null if null or some error*/
	public static String getClientUid(String sPacket)
	{
		try {
			// getJSONObject throws when "client" is absent, so a missing header also ends in the
			// catch and yields null.
			JSONObject oClient		= new JSONObject(sPacket).getJSONObject("client");
			if(oClient != null && oClient.has("uid"))
			{
				String sUid	= oClient.getString("uid");
				// An empty uid counts as absent and gives null, the same as a missing field.
				if(sUid != null && sUid.length() > 0)
				{
					return sUid;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**Returns json object with records for ping*/
	public static JSONObject preparePingPacket()
	{
		// A ping is just the common packet with no messages.
		JSONObject oRes	= PacketsCommon.preparePacket();

		Log.i("TO SEND: " + oRes);
		return oRes;
	}


	/**Returns json object with records for connection statistics
	 * @param oInfo - json with info, separate fields inside*/
	public static JSONObject prepareConnectionInfoPacket(JSONObject oInfo)
	{
		JSONObject oRes	= null;	//TODO: change to normal error processing

		try
		{
			JSONObject oMess	= new JSONObject();
			oMess.put("a", "wifi log add");
			// The info object is embedded as given, so its fields reach the server unchanged.
			oMess.put("record", oInfo);

			JSONArray oMessages	= new JSONArray();
			oMessages.put(oMess);

			oRes	= new JSONObject();
			oRes.put("messages", oMessages);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return oRes;
	}

}
