/*
 * Links map code with local caches and the Wi-Fi server. It reads map squares either from an
 * online cache, filtered by show mode, or from an archive cache, and stores squares received in
 * server packets. It also fills a Wi-Fi point's review and profile from a local cache, then asks
 * the server when the point is due. EPointShowModes converts between the three show modes and
 * PacketsWifi map flag bits, and both square readers turn any failure into an empty array.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.database.Cursor;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.exchange.common.Responce;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.map.Square;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;


public class GeoManager {
	
	public enum EPointShowModes {
		SM_ALL,
		SM_REV,
		SM_GREEN;
		
		public int toFilterVal() {
			int nFilter = 0;
			switch(this) {
			case SM_ALL:
				// Filter bits are the map flags: ALL is all types and REV not empty, while GREEN
				// needs both private and public.
				nFilter = PacketsWifi.MAP_FLAG_ALL_TYPES;
				break;
			case SM_REV:
				nFilter = PacketsWifi.MAP_FLAG_NOT_EMPTY;
				break;
			case SM_GREEN:
				nFilter = PacketsWifi.MAP_FLAG_PRIVATE + PacketsWifi.MAP_FLAG_PUBLIC;
				break;
			}
			return nFilter;
		}
		
		public static EPointShowModes fromFilterVal(int nFlags) {
			EPointShowModes eRes = SM_ALL;
			// Checks run in priority order, so flags carrying MAP_FLAG_ALL_TYPES map to SM_ALL even
			// when other bits are also set. Flags that match no mode fall back to SM_ALL.
			if((nFlags & PacketsWifi.MAP_FLAG_ALL_TYPES) == PacketsWifi.MAP_FLAG_ALL_TYPES)
				eRes = SM_ALL;
			else if((nFlags & PacketsWifi.MAP_FLAG_NOT_EMPTY) == PacketsWifi.MAP_FLAG_NOT_EMPTY)
				eRes = SM_REV;
			else if((nFlags & PacketsWifi.MAP_FLAG_PRIVATE) == PacketsWifi.MAP_FLAG_PRIVATE && (nFlags & PacketsWifi.MAP_FLAG_PUBLIC) == PacketsWifi.MAP_FLAG_PUBLIC)
				eRes = SM_GREEN;
			return eRes;
		}
	}
	
	private Context oContext;
	
	public GeoManager(Context oContext) {
		// Keeps the application context rather than the caller's, so the manager does not hold on
		// to a short-lived component.
		this.oContext = oContext.getApplicationContext();
	}
	
	/**
	 * Reads the squares with the given keys from the online cache, filtered by nFilter; each row's
	 * square column holds the JSON that the Square is rebuilt from.
	 */
	public Square[] getCachedSquares(HashSet<String> aSquares, int nFilter)
	{
		Square[] aRes;
		DbGeoOnlineCache oDb = DbGeoOnlineCache.getInstance(oContext);
    	Cursor oCursor = null;
    	try {
			oCursor = oDb.getReadSquaresCursor(aSquares, nFilter);
			if(oCursor == null)
				aRes = new Square[0];
			else
			{
				
		    	// The array is sized from the row count and filled in cursor order.
		    	aRes = new Square[oCursor.getCount()];
				int idx = 0;
				if(oCursor.moveToFirst())
				{
					int nColSpots = oCursor.getColumnIndex("square");
					do 
					{
						aRes[idx++] = new Square(
								new JSONObject(
										oCursor.getString(nColSpots)));
					}
					while (oCursor.moveToNext());
				}
				oCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(oCursor != null)
				oCursor.close();
			// Any failure, including a single row whose JSON fails to parse, discards the squares
			// already read and returns an empty array.
			aRes = new Square[0];
		}
    	return aRes;
	}
	
	/**
	 * Reports the archive cache's level straight from its shared instance.
	 */
	public int getArchiveLayer() {
		DbGeoArchiveCache oDb = DbGeoArchiveCache.getInstance();
		return oDb.getLevel();
	}
	
	public Square[] getArchiveSquares(HashSet<String> aSquares)
	{
		Square[] aRes;
		DbGeoArchiveCache oDb = DbGeoArchiveCache.getInstance();
    	Cursor oCursor = null;
    	try {
			oCursor = oDb.getReadSquaresCursor(aSquares);
			if(oCursor == null)
				aRes = new Square[0];
			else
			{
				
		    	aRes = new Square[oCursor.getCount()];
				int idx = 0;
				if(oCursor.moveToFirst())
				{
					int nColId = oCursor.getColumnIndex("SQUARE");
					int nColSpots = oCursor.getColumnIndex("SPOTS");
					do 
					{
						// Archive rows keep the square id and its spots in separate columns, which
						// are passed to Square as two strings.
						aRes[idx++] = new Square(oCursor.getString(nColId), oCursor.getString(nColSpots));
					}
					while (oCursor.moveToNext());
				}
				oCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(oCursor != null)
				oCursor.close();
			aRes = new Square[0];
		}
    	return aRes;
	}
	
	/**
	 * Each entry of the packet's messages array is stored in the online cache under its square
	 * key, then returned as a Square. A missing messages array gives an empty set; an entry that
	 * fails stops the loop, keeping the squares added before it.
	 */
	private HashSet<Square> processSquarePacket(JSONObject oPacket)
	{
		HashSet<Square> aRes = new HashSet<Square>();
		try
		{
			JSONArray oMessages = oPacket.optJSONArray("messages");
			if(oMessages != null)
				for(int i=0; i < oMessages.length(); i++)
				{
					JSONObject oMess = oMessages.getJSONObject(i);
					String sKey = oMess.getString("square");
					int nFlags = oMess.getInt("flags");
					EPointShowModes eMode = EPointShowModes.fromFilterVal(nFlags);
	
					String sSquare = oMess.toString();
					
					// The cache receives the show mode's ordinal, not the flag bits, so reordering
					// EPointShowModes would change what these stored values mean.
					DbGeoOnlineCache.getInstance(oContext).insertSquare(sKey, sSquare, eMode.ordinal());
					aRes.add(new Square(oMess));
				}
		}catch (Exception e) {e.printStackTrace();}
		
		return aRes;
	}
	

	/**
	 * When the profile cache has an entry, copies its review and profile onto the point and marks
	 * the point updated. Only if the point then reports a request is due does it ask the server
	 * for the profile.
	 */
	public Point getFilledPoint(Point oPoint)
	{
		DbProfileCache oDb = DbProfileCache.getInstance(oContext);
		Point oCachedPoint = oDb.getReadItem(oPoint.getKey());
		
		if(oCachedPoint != null)
		{
			oPoint.oLastReview = oCachedPoint.oLastReview;
			oPoint.oProfile = oCachedPoint.oProfile;
			oPoint.setUpdated();
		}
		
		if(oPoint.isTimeToRequest())
		{
			Responce oResponce = ConnectionUnit.sendPacket(SERVERS.SRV_WIFI,
					PacketsWifi.prepareGetPointProfilePacket(oPoint));
	
			if(oResponce != null)
			{
				
				// Only the first message of the answer is used; a missing review or profile key
				// leaves that field as it was.
				JSONObject oMessage = PacketsWifi.getMessage(oResponce.getAnswer(), 0);
				if(oMessage != null)
				{
					try
					{
						
						if(oMessage.has("review"))
							oPoint.oLastReview = new Review(oMessage.getJSONObject("review"));
								
						if(oMessage.has("profile"))
							oPoint.oProfile.parseJson(oMessage.getJSONObject("profile"));
						
						// The point is marked updated and written back to the profile cache only
						// after parsing succeeds; a failure before this skips both steps.
						oPoint.setUpdated();
						oDb.updatePoint(oPoint);
						
					}catch (Exception e) {e.printStackTrace();}
				}
			}
		}
		
		// Returns the same point object it was given, changed in place.
		return oPoint;
	}
	
}
