/*
 * Holds the Wi-Fi points of one map square, built either from a server packet or from a stored
 * JSON array string. Each parsed point is stored under its key in oPoints, and the same key goes
 * into oPointsList. serializeToDB walks that key set to write the square back as {"square",
 * "points"} JSON, and toString returns the same text. equals treats two squares as equal when
 * their ids match, their point counts match and every key maps to equal points.
 */
package com.ixmeno.lib.wifi.utils.map;

import com.ixmeno.lib.exchange.common.Dates;
import com.ixmeno.lib.exchange.common.Log;
import com.ixmeno.lib.wifi.items.Point;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Square 
{
	/**
	 * Only the packet constructor sets this, to the current time; squares rebuilt from a stored
	 * string keep 0.
	 */
	public long nTimestamp						= 0L; // время получения данных квадрата
	public String sId;									// идентификатор квадрата

	public int nPointShowMode					= -1;		// режим показа точки
	public boolean bIsModified					= false; // был ли модифицирован

	/**
	 * A second point with the same key replaces the first, so the map holds one point per key.
	 */
	public HashMap<String, Point> oPoints		= new HashMap<String, Point>();
	/**
	 * Filled together with oPoints in fillPoints; serializeToDB and equals iterate over this set,
	 * not over the map.
	 */
	public HashSet<String> oPointsList			= new HashSet<String>();


	/**
	 * If "square" is missing, getString throws; the error is logged and the square is left with a
	 * null id and no points.
	 */
	public Square(JSONObject oPacket) 
	{
		try 
		{
			sId 		= oPacket.getString("square");
			nTimestamp	= Dates.getTimeNow();

			if (!oPacket.isNull("points"))
				fillPoints(oPacket.getJSONArray("points"));			
		} 
		catch (Exception e) 
		{
			Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}	
	/**
	 * sPoints must be JSON array text; if it fails to parse, the square keeps its id but has no
	 * points and a timestamp of 0.
	 */
	public Square(String sId, String sPoints) 
	{
		this.sId 	= sId;
		try 
		{
			fillPoints(new JSONArray(sPoints));
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}					
	}
	/**
	 * An element that fails to become a Point is logged and skipped, and the loop goes on with the
	 * rest.
	 */
	public void fillPoints(JSONArray oArray)
	{
		for (int i = 0; i < oArray.length(); i++)
		{
			try 
			{
				JSONObject oJson= oArray.getJSONObject(i);
				Point oPoint	= new Point(oJson);
				oPointsList.add(oPoint.getKey());
				oPoints.put(oPoint.getKey(), oPoint);
			} 
			catch (Exception e) 
			{
				Log.e("Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	//дампим объект в строку
	public String serializeToDB()
	{
		JSONObject oItem= new JSONObject();
		try
		{
			// Gives the same shape the packet constructor reads, {"square": id, "points": [...]}.
			oItem.put("square", sId);
			JSONArray oArr	= new JSONArray();
			for (String idx : oPointsList)
				oArr.put(oPoints.get(idx).getJson());
			oItem.put("points", oArr);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return oItem.toString();
	}
	public String toString()
	{
		return serializeToDB();
	}
	public boolean equals(Object obj) 
	{
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Square other = (Square) obj;
        if (!sId.equals(other.sId)) 
            return false;
        else
        {
        	// Sizes are checked first; each key of this square must then exist in the other and
        	// hold a point that Point.equals accepts.
        	if (oPoints.size() == other.oPoints.size())
    		{
	            for (String sKey : oPointsList)
	            {
	            	if ((!other.oPointsList.contains(sKey)) ||
	            			(!oPoints.get(sKey).equals(other.oPoints.get(sKey))))
	            	{
	                    return false;
	            	}
	            }
            	return true;
    		}
        }
        return  false;
    }

	public void setPointShowMode(int nMode)
	{
		nPointShowMode	= nMode;
	}
}
