/*
 * Opens the wallet and referral screens against the stub server. The wallet test spends Amy's 5.00
 * registration credit on a month-card order through direct HTTP calls, marks the order paid and
 * asks its status. It then checks that WalletActivity shows a 0.00 balance with two records, each
 * with its sign, color and label, and that back broadcasts a refresh. The referral test checks the
 * reward text from the server and the share buttons with no WeChat installed and with the login
 * flag cleared.
 */
package com.velrilia.pay;

import static com.velrilia.pay.PayTest.dialogMsg;
import static com.velrilia.pay.PayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.RefrralActivity;
import com.velrilia.activity.WalletActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;

/** The wallet's balance and records, and the referral invite. */
public class WalletTest extends AppTest {

	@Test
	public void showsTheBalanceAndEachRecordInAndOut() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1"); // registering gives 5 yuan
		// a card paid partly from the wallet, the order paid by the test's own call
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", "i_card_month");
		// The whole 5.00 credit is put toward the order, which leaves the balance at 0.00.
		datas.put("walletCoin", "5.00");
		String reply = new Client().run(Config.URL_DOMAIN_API + "/payment/order/alipaynative", datas, 2, false);
		String orderId = new JSONObject(reply).getJSONObject("data").getString("orderId");
		server.markOrderPaid(orderId);
		datas.clear();
		datas.put("orderId", orderId);
		// The status request for the now-paid order is made as the app's poll would make it.
		new Client().run(Config.URL_DOMAIN_API + "/payment/order/status", datas, 2, false);

		WalletActivity w = Robolectric.buildActivity(WalletActivity.class, new Intent(app(), WalletActivity.class)).setup().get();
		LinearLayout records = w.findViewById(R.id.ll_wallet_addview);
		// Two rows: the spending and the registration credit, with the spending first.
		waitFor("records", () -> records.getChildCount() == 2);
		assertEquals("0.00", text(w, R.id.tv_wallet_munny));
		TextView out = records.getChildAt(0).findViewById(R.id.tv_wallet_add);
		assertEquals("-5.00", out.getText().toString());
		// Money out is shown in red, money in in green.
		assertEquals(Color.parseColor("#c8353f"), out.getCurrentTextColor());
		assertEquals("(购买健身月卡) ", ((TextView) records.getChildAt(0).findViewById(R.id.tv_wallet_name)).getText().toString());
		TextView in = records.getChildAt(1).findViewById(R.id.tv_wallet_add);
		assertEquals("+5.00", in.getText().toString());
		assertEquals(Color.parseColor("#449900"), in.getCurrentTextColor());
		// The credit row shows the balance after it, 5.00.
		assertEquals("5.00", ((TextView) records.getChildAt(1).findViewById(R.id.tv_wallet_yue)).getText().toString());

		// back tells the other screens to refresh the wallet
		click(w, R.id.btn_lift);
		// The last broadcast sent is the wallet refresh.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals("com.velrilia.update.wallet", sent.get(sent.size() - 1).getAction());
		assertTrue(w.isFinishing());
	}

	@Test
	public void theInviteNamesTheRewardAndSharesOnlyWhenLoggedIn() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		RefrralActivity r = Robolectric.buildActivity(RefrralActivity.class, new Intent(app(), RefrralActivity.class)).setup().get();
		// Waits until the reward text has come from the server.
		waitFor("reward", () -> !text(r, R.id.tv_refrral_text).isEmpty());
		assertEquals("邀请好友注册，您的好友即可获得10元，当您的好友消费一次后，您也将获得10元奖励。", text(r, R.id.tv_refrral_text));

		// there is no WeChat on this device to share with
		click(r, R.id.btn_haoyou);
		assertEquals("未安装微信或者版本太低", ShadowToast.getTextOfLatestToast());

		// Clearing isLog in the "user" preferences makes the app treat Amy as logged out, so
		// sharing asks her to register.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("isLog", false).commit();
		click(r, R.id.btn_pengyouquan);
		assertEquals("10s注册，继续下一步。", dialogMsg());
	}
}
