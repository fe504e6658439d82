/*
 * Stand-in for the app's shop backend (the real one cannot be had): a small HTTP server on
 * loopback that answers the app's calls from the seed data in stubs/server/shop-data.json.
 * Contract: shared/API.md. HTTP 200 with errors in "result" (a route that breakRoute breaks answers
 * HTTP 500); every request is printed.
 */
package com.evdevel.ahg.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ShopServer {

	/** One parsed request: method, path and the leniently parsed query. */
	public static class Request {
		public final String method, path;
		public final Map<String, String> query;
		/** For a prefix route ("/address/*"): the part of the path after the prefix. */
		public String tail = "";

		public Request(String method, String path, Map<String, String> query) {
			this.method = method;
			this.path = path;
			this.query = query;
		}

		/** The value, or "" when missing. */
		public String str(String key) {
			String v = query.get(key);
			return v == null ? "" : v;
		}

		/** The value as an int; def when missing, empty, "null" or not a number (doubles truncated). */
		public int num(String key, int def) {
			try {
				return (int) Double.parseDouble(str(key).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	/** A route handler: the parsed request in, the JSON body out. */
	public interface Route {
		JSONObject handle(Request r) throws Exception;
	}

	private static ShopServer running;

	private HttpServer http;
	private final Map<String, Route> routes = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Set<String> broken = new HashSet<>();
	private JSONObject data;
	private int lastId;

	private ShopServer() {
		reset();
		SystemApi.register(this);
		CheckoutApi.register(this);
		BargainApi.register(this);
		BargainRoutes.register(this);
		MemberApi.register(this);
		UserApi.register(this);
		OrderRoutes.register(this);
		CheckoutRoutes.register(this);
		AccountRoutes.register(this);
		PayRoutes.register(this);
	}

	/** Starts the server once per JVM; later calls return the running one. */
	public static synchronized ShopServer start(int port) {
		try {
			if (running == null) {
				ShopServer server = new ShopServer();
				server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
				server.http.createContext("/", server::serve);
				server.http.start();
				running = server;
				System.out.println("[shop] stand-in shop server on http://127.0.0.1:" + port);
			}
		} catch (Exception e) {
			throw new IllegalStateException("shop server cannot start on " + port, e);
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		Thread.currentThread().join();
	}

	/** Reloads the seed data (stubs/server/shop-data.json or -Dshop.data) and forgets all sessions. */
	public synchronized void reset() {
		try {
			String file = System.getProperty("shop.data", "stubs/server/shop-data.json");
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException("shop data cannot be read", e);
		}
		tokens.clear();
		broken.clear();
		lastId = 10000;
		// end times are kept relative to now: "memberDays" of a user, "hoursLeft" of a bargain record
		long now = System.currentTimeMillis();
		for (JSONObject u : all("users"))
			if (u.has("memberDays"))
				put(u, "memberEndTime", time(now + u.optLong("memberDays") * 86400000L));
		for (JSONObject c : all("cutRecords"))
			put(c, "endTime", time(now + c.optLong("hoursLeft") * 3600000L));
	}

	/** Registers a handler; a path ending with "/*" matches every path under that prefix. */
	public synchronized void route(String method, String path, Route handler) {
		routes.put(method.toUpperCase() + " " + path, handler);
	}

	/** While on (until the next reset), answers this call with HTTP 500 and no body, as a failing server does. */
	public synchronized void breakRoute(String method, String path, boolean on) {
		if (on)
			broken.add(method.toUpperCase() + " " + path);
		else
			broken.remove(method.toUpperCase() + " " + path);
	}

	/** The in-memory data (the seed root). */
	public synchronized JSONObject data() {
		return data;
	}

	/** A top-level array of the data, created empty when absent. */
	public synchronized JSONArray list(String key) {
		JSONArray a = data.optJSONArray(key);
		if (a == null)
			put(data, key, a = new JSONArray());
		return a;
	}

	/** The element of a top-level array with this id (number or numeric string), or null. */
	public synchronized JSONObject find(String key, Object id) {
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && String.valueOf(id).trim().equals(o.optString("id")))
				return o;
		}
		return null;
	}

	/** The objects of a top-level array. */
	public synchronized List<JSONObject> all(String key) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				out.add(a.optJSONObject(i));
		return out;
	}

	/** The objects of a top-level array that belong to the user (userId), or all of them when user is null. */
	public synchronized List<JSONObject> owned(String key, JSONObject user) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : all(key))
			if (user == null || o.optInt("userId") == user.optInt("id"))
				out.add(o);
		return out;
	}

	/** The element with this id that belongs to the user, or null (also when the user is null). */
	public synchronized JSONObject owned(String key, JSONObject user, Object id) {
		JSONObject o = find(key, id);
		return o == null || user == null || o.optInt("userId") != user.optInt("id") ? null : o;
	}

	/** A goods item as the grids read it (shared/API.md 5.1): a copy of the seed goods with every key present, or null. */
	public synchronized JSONObject goods(Object id) {
		JSONObject g = find("goods", id);
		if (g == null)
			return null;
		g = copy(g);
		JSONObject d = put(put(put(new JSONObject(), "price", g.opt("priceApp")), "country", put(put(new JSONObject(), "cnName", ""), "logo", "")),
				"b2bOriginalPrice", "0");
		put(put(d, "promotionTags", new JSONArray()), "goodsLabels", new JSONArray());
		for (String k : new String[] {"warestock1", "warestock2", "wpStock", "bhStock", "vipActivity", "vipOverseaPrice", "vipStorePrice",
				"overseaFlag", "dutyFreeFlag", "limitBuyFlag", "limitStatus", "dropFlag", "originalPrice", "priceOverseaVAT", "priceApp"})
			put(d, k, 0);
		put(put(d, "vipOverseaDiscount", ""), "vipStoreDiscount", "");
		for (java.util.Iterator<String> it = d.keys(); it.hasNext();) {
			String k = it.next();
			if (g.isNull(k))
				put(g, k, d.opt(k));
		}
		return g;
	}

	/** The user of a session token, or null when the token is unknown. */
	public synchronized JSONObject userByToken(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : find("users", id);
	}

	/** The caller: the user of the token when it is known, else the user named by userId, else null. */
	public synchronized JSONObject user(Request r) {
		JSONObject u = userByToken(r.str("token"));
		return u != null ? u : find("users", r.str("userId"));
	}

	/** Opens a session for the user and returns its new token. */
	public synchronized String login(JSONObject user) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.values().remove(user.optInt("id")); // one session per user: an older login expires
		tokens.put(t, user.optInt("id"));
		return t;
	}

	/** A new id, unique within this run. */
	public synchronized int nextId() {
		return ++lastId;
	}

	// ---- small helpers for the route groups ----

	public static JSONObject ok() {
		return put(new JSONObject(), "result", 0);
	}

	public static JSONObject fail(int result, String msg) {
		return put(put(new JSONObject(), "result", result), "msg", msg);
	}

	/** JSONObject.put without the checked exception; returns the object. */
	public static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value == null ? JSONObject.NULL : value);
		} catch (Exception e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	/** A deep copy of an object. */
	public static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Money with two decimals. */
	public static BigDecimal money(Object v) {
		BigDecimal b;
		try {
			b = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
		} catch (Exception e) {
			b = BigDecimal.ZERO;
		}
		return b.setScale(2, RoundingMode.HALF_UP);
	}

	/** Money as a JSON number. */
	public static double amount(BigDecimal b) {
		return money(b).doubleValue();
	}

	/** Page pageNo (1-based) of pageSize elements (defaults 1 and 10). */
	public static JSONArray page(JSONArray all, Request r) {
		int no = Math.max(1, r.num("pageNo", 1)), size = r.num("pageSize", 10);
		if (size <= 0)
			size = 10;
		JSONArray out = new JSONArray();
		for (int i = (no - 1) * size; i < all.length() && i < no * size; i++)
			out.put(all.opt(i));
		return out;
	}

	public static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	// ---- HTTP ----

	/** Lenient query parsing: split on & and the first =, URL-decode, first non-empty value of a repeated key. */
	static Map<String, String> parse(String query) {
		Map<String, String> q = new LinkedHashMap<>();
		if (query == null)
			return q;
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			String k = decode(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : decode(part.substring(eq + 1));
			if (k.isEmpty())
				continue;
			String old = q.get(k);
			if (old == null || old.isEmpty())
				q.put(k, v);
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void serve(HttpExchange ex) {
		String method = ex.getRequestMethod().toUpperCase(), path = ex.getRequestURI().getRawPath();
		String raw = ex.getRequestURI().getRawQuery(), text;
		JSONObject body;
		try {
			synchronized (this) {
				if (broken.contains(method + " " + path)) {
					System.out.println("[shop] " + method + " " + path + " -> HTTP 500");
					ex.sendResponseHeaders(500, -1);
					ex.close();
					return;
				}
			}
			InputStream in = ex.getRequestBody();
			while (in.read() >= 0) {
			}
			synchronized (this) { // the body shares objects with the data: write it before another request changes them
				body = dispatch(new Request(method, path, parse(raw)));
				text = body.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			text = (body = fail(500, "服務器錯誤")).toString();
		}
		System.out.println("[shop] " + method + " " + path + (raw == null ? "" : "?" + raw) + " -> result " + body.optInt("result"));
		try {
			byte[] out = text.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	private JSONObject dispatch(Request r) throws Exception {
		String key = r.method + " " + r.path, best = null;
		Route h = routes.get(key);
		if (h == null) // the longest prefix route ("/a/b/*") that matches
			for (String k : routes.keySet())
				if (k.endsWith("/*") && key.startsWith(k.substring(0, k.length() - 1)) && (best == null || k.length() > best.length()))
					best = k;
		if (best != null) {
			h = routes.get(best);
			r.tail = key.substring(best.length() - 1);
		}
		return h == null ? fail(404, "沒有這個接口: " + key) : h.handle(r);
	}
}
