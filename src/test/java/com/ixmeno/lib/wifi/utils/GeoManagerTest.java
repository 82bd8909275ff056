/*
 * Tests GeoManager's reads from the archive and from the online square cache with no server. The
 * archive test asks for squares before and after TestSupport.install. The cache test stores square
 * JSON in DbGeoOnlineCache under different filter values and reads it back by filter and age. For
 * one check it lowers SettingsWifi.SQUARE_TTL and restores it in a finally block, so later tests
 * see the original value even when the assertion fails.
 */
package com.ixmeno.lib.wifi.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.utils.Buratino;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.map.Square;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GeoManager without a server: the archive's layer and squares, the online cache's squares by filter and age. */
@RunWith(RobolectricTestRunner.class)
public class GeoManagerTest
{
	private Context oContext;
	private GeoManager oGeo;

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oContext = RuntimeEnvironment.getApplication();
		oGeo = new GeoManager(oContext);
	}

	/**
	 * Keys squares by sId so the assertions do not depend on the order in which the squares are
	 * returned.
	 */
	private static Map<String, Square> byId(Square[] aSquares)
	{
		Map<String, Square> oRes = new HashMap<String, Square>();
		for (Square oSquare : aSquares)
			oRes.put(oSquare.sId, oSquare);
		return oRes;
	}

	@Test
	public void archiveGivesItsLayerAndTheSquaresAskedFor()
	{
		// A small box around one point at level 12 falls in a single square.
		HashSet<String> aIds = Buratino.getFitSquares(37.6111, 55.7586, 37.6109, 55.7584, 12);
		assertEquals(Set.of("12_2475_1280"), aIds);
		// One neighbouring id the archive holds and one it does not, so the result shows only
		// stored squares are returned.
		aIds.addAll(Set.of("12_2476_1280", "12_1_1"));
		// before the first run has put the archive in place
		assertEquals(0, oGeo.getArchiveLayer());
		assertEquals(0, oGeo.getArchiveSquares(aIds).length);

		TestSupport.install(oContext);
		// After install the layer is 12, the level in the square ids used here.
		assertEquals(12, oGeo.getArchiveLayer());
		Map<String, Square> oSquares = byId(oGeo.getArchiveSquares(aIds));
		assertEquals(Set.of("12_2475_1280", "12_2476_1280"), oSquares.keySet());
		// Points are keyed by ssid, a colon, then bssid.
		Point oCafe = oSquares.get("12_2475_1280").oPoints.get("CafeMaxima:00:11:22:33:44:01");
		assertEquals(55.7585, oCafe.fY, 1e-9);
		// A level-10 square holds a bulk point standing for several networks, so its nCount is
		// above one.
		Point oBubble = oGeo.getArchiveSquares(new HashSet<String>(Set.of("10_618_319")))[0].oPoints.values().iterator().next();
		assertEquals(Point.EPointType.PT_BULK, oBubble.eType);
		assertTrue(oBubble.nCount > 1);
	}

	@Test
	public void cachedSquaresAreThoseOfTheFilterNotOlderThanTheTtl() throws Exception
	{
		DbGeoOnlineCache oDb = DbGeoOnlineCache.getInstance(oContext);
		oDb.insertSquare("12_2476_1280", "{\"square\":\"12_2476_1280\",\"points\":[]}", 1);
		// The one-second pause separates the two inserts in time, so the 500 ms TTL check below
		// can tell them apart.
		Thread.sleep(1000);
		oDb.insertSquare("12_2475_1280", "{\"square\":\"12_2475_1280\",\"points\":[{\"ssid\":\"CafeMaxima\",\"bssid\":\"01\"}]}", 1);
		// The same square stored again under filter 4 with no points. Filter 1's copy still has
		// its point, so entries are kept per square and filter.
		oDb.insertSquare("12_2475_1280", "{\"square\":\"12_2475_1280\",\"points\":[]}", 4);
		HashSet<String> aIds = new HashSet<String>(Set.of("12_2475_1280", "12_2476_1280", "12_1_1"));

		Map<String, Square> oSquares = byId(oGeo.getCachedSquares(aIds, 1));
		assertEquals(Set.of("12_2475_1280", "12_2476_1280"), oSquares.keySet());
		assertTrue(oSquares.get("12_2475_1280").oPoints.containsKey("CafeMaxima:01"));
		assertTrue(byId(oGeo.getCachedSquares(aIds, 4)).get("12_2475_1280").oPoints.isEmpty());
		// Filter 24 was never stored, so nothing comes back.
		assertEquals(0, oGeo.getCachedSquares(aIds, 24).length);

		long nTtl = SettingsWifi.SQUARE_TTL;
		try
		{
			SettingsWifi.SQUARE_TTL = 500;
			// With a 500 ms TTL the square stored before the one-second pause is too old. Only the
			// one stored after it remains.
			assertEquals(Set.of("12_2475_1280"), byId(oGeo.getCachedSquares(aIds, 1)).keySet());
		}
		finally
		{
			SettingsWifi.SQUARE_TTL = nTtl;
		}
	}
}
