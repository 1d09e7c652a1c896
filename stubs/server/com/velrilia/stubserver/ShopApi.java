/*
 * Part of the stand-in for the app's HTTP API server (see StubServer): gyms and cities, gym
 * booking, likes, the card for sale, prices, orders (unpaid until a test marks one paid: there is
 * no payment provider here), activation codes, the wallet and the trial offer.
 */
package com.velrilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrilia.stubserver.StubServer.Fail;
import com.velrilia.stubserver.StubServer.Req;
import com.velrilia.stubserver.Store.*;

import java.text.SimpleDateFormat;
import java.util.*;

import static com.velrilia.stubserver.Store.*;

class ShopApi extends StubServer.Api {

	ShopApi(StubServer s) {
		super(s);
	}

	static void register(StubServer s) {
		ShopApi a = new ShopApi(s);
		s.on("/gym/cities", r -> o("cities", a.st().seed.getAsJsonArray("cities").deepCopy()));
		s.on("/pages/gym", a::gyms);
		s.on("/gym/view", a::gym);
		s.on("/account/gymorder/make", a::book);
		s.on("/like/post", a::like);
		s.on("/event/slide", r -> o("ads", a.st().seed.getAsJsonArray("ads").deepCopy()));
		s.on("/payment/order/checkout", a::checkout);
		s.on("/payment/price/final/get", r -> o("finalPriceBrief", a.price(r.need(), a.item(r.p("itemId")), r.p("coupon", ""), "1".equals(r.p("useWallet")))));
		s.on("/payment/order/alipaynative", a::order);
		s.on("/payment/order/status", a::status);
		s.on("/payment/order/activate", a::activate);
		s.on("/wallet/records", a::wallet);
		s.on("/event/yuantiyan/view", r -> o("expired", String.valueOf(r.user != null && a.hadTrial(r.user)), "itemId", "i_yiyuan"));
	}

	// ---- gyms ----

	int max() {
		return st().seed.get("gymTimesMax").getAsInt();
	}

