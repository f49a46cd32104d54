// Replaces the web services on HTTPS 443 (one server, routed by path): registration and public
// proxy list and ITU prefix list (www.quavono.org), the CQ service (www.cqlist.example), the log
// collector (www.netlog.example) and the directory address lookup (lookup.example).
// Data files intl_prefix.json and languages.json are read from the folder of accounts.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class WebStub {
	private static final String PROXIES = "<proxies>"
			+ "<proxy name=\"Proxy Busy\" host=\"proxy3.example\" port=\"8100\" busy=\"true\"/>"
			+ "<proxy name=\"Proxy Two\" host=\"proxy2.example\" port=\"8101\" busy=\"false\"/>"
			+ "<proxy name=\"Proxy One\" host=\"proxy1.example\" port=\"8100\" busy=\"false\"/>"
			+ "</proxies>";
	/** Callers waiting for a CQ match, by upper-case callsign; their register body plus "addr". */
	private static final Map<String, Map<String, Object>> cq = new LinkedHashMap<>();
	private static final List<String> logs = new ArrayList<>();
	private static String bindAddress;

	static void start(InetAddress bind, String keystorePath, String storePass) {
		try {
			bindAddress = bind.getHostAddress();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(keystorePath), storePass.toCharArray()), storePass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", WebStub::handle);
			server.start();
		} catch (Exception e) {
			throw new RuntimeException("Web stub failed to start", e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), post = x.getRequestMethod().equals("POST") ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
		Map<String, String> q = form(x.getRequestURI().getRawQuery());
		try {
			switch (path) {
			case "/register": {
				Map<String, String> f = form(post);
				String call = f.get("callsign"), pw = f.get("password");
				send(x, 200, "text/plain", call == null || call.isEmpty() || pw == null || pw.isEmpty() ? "Missing callsign or password" : Accounts.register(call, pw));
				break;
			}
			case "/validate":
				if (q.get("callsign") != null && Accounts.validate(q.get("callsign"))) send(x, 200, "text/plain", "Validated");
				else send(x, 404, "text/plain", "Unknown callsign");
				break;
			case "/proxylist.xml":
				send(x, 200, "application/xml", PROXIES);
				break;
			case "/downloads/intl_prefix.json":
				send(x, 200, "application/json", Files.readString(new File(Accounts.dir, "intl_prefix.json").toPath()));
				break;
			case "/downloads/ISO-639-1-language.json":
				send(x, 200, "application/json", Files.readString(new File(Accounts.dir, "languages.json").toPath()));
				break;
			case "/cqqserver/cqq/register":
			case "/cqqserver/cqq/find":
			case "/cqqserver/cqq/cancel":
				send(x, 200, "application/json", cq(x, path.substring(path.lastIndexOf('/') + 1), (Map<String, Object>) parse(post)));
				break;
			case "/logcollect":
				if (post != null) {
					if (!(parse(post) instanceof Map)) throw new IllegalArgumentException();
					synchronized (logs) { logs.add(post.trim()); }
					send(x, 200, "application/json", "{\"result\":\"ok\"}");
				} else synchronized (logs) { send(x, 200, "application/json", "[" + String.join(",", logs) + "]"); }
				break;
			case "/NetworkTest":
				send(x, 200, "application/json", "{\"address_info\":{\"traits\":{\"connection_type\":\"Cable/DSL\",\"user_type\":\"residential\",\"isp\":\"Stub ISP\"}}}");
				break;
			case "/addressLookup.jsp":
				String name = q.get("name");
				if ("dir1.example".equals(name) || "dir2.example".equals(name)) send(x, 200, "text/plain", bindAddress + "\n");
				else send(x, 404, "text/plain", "Unknown name\n");
				break;
			default:
				send(x, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			send(x, 400, "application/json", "{\"error\":\"Bad request\"}");
		}
	}

	/** One CQ request (register, find or cancel) from the body's callsign; the JSON reply. */
	private static String cq(HttpExchange x, String fn, Map<String, Object> req) {
		String call = (String) req.get("callsign"), pw = Accounts.password(call);
		if (pw == null) return "{\"error\":\"Callsign not registered for CQ\"}";
		String auth = x.getRequestHeaders().getFirst("X-QuavoNo-Auth");
		if (auth == null || !pw.equalsIgnoreCase(new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8)))
			return "{\"error\":\"Bad password\"}";
		String key = call.toUpperCase();
		synchronized (cq) {
			if (fn.equals("register")) {
				Object addr = req.get("internetAddress");
				req.put("addr", addr instanceof String ? addr : x.getRemoteAddress().getAddress().getHostAddress());
				cq.put(key, req);
			} else if (fn.equals("cancel")) cq.remove(key);
			else {
				Map<String, Object> me = cq.get(key);
				for (Iterator<Map<String, Object>> it = cq.values().iterator(); me != null && it.hasNext(); ) {
					Map<String, Object> o = it.next();
					if (o == me || !accepts(me, o) || !accepts(o, me) || !shareLanguage(me, o)) continue;
					it.remove();
					cq.remove(key);
					return "{\"matchedCallsign\":" + q((String) o.get("callsign")) + ",\"matchedInternetAddress\":" + q((String) o.get("addr")) + "}";
				}
				return "{\"error\":\"No match\"}";
			}
		}
		return "{\"result\":\"ok\"}";
	}

	private static boolean accepts(Map<String, Object> a, Map<String, Object> b) {
		if (!in(a.get("acceptNodeTypes"), b.get("nodeType")) || !in(a.get("acceptCountryCodes"), b.get("countryCode"))) return false;
		if (a.get("declineCallsigns") instanceof List)
			for (Object c : (List<?>) a.get("declineCallsigns")) if (((String) c).equalsIgnoreCase((String) b.get("callsign"))) return false;
		return true;
	}

	/** A missing or empty list accepts all. */
	private static boolean in(Object list, Object v) {
		return !(list instanceof List) || ((List<?>) list).isEmpty() || ((List<?>) list).contains(v);
	}

	private static boolean shareLanguage(Map<String, Object> a, Map<String, Object> b) {
		Object la = a.get("acceptLanguageCodes"), lb = b.get("acceptLanguageCodes");
		if (!(la instanceof List) || !(lb instanceof List) || ((List<?>) la).isEmpty() || ((List<?>) lb).isEmpty()) return true;
		for (Object l : (List<?>) la) if (((List<?>) lb).contains(l)) return true;
		return false;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream o = x.getResponseBody()) { o.write(b); }
		System.out.println("web " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " " + (b.length <= 100 ? body.trim() : b.length + " bytes"));
	}

	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** Parses JSON into Map, List, String, Double, Boolean or null; a RuntimeException if malformed. */
	static Object parse(String s) {
		int[] p = {0};
		Object v = value(s, p);
		if (s.substring(p[0]).trim().length() > 0) throw new IllegalArgumentException("JSON trailing text");
		return v;
	}

	private static Object value(String s, int[] p) {
		char c = ws(s, p);
		if (c == '{' || c == '[') {
			char end = c == '{' ? '}' : ']';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			p[0]++;
			if (ws(s, p) == end) p[0]++;
			else for (char d = ','; d != end; ) {
				if (c == '[') l.add(value(s, p));
				else {
					String k = (String) value(s, p);
					if (ws(s, p) != ':') throw new IllegalArgumentException("JSON ':' expected");
					p[0]++;
					m.put(k, value(s, p));
				}
				d = ws(s, p);
				p[0]++;
				if (d != ',' && d != end) throw new IllegalArgumentException("JSON ',' expected");
			}
			return c == '{' ? m : l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (p[0]++; (c = s.charAt(p[0]++)) != '"'; ) {
				if (c != '\\') b.append(c);
				else if ((c = s.charAt(p[0]++)) == 'u') { b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
				else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
			}
			return b.toString();
		}
		int start = p[0];
		while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
		String w = s.substring(start, p[0]);
		return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null : (Object) Double.valueOf(w);
	}

	private static char ws(String s, int[] p) {
		while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
		return s.charAt(p[0]);
	}
}
