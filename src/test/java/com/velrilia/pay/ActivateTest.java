/*
 * Checks that an order's code activates the card only after the order is paid. The test creates a
 * month-card order over HTTP as Amy, then works through ActivateActivity. An empty code is refused
 * before any request. The code of the unpaid order leaves both the card and the order as they
 * were. Once the stub server marks the order paid, the same code grants the card, copies its
 * expiry into Config.mUserBrief, consumes the order and closes the screen.
 */
package com.velrilia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.ActivateActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.stubserver.Store;

/** Activating a card with the code of an order. */
public class ActivateTest extends AppTest {

	@Test
	public void aCodeCountsOnlyOnceItsOrderIsPaid() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		Store.User amy = server.state().user("amy@example.com");
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", "i_card_month");
		// The order is created straight through Client, not the pay screen, so no Alipay step
		// runs; only its code is needed here.
		new Client().run(Config.URL_DOMAIN_API + "/payment/order/alipaynative", datas, 2, false);
		Store.Order order = server.latestOrder("amy@example.com");

		ActivateActivity a = Robolectric.buildActivity(ActivateActivity.class, new Intent(app(), ActivateActivity.class)).setup().get();
		click(a, R.id.activate_button_sure);
		assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());

		// the order is not paid: refused, nothing changes
		type(a, R.id.activate_edit, order.code);
		click(a, R.id.activate_button_sure);
		// The waiting dialog closing marks the server's answer to the unpaid code.
		waitFor("answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		assertEquals(0, amy.cardExpire);
		assertEquals("newly", order.status);

		// paid (the test's own call): the card is given, its expiry kept, the screen closes
		server.markOrderPaid(order.id);
		// The code is still in the edit box, so this press sends the same code again.
		click(a, R.id.activate_button_sure);
		waitFor("activated", a::isFinishing);
		assertEquals("激活成功", ShadowToast.getTextOfLatestToast());
		assertTrue(amy.cardExpire > 0);
		// The app's cached expiry is the server's cardExpire as a string.
		assertEquals(String.valueOf(amy.cardExpire), Config.mUserBrief.getExpire());
		assertEquals("consumed", order.status);
	}
}
