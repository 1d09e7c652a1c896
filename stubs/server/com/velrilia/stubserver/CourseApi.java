/*
 * Part of the stand-in for the app's HTTP API server (see StubServer): courses, plays, plans
 * (intents) with their schedule, body data and report, the home card, sharing and live shows.
 */
package com.velrilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrilia.stubserver.StubServer.Fail;
import com.velrilia.stubserver.StubServer.Req;
import com.velrilia.stubserver.Store.*;

import java.util.*;

import static com.velrilia.stubserver.Store.*;

/**
 * Serves courses, plays, plans, body data and live shows from the seed JSON in the shared Store;
 * plays and plan records are the state that changes. A plan record starts at the midnight of its
 * setup, and today's course is the entry in the plan's days array at the number of whole days
 * since then. Plays inside a plan carry PLAN as birthType and the 1-based stage in x.
 * /course/playing raises progress and calls finish once progress is within 2 of the duration; a
 * record whose non-rest days all have a finished play is then marked finished. Live show times are
 * Store.epoch plus each seed offset.
 */
class CourseApi extends StubServer.Api {

	static final String PLAN = "intentrecord"; // birthType of plays and schedules inside a chosen plan

	CourseApi(StubServer s) {
		super(s);
	}

	static void register(StubServer s) {
		CourseApi a = new CourseApi(s);
		s.on("/course/lists", a::lists);
		s.on("/course/view", a::view);
		s.on("/course/play", a::play);
		s.on("/course/playing", a::playing);
		s.on("/course/play/target", a::target);
		s.on("/course/share", a::share);
		s.on("/course/download", a::download);
		s.on("/user/home", a::home);
		s.on("/intent/choose", a::choose);
		s.on("/intent/setup", a::setup);
		s.on("/intent/view", r -> o("birthType", "intent", "birthId", r.p("id"), "intentDetail", a.intent(a.intentOf(r.p("id")))));
		s.on("/intent/album", a::album);
		s.on("/intent/schedule", a::schedule);
		s.on("/intent/before", r -> a.body(r, false));
		s.on("/intent/after", r -> a.body(r, true));
		s.on("/intent/before/store", r -> a.bodyStore(r, false));
		s.on("/intent/after/store", r -> a.bodyStore(r, true));
		s.on("/intent/report", a::report);
		s.on("/coach/view", r -> o("birthType", "coach", "birthId", r.p("id"), "coachDetail", a.coach(a.need("coaches", r.p("id")))));
		s.on("/live/index", a::liveIndex);
		s.on("/live/audiences", a::audiences);
		s.on("/live/calendar", a::calendar);
	}

	JsonObject need(String list, String id) {
		JsonObject o = st().find(list, id);
		if (o == null) throw new Fail(1, "no such item " + id);
		return o;
	}

	JsonObject intentOf(String id) {
		return need("intents", id);
	}

	// ---- shapes ----

	JsonObject coach(JsonObject k) {
		User u = st().user(s(k, "id"));
		return o("id", s(k, "id"), "intro", s(k, "intro"), "detail", s(k, "detail"), "type", s(k, "type"), "feedAble", k.get("feedAble"),
				"coverBigUrl", "/img/coach/" + s(k, "id") + ".jpg", "userBrief", st().brief(u));
	}

	JsonObject tinyCourse(JsonObject c) {
		String id = s(c, "id");
		return o("id", id, "title", s(c, "title"), "duration", s(c, "duration"), "isRest", rest(c) ? "true" : "false",
				"coverSmallUrl", "/img/course/" + id + "_s.jpg", "version", s(c, "version"));
	}

	static boolean rest(JsonObject c) {
		return "true".equals(s(c, "isRest"));
	}

