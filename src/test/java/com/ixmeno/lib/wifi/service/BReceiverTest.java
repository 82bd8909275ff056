/*
 * Tests the boot/update/alarm receiver and WifiService under Robolectric, each test starting from
 * TestSupport.resetApp. The broadcast helper sends an intent, idles the main looper so the
 * registered receiver runs, then takes the next started service from the shadow application, so
 * each assertion sees only what that one broadcast started. The service tests build WifiService
 * with Robolectric's service controller. They read the day's counters back from DbTraffic, having
 * set shadow TrafficStats values first where traffic is expected.
 */
package com.ixmeno.lib.wifi.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbTraffic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/** BReceiver as the manifest registers it (boot, update, hourly and minute alarms) and WifiService (traffic, exit flag). */
@RunWith(RobolectricTestRunner.class)
public class BReceiverTest
{
	private Application oApp;

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oApp = RuntimeEnvironment.getApplication();
	}

	/** The service started since the last call, or null. */
	private String started()
	{
		// getNextStartedService takes the intent off the queue, so a second call after the same
		// broadcast gives null.
		Intent oService = shadowOf(oApp).getNextStartedService();
		return oService == null ? null : oService.getComponent().getClassName();
	}

	private String broadcast(String sAction)
	{
		oApp.sendBroadcast(new Intent(sAction));
		// Until the main looper is idled the broadcast is still queued and no service has been
		// started yet.
		shadowOf(Looper.getMainLooper()).idle();
		return started();
	}

	/** Robolectric registers manifest receivers without data schemes: this goes to onReceive. */
	private String packageReplaced(String sPackage)
	{
		// The package name rides in the intent's data as a "package:" URI, the form the receiver
		// compares with its own package.
		new BReceiver().onReceive(oApp, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + sPackage)));
		return started();
	}

	@Test
	public void bootOwnUpdateAndHourlyAlarmStartTheService()
	{
		String sService = SettingsCommon.cServiceClass.getName();
		assertEquals(sService, broadcast(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(sService, packageReplaced(oApp.getPackageName()));
		assertEquals(sService, broadcast("com.ixmeno.wifi.intents.ALARM_HOUR"));
		// A replaced package other than this app's starts nothing, so started returns null.
		assertNull(packageReplaced("com.example.browser"));
	}

	@Test
	public void minuteAlarmStopsTheServiceOnlyWithTheExitFlag()
	{
		// Without the exit flag the minute alarm starts no service.
		assertNull(broadcast("com.ixmeno.wifi.intents.ALARM_MINUTE"));

		// commit writes synchronously, so the flag is already stored when the next broadcast is
		// handled.
		oApp.getSharedPreferences("simple_data_common", Context.MODE_PRIVATE).edit().putBoolean("is_exit", true).commit();
		assertEquals(SettingsCommon.cServiceClass.getName(), broadcast("com.ixmeno.wifi.intents.ALARM_MINUTE"));
		// the service so started stops itself and records nothing
		assertTrue(shadowOf(Robolectric.buildService(WifiService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
		// new long[3] is three zeros: cell, wifi and total all left untouched.
		assertArrayEquals(new long[3], DbTraffic.getInstance(oApp).getToday());
	}

	@Test
	public void serviceRecordsTodaysTraffic()
	{
		// Worked numbers: cell is 100 received plus 20 sent, 120. Total is 400 plus 100, 500. Wifi
		// is 500 minus 120, 380, giving {120, 380, 500}.
		ShadowTrafficStats.setMobileRxBytes(100);
		ShadowTrafficStats.setMobileTxBytes(20);
		ShadowTrafficStats.setTotalRxBytes(400);
		ShadowTrafficStats.setTotalTxBytes(100);
		WifiService oService = Robolectric.buildService(WifiService.class).create().startCommand(0, 1).get();
		assertArrayEquals(new long[] {120, 380, 500}, DbTraffic.getInstance(oApp).getToday());
		// With no exit flag stored the service keeps running after its start command.
		assertFalse(shadowOf(oService).isStoppedBySelf());
	}
}
