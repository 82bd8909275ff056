/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

/** A line drawn on a map; the app draws none, so remove() has nothing to take off. */
public final class Polyline
{
	public void remove()
	{
	}
}
