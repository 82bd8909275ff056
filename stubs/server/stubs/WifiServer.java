// Stand-in for the app's own servers SRV_WIFI (JSON API, "/api") and SRV_WIFI_DB (city database
// files, "/city"), which cannot be had. Written from the app's callers (PacketsWifi, ReviewManager,
// GeoManager, ConnectionInfoUnit, CheckStartActivity via ConnectionUnit): it keeps what it is sent
// and answers from that, no canned answers. JDK only, listens on loopback only; the tests start it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiServer
{
	private final int nApiPort, nDbPort;
	private final File oCityDir;
	private final Map<String, Object> mProfiles = new HashMap<>();	//ssid + ":" + bssid -> profile
	private HttpServer oApi, oDb;
	private ExecutorService oExecutor;
	private File oUploadDir;

	//store, guarded by this
	private final List<Map<String, Object>> aLogRecords = new ArrayList<>();
	private final Map<String, List<Map<String, Object>>> mReviews = new HashMap<>();
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private final Map<String, Integer> mRequestCounts = new HashMap<>();
	private int nUidCounter = 0, nFileCounter = 0;

	//oProfilesJson: {"<ssid>:<bssid>": {"profile": {profile}}, ...}
	public WifiServer(int nApiPort, int nDbPort, File oCityDir, File oProfilesJson)
	{
		this.nApiPort = nApiPort;
		this.nDbPort = nDbPort;
		this.oCityDir = oCityDir;
		Object oJson;
		try { oJson = Json.parse(new String(Files.readAllBytes(oProfilesJson.toPath()), StandardCharsets.UTF_8)); }
		catch (IOException e) { throw new UncheckedIOException(e); }
		((Map<?, ?>) oJson).forEach((k, v) -> mProfiles.put(String.valueOf(k), ((Map<?, ?>) v).get("profile")));
	}

	public synchronized void start() throws IOException
	{
		InetAddress oLoop = InetAddress.getLoopbackAddress();
		oUploadDir = Files.createTempDirectory("wifiserver-uploads").toFile();
		oExecutor = Executors.newFixedThreadPool(4);
		oApi = HttpServer.create(new InetSocketAddress(oLoop, nApiPort), 0);
		oApi.createContext("/api", this::handleApi);
		oApi.setExecutor(oExecutor);
		oDb = HttpServer.create(new InetSocketAddress(oLoop, nDbPort), 0);
		oDb.createContext("/city", this::handleCity);
		oDb.setExecutor(oExecutor);
		oApi.start();
		oDb.start();
	}

	public synchronized void stop()
	{
		if (oApi != null) oApi.stop(0);
		if (oDb != null) oDb.stop(0);
		if (oExecutor != null) oExecutor.shutdownNow();
		File[] aFiles = oUploadDir != null ? oUploadDir.listFiles() : null;
		for (File f : aFiles != null ? aFiles : new File[0]) f.delete();
		if (oUploadDir != null) oUploadDir.delete();
		oApi = oDb = null;
		oExecutor = null;
		oUploadDir = null;
	}

	//what it kept, for tests (copies)
	public synchronized List<Map<String, Object>> getLogRecords() { return new ArrayList<>(aLogRecords); }
	public synchronized List<Map<String, Object>> getReviews(String sPointKey) { return new ArrayList<>(mReviews.getOrDefault(sPointKey, Collections.emptyList())); }
	public synchronized byte[] getUploadedFile(String sKey) { byte[] a = mFiles.get(sKey); return a != null ? a.clone() : null; }
	public synchronized int getRequestCount(String sAction) { return mRequestCounts.getOrDefault(sAction, 0); }

	//---------------- API server: POST /api ----------------
	private void handleApi(HttpExchange ex) throws IOException
	{
		try
		{
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod()))
				send(ex, 405, "text/plain", "POST only");
			else
			{
				byte[] aBody = ex.getRequestBody().readAllBytes();
				String sType = ex.getRequestHeaders().getFirst("Content-Type");
				Object oAnswer;
				try { oAnswer = sType != null && sType.toLowerCase().startsWith("multipart/form-data")
						? handleUpload(sType, aBody) : handlePacket(Json.parse(new String(aBody, StandardCharsets.UTF_8))); }
				catch (IllegalArgumentException e) { send(ex, 400, "text/plain", "bad request: " + e.getMessage()); return; }
				send(ex, 200, "application/json; charset=utf-8", Json.write(oAnswer));
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	//{"client": {"uid"}?, "messages": [...]} -> {"client": {"uid"}, "messages": [one answer per message]}
	private synchronized Map<String, Object> handlePacket(Object oPacket)
	{
		if (!(oPacket instanceof Map))
			throw new IllegalArgumentException("packet is not a JSON object");
		Map<?, ?> mPacket = (Map<?, ?>) oPacket;
		Object oUid = mPacket.get("client") instanceof Map ? ((Map<?, ?>) mPacket.get("client")).get("uid") : null;
		if (oUid == null || "".equals(oUid))
			oUid = "uid" + (++nUidCounter);

		List<Object> aAnswers = new ArrayList<>();
		if (mPacket.get("messages") instanceof List)
			for (Object oMess : (List<?>) mPacket.get("messages"))
				aAnswers.add(handleMessage(oMess instanceof Map ? (Map<?, ?>) oMess : Collections.emptyMap(), String.valueOf(oUid)));

		Map<String, Object> mRes = new LinkedHashMap<>();
		mRes.put("client", new LinkedHashMap<>(Map.of("uid", oUid)));
		mRes.put("messages", aAnswers);
		return mRes;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> handleMessage(Map<?, ?> mMess, String sUid)
	{
		String sAction = mMess.get("a") instanceof String ? (String) mMess.get("a") : "";
		mRequestCounts.merge(sAction, 1, Integer::sum);
		String sPoint = pointKey(mMess.get("point"));
		Map<String, Object> mRes = new LinkedHashMap<>();
		Map<String, Object> mReview;
		switch (sAction)
		{
			case "wifi profile get":
				mRes.put("a", "wifi profile");
				mRes.put("profile", mProfiles.get(sPoint) != null ? mProfiles.get(sPoint) : new LinkedHashMap<>(Map.of("spot_type", 0L)));
				if ((mReview = newest(sPoint, null)) != null) mRes.put("review", mReview);
				return mRes;
			case "wifi reviews get":
				long nTs = toLong(mMess.get("ts"), 0), nCount = toLong(mMess.get("count"), Long.MAX_VALUE);
				List<Map<String, Object>> aAll = getReviews(sPoint);
				Collections.reverse(aAll);	//stable sort below: among equal ts the later stored comes first
				aAll.sort((a, b) -> Long.compare(toLong(b.get("ts"), 0), toLong(a.get("ts"), 0)));
				List<Object> aOut = new ArrayList<>();
				for (Map<String, Object> r : aAll)
					if (toLong(r.get("ts"), 0) > nTs && aOut.size() < nCount) aOut.add(r);
				mRes.put("a", "wifi reviews");
				mRes.put("reviews", aOut);
				return mRes;
			case "wifi my review get":
				mRes.put("a", "wifi my review");
				if ((mReview = newest(sPoint, sUid)) != null) mRes.put("review", mReview);
				return mRes;
			case "wifi reviews add":
				mRes.put("a", "wifi reviews add res");
				if (!(mMess.get("review") instanceof Map) || !(((Map<?, ?>) mMess.get("review")).get("point") instanceof Map))
					return error(mRes, "review with point expected");
				mReview = new LinkedHashMap<>((Map<String, Object>) mMess.get("review"));
				mReview.put("author", sUid);
				mReviews.computeIfAbsent(pointKey(mReview.get("point")), k -> new ArrayList<>()).add(mReview);
				mRes.put("result", "ok");
				return mRes;
			case "wifi log add":
				mRes.put("a", "wifi log add res");
				if (!(mMess.get("record") instanceof Map))
					return error(mRes, "record expected");
				aLogRecords.add(new LinkedHashMap<>((Map<String, Object>) mMess.get("record")));
				mRes.put("result", "ok");
				return mRes;
			default:
				mRes.put("a", "error");
				mRes.put("error", "unknown action");
				return mRes;
		}
	}

	private static Map<String, Object> error(Map<String, Object> mRes, String sError) { mRes.put("result", "error"); mRes.put("error", sError); return mRes; }

	//newest (max ts; the later stored wins a tie) review of a point, optionally only by this author
	private Map<String, Object> newest(String sPointKey, String sAuthor)
	{
		Map<String, Object> mBest = null;
		for (Map<String, Object> r : getReviews(sPointKey))
			if ((sAuthor == null || sAuthor.equals(r.get("author"))) && (mBest == null || toLong(r.get("ts"), 0) >= toLong(mBest.get("ts"), 0)))
				mBest = r;
		return mBest;
	}

	//the app's point key: ssid + ":" + bssid
	static String pointKey(Object oPoint)
	{
		Map<?, ?> m = oPoint instanceof Map ? (Map<?, ?>) oPoint : Collections.emptyMap();
		return (m.get("ssid") != null ? m.get("ssid") : "") + ":" + (m.get("bssid") != null ? m.get("bssid") : "");
	}

	private static long toLong(Object o, long nDefault)
	{
		if (o instanceof Number) return ((Number) o).longValue();
		try { return o != null ? Long.parseLong(o.toString().trim()) : nDefault; } catch (NumberFormatException e) { return nDefault; }
	}

	//multipart/form-data: part "json" = [{"a":"file upload","type":..,"id":..}], part "file" = the bytes
	private synchronized Map<String, Object> handleUpload(String sType, byte[] aBody) throws IOException
	{
		String sBoundary = null;
		for (String s : sType.split(";"))
			if (s.trim().toLowerCase().startsWith("boundary=")) sBoundary = s.trim().substring(9).replace("\"", "");
		if (sBoundary == null || sBoundary.isEmpty())
			throw new IllegalArgumentException("no multipart boundary");

		String sJson = null;
		byte[] aFile = null, aDelim = ("--" + sBoundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int nPos = indexOf(aBody, aDelim, 0); nPos >= 0; )
		{
			int nStart = nPos + aDelim.length;
			if (nStart + 1 < aBody.length && aBody[nStart] == '-' && aBody[nStart + 1] == '-')
				break;	//closing delimiter
			int nHeadEnd = indexOf(aBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), nStart);
			int nNext = indexOf(aBody, ("\r\n--" + sBoundary).getBytes(StandardCharsets.ISO_8859_1), nStart);
			if (nHeadEnd < 0 || nNext < 0 || nHeadEnd > nNext)
				throw new IllegalArgumentException("malformed multipart body");
			String sName = partName(new String(aBody, nStart, nHeadEnd - nStart, StandardCharsets.UTF_8));
			byte[] aContent = Arrays.copyOfRange(aBody, nHeadEnd + 4, nNext);
			if ("json".equals(sName)) sJson = new String(aContent, StandardCharsets.UTF_8);
			else if ("file".equals(sName)) aFile = aContent;
			nPos = nNext + 2;
		}
		if (sJson == null)
			throw new IllegalArgumentException("no \"json\" part");
		Object oJson = Json.parse(sJson);
		if (!(oJson instanceof List))
			throw new IllegalArgumentException("\"json\" part is not an array of messages");

		List<Object> aAnswers = new ArrayList<>();
		for (Object o : (List<?>) oJson)
		{
			Map<?, ?> mMess = (Map<?, ?>) o;
			mRequestCounts.merge("file upload", 1, Integer::sum);
			Map<String, Object> mRes = new LinkedHashMap<>();
			mRes.put("a", "file upload res");
			mRes.put("id", mMess.get("id"));
			aAnswers.add(aFile == null ? error(mRes, "no file part") : mRes);
			if (aFile == null) continue;
			String sKey = "img" + (++nFileCounter);
			mFiles.put(sKey, aFile);
			if (oUploadDir != null) Files.write(new File(oUploadDir, sKey).toPath(), aFile);
			mRes.put("key", sKey);
		}
		return new LinkedHashMap<>(Map.of("messages", aAnswers));
	}

	//name="..." of a part's Content-Disposition header
	private static String partName(String sHeaders)
	{
		for (String sLine : sHeaders.split("\r\n"))
			if (sLine.toLowerCase().startsWith("content-disposition:"))
				for (String s : sLine.substring(20).split(";"))
				{
					String[] kv = s.trim().split("=", 2);
					if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("name")) return kv[1].trim().replaceAll("^\"|\"$", "");
				}
		return null;
	}

	private static int indexOf(byte[] aHay, byte[] aNeedle, int nFrom)
	{
		outer: for (int i = Math.max(0, nFrom); i <= aHay.length - aNeedle.length; i++)
		{
			for (int j = 0; j < aNeedle.length; j++) if (aHay[i + j] != aNeedle[j]) continue outer;
			return i;
		}
		return -1;
	}

	//---------------- DB server: GET /city/<name> ----------------
	private void handleCity(HttpExchange ex) throws IOException
	{
		String sPath = ex.getRequestURI().getPath();	//decoded, so %2F and %2E%2E are caught as well
		String sName = sPath.startsWith("/city/") ? sPath.substring(6) : "";
		File oFile = new File(oCityDir, sName);
		if (!"GET".equalsIgnoreCase(ex.getRequestMethod()))
			send(ex, 405, "text/plain", "GET only");
		else if (sName.isEmpty() || sName.contains("/") || sName.contains("\\") || sName.contains("..") || !oFile.isFile())
			send(ex, 404, "text/plain", "not found");
		else
		{
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, oFile.length());
			try (OutputStream oOut = ex.getResponseBody()) { Files.copy(oFile.toPath(), oOut); }
		}
	}

	private static void send(HttpExchange ex, int nCode, String sType, String sBody) throws IOException
	{
		byte[] aBody = sBody.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", sType);
		ex.sendResponseHeaders(nCode, aBody.length);
		try (OutputStream oOut = ex.getResponseBody()) { oOut.write(aBody); }
	}

	//---------------- minimal JSON: Map / List / String / Long / Double / Boolean / null ----------------
	static final class Json
	{
		private final String s;
		private int i;
		private Json(String s) { this.s = s; }

		//IllegalArgumentException on bad JSON
		static Object parse(String s)
		{
			Json p = new Json(s);
			Object o = p.value();
			p.ws();
			if (p.i != s.length()) throw p.err("trailing characters");
			return o;
		}

		private IllegalArgumentException err(String sWhat) { return new IllegalArgumentException("JSON: " + sWhat + " at " + i); }
		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
		private char peek() { if (i >= s.length()) throw err("unexpected end"); return s.charAt(i); }
		private void expect(char c) { if (peek() != c) throw err("'" + c + "' expected"); i++; }
		private boolean word(String w) { if (s.startsWith(w, i)) { i += w.length(); return true; } return false; }
		private boolean more(char cEnd) { ws(); if (peek() == ',') { i++; return true; } expect(cEnd); return false; }

		private Object value()
		{
			ws();
			char c = peek();
			if (c == '{')
			{
				Map<String, Object> m = new LinkedHashMap<>();
				i++; ws();
				if (peek() == '}') { i++; return m; }
				do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); } while (more('}'));
				return m;
			}
			if (c == '[')
			{
				List<Object> a = new ArrayList<>();
				i++; ws();
				if (peek() == ']') { i++; return a; }
				do { a.add(value()); } while (more(']'));
				return a;
			}
			if (c == '"') return string();
			if (word("true")) return Boolean.TRUE;
			if (word("false")) return Boolean.FALSE;
			if (word("null")) return null;
			int nStart = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(nStart, i);
			if (n.matches("-?(0|[1-9][0-9]*)"))
				try { return Long.parseLong(n); } catch (NumberFormatException e) { return Double.parseDouble(n); }
			if (n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return Double.parseDouble(n);
			i = nStart;
			throw err("unexpected character '" + c + "'");
		}

		private String string()
		{
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c = peek(); c != '"'; c = peek())
			{
				i++;
				if (c < 0x20) throw err("control character in string");
				if (c != '\\') { b.append(c); continue; }
				char e = peek(); i++;
				int nEsc = "\"\\/bfnrt".indexOf(e);
				if (nEsc >= 0) b.append("\"\\/\b\f\n\r\t".charAt(nEsc));
				else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}"))
				{ b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
				else throw err("bad escape");
			}
			i++;
			return b.toString();
		}

		static String write(Object o) { StringBuilder b = new StringBuilder(); write(o, b); return b.toString(); }

		private static void write(Object o, StringBuilder b)
		{
			if (o == null) b.append("null");
			else if (o instanceof Map)
			{
				b.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				{
					if (b.charAt(b.length() - 1) != '{') b.append(',');
					quote(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			}
			else if (o instanceof List)
			{
				b.append('[');
				for (Object v : (List<?>) o) { if (b.charAt(b.length() - 1) != '[') b.append(','); write(v, b); }
				b.append(']');
			}
			else if (o instanceof Double || o instanceof Float)
			{
				double d = ((Number) o).doubleValue();
				b.append(!Double.isFinite(d) ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
			}
			else if (o instanceof Number || o instanceof Boolean) b.append(o);
			else quote(o.toString(), b);
		}

		private static void quote(String s, StringBuilder b)
		{
			b.append('"');
			for (char c : s.toCharArray())
			{
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
