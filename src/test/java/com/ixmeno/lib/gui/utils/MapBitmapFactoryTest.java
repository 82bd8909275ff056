/*
 * Draws map images with native graphics and compares them with the app's drawables pixel by pixel.
 * A count bubble keeps pin_spots' size but differs from it, and counts from 2000 up are shown in
 * thousands. Unknown places get plain Wi-Fi pins chosen by level and flag, other places a coloured
 * pin with a white icon in its head. The position mark is one of the two seek thumbs.
 */
package com.ixmeno.lib.gui.utils;

import static org.junit.Assert.*;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.wifi.items.Point.EPointSpotType;
import com.ixmeno.wifi_new.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** MapBitmapFactory: count bubbles, network pins, the position mark (drawn for real: native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapBitmapFactoryTest
{
	private Resources oRes;
	private MapBitmapFactory oFactory;

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oRes = RuntimeEnvironment.getApplication().getResources();
		// Obtained after resetApp so it is built for this test's resources rather than reused from
		// an earlier test.
		oFactory = MapBitmapFactory.getInstance(oRes);
	}

	private Bitmap decode(int nId)
	{
		return BitmapFactory.decodeResource(oRes, nId);
	}

	@Test
	public void bubbleIsThePinSpotsWithItsCountInThousandsAboveTwoThousand()
	{
		Bitmap oPin = decode(R.drawable.pin_spots);
		Bitmap oBubble = oFactory.getBulkImage(7);
		assertEquals(oPin.getWidth(), oBubble.getWidth());
		assertEquals(oPin.getHeight(), oBubble.getHeight());
		// Same size, different pixels: the count is drawn over the pin.
		assertFalse(oBubble.sameAs(oPin));

		// 2400 and 2000 render alike but 1999 does not, so from 2000 on the count is shown in
		// whole thousands.
		assertTrue(oFactory.getBulkImage(2400).sameAs(oFactory.getBulkImage(2000)));
		assertFalse(oFactory.getBulkImage(1999).sameAs(oFactory.getBulkImage(2000)));
	}

	@Test
	public void unknownPlacesGetTheWifiPinsOthersTheirIconAndThePositionIsTheThumb()
	{
		// Levels 0, 3 and 5 give the gray, orange and green pins; the flag picks the _pr rather
		// than the _np drawable.
		assertTrue(oFactory.getNetworkImage(EPointSpotType.PST_UNKNOWN, 0, false).sameAs(decode(R.drawable.pin_wi_fi_gray_np)));
		assertTrue(oFactory.getNetworkImage(EPointSpotType.PST_UNKNOWN, 3, true).sameAs(decode(R.drawable.pin_wi_fi_orange_pr)));
		assertTrue(oFactory.getNetworkImage(EPointSpotType.PST_UNKNOWN, 5, false).sameAs(decode(R.drawable.pin_wi_fi_green_np)));

		// the pin of its access colour with the place's white icon in its head
		Bitmap oPin = decode(R.drawable.pin_orange_np);
		Bitmap oCafe = oFactory.getNetworkImage(EPointSpotType.PST_CAFE, 3, false);
		// nX is the pin's centre column. nY lies halfway down the pin less 12 density-scaled
		// pixels, inside its head. nFoot is 8 pixels above the bottom.
		int nX = oPin.getWidth() / 2, nY = (int) (oPin.getHeight() - 12 * MapBitmapFactory.fScaleDensity) / 2, nFoot = oPin.getHeight() - 8;
		// The same colour at the foot shows the café image is built on the orange pin.
		assertEquals(oPin.getPixel(nX, nFoot), oCafe.getPixel(nX, nFoot));
		assertNotEquals(Color.WHITE, oPin.getPixel(nX, nY));
		// White at the centre of the head is the place icon drawn over the pin.
		assertEquals(Color.WHITE, oCafe.getPixel(nX, nY));
		// Different place types give different icons.
		assertFalse(oCafe.sameAs(oFactory.getNetworkImage(EPointSpotType.PST_HOTEL, 3, false)));

		// false and true pick the normal and the pressed thumb.
		assertTrue(oFactory.getCurrenPositionImage(oRes, false).sameAs(decode(R.drawable.seek_thumb_normal)));
		assertTrue(oFactory.getCurrenPositionImage(oRes, true).sameAs(decode(R.drawable.seek_thumb_pressed)));
	}
}
