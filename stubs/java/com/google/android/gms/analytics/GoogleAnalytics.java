/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), an analytics service that is not
 * rebuilt here: only the members the app calls. A sent hit is logged, nothing more.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics
{
	static final String TAG = "GAv4";
	private static GoogleAnalytics oSelf;

	public static synchronized GoogleAnalytics getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new GoogleAnalytics();
		return oSelf;
	}

	public Tracker newTracker(String sTrackingId)
	{
		return new Tracker(sTrackingId);
	}

	public void reportActivityStart(Activity oActivity)
	{
		Log.i(TAG, "activity start: " + oActivity.getClass().getName());
	}

	public void reportActivityStop(Activity oActivity)
	{
		Log.i(TAG, "activity stop: " + oActivity.getClass().getName());
	}
}
