/*
 * Stand-in for Google Play services' maps model (com.google.android.gms.maps.model), which no
 * public registry serves: only the members the app calls, written from its callers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	public static BitmapDescriptor fromBitmap(Bitmap oBitmap)
	{
		// The bitmap is dropped, unlike the real factory, whose descriptor carries it.
		return new BitmapDescriptor(0);
	}

	public static BitmapDescriptor fromResource(int nResId)
	{
		return new BitmapDescriptor(nResId);
	}
}
