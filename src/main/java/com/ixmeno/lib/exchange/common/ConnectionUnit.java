/*
 * Carries out the app's HTTP exchanges over HttpURLConnection: a JSON POST, a multipart upload of
 * one file, and a download of one file to disk. Each of the three opens its connection through
 * open(), which sets the shared timeouts and turns off caching, and each calls disconnect in
 * finally. Both POST paths work out the exact body size before writing, because fixed-length
 * streaming needs it. They then pass the connection to readResponce, which returns the status code
 * and body text. An IOException is logged and becomes null or false, so callers must check the
 * result.
 */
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
 * Обмен с серверами приложения по HTTP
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
		// A null packet returns null before any connection is opened, so nothing goes on the
		// network.
		if (oPacket == null)
			return null;

		HttpURLConnection oConn	= null;
		try
		{
			// The body is encoded before the length is set, because fixed-length streaming needs
			// the byte count, not the character count. For example, two Cyrillic letters take four
			// UTF-8 bytes.
			byte[] aBody	= oPacket.toString().getBytes(CHARSET);
			oConn	= open(new URL(server.get()));
			oConn.setRequestMethod("POST");
			oConn.setDoOutput(true);
			oConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The declared length must match the bytes written exactly, or the write fails with an
			// IOException and the method returns null.
			oConn.setFixedLengthStreamingMode(aBody.length);

			OutputStream oOut	= oConn.getOutputStream();
			oOut.write(aBody);
			oOut.close();

			// The result holds any status code, including 4xx and 5xx with their error body; only
			// an IOException gives null.
			return readResponce(oConn);
		}
		catch (IOException e)
		{
			// This catch also covers a malformed server URL, because MalformedURLException is an
			// IOException.
			Log.e("sendPacket to " + server.get() + " failed: " + e);
			return null;
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
	}

	/**POSTs multipart/form-data: text part "json" = sJson, file part "file" (filename sKey); null on failure*/
	public static Responce sendFilePost(SERVERS server, String sFilePath, String sKey, String sJson)
	{
		HttpURLConnection oConn	= null;
		try
		{
			File oFile	= new File(sFilePath);
			InputStream oIn	= new FileInputStream(oFile);	//missing file -> FileNotFoundException -> null

			// The boundary comes from the current nanoTime in hex, so it changes on each call. The
			// text parts must not contain it.
			String sBoundary	= "----ixmeno" + Long.toHexString(System.nanoTime());
			// The head holds the whole "json" text part and the headers of the "file" part. sKey
			// becomes the filename that the server sees.
			byte[] aHead	= ("--" + sBoundary + CRLF
					+ "Content-Disposition: form-data; name=\"json\"" + CRLF
					+ "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF
					+ sJson + CRLF
					+ "--" + sBoundary + CRLF
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + sKey + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes(CHARSET);
			// The closing boundary follows the file bytes after a CRLF, and it is the only data
			// written after the file.
			byte[] aTail	= (CRLF + "--" + sBoundary + "--" + CRLF).getBytes(CHARSET);

			oConn	= open(new URL(server.get()));
			oConn.setRequestMethod("POST");
			oConn.setDoOutput(true);
			oConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
			// Content length = head bytes + file size + tail bytes. copy must write exactly
			// oFile.length() bytes, or the request fails.
			oConn.setFixedLengthStreamingMode((int) (aHead.length + oFile.length() + aTail.length));

			OutputStream oOut	= oConn.getOutputStream();
			oOut.write(aHead);
			// The file is streamed in 8 KB chunks straight into the request, so it is never held
			// fully in memory.
			copy(oIn, oOut);
			oIn.close();
			oOut.write(aTail);
			oOut.close();

			return readResponce(oConn);
		}
		catch (IOException e)
		{
			Log.e("sendFilePost " + sFilePath + " to " + server.get() + " failed: " + e);
			return null;
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
	}

	/**GETs the URI into sDir + sName (sDir ends with "/"); true only on HTTP 200 with the file written*/
	public static boolean getFileGet(URI oUri, String sDir, String sName)
	{
		HttpURLConnection oConn	= null;
		try
		{
			oConn	= open(oUri.toURL());
			oConn.setRequestMethod("GET");
			int nCode	= oConn.getResponseCode();
			// Any status other than 200, including a redirect that was not followed, returns false
			// before the directory or the file is touched.
			if (nCode != HttpURLConnection.HTTP_OK)
			{
				Log.e("getFileGet " + oUri + ": HTTP " + nCode);
				return false;
			}

			// mkdirs creates any missing parent folders. Its result is ignored, so a folder that
			// cannot be created shows up as a FileNotFoundException at the next step.
			new File(sDir).mkdirs();
			InputStream oIn		= oConn.getInputStream();
			// The path is plain concatenation, so sDir must end with a separator. An existing file
			// of the same name is overwritten.
			OutputStream oOut	= new FileOutputStream(sDir + sName);
			copy(oIn, oOut);
			oOut.close();
			oIn.close();

			Log.d("getFileGet " + oUri + " -> " + sDir + sName);
			return true;
		}
		catch (IOException e)
		{
			Log.e("getFileGet " + oUri + " failed: " + e);
			return false;
		}
		finally
		{
			if (oConn != null)
				oConn.disconnect();
		}
	}

	/**
	 * Every request path goes through here, so the 10 s connect timeout, the 30 s read timeout and
	 * the disabled caching apply to all of them.
	 */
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
		// For codes of 400 and above, HttpURLConnection.getInputStream throws, so the error stream
		// is read instead. That stream may be null, and the answer is then an empty string.
		InputStream oIn	= oRes.nResponceCode < 400 ? oConn.getInputStream() : oConn.getErrorStream();
		ByteArrayOutputStream oBuf	= new ByteArrayOutputStream();
		if (oIn != null)
		{
			copy(oIn, oBuf);
			oIn.close();
		}
		oRes.sAnswer	= oBuf.toString(CHARSET);
		return oRes;
	}

	private static void copy(InputStream oIn, OutputStream oOut) throws IOException
	{
		// Shared by uploads, downloads and response reading. It copies until read returns -1 and
		// does not close either stream.
		byte[] aBuf	= new byte[8192];
		int nRead;
		while ((nRead = oIn.read(aBuf)) != -1)
			oOut.write(aBuf, 0, nRead);
	}
}
