/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), an analytics service that is not
 * rebuilt here: only the members the app calls. A sent hit is logged, nothing more.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
	private final Map<String, String> oFields = new HashMap<String, String>();

	Tracker(String sTrackingId)
	{
		oFields.put("&tid", sTrackingId);
	}

	public void setAppName(String sName)
	{
		oFields.put("&an", sName);
	}

	public void setScreenName(String sName)
	{
		oFields.put("&cd", sName);
	}

	public void send(Map<String, String> oHit)
	{
		Map<String, String> oAll = new HashMap<String, String>(oFields);
		oAll.putAll(oHit);
		Log.i(GoogleAnalytics.TAG, "hit: " + oAll);
	}
}
