/*
 * Static file helpers for an Android app that build storage paths and create their folders, check
 * that a file exists, and stream data out of a gzip file or an asset into a destination file. The
 * copy methods share one pattern: they call OnStatus.onStart, write chunk by chunk while reporting
 * bytes written against an expected total through onProgress, then call onFinish, or onError with
 * the exception's message when anything throws. No state is kept between calls, and every method
 * is static.
 */
package com.ixmeno.lib.exchange.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/*
 * Горизонтальный класс для работы с файловой системой и т.п.
 */
public class Files {

	/**
	 * Returns the app's folder under shared external storage as text only, without creating it, or
	 * null when the storage root is missing or is not a directory.
	 */
	public static String getExternalPath(Context oContext)
	{
		File testPath = Environment.getExternalStorageDirectory();
		if (testPath.exists()&&testPath.isDirectory())
			return (testPath + "/Android/data/"+ oContext.getPackageName());
		else return null;
	}
	
	/*
	 * Проверка существования заданного файла 
	 */
	public static boolean isFileExists(String sFilePath)
	{
		// Null and empty paths both return false without touching the filesystem.
		if (!TextUtils.isEmpty(sFilePath))			
			return new File(sFilePath).exists();
		else return false;

	}
	
	public static String getFilesPath(Context oContext, String sFileType) {
		// The result always ends with a separator so a file name can be appended: for type "db" it
		// is "<filesDir>/db/". The folder is created when absent.
		String sRes = oContext.getFilesDir().getAbsolutePath() + File.separator + sFileType + File.separator;
		if (!new File(sRes).exists())
			new File(sRes).mkdirs();
		return sRes; 
	}

	public static String extractFileName(String sFileName) {
		// split takes a regex; with "/" the path "/x/c.gz" yields ["", "x", "c.gz"] and "c.gz" is
		// returned. Trailing empty pieces are dropped, so "a/b/" gives "b".
		String[] arr = sFileName.split(File.separator);
		return arr[arr.length - 1];
	}
	
	public static void createFilePath(String sFullFileName) {
		// The name must follow a separator: a bare "c.gz" makes lastIndexOf return -1 and
		// substring throw.
		String sFile = extractFileName(sFullFileName);
		// Cuts "/name" off the end. For "/x/c.gz" the result is "/x".
		String sPath = sFullFileName.substring(0, sFullFileName.lastIndexOf(File.separator + sFile));
		if (!new File(sPath).exists())
			new File(sPath).mkdirs();		
	}
	
	/**
	 * Returns true on every path; a failure reaches the caller only through onError.
	 */
	public static boolean extractGzipFile(String sPathIn, String sPathOut, OnStatus onStatus) {
		Log.d("start decompress file " + sPathIn);
		FileInputStream fin = null;
		OutputStream out = null;
			//распаковать файл
		try {
			if (onStatus!=null) onStatus.onStart();
			// GZIPInputStream reads the gzip header when it is built, so a file that is not gzip
			// fails here and goes to onError.
			fin = new FileInputStream(sPathIn);
			GZIPInputStream zin = new GZIPInputStream(fin);
			InputStream in = new BufferedInputStream(zin);
			out = new FileOutputStream(sPathOut);

			// Skipping to the end gives the uncompressed length for progress; the file is then
			// opened again to read it from the start.
			long nSize = in.skip(Long.MAX_VALUE);
			Log.d("in file size = " + nSize);
			in.close();
			// Reassigning fin lets the finally block close the second stream; the first one was
			// closed through in.
			fin = new FileInputStream(sPathIn);
			in = new BufferedInputStream(new GZIPInputStream(fin));
			
			long nLoaded = 0;
			
		    // Reads fill at most 2 MiB and may return fewer bytes; a progress call follows each
		    // read.
		    byte[] buf = new byte[2048*1024];
		    int len;
		    while ((len = in.read(buf)) != -1) {
		    	nLoaded+=len;
		      	out.write(buf, 0, len);
		      	
		      	if (onStatus!=null)
		      		onStatus.onProgress(nLoaded, nSize);

		      	// Float division, so a zero nSize prints NaN or Infinity here instead of throwing.
		      	Log.d("decompress file progress " + nLoaded + " / " + nSize + " = " + (1.0f*nLoaded/nSize));
		    }

		    out.flush();
		    out.close();
		    in.close();
	        if (onStatus!=null) onStatus.onFinish();
		} catch (Exception e) {
			e.printStackTrace();
			if (onStatus!=null)
				onStatus.onError(e.getLocalizedMessage());
		} finally {
			// closed here too when an error cut the copy short
			try {
				if (fin != null) fin.close();
				if (out != null) out.close();
			} catch (IOException e) {}
		}
		Log.d("finish decompress file " + sPathIn);
		return true;
	}	

