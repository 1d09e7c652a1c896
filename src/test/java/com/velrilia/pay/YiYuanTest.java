/*
 * Tests the one-yuan trial on YiYuanActivity, with PayTask's answer set per test. The main test
 * goes from an unpaid Alipay answer, to a paid answer that the server's status poll still finds
 * unpaid, to an order the stub server marks paid. It then checks the trial flag and the expiry on
 * the server, in Config.mUserBrief and in the preferences. Reopening the offer afterwards shows it
 * expired with the order button hidden. The second test checks that a missing phone opens phone
 * binding and that a user type of 0 gets the register prompt.
 */
package com.velrilia.pay;

import static com.velrilia.pay.PayTest.dialogMsg;
import static com.velrilia.pay.PayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BindingPhoneActivity;
import com.velrilia.activity.YiYuanActivity;
import com.velrilia.config.Config;
import com.velrilia.stubserver.Store;

/** The one-yuan trial: the offer, its order, Alipay and the status poll. */
public class YiYuanTest extends AppTest {

	@After
	public void noAnswerLeft() {
		// Cleared after each test so a queued answer can't reach another test.
		PayTask.setNextResult(null);
	}

	static YiYuanActivity offer() {
		YiYuanActivity y = Robolectric.buildActivity(YiYuanActivity.class, new Intent(app(), YiYuanActivity.class)).setup().get();
		// The offer is ready once its content text has loaded.
		waitFor("offer", () -> !text(y, R.id.tv_content).isEmpty());
		return y;
	}

	@Test
	public void theTrialIsGivenOnlyOnceItsOrderIsPaidAndThenExpires() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		Store.User u = server.state().user("amy@example.com");
		u.phone = "13800138000";
		// The phone is set both on the server and in the app's cached brief;
		// aPhoneAndALoginComeFirst sets neither, and its press opens phone binding.
		Config.mUserBrief.setPhone(u.phone);
		YiYuanActivity y = offer();
		assertEquals("不限健身房，不限课程", text(y, R.id.tv_content));

		// Alipay answers unpaid
		click(y, R.id.btn_order);
		waitFor("unpaid", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		Store.Order first = server.latestOrder("amy@example.com");
		assertEquals("i_yiyuan", first.itemId);
		// One yuan is stored as 100 fen.
		assertEquals(100, first.price);

		// Alipay says paid (the test's own answer); the status poll finds the order unpaid and asks again
		PayTask.setNextResult(PayTest.PAID);
		click(y, R.id.btn_order);
		waitFor("second order", () -> server.latestOrder("amy@example.com") != first);
		// Allows 2.5 seconds of wall time so the poll checks the unpaid order at least once.
		long until = System.currentTimeMillis() + 2500;
		waitFor("a status check", () -> System.currentTimeMillis() > until);
		assertNull(dialogMsg());
		assertEquals(0, u.cardExpire);

		// paid (the test's own call): the trial card with its expiry
		server.markOrderPaid(server.latestOrder("amy@example.com").id);
		waitFor("trial", () -> dialogMsg() != null);
		assertTrue(dialogMsg(), dialogMsg().startsWith("开通成功，有效期至"));
		assertTrue(u.onTrial);
		assertEquals(String.valueOf(u.cardExpire), Config.mUserBrief.getExpire());
		// The trial flag is also saved in the "user" preferences under "onTrial".
		assertTrue(app().getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("onTrial", false));

		// once had, the offer has expired
		YiYuanActivity again = offer();
		assertEquals("亲，该活动过期了哦，请关注下次活动吧。", text(again, R.id.tv_content));
		assertEquals(View.GONE, again.findViewById(R.id.btn_order).getVisibility());
	}

	@Test
	public void aPhoneAndALoginComeFirst() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		YiYuanActivity y = offer();
		click(y, R.id.btn_order);
		assertEquals(BindingPhoneActivity.class.getName(), nextStarted("bind phone").getComponent().getClassName());

		// With UserType 0 the register prompt shows even though the phone is still unbound, and no
		// order is made.
		Config.UserType = 0;
		click(y, R.id.btn_order);
		assertEquals("10s注册，继续下一步。", dialogMsg());
		assertNull(server.latestOrder("amy@example.com"));
		assertFalse(y.isFinishing());
	}
}
