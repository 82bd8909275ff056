/*
 * Drives the launcher activity through three starts. A new install copies the map, points and
 * reviews archives, then opens MainMapActivity. A start after TestSupport.install goes straight to
 * the map without showing its layout. A start whose map asset name does not exist shows an error
 * and stays put. The first and third tests wait on conditions, since the copying is still running
 * when setup returns; the third changes SettingsCommon.sMapFileName so the asset lookup fails.
 */
package com.ixmeno.wifi.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixmeno.TestSupport;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.utils.DbGeoArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.wifi.gui.map.MainMapActivity;
import com.ixmeno.wifi_new.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckStartActivityTest
{
	@Before
	public void setUp()
	{
		TestSupport.resetApp();
	}

	@Test
	public void newInstallCopiesEverythingThenOpensTheMap() throws Exception
	{
		// setup takes the activity through create, start and resume.
		ActivityController<CheckStartActivity> oCtrl = Robolectric.buildActivity(CheckStartActivity.class).setup();
		final CheckStartActivity oAct = oCtrl.get();
		// Finishing is the sign that all copying is over.
		TestSupport.waitFor(oAct::isFinishing);

		assertEquals("installed", ((TextView) oAct.findViewById(R.id.btn_map)).getText().toString());
		assertEquals("installed", ((TextView) oAct.findViewById(R.id.btn_points)).getText().toString());
		assertEquals("installed", ((TextView) oAct.findViewById(R.id.btn_reviews)).getText().toString());
		// A map file over 1000 bytes shows real content was copied, not an empty file.
		assertTrue(new File(SettingsCommon.sMapFileName).length() > 1000);
		assertTrue(DbGeoArchiveCache.getInstance().isReady());
		assertEquals(12, DbGeoArchiveCache.getInstance().getLevel());
		assertTrue(DbReviewArchiveCache.getInstance(oAct).getSize() > 0);
		Intent oNext = shadowOf(oAct).getNextStartedActivity();
		assertEquals(MainMapActivity.class.getName(), oNext.getComponent().getClassName());
	}

	@Test
	public void secondStartGoesStraightToTheMap() throws Exception
	{
		TestSupport.install(RuntimeEnvironment.getApplication());
		CheckStartActivity oAct = Robolectric.buildActivity(CheckStartActivity.class).setup().get();
		assertTrue(oAct.isFinishing());
		// No layout was set on this path, so the button view is absent.
		assertNull(oAct.findViewById(R.id.btn_map));
		assertEquals(MainMapActivity.class.getName(), shadowOf(oAct).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void missingMapAssetShowsTheErrorAndStops() throws Exception
	{
		// Only the asset's file name changes; the rest of the path stays.
		SettingsCommon.sMapFileName = SettingsCommon.sMapFileName.replace("moscow.map", "absent.map");
		CheckStartActivity oAct = Robolectric.buildActivity(CheckStartActivity.class).setup().get();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast names the asset path that could not be found.
		assertEquals("ERROR:maps/absent.map", ShadowToast.getTextOfLatestToast());
		// The button keeps its in-progress text, the activity stays open and no other activity is
		// started.
		assertEquals("installing…", ((TextView) oAct.findViewById(R.id.btn_map)).getText().toString());
		assertFalse(oAct.isFinishing());
		assertNull(shadowOf(oAct).getNextStartedActivity());
	}
}
