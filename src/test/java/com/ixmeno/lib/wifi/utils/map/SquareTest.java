/*
 * Builds Square from a server packet, from an id plus a points array as an archive row stores it,
 * and from its own serializeToDB output, and checks that all three are equal. It also covers a
 * bulk point, and null or unparsable point lists giving an empty square. Squares must differ when
 * the id, the set of points or one point's type differs.
 */
package com.ixmeno.lib.wifi.utils.map;

import static org.junit.Assert.*;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.wifi.items.Point;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Square: parsed from a server packet and from an archive row, serialized back, compared. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest
{
	/**
	 * A full point with coordinates, address and profile; spot_type 1 parses as PST_CAFE.
	 */
	private static final String CAFE = "{\"ssid\":\"CafeMaxima\",\"bssid\":\"01\",\"type\":1,\"lon\":37.611,\"lat\":55.7585,"
			+ "\"address\":\"Tverskaya 7\",\"profile\":{\"spot_type\":1}}";
	private static final String HOTEL = "{\"ssid\":\"HotelNational\",\"bssid\":\"02\",\"type\":3}";
	/**
	 * A bulk point with an empty ssid, so its key is a colon followed by the bssid.
	 */
	private static final String BULK = "{\"ssid\":\"\",\"bssid\":\"bulk_10_618_319\",\"pt\":1,\"count\":2}";
	private static final String ID = "12_2475_1280";

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
	}

	@Test
	public void parsedFromAPacketOrAnArchiveRowSerializedBackAndCompared() throws Exception
	{
		// The packet's flags do not stop it equalling the archive-row form built below.
		Square oOnline = new Square(new JSONObject("{\"square\":\"" + ID + "\",\"flags\":1,\"points\":[" + CAFE + "," + HOTEL + "]}"));
		assertEquals(ID, oOnline.sId);
		assertEquals(2, oOnline.oPointsList.size());
		Point oCafe = oOnline.oPoints.get("CafeMaxima:01");
		assertEquals(55.7585, oCafe.fY, 1e-9);
		assertEquals(37.611, oCafe.fX, 1e-9);
		assertEquals(Point.EPointSpotType.PST_CAFE, oCafe.oProfile.eSpotType);
		assertEquals("Tverskaya 7", oCafe.sAddress);

		assertEquals(oOnline, new Square(ID, "[" + CAFE + "," + HOTEL + "]"));
		// A round trip through serializeToDB gives an equal square.
		assertEquals(oOnline, new Square(new JSONObject(oOnline.serializeToDB())));

		Point oBulk = new Square("10_618_319", "[" + BULK + "]").oPoints.get(":bulk_10_618_319");
		assertEquals(Point.EPointType.PT_BULK, oBulk.eType);
		assertEquals(2, oBulk.nCount);
		// A null points field, like unparsable text below, yields an empty square rather than an
		// exception.
		assertTrue(new Square(new JSONObject("{\"square\":\"12_1_1\",\"points\":null}")).oPoints.isEmpty());
		assertTrue(new Square("12_1_1", "not json").oPoints.isEmpty());

		// equal only with the same id and the same points
		Square oSquare = new Square(ID, "[" + CAFE + "," + HOTEL + "]");
		assertNotEquals(oSquare, new Square("12_2476_1280", "[" + CAFE + "," + HOTEL + "]"));
		assertNotEquals(oSquare, new Square(ID, "[" + CAFE + "]"));
		// Checked in both directions, so a square with extra points differs whichever side is
		// asked.
		assertNotEquals(new Square(ID, "[" + CAFE + "]"), oSquare);
		assertNotEquals(oSquare, new Square(ID, "[" + CAFE + "," + BULK + "]"));
		// Only the hotel's type differs, 3 against 0, and that alone breaks equality.
		assertNotEquals(oSquare, new Square(ID, "[" + CAFE + "," + HOTEL.replace("\"type\":3", "\"type\":0") + "]"));
		assertFalse(oSquare.equals(null));
	}
}