	JsonObject course(JsonObject c, User u) {
		String id = s(c, "id");
		Set<String> players = new HashSet<>();
		Play open = null, done = null;
		for (Play p : st().plays)
			if (p.courseId.equals(id)) {
				players.add(p.userId);
				if (u != null && p.userId.equals(u.id)) {
					if (p.finished) done = p;
					else if (p.progress > 0) open = p;
				}
			}
		PlanRecord rec = active(u);
		boolean today = false;
		if (rec != null) {
			int n = (int) (midnight(st().now()) - rec.start) / 86400;
			JsonArray days = intentOf(rec.intentId).getAsJsonArray("days");
			today = n >= 0 && n < days.size() && days.get(n).getAsString().equals(id);
		}
		JsonObject o = tinyCourse(c);
		for (String k : new String[] {"level", "levelName", "bigGoal", "bigGoalName", "place", "placeName"}) o.addProperty(k, s(c, k));
		for (String k : new String[] {"tags", "instruments", "goals"}) o.add(k, c.get(k).deepCopy());
		o.addProperty("coverBigUrl", "/img/course/" + id + "_b.jpg");
		o.addProperty("visitorNum", String.valueOf(players.size()));
		o.addProperty("status", done != null ? "1" : "0");
		o.addProperty("isToday", today);
		o.addProperty("replayId", done == null ? "" : done.id);
		o.addProperty("continueTime", open == null ? "false" : String.valueOf(open.progress));
		o.addProperty("x", "");
		o.add("coach", coach(need("coaches", s(c, "coach"))));
		return o;
	}

	/** The CoursePlay reply: events, and the two qualities as encrypted m3u8 URLs on this server. */
	JsonObject playData(JsonObject c, String playId, String key) {
		String hls = s.baseUrl() + "/media/hls/" + key;
		return o("playId", playId, "courseType", key.startsWith("live_") ? "2" : "1", "videoUrl", hls + "_high.m3u8", "videoLowUrl", hls + "_low.m3u8",
				"events", c.get("events").deepCopy(),
				"videoUrlList", o("qiniu", o("high", o("url", hls + "_high.m3u8"), "low", o("url", hls + "_low.m3u8")),
						"oss", o("low", "/media/video/" + s(c, "id") + "_low.mp4")));
	}

	JsonObject intent(JsonObject i) {
		String id = s(i, "id"), img = "/img/intent/" + id;
		return o("id", id, "title", s(i, "title"), "intro", s(i, "intro"), "detail", s(i, "detail"), "days", String.valueOf(i.getAsJsonArray("days").size()),
				"coverSmallUrl", img + "_s.jpg", "coverSmall2Url", img + "_s2.jpg", "coverBigUrl", img + "_b.jpg", "bgHugeUrl", img + "_h.jpg",
				"preview", s.baseUrl() + "/media/preview/" + id + ".mp4");
	}

	PlanRecord active(User u) {
		return u == null || u.activeRecordId == null ? null : st().byId(st().records, u.activeRecordId);
	}

	boolean stagePlayed(PlanRecord rec, int stage) {
		for (Play p : st().plays)
			if (p.finished && PLAN.equals(p.birthType) && rec.id.equals(p.birthId) && String.valueOf(stage).equals(p.x)) return true;
		return false;
	}

	JsonObject recordBrief(PlanRecord rec) {
		JsonArray days = intentOf(rec.intentId).getAsJsonArray("days");
		int work = 0, played = 0, calorie = 0;
		for (int n = 0; n < days.size(); n++)
			if (!rest(need("courses", days.get(n).getAsString()))) {
				work++;
				if (stagePlayed(rec, n + 1)) played++;
			}
		for (Play p : st().plays)
			if (rec.id.equals(p.birthId)) calorie += st().calorie(p);
		JsonObject i = intent(intentOf(rec.intentId));
		return o("id", rec.id, "start", String.valueOf(rec.start), "end", String.valueOf(rec.start + days.size() * 86400L), "passedNum", played,
				"percent", work == 0 ? 100 : played * 100 / work, "totalCalorie", String.valueOf(calorie), "status", rec.status,
				"sourceIntent", o("id", rec.intentId, "title", s(i, "title"), "coverSmallUrl", s(i, "coverSmallUrl")));
	}

