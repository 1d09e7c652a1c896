/*
 * Part of the stand-in for the app's HTTP API server (see StubServer): comments and replies,
 * time-line posts and likes, follows, footprints, letters, the black list, feeds and photo upload.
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

class SocialApi extends StubServer.Api {

	SocialApi(StubServer s) {
		super(s);
	}

	static void register(StubServer s) {
		SocialApi a = new SocialApi(s);
		s.on("/comment/lists", a::comments);
		s.on("/comment/descents", a::descents);
		s.on("/comment/post", a::comment);
		s.on("/photo/tmp/upload", a::upload);
		s.on("/timeline/inbox", a::inbox);
		s.on("/topic/hot", a::hot);
		s.on("/timeline/post", a::publish);
		s.on("/timeline/delete", a::delete);
		s.on("/timeline/like", a::like);
		s.on("/timeline/view", r -> o("timeline", a.item(a.post(r.p("id")), r.user)));
		s.on("/timeline/liked", a::liked);
		s.on("/timeline/follow", r -> a.follow(r, true));
		s.on("/timeline/unfollow", r -> a.follow(r, false));
		s.on("/timeline/following", a::following);
		s.on("/footprint/get", a::footprint);
		s.on("/letter/post", a::letter);
		s.on("/letter/sessions", a::sessions);
		s.on("/letter/session", a::session);
		s.on("/letter/refresh", a::refresh);
		s.on("/blacklist/add", r -> a.black(r, true));
		s.on("/blacklist/remove", r -> a.black(r, false));
		s.on("/blacklist/lists", a::blacklist);
		s.on("/feed/lists", a::feeds);
		s.on("/feed/effluent", a::effluent);
		s.on("/feed/view", r -> o("feed", a.feed(r, r.p("id"))));
		s.on("/feed/reply", a::reply);
	}

	static final int PAGE = 10;

	static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	static int pages(int total, int size) {
		return Math.max(1, (total + size - 1) / size);
	}

	User other(Req r, String key) {
		User u = st().byId(st().users, r.p(key));
		if (u == null) throw new Fail(1, "no such user");
		return u;
	}

	JsonArray tinies(Collection<User> users) {
		JsonArray a = new JsonArray();
		for (User u : users) a.add(st().tiny(u));
		return a;
	}

	/** photo_1..photo_n: ids from /photo/tmp/upload */
	List<String> photos(Req r) {
		List<String> l = new ArrayList<>();
		for (int n = 1; r.p("photo_" + n) != null; n++) {
			String path = st().photoIds.get(r.p("photo_" + n));
			if (path == null) throw new Fail(1, "no such photo " + r.p("photo_" + n));
			l.add(path);
		}
		return l;
	}

	static JsonArray photoJson(List<String> paths) {
		JsonArray a = new JsonArray();
		for (String p : paths) a.add(o("small", p, "big", p));
		return a;
	}

	JsonObject upload(Req r) {
		r.need();
		String data = r.p(r.p("photoKey", "photo") + "_str");
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(data == null ? "" : data);
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0) throw new Fail(1, "empty photo");
		String id = st().next("ph");
		st().photoIds.put(id, s.keep("tmp", bytes));
		return o("photoId", id);
	}

	// ---- comments ----

	JsonObject commentJson(Comment c) {
		User at = c.atId == null ? null : st().user(c.atId);
		return o("id", c.id, "atId", c.atId == null ? "" : c.atId, "atName", at == null ? "" : at.name, "content", c.content, "postTime", String.valueOf(c.time),
				"userBrief", st().brief(st().user(c.userId)), "photos", photoJson(c.photos));
	}

	List<Comment> replies(String rootId) {
		List<Comment> l = new ArrayList<>();
		for (Comment c : st().comments)
			if (rootId.equals(c.rootId)) l.add(c);
		return l;
	}

	JsonObject comments(Req r) {
		String bt = r.p("birthType", ""), bi = r.p("birthId", "");
		List<Comment> top = new ArrayList<>();
		for (Comment c : st().comments)
			if (c.rootId == null && bt.equals(c.birthType) && bi.equals(c.birthId)) top.add(0, c);
		JsonArray a = new JsonArray();
		for (Comment c : page(top, r.page(), PAGE)) {
			List<Comment> rs = replies(c.id);
			JsonArray d = new JsonArray();
			for (Comment x : rs.subList(Math.max(0, rs.size() - 3), rs.size())) d.add(commentJson(x));
			JsonObject j = commentJson(c);
			j.addProperty("descentTotal", rs.size());
			j.add("descents", d);
			a.add(j);
		}
		return o("birthType", bt, "birthId", bi, "refreshPageTotal", true, "pageTotalNum", pages(top.size(), PAGE), "comments", a);
	}

	JsonObject descents(Req r) {
		JsonArray a = new JsonArray();
		for (Comment c : replies(r.p("godFatherId", ""))) a.add(commentJson(c));
		return o("comments", a);
	}

	JsonObject comment(Req r) {
		User u = r.need();
		Comment c = new Comment();
		c.content = r.p("content", "");
		c.photos.addAll(photos(r));
		if (c.content.trim().isEmpty() && c.photos.isEmpty()) throw new Fail(1, "empty comment");
		c.birthType = r.p("birthType", "");
		c.birthId = r.p("birthId", "");
		if (r.p("parentId") != null) {
			Comment parent = st().byId(st().comments, r.p("parentId"));
			if (parent == null) throw new Fail(1, "no such comment");
			c.parentId = parent.id;
			c.rootId = parent.rootId == null ? parent.id : parent.rootId;
			c.atId = parent.userId;
			c.birthType = parent.birthType;
			c.birthId = parent.birthId;
		}
		c.id = st().next("cm");
		c.userId = u.id;
		c.time = st().now();
		st().comments.add(c);
		return o("id", c.id);
	}

	// ---- time line ----

	static Post post(Store st, User u, String type, String text, JsonObject attach) {
		Post p = new Post();
		p.id = st.next("t");
		p.userId = u.id;
		p.type = type;
		p.text = text;
		p.attach = attach;
		p.time = st.now();
		st.posts.add(p);
		return p;
	}

	Post post(String id) {
		Post p = st().byId(st().posts, id);
		if (p == null) throw new Fail(1, "no such post");
		return p;
	}

	JsonObject item(Post p, User viewer) {
		List<Comment> cs = new ArrayList<>();
		for (Comment c : st().comments)
			if ("timeline".equals(c.birthType) && p.id.equals(c.birthId)) cs.add(c);
		Comment last = cs.isEmpty() ? null : cs.get(cs.size() - 1);
		List<User> likers = new ArrayList<>();
		for (String id : p.likes) likers.add(st().user(id));
		JsonObject content = o("text", p.text, "photos", photoJson(p.photos));
		if (p.attach != null) content.add("attach", p.attach);
		return o("id", p.id, "type", p.type, "birthId", p.id, "birthType", "timeline", "ct", String.valueOf(p.time),
				"isLiked", String.valueOf(viewer != null && p.likes.contains(viewer.id)), "likedNum", String.valueOf(p.likes.size()),
				"likedUser", tinies(likers.subList(0, Math.min(5, likers.size()))), "userTiny", st().tiny(st().user(p.userId)), "content", content,
				"commentSnapshot", o("infoTotal", String.valueOf(cs.size()), "lastUserName", last == null ? "" : st().user(last.userId).name,
						"lastContent", last == null ? "" : last.content));
	}

	JsonArray items(List<Post> posts, User viewer) {
		JsonArray a = new JsonArray();
		for (Post p : posts) a.add(item(p, viewer));
		return a;
	}

	JsonObject inbox(Req r) {
		User of = r.p("userId") != null ? other(r, "userId") : r.need();
		boolean own = r.p("userId") == null;
		List<Post> l = new ArrayList<>();
		for (Post p : st().posts)
			if (p.userId.equals(of.id) || own && of.follows.contains(p.userId)) l.add(0, p);
		JsonObject d = o("totalPage", String.valueOf(pages(l.size(), PAGE)), "list", items(page(l, r.page(), PAGE), r.user));
		if (!own) {
			d.addProperty("isMe", String.valueOf(r.user != null && r.user.id.equals(of.id)));
			d.add("userStatusBrief", st().status(of, r.user));
		}
		return d;
	}

	JsonObject hot(Req r) {
		List<Post> l = new ArrayList<>();
		for (Post p : st().posts)
			if (p.type.equals("user")) l.add(p);
		l.sort((a, b) -> a.likes.size() != b.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(b.time, a.time));
		return o("totalPage", String.valueOf(pages(l.size(), PAGE)), "hot", items(page(l, r.page(), PAGE), r.user));
	}

	JsonObject publish(Req r) {
		User u = r.need();
		List<String> photos = photos(r);
		String text = r.p("text", "");
		if (text.trim().isEmpty() && photos.isEmpty()) throw new Fail(1, "empty post");
		if (text.length() > 500) throw new Fail(1, "too long");
		Post p = post(st(), u, "user", text, null);
		p.photos.addAll(photos);
		return o("id", p.id);
	}

	JsonObject delete(Req r) {
		Post p = post(r.p("id"));
		if (!p.userId.equals(r.need().id)) throw new Fail(1, "not your post");
		st().posts.remove(p);
		return new JsonObject();
	}

	JsonObject like(Req r) {
		Post p = post(r.p("id"));
		User u = r.need();
		if (!p.likes.remove(u.id)) p.likes.add(u.id);
		return o("isLiked", String.valueOf(p.likes.contains(u.id)), "likedNum", String.valueOf(p.likes.size()));
	}

	JsonObject liked(Req r) {
		List<User> l = new ArrayList<>();
		for (String id : post(r.p("id")).likes) l.add(st().user(id));
		return o("totalNum", String.valueOf(l.size()), "userLists", tinies(page(l, r.page(), 20)));
	}

	JsonObject follow(Req r, boolean on) {
		User u = r.need(), o = other(r, "userId");
		if (o == u) throw new Fail(1, "cannot follow yourself");
		u.follows.remove(o.id);
		if (on) u.follows.add(o.id);
		return new JsonObject();
	}

	JsonObject following(Req r) {
		List<User> l = new ArrayList<>();
		for (String id : r.need().follows) l.add(st().user(id));
		return o("list", tinies(l));
	}

	/** who has been there: bookers of a gym, players of a course */
	JsonObject footprint(Req r) {
		String bt = r.p("birthType", ""), bi = r.p("birthId", "");
		Set<User> l = new LinkedHashSet<>();
		for (Booking b : st().bookings)
			if (b.gymId.equals(bi) && bt.startsWith("gym")) l.add(st().user(b.userId));
		for (Play p : st().plays)
			if (p.courseId.equals(bi) && bt.startsWith("course")) l.add(st().user(p.userId));
		return o("totalNum", String.valueOf(l.size()), "userLists", tinies(page(new ArrayList<>(l), r.page(), 20)));
	}

	// ---- letters and the black list ----

	JsonObject letterJson(Letter l) {
		return o("id", l.id, "msg", l.msg, "timestamp", String.valueOf(l.time), "userTiny", st().tiny(st().user(l.fromId)));
	}

	List<Letter> talk(User me, String otherId) {
		List<Letter> l = new ArrayList<>();
		for (Letter x : st().letters)
			if (x.fromId.equals(me.id) && x.toId.equals(otherId) || x.toId.equals(me.id) && x.fromId.equals(otherId)) l.add(x);
		return l;
	}

	JsonObject letter(Req r) {
		User u = r.need(), to = other(r, "toUserId");
		String msg = r.p("msg", "");
		if (msg.trim().isEmpty()) throw new Fail(1, "empty letter");
		if (to == u) throw new Fail(1, "cannot write to yourself");
		if (to.blacklist.contains(u.id)) throw new Fail(2, "对方已将你加入黑名单");
		Letter l = new Letter();
		l.id = st().next("m");
		l.fromId = u.id;
		l.toId = to.id;
		l.msg = msg;
		l.time = st().now();
		st().letters.add(l);
		return o("letterId", l.id);
	}

	JsonObject sessions(Req r) {
		User u = r.need();
		Map<String, Letter> last = new LinkedHashMap<>();
		for (Letter l : st().letters)
			if (l.fromId.equals(u.id) || l.toId.equals(u.id)) {
				String other = l.fromId.equals(u.id) ? l.toId : l.fromId;
				last.remove(other);
				last.put(other, l);
			}
		List<String> others = new ArrayList<>(last.keySet());
		Collections.reverse(others);
		JsonArray a = new JsonArray();
		for (String id : page(others, r.page(), PAGE)) {
			int unread = 0;
			for (Letter l : talk(u, id))
				if (l.toId.equals(u.id) && !l.read) unread++;
			Letter l = last.get(id);
			a.add(o("toUserTiny", st().tiny(st().user(id)), "lastEntry", o("id", l.id, "msg", l.msg, "timestamp", String.valueOf(l.time)),
					"inBlacklist", String.valueOf(u.blacklist.contains(id)), "unread", String.valueOf(unread)));
		}
		return o("sessionLists", a);
	}

	JsonObject session(Req r) {
		User u = r.need(), to = other(r, "toUserId");
		List<Letter> l = talk(u, to.id);
		for (Letter x : l)
			if (x.toId.equals(u.id)) x.read = true;
		List<Letter> newest = new ArrayList<>(l);
		Collections.reverse(newest);
		JsonArray a = new JsonArray();
		for (Letter x : page(newest, r.page(), PAGE)) a.add(letterJson(x));
		return o("totalPage", String.valueOf(pages(l.size(), PAGE)), "msgLists", a,
				"sessionBrief", o("toUserTiny", st().tiny(to), "lastEntry", l.isEmpty() ? null : o("id", l.get(l.size() - 1).id)));
	}

	JsonObject refresh(Req r) {
		User u = r.need(), to = other(r, "toUserId");
		List<Letter> l = talk(u, to.id);
		int from = 0;
		for (int n = 0; n < l.size(); n++)
			if (l.get(n).id.equals(r.p("letterId"))) from = n + 1;
		JsonArray a = new JsonArray();
		for (Letter x : l.subList(from, l.size())) {
			if (x.toId.equals(u.id)) x.read = true;
			a.add(letterJson(x));
		}
		return o("msgLists", a);
	}

	JsonObject black(Req r, boolean add) {
		User u = r.need(), o = other(r, "userId");
		u.blacklist.remove(o.id);
		if (add) {
			if (o == u) throw new Fail(1, "cannot block yourself");
			u.blacklist.add(o.id);
		}
		return new JsonObject();
	}

	JsonObject blacklist(Req r) {
		List<User> l = new ArrayList<>();
		for (String id : r.need().blacklist) l.add(st().user(id));
		return o("userLists", tinies(page(l, r.page(), 20)));
	}

	// ---- feeds: the seed's notices for everyone, and replies between users ----

	record F(String id, String type, String title, String from, String content, long time, boolean replyAble, User sender, String toId) {
	}

	List<F> all() {
		List<F> l = new ArrayList<>();
		for (JsonElement e : st().seed.getAsJsonArray("feeds")) {
			String from = s(e, "fromUser");
			l.add(new F(s(e, "id"), s(e, "type"), s(e, "title"), s(e, "from"), s(e, "content"), st().epoch + i(e, "offset"),
					e.getAsJsonObject().get("replyAble").getAsBoolean(), from == null ? null : st().user(from), null));
		}
		for (Feed f : st().feeds) {
			User from = st().user(f.fromId);
			l.add(new F(f.id, "user", f.title, from.name, f.content.isEmpty() ? f.title : f.content, f.time, true, from, f.toId));
		}
		l.sort((a, b) -> Long.compare(b.time(), a.time()));
		return l;
	}

	JsonObject feedJson(F f) {
		JsonObject from = f.sender() == null ? o("id", "", "name", f.from(), "avatarUrl", "/img/avatar/system.png") : st().tiny(f.sender());
		return o("id", f.id(), "type", f.type(), "title", f.title(), "from", f.from(), "start", String.valueOf(f.time()), "content", f.content(),
				"replyAble", f.replyAble(), "userBrief", from);
	}

	List<F> mine(User u) {
		List<F> l = new ArrayList<>();
		for (F f : all())
			if (f.toId() == null || f.toId().equals(u.id)) l.add(f);
		return l;
	}

	JsonObject list(List<F> l, int page) {
		JsonArray a = new JsonArray();
		for (F f : page(l, page, PAGE)) a.add(feedJson(f));
		return o("totalPage", String.valueOf(pages(l.size(), PAGE)), "feeds", a);
	}

	JsonObject feeds(Req r) {
		return list(mine(r.need()), r.page());
	}

	JsonObject effluent(Req r) {
		User u = r.need();
		List<F> l = new ArrayList<>();
		for (F f : all())
			if (f.sender() == u && f.toId() != null) l.add(f);
		return list(l, r.page());
	}

	JsonObject feed(Req r, String id) {
		for (F f : mine(r.need()))
			if (f.id().equals(id)) return feedJson(f);
		throw new Fail(1, "no such feed");
	}

	JsonObject reply(Req r) {
		User u = r.need();
		F parent = null;
		for (F f : mine(u))
			if (f.id().equals(r.p("parentId"))) parent = f;
		if (parent == null || !parent.replyAble() || parent.sender() == null) throw new Fail(1, "cannot reply");
		String title = r.p("title", ""), content = r.p("content", "");
		if (title.trim().isEmpty() && content.trim().isEmpty()) throw new Fail(1, "empty reply");
		Feed f = new Feed();
		f.id = st().next("fd");
		f.fromId = u.id;
		f.toId = parent.sender().id;
		f.parentId = parent.id();
		f.title = title;
		f.content = content;
		f.time = st().now();
		st().feeds.add(f);
		return o("id", f.id);
	}
}
