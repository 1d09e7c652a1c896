package com.velrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrilia.activity.PlayActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.data.StaticData;
import com.velrilia.data.UserBrief;
import com.velrilia.stubserver.StubServer;
import com.velrilia.util.JSONUitl;

/**
 * Base of the job tests: a fresh stub server state and app state for each test, and the waits that
 * let RequestManager's replies reach the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	/** One empty SD card per test, always at one path: the app keeps that path in static finals (StaticData.SD_PATH...). */
	private static final File SD_CARD = new File(System.getProperty("java.io.tmpdir"), "velrilia-sd-" + ProcessHandle.current().pid());

	@Before
	public void freshState() throws IOException {
		if (SD_CARD.exists()) {
			try (Stream<Path> all = Files.walk(SD_CARD.toPath())) {
				all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(SD_CARD.toPath()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start();
		server.reset();
		Config.mUserBrief = null;
		Config.UserType = -1;
		Config.needTurn = false;
		Client.clearCookieStore();
		StaticData.PHONES.clear();
		// what MainActivity takes from the /configs reply
		Config.URL_DOMAIN_API = Config.URL_DOMAIN_ASSET = Config.URL_DOMAIN_PHOTO = Config.URL_DOMAIN_MEDIA = server.baseUrl();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (requests answer on their own threads). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the app started, waiting for it. */
	protected static Intent nextStarted(String what) {
		final Intent[] found = new Intent[1];
		waitFor(what, () -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return found[0];
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("view not shown", v.isShown());
		v.performClick();
	}

	/**
	 * Registers a user and logs in with the app's own Client, keeping its session and the saved
	 * e-mail and password as LoginActivity does.
	 */
	protected static void loggedIn(String email, String name, String pwd) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("email", email);
		datas.put("pwd", pwd);
		datas.put("name", name);
		datas.put("year", "1990");
		datas.put("gender", "1");
		new Client().run(Config.URL_DOMAIN_API + "/register/do", datas, 2, false);
		datas.remove("name");
		datas.put("goto", "false");
		String reply = new Client().run(Config.URL_DOMAIN_API + "/login/do", datas, 2, true);
		JSONObject data = new JSONObject(reply).getJSONObject("data");
		Config.mUserBrief = new UserBrief(JSONUitl.getJSONObject(data, "userBrief"));
		Config.UserType = 1;
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("email", email)
				.putString("pwd", pwd).putBoolean("isLog", true).commit();
	}

	/** A whole course played, through the app's own Client. */
	protected static void played(String courseId, int seconds) throws Exception {
		played(new HashMap<String, Object>(), courseId, seconds);
	}

	/** A whole course played from where the given fields say (a plan's stage: birthType, birthId, x). */
	protected static void played(Map<String, Object> from, String courseId, int seconds) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>(from);
		datas.put("id", courseId);
		String reply = new Client().run(Config.URL_DOMAIN_API + "/course/play", datas, 2, false);
		datas.clear();
		datas.put("playId", new JSONObject(reply).getJSONObject("data").getString("playId"));
		datas.put("played", String.valueOf(seconds));
		new Client().run(Config.URL_DOMAIN_API + "/course/playing", datas, 2, false);
	}

	/** Plays on in PlayActivity, past its notice, to the video's end, which closes it with 1122. */
	protected static void playedToTheEnd(PlayActivity player) {
		player.findViewById(R.id.play_button_notice_cancel).performClick();
		for (int k = 0; k < 70 && !player.isFinishing(); k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(1122, shadowOf(player).getResultCode());
	}
}
