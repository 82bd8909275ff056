/*
 * Exercises ReviewManager with no server: spot type names, my review stored and read back by
 * network, injected reviews landing in DbReviewOnlineCache, and reviews of archive points.
 * archiveReviews takes a point from an archive square via GeoManager. It hands that point to
 * getReviews with the archive flag set and null as the third argument. setUp builds a fresh
 * manager after TestSupport.resetApp.
 */
package com.ixmeno.lib.wifi.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.wifi.items.Network;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Point.EPointSpotType;
import com.ixmeno.lib.wifi.items.Review;
import com.ixmeno.lib.wifi.utils.map.Square;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ReviewManager without a server: spot type names, my review by network, injected reviews, a point's archive reviews. */
@RunWith(RobolectricTestRunner.class)
public class ReviewManagerTest
{
	private static final Point.NetID CAFE = new Point.NetID("CafeMaxima", "00:11:22:33:44:01");
	private Context oContext;
	private ReviewManager oManager;

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oContext = RuntimeEnvironment.getApplication();
		oManager = new ReviewManager(oContext);
	}

	private static Review review(long nTs, String sText)
	{
		// Every test review belongs to the same cafe network, so all share one key.
		Review oReview = new Review(CAFE);
		oReview.nTs = nTs;
		oReview.sText = sText;
		return oReview;
	}

	/** Reviews of an archive point, as the map hands it on. */
	private Review[] archiveReviews(String sKey)
	{
		// Index 0 presumes the archive holds this square, so callers install the archive first.
		Square oSquare = new GeoManager(oContext).getArchiveSquares(new HashSet<String>(Set.of("12_2475_1280")))[0];
		return oManager.getReviews(oSquare.oPoints.get(sKey), true, null);
	}

	@Test
	public void spotTypeNames()
	{
		assertEquals("Cafe", oManager.getSpotTypeName(EPointSpotType.PST_CAFE));
		assertEquals("Transport", oManager.getSpotTypeNameWithComment(EPointSpotType.PST_TRANSPORT));
		// For the unknown type the comment form is a question to the user rather than a type name.
		assertEquals("What kind of place is it?", oManager.getSpotTypeNameWithComment(EPointSpotType.PST_UNKNOWN));
	}

	@Test
	public void myReviewIsReadBackByItsNetworkAndInjectedReviewsGoToTheOnlineCache()
	{
		Network oNetwork = new Network("CafeMaxima", "00:11:22:33:44:01", 1, false);
		// Before any update the network has no review.
		assertNull(oManager.getMyReview(oNetwork));
		oManager.updateMyReview(review(10, "good"));
		// The later review replaces the earlier one for the same network.
		oManager.updateMyReview(review(20, "slow today"));
		assertEquals("slow today", oManager.getMyReview(oNetwork).sText);
		// Same SSID but another BSSID is a different network, so no review is found.
		assertNull(oManager.getMyReview(new Network("CafeMaxima", "00:11:22:33:44:99", 1, false)));

		oManager.injectReview(review(30, "fixed"));
		// CAFE.getKey gives the ssid:bssid key the cache is read by.
		assertEquals("fixed", DbReviewOnlineCache.getInstance(oContext).getReadItem(CAFE.getKey()).sText);
	}

	@Test
	public void reviewsOfAPointComeFromTheArchive()
	{
		TestSupport.install(oContext);
		Review[] aReviews = archiveReviews(CAFE.getKey());
		// one row holds all three of the point's reviews
		assertEquals(3, aReviews.length);
		// The reviews come back in ascending timestamp order.
		assertEquals(1789378200000L, aReviews[0].nTs);
		assertEquals(1790964300000L, aReviews[1].nTs);
		assertEquals(1792000800000L, aReviews[2].nTs);
		// HotelNational has one archive review and MosTransport_WiFi none, which comes back as an
		// empty array rather than null.
		assertEquals(1, archiveReviews("HotelNational:00:11:22:33:44:02").length);
		assertEquals(0, archiveReviews("MosTransport_WiFi:00:11:22:33:44:04").length);
	}

	@Test
	public void noReviewsWithoutTheReviewsArchive()
	{
		// the first run goes on to the map when the reviews archive could not be put in place
		Review[] aReviews = oManager.getReviews(new Point(CAFE.getJson()), false, null);
		// Either null or an empty array is accepted.
		assertTrue(aReviews == null || aReviews.length == 0);
	}
}
