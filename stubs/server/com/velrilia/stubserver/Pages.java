/*
 * Part of the stand-in for the app's HTTP API server (see StubServer): what is not JSON. Uploaded
 * photos served back, a generated placeholder PNG for any other image path, small generated video,
 * audio and HLS files (the m3u8 playlists encrypted as the app's Aes.decrypt expects), and simple
 * HTML pages: web views, share pages, the forgotten-password page.
 */
package com.velrilia.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.velrilia.stubserver.StubServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import static com.velrilia.stubserver.Store.*;

final class Pages {

	private Pages() {
	}

	/** API paths that are also pages people open from a shared link: GET gives the page, POST the JSON. */
	static boolean isPage(String path) {
		return path.equals("/course/share") || path.equals("/course/view") || path.equals("/timeline/view");
	}

	static boolean serve(StubServer s, HttpExchange ex, Req r) throws Exception {
		Store st = s.store;
		String p = r.path, lower = p.toLowerCase(Locale.ROOT);
		byte[] kept = st.files.get(p);
		if (kept != null) return bytes(ex, "image/jpeg", kept);
		if (lower.startsWith("/media/hls/") && lower.endsWith(".m3u8")) return m3u8(s, ex, p);
		if (lower.endsWith(".ts")) return bytes(ex, "video/mp2t", filler(188 * 64, (byte) 0x47, 188));
		if (lower.startsWith("/media/") || lower.equals("/assets/guide.mp4")) return bytes(ex, lower.endsWith(".mp3") ? "audio/mpeg" : "video/mp4", filler(64 * 1024, (byte) 0, 0));
		if (lower.matches(".*\\.(png|jpe?g|gif|webp)$") || lower.startsWith("/img/") || lower.startsWith("/photo/"))
			return bytes(ex, "image/png", StubServer.png(p));
		String title, body;
		JsonObject item;
		if (p.equals("/auth/forgot")) {
			title = "找回密码";
			body = "<p>请联系客服重置密码：" + st.seed.getAsJsonObject("contacts").getAsJsonArray("serviceTel").get(0).getAsString() + "</p>";
		} else if (p.startsWith("/pages/")) {
			String name = r.p("page", p.substring(7));
			JsonObject page = st.seed.getAsJsonObject("pages").getAsJsonObject(name);
			if (page == null) return false;
			title = s(page, "title");
			body = s(page, "body");
		} else if ((p.equals("/intent/detail") || p.equals("/coach/detail")) && (item = st.find(p.startsWith("/intent") ? "intents" : "coaches", r.p("id"))) != null) {
			title = s(item, p.startsWith("/intent") ? "title" : "name");
			body = "<p>" + esc(s(item, "intro")) + "</p>" + s(item, "detail");
		} else if (p.equals("/course/view") && (item = st.find("courses", r.p("id"))) != null) {
			title = s(item, "title");
			body = "<p>" + esc(s(item, "levelName")) + " · " + Integer.parseInt(s(item, "duration")) / 60 + "分钟</p>";
		} else if (p.equals("/course/share") && st.byId(st.plays, r.p("playId")) != null) {
			Store.Play play = st.byId(st.plays, r.p("playId"));
			title = st.user(play.userId).name + "完成了" + s(st.find("courses", play.courseId), "title");
			body = "<p>消耗 " + st.calorie(play) + " 千卡</p>";
		} else if (p.equals("/timeline/view") && st.byId(st.posts, r.p("id")) != null) {
			Store.Post post = st.byId(st.posts, r.p("id"));
			title = st.user(post.userId).name;
			body = "<p>" + esc(post.text) + "</p>";
		} else if (p.equals("/film/view")) {
			JsonObject film = null;
			for (JsonObject f : st.films)
				if (s(f, "id").equals(r.p("id"))) film = f;
			if (film == null) return false;
			title = s(film, "title");
			body = "<p>" + esc(s(film, "desc")) + "</p>";
		} else if (p.equals("/register")) {
			Store.User by = null;
			for (Store.User u : st.users)
				if (u.referralCode != null && u.referralCode.equals(r.p("referralCode"))) by = u;
			title = "注册";
			body = by == null ? "<p>下载应用即可注册。</p>" : "<p>" + esc(by.name) + "邀请你一起健身。</p>";
		} else return false;
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>"
				+ body + "</body></html>";
		StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** /media/hls/{courseId|live_liveId}_{high|low}.m3u8: one 10 s segment per 10 s of the course */
	private static boolean m3u8(StubServer s, HttpExchange ex, String path) throws Exception {
		String name = path.substring(11, path.length() - 5);
		int cut = name.lastIndexOf('_');
		if (cut < 0) return false;
		String key = name.substring(0, cut);
		JsonObject course = s.store.find("courses", key);
		if (key.startsWith("live_")) {
			JsonObject live = s.store.find("live", key.substring(5));
			course = live == null ? null : s.store.find("courses", s(live, "courseId"));
		}
		if (course == null) return false;
		StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
		for (int n = 0; n * 10 < Integer.parseInt(s(course, "duration")); n++)
			m.append("#EXTINF:10.0,\n").append(s.baseUrl()).append("/media/hls/").append(name).append('_').append(n).append(".ts\n");
		m.append("#EXT-X-ENDLIST\n");
		return bytes(ex, "text/plain; charset=utf-8", StubServer.encrypt(m.toString()).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] filler(int size, byte mark, int every) {
		byte[] b = new byte[size];
		if (every > 0) for (int n = 0; n < size; n += every) b[n] = mark;
		else System.arraycopy("\0\0\0\u0018ftypmp42".getBytes(StandardCharsets.ISO_8859_1), 0, b, 0, 12);
		return b;
	}

	/** Whole file, or the part a "Range: bytes=a-b" header asks for. */
	private static boolean bytes(HttpExchange ex, String type, byte[] all) throws Exception {
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", -1);
			int from = ab[0].isEmpty() ? 0 : Integer.parseInt(ab[0].trim());
			int to = ab.length < 2 || ab[1].trim().isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(ab[1].trim()));
			if (from >= all.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
				StubServer.send(ex, 416, type, new byte[0]);
				return true;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
			StubServer.send(ex, 206, type, Arrays.copyOfRange(all, from, to + 1));
			return true;
		}
		StubServer.send(ex, 200, type, all);
		return true;
	}
}
