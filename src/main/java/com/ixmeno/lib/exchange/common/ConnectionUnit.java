package com.ixmeno.lib.exchange.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

/*
 * Обмен с серверами приложения по HTTP (java.net only, API 14 compatible)
 */
public class ConnectionUnit
{
	private static final int CONNECT_TIMEOUT	= 10000;	//ms
	private static final int READ_TIMEOUT		= 30000;	//ms
	private static final String CHARSET			= "UTF-8";
	private static final String CRLF			= "\r\n";

	/**POSTs the packet as JSON to the server; null if packet is null or the exchange failed*/
	public static Responce sendPacket(SERVERS server, JSONObject oPacket)
	{
		if (server == null || oPacket == null)
			return null;

		HttpURLConnection oConn	= null;
		try
		{
			byte[] aBody	= oPacket.toString().getBytes(CHARSET);
			oConn	= open(new URL(server.get()));
			oConn.setRequestMethod("POST");
			oConn.setDoOutput(true);
			oConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			oConn.setFixedLengthStreamingMode(aBody.length);

			OutputStream oOut	= oConn.getOutputStream();
			try { oOut.write(aBody); } finally { oOut.close(); }

			return readResponce(oConn);
		}
		catch (IOException e)
		{
			Log.e("sendPacket to " + server.get() + " failed: " + e);
			return null;
		}
		finally { if (oConn != null) oConn.disconnect(); }
	}

	/**POSTs multipart/form-data: text part "json" = sJson, file part "file" (filename sKey); null on failure*/
	public static Responce sendFilePost(SERVERS server, String sFilePath, String sKey, String sJson)
	{
		if (server == null || sFilePath == null)
			return null;

		HttpURLConnection oConn	= null;
		InputStream oIn			= null;
		try
		{
			File oFile	= new File(sFilePath);
			oIn	= new FileInputStream(oFile);	//missing file -> FileNotFoundException -> null

			String sBoundary	= "----ixmeno" + Long.toHexString(System.nanoTime());
			byte[] aHead	= ("--" + sBoundary + CRLF
					+ "Content-Disposition: form-data; name=\"json\"" + CRLF
					+ "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF
					+ (sJson != null ? sJson : "") + CRLF
					+ "--" + sBoundary + CRLF
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + (sKey != null ? sKey.replace("\"", "") : "file") + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes(CHARSET);
			byte[] aTail	= (CRLF + "--" + sBoundary + "--" + CRLF).getBytes(CHARSET);

			oConn	= open(new URL(server.get()));
			oConn.setRequestMethod("POST");
			oConn.setDoOutput(true);
			oConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
			long nLength	= aHead.length + oFile.length() + aTail.length;
			if (nLength < Integer.MAX_VALUE) oConn.setFixedLengthStreamingMode((int) nLength); else oConn.setChunkedStreamingMode(0);

			OutputStream oOut	= oConn.getOutputStream();
			try { oOut.write(aHead); copy(oIn, oOut); oOut.write(aTail); } finally { oOut.close(); }

			return readResponce(oConn);
		}
		catch (IOException e)
		{
			Log.e("sendFilePost " + sFilePath + " to " + server.get() + " failed: " + e);
			return null;
		}
		finally
		{
			closeQuietly(oIn);
			if (oConn != null)
				oConn.disconnect();
		}
	}

	/**GETs the URI into sDir + sName (sDir ends with "/"); true only on HTTP 200 with the file written*/
	public static boolean getFileGet(URI oUri, String sDir, String sName)
	{
		if (oUri == null || sDir == null || sName == null)
			return false;

		HttpURLConnection oConn	= null;
		File oTarget	= new File(sDir + sName);
		File oPart		= new File(sDir + sName + ".part");
		try
		{
			oConn	= open(oUri.toURL());
			oConn.setRequestMethod("GET");
			int nCode	= oConn.getResponseCode();
			if (nCode != HttpURLConnection.HTTP_OK)
			{
				Log.e("getFileGet " + oUri + ": HTTP " + nCode);
				return false;
			}

			File oDir	= new File(sDir);
			if (!oDir.isDirectory() && !oDir.mkdirs())
				throw new IOException("cannot create " + sDir);

			InputStream oIn		= oConn.getInputStream();
			OutputStream oOut	= null;
			try { oOut = new FileOutputStream(oPart); copy(oIn, oOut); } finally { closeQuietly(oOut); closeQuietly(oIn); }

			if (oTarget.exists() && !oTarget.delete() || !oPart.renameTo(oTarget))
				throw new IOException("cannot rename " + oPart + " to " + oTarget);

			Log.d("getFileGet " + oUri + " -> " + oTarget + " (" + oTarget.length() + " bytes)");
			return true;
		}
		catch (IOException | IllegalArgumentException e)
		{
			Log.e("getFileGet " + oUri + " failed: " + e);
			oPart.delete();
			return false;
		}
		finally { if (oConn != null) oConn.disconnect(); }
	}

	private static HttpURLConnection open(URL oUrl) throws IOException
	{
		HttpURLConnection oConn	= (HttpURLConnection) oUrl.openConnection();
		oConn.setConnectTimeout(CONNECT_TIMEOUT);
		oConn.setReadTimeout(READ_TIMEOUT);
		oConn.setUseCaches(false);
		return oConn;
	}

	//код ответа и тело (в т.ч. тело ошибки для кодов >= 400)
	private static Responce readResponce(HttpURLConnection oConn) throws IOException
	{
		Responce oRes	= new Responce();
		oRes.nResponceCode	= oConn.getResponseCode();
		InputStream oIn	= oRes.nResponceCode < 400 ? oConn.getInputStream() : oConn.getErrorStream();
		ByteArrayOutputStream oBuf	= new ByteArrayOutputStream();
		if (oIn != null)
			try { copy(oIn, oBuf); } finally { oIn.close(); }
		oRes.sAnswer	= oBuf.toString(CHARSET);
		return oRes;
	}

	private static void copy(InputStream oIn, OutputStream oOut) throws IOException
	{
		byte[] aBuf	= new byte[8192];
		int nRead;
		while ((nRead = oIn.read(aBuf)) != -1)
			oOut.write(aBuf, 0, nRead);
	}

	private static void closeQuietly(java.io.Closeable oStream)
	{
		try { if (oStream != null) oStream.close(); } catch (IOException e) {}
	}
}
