/*
 * Builds request packets with PacketsWifi and inspects their JSON, and feeds hand-written replies
 * to getMessage and getClientUid. A request packet holds a messages array whose first entry names
 * its action under "a", plus a client header; the helper message pulls out that first entry. The
 * second test gives indexes past either end, a missing array, unparsable text and an empty or
 * absent uid, and expects null for each.
 */
package com.ixmeno.lib.wifi.utils;

import static org.junit.Assert.*;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.wifi.items.Point;
import com.ixmeno.lib.wifi.items.Review;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PacketsWifi: the packets the app sends, getMessage and getClientUid on replies. */
@RunWith(RobolectricTestRunner.class)
public class PacketsWifiTest
{
	/**
	 * Shared network id; its getJson form is what a reviews request must echo as its point.
	 */
	private final Point.NetID oNetID = new Point.NetID("CafeMaxima", "00:11:22:33:44:01");

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
	}

	private static JSONObject message(JSONObject oPacket) throws Exception
	{
		return oPacket.getJSONArray("messages").getJSONObject(0);
	}

	@Test
	public void packetsCarryTheirMessageAndTheClientHeader() throws Exception
	{
		JSONObject oMess = message(PacketsWifi.prepareGetReviewsPacket(new Point(oNetID.getJson()), 7, 100));
		assertEquals("wifi reviews get", oMess.getString("a"));
		// Compared as strings, so key order must match as well.
		assertEquals(oNetID.getJson().toString(), oMess.getJSONObject("point").toString());
		assertEquals(7, oMess.getLong("ts"));
		assertEquals(100, oMess.getInt("count"));

		// the common part: a client header with one uid kept for the phone
		JSONObject oMy = PacketsWifi.prepareGetMyReviewPacket(oNetID);
		assertEquals("wifi my review get", message(oMy).getString("a"));
		// The uid is read from the serialized packet and must recur unchanged in the post packet
		// below.
		String sUid = PacketsWifi.getClientUid(oMy.toString());
		assertNotNull(sUid);
		Review oReview = new Review(oNetID);
		oReview.sText = "fast";
		JSONObject oPost = PacketsWifi.preparePostMyReviewPacket(oReview);
		assertEquals(sUid, PacketsWifi.getClientUid(oPost.toString()));
		assertEquals("fast", message(oPost).getJSONObject("review").getString("text"));
		// A ping is the client header alone, with no messages array.
		assertEquals("{\"client\":" + oMy.getJSONObject("client") + "}", PacketsWifi.preparePingPacket().toString());

		// A file upload packet is an array holding one message, not an object with a client
		// header.
		assertEquals("[{\"a\":\"file upload\",\"type\":\"image\",\"id\":\"k1\"}]", PacketsWifi.preparePostFilePacket(new Image("k1")).toString());
	}

	@Test
	public void getMessageAndGetClientUidGiveNullForWhatIsNotThere()
	{
		String sReply = "{\"messages\":[{\"a\":\"wifi reviews\"},{\"a\":\"wifi profile\"}]}";
		assertEquals("wifi profile", PacketsWifi.getMessage(sReply, 1).optString("a"));
		// Index 2 of a two-element array is past the end.
		assertNull(PacketsWifi.getMessage(sReply, 2));
		assertNull(PacketsWifi.getMessage(sReply, -1));
		assertNull(PacketsWifi.getMessage("{}", 0));
		assertNull(PacketsWifi.getMessage("not json", 0));

		assertEquals("u1", PacketsWifi.getClientUid("{\"client\":{\"uid\":\"u1\"}}"));
		// An empty uid counts as absent.
		assertNull(PacketsWifi.getClientUid("{\"client\":{\"uid\":\"\"}}"));
		assertNull(PacketsWifi.getClientUid("{\"client\":{}}"));
		assertNull(PacketsWifi.getClientUid("{}"));
	}
}
