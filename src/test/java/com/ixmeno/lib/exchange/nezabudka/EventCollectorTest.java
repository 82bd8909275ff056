/*
 * Sends each kind of EventCollector call and reads back what lands in the log under the GAv4 tag,
 * one line per hit, in call order. Hits must start with "hit: " and carry the tracking id from
 * SettingsExchange. Activity start and stop log plain lines naming the activity class instead.
 */
package com.ixmeno.lib.exchange.nezabudka;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.exchange.SettingsExchange;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** EventCollector: events, screens, purchases, activity start/stop reach the analytics stand-in (logged as "GAv4"). */
@RunWith(RobolectricTestRunner.class)
public class EventCollectorTest
{
	@Before
	public void setUp()
	{
		TestSupport.resetApp();
	}

	private static void assertHit(String sHit, String... aFields)
	{
		// The hit itself is the failure message, so a failed check prints the whole hit.
		assertTrue(sHit, sHit.startsWith("hit: ") && sHit.contains("&tid=" + SettingsExchange.GA_ID));
		for (String sField : aFields)
			assertTrue(sHit + " has no " + sField, sHit.contains(sField));
	}

	@Test
	public void eventsScreensPurchasesAndActivityStartStopReachTheAnalytics()
	{
		// Built but not set up; only the activity object and its class are needed.
		Activity oAct = Robolectric.buildActivity(Activity.class).get();
		EventCollector.createGAEvent("map", "search", "Tverskaya", 3L);
		EventCollector.createGAEvent("map", "open", null, null);	//label and value are optional
		EventCollector.createGAEvent(oAct, "Main", "Map");
		// One purchase call yields two hits: the transaction, then its item.
		EventCollector.createGAEventSendPurchase(oAct, Map.of("&ti", "T1"), Map.of("&in", "Full"));

		EventCollector.createGAEventActivityStart(oAct);
		EventCollector.createGAEventActivityStop(oAct);
		List<String> aHits = ShadowLog.getLogsForTag("GAv4").stream().map(oItem -> oItem.msg).collect(Collectors.toList());
		// Six calls give seven hits because the purchase sends two.
		assertEquals(7, aHits.size());
		assertHit(aHits.get(0), "&t=event", "&ec=map", "&ea=search", "&el=Tverskaya", "&ev=3");
		assertHit(aHits.get(1), "&t=event", "&ea=open");
		// With a null value no &ev field is sent.
		assertFalse(aHits.get(1).contains("&ev="));
		assertHit(aHits.get(2), "&t=screenview", "&cd=/Main/Map");
		assertHit(aHits.get(3), "&t=transaction", "&ti=T1");
		assertHit(aHits.get(4), "&t=item", "&in=Full");
		assertEquals("activity start: android.app.Activity", aHits.get(5));
		assertEquals("activity stop: android.app.Activity", aHits.get(6));
	}
}
