/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	private LatLng oPosition;
	private BitmapDescriptor oIcon;

	public MarkerOptions position(LatLng oPosition)
	{
		this.oPosition = oPosition;
		return this;
	}

	public MarkerOptions title(String sTitle)
	{
		// The title is dropped, unlike the real MarkerOptions, which keeps it for getTitle().
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor oIcon)
	{
		this.oIcon = oIcon;
		return this;
	}

	public LatLng getPosition()
	{
		return oPosition;
	}

	public BitmapDescriptor getIcon()
	{
		return oIcon;
	}
}
