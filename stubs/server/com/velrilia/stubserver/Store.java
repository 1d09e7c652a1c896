/*
 * Part of the stand-in for the app's HTTP API server (see StubServer): the server's state.
 * The seed (stubs/server/seed.json) holds the catalogue; everything users do is kept here in memory.
 * Tests read it through StubServer.state().
 */
package com.velrilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;

public class Store {

	public static class User {
		public String id, email, name, pwd, gender = "", year = "", anonId, openAuth, phone = "", avatarUrl, referralCode;
		public boolean anon, frozen, expert, onTrial;
		public long cardExpire; // unix seconds, 0 = never held a card
		public int coin; // wallet, in cents
		public final List<String> mtks = new ArrayList<>(), follows = new ArrayList<>(), blacklist = new ArrayList<>();
		public final Map<String, String> targets = new LinkedHashMap<>(); // calorie profile (weight...)
		public String activeRecordId;
	}

	public static class Comment {
		public String id, userId, birthType, birthId, parentId, rootId, atId, content;
		public long time;
		public final List<String> photos = new ArrayList<>();
	}

	public static class Post {
		public String id, userId, type, text;
		public long time;
		public JsonObject attach;
		public final List<String> photos = new ArrayList<>(), likes = new ArrayList<>();
	}

	public static class Letter {
		public String id, fromId, toId, msg;
		public long time;
		public boolean read;
	}

	public static class Order {
		public String id, code, userId, itemId, coupon, status = "newly", consumedBy; // newly | paid | consumed
		public int price, walletUse; // cents
		public long time;
	}

	public static class Play {
		public String id, userId, courseId, birthType, birthId, x, type, liveId;
		public int progress, counted; // seconds
		public long start, seen;
		public boolean finished;
		public final Map<String, String> targets = new LinkedHashMap<>();
	}

	public static class PlanRecord { // a plan the user chose
		public String id, userId, intentId, status = "1", bePhoto = "", afPhoto = "";
		public long start;
		public final Map<String, String> before = new LinkedHashMap<>(), after = new LinkedHashMap<>();
	}

	public static class Physical { // a body-test record
		public String id, userId, photo = "";
		public long time;
		public final Map<String, String> targets = new LinkedHashMap<>();
	}

	public static class Feed { // a user-to-user feed (replies); system feeds are in the seed
		public String id, fromId, toId, parentId, title, content;
		public long time;
	}

	public static class Booking {
		public String id, userId, gymId;
		public long time;
	}

	public static class Captcha { // an SMS code the server issued
		public String code, userId;
		public long time;
	}

	public static class Wallet {
		public String id, userId, birthType, birthId, detail, type;
		public int value, left;
		public long time;
	}

	public final JsonObject seed;
	public final List<User> users = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	public final List<Post> posts = new ArrayList<>();
	public final List<Letter> letters = new ArrayList<>();
	public final List<Order> orders = new ArrayList<>();
	public final List<Play> plays = new ArrayList<>();
	public final List<PlanRecord> records = new ArrayList<>();
	public final List<Physical> physicals = new ArrayList<>();
	public final List<Feed> feeds = new ArrayList<>();
	public final List<Booking> bookings = new ArrayList<>();
	public final List<Wallet> walletRecords = new ArrayList<>();
	public final List<JsonObject> films = new ArrayList<>(), actions = new ArrayList<>();
	public final Set<String> likes = new HashSet<>(); // birthType|birthId|userId
	public final Map<String, String> sessions = new HashMap<>(); // sid -> user id
	public final Map<String, Captcha> captchas = new HashMap<>(); // by phone
	public final Map<String, String> scanLogins = new HashMap<>(); // QR uuid -> user id
	public final Map<String, String> photoIds = new HashMap<>(); // uploaded photo id -> path
	public final Map<String, byte[]> files = new HashMap<>(); // uploaded path -> bytes
	public final long epoch; // seed times (live shows, system feeds) are offsets from this
	public long clockShift;
	public int latestVerCode = 1, latestVerForce = 0;
	public String latestVerName = "1.0";
	private int seq;

	Store() {
		try {
			seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("stub server: cannot read stubs/server/seed.json from " + Paths.get("").toAbsolutePath(), e);
		}
		epoch = System.currentTimeMillis() / 60000 * 60;
		for (JsonElement c : seed.getAsJsonArray("coaches")) { // coaches are users that never log in
			User u = new User();
			u.id = s(c, "id");
			u.name = s(c, "name");
			u.gender = s(c, "gender");
			u.expert = true;
			users.add(u);
		}
	}

	public long now() {
		return System.currentTimeMillis() / 1000 + clockShift;
	}

	String next(String prefix) {
		return prefix + (++seq);
	}

	// ---- look-ups ----

	public User user(String idEmailOrName) {
		for (User u : users)
			if (idEmailOrName.equals(u.id) || idEmailOrName.equalsIgnoreCase(u.email == null ? "" : u.email) || idEmailOrName.equals(u.name))
				return u;
		return null;
	}