	Play ownPlay(Req r) {
		Play p = st().byId(st().plays, r.p("playId"));
		if (p == null || !p.userId.equals(r.need().id)) throw new Fail(1, "no such play");
		return p;
	}

	// ---- courses and plays ----

	JsonObject lists(Req r) {
		JsonArray a = new JsonArray();
		for (JsonElement c : st().seed.getAsJsonArray("courses"))
			if (!rest(c.getAsJsonObject())) a.add(course(c.getAsJsonObject(), r.user));
		return o("courses", a);
	}

	JsonObject view(Req r) {
		JsonObject c = need("courses", r.p("id"));
		String stage = r.p("stageId");
		PlanRecord rec = active(r.user);
		JsonObject course = course(c, r.user);
		course.addProperty("x", stage == null ? "" : stage);
		return o("birthType", r.p("birthType", "course"), "birthId", stage != null && rec != null ? rec.id : r.p("id"), "commentBirthType", "course",
				"x", stage == null ? "" : stage, "continueTime", s(course, "continueTime"), "course", course);
	}

	JsonObject play(Req r) {
		User u = r.need();
		JsonObject c = need("courses", r.p("id"));
		Play p = null;
		if ("continue".equals(r.p("type")))
			for (Play q : st().plays)
				if (q.userId.equals(u.id) && q.courseId.equals(s(c, "id")) && !q.finished && q.liveId == null) p = q;
		if (p == null) p = newPlay(u, s(c, "id"), r.p("birthType", "course"), r.p("birthId", s(c, "id")), r.p("x", ""));
		p.type = r.p("type", "start");
		return playData(c, p.id, s(c, "id"));
	}

	Play newPlay(User u, String courseId, String birthType, String birthId, String x) {
		Play p = new Play();
		p.id = st().next("p");
		p.userId = u.id;
		p.courseId = courseId;
		p.birthType = birthType;
		p.birthId = birthId;
		p.x = x;
		p.start = p.seen = st().now();
		st().plays.add(p);
		return p;
	}

	JsonObject playing(Req r) {
		Play p = ownPlay(r);
		try {
			p.progress = Math.max(p.progress, Integer.parseInt(r.p("played", "0")));
			p.counted += Integer.parseInt(r.p("cpt", "0"));
		} catch (NumberFormatException e) {
			throw new Fail(1, "bad number");
		}
		p.seen = st().now();
		int duration = i(need("courses", p.courseId), "duration");
		if (!p.finished && duration > 0 && p.progress >= duration - 2) finish(p);
		JsonArray audiences = new JsonArray();
		if (p.liveId != null) for (User u : viewers(p.liveId)) audiences.add(st().tiny(u));
		return o("calorieBurn", String.valueOf(st().calorie(p)), "audiences", audiences);
	}

	/** A finished course goes on the user's time line; a plan whose training days are all done ends. */
	void finish(Play p) {
		p.finished = true;
		User u = st().user(p.userId);
		JsonObject c = need("courses", p.courseId);
		SocialApi.post(st(), u, "intentendcourse", "", o("calorie", String.valueOf(st().calorie(p)), "playId", p.id, "startTime", String.valueOf(p.start),
				"userBrief", st().brief(u), "courseBrief", course(c, u), "targets", targets(p.targets)));
		PlanRecord rec = PLAN.equals(p.birthType) ? st().byId(st().records, p.birthId) : null;
		if (rec != null && "1".equals(rec.status) && recordBrief(rec).get("percent").getAsInt() == 100) {
			rec.status = "30"; // what ReportActivity reads as a finished plan
			JsonObject i = intentOf(rec.intentId);
			SocialApi.post(st(), u, "intentend", "", o("text", "完成了" + s(i, "title"), "sourceIntent", o("id", rec.intentId, "title", s(i, "title"))));
		}
	}

