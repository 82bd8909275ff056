/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker icon: the bitmap itself, or a drawable resource id to be decoded by the map. */
public final class BitmapDescriptor
{
	final Bitmap oBitmap;
	final int nResId;

	BitmapDescriptor(Bitmap oBitmap, int nResId)
	{
		this.oBitmap = oBitmap;
		this.nResId = nResId;
	}

	public int getResourceId()
	{
		return nResId;
	}
}
