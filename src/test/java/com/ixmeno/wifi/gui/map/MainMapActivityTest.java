/*
 * Robolectric tests of the map screen. Each test starts from a freshly set up MainMapActivity
 * whose fragment tagged "map" already has a map view and at least one marker. The helpers read
 * state straight from mapsforge and the fragment manager: markers() collects the Marker layers,
 * markerAt() picks one by exact coordinates, tap() calls a marker's onTap the way a map tap would,
 * and panelShown() reads the hidden flag of the fragment tagged "point". Tests change zoom,
 * centre, taps and location, then check the outcome mostly through TestSupport.waitFor conditions
 * built on these helpers.
 */
package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.wifi_new.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen: archive markers, bounds, state, the point panel, reviews and my location. */
@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest
{
	/**
	 * Kept so a test can recreate the activity. After oCtrl.recreate() the fields below still
	 * point at the old activity, fragment and map view, so that test reads the new ones from
	 * oCtrl.get().
	 */
	private ActivityController<MainMapActivity> oCtrl;
	private MainMapActivity oAct;
	private MapFragment oMapFrag;
	private MapView oMap;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetApp();
		TestSupport.install(RuntimeEnvironment.getApplication());
		// Robolectric's setup() drives the activity through create, start, post-create and resume,
		// so the fragments are attached before the lookups below.
		oCtrl = Robolectric.buildActivity(MainMapActivity.class).setup();
		oAct = oCtrl.get();
		oMapFrag = (MapFragment) oAct.getSupportFragmentManager().findFragmentByTag("map");
		// The map view is checked first so that the && short-circuit keeps markers() from
		// dereferencing a null map view.
		TestSupport.waitFor(() -> oMapFrag.getMapView() != null && markers().size() > 0);
		// Read only after the wait, because getMapView() may still be null before it.
		oMap = oMapFrag.getMapView();
	}

	/**
	 * Builds a new list on each call, in layer order. A list kept by a caller is therefore a
	 * snapshot that later layer changes do not alter.
	 */
	private List<Marker> markers()
	{
		List<Marker> aRes = new ArrayList<>();
		for (Layer oLayer : oMapFrag.getMapView().getLayerManager().getLayers())
			if (oLayer instanceof Marker)
				aRes.add((Marker) oLayer);
		return aRes;
	}

	private Marker markerAt(double fLat, double fLon)
	{
		// LatLong.equals compares the coordinates exactly, so callers must pass the same literals
		// the marker was placed at.
		for (Marker oMarker : markers())
			if (oMarker.getLatLong().equals(new LatLong(fLat, fLon)))
				return oMarker;
		// An absent marker becomes a test failure that names the coordinates, instead of a null
		// dereference later on.
		throw new AssertionError("no marker at " + fLat + "," + fLon);
	}

	/** A tap right on the marker, as mapsforge hands it to the layer. */
	private static void tap(Marker oMarker)
	{
		// The layer point is (100, 100), and the tap point is shifted down by the marker's
		// vertical offset, so it lands where the bitmap is drawn. For example, an offset of -20
		// gives a tap at (100, 80). The horizontal offset is not applied.
		org.mapsforge.core.model.Point oXY = new org.mapsforge.core.model.Point(100, 100);
		oMarker.onTap(oMarker.getLatLong(), oXY, new org.mapsforge.core.model.Point(100, 100 + oMarker.getVerticalOffset()));
	}

	private boolean panelShown()
	{
		// Assumes the "point" fragment exists from the start and is only hidden or shown; if it
		// were missing, findFragmentByTag would return null and this would throw.
		return !oAct.getSupportFragmentManager().findFragmentByTag("point").isHidden();
	}

	@Test
	public void markersOfTheVisibleSquaresWithinTheBounds() throws Exception
	{
		// the nine central networks of the free archive at its layer (12)
		TestSupport.waitFor(() -> markers().size() == 9);
		// Used as an assertion: markerAt throws if this network is not among the nine.
		markerAt(55.7585, 37.6110);
		// one level in, past the archive layer: the same squares, their pins drawn anew
		List<Marker> aOld = markers();
		// The zoom level is set without animation through the model.
		oMap.getModel().mapViewPosition.setZoomLevel((byte) 13);
		// The condition requires fresh Marker objects, so markers that were merely kept from level
		// 12 do not satisfy it.
		TestSupport.waitFor(() -> !markers().isEmpty() && markers().stream().noneMatch(aOld::contains));
		// one level out: count bubbles instead of pins
		oMap.getModel().mapViewPosition.setZoomLevel((byte) 11);
		// Square bitmaps are the test's sign of count bubbles; at least one pin is therefore
		// expected to have a bitmap that is not square.
		TestSupport.waitFor(() -> !markers().isEmpty() && markers().stream().allMatch(m -> m.getBitmap().getWidth() == m.getBitmap().getHeight()));
		// moved past the south edge of the region, the view comes back inside
		oMap.getModel().mapViewPosition.setCenter(new LatLong(55.0, 37.6));
		// Latitude 55.0 is given as the centre, and the condition only holds once the centre has
		// been moved north of SettingsCommon.MAX_SOUTH.
		TestSupport.waitFor(() -> oMap.getModel().mapViewPosition.getCenter().latitude > SettingsCommon.MAX_SOUTH);
	}

	@Test
	public void filterStateAndPointPanelSurviveRecreation() throws Exception
	{
		// The panel is opened first so that there is point state for the recreation to restore.
		tap(markerAt(55.7585, 37.6110));
		TestSupport.waitFor(this::panelShown);
		oMapFrag.setFilter(2);
		// Checked before recreation, so a failure after it points at the restore and not at the
		// setter.
		assertEquals(2, oMapFrag.getFilter());
		oCtrl.recreate();
		final MainMapActivity oNewAct = oCtrl.get();
		final MapFragment oNew = (MapFragment) oNewAct.getSupportFragmentManager().findFragmentByTag("map");
		// The new fragment is looked up through the new activity; the filter must come back as 2
		// without being set again.
		TestSupport.waitFor(() -> oNew.getMapView() != null && oNew.getFilter() == 2);
		TestSupport.waitFor(() -> oNewAct.findViewById(R.id.tv_address_pointfrag) != null);
		// The same address as before recreation shows that the open point, not only the panel, was
		// restored.
		assertEquals("ул. Тверская, 7", ((TextView) oNewAct.findViewById(R.id.tv_address_pointfrag)).getText().toString());
	}

	@Test
	public void pinShowsThePanelMapHidesItBubbleZoomsIn() throws Exception
	{
		// The "point" fragment exists but is hidden until a pin is tapped.
		assertFalse(panelShown());
		tap(markerAt(55.7585, 37.6110));
		TestSupport.waitFor(this::panelShown);
		assertEquals("CafeMaxima", ((TextView) oAct.findViewById(R.id.tv_ssid_pointfrag)).getText().toString());
		TextView oSummary = oAct.findViewById(R.id.tv_summary_pointfrag);
		assertEquals("Open network", oSummary.getText().toString());
		// Resources.getColor(int) returns the colour as an int, which is compared with the text
		// colour in effect.
		assertEquals(oAct.getResources().getColor(R.color.color_point_gray), oSummary.getCurrentTextColor());
		assertEquals("ул. Тверская, 7", ((TextView) oAct.findViewById(R.id.tv_address_pointfrag)).getText().toString());
		assertTrue(oAct.findViewById(R.id.im_photo).isShown());

		// a network without an address: no address block, no photo
		tap(markerAt(55.7628, 37.6405));
		// The condition requires the address view to be gone from the hierarchy, so findViewById
		// returns null; a view that is only hidden would not satisfy it.
		TestSupport.waitFor(() -> oAct.findViewById(R.id.tv_address_pointfrag) == null);
		assertEquals("TP-LINK_3F2A", ((TextView) oAct.findViewById(R.id.tv_ssid_pointfrag)).getText().toString());

		// A down event at (10, 10) with down and event time 0 and no meta state, sent to the map
		// view itself rather than to a marker.
		oMap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		TestSupport.waitFor(() -> !panelShown());

		oMap.getModel().mapViewPosition.setZoomLevel((byte) 11);
		// It waits for fewer than nine markers, meaning squares were merged into bubbles, and for
		// no zoom animation in progress, so the zoom and centre asserts below do not race it.
		TestSupport.waitFor(() -> markers().size() > 0 && markers().size() < 9 && !oMap.getModel().mapViewPosition.animationInProgress());
		Marker oBubble = markers().get(0);
		tap(oBubble);
		// Checked right after the tap without waiting: a bubble tapped at level 11 is expected to
		// zoom in by exactly one level to 12, centred on the bubble.
		assertEquals(12, oMap.getModel().mapViewPosition.getZoomLevel());
		assertEquals(oBubble.getLatLong(), oMap.getModel().mapViewPosition.getCenter());
	}

	@Test
	public void reviewsButtonListsThePointsReviews() throws Exception
	{
		tap(markerAt(55.7585, 37.6110));
		TestSupport.waitFor(this::panelShown);
		oAct.findViewById(R.id.btn_reviews).performClick();
		// ShadowAlertDialog returns the most recently shown dialog, which is expected to be the
		// reviews list opened by the click.
		AlertDialog oDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(3, oDialog.getListView().getAdapter().getCount());
		assertTrue(oDialog.getListView().getAdapter().getItem(0).toString().startsWith("★★★★★"));
	}

	@Test
	public void myLocationButton() throws Exception
	{
		View oButton = oAct.findViewById(R.id.btn_my_location);
		oButton.performClick();
		// On the first click no fix has been simulated yet, so the screen has no location to use.
		assertEquals(oAct.getString(R.string.null_location), ShadowToast.getTextOfLatestToast());

		LocationManager oLm = (LocationManager) oAct.getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager hands the fix to registered listeners; idling the main looper
		// for a second lets posted callbacks run before the click.
		shadowOf(oLm).simulateLocation(fix(59.93, 30.31));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		oButton.performClick();
		// 59.93, 30.31 is expected to lie outside the region the map serves.
		assertEquals(oAct.getString(R.string.out_of_range_location), ShadowToast.getTextOfLatestToast());

		shadowOf(oLm).simulateLocation(fix(55.76, 37.62));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		oButton.performClick();
		assertEquals(new LatLong(55.76, 37.62), oMap.getModel().mapViewPosition.getCenter());
		// A location inside the region centres the map exactly on the fix at zoom 16.
		assertEquals(16, oMap.getModel().mapViewPosition.getZoomLevel());
	}

	private static Location fix(double fLat, double fLon)
	{
		Location oLoc = new Location(LocationManager.GPS_PROVIDER);
		oLoc.setLatitude(fLat);
		oLoc.setLongitude(fLon);
		oLoc.setAccuracy(10);
		// Both timestamps come from SystemClock, which Robolectric controls, rather than from
		// wall-clock time.
		oLoc.setTime(SystemClock.elapsedRealtime());
		oLoc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return oLoc;
	}
}