	public static boolean extractDBFile(String sPathIn, String sPathOut, OnStatus onStatus) {
		Log.d("start decompress file " + sPathIn);
		FileInputStream fin = null;
		OutputStream out = null;
			//распаковать файл
		try {
			if (onStatus!=null) onStatus.onStart();
			fin = new FileInputStream(sPathIn);
			GZIPInputStream zin = new GZIPInputStream(fin);
			InputStream in = new BufferedInputStream(zin);
			out = new FileOutputStream(sPathOut);

			File oFile = new File( sPathIn );
			// Here the progress maximum is the compressed length on disk, while nLoaded counts
			// decompressed bytes, so nLoaded can pass it.
			long nSize = oFile.length();
			Log.d("in file size = " + nSize);
			
			long nLoaded = 0;
			
		    byte[] buf = new byte[2048*1024];
		    int len;
		    while ((len = in.read(buf)) != -1) {
		    	nLoaded+=len;
		      	out.write(buf, 0, len);
		      	
		      	if (onStatus!=null)
		      		onStatus.onProgress(nLoaded, nSize);
		    }

		    out.flush();
		    out.close();
		    in.close();
	        if (onStatus!=null) onStatus.onFinish();
		} catch (Exception e) {
			e.printStackTrace();
			if (onStatus!=null)
				onStatus.onError(e.getLocalizedMessage());
		} finally {
			// closed here too when an error cut the copy short
			try {
				if (fin != null) fin.close();
				if (out != null) out.close();
			} catch (IOException e) {}
		}
		Log.d("finish decompress file " + sPathIn);
		return true;
	}	
	
	public static void copyFileFromAssets(Context oContext, String sFileNameSrc, String sFileNameFullDst, OnStatus onStatus) {
        AssetManager assetManager = oContext.getAssets();
 
        InputStream in = null;
        OutputStream out = null;
        try {
        	if (onStatus != null)
        		onStatus.onStart();
        	
          Log.d("copy file " + sFileNameSrc);
          in = assetManager.open(sFileNameSrc);
          
          Log.d("to new place: " + sFileNameFullDst);
          // Parent folders are made before the output stream opens, since FileOutputStream does
          // not create them.
          createFilePath(sFileNameFullDst);
          
          out = new FileOutputStream(sFileNameFullDst);
          
          // Skips to the end for the size, then resets: the stream AssetManager.open returns
          // supports reset.
          long nSize = in.skip(Long.MAX_VALUE);
          Log.d("in file size = " + nSize);
          in.reset();
          
          int read;
          int nLoaded = 0;

          byte[] buffer = new byte[1024];
          while ((read = in.read(buffer)) != -1) {          	  
        	  out.write(buffer, 0, read);
        	  nLoaded+=read;
        	  if (onStatus != null)
        		  onStatus.onProgress(nLoaded, nSize);
          }
          // Nulling in and out after closing keeps the finally block from closing them again; that
          // block closes only what an exception left open.
          in.close();
          in = null;
          out.flush();
          out.close();
          out = null;
          
          if (onStatus != null)
        	  onStatus.onFinish();
          
        } catch(Exception e) {
        	e.printStackTrace();
        	if (onStatus != null)
        		onStatus.onError(e.getLocalizedMessage());
        } finally {
        	if (in != null) {
        		try {
        			in.close();
	             } catch (IOException e) {
	                 e.printStackTrace();
	             }        		
        	}
        	if (out != null) {
        		try {
        			out.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
    }	
	
	/*
	 * Коллбэк для оповещения о статусе распаковки/копирования файла 
	 */
	public interface OnStatus
	{
		/**
		 * Callers invoke onStart first, then onProgress once per chunk with bytes written so far
		 * and the expected total, then onFinish, or onError with the exception's message.
		 */
		public void onProgress(long nProgress, long nMax);
		public void onStart();
		public void onFinish();
		public void onError(String sMesText);
	}
}
