/*
 * Covers SetActivity for a registered user and for a guest. For the registered user it seeds a
 * balance on the stub server and checks the labels and the Wi-Fi download switch, which writes
 * through to MyPreference. It also checks each entry's target screen or dialog, and log-out. For
 * the guest it builds an anonymous session through Client by hand. It then checks that the log-out
 * entry turns into register/login and that phone binding is blocked by a dialog. open, text and
 * opened are small helpers over the activity's views and the next recorded start.
 */
package com.velrilia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BindingPhoneActivity;
import com.velrilia.activity.GuideActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.PayActivity;
import com.velrilia.activity.RefrralActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.SetActivity;
import com.velrilia.activity.WalletActivity;
import com.velrilia.activity.WebActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.data.UserBrief;
import com.velrilia.stubserver.Store;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.MyPreference;

/** Settings (SetActivity, opened from the settings tab's view_set with a plain Intent). */
public class SetActivityTest extends AppTest {

	private static Activity open() {
		return Robolectric.buildActivity(SetActivity.class, new Intent(app(), SetActivity.class)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the entry and returns the class name of the next activity start recorded after the
	 * tap.
	 */
	private static String opened(Activity a, int id) {
		click(a, id);
		return nextStarted("screen after a tap").getComponent().getClassName();
	}

	@Test
	public void registeredUserSeesBalanceAndEachEntryOpensItsScreen() throws Exception {
		loggedIn("set@example.com", "setter", "secret1");
		// The stored coin is in hundredths: 1250 must appear as 12.50 in the balance label.
		for (Store.User u : server.state().users)
			if ("set@example.com".equals(u.email)) u.coin = 1250;
		// Set to false first, so the first toggle is known to turn it on and the second to turn it
		// off.
		MyPreference.getInstance(app()).setIsWifiDownload(false);

		Activity a = open();
		waitFor("balance", () -> text(a, R.id.tv_yue).equals("余额 ：12.50元"));
		// No phone is shown for this account, and the phone entry's label is the binding prompt.
		assertEquals("", text(a, R.id.tv_phone));
		assertEquals("绑定手机号", text(a, R.id.fm_st_button_phone));
		assertEquals("退出", text(a, R.id.fm_st_text_er));

		// the switch starts from the kept preference and writes each toggle back
		a.findViewById(R.id.slipButton).performClick();
		assertTrue(MyPreference.getInstance(app()).getIsWifiDownload());
		a.findViewById(R.id.slipButton).performClick();
		assertFalse(MyPreference.getInstance(app()).getIsWifiDownload());

		click(a, R.id.fm_st_button_help);
		Intent help = nextStarted("help page");
		assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		// Type 3 is WebActivity's form that puts the API domain in front of the id path, as
		// WebActivityTest checks.
		assertEquals(3, help.getIntExtra("type", 0));
		assertEquals("/pages/assets?page=card_help", help.getStringExtra("id"));

		// rating needs a market app; without one the user is told so
		click(a, R.id.fm_st_button_pingfen);
		assertEquals("您的手机还没有安装软件市场哦", ShadowToast.getTextOfLatestToast());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velrilia"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "market.app";
		store.activityInfo.name = "market.app.Details";
		// Registering a resolver for exactly this market intent lets the second tap find an app
		// and start it instead of showing the toast.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, store);
		click(a, R.id.fm_st_button_pingfen);
		// Only the data URI is compared; the target component is left to resolution.
		assertEquals(market.getData(), nextStarted("market").getData());

		click(a, R.id.fm_st_button_video);
		Intent video = nextStarted("guide video");
		assertEquals(GuideActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("canCancel", false));

		assertEquals(BindingPhoneActivity.class.getName(), opened(a, R.id.fm_st_button_phone));
		assertEquals(WalletActivity.class.getName(), opened(a, R.id.btn_yue));
		assertEquals(RefrralActivity.class.getName(), opened(a, R.id.fm_st_button_askjoin));
		assertEquals(PayActivity.class.getName(), opened(a, R.id.btn_pay));

		click(a, R.id.fm_st_button_pwd);
		// The change-password dialog is recognised by its old-password field.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ed_old) != null);

		a.findViewById(R.id.fm_st_button_er).performClick();
		// Confirming in the warning dialog logs out and opens LoginActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.warning_button_exit).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted("log out").getComponent().getClassName());
	}

	@Test
	public void guestIsOfferedLoginInstead() throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("anonId", "device-1");
		datas.put("pwd", "anonpwd");
		new Client().run(Config.URL_DOMAIN_API + "/register/doanon", datas, 2, false);
		// The same map is reused, so the login sends anonId and pwd plus goto=false.
		datas.put("goto", "false");
		String reply = new Client().run(Config.URL_DOMAIN_API + "/login/do", datas, 2, true);
		// The userBrief inside the reply's data object becomes Config.mUserBrief, and UserType is
		// set to 0, the state this test checks.
		Config.mUserBrief = new UserBrief(JSONUitl.getJSONObject(new JSONObject(reply).getJSONObject("data"), "userBrief"));
		Config.UserType = 0;

		Activity a = open();
		// Only the prefix is checked, since the guest's amount is whatever the stub server
		// reports.
		waitFor("balance", () -> text(a, R.id.tv_yue).startsWith("余额 ："));
		assertEquals("注册/登录", text(a, R.id.fm_st_text_er));
		a.findViewById(R.id.fm_st_button_er).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted("register").getComponent().getClassName());

		click(a, R.id.fm_st_button_phone);
		assertEquals("10s注册，继续下一步。",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_text_msg)).getText().toString());
		// The dialog takes the place of the binding screen: no activity start is recorded.
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}
}