	JsonObject target(Req r) {
		ownPlay(r).targets.putAll(r.targets());
		return new JsonObject();
	}

	JsonObject share(Req r) {
		Play p = st().byId(st().plays, r.p("playId"));
		if (p == null) throw new Fail(1, "no such play");
		User u = st().user(p.userId);
		return o("playId", p.id, "course", o("calorie", String.valueOf(st().calorie(p)), "startTime", String.valueOf(p.start), "user", st().brief(u),
				"courseBrief", course(need("courses", p.courseId), u), "targets", targets(p.targets)));
	}

	JsonObject download(Req r) {
		JsonObject c = need("courses", r.p("id"));
		return o("videoUrlList", o("oss", o("low", "/media/video/" + s(c, "id") + "_low.mp4")), "courseTiny", tinyCourse(c));
	}

	JsonObject home(Req r) {
		User u = r.user;
		PlanRecord rec = active(u);
		JsonArray courses = new JsonArray();
		if (rec != null) {
			JsonArray days = intentOf(rec.intentId).getAsJsonArray("days");
			int n = (int) Math.min(days.size() - 1, Math.max(0, (midnight(st().now()) - rec.start) / 86400));
			JsonObject c = course(need("courses", days.get(n).getAsString()), u);
			c.addProperty("x", String.valueOf(n + 1));
			for (JsonElement d : days)
				if (!rest(need("courses", d.getAsString()))) {
					c.add("restRecommendCourse", o("id", d.getAsString()));
					break;
				}
			courses.add(c);
		} else for (JsonElement c : st().seed.getAsJsonArray("courses"))
			if (!rest(c.getAsJsonObject())) courses.add(course(c.getAsJsonObject(), u));
		for (JsonElement c : courses) { // the home card takes its resume point in milliseconds
			String t = s(c.getAsJsonObject(), "continueTime");
			if (!t.equals("false")) c.getAsJsonObject().addProperty("continueTime", String.valueOf(Long.parseLong(t) * 1000));
		}
		boolean anon = u == null;
		return o("birthType", rec == null ? "course" : PLAN, "birthId", rec == null ? "" : rec.id, "commentBirthType", "course", "courses", courses,
				"flowFlags", o("promptWeight", String.valueOf(anon || !u.targets.containsKey("weight")), "promptGender", String.valueOf(anon || u.gender.isEmpty()),
						"promptYear", String.valueOf(anon || u.year.isEmpty()), "noIntent", String.valueOf(rec == null)),
				"recordBrief", rec == null ? new JsonObject() : recordBrief(rec));
	}

	// ---- plans ----

	JsonObject choose(Req r) {
		PlanRecord rec = active(r.user);
		JsonArray a = new JsonArray();
		for (JsonElement i : st().seed.getAsJsonArray("intents")) a.add(intent(i.getAsJsonObject()));
		JsonObject source = rec == null ? o("id", "null", "title", "") : o("id", rec.intentId, "title", s(intentOf(rec.intentId), "title"));
		return o("hasActive", String.valueOf(rec != null), "activeRecord", o("id", rec == null ? "" : rec.id, "sourceIntent", source), "intents", a);
	}

	JsonObject setup(Req r) {
		if (r.user == null) throw new Fail(StubServer.CODE_NO_LOGIN, "请先登录", o("recordId", ""));
		JsonObject i = st().find("intents", r.p("id"));
		if (i == null) throw new Fail(1, "no such plan", o("recordId", ""));
		User u = r.user;
		PlanRecord old = active(u);
		if (old != null && "1".equals(old.status)) old.status = "2";
		PlanRecord rec = new PlanRecord();
		rec.id = st().next("rec");
		rec.userId = u.id;
		rec.intentId = s(i, "id");
		rec.start = midnight(st().now());
		st().records.add(rec);
		u.activeRecordId = rec.id;
		if (r.p("gender") != null) u.gender = r.p("gender");
		u.targets.putAll(r.targets());
		SocialApi.post(st(), u, "intentrecord", "", o("text", "开始了" + s(i, "title"), "sourceIntent", o("id", rec.intentId, "title", s(i, "title"))));
		return o("recordId", rec.id);
	}

