package com.ixmeno.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.exchange.base.ExchangeCommander;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.lib.wifi.utils.GeoManager;
import com.ixmeno.lib.wifi.utils.ReviewManager;
import com.ixmeno.lib.wifi.utils.map.Square;
import com.ixmeno.wifi.gui.map.MainMapActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckStartPaidTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetApp();
		// The downloads of the full archives come from this server.
		TestSupport.server();
		// With the full version bought, the launcher fetches the full archives instead of using
		// the bundled ones.
		SettingsCommon.bNoAdvPurchased = true;
	}

	/** Runs the launcher until it finishes and its background steps are done; returns how often it started the map. */
	private static int runFirstStart() throws Exception
	{
		CheckStartActivity oAct = Robolectric.buildActivity(CheckStartActivity.class).setup().get();
		TestSupport.waitFor(oAct::isFinishing);
		AtomicBoolean bDrained = new AtomicBoolean();
		// Relies on the commander running jobs in order: once this marker has run, the launcher's
		// queued jobs have too.
		ExchangeCommander.execute(() -> bDrained.set(true), 0);
		TestSupport.waitFor(bDrained::get);
		int nMaps = 0;
		// Takes every started activity, so a second map start is counted, not missed.
		for (Intent oNext; (oNext = shadowOf(oAct).getNextStartedActivity()) != null; nMaps++)
			assertEquals(MainMapActivity.class.getName(), oNext.getComponent().getClassName());
		return nMaps;
	}

	/** The same, with the full archives' name on the server set to sMapName. */
	private static int runFirstStart(String sMapName) throws Exception
	{
		String sName = SettingsCommon.sMapName;
		SettingsCommon.sMapName = sMapName;
		try
		{
			return runFirstStart();
		}
		finally
		{
			// Restored in finally so later tests get the usual name even when one fails.
			SettingsCommon.sMapName = sName;
		}
	}

	@Test
	public void paidNewInstallDownloadsFullArchivesThenOpensTheMapOnce() throws Exception
	{
		assertEquals(1, runFirstStart());
		// The full archive holds 18 squares, including one with a point absent from the bundled
		// copy.
		assertEquals(18, DbGeoArchiveCache.getInstance().getSize());
		Square[] aSquares = new GeoManager(RuntimeEnvironment.getApplication())
				.getArchiveSquares(new HashSet<>(Set.of("12_2476_1280")));
		assertEquals(1, aSquares.length);
		assertTrue(aSquares[0].oPoints.containsKey("Starbucks_Kuznetsky:00:11:22:33:44:0d"));
		assertEquals(5, DbReviewArchiveCache.getInstance(RuntimeEnvironment.getApplication()).getSize());
	}

	/** A free install that buys the full version: next start fetches the full archives instead of skipping to the map. */
	@Test
	public void paidAfterFreeInstallDownloadsFullArchivesThenOpensTheMapOnce() throws Exception
	{
		// The free archives are already in place. The paid start must still download the full
		// ones.
		TestSupport.install(RuntimeEnvironment.getApplication());
		assertEquals(1, runFirstStart());
		assertEquals(18, DbGeoArchiveCache.getInstance().getSize());
	}

	/** Both downloads fail: error toast, the map opens once, and the map's reviews list then works without an archive. */
	@Test
	public void failedDownloadShowsErrorAndStillOpensTheMapOnce() throws Exception
	{
		// The server has no archives under this name, so both downloads fail.
		assertEquals(1, runFirstStart("nosuchcity"));
		assertEquals("ERROR:Download error", ShadowToast.getTextOfLatestToast());
		Review[] aArchive = new ReviewManager(RuntimeEnvironment.getApplication())
				.getReviews(new Point(new JSONObject().put("ssid", "CafeMaxima").put("bssid", "00:11:22:33:44:01")), true, null);
		// Without an archive the list is empty, not null.
		assertEquals(0, aArchive.length);
	}

	/** A name that makes no address: each step shows its error and the map still opens once. */
	@Test
	public void badAddressShowsErrorAndStillOpensTheMapOnce() throws Exception
	{
		// The space makes the download address illegal, so building it fails before any request.
		assertEquals(1, runFirstStart("no such city"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR:Illegal character"));
	}
}
