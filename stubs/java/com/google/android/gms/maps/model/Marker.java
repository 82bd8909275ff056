/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

/** A marker placed on a map; remove() runs what the map gave to take it off again. */
public final class Marker
{
	private final Runnable oOnRemove;

	public Marker(Runnable oOnRemove)
	{
		this.oOnRemove = oOnRemove;
	}

	public void remove()
	{
		oOnRemove.run();
	}
}
