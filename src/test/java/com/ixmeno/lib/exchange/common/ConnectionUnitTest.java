/*
 * Checks ConnectionUnit's failure results. A packet to SRV_COMMON gives null, since the test
 * server listens only on the SRV_WIFI and SRV_WIFI_DB ports. A download of a file the server lacks
 * returns false and leaves no partial file behind.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixmeno.TestSupport;

import java.io.File;
import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUnitTest
{
	@Test
	public void noServerGivesNullAndMissingFileGivesFalse() throws Exception
	{
		// Singletons are reset first because they outlive the previous test's app.
		TestSupport.resetApp();
		TestSupport.server();
		assertNull(ConnectionUnit.sendPacket(SERVERS.SRV_COMMON, new JSONObject().put("messages", new org.json.JSONArray())));

		String sDir = RuntimeEnvironment.getApplication().getCacheDir() + "/dl/";
		// The download target folder is in the app's cache dir and is given with a trailing slash.
		assertFalse(ConnectionUnit.getFileGet(new URI(SERVERS.SRV_WIFI_DB.get() + "/nosuch.gz"), sDir, "nosuch.gz"));
		assertFalse(new File(sDir, "nosuch.gz").exists());
	}
}
