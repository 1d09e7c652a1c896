/*
 * Exercises every way into an account from LoginActivity. Accounts are created directly through
 * Client, and then the screen is driven by typing and clicking. A successful login must start
 * HomeActivity and fill Config.mUserBrief, the user type, the saved e-mail and password, the mtk
 * and the cookie store; a refusal must empty all of them. WeChat and QQ answers are fed in the way
 * the SDKs deliver them: as an intent to WXEntryActivity, and as a JSON object passed to
 * initOpenidAndToken. The forgotten-password link is followed to the page the server serves.
 */
package com.velrilia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.velrilia.R;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.MainActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.util.MyPreference;
import com.velrilia.wxapi.WXEntryActivity;

/** E-mail, WeChat and QQ login, and the forgotten-password page. */
public class LoginTest extends AccountTest {

	/** The login screen as MainActivity opens it (ActivityUitl.startActivity). */
	private static LoginActivity login() {
		return open(LoginActivity.class, new Intent(app(), LoginActivity.class));
	}

	/**
	 * Creates the account on the server with Client and no screen at all, so the login screen is
	 * the only part of the app these tests drive.
	 */
	private static void registered(String email, String name, String pwd) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("email", email);
		datas.put("pwd", pwd);
		datas.put("name", name);
		new Client().run(Config.URL_DOMAIN_API + "/register/do", datas, 2, false);
	}

	private static String home() {
		return nextStarted("home").getComponent().getClassName();
	}

	@Test
	public void rightPasswordSavesTheSessionAndLandsHome() throws Exception {
		registered("ann@example.com", "Ann", "secret1");
		LoginActivity login = login();
		type(login, R.id.login_edit_email, "ann@example.com");
		type(login, R.id.login_edit_pwd, "secret1");
		click(login, R.id.login_button_login);

		assertEquals(HomeActivity.class.getName(), home());
		waitFor("login closed", login::isFinishing);
		assertEquals("Ann", Config.mUserBrief.getName());
		assertEquals(1, Config.UserType);
		assertEquals("ann@example.com", user().getString("email", null));
		assertEquals("secret1", user().getString("pwd", null));
		assertTrue(MyPreference.getInstance(app()).getIsLog());
		// The mtk the app saved must be one the server issued to this user, which is what lets a
		// later start log in without the password.
		assertTrue(server.state().user("ann@example.com").mtks.contains(MyPreference.getInstance(app()).getMtk()));
		assertTrue(Client.hasCookieStore());
	}

	@Test
	public void emptyFieldsAreTippedAndAWrongPasswordEndsTheSession() throws Exception {
		registered("ann@example.com", "Ann", "secret1");
		LoginActivity login = login();
		click(login, R.id.login_button_login);
		// With both fields empty, the e-mail tip comes first; the password tip appears only after
		// an e-mail is typed.
		assertNotNull(shown(R.id.tips_text_msg, "邮箱不能为空"));
		type(login, R.id.login_edit_email, "ann@example.com");
		click(login, R.id.login_button_login);
		assertNotNull(shown(R.id.tips_text_msg, "密码不能为空"));

		// a guest is warned before logging in to another account
		user().edit().putString("anonId", "0123456789abcdef0123").putString("mtk", "old").commit();
		// A saved anonId together with user type 0 marks the current session as a guest's, and
		// that is what makes the warning dialog appear before the login request.
		Config.UserType = 0;
		type(login, R.id.login_edit_pwd, "wrong1");
		click(login, R.id.login_button_login);
		// Pressing go on the warning sends the login with the wrong password.
		Dialog warning = dialogWith(R.id.tologin_warning_button_go);
		warning.findViewById(R.id.tologin_warning_button_go).performClick();

		waitFor("refusal", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Config.mUserBrief);
		assertFalse(Client.hasCookieStore());
		// A failed login clears the whole user preferences file, including the anonId and mtk
		// written above, so the guest session is lost too.
		assertTrue(user().getAll().isEmpty());
		assertFalse(login.isFinishing());
		// No screen may be started after the failure, and the login screen stays open.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordOpensTheServersPageInTheBrowser() throws Exception {
		LoginActivity login = login();
		click(login, R.id.login_button_forget_pwd);
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page is served by the same server the app talks to, at /auth/forgot under its base
		// URL.
		assertEquals(server.baseUrl() + "/auth/forgot", browser.getDataString());

		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("找回密码"));
		}
	}

	@Test
	public void weChatsAnswerBecomesALogin() throws Exception {
		LoginActivity login = login();
		click(login, R.id.iv_log_weixin);

		// WeChat answers through the app's callback screen
		Intent refused = new Intent(app(), WXEntryActivity.class).putExtra("errCode", -2);
		// a refusal sends nothing and closes the callback screen too
		assertTrue(open(WXEntryActivity.class, refused).isFinishing());
		// A granted answer carries errCode 0 and a code. The code must travel as exactly one
		// com.velrilia.weixin.code broadcast, and the server records it on the account as weixin:
		// followed by the code.
		Intent answer = new Intent(app(), WXEntryActivity.class).putExtra("errCode", 0).putExtra("code", "wx-code-1");
		Activity entry = open(WXEntryActivity.class, answer);
		assertTrue(entry.isFinishing());
		assertEquals(1, shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.velrilia.weixin.code".equals(i.getAction())).count());

		assertEquals(HomeActivity.class.getName(), home());
		assertEquals("weixin:wx-code-1", server.state().user(Config.mUserBrief.getId()).openAuth);
		assertTrue(Client.hasCookieStore());

		// the next start logs in again with the saved mtk, though no e-mail was saved
		Config.mUserBrief = null;
		// Clearing the in-memory user and the cookies while keeping the preferences reproduces a
		// fresh start of the app.
		Client.clearCookieStore();
		// Marks the guide video as seen, as StartTest does before starts that are meant to reach
		// home.
		app().getSharedPreferences("info", Context.MODE_PRIVATE).edit().putInt("videoVersion", 1).commit();
		open(MainActivity.class, new Intent(app(), MainActivity.class));
		assertEquals(HomeActivity.class.getName(), home());
		// The account reached carries the same weixin openAuth as before.
		assertEquals("weixin:wx-code-1", server.state().user(Config.mUserBrief.getId()).openAuth);
	}

	@Test
	public void qqsAnswerIsShownOrBecomesALogin() throws Exception {
		LoginActivity login = login();
		click(login, R.id.iv_log_qq);
		// Here QQ answers through its error callback, which shows as an AlertDialog titled
		// onError; the answer arrives asynchronously, so the test waits for it.
		waitFor("QQ's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("onError", shadowOf(error).getTitle().toString());

		// Passing a JSON object with an access_token to initOpenidAndToken must log in to an
		// account whose openAuth is qq: followed by the token.
		login.initOpenidAndToken(new JSONObject().put("access_token", "qq-token-1"));
		assertEquals(HomeActivity.class.getName(), home());
		assertEquals("qq:qq-token-1", server.state().user(Config.mUserBrief.getId()).openAuth);
	}
}
