/*
 * Runs the app start to finish in Robolectric. It starts the local server, lets the first-run
 * screen finish, then opens the map screen with the intent that screen started. Each marker is
 * named by matching its position against the points in the offline archive. One marker is then
 * tapped, the point panel's texts are printed, and the whole window is saved as a PNG.
 */
package com.ixmeno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.map.Square;
import com.ixmeno.wifi.gui.CheckStartActivity;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, in Robolectric, its host: the first run on a new install, then the
 * map screen; prints what the screens show and writes target/map-screen.png. Not part of the tests:
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Started first so that requests from the screens find it.
		TestSupport.server();
		CheckStartActivity oStart = Robolectric.buildActivity(CheckStartActivity.class).setup().get();
		// Pumps the main looper until the first-run screen finishes itself.
		TestSupport.waitFor(oStart::isFinishing);
		say("first run: map - " + ((TextView) oStart.findViewById(R.id.btn_map)).getText());
		say("first run: hotspots - " + ((TextView) oStart.findViewById(R.id.btn_points)).getText());
		say("first run: reviews - " + ((TextView) oStart.findViewById(R.id.btn_reviews)).getText());

		// The intent the first-run screen started, so the map opens as it would after a real first
		// run.
		Intent oNext = shadowOf(oStart).getNextStartedActivity();
		MainMapActivity oAct = Robolectric.buildActivity(MainMapActivity.class, oNext).setup().get();
		// Waits for the map view and for more than five layers, so markers added by background
		// loading exist before they are listed.
		TestSupport.waitFor(() -> oAct.findViewById(R.id.osmapview) != null && ((MapView) oAct.findViewById(R.id.osmapview)).getLayerManager().getLayers().size() > 5);
		MapView oMap = oAct.findViewById(R.id.osmapview);

		Map<LatLong, String> aNames = new HashMap<>();
		// Each archive row gives two strings that build a Square. Its points are indexed here by
		// position: network points by name, others by their network count.
		Cursor oCursor = DbGeoArchiveCache.getInstance().getReadCursor();
		while (oCursor.moveToNext())
			for (Point oPoint : new Square(oCursor.getString(0), oCursor.getString(1)).oPoints.values())
				aNames.put(oPoint.getPosition(), oPoint.eType == Point.EPointType.PT_NETWORK ? oPoint.getName() : oPoint.nCount + " networks");
		oCursor.close();
		Marker oFirst = null;
		for (Layer oLayer : oMap.getLayerManager().getLayers())
			if (oLayer instanceof Marker)
			{
				Marker oMarker = (Marker) oLayer;
				say("map marker: " + aNames.get(oMarker.getLatLong()) + " at " + oMarker.getLatLong());
				// The first marker is kept unless a later one named CafeMaxima appears, which then
				// replaces it.
				if (oFirst == null || aNames.get(oMarker.getLatLong()).equals("CafeMaxima"))
					oFirst = oMarker;
			}

		// The tap is at the marker's own position, with the tap point set at its vertical offset
		// so the hit test lands on the pin.
		oFirst.onTap(oFirst.getLatLong(), new org.mapsforge.core.model.Point(0, 0), new org.mapsforge.core.model.Point(0, oFirst.getVerticalOffset()));
		// The point panel stops being hidden once the tap has selected a point.
		TestSupport.waitFor(() -> !oAct.getSupportFragmentManager().findFragmentByTag("point").isHidden());
		for (int nId : new int[] {R.id.tv_ssid_pointfrag, R.id.tv_summary_pointfrag, R.id.tv_address_pointfrag})
		{
			TextView oText = oAct.findViewById(nId);
			// Views absent from the panel's layout are skipped.
			if (oText != null)
				say("point panel: " + oText.getText());
		}

		// A real sleep lets background work finish; the always-true waitFor then idles the main
		// looper once more.
		Thread.sleep(3000);
		TestSupport.waitFor(() -> true);
		View oRoot = oAct.getWindow().getDecorView();
		// Draws the decor view into an ARGB bitmap of its size. PNG is lossless, so the quality of
		// 100 has no effect.
		Bitmap oShot = Bitmap.createBitmap(oRoot.getWidth(), oRoot.getHeight(), Bitmap.Config.ARGB_8888);
		oRoot.draw(new Canvas(oShot));
		try (FileOutputStream oOut = new FileOutputStream("target/map-screen.png"))
		{
			oShot.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
		say("screenshot: target/map-screen.png");
	}

	private static void say(String sText)
	{
		System.out.println(sText);
	}
}
