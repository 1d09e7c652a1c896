/*
 * Tests LiveIndexActivity and the live schedule against the stub server. The @Before step supplies
 * Wi-Fi and mounted storage, and open() waits until the index shows either a show or the "暂无"
 * placeholder. Tests move the server clock with clockAt() to reach the running, upcoming and ended
 * states. They check the audience grid, the player intent with its two playlist files, the login
 * prompt for guests, the failure without storage, and each schedule row. LiveDialogTest reuses
 * device(), open() and text().
 */
package com.velrilia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.LiveCalendarActivity;
import com.velrilia.activity.LiveIndexActivity;
import com.velrilia.activity.LivePlayActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.UserTimeLineActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.stubserver.Store;

/** The live index (nothing in the app starts it: built with a plain Intent) and the schedule. */
public class LiveIndexTest extends AppTest {

	@Before
	public void setUp() {
		// Every test here starts from a device with Wi-Fi and storage. Single tests then remove
		// what they check the absence of.
		device();
	}

	static void device() {
		// the host's part: a Wi-Fi network and mounted storage (for the m3u8 files)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network connected Wi-Fi, so no mobile-data prompt comes before the
		// player.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static LiveIndexActivity open() {
		LiveIndexActivity a = Robolectric.buildActivity(LiveIndexActivity.class,
				new Intent(app(), LiveIndexActivity.class)).setup().get();
		// Either the content label has text or the name label shows the "暂无" placeholder. Both
		// mean the index reply has been rendered.
		waitFor("the live index", () -> ((TextView) a.findViewById(R.id.tv_live_content)).length() > 0
				|| ((TextView) a.findViewById(R.id.tv_live_name)).getText().toString().startsWith("暂无"));
		return a;
	}

	static String text(Activity a, int id) {
		// Searching from the decor view also finds views outside the activity's content layout.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Moves the server's clock so that now is the given seconds after the store's epoch. */
	void clockAt(long sinceEpoch) {
		Store st = server.state();
		// Advances by the gap between the target and the current time. For example, with epoch
		// 1000 and now 1500, clockAt(1300) advances 800 so that now becomes 2300, which is epoch +
		// 1300.
		server.advanceClock(st.epoch + sinceEpoch - st.now());
	}

	@Test
	public void playingShowsTheAudienceAndPlaysThroughBothPlaylists() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		// This visit puts the first account in the audience of the running show.
		new Client().run(Config.URL_DOMAIN_API + "/live/index", new HashMap<String, Object>(), 2, false);
		loggedIn("bob@example.com", "Bob", "secret2");

		LiveIndexActivity a = open();
		assertEquals("正在进行：直播有氧操", text(a, R.id.tv_live_name));
		assertEquals("沸腾主播：DJ Leo", text(a, R.id.tv_live_zhubo));
		assertEquals("直播进行中，一起流汗", text(a, R.id.tv_live_content));
		GridView grid = a.findViewById(R.id.gv_live);
		waitFor("the audience", () -> grid.getAdapter().getCount() == 3);
		View annCell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Ann", text(annCell, R.id.tv_user_name));
		// The third cell is not a user. It shows a count, and tapping it at 715 starts nothing.
		assertEquals("2", text(grid.getAdapter().getView(2, null, grid), R.id.tv_user_count));

		grid.performItemClick(annCell, 0, 0);
		Intent page = nextStarted("Ann's page");
		assertEquals(UserTimeLineActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.state().user("ann@example.com").id, page.getStringExtra("id"));
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertEquals(null, shadowOf(app()).getNextStartedActivity());

		click(a, R.id.iv_play);
		Intent play = nextStarted("the live player");
		assertEquals(LivePlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("live_l2", play.getStringExtra("roomId"));
		assertEquals("直播有氧操", play.getStringExtra("title"));
		assertTrue(play.getStringExtra("audio").endsWith("/media/live/l2.flv"));
		// The rate extra has a lower bound of 600000, not an exact value, because it depends on
		// the clock when the play begins.
		assertTrue(play.getIntExtra("rate", 0) >= 600000);
		for (String file : new String[] { play.getStringExtra("height"), play.getStringExtra("low") }) {
			String m3u8 = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
			assertTrue(m3u8, m3u8.startsWith("#EXTM3U"));
		}
		// Both playlist files are written to storage and start with #EXTM3U, and the two qualities
		// have different paths.
		assertFalse(play.getStringExtra("height").equals(play.getStringExtra("low")));
	}

	@Test
	public void guestsAreAskedToLogInBeforePlaying() {
		LiveIndexActivity a = open();
		GridView grid = a.findViewById(R.id.gv_live);
		// A guest sees no audience.
		assertEquals(0, grid.getAdapter().getCount());

		click(a, R.id.iv_play);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("10s注册，继续下一步。", text(prompt.getWindow().getDecorView(), R.id.dialog_rl_text_msg));
		prompt.findViewById(R.id.dialog_rl_button_login).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted("login").getComponent().getClassName());
		// After a guest is sent to login, Config.needTurn is set.
		assertTrue(Config.needTurn);
	}

