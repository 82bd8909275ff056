package com.ixmeno.wifi.gui.map.utils;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * Нажатия на пины сетей, пузыри и саму карту
 */
public interface OnMarkerClickListener
{
	/**
	 * Pins and bubbles receive the tapped position and two screen points. onMapClick covers taps
	 * on the map itself.
	 */
	boolean onMarkerClick(LatLong geopoint, Point viewPosition, Point tapPoint);

	boolean onBubbleClick(LatLong geopoint, Point viewPosition, Point tapPoint);

	boolean onMapClick();
}
