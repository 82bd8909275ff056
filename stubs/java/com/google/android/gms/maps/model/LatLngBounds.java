/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check here, unlike the real LatLngBounds, which throws when southwest lies north of
	 * northeast.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
