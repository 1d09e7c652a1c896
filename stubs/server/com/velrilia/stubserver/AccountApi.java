/*
 * Part of the stand-in for the app's HTTP API server (see StubServer): configs, registration
 * (users and guests), login with cookie session and mtk tokens, the user's own data, phone binding,
 * body-test records, films, QR login, chat tokens and the referral page.
 */
package com.velrilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrilia.stubserver.StubServer.Fail;
import com.velrilia.stubserver.StubServer.Req;
import com.velrilia.stubserver.Store.*;

import java.util.*;

import static com.velrilia.stubserver.Store.*;

/**
 * Handles the account paths through StubServer.on: each handler reads Req parameters, changes the
 * shared Store from st(), and returns a JsonObject or throws Fail. newUser takes its id from
 * Store.next, and a guest made by /register/doanon becomes a full account when /register/do names
 * its anonId. Login finds the user by mtk, by open-auth type and code (making a new user if none
 * matches), or by email or anonId with password, then stores a new session and adds a fresh mtk.
 * The SMS code is kept in Store, not sent back, and /phone/store refuses it once Store.now() is
 * more than 600 past its issue.
 */
class AccountApi extends StubServer.Api {

	/** versionCode of the app's own manifest */
	static final int INSTALLED_VERSION = 1;

	AccountApi(StubServer s) {
		super(s);
	}

	static void register(StubServer s) {
		AccountApi a = new AccountApi(s);
		s.on("/configs", a::configs);
		s.on("/register/do", a::register);
		s.on("/register/doanon", a::guest);
		s.on("/login/do", a::login);
		s.on("/user/me", r -> o("versionUpdate", a.version(), "userBrief", a.st().brief(r.need()), "userStatusBrief", a.st().status(r.user, r.user)));
		s.on("/user/edit", r -> o("wealthBrief", a.st().wealth(r.need())));
		s.on("/user/set", a::set);
		s.on("/user/setfor/calorie", a::calorie);
		s.on("/user/profile", r -> o("userStatusBrief", a.st().status(a.user(r.p("userId")), r.user)));
		s.on("/user/tiny", r -> o("userTiny", a.st().tiny(a.user(r.p("userId")))));
		s.on("/user/log/action", a::action);
		s.on("/auth/pwd/store", a::password);
		s.on("/auth/uuid/set", a::scan);
		s.on("/phone/captcha/make", a::captcha);
		s.on("/phone/store", a::phone);
		s.on("/physical/lists", a::physicals);
		s.on("/physical/view", r -> o("record", a.physicalJson(a.physical(r)), "userBrief", a.st().brief(r.user)));
		s.on("/physical/add", a::physicalAdd);
		s.on("/physical/edit", a::physicalEdit);
		s.on("/physical/delete", r -> {
			a.st().physicals.remove(a.physical(r));
			return new JsonObject();
		});
		s.on("/film/upload", a::film);
		s.on("/film/status", a::filmStatus);
		s.on("/chat/token/get", r -> o("tokenData", o("token", "rong-" + s.token() + ":" + r.need().id, "userId", r.user.id)));
		s.on("/event/referral/view", a::referral);
	}

	User user(String id) {
		User u = st().byId(st().users, id);
		if (u == null) throw new Fail(1, "no such user");
		return u;
	}

	JsonObject version() {
		return o("verCode", st().latestVerCode, "verName", st().latestVerName, "verForce", st().latestVerForce,
				"url", s.baseUrl() + "/media/apk/velrilia-" + st().latestVerName + ".apk", "updateTitle", "发现新版本 " + st().latestVerName,
				"updateDesc", List.of("版本 " + st().latestVerName));
	}

	JsonObject configs(Req r) {
		String b = s.baseUrl();
		JsonObject domains = new JsonObject();
		for (String k : new String[] {"api", "asset", "photo", "media", "domainApi", "domainAsset", "domainAssect", "domainPhoto", "domainMedia"})
			domains.addProperty(k, b);
		JsonObject d = o("domains", domains, "contacts", copy(st().seed.getAsJsonObject("contacts")));
		if (st().latestVerCode > INSTALLED_VERSION) d.add("versionUpdate", version());
		return d;
	}

	// ---- accounts ----

	User newUser() {
		User u = new User();
		u.id = st().next("u");
		u.referralCode = "R" + u.id.toUpperCase(Locale.ROOT);
		st().users.add(u);
		return u;
	}