	/** this month's bookings of a user at a gym */
	int used(User u, String gymId) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(st().now() * 1000);
		c.set(Calendar.DAY_OF_MONTH, 1);
		long from = midnight(c.getTimeInMillis() / 1000);
		int n = 0;
		for (Booking b : st().bookings)
			if (u != null && b.userId.equals(u.id) && b.gymId.equals(gymId) && b.time >= from) n++;
		return n;
	}

	List<User> visitors(String gymId) {
		List<User> l = new ArrayList<>();
		for (Booking b : st().bookings)
			if (b.gymId.equals(gymId) && !l.contains(st().user(b.userId))) l.add(0, st().user(b.userId));
		return l;
	}

	int likes(String birthType, String birthId) {
		int n = 0;
		for (String k : st().likes)
			if (k.startsWith(birthType + "|" + birthId + "|")) n++;
		return n;
	}

	JsonObject gymJson(JsonObject g, User u) {
		JsonObject o = copy(g);
		String id = s(g, "id");
		o.addProperty("coverBig", "/img/gym/" + id + "_b.jpg");
		o.addProperty("coverSmall", "/img/gym/" + id + "_s.jpg");
		o.addProperty("visitorNum", visitors(id).size());
		o.addProperty("timesConsumed", used(u, id));
		o.addProperty("likedNum", likes("gym", id));
		return o;
	}

	JsonObject gyms(Req r) {
		JsonObject city = st().find("cities", r.p("cityId"));
		JsonArray a = new JsonArray();
		if (city != null && "enabled".equals(s(city, "status")))
			for (JsonElement g : st().seed.getAsJsonArray("gyms"))
				if (s(city, "id").equals(s(g, "cityId"))) a.add(gymJson(g.getAsJsonObject(), r.user));
		return o("gymTimesMax", max(), "gymLists", a);
	}

	JsonObject needGym(String id) {
		JsonObject g = st().find("gyms", id);
		if (g == null) throw new Fail(1, "no such gym");
		return g;
	}

	JsonObject gym(Req r) {
		JsonObject g = needGym(r.p("gymId"));
		String id = s(g, "id");
		JsonArray classes = new JsonArray();
		for (Map.Entry<String, JsonElement> e : g.getAsJsonObject("courseClasses").entrySet()) classes.add(o("id", e.getKey(), "name", e.getValue()));
		List<User> v = visitors(id);
		JsonArray seven = new JsonArray();
		for (User u : v.subList(0, Math.min(7, v.size()))) seven.add(st().tiny(u));
		boolean liked = r.user != null && st().likes.contains("gym|" + id + "|" + r.user.id);
		// the screen likes once and never unlikes: a liked gym can't be liked again
		return o("gymDetail", gymJson(g, r.user), "timesConsumed", used(r.user, id), "gymTimesMax", max(), "gymCourseClassification", classes,
				"birthType", "gym", "birthId", id, "canLike", r.user != null && !liked, "liked", liked,
				"visitors", o("userList", seven, "visitorNum", String.valueOf(v.size())));
	}

	/** result: 0 booked, 1 bind a phone first, 2 no card, 3 card expired, 4 account frozen */
	JsonObject book(Req r) {
		User u = r.need();
		JsonObject g = needGym(r.p("gymId"));
		int result = u.phone.isEmpty() ? 1 : u.cardExpire == 0 ? 2 : u.cardExpire <= st().now() ? 3 : u.frozen ? 4 : 0;
		if (result != 0) return o("result", result, "successMsg", "");
		int used = used(u, s(g, "id"));
		if (used >= max()) throw new Fail(5, "本月在该场馆的预约次数已用完");
		Booking b = new Booking();
		b.id = st().next("b");
		b.userId = u.id;
		b.gymId = s(g, "id");
		b.time = st().now();
		st().bookings.add(b);
		return o("result", 0, "successMsg", "已预约" + s(g, "name") + "，到店请出示手机号" + u.phone + "。本月在该场馆还可预约" + (max() - used - 1) + "次");
	}

	JsonObject like(Req r) {
		String key = r.p("birthType", "") + "|" + r.p("birthId", "") + "|" + r.need().id;
		if (!st().likes.remove(key)) st().likes.add(key);
		return o("liked", st().likes.contains(key));
	}

	// ---- the card, prices and orders ----

	JsonObject item(String id) {
		JsonObject item = id == null ? null : st().seed.getAsJsonObject("items").getAsJsonObject(id);
		if (item == null) throw new Fail(1, "no such item " + id);
		item = copy(item);
		item.addProperty("id", id);
		return item;
	}

	JsonObject checkout(Req r) {
		User u = r.need();
		JsonObject item = item("i_card_month");
		return o("itemId", "i_card_month", "canUseCoupon", "true", "canUseWallet", String.valueOf(u.coin > 0), "needPhone", String.valueOf(u.phone.isEmpty()),
				"info", o("itemId", "i_card_month", "currentPrice", yuan(i(item, "price")), "originalPrice", yuan(i(item, "originalPrice")), "introText", s(item, "introText")),
				"wealthBrief", st().wealth(u));
	}

	/** cents: [couponReduce, walletReduce, final] */
	int[] reduce(User u, JsonObject item, String coupon, boolean useWallet) {
		int price = i(item, "price");
		JsonElement c = st().seed.getAsJsonObject("coupons").get(coupon.trim());
		int byCoupon = c == null ? 0 : Math.min(price, c.getAsInt());
		int byWallet = useWallet ? Math.min(u.coin, price - byCoupon) : 0;
		return new int[] {byCoupon, byWallet, price - byCoupon - byWallet};
	}

	JsonObject price(User u, JsonObject item, String coupon, boolean useWallet) {
		int[] x = reduce(u, item, coupon, useWallet);
		return o("couponWrong", String.valueOf(!coupon.trim().isEmpty() && x[0] == 0), "couponReduce", yuan(x[0]), "useCoupon", String.valueOf(x[0] > 0),
				"useWallet", String.valueOf(x[1] > 0), "walletCoin", yuan(x[1]), "walletReduce", yuan(x[1]), "finalPrice", yuan(x[2]));
	}

	boolean hadTrial(User u) {
		for (Order o : st().orders)
			if (o.itemId.equals("i_yiyuan") && u.id.equals(o.consumedBy)) return true;
		return false;
	}

	JsonObject order(Req r) {
		User u = r.need();
		JsonObject item = item(r.p("id"));
		if (item.get("trial").getAsBoolean() && hadTrial(u)) throw new Fail(1, "体验卡只能购买一次");
		int[] x = reduce(u, item, r.p("coupon", ""), !r.p("walletCoin", "").isEmpty());
		Order o = new Order();
		o.id = st().next("o");
		o.code = s.token().substring(0, 10).toUpperCase(Locale.ROOT);
		o.userId = u.id;
		o.itemId = s(item, "id");
		o.coupon = r.p("coupon", "");
		o.walletUse = x[1];
		o.price = x[2];
		o.time = st().now();
		st().orders.add(o);
		String pay = "partner=\"stub\"&out_trade_no=\"" + o.id + "\"&subject=\"" + s(item, "title") + "\"&total_fee=\"" + yuan(o.price) + "\"&notify_url=\""
				+ s.baseUrl() + "/payment/notify\"";
		return o("go", "1", "requestData", pay, "orderId", o.id, "out_trade_no", o.id);
	}

	/** A paid order gives its card (and takes the wallet coins it used) once. */
	void consume(Order o, User u) {
		JsonObject item = item(o.itemId);
		u.cardExpire = Math.max(st().now(), u.cardExpire) + i(item, "days") * 86400L;
		if (item.get("trial").getAsBoolean()) u.onTrial = true;
		if (o.walletUse > 0) st().wallet(u, -Math.min(o.walletUse, u.coin), "支出", "购买" + s(item, "title"), "order", o.id);
		o.status = "consumed";
		o.consumedBy = u.id;
	}

	String until(User u) {
		return "开通成功，有效期至" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(u.cardExpire * 1000));
	}

	JsonObject status(Req r) {
		User u = r.need();
		Order o = st().byId(st().orders, r.p("orderId"));
		if (o == null || !o.userId.equals(u.id)) return o("orderStatus", "", "orderError", "1", "successMsg", "");
		if (o.status.equals("paid")) consume(o, u);
		if (!o.status.equals("consumed")) return o("orderStatus", "newly", "orderError", "0", "successMsg", "");
		User holder = st().user(o.consumedBy);
		return o("orderStatus", "consumed", "orderError", "0", "successMsg", until(holder), "userBrief", st().brief(holder));
	}

	JsonObject activate(Req r) {
		User u = r.need();
		Order found = null;
		for (Order o : st().orders)
			if (o.code.equalsIgnoreCase(r.p("orderCode", "").trim())) found = o;
		if (found == null) throw new Fail(1, "激活码无效");
		if (found.status.equals("newly")) throw new Fail(2, "订单尚未支付");
		if (found.status.equals("consumed")) throw new Fail(3, "激活码已使用");
		consume(found, u);
		return o("successMsg", until(u), "userBrief", st().brief(u));
	}

	JsonObject wallet(Req r) {
		User u = r.need();
		List<Wallet> l = new ArrayList<>();
		for (Wallet w : st().walletRecords)
			if (w.userId.equals(u.id)) l.add(0, w);
		JsonArray a = new JsonArray();
		for (Wallet w : SocialApi.page(l, r.page(), SocialApi.PAGE))
			a.add(o("id", w.id, "birthId", w.birthId, "birthType", w.birthType, "displayDetail", w.detail, "displayType", w.type, "totalLeft", yuan(w.left),
					"tradeTime", String.valueOf(w.time), "value", (w.value < 0 ? "-" : "+") + yuan(Math.abs(w.value))));
		return o("pageTotalNum", String.valueOf(SocialApi.pages(l.size(), SocialApi.PAGE)), "wealthBrief", st().wealth(u), "walletRecords", a);
	}
}