	JsonObject album(Req r) {
		JsonObject i = intentOf(r.p("id"));
		JsonArray courses = new JsonArray();
		for (JsonElement d : i.getAsJsonArray("days")) courses.add(tinyCourse(need("courses", d.getAsString())));
		return o("intentDetail", intent(i), "courses", courses);
	}

	JsonObject schedule(Req r) {
		PlanRecord rec = st().byId(st().records, r.p("id"));
		if (rec == null) throw new Fail(1, "no such record");
		JsonArray days = intentOf(rec.intentId).getAsJsonArray("days"), a = new JsonArray();
		String today = day(st().now());
		for (int n = 0; n < days.size(); n++) {
			String date = day(rec.start + n * 86400L + 3600); // +1h: safe across a daylight-saving change
			a.add(o("date", date, "isToday", String.valueOf(date.equals(today)), "played", stagePlayed(rec, n + 1) ? "1" : "0",
					"stageId", String.valueOf(n + 1), "weekCoun", String.valueOf(n / 7 + 1), "courseTiny", tinyCourse(need("courses", days.get(n).getAsString()))));
		}
		return o("birthType", PLAN, "birthId", rec.id, "intentDetail", intent(intentOf(rec.intentId)), "schedule", a);
	}

	PlanRecord ownRecord(Req r) {
		PlanRecord rec = st().byId(st().records, r.p("id"));
		if (rec == null || !rec.userId.equals(r.need().id)) throw new Fail(1, "no such record");
		return rec;
	}

	JsonObject body(Req r, boolean after) {
		PlanRecord rec = ownRecord(r);
		Map<String, String> last = after ? (rec.after.isEmpty() ? rec.before : rec.after) : rec.before;
		if (last.isEmpty())
			for (Physical ph : st().physicals)
				if (ph.userId.equals(rec.userId)) last = ph.targets;
		return o("canEdit", after || rec.after.isEmpty(), "photo", after ? rec.afPhoto : rec.bePhoto, "recordBrief", recordBrief(rec), "lastTargets", targets(last));
	}

	JsonObject bodyStore(Req r, boolean after) {
		PlanRecord rec = ownRecord(r);
		if (!body(r, after).get("canEdit").getAsBoolean()) throw new Fail(1, "不可修改");
		byte[] photo = r.files.get("photo");
		if (photo != null) {
			String path = s.keep("body", photo);
			if (after) rec.afPhoto = path;
			else rec.bePhoto = path;
		}
		for (Map.Entry<String, String> e : r.targets().entrySet())
			if (!e.getValue().isEmpty()) (after ? rec.after : rec.before).put(e.getKey(), e.getValue());
		return new JsonObject();
	}

