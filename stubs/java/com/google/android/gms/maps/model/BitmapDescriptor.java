/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

/** A marker icon: a drawable resource id to be decoded by the map, 0 for one made from a bitmap. */
public final class BitmapDescriptor
{
	final int nResId;

	BitmapDescriptor(int nResId)
	{
		this.nResId = nResId;
	}

	/**
	 * The real BitmapDescriptor exposes no resource id; this getter exists only in the stub.
	 */
	public int getResourceId()
	{
		return nResId;
	}
}
