/*
 * Covers the home tab of HomeActivity against the stub server: the dashboard, the plan prompt, and
 * today's course card. Each test logs in, often picks a plan through the app's own RequestManager,
 * then opens the home through home(), which waits for the dashboard reply. From the card it
 * follows the path to PlayActivity, through the Wi-Fi prompt, the weight dialog, playlist files on
 * external storage and play reports, and checks the intents it starts and the server's store. The
 * @Before step shares device state through StaticData.isFirst and the mounted SD card, and
 * individual tests override that state.
 */
package com.velrilia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.MyPlanInfoActivity;
import com.velrilia.activity.PlanSelectActivity;
import com.velrilia.activity.PlayActivity;
import com.velrilia.connect.RequestManager;
import com.velrilia.data.StaticData;
import com.velrilia.stubserver.Store;

/** The home tab: the dashboard of /user/home and today's course card (PlayFragment). */
public class HomeTest extends AppTest {

	/**
	 * The one account that every test here logs in with and then looks up in the server's store.
	 */
	static final String EMAIL = "ann@example.com";

	@Before
	public void device() {
		// an SD card is mounted (the playlists are saved only then); StaticData's 2-hour prompt is due
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// isFirst is a static flag that outlives each activity. Resetting it makes every test
		// start with the Wi-Fi prompt due, and tests that want to skip the prompt clear it
		// themselves.
		StaticData.isFirst = true;
	}

	/** HomeActivity as the login's cmd starts it, once the home's reply has arrived. */
	static ActivityController<HomeActivity> home() {
		// setup() runs create, start and resume. The page counter stays empty until the home reply
		// is rendered, so a non-empty counter marks the dashboard as loaded.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app(), HomeActivity.class)).setup();
		waitFor("home courses", () -> text(c.get(), R.id.tv_page1).length() > 0);
		return c;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Chooses a plan with the app's own request, as PlanInfoActivity does. */
	static void choosePlan(String intentId) {
		// A one-element array lets the anonymous Handler hand the reply back to this method. The
		// wait below treats null as "not yet answered".
		final String[] reply = new String[1];
		new RequestManager(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData().getString("response");
			}
		}).select(intentId);
		// Returns only after the server has stored the plan record. Tests that call home()
		// afterwards therefore see today's course rather than the plan prompt.
		waitFor("plan setup", () -> reply[0] != null);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void withoutAPlanTheHomeOffersOneAndShowsTodaysCourseOnceChosen() throws Exception {
		loggedIn(EMAIL, "Ann", "secret1");
		ActivityController<HomeActivity> c = home();
		HomeActivity a = c.get();
		assertEquals("1/3", text(a, R.id.tv_page1));
		assertEquals("晨间燃脂", text(a, R.id.tv_couser_name1));
		assertEquals("低难度", text(a, R.id.tv_couser_qiangdu));
		assertEquals("10min", text(a, R.id.tv_couser_time));
		// Without a plan, the home shows three general courses as "1/3" and raises the tips dialog
		// that offers a plan.
		assertEquals("您还没有训练计划，快去选择一个吧", ((TextView) dialog().findViewById(R.id.tips_text_msg)).getText().toString());

		dialog().findViewById(R.id.tips_button_sure).performClick();
		assertEquals(PlanSelectActivity.class.getName(), nextStarted("plan choice").getComponent().getClassName());
		choosePlan("i2");
		// Cycling through stop and restart runs the home's resume path again, which reloads the
		// dashboard. A single chosen plan then gives the card one course, shown as "1/1".
		c.pause().stop().restart().start().resume();
		waitFor("today's course", () -> text(a, R.id.tv_page1).equals("1/1"));
		assertEquals("核心塑形", text(a, R.id.tv_couser_name1));
		assertEquals("i2", server.state().records.get(0).intentId);
	}