	JsonObject register(Req r) {
		String email = r.p("email", "").trim(), pwd = r.p("pwd", ""), name = r.p("name", "").trim();
		if (email.isEmpty() || pwd.isEmpty() || name.isEmpty()) throw new Fail(1, "email, pwd and name are needed");
		User guest = null;
		for (User u : st().users) {
			if (r.p("anonId") != null && r.p("anonId").equals(u.anonId) && u.anon) guest = u;
		}
		for (User u : st().users) {
			if (email.equalsIgnoreCase(u.email)) return o("result", 1);
			if (name.equals(u.name) && u != guest) return o("result", 2);
		}
		User u = guest != null ? guest : newUser();
		u.anon = false;
		u.email = email;
		u.pwd = pwd;
		u.name = name;
		u.year = r.p("year", "");
		u.gender = r.p("gender", "");
		if (!r.p("openAuth", "").isEmpty()) u.openAuth = r.p("openAuth");
		JsonObject ref = st().seed.getAsJsonObject("referral");
		if (!ref.get("registerExpired").getAsBoolean()) st().wallet(u, i(ref, "registerAwardCoin"), "收入", "注册奖励", "register", u.id);
		return o("result", 0);
	}

	JsonObject guest(Req r) {
		String anonId = r.p("anonId", ""), pwd = r.p("pwd", "");
		if (anonId.isEmpty() || pwd.isEmpty()) throw new Fail(1, "anonId and pwd are needed");
		for (User u : st().users)
			if (anonId.equals(u.anonId)) {
				if (!pwd.equals(u.pwd)) throw new Fail(1, "guest exists");
				return new JsonObject();
			}
		User u = newUser();
		u.anon = true;
		u.anonId = anonId;
		u.pwd = pwd;
		u.name = "游客" + u.id.substring(1);
		return new JsonObject();
	}

	JsonObject login(Req r) {
		User found = null;
		String type = r.p("openAuth[type]"), mtk = r.p("mtk");
		if (mtk != null) {
			for (User u : st().users)
				if (u.mtks.contains(mtk)) found = u;
		} else if (type != null) {
			String id = r.p("openAuth[code]", r.p("openAuth[access_token]", ""));
			if (!id.isEmpty()) {
				String key = type + ":" + id;
				for (User u : st().users)
					if (key.equals(u.openAuth)) found = u;
				if (found == null) {
					found = newUser();
					found.openAuth = key;
					found.name = type + "用户" + found.id.substring(1);
				}
			}
		} else {
			String email = r.p("email"), anonId = r.p("anonId"), pwd = r.p("pwd", "");
			for (User u : st().users)
				if ((email != null ? email.equalsIgnoreCase(u.email) : anonId != null && anonId.equals(u.anonId)) && pwd.equals(u.pwd)) found = u;
		}
		if (found == null) return o("result", "10");
		r.newSession = s.token();
		st().sessions.put(r.newSession, found.id);
		String token = "mtk" + s.token();
		found.mtks.add(token);
		if (!"false".equals(r.p("goto"))) r.cmd = o("goto", "HomeActivity");
		return o("result", "0", "mtk", token, "userBrief", st().brief(found));
	}

	JsonObject set(Req r) {
		User u = r.need();
		byte[] avatar = r.files.get("avatar");
		if (avatar != null) {
			if (avatar.length == 0) throw new Fail(1, "empty avatar");
			u.avatarUrl = s.keep("avatar", avatar);
		}
		if (r.p("phone") != null) {
			String phone = r.p("phone").trim();
			if (!phone.matches("1\\d{10}")) throw new Fail(1, "bad phone");
			for (User o : st().users)
				if (o != u && phone.equals(o.phone)) throw new Fail(1, "phone in use");
			u.phone = phone;
		}
		return o("userBrief", st().brief(u));
	}

	JsonObject calorie(Req r) {
		User u = r.need();
		if (r.p("gender") != null) u.gender = r.p("gender");
		if (r.p("year") != null) u.year = r.p("year");
		u.targets.putAll(r.targets());
		return new JsonObject();
	}

	JsonObject action(Req r) {
		JsonObject a = o("userId", r.user == null ? "" : r.user.id, "time", st().now());
		for (Map.Entry<String, String> e : r.params.entrySet()) a.addProperty(e.getKey(), e.getValue());
		st().actions.add(a);
		return new JsonObject();
	}

	JsonObject password(Req r) {
		User u = r.need();
		String next = r.p("newPwd", "");
		if (!r.p("pwd", "").equals(u.pwd) || next.isEmpty()) return o("result", "1");
		u.pwd = next;
		return o("result", "0");
	}

	JsonObject scan(Req r) {
		User u = r.need();
		if (r.p("uuid", "").trim().isEmpty()) throw new Fail(1, "no uuid");
		st().scanLogins.put(r.p("uuid").trim(), u.id);
		return new JsonObject();
	}

	// ---- phone binding with an SMS code the server issues ----

