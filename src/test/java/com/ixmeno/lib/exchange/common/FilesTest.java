/*
 * Exercises Files on real files in the app's files folder: gzip and DB extraction of a generated
 * file, copying an asset into folders that don't exist yet, and the path helpers. Each operation
 * reports to an Events list, so the tests check the order of callbacks and the last progress
 * report before finish. A missing input must end in onError right after onStart.
 */
package com.ixmeno.lib.exchange.common;

import static org.junit.Assert.*;

import android.content.Context;

import com.ixmeno.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files: gzip and DB extraction, asset copy, their callbacks, and the path helpers. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
	private Context oContext;
	private String sDir;

	/** The callbacks in order: "start", "n/max" for progress, "finish", "error". */
	private static class Events extends ArrayList<String> implements Files.OnStatus
	{
		public void onStart() { add("start"); }
		public void onProgress(long nProgress, long nMax) { add(nProgress + "/" + nMax); }
		public void onFinish() { add("finish"); }
		public void onError(String sMesText) { add("error"); }
		/**
		 * The last two events: the final progress report and then finish or error.
		 */
		List<String> end() { return subList(size() - 2, size()); }
	}

	private static byte[] read(String sPath) throws Exception
	{
		return java.nio.file.Files.readAllBytes(new File(sPath).toPath());
	}

	@Before
	public void setUp()
	{
		TestSupport.resetApp();
		oContext = RuntimeEnvironment.getApplication();
		// getFilesPath returns the "test" folder with a trailing slash, which the concatenations
		// below depend on.
		sDir = Files.getFilesPath(oContext, "test");
	}

	@Test
	public void gzipAndDbFilesAreUnpackedWithProgressAndAMissingOneEndsInOnError() throws Exception
	{
		byte[] aData = new byte[300000];
		// Fills the buffer with a varying byte pattern; each int product is cut down to a byte.
		for (int i = 0; i < aData.length; i++)
			aData[i] = (byte) (i % 251 * i);
		File oGz = new File(sDir, "data.gz");
		try (GZIPOutputStream oOut = new GZIPOutputStream(new FileOutputStream(oGz)))
		{
			oOut.write(aData);
		}

		Events oGzip = new Events();
		Files.extractGzipFile(oGz.getPath(), sDir + "gzip.out", oGzip);
		assertEquals("start", oGzip.get(0));
		// Gzip extraction ends with the uncompressed count over the same total, e.g.
		// 300000/300000.
		assertEquals(List.of(aData.length + "/" + aData.length, "finish"), oGzip.end());
		assertArrayEquals(aData, read(sDir + "gzip.out"));

		Events oDb = new Events();
		Files.extractDBFile(oGz.getPath(), sDir + "db.out", oDb);
		// DB extraction ends with the uncompressed count over the .gz file's size, so the two
		// numbers differ.
		assertEquals(List.of(aData.length + "/" + oGz.length(), "finish"), oDb.end());
		assertArrayEquals(aData, read(sDir + "db.out"));

		Events oMissing = new Events();
		Files.extractDBFile(sDir + "none.gz", sDir + "none.out", oMissing);
		// A missing source gives exactly start then error, with no progress and no finish.
		assertEquals(List.of("start", "error"), oMissing);
	}

	@Test
	public void assetIsCopiedIntoANewFolderAndAMissingOneEndsInOnError() throws Exception
	{
		String sAsset = "maps/moscow.map_free_reviews.sql";
		byte[] aAsset = oContext.getAssets().open(sAsset).readAllBytes();
		Events oCopy = new Events();
		// The copy has to create new/folder itself.
		Files.copyFileFromAssets(oContext, sAsset, sDir + "new/folder/reviews.sql", oCopy);
		// Progress ends at the asset's full length in both numbers.
		assertEquals(List.of(aAsset.length + "/" + aAsset.length, "finish"), oCopy.end());
		assertArrayEquals(aAsset, read(sDir + "new/folder/reviews.sql"));

		Events oMissing = new Events();
		Files.copyFileFromAssets(oContext, "maps/none.map", sDir + "none.map", oMissing);
		assertEquals(List.of("start", "error"), oMissing);
	}

	@Test
	public void pathHelpers()
	{
		// getFilesPath also creates the folder.
		assertTrue(sDir.equals(oContext.getFilesDir().getAbsolutePath() + "/test/") && new File(sDir).isDirectory());
		assertEquals("moscow.map", Files.extractFileName("/sd/maps/moscow.map"));
		// Only the parent folders a/b are checked; the file itself is not.
		Files.createFilePath(sDir + "a/b/c.gz");
		assertTrue(new File(sDir + "a/b").isDirectory());
	}
}
