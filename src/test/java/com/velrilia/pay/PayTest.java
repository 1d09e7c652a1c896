/*
 * Tests buying the month card on PayActivity against the stub server, with PayTask's answer set
 * per test through setNextResult. Each test logs in (user), opens checkout, waits for the 99.00
 * price, and then changes the coupon, wallet, agreement or login state before pressing pay. The
 * outcome is checked on the server's order and user records, as prices in fen, the order status
 * and cardExpire. It is also checked in the app's texts, toasts and dialogs, which dialogMsg
 * finds. The paid paths need an order that Alipay reports paid and that the server's status poll
 * also finds paid.
 */
package com.velrilia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.ActivateActivity;
import com.velrilia.activity.BindingPhoneActivity;
import com.velrilia.activity.PayActivity;
import com.velrilia.activity.WebActivity;
import com.velrilia.config.Config;
import com.velrilia.stubserver.Store;

/** Buying the monthly card: checkout, price with coupon or wallet, the order, Alipay, the status check. */
public class PayTest extends AppTest {

	/**
	 * Amy's address, which user() and every server lookup in these tests use.
	 */
	static final String EMAIL = "amy@example.com";
	/**
	 * An Alipay result string that makes PayTask report a payment; with no result set, a press
	 * ends in the failure toast, as the first press in each test shows.
	 */
	static final String PAID = "resultStatus={9000};memo={};result={}";

	@After
	public void noAnswerLeft() {
		// Cleared after each test so an answer queued here can't reach another test.
		PayTask.setNextResult(null);
	}

	Store.User user(boolean phone) throws Exception {
		loggedIn(EMAIL, "Amy", "secret1");
		Store.User u = server.state().user(EMAIL);
		// The phone is set only on the server's user record; user(false) leaves it unset so the
		// bind-phone path runs.
		if (phone) u.phone = "13800138000";
		return u;
	}

	/**
	 * Text of a TextView; WalletTest and YiYuanTest reuse it.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static PayActivity checkout() {
		PayActivity p = Robolectric.buildActivity(PayActivity.class, new Intent(app(), PayActivity.class)).setup().get();
		// Checkout is ready once the discounted price 99.00 has loaded from the server.
		waitFor("checkout", () -> text(p, R.id.tv_pay_price).equals("99.00"));
		return p;
	}

	/** The message of the dialog showing with a title and a message (PayDialog, ToRLDialog), or null. */
	static String dialogMsg() {
		// Scans every shown dialog, not only the latest, and returns the first that is still
		// showing and has a message view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.dialog_rl_text_msg) != null)
				return ((TextView) d.findViewById(R.id.dialog_rl_text_msg)).getText().toString();
		return null;
	}