	@Test
	public void withoutStorageForThePlaylistsNothingPlays() throws Exception {
		loggedIn("bob@example.com", "Bob", "secret2");
		// With storage removed, no playlist can be written, so the play fails with a toast and no
		// player intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LiveIndexActivity a = open();
		click(a, R.id.iv_play);
		waitFor("the failure", () -> "视频加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void waitingCountsDownToTheShowAndAfterTheLastItHasEnded() {
		// At 1300 s after the epoch no show runs and one is still to come. The play button and the
		// host label are then hidden.
		clockAt(1300); // between the second show's end and the third's start
		LiveIndexActivity a = open();
		// The name's prefix may be either "即将" or "下期", so the test accepts both.
		assertTrue(text(a, R.id.tv_live_name), text(a, R.id.tv_live_name).matches("(即将|下期)播出：核心塑形"));
		assertEquals("核心塑形专场", text(a, R.id.tv_live_content));
		assertEquals(View.GONE, a.findViewById(R.id.iv_play).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_live_zhubo).getVisibility());

		// the countdown reloads the index when the show begins
		clockAt(3600 - 4);
		LiveIndexActivity soon = open();
		assertTrue(text(soon, R.id.tv_live_name).endsWith("播出：核心塑形"));
		waitFor("the show to begin", () -> text(soon, R.id.tv_live_name).equals("正在进行：核心塑形"));
		assertEquals(View.VISIBLE, soon.findViewById(R.id.iv_play).getVisibility());

		// At 3600 + 900 s all shows have ended and the index shows the placeholder.
		clockAt(3600 + 900);
		LiveIndexActivity later = open();
		assertEquals("暂无课程，敬请期待", text(later, R.id.tv_live_name));
		assertEquals(View.GONE, later.findViewById(R.id.iv_play).getVisibility());
	}

	@Test
	public void theScheduleListsEachDaysShows() {
		LiveIndexActivity a = open();
		click(a, R.id.btn_live_room);
		Intent intent = nextStarted("the schedule");
		LiveCalendarActivity c = Robolectric.buildActivity(LiveCalendarActivity.class, intent).setup().get();
		LinearLayout days = c.findViewById(R.id.ll_calendar_addview);
		waitFor("the schedule", () -> days.getChildCount() > 0);
		// Show names are joined in display order, each followed by one space, so the final
		// comparison also checks the order across days.
		StringBuilder shown = new StringBuilder();
		int shows = 0;
		for (int d = 0; d < days.getChildCount(); d++) {
			View day = days.getChildAt(d);
			assertTrue(text(day, R.id.tv_calendar_time).matches("\\d{4}-\\d\\d-\\d\\d"));
			assertTrue(text(day, R.id.tv_calendar_day).startsWith("星期"));
			ListView list = day.findViewById(R.id.lv_calendar_item);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				shown.append(text(row, R.id.tv_calendar_name)).append(' ');
				assertTrue(text(row, R.id.tv_calendar_time).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
				shows++;
			}
		}
		// The schedule holds three shows in all, spread over however many day blocks the activity
		// adds.
		assertEquals(3, shows);
		assertEquals("晨间燃脂 直播有氧操 核心塑形 ", shown.toString());
	}
}
