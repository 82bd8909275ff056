/*
 * Robolectric tests of the place search typed into the field et_search. ShadowSearchGeocoder
 * replaces Geocoder.getFromLocationName with the static list aFound, which the test fills.
 * search() sets the text and fires the search editor action. The single test then checks three
 * cases in turn: no result gives a toast, one result gives a pin and a centred map, and several
 * results open a popup whose chosen entry replaces the pin.
 */
package com.ixmeno.wifi.gui.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.ixmeno.TestSupport;
import com.ixmeno.wifi_new.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Place search from the fake action bar: no match, one match, several in a popup list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.ShadowSearchGeocoder.class)
public class SearchTest
{
	/** Robolectric's Geocoder answering from a list the test sets (its own shadow has no way in for a Geocoder the app creates). */
	@Implements(Geocoder.class)
	public static class ShadowSearchGeocoder
	{
		/**
		 * Static and shared by every Geocoder the app creates. The same list object is returned,
		 * not a copy, so entries added later also show in later searches; the test relies on this
		 * to grow from one result to two.
		 */
		static List<Address> aFound = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocationName(String sName, int nMax)
		{
			// The query text and the maximum count are ignored, so every search gets the whole
			// list whatever was typed.
			return aFound;
		}
	}

	private MainMapActivity oAct;
	private MapFragment oMapFrag;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetApp();
		TestSupport.install(RuntimeEnvironment.getApplication());
		oAct = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		oMapFrag = (MapFragment) oAct.getSupportFragmentManager().findFragmentByTag("map");
		// A filter value of 0 or more is this test's sign that the fragment has finished its
		// start-up.
		TestSupport.waitFor(() -> oMapFrag.getMapView() != null && oMapFrag.getFilter() >= 0);
	}

	private static Address place(String sLine, double fLat, double fLon)
	{
		Address oAddr = new Address(Locale.US);
		oAddr.setAddressLine(0, sLine);
		oAddr.setLatitude(fLat);
		oAddr.setLongitude(fLon);
		return oAddr;
	}

	private void search(String sText)
	{
		EditText oField = oAct.findViewById(R.id.et_search);
		oField.setText(sText);
		// TextView.onEditorAction invokes the registered OnEditorActionListener with the search
		// action, as pressing the keyboard's search key would.
		oField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private boolean searchPinAt(LatLong oPos)
	{
		// Any Marker at exactly this position counts, not only a search pin.
		for (Layer oLayer : oMapFrag.getMapView().getLayerManager().getLayers())
			if (oLayer instanceof Marker && ((Marker) oLayer).getLatLong().equals(oPos))
				return true;
		return false;
	}

	@Test
	public void searchNoneOneSeveral() throws Exception
	{
		// A fresh list, so nothing left in the static field from elsewhere leaks into the
		// no-result case.
		ShadowSearchGeocoder.aFound = new ArrayList<>();
		search("nowhere");
		// It waits for any toast, then compares its text, since the geocoding result arrives after
		// search() returns.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(oAct.getString(R.string.map_search_noresult_), ShadowToast.getTextOfLatestToast());

		ShadowSearchGeocoder.aFound.add(place("Red Square", 55.7539, 37.6208));
		search("red square");
		final LatLong oRed = new LatLong(55.7539, 37.6208);
		TestSupport.waitFor(() -> searchPinAt(oRed));
		assertEquals(oRed, oMapFrag.getMapView().getModel().mapViewPosition.getCenter());

		// The list now holds Red Square and Arbat, so this search has two results and is expected
		// to open the popup.
		ShadowSearchGeocoder.aFound.add(place("Arbat", 55.7494, 37.5912));
		search("moscow");
		TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow oPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final LatLong oArbat = new LatLong(55.7494, 37.5912);
		// findViewWithTag matches with equals on the Integer 1; the test expects that view to be
		// the Arbat entry, which is index 1 of aFound.
		oPopup.getContentView().findViewWithTag(1).performClick();
		// Choosing a new place is expected to remove the Red Square pin, leaving only one search
		// pin on the map.
		TestSupport.waitFor(() -> searchPinAt(oArbat) && !searchPinAt(oRed));
		assertEquals(oArbat, oMapFrag.getMapView().getModel().mapViewPosition.getCenter());
	}
}
