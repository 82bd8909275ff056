/*
 * A process-wide singleton that listens to the GPS and network providers only while it has at
 * least one callback, and passes location and status updates on to every callback.
 */
package com.ixmeno.lib.wifi.service.units;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixmeno.lib.exchange.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Слушает LocationManager, пока есть подписчики, и раздаёт им обновления
 */
public class GeoStateUnit
{
	private static GeoStateUnit oSelf;

	private final LocationManager oLocationManager;
	private final List<GeoStateCallback> aCallbacks = new ArrayList<GeoStateCallback>();

	private GeoStateUnit(Context oContext)
	{
		oLocationManager = (LocationManager) oContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized GeoStateUnit getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new GeoStateUnit(oContext);
		return oSelf;
	}

	public synchronized void addCallback(GeoStateCallback oCallback)
	{
		// The first subscriber starts the provider requests. The check runs before the add, so a
		// later duplicate add does not start them again.
		if (aCallbacks.isEmpty())
			startListening();
		// A duplicate callback is not added twice, so it never gets the same update twice.
		if (!aCallbacks.contains(oCallback))
			aCallbacks.add(oCallback);
	}

	public synchronized void removeCallback(GeoStateCallback oCallback)
	{
		// When the last callback leaves, the listener is removed, and the next addCallback starts
		// it again.
		aCallbacks.remove(oCallback);
		if (aCallbacks.isEmpty())
			oLocationManager.removeUpdates(oListener);
	}

	private void startListening()
	{
		// Each provider has its own try block, so a provider that fails, for example when it is
		// missing or permission is denied, does not stop the other from starting.
		for (String sProvider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			try
			{
				// A minimum time of 0 and a minimum distance of 0 deliver every fix. Updates
				// arrive on the main looper whatever thread called addCallback.
				oLocationManager.requestLocationUpdates(sProvider, 0, 0, oListener, Looper.getMainLooper());
			}
			catch (Exception e)
			{
				Log.e("location provider " + sProvider + ": " + e);
			}
	}

	private synchronized List<GeoStateCallback> getCallbacks()
	{
		// Dispatch runs on this copy, so a callback can add or remove callbacks during delivery
		// without a ConcurrentModificationException.
		return new ArrayList<GeoStateCallback>(aCallbacks);
	}

	private final LocationListener oListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location oLocation)
		{
			for (GeoStateCallback oCallback : getCallbacks())
				oCallback.onUpdateLocation(oLocation);
		}

		@Override
		public void onStatusChanged(String sProvider, int nStatus, Bundle oExtras)
		{
			for (GeoStateCallback oCallback : getCallbacks())
				oCallback.onUpdateStatus(sProvider, nStatus, oExtras);
		}

		// Enable and disable events are not passed on to callbacks.
		@Override
		public void onProviderEnabled(String sProvider)
		{
		}

		@Override
		public void onProviderDisabled(String sProvider)
		{
		}
	};

	public interface GeoStateCallback
	{
		void onUpdateStatus(String sProvider, int nStatus, Bundle oExtras);

		void onUpdateLocation(Location oLocation);
	}
}
