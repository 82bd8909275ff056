/*
 * Turns a longitude/latitude rectangle into the set of Web Mercator tile ids "z_x_y" at one zoom
 * level. It converts the south-west and north-east corners to tile indexes and lists every tile
 * between them.
 */
package com.ixmeno.lib.utils;

import java.util.HashSet;

/**
 * Сетка квадратов карты: квадрат уровня z - тайл z/x/y (проекция Меркатора), id "z_x_y"
 */
public class Buratino
{
	/**
	 * id квадратов уровня nLevel, покрывающих прямоугольник
	 */
	public static HashSet<String> getFitSquares(double fNeLon, double fNeLat, double fSwLon, double fSwLat, int nLevel)
	{
		HashSet<String> aRes = new HashSet<String>();
		int nX1 = getTileX(fSwLon, nLevel), nX2 = getTileX(fNeLon, nLevel);
		// The north edge gives the smaller y, because tile rows count downward from the north.
		int nY1 = getTileY(fNeLat, nLevel), nY2 = getTileY(fSwLat, nLevel);
		// If nX1 > nX2, for example when the west longitude is greater than the east one, the
		// loops add nothing and the set is empty.
		for (int x = nX1; x <= nX2; x++)
			for (int y = nY1; y <= nY2; y++)
				aRes.add(nLevel + "_" + x + "_" + y);
		return aRes;
	}

	private static int getTileX(double fLon, int nLevel)
	{
		int nMax = (1 << nLevel) - 1;
		// Level 1, longitude 0: (0+180)/360*2 = 1, so x = 1. The result is clamped to
		// 0..2^level-1, so longitude 180 maps to the last column.
		return Math.max(0, Math.min(nMax, (int) Math.floor((fLon + 180) / 360 * (1 << nLevel))));
	}

	private static int getTileY(double fLat, int nLevel)
	{
		int nMax = (1 << nLevel) - 1;
		double fLatRad = Math.toRadians(fLat);
		// Latitude 0, level 1: tan 0 + 1/cos 0 = 1, ln 1 = 0, (1-0)/2*2 = 1, so y = 1.
		double fY = (1 - Math.log(Math.tan(fLatRad) + 1 / Math.cos(fLatRad)) / Math.PI) / 2 * (1 << nLevel);
		return Math.max(0, Math.min(nMax, (int) Math.floor(fY)));
	}
}
