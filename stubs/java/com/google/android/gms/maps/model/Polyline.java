/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

/** A line drawn on a map; remove() runs what the map gave to take it off again. */
public final class Polyline
{
	private final Runnable oOnRemove;

	public Polyline(Runnable oOnRemove)
	{
		this.oOnRemove = oOnRemove;
	}

	public void remove()
	{
		oOnRemove.run();
	}
}