	boolean phoneTaken(String phone, User u) {
		for (User o : st().users)
			if (o != u && phone.equals(o.phone)) return true;
		return false;
	}

	JsonObject captcha(Req r) {
		User u = r.need();
		String phone = r.p("phone", "").trim();
		if (!phone.matches("1\\d{10}")) return o("status", "send_failed", "waitLeft", "0");
		if (phoneTaken(phone, u)) return o("status", "existed", "waitLeft", "0");
		Captcha old = st().captchas.get(phone);
		long now = st().now();
		if (old != null && now - old.time < 60) return o("status", "waiting", "waitLeft", String.valueOf(60 - (now - old.time)));
		Captcha c = new Captcha();
		c.code = String.format("%06d", new Random().nextInt(1000000));
		c.userId = u.id;
		c.time = now;
		st().captchas.put(phone, c);
		return o("status", "success", "waitLeft", "60");
	}

	JsonObject phone(Req r) {
		User u = r.need();
		String phone = r.p("phone", "").trim();
		Captcha c = st().captchas.get(phone);
		String error = !phone.matches("1\\d{10}") ? "100272" : phoneTaken(phone, u) ? "100271"
				: c == null || !c.userId.equals(u.id) || !c.code.equals(r.p("captchaCode", "").trim()) || st().now() - c.time > 600 ? "100273"
				: u.anon ? "100274" : "0"; // a guest has no account to keep the phone on
		if (error.equals("0")) {
			u.phone = phone;
			st().captchas.remove(phone);
		}
		return o("error", error);
	}

	// ---- body-test records ----

	Physical physical(Req r) {
		Physical p = st().byId(st().physicals, r.p("recordId"));
		if (p == null || !p.userId.equals(r.need().id)) throw new Fail(1, "no such record");
		return p;
	}

	JsonObject physicalJson(Physical p) {
		return o("photoUrl", p.photo, "targets", targets(p.targets));
	}

	JsonObject physicals(Req r) {
		User u = r.need();
		JsonArray a = new JsonArray();
		for (Physical p : st().physicals)
			if (p.userId.equals(u.id)) a.add(o("recordId", p.id, "date", String.valueOf(p.time)));
		return o("hasMade", String.valueOf(a.size() > 0), "canCreate", String.valueOf(!u.anon), "lists", a);
	}

	void fill(Physical p, Req r) {
		if (r.files.get("photo") != null) p.photo = s.keep("body", r.files.get("photo"));
		for (Map.Entry<String, String> e : r.targets().entrySet())
			if (e.getValue().isEmpty()) p.targets.remove(e.getKey());
			else p.targets.put(e.getKey(), e.getValue());
	}

	JsonObject physicalAdd(Req r) {
		User u = r.need();
		if (u.anon) throw new Fail(1, "register first");
		Physical p = new Physical();
		p.id = st().next("bt");
		p.userId = u.id;
		p.time = st().now();
		fill(p, r);
		if (p.targets.isEmpty()) throw new Fail(1, "no values");
		st().physicals.add(p);
		return o("recordId", p.id, "userBrief", st().brief(u));
	}

	JsonObject physicalEdit(Req r) {
		fill(physical(r), r);
		return o("userBrief", st().brief(r.user));
	}

	// ---- films: a video page the user names; it is taken in on the first status check ----

	JsonObject film(Req r) {
		User u = r.need();
		String ref = r.p("reference", "").trim();
		if (!ref.matches("https?://\\S+") || r.p("title", "").trim().isEmpty()) throw new Fail(1, "bad film");
		JsonObject f = o("id", st().next("film"), "userId", u.id, "reference", ref, "title", r.p("title").trim(), "desc", r.p("desc", ""), "status", "processing");
		st().films.add(f);
		return o("id", s(f, "id"));
	}

	JsonObject filmStatus(Req r) {
		for (JsonObject f : st().films)
			if (s(f, "id").equals(r.p("id")) && s(f, "userId").equals(r.need().id)) {
				JsonObject tiny = o("id", s(f, "id"), "status", s(f, "status"), "title", s(f, "title"), "cover", "/img/film/" + s(f, "id") + ".jpg",
						"coverWithBtn", "/img/film/" + s(f, "id") + "_btn.jpg");
				f.addProperty("status", "active");
				return o("filmTiny", tiny);
			}
		throw new Fail(1, "no such film");
	}

	JsonObject referral(Req r) {
		User u = r.need();
		JsonObject ref = st().seed.getAsJsonObject("referral");
		return o("awardCoin", s(ref, "awardCoin"), "expired", s(ref, "expired"), "referralCode", u.referralCode,
				"eventRegister", o("awardCoin", s(ref, "registerAwardCoin"), "expired", s(ref, "registerExpired")));
	}
}
