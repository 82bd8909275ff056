package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixmeno.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Log: logcat lines tagged with the caller's place; file logging switched on and off with toasts, restored by checkInit. */
@RunWith(RobolectricTestRunner.class)
public class LogTest
{
	private Context oContext;
	private SharedPreferences oPrefs;

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oContext = RuntimeEnvironment.getApplication();
		oPrefs = PreferenceManager.getDefaultSharedPreferences(oContext);
	}

	/** File logging is static: leave it off for the next tests. */
	@After
	public void tearDown()
	{
		// File logging is static, so it is turned off here and checkInit applies the change.
		oPrefs.edit().putBoolean("status", false).commit();
		Log.checkInit(oContext);
	}

	@Test
	public void fileLoggingIsSwitchedOnAndOffAndRestoredByCheckInit() throws Exception
	{
		Log.switchStatus(oContext);
		assertEquals("Logging to file is on", ShadowToast.getTextOfLatestToast());
		// Switching logging on stores the log file's name in the preferences.
		File oFile = new File(oPrefs.getString("file_name", null));
		// a line from the app's code (a caller named Log... is skipped, as this test would be)
		Files.extractGzipFile("/no/such.gz", "/no/such", null);
		// Logcat tags start with the caller's class and method, separated by colons.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(oItem -> oItem.tag.startsWith("Files:extractGzipFile:")
				&& oItem.msg.equals("start decompress file /no/such.gz")));

		Log.switchStatus(oContext);
		assertEquals("Logging to file is off", ShadowToast.getTextOfLatestToast());
		// Written while logging is off, so it must not reach the file.
		Log.d("second line");

		// a later start finds logging on in the preferences
		oPrefs.edit().putBoolean("status", true).commit();
		// checkInit reopens the same file, and this line is appended after the first one.
		Log.checkInit(oContext);
		Log.e("third line");

		String sText = new String(java.nio.file.Files.readAllBytes(oFile.toPath()), StandardCharsets.UTF_8);
		// Lines in the file start with the level letter, then the same tag.
		assertTrue(sText.contains("d: Files:extractGzipFile:") && sText.contains("start decompress file /no/such.gz"));
		assertFalse(sText.contains("second line"));
		assertTrue(sText.contains("third line"));
	}

	/** A log file that can't be written (its folder is gone): the line still reaches logcat, and nothing breaks. */
	@Test
	public void unwritableLogFileIsSkipped()
	{
		// Both settings are in place before checkInit, so it picks up a path whose folder doesn't
		// exist.
		oPrefs.edit().putBoolean("status", true).putString("file_name", "/no/such/folder/log.txt").commit();
		Log.checkInit(oContext);
		Log.e("line with no file");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(oItem -> oItem.msg.equals("line with no file")));
	}
}
