/*
 * Tests that ConnectionInfoUnit, after sendInfo, collects GPS locations and posts one log record
 * per connection to the stub WifiServer. The test grants fine location and gives the WifiManager
 * shadow a DHCP address. For each SSID it calls sendInfo, feeds a coarser and then a finer
 * location through the LocationManager shadow, idles the main looper and polls the server until
 * the record count grows. Each round then waits until the unit holds no GPS requests before the
 * next round begins, so the two rounds never overlap.
 */
package com.ixmeno.lib.wifi.service.units;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.wifi.items.Network;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WifiServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionInfoUnitTest
{
	@Before
	public void setUp()
	{
		TestSupport.resetApp();
	}

	/**
	 * Builds a GPS location at the given latitude and accuracy in metres, stamped with the current
	 * time; the longitude is the same for every call.
	 */
	private static Location fix(double fLat, float fAcc)
	{
		Location oLoc = new Location(LocationManager.GPS_PROVIDER);
		oLoc.setLatitude(fLat);
		oLoc.setLongitude(37.62);
		oLoc.setAccuracy(fAcc);
		oLoc.setTime(System.currentTimeMillis());
		return oLoc;
	}

	/** Two connections one after the other (the second once the first unit has stopped listening): each waits 10 s for
	 *  fixes (50 m, then 20 m) and posts its record with the 20 m one. */
	@Test
	public void eachConnectionPostsItsRecordWithTheBestFix() throws Exception
	{
		Application oApp = RuntimeEnvironment.getApplication();
		shadowOf(oApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DhcpInfo oDhcp = new DhcpInfo();
		oDhcp.ipAddress = 0x0501a8c0;	//192.168.1.5
		shadowOf((WifiManager) oApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(oDhcp);
		LocationManager oLm = (LocationManager) oApp.getSystemService(Context.LOCATION_SERVICE);
		final WifiServer oSrv = TestSupport.server();

		for (String sSsid : new String[] {"CiuFirst", "CiuSecond"})
		{
			// nBefore is the index this round's record will take in the server log; it is final so
			// the lambdas below can capture it.
			final int nBefore = oSrv.getLogRecords().size();
			// Each round has its own latitude, 55.75 or 55.76, so a record carrying the other
			// round's position fails the latitude check.
			double fLat = sSsid.equals("CiuFirst") ? 55.75 : 55.76;
			ConnectionInfoUnit.getInstance(oApp).sendInfo(new Network(sSsid, "00:11:22:33:44:0a", 1, false), "1.2.3.4");
			// The 50 m location sits 0.001 degrees off, so choosing it would miss the 1e-6
			// latitude tolerance by far.
			shadowOf(oLm).simulateLocation(fix(fLat + 0.001, 50));
			shadowOf(oLm).simulateLocation(fix(fLat, 20));
			shadowOf(Looper.getMainLooper()).idle();
			// The record is awaited by polling rather than checked right after the looper idles.
			TestSupport.waitFor(() -> oSrv.getLogRecords().size() > nBefore);

			List<Map<String, Object>> aRecords = oSrv.getLogRecords();
			// Exactly one new record per sendInfo call, not one per location received.
			assertEquals(nBefore + 1, aRecords.size());
			Map<String, Object> mRec = aRecords.get(nBefore);
			assertEquals(sSsid, mRec.get("ssid"));
			assertEquals("00:11:22:33:44:0a", mRec.get("bssid"));
			assertEquals("1.2.3.4", mRec.get("public_ip"));
			// The DHCP address set above must come back as dotted text.
			assertEquals("192.168.1.5", mRec.get("local_ip4"));
			assertEquals("gps", mRec.get("loc_prov"));
			assertEquals(20.0, ((Number) mRec.get("acc")).doubleValue(), 0.01);
			assertEquals(fLat, ((Number) mRec.get("lat")).doubleValue(), 1e-6);
			TestSupport.waitFor(() -> shadowOf(oLm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());	//unit done
		}
	}
}
