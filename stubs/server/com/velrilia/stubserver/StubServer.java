/*
 * Stand-in for the app's HTTP API server, which can't be had: a small working replacement that
 * serves every path RequestManager calls, plus the photo, media and web pages the app fetches, on
 * http://localhost:8360 (Constants.URL_DOMAIN_CONFIGS). It uses the JDK's com.sun.net.httpserver and
 * Gson only. Catalogue data comes from stubs/server/seed.json; users' doings are kept in memory (Store).
 * This file: start/stop, request parsing (query, urlencoded, multipart), sessions, the reply envelope,
 * media and pages, and the few hooks tests use.
 */
package com.velrilia.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

	public static final int PORT = 8360;
	/** code of replies to requests that need a logged-in user but came without a session */
	public static final int CODE_NO_LOGIN = 100;
	static final String M3U8_KEY = "VelriliaM3u8Key!";
	private static final String PORT_HOLDER = "velrilia.stubserver.portHolder";

	interface Route {
		JsonObject on(Req r) throws Exception;
	}

	/** Base of the route groups: they reach the current state through the server (reset swaps it). */
	abstract static class Api {
		final StubServer s;

		Api(StubServer s) {
			this.s = s;
		}

		Store st() {
			return s.store;
		}
	}

	/** A refused request: the envelope carries this code (and data, {} unless given). */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final JsonObject data;

		Fail(int code, String msg) {
			this(code, msg, new JsonObject());
		}

		Fail(int code, String msg, JsonObject data) {
			super(msg);
			this.code = code;
			this.data = data;
		}
	}

	/** One request: its parameters (literal keys, brackets kept), file parts and session user. */
	static class Req {
		final String method, path;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		Store.User user;
		JsonObject cmd;
		String cookie, newSession;

		Req(String method, String path) {
			this.method = method;
			this.path = path;
		}

		String p(String k) {
			return params.get(k);
		}

		String p(String k, String def) {
			String v = params.get(k);
			return v == null || v.isEmpty() ? def : v;
		}

		int page() {
			try {
				return Math.max(1, Integer.parseInt(p("page", "1").trim()));
			} catch (NumberFormatException e) {
				return 1;
			}
		}

		Store.User need() {
			if (user == null) throw new Fail(CODE_NO_LOGIN, "请先登录");
			return user;
		}

		/** targets[k]=v parameters as k -> v */
		Map<String, String> targets() {
			Map<String, String> m = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : params.entrySet())
				if (e.getKey().startsWith("targets[") && e.getKey().endsWith("]"))
					m.put(e.getKey().substring(8, e.getKey().length() - 1), e.getValue());
			return m;
		}
	}

	private static StubServer instance;
	private HttpServer http;
	private final Map<String, Route> routes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	volatile Store store;
	private volatile boolean maintenance;

	private StubServer() {
		store = new Store();
		AccountApi.register(this);
		CourseApi.register(this);
		SocialApi.register(this);
		ShopApi.register(this);
	}

	/** Stops this copy's listener; kept JVM-wide so that another copy can take the port over. */
	private final Runnable stopper = () -> stop();

	/**
	 * Starts the server once per JVM and returns it. Robolectric gives each sandbox (another
	 * graphics mode, another SDK) its own copy of this class: the copy that starts takes the port
	 * over from the copy that held it.
	 */
	public static synchronized StubServer start() {
		if (instance == null) instance = new StubServer();
		if (instance.http == null) {
			Object holder = System.getProperties().get(PORT_HOLDER);
			if (holder instanceof Runnable) ((Runnable) holder).run();
			System.getProperties().put(PORT_HOLDER, instance.stopper);
			try {
				HttpServer h = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
				h.createContext("/", instance::exchange);
				h.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
				h.start();
				instance.http = h;
			} catch (IOException e) {
				throw new IllegalStateException("stub server: cannot listen on port " + PORT, e);
			}
		}
		return instance;
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		http = null;
	}

	public String baseUrl() {
		return "http://localhost:" + PORT;
	}

	/** Forgets everything users did and reloads the seed. */
	public void reset() {
		Store fresh = new Store();
		synchronized (this) {
			store = fresh;
		}
		maintenance = false;
	}

	// ---- hooks for tests ----

	/** The state, for assertions (users, posts, comments, letters, orders, captchas...). */
	public Store state() {
		return store;
	}

	/** The newest order of a user (id, e-mail or name), or null. */
	public synchronized Store.Order latestOrder(String user) {
		Store.User u = store.user(user);
		Store.Order last = null;
		for (Store.Order o : store.orders)
			if (u != null && o.userId.equals(u.id)) last = o;
		return last;
	}

	/** What the payment provider would report: the order is paid (its card is given when it is next checked or activated). */
	public synchronized void markOrderPaid(String orderId) {
		Store.Order o = store.byId(store.orders, orderId);
		if (o == null) throw new IllegalArgumentException("no order " + orderId);
		if (o.status.equals("newly")) o.status = "paid";
	}

	/** Makes /configs and /user/me offer this version (the app's own is versionCode 1). */
	public synchronized void setLatestVersion(int verCode, String verName, int verForce) {
		store.latestVerCode = verCode;
		store.latestVerName = verName;
		store.latestVerForce = verForce;
	}

	/** While on, every API path answers with the maintenance page instead of JSON. */
	public void setMaintenance(boolean on) {
		maintenance = on;
	}

	/** Moves the server's clock (live shows, schedules, captcha waits) forward. */
	public synchronized void advanceClock(long seconds) {
		store.clockShift += seconds;
	}

	// ---- transport ----

	void on(String path, Route r) {
		routes.put(path, r);
	}

	String token() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Req r = parse(ex);
			Route route = routes.get(r.path);
			boolean page = r.method.equals("GET") && Pages.isPage(r.path);
			if (route != null && !page && maintenance) {
				send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>服务器维护中</h1></body></html>".getBytes(StandardCharsets.UTF_8));
			} else if (route != null && !page) {
				JsonObject reply = envelope(r, route);
				if (r.newSession != null) ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.newSession + "; Path=/");
				json(ex, 200, reply);
			} else {
				synchronized (this) {
					if (!Pages.serve(this, ex, r)) json(ex, 404, Store.o("code", 404, "msg", "no such path " + r.path, "data", new JsonObject()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, Store.o("code", 500, "msg", String.valueOf(e), "data", new JsonObject()));
		} finally {
			ex.close();
		}
	}

	private JsonObject envelope(Req r, Route route) throws Exception {
		JsonObject reply;
		synchronized (this) {
			String sid = r.cookie == null ? null : store.sessions.get(r.cookie);
			r.user = sid == null ? null : store.user(sid);
			try {
				reply = Store.o("code", 0, "msg", "", "data", route.on(r));
			} catch (Fail f) {
				reply = Store.o("code", f.code, "msg", f.getMessage(), "data", f.data);
			}
		}
		if (r.cmd != null) reply.add("cmd", r.cmd);
		return reply;
	}

	void json(HttpExchange ex, int status, JsonObject body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath());
		form(ex.getRequestURI().getRawQuery(), r.params);
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : c.split(";"))
				if (part.trim().startsWith("sid=")) r.cookie = part.trim().substring(4);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) multipart(body, type, r);
		else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.params);
		return r;
	}

	/** key=value&... (decoded where it can be: the app's GET parameters are not encoded) */
	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void multipart(byte[] body, String type, Req r) {
		String boundary = null;
		for (String p : type.split(";"))
			if (p.trim().startsWith("boundary=")) boundary = p.trim().substring(9).replace("\"", "");
		if (boundary == null) return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			start += 2; // CRLF after the delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = indexOf(body, delim, start);
			if (headEnd < 0 || end < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end - 2)); // minus CRLF before the delimiter
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (name != null) {
				if (filename != null) r.files.put(name, content);
				else r.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = end;
		}
	}

	private static String attr(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
			for (String part : line.split(";")) {
				String p = part.trim();
				if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replaceAll("^\"|\"$", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int n = from; n <= hay.length - needle.length; n++) {
			for (int k = 0; k < needle.length; k++)
				if (hay[n + k] != needle[k]) continue outer;
			return n;
		}
		return -1;
	}

	/** Keeps an uploaded file and returns the path it is served back at. */
	String keep(String dir, byte[] bytes) {
		String path = "/photo/" + dir + "/" + store.next("f") + ".jpg";
		store.files.put(path, bytes);
		return path;
	}

	// ---- generated media ----

	/** The m3u8 body as the app's Aes.decrypt expects it: Base64(AES/ECB/PKCS5Padding(utf-8 text)). */
	static String encrypt(String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(M3U8_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** A small one-colour PNG, its colour taken from the path. */
	static byte[] png(String path) throws IOException {
		int w = 64, h = 64, rgb = path.hashCode() & 0x7f7f7f | 0x404040;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int o = y * (1 + w * 3) + 1 + x * 3;
				raw[o] = (byte) (rgb >> 16);
				raw[o + 1] = (byte) (rgb >> 8);
				raw[o + 2] = (byte) rgb;
			}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