	@Test
	public void todaysCoursePlaysAfterTheWifiPromptAndOffersTheShareWhenFinished() throws Exception {
		loggedIn(EMAIL, "Ann", "secret1");
		choosePlan("i1");
		HomeActivity a = home().get();
		a.findViewById(R.id.iv_play).performClick();
		// off Wi-Fi (Robolectric's network is mobile)
		assertEquals("您未连接wifi网络，运营商将收取流量费用。", ((TextView) dialog().findViewById(R.id.dialog_rl_text_msg)).getText().toString().trim());
		dialog().findViewById(R.id.dialog_rl_button_login).performClick();
		// Confirming the Wi-Fi prompt clears isFirst. Later plays within the prompt's interval
		// skip it.
		assertFalse(StaticData.isFirst);
		// the home asked for the weight that the calorie count needs
		((TextView) dialog().findViewById(R.id.dialog_target_edit_weight)).setText("55");
		dialog().findViewById(R.id.dialog_target_button_sure).performClick();

		Intent play = nextStarted("play");
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("c1", play.getStringExtra("courseId"));
		assertEquals("start", play.getStringExtra("type"));
		// The playlists are local files whose paths travel as extras. The extra named "height"
		// carries the high-quality list.
		String low = new String(Files.readAllBytes(Paths.get(play.getStringExtra("low"))), "UTF-8");
		String high = new String(Files.readAllBytes(Paths.get(play.getStringExtra("height"))), "UTF-8");
		assertTrue(low, low.startsWith("#EXTM3U") && low.contains(server.baseUrl() + "/media/hls/c1_low_0.ts"));
		assertTrue(high, high.contains("/media/hls/c1_high_0.ts"));
		Store.User ann = server.state().user(EMAIL);
		Store.Play p = server.state().plays.get(0);
		assertEquals("55", ann.targets.get("weight"));
		assertEquals("c1", p.courseId);
		// The play is linked to the user's active plan record, which shows the play was started
		// from the plan's course of the day.
		assertEquals(ann.activeRecordId, p.birthId);
		assertEquals("1", p.x);

		// the workout runs to its end in PlayActivity
		RuntimeEnvironment.setQualifiers("+land");
		PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
		playedToTheEnd(player);
		// the end's report travels on its own thread; the share's calorie is counted from it
		waitFor("the end reported", () -> p.finished);
		// Feeds PlayActivity's result back to the home as if it returned through request code
		// 1122. This reply is what opens the share dialog.
		shadowOf(a).receiveResult(play, 1122, shadowOf(player).getResultIntent());
		waitFor("share", () -> dialog().findViewById(R.id.share_text_calorie) != null);
		assertTrue(((TextView) dialog().findViewById(R.id.share_text_calorie)).getText().toString().contains("80"));
		// Once the course is finished, the card hides its replay control while the share dialog is
		// up.
		assertEquals(View.GONE, a.findViewById(R.id.course_replay).getVisibility());
		dialog().findViewById(R.id.share_button_weixin).performClick();
		// the cover loads off the UI thread, then the WeChat stand-in refuses
		waitFor("the refusal", () -> "未安装微信或者版本太低".equals(ShadowToast.getTextOfLatestToast()));

		// played again from the card: a replay of that play
		a.findViewById(R.id.iv_play).performClick();
		Intent replay = nextStarted("replay");
		assertEquals("replay", replay.getStringExtra("type"));
		assertEquals(p.id, replay.getStringExtra("replayId"));
	}

	@Test
	public void aWorkoutLeftPartWayResumesFromTheCardWhereItWasLeft() throws Exception {
		loggedIn(EMAIL, "Ann", "secret1");
		choosePlan("i1");
		// Storing the weight and clearing isFirst beforehand skips both the weight dialog and the
		// Wi-Fi prompt, so the tap starts the play at once.
		server.state().user(EMAIL).targets.put("weight", "55");
		StaticData.isFirst = false;
		home().get().findViewById(R.id.iv_play).performClick();
		assertEquals("start", nextStarted("play").getStringExtra("type"));
		// PlayActivity reports the place it was left at, 37 s
		Store.Play p = server.state().plays.get(0);
		// A null Handler is enough here because the test polls the store for the reported progress
		// of 37 s rather than reading a reply.
		new RequestManager(null).coursePlaying(p.id, "37", "start", 37);
		waitFor("the report", () -> p.progress == 37);

		home().get().findViewById(R.id.iv_play).performClick();
		Intent resume = nextStarted("resume");
		assertEquals("continue", resume.getStringExtra("type"));
		// The card converts the stored progress from seconds to milliseconds for the player: 37 s
		// becomes 37000.
		assertEquals(37000L, resume.getLongExtra("rate", 0));
	}

	@Test
	public void theWifiPromptCanStopThePlayAndAsksOnlyWhenDue() throws Exception {
		loggedIn(EMAIL, "Ann", "secret1");
		choosePlan("i1");
		HomeActivity a = home().get();
		a.findViewById(R.id.iv_play).performClick();
		Dialog wifi = dialog();
		// The prompt's second button cancels. It closes the dialog and starts nothing, and isFirst
		// stays true, so the next play still asks.
		wifi.findViewById(R.id.dialog_rl_button_register).performClick();
		assertFalse(wifi.isShowing());
		assertTrue(StaticData.isFirst);

		// within two hours of a confirmed prompt it is not asked again
		StaticData.isFirst = false;
		a.findViewById(R.id.iv_play).performClick();
		// With the prompt not due, the next dialog is a different one: the weight dialog. No play
		// is created until the weight is given.
		assertNotEquals(wifi, dialog());
		assertTrue(dialog().findViewById(R.id.dialog_target_edit_weight).isShown());
		assertEquals(0, server.state().plays.size());
	}

	@Test
	public void theCardLeadsToThePlanScheduleAndOnARestDayToACourse() throws Exception {
		loggedIn(EMAIL, "Ann", "secret1");
		choosePlan("i1");
		// Moves the server clock forward two days, 2 × 86400 s, so the plan's third day, a rest
		// day, is the current one.
		server.advanceClock(2 * 86400); // day 3 of the plan is a rest day
		HomeActivity a = home().get();
		assertTrue(a.findViewById(R.id.ll_isrest).isShown());
		assertFalse(a.findViewById(R.id.ll_norest).isShown());

		a.findViewById(R.id.ll_look_date).performClick();
		Intent schedule = nextStarted("schedule");
		assertEquals(MyPlanInfoActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(server.state().user(EMAIL).activeRecordId, schedule.getStringExtra("id"));

		a.findViewById(R.id.ll_course_img).performClick();
		Intent course = nextStarted("course");
		assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
		assertEquals("c1", course.getStringExtra("id"));
		// Checks that each tap starts exactly one activity and that no further intent is queued.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
