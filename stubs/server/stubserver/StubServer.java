/*
 * Stand-in for the app's server: an HTTP server on this machine (loopback) that reads the multipart
 * forms the app posts and answers {"Status":{"Error":n,"ErrorString":...},"Data":...} from a store
 * loaded from stubs/server/seed.json. Each endpoint (the *Endpoints classes) does its work on that
 * store: it looks up, filters, stores what is posted and computes figures from the stored audits.
 * The files it keeps (uploaded pictures, PDF reports) are served under /files/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	/** One endpoint: takes the posted form, answers the reply's Data (or a whole reply). */
	public interface Endpoint {
		Object handle(Request req) throws Exception;
	}

	/** An error answer: Status.Error = code with its text. */
	public static class ApiError extends Exception {
		final int nCode;
		public ApiError(int nCode, String strText) {
			super(strText);
			this.nCode = nCode;
		}
	}

	/** A reply with keys beside Data. */
	public static class Reply {
		final JSONObject root = new JSONObject();
		final Map<String, String> headers = new HashMap<>();
		public Reply(Object data) throws Exception {
			root.put("Data", data == null ? JSONObject.NULL : data);
		}
		public Reply put(String strKey, Object value) throws Exception {
			root.put(strKey, value);
			return this;
		}
		public Reply header(String strName, String strValue) {
			headers.put(strName, strValue);
			return this;
		}
	}

	/** The posted form: text parts by name (the last wins; all kept in order) and file parts. */
	public static class Request {
		public final String path;
		public final Map<String, String> fields = new LinkedHashMap<>();
		public final List<String[]> allFields = new ArrayList<>();
		public final Map<String, File> files = new LinkedHashMap<>();
		Request(String path) {
			this.path = path;
		}
		public String get(String strName) {
			return fields.get(strName);
		}
		public String get(String strName, String strDefault) {
			return fields.containsKey(strName) ? fields.get(strName) : strDefault;
		}
		public int getInt(String strName) throws ApiError {
			try {
				return Integer.parseInt(fields.get(strName).trim());
			} catch (Exception e) {
				throw new ApiError(3, "Missing or bad field " + strName);
			}
		}
		public int getInt(String strName, int nDefault) {
			try {
				return Integer.parseInt(fields.get(strName).trim());
			} catch (Exception e) {
				return nDefault;
			}
		}
	}

	public final JSONObject store;
	public final File fileDir;
	public final List<Request> received = new ArrayList<>();
	private final Map<String, Endpoint> routes = new HashMap<>();
	private final Map<String, String> rawReplies = new HashMap<>();
	private HttpServer http;

	public StubServer(JSONObject seed) throws IOException {
		store = seed;
		fileDir = Files.createTempDirectory("q3server").toFile();
		AuthEndpoints.register(this);
		AuditEndpoints.register(this);
		TaskEndpoints.register(this);
		NewsEndpoints.register(this);
		ReportEndpoints.register(this);
		BinEndpoints.register(this);
		TagEndpoints.register(this);
	}

	/** The seed data file, stubs/server/seed.json. */
	public static JSONObject LoadSeed() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("q3check.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8));
	}

	public static StubServer Start(int nPort) throws Exception {
		StubServer s = new StubServer(LoadSeed());
		s.Listen(nPort);
		return s;
	}

	public void Listen(int nPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		http.createContext("/", this::Serve);
		http.start();
	}

	public int Port() {
		return http.getAddress().getPort();
	}

	public String Url() {
		return "http://localhost:" + Port();
	}

	public void Stop() {
		http.stop(0);
	}

	public void On(String strPath, Endpoint e) {
		routes.put(strPath, e);
	}

	/** Answers the next request to strPath with this raw text (as a broken server would). */
	public void AnswerRawOnce(String strPath, String strBody) {
		rawReplies.put(strPath, strBody);
	}

	public synchronized List<Request> Received(String strPath) {
		List<Request> ar = new ArrayList<>();
		for (Request r : received)
			if (r.path.equals(strPath))
				ar.add(r);
		return ar;
	}

	/** The address at which a file of fileDir is served (a GET of /files/<name>). */
	public String FileUrl(File f) {
		return Url() + "/files/" + f.getName();
	}

	private void Serve(HttpExchange ex) throws IOException {
		String strPath = ex.getRequestURI().getPath();
		if (strPath.startsWith("/files/")) {
			ServeFile(ex, new File(fileDir, new File(strPath.substring(7)).getName()));
			return;
		}
		String strBody;
		Reply reply = null;
		try {
			Request req = Parse(strPath, ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
			synchronized (this) {
				received.add(req);
			}
			synchronized (this) {
				strBody = rawReplies.remove(strPath);
			}
			if (strBody == null) {
				reply = Answer(req);
				strBody = reply.root.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			strBody = "{\"Status\":{\"Error\":5,\"ErrorString\":" + JSONObject.quote(e.toString()) + "},\"Data\":null}";
		}
		byte[] out = strBody.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		if (reply != null)
			for (Map.Entry<String, String> h : reply.headers.entrySet())
				ex.getResponseHeaders().add(h.getKey(), h.getValue());
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void ServeFile(HttpExchange ex, File f) throws IOException {
		byte[] out = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? out.length : -1);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Reply Answer(Request req) throws Exception {
		Endpoint e = routes.get(req.path);
		if (e == null)
			return Status(404, "Unknown request " + req.path);
		try {
			Object result;
			synchronized (store) {
				result = e.handle(req);
			}
			Reply reply = result instanceof Reply ? (Reply) result : new Reply(result);
			reply.root.put("Status", new JSONObject().put("Error", 0).put("ErrorString", ""));
			return reply;
		} catch (ApiError err) {
			return Status(err.nCode, err.getMessage());
		}
	}

	private static Reply Status(int nCode, String strText) throws Exception {
		Reply r = new Reply(null);
		r.root.put("Status", new JSONObject().put("Error", nCode).put("ErrorString", strText));
		return r;
	}

	// multipart/form-data

	private Request Parse(String strPath, String strType, InputStream in) throws IOException {
		Request req = new Request(strPath);
		byte[] body = ReadAll(in);
		if (strType == null || !strType.contains("boundary="))
			return req;
		String strBoundary = strType.substring(strType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("--" + strBoundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = IndexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF
			int next = IndexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = IndexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String strHeaders = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			int dataStart = headEnd + 4, dataEnd = next - 2;
			String strName = HeaderParam(strHeaders, "name");
			String strFile = HeaderParam(strHeaders, "filename");
			if (strFile != null) {
				File f = new File(fileDir, System.nanoTime() + "_" + new File(strFile).getName());
				Files.write(f.toPath(), java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
				req.files.put(strName, f);
			} else {
				String strCharset = strHeaders.toLowerCase().contains("charset=utf-8") ? "UTF-8" : "ISO-8859-1";
				String strValue = new String(body, dataStart, dataEnd - dataStart, strCharset);
				req.fields.put(strName, strValue);
				req.allFields.add(new String[] { strName, strValue });
			}
			pos = next;
		}
		return req;
	}

	private static String HeaderParam(String strHeaders, String strParam) {
		String strKey = " " + strParam + "=\"";
		int i = strHeaders.indexOf(strKey);
		if (i < 0)
			strKey = ";" + strParam + "=\"";
		i = strHeaders.indexOf(strKey);
		if (i < 0)
			return null;
		int j = strHeaders.indexOf('"', i + strKey.length());
		return strHeaders.substring(i + strKey.length(), j);
	}

	private static int IndexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (data[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	// store helpers

	public JSONArray Table(String strName) throws Exception {
		if (!store.has(strName))
			store.put(strName, new JSONArray());
		return store.getJSONArray(strName);
	}

	public JSONObject Find(String strTable, String strKey, Object value) throws Exception {
		JSONArray ar = Table(strTable);
		for (int i = 0; i < ar.length(); i++) {
			JSONObject o = ar.getJSONObject(i);
			if (o.has(strKey) && String.valueOf(o.get(strKey)).equals(String.valueOf(value)))
				return o;
		}
		return null;
	}

	public List<JSONObject> Where(String strTable, String strKey, Object value) throws Exception {
		List<JSONObject> ar = new ArrayList<>();
		JSONArray t = Table(strTable);
		for (int i = 0; i < t.length(); i++) {
			JSONObject o = t.getJSONObject(i);
			if (o.has(strKey) && String.valueOf(o.get(strKey)).equals(String.valueOf(value)))
				ar.add(o);
		}
		return ar;
	}

	public int NextId(String strTable) throws Exception {
		int n = 0;
		JSONArray t = Table(strTable);
		for (int i = 0; i < t.length(); i++)
			n = Math.max(n, t.getJSONObject(i).optInt("ID"));
		return n + 1;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = Start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Server stand-in on " + s.Url());
		// the app's websocket address (URLS_2) is the next port
		System.out.println("Chat stand-in on " + ChatServer.Start(s, s.Port() + 1).Url());
	}
}
