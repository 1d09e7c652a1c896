/*
 * Starts MainActivity as the launcher would and checks where each start leads. The app first reads
 * /configs from the domains in Constants.URL_DOMAIN_CONFIGS. That step sets the API domain, may
 * offer an update, and shows a dialog when the network is unreachable, the connection is refused
 * or the server is in maintenance. A saved account is then logged in again, by mtk before password
 * or by anonId for a guest, and the start goes home. A refused saved password empties the session
 * and opens login. With no account, the first start opens the guide and later starts open login.
 */
package com.velrilia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velrilia.R;
import com.velrilia.activity.GuideActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.MainActivity;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.Client;
import com.velrilia.data.StaticData;
import com.velrilia.util.MyPreference;

/** Start-up: /configs, the update prompt, logging in again, and where a start without an account goes. */
public class StartTest extends AccountTest {

	/**
	 * Holds the first config domain as it was before the test. Tests overwrite entry 0 of the
	 * shared array, so it is put back after each test to keep later tests pointed at the test
	 * server.
	 */
	private final String configs = Constants.URL_DOMAIN_CONFIGS[0];

	@After
	public void restoreConfigDomain() {
		Constants.URL_DOMAIN_CONFIGS[0] = configs;
	}

	private static Activity launch() {
		// ACTION_MAIN with the launcher category makes the intent look like a start from the home
		// screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
		return open(MainActivity.class, launch);
	}

	private static void videoSeen() {
		// Stores videoVersion 1, the value a finished guide leaves in the info preferences.
		app().getSharedPreferences("info", Context.MODE_PRIVATE).edit().putInt("videoVersion", 1).commit();
	}

	/** A saved account whose app was closed: its session is gone, its preferences stay. */
	private static void appClosed() {
		Config.mUserBrief = null;
		Config.UserType = -1;
		Client.clearCookieStore();
	}

	@Test
	public void savedAccountLogsInAgainAndLandsHome() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		videoSeen();
		appClosed();
		// Emptying the API domain proves that the start sets it again from /configs.
		Config.URL_DOMAIN_API = "";

		launch();
		assertEquals(HomeActivity.class.getName(), nextStarted("home").getComponent().getClassName());
		assertEquals(server.baseUrl(), Config.URL_DOMAIN_API);
		assertEquals("Ann", Config.mUserBrief.getName());
		assertTrue(Client.hasCookieStore());
		// Start-up must also fill the shared phone list.
		assertFalse(StaticData.PHONES.isEmpty());