	JsonObject find(String list, String id) {
		if (id == null) return null;
		for (JsonElement e : seed.getAsJsonArray(list))
			if (id.equals(s(e, "id"))) return e.getAsJsonObject();
		return null;
	}

	<T> T byId(List<T> list, String id) {
		for (T t : list) {
			try {
				if (Objects.equals(t.getClass().getField("id").get(t), id)) return t;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	// ---- JSON helpers ----

	static String s(JsonElement o, String k) {
		JsonElement e = o == null || !o.isJsonObject() ? null : o.getAsJsonObject().get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int i(JsonElement o, String k) {
		String v = s(o, k);
		return v == null ? 0 : Integer.parseInt(v);
	}

	static JsonElement j(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof String) return new JsonPrimitive((String) v);
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object x : (Collection<?>) v) a.add(j(x));
			return a;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	/** o("k1", v1, "k2", v2, ...) */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int n = 0; n < kv.length; n += 2) o.add((String) kv[n], j(kv[n + 1]));
		return o;
	}

	static JsonObject copy(JsonObject o) {
		return o == null ? new JsonObject() : o.deepCopy();
	}

	/** {"k":{"value":v}} as the app's target maps read them */
	static JsonObject targets(Map<String, String> m) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, String> e : m.entrySet()) o.add(e.getKey(), o("value", e.getValue()));
		return o;
	}

	static String yuan(int cents) {
		return String.format(Locale.ROOT, "%d.%02d", cents / 100, Math.abs(cents % 100));
	}

	static String day(long unixSeconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
		return f.format(new Date(unixSeconds * 1000));
	}

	/** local midnight of the day holding the given time */
	static long midnight(long unixSeconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unixSeconds * 1000);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	// ---- shapes shared by several areas ----

	String avatar(User u) {
		return u.avatarUrl != null ? u.avatarUrl : "/img/avatar/" + u.id + ".png";
	}

	JsonObject tiny(User u) {
		return o("id", u.id, "name", u.name, "avatarUrl", avatar(u));
	}

	String expire(User u) {
		return u.cardExpire == 0 ? "" : String.valueOf(u.cardExpire);
	}

	JsonObject account(User u) {
		return o("expire", expire(u), "onTrial", String.valueOf(u.onTrial));
	}

	JsonObject brief(User u) {
		JsonObject b = tiny(u);
		for (Object[] kv : new Object[][] {{"email", u.email == null ? "" : u.email}, {"phone", u.phone}, {"gender", u.gender},
				{"year", u.year}, {"expire", expire(u)}, {"isAnon", u.anon}, {"anon", u.anon}, {"isExpert", String.valueOf(u.expert)},
				{"account", account(u)}})
			b.add((String) kv[0], j(kv[1]));
		return b;
	}

	JsonObject wealth(User u) {
		int pending = 0; // wallet coins held by orders not yet paid
		for (Order x : orders)
			if (x.userId.equals(u.id) && !x.status.equals("consumed")) pending += x.walletUse;
		return o("id", "w" + u.id, "coin", yuan(u.coin), "coinOrig", String.valueOf(u.coin), "pendingCoin", pending == 0 ? "0" : yuan(pending),
				"pendingCoinOrig", String.valueOf(pending));
	}

	void wallet(User u, int value, String type, String detail, String birthType, String birthId) {
		Wallet w = new Wallet();
		w.id = next("r");
		w.userId = u.id;
		u.coin += value;
		w.value = value;
		w.left = u.coin;
		w.type = type;
		w.detail = detail;
		w.birthType = birthType;
		w.birthId = birthId;
		w.time = now();
		walletRecords.add(w);
	}

	/** Play statistics of a user: calorie, times and seconds, with the calorie level. */
	JsonObject status(User u, User viewer) {
		int calorie = 0, times = 0, seconds = 0;
		for (Play p : plays)
			if (p.userId.equals(u.id) && p.progress > 0) {
				times++;
				seconds += p.progress;
				calorie += calorie(p);
			}
		JsonArray levels = seed.getAsJsonArray("calorieLevels");
		JsonObject lv = levels.get(0).getAsJsonObject();
		int next = -1;
		for (JsonElement l : levels)
			if (calorie >= i(l, "min")) lv = l.getAsJsonObject();
			else if (next < 0) next = i(l, "min");
		int percent = next < 0 ? 100 : (calorie - i(lv, "min")) * 100 / (next - i(lv, "min"));
		return o("playCalorie", String.valueOf(calorie), "playTimes", String.valueOf(times), "playDuration", String.valueOf(seconds),
				"userTiny", tiny(u), "isFollowed", String.valueOf(viewer != null && viewer.follows.contains(u.id)),
				"calorieLv", o("pic", s(lv, "pic"), "name", s(lv, "name"), "percent", String.valueOf(percent)));
	}

	int calorie(Play p) {
		JsonObject c = find("courses", p.courseId);
		return c == null ? 0 : Math.max(p.progress, p.counted) * i(c, "kcalPerMin") / 60;
	}
}
