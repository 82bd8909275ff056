/*
 * Runs GeoManager and ReviewManager against the stub WifiServer, counting requests by action to
 * tell a server answer from a cached one. The first test sends two reviews and fetches a filled
 * point once from the server. It fetches the point again and expects DbProfileCache to serve it
 * with no further "wifi profile get". The second test writes a local image file into the
 * ImageCache folder and sends one review holding it twice, then checks for a single add and the
 * uploaded bytes. It then reads reviews synchronously from the archive and asynchronously from the
 * server through a listener.
 */
package com.ixmeno.lib.wifi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.gui.utils.ImageCache;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WifiServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
	private Context oCtx;
	private WifiServer oSrv;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetApp();
		oCtx = RuntimeEnvironment.getApplication();
		oSrv = TestSupport.server();
	}

	/**
	 * Builds a review from packet JSON; sImages is pasted raw into the images array, so it must be
	 * quoted ids or empty.
	 */
	private static Review review(String sSsid, String sBssid, long nTs, String sText, String sImages) throws Exception
	{
		return new Review(new JSONObject("{\"point\":{\"ssid\":\"" + sSsid + "\",\"bssid\":\"" + sBssid + "\"},\"ts\":" + nTs
				+ ",\"rating\":4,\"text\":\"" + sText + "\",\"spot_type\":1,\"images\":[" + sImages + "]}"));
	}

	private static Point point(String sSsid, String sBssid) throws Exception
	{
		return new Point(new JSONObject().put("ssid", sSsid).put("bssid", sBssid));
	}

	@Test
	public void filledPointComesFromServerThenFromProfileCache() throws Exception
	{
		ReviewManager oRm = new ReviewManager(oCtx);
		oRm.sendMyReview(oCtx, review("HotelNational", "00:11:22:33:44:02", 2000, "newest", ""));
		// The older review is sent second, yet the point keeps "newest" as its last review, so the
		// choice follows the timestamp, not the sending order.
		oRm.sendMyReview(oCtx, review("HotelNational", "00:11:22:33:44:02", 1000, "older", ""));
		// Taken before the fetch so the assertions measure only the requests the fetch makes.
		int nGets = oSrv.getRequestCount("wifi profile get");

		Point oPoint = new GeoManager(oCtx).getFilledPoint(point("HotelNational", "00:11:22:33:44:02"));
		assertEquals(Point.EPointSpotType.PST_HOTEL, oPoint.oProfile.eSpotType);
		assertEquals("newest", oPoint.oLastReview.sText);
		// The first fill makes one profile request.
		assertEquals(nGets + 1, oSrv.getRequestCount("wifi profile get"));
		Point oCached = DbProfileCache.getInstance(oCtx).getReadItem("HotelNational:00:11:22:33:44:02");
		assertEquals(Point.EPointSpotType.PST_HOTEL, oCached.oProfile.eSpotType);
		assertEquals("newest", oCached.oLastReview.sText);

		Point oAgain = new GeoManager(oCtx).getFilledPoint(point("HotelNational", "00:11:22:33:44:02"));
		assertEquals(Point.EPointSpotType.PST_HOTEL, oAgain.oProfile.eSpotType);
		assertEquals("newest", oAgain.oLastReview.sText);
		// The count has not moved, so the second fill came from the profile cache.
		assertEquals(nGets + 1, oSrv.getRequestCount("wifi profile get"));
	}

	@Test
	public void myReviewWithImageIsSentOnceAndReviewsComeFromArchiveThenServer() throws Exception
	{
		TestSupport.install(oCtx);
		ImageCache.init(oCtx);
		// Arbitrary bytes the server's stored copy must match exactly.
		byte[] aPng = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		// Named image_local1.png so the review's "local1" image id finds it in the ImageCache
		// folder.
		Files.write(new File(ImageCache.getPath() + "image_local1.png").toPath(), aPng);
		String sKey = "CafeMaxima:00:11:22:33:44:01";
		ReviewManager oRm = new ReviewManager(oCtx);
		int nAdds = oSrv.getRequestCount("wifi reviews add");

		Review oMine = review("CafeMaxima", "00:11:22:33:44:01", 1800000000000L, "mine", "\"local1\"");
		oRm.sendMyReview(oCtx, oMine);
		// The same review sent twice yields only one add request.
		oRm.sendMyReview(oCtx, oMine);
		assertEquals(nAdds + 1, oSrv.getRequestCount("wifi reviews add"));
		// The image key read after sending is the one the server stored the upload under.
		String sImg = oMine.getFilesToTransmit().get(0).getKey();
		assertArrayEquals(aPng, oSrv.getUploadedFile(sImg));
		Map<String, Object> mPosted = oSrv.getReviews(sKey).get(oSrv.getReviews(sKey).size() - 1);
		assertEquals("mine", mPosted.get("text"));
		// The posted review lists that same key as its only image.
		assertEquals(List.of(sImg), mPosted.get("images"));

		Review oMy = oRm.getMyReview(new Point.NetID("CafeMaxima", "00:11:22:33:44:01"));
		assertEquals("mine", oMy.sText);
		assertEquals(sImg, oMy.getFilesToTransmit().get(0).getKey());

		final AtomicReference<Review[]> oGot = new AtomicReference<>();
		ReviewManager.OnGetReviewsListener oListener = new ReviewManager.OnGetReviewsListener()
		{
			@Override
			public void onGetReviews(Point.NetID oId, Review[] aReviews) { oGot.set(aReviews); }
		};
		oRm.setOnGetReviewsListener(oListener);
		// The runner starts a new thread for the server fetch; the array returned at once holds
		// the archive's three reviews.
		Review[] aNow = oRm.getReviews(point("CafeMaxima", "00:11:22:33:44:01"), false, r -> new Thread(r).start());
		assertEquals(3, aNow.length);
		// The listener fires later with the server's list, whose first entry is the review just
		// sent.
		TestSupport.waitFor(() -> oGot.get() != null);
		assertEquals("mine", oGot.get()[0].sText);
		// The server's list is also written to DbReviewOnlineCache under the point's key.
		assertEquals("mine", DbReviewOnlineCache.getInstance(oCtx).getReadItems(sKey)[0].sText);
		Reference.reachabilityFence(oListener);	//the manager holds it weakly
	}
}
