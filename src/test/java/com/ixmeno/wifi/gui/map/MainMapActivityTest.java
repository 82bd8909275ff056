package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeno.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest
{
	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		TestSupport.install(RuntimeEnvironment.getApplication());
	}

	private static int countMarkers(MapView oMap)
	{
		int n = 0;
		for (Layer oLayer : oMap.getLayerManager().getLayers())
			if (oLayer instanceof Marker)
				n++;
		return n;
	}

	@Test
	public void mapShowsArchiveMarkers() throws Exception
	{
		MainMapActivity oAct = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		final MapFragment oMapFrag = (MapFragment) oAct.getSupportFragmentManager().findFragmentByTag("map");
		TestSupport.waitFor(() -> oMapFrag.getMapView() != null && countMarkers(oMapFrag.getMapView()) > 0);
		MapView oMap = oMapFrag.getMapView();
		System.out.println("size " + oMap.getWidth() + "x" + oMap.getHeight() + " zoom " + oMap.getModel().mapViewPosition.getZoomLevel() + " markers " + countMarkers(oMap));
	}
}