		// a saved mtk is tried before the saved password
		appClosed();
		// The mtk the server issued at the first login is saved, while the password is spoiled, so
		// reaching home proves the mtk was used.
		String mtk = server.state().user("ann@example.com").mtks.get(0);
		MyPreference.getInstance(app()).setMtk(mtk);
		user().edit().putString("pwd", "forgotten").commit();
		launch();
		assertEquals(HomeActivity.class.getName(), nextStarted("home by mtk").getComponent().getClassName());
		assertEquals("Ann", Config.mUserBrief.getName());
	}

	@Test
	public void savedGuestLogsInAgainWithItsAnonId() throws Exception {
		Map<String, Object> guest = new HashMap<String, Object>();
		guest.put("anonId", "0123456789abcdef0123");
		guest.put("pwd", "0123456789abcdef");
		// The guest exists on the server, and its anonId and password are saved with no e-mail, as
		// the guide leaves them.
		new Client().run(server.baseUrl() + "/register/doanon", guest, 2, false);
		user().edit().putString("anonId", "0123456789abcdef0123").putString("pwd", "0123456789abcdef").commit();
		videoSeen();

		launch();
		assertEquals(HomeActivity.class.getName(), nextStarted("home").getComponent().getClassName());
		assertTrue(Config.mUserBrief.isAnon());
		assertEquals(server.state().user(Config.mUserBrief.getId()).anonId, "0123456789abcdef0123");
	}

	@Test
	public void wrongSavedPasswordClearsTheSessionAndOpensLogin() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		videoSeen();
		appClosed();
		// Only the password is spoiled; the saved e-mail is still present when the start begins.
		user().edit().putString("pwd", "forgotten").commit();

		launch();
		assertEquals(LoginActivity.class.getName(), nextStarted("login").getComponent().getClassName());
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertNull(Config.mUserBrief);
		assertNull(user().getString("email", null));
		assertFalse(Client.hasCookieStore());
	}

	@Test
	public void withoutAnAccountTheFirstRunOpensTheGuideAndLaterRunsLogin() throws Exception {
		launch();
		assertEquals(GuideActivity.class.getName(), nextStarted("guide").getComponent().getClassName());

		// Once the first run is marked over, a start with no account opens login instead.
		MyPreference.getInstance(app()).setIsFirst(false);
		launch();
		assertEquals(LoginActivity.class.getName(), nextStarted("login").getComponent().getClassName());
	}

	@Test
	public void aNewerVersionIsOfferedAndAForcedOneCannotBePassed() throws Exception {
		// The server advertises version 2, named 1.1, and its prompt shows a cancel button.
		server.setLatestVersion(2, "1.1", 0);
		launch();
		waitFor("update dialog", () -> shown(R.id.dialog_version_text_title, "发现新版本 1.1") != null);
		Dialog d = dialogWith(R.id.dialog_version_button_sure);
		assertTrue(d.findViewById(R.id.dialog_version_button_cancel).isShown());
		// Ticking never and then cancelling stores the offered version code 2 under neverTips, and
		// the start goes on to the guide.
		d.findViewById(R.id.dialog_version_checkbox_never).performClick();
		d.findViewById(R.id.dialog_version_button_cancel).performClick();
		assertEquals(GuideActivity.class.getName(), nextStarted("guide").getComponent().getClassName());
		assertEquals(2, app().getSharedPreferences("version", Context.MODE_PRIVATE).getInt("neverTips", -1));

		// Version 3 is still offered even though neverTips holds 2, and this time its prompt hides
		// cancel.
		server.setLatestVersion(3, "1.2", 2);
		launch();
		waitFor("forced update dialog", () -> shown(R.id.dialog_version_text_title, "发现新版本 1.2") != null);
		d = dialogWith(R.id.dialog_version_button_sure);
		assertFalse(d.findViewById(R.id.dialog_version_button_cancel).isShown());
		d.findViewById(R.id.dialog_version_button_sure).performClick();
		Intent browser = nextStarted("browser");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.baseUrl() + "/media/apk/velrilia-1.2.apk", browser.getDataString());
		// The dialog stays open after the browser is started, and idling the looper starts nothing
		// more, so the start cannot get past a forced update.
		assertTrue(d.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void unreachableConfigDomainsShowTheNetworkDialogsAndRetryRecovers() throws Exception {
		// A host under .invalid cannot be resolved, and the app reports that as no network.
		Constants.URL_DOMAIN_CONFIGS[0] = "http://nohost.invalid";
		launch();
		waitFor("no-network dialog", () -> shown(R.id.warning_text_msg, "未检测到网络，请连接网络后重试") != null);

		// the server refuses connections: the next config domain, then the timeout dialog
		Constants.URL_DOMAIN_CONFIGS[0] = "http://localhost:1";
		launch();
		waitFor("timeout dialog", () -> shown(R.id.warning_text_msg, "连接超时，请稍后重试") != null);
		// The first domain is restored before retrying, so the retry reaches the server and the
		// start goes on to the guide.
		Constants.URL_DOMAIN_CONFIGS[0] = configs;
		dialogWith(R.id.warning_button_retry).findViewById(R.id.warning_button_retry).performClick();
		assertEquals(GuideActivity.class.getName(), nextStarted("guide").getComponent().getClassName());

		// In maintenance the server still answers, and the start stops at the maintenance dialog.
		server.setMaintenance(true);
		launch();
		waitFor("maintenance dialog", () -> shown(R.id.warning_text_msg, "服务器维护中，请稍后重试") != null);
	}
}
