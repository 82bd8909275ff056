/*
 * Callback receiving the zoom and the corner coordinates of the newly visible map area.
 */
package com.ixmeno.wifi.gui.map.utils;

import org.mapsforge.core.model.LatLong;

/**
 * Смена видимой области карты
 */
public interface OnCameraChangeListener
{
	void onCameraChange(byte zoom, LatLong northeast, LatLong southwest);
}