	JsonObject report(Req r) {
		PlanRecord rec = st().byId(st().records, r.p("id"));
		if (rec == null) throw new Fail(1, "no such record");
		User owner = st().user(rec.userId);
		JsonObject brief = recordBrief(rec), compares = new JsonObject(), reports = new JsonObject();
		for (Map.Entry<String, String> e : rec.after.entrySet()) {
			String be = rec.before.get(e.getKey());
			try {
				double d = Double.parseDouble(e.getValue()) - Double.parseDouble(be);
				compares.add(e.getKey(), o("value", (d > 0 ? "+" : "") + (d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.1f", d))));
			} catch (RuntimeException notNumbers) {
				// only pairs of numbers are compared
			}
		}
		Map<String, String> all = new LinkedHashMap<>(rec.before);
		all.putAll(rec.after);
		int x = 0; // the chart's points: each target's latest value, one after another
		for (Map.Entry<String, String> e : all.entrySet()) reports.add(e.getKey(), o("value", e.getValue(), "x", x++));
		JsonObject detail = copy(brief);
		detail.addProperty("bePhoto", rec.bePhoto);
		detail.addProperty("afPhoto", rec.afPhoto);
		detail.add("beTargets", targets(rec.before));
		detail.add("afTargets", targets(rec.after));
		detail.add("compares", compares);
		return o("isMe", r.user != null && r.user.id.equals(owner.id), "ending", !"1".equals(rec.status) || st().now() >= Long.parseLong(s(brief, "end")),
				"userBrief", o("id", owner.id, "name", owner.name), "recordDetail", detail, "targetReports", reports);
	}

	// ---- live shows: their state follows the clock ----

	List<JsonObject> shows() {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : st().seed.getAsJsonArray("live")) {
			JsonObject show = copy(e.getAsJsonObject());
			long start = st().epoch + i(e, "offset");
			show.addProperty("start", start);
			show.addProperty("end", start + i(need("courses", s(e, "courseId")), "duration"));
			l.add(show);
		}
		l.sort(Comparator.comparingLong(x -> x.get("start").getAsLong()));
		return l;
	}

	JsonObject entry(JsonObject show) {
		JsonObject c = need("courses", s(show, "courseId"));
		return o("courseId", s(show, "courseId"), "startTime", s(show, "start"), "endTime", s(show, "end"), "dj", s(show, "dj"),
				"courseDetail", o("title", s(c, "title"), "coverBigUrl", "/img/course/" + s(c, "id") + "_b.jpg", "duration", s(c, "duration")));
	}

	List<User> viewers(String liveId) {
		List<User> l = new ArrayList<>();
		for (Play p : st().plays)
			if (liveId.equals(p.liveId) && st().now() - p.seen < 600 && !l.contains(st().user(p.userId))) l.add(st().user(p.userId));
		return l;
	}

	JsonObject liveIndex(Req r) {
		long now = st().now();
		for (JsonObject show : shows()) {
			long start = show.get("start").getAsLong(), end = show.get("end").getAsLong();
			String id = s(show, "id");
			if (start <= now && now < end) {
				Play p = null;
				if (r.user != null) {
					for (Play q : st().plays)
						if (id.equals(q.liveId) && q.userId.equals(r.user.id)) p = q;
					if (p == null) {
						p = newPlay(r.user, s(show, "courseId"), "live", id, "");
						p.liveId = id;
					}
					p.seen = now;
				}
				return o("status", "playing", "notice", s(show, "notice"), "audio", s.baseUrl() + "/media/live/" + id + ".flv", "playingTime", String.valueOf(now - start),
						"chatroomId", "live_" + id, "playingEntry", entry(show),
						"playSources", playData(need("courses", s(show, "courseId")), p == null ? "" : p.id, "live_" + id));
			}
			if (now < start)
				return o("status", "waiting", "notice", s(show, "notice"), "audio", "null", "waitingTime", String.valueOf(start - now), "chatroomId", "live_" + id,
						"nextEntry", entry(show));
		}
		return o("status", "ended", "notice", "", "audio", "null");
	}

	JsonObject audiences(Req r) {
		String room = r.p("liveEntryId", "");
		JsonArray a = new JsonArray();
		List<User> v = viewers(room.startsWith("live_") ? room.substring(5) : room);
		for (User u : v) a.add(st().tiny(u));
		return o("audiencesTotal", String.valueOf(v.size()), "audiences", a);
	}

	JsonObject calendar(Req r) {
		Map<String, JsonArray> days = new LinkedHashMap<>();
		for (JsonObject show : shows()) days.computeIfAbsent(day(show.get("start").getAsLong()), d -> new JsonArray()).add(entry(show));
		JsonArray a = new JsonArray();
		for (Map.Entry<String, JsonArray> d : days.entrySet()) a.add(o("date", d.getKey(), "hasLive", "true", "entry", d.getValue()));
		return o("calendar", a);
	}
}