	@Test
	public void buysTheCardWithACouponAndTheOrderCountsOnlyOncePaid() throws Exception {
		Store.User u = user(true);
		PayActivity p = checkout();
		assertEquals("199.00", text(p, R.id.tv_pay_originalPrice));
		assertEquals("30天内每家合作健身房每月可预约3次", text(p, R.id.tv_pay_city));
		assertEquals("余额:5.00", text(p, R.id.tv_yue));

		// the coupon takes 10 yuan off
		click(p, R.id.iv_pay_youhui);
		type(p, R.id.ed_pay_youhuiquan, "VEL10");
		click(p, R.id.btn_use_youhui);
		// The coupon's 10.00 comes off 99.00, leaving 89.00 to pay.
		waitFor("price", () -> text(p, R.id.tv_pay_text).equals("优惠金额为10.00元  您还需支付89.00元。"));

		// Alipay answers unpaid: no card
		click(p, R.id.btn_pay);
		waitFor("unpaid", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		Store.Order first = server.latestOrder(EMAIL);
		// Prices are stored in fen: 89.00 yuan is 8900.
		assertEquals(8900, first.price);
		assertEquals("VEL10", first.coupon);
		assertEquals("newly", first.status);
		assertEquals(0, u.cardExpire);

		// Alipay says paid (the test's own answer), but the server's status check still says unpaid
		waitFor("checkout again", () -> !ShadowDialog.getLatestDialog().isShowing());
		PayTask.setNextResult(PAID);
		click(p, R.id.btn_pay);
		// A new order object replaces the first one as the latest.
		waitFor("second order", () -> server.latestOrder(EMAIL) != first);
		// Allows 2.5 seconds of wall time so the status poll runs at least once while the order is
		// still unpaid.
		long until = System.currentTimeMillis() + 2500;
		waitFor("a status check", () -> System.currentTimeMillis() > until);
		// No success dialog while the server still says unpaid, whatever Alipay answered.
		assertNull(dialogMsg());
		assertEquals(0, u.cardExpire);

		// the order paid (the test's own call): the next check gives the card and shows its expiry
		Store.Order second = server.latestOrder(EMAIL);
		// Only after this does a status check find the order paid.
		server.markOrderPaid(second.id);
		waitFor("card", () -> dialogMsg() != null);
		assertTrue(dialogMsg(), dialogMsg().startsWith("开通成功，有效期至"));
		assertEquals("consumed", second.status);
		// The first, unpaid order stays as it was; paying the second does not touch it.
		assertEquals("newly", first.status);
		// cardExpire is in seconds (compared with millis / 1000) and lies more than 29 days ahead.
		assertTrue(u.cardExpire > System.currentTimeMillis() / 1000 + 29 * 86400L);
		assertEquals(String.valueOf(u.cardExpire), Config.mUserBrief.getExpire());
		// The expiry is also saved in the "user" preferences under "cardTime".
		assertEquals(String.valueOf(u.cardExpire), app().getSharedPreferences("user", Context.MODE_PRIVATE).getString("cardTime", null));
	}

	@Test
	public void theWalletPaysPartAndAnUnpaidOrderHoldsIt() throws Exception {
		user(true);
		PayActivity p = checkout();
		// the wallet is picked but its price not asked: the first press says so
		click(p, R.id.btn_pay);
		assertEquals("亲，您未使用余额哦，请使用余额，或不使用余额继续支付。", text(p, R.id.tv_pay_text));
		// That first press makes no order.
		assertNull(server.latestOrder(EMAIL));

		click(p, R.id.btn_use_yue);
		// The 5.00 balance comes off 99.00, leaving 94.00.
		waitFor("wallet price", () -> text(p, R.id.tv_pay_text).equals("使用余额：5.00元 ，您还需支付94.00元。"));
		click(p, R.id.btn_pay);
		waitFor("unpaid", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		// 5.00 yuan of wallet is 500 fen and the remaining 94.00 is 9400.
		assertEquals(500, server.latestOrder(EMAIL).walletUse);
		assertEquals(9400, server.latestOrder(EMAIL).price);
		// While the unpaid order holds the balance, the pay text reports an unfinished order.
		waitFor("frozen balance", () -> text(p, R.id.tv_pay_text).startsWith("您有未完成的订单"));

		// coupons: none typed, a wrong one
		click(p, R.id.iv_pay_youhui);
		click(p, R.id.btn_use_youhui);
		// An empty coupon is refused on the device, before any request.
		assertEquals("请输入优惠码", ShadowToast.getTextOfLatestToast());
		type(p, R.id.ed_pay_youhuiquan, "NOPE");
		click(p, R.id.btn_use_youhui);
		waitFor("coupon refused", () -> text(p, R.id.tv_pay_text).equals("您输入的优惠码不可用，请检查是否有效。"));
	}

	@Test
	public void anOrderRequestThatFailsClosesTheWaitingDialog() throws Exception {
		user(true);
		PayActivity p = checkout();
		// Unpicks the wallet, so pay goes straight to the order request instead of the wallet
		// hint.
		click(p, R.id.iv_pay_yue);
		// the order request finds no server
		Config.URL_DOMAIN_API = "http://localhost:1";
		click(p, R.id.btn_pay);
		// Right after the press, the latest dialog is the one waiting on the order request.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		waitFor("the dialog closed", () -> !waiting.isShowing());
		assertNull(server.latestOrder(EMAIL));
	}

	@Test
	public void phoneAgreementAndLoginComeFirst() throws Exception {
		user(false);
		PayActivity p = checkout();

		// no phone: bind one; once bound, paying goes on
		click(p, R.id.btn_pay);
		assertEquals(BindingPhoneActivity.class.getName(), nextStarted("bind phone").getComponent().getClassName());
		// The bind-ok broadcast is what lets PayActivity go on; idle() delivers it.
		p.sendBroadcast(new Intent("com.velrilia.bindingphone.ok"));
		shadowOf(p.getMainLooper()).idle();
		click(p, R.id.btn_pay);
		// The wallet hint shows that the phone check has now passed.
		assertTrue(text(p, R.id.tv_pay_text).startsWith("亲，您未使用余额哦"));

		// the agreement unticked: nothing happens; its text opens
		click(p, R.id.iv_pay_agree);
		click(p, R.id.iv_pay_yue);
		click(p, R.id.btn_pay);
		shadowOf(p.getMainLooper()).idle();
		// With the agreement unticked, pay leaves the text empty and makes no order.
		assertEquals("", text(p, R.id.tv_pay_text));
		assertNull(server.latestOrder(EMAIL));
		click(p, R.id.tv_tiaokuan);
		Intent agreement = nextStarted("agreement");
		assertEquals(WebActivity.class.getName(), agreement.getComponent().getClassName());
		// The agreement opens in WebActivity with type 4, and its URL in the "id" extra loads with
		// HTTP 200.
		assertEquals(4, agreement.getIntExtra("type", 0));
		HttpURLConnection page = (HttpURLConnection) new URL(agreement.getStringExtra("id")).openConnection();
		assertEquals(200, page.getResponseCode());

		// the activation code screen
		click(p, R.id.tv_jihuo);
		assertEquals(ActivateActivity.class.getName(), nextStarted("activate").getComponent().getClassName());

		// not logged in as a user: log in or register first
		PayActivity q = checkout();
		// UserType is set to 0 after the new checkout is built, so only the press sees it; the
		// register prompt appears and no order is made.
		Config.UserType = 0;
		click(q, R.id.btn_pay);
		assertEquals("10s注册，继续下一步。", dialogMsg());
		assertNull(server.latestOrder(EMAIL));
		assertFalse(q.isFinishing());
	}
}
