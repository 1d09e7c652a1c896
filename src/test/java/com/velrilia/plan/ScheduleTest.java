/*
 * Exercises the active plan's day list and a scheduled course, from opening it through play,
 * results and share. shows searches a view tree for visible text, and day reads a row's day label.
 * scheduledCourse opens IntentScheduleActivity, clicks day 2 and builds the ScheduleCourseActivity
 * it starts. Before that build it turns the prompt flags off and mounts storage, so play goes
 * straight to the player. The tests then check the server's plays list, PlayActivity's extras and
 * the activity results fed back with receiveResult.
 */
package com.velrilia.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Dialog;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.IntentScheduleActivity;
import com.velrilia.activity.MyPlanInfoActivity;
import com.velrilia.activity.PlayActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.ScheduleCourseActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.data.UserBrief;
import com.velrilia.stubserver.Store;
import com.velrilia.util.JSONUitl;

/** My active plan's schedule (MyPlanInfoActivity, IntentScheduleActivity) and a scheduled course (ScheduleCourseActivity). */
public class ScheduleTest extends AppTest {

	/**
	 * Depth-first over children, returning at the first match. isShown keeps hidden text from
	 * matching, and a substring is enough.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/**
	 * The label reads 今天 for today, a date for later days, or 已完成 once that day's course is done.
	 */
	static String day(LinearLayout days, int n) {
		return PlanInfoTest.text(days.getChildAt(n), R.id.tv_xl_day);
	}

	@Test
	public void myPlanShowsTheDaysOpensACourseAndTicksOffAFinishedOne() throws Exception {
		loggedIn("fay@example.com", "Fay", "secret6");
		String recordId = PlanInfoTest.planChosen("i1");
		MyPlanInfoActivity a = Robolectric.buildActivity(MyPlanInfoActivity.class,
				new Intent(app(), MyPlanInfoActivity.class).putExtra("id", recordId)).setup().get();
		LinearLayout days = a.findViewById(R.id.ll_addview);
		waitFor("schedule", () -> days.getChildCount() == 7);
		assertEquals("今天", day(days, 0));
		assertEquals("晨间燃脂", PlanInfoTest.text(days.getChildAt(0), R.id.tv_xl_name));
		// Later rows are labelled in English MMM dd form. This row is one day ahead, computed as
		// now plus 86400000 ms.
		String tomorrow = new SimpleDateFormat("MMM dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(tomorrow, day(days, 1));
		assertEquals("休息日", PlanInfoTest.text(days.getChildAt(2), R.id.tv_xl_name));

		// Row 2 is a rest day, so its click starts nothing.
		days.getChildAt(2).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		// Day 2's course is c2, sent with stageId 2 and birthType intentrecord so that its play is
		// tied to this record's day.
		days.getChildAt(1).performClick();
		Intent course = nextStarted("course");
		assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
		assertEquals("c2", course.getStringExtra("id"));
		assertEquals("2", course.getStringExtra("stageId"));
		assertEquals("intentrecord", course.getStringExtra("birthType"));

		// what PlayActivity broadcasts at a course's end
		app().sendBroadcast(new Intent("com.velrilia.course.finish").putExtra("id", "c2"));
		// The broadcast names course c2, so every row using c2 is ticked, here rows 1 and 4, while
		// today's c1 row keeps its label.
		waitFor("ticked", () -> "已完成".equals(day(days, 1)));
		assertEquals("已完成", day(days, 4));
		assertEquals("今天", day(days, 0));
	}

	/** Day 2's course (c2) as the plan's schedule opens it. */
	static ScheduleCourseActivity scheduledCourse(String recordId) {
		IntentScheduleActivity schedule = Robolectric.buildActivity(IntentScheduleActivity.class,
				new Intent(app(), IntentScheduleActivity.class).putExtra("id", recordId)).setup().get();
		LinearLayout days = schedule.findViewById(R.id.ll_addview);
		waitFor("schedule", () -> days.getChildCount() == 7);
		days.getChildAt(1).performClick();
		Intent start = nextStarted("scheduled course");
		assertEquals(ScheduleCourseActivity.class.getName(), start.getComponent().getClassName());

		// The prompts are turned off so that play does not stop at the profile dialog covered in
		// PreviewTest.
		Config.promptWeight = Config.promptGender = Config.promptYear = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the playlists are saved only then
		return Robolectric.buildActivity(ScheduleCourseActivity.class, start).setup().get();
	}

	@Test
	public void scheduledCourseShowsItselfPlaysWithBothPlaylistsAndSharesTheEnd() throws Exception {
		loggedIn("gus@example.com", "Gus", "secret7");
		String recordId = PlanInfoTest.planChosen("i1");
		Map<String, Object> comment = new HashMap<String, Object>();
		comment.put("birthType", "course");
		comment.put("birthId", "c2");
		comment.put("content", "坚持就是胜利");
		// A comment on course c2 is posted first so that the course page's comment list has an
		// entry to show.
		new Client().run(Config.URL_DOMAIN_API + "/comment/post", comment, 2, false);

		ScheduleCourseActivity a = scheduledCourse(recordId);
		View root = a.getWindow().getDecorView();
		waitFor("course", () -> shows(root, "核心塑形"));
		assertTrue(shows(root, "王教练"));
		assertTrue(shows(root, "中难度"));
		// the comment panel, as it shows once pulled open
		ListView comments = a.findViewById(R.id.comment_list_comment);
		waitFor("comment", () -> comments.getAdapter().getCount() > 1);
		// Item 0 of the comment adapter is the comment posted above.
		assertEquals("坚持就是胜利", PlanInfoTest.text(comments.getAdapter().getView(0, null, comments), R.id.comment_item_text_content));

		click(a, R.id.course_detail_button_play);
		Intent play = nextStarted("player");
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// Both quality extras, height and low, name playlist files written to storage. Each file
		// must begin with the #EXTM3U header.
		for (String quality : new String[] {"height", "low"}) {
			File playlist = new File(play.getStringExtra(quality));
			assertTrue(new String(Files.readAllBytes(playlist.toPath()), "UTF-8").startsWith("#EXTM3U"));
		}
		// Opening the player posted one play, tied to this record with x 2 for day 2.
		Store.Play p = server.state().plays.get(0);
		assertEquals(recordId, p.birthId);
		assertEquals("2", p.x);

		// left at 2 minutes: the course page offers to continue there, or to replay
		shadowOf(a).receiveResult(play, Activity.RESULT_CANCELED, new Intent().putExtra("rate", 120000L)
				.putExtra("playId", p.id).putExtra("coursePlay", play.getSerializableExtra("coursePlay")));
		assertEquals(View.VISIBLE, a.findViewById(R.id.course_detail_button_replay).getVisibility());

		// Result code 1122 with the play id is the finished case, which opens the share dialog
		// with its congratulation title.
		shadowOf(a).receiveResult(play, 1122, new Intent().putExtra("playId", p.id));
		waitFor("share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("恭喜你完成今日课程", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.share_text_title)).getText().toString());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void aScheduledCoursePlayedToItsEndIsReportedFinished() throws Exception {
		loggedIn("hal@example.com", "Hal", "secret8");
		// planChosen runs inline, so the schedule opens on a record created for this user in this
		// test.
		ScheduleCourseActivity a = scheduledCourse(PlanInfoTest.planChosen("i1"));
		waitFor("course", () -> shows(a.getWindow().getDecorView(), "核心塑形"));
		click(a, R.id.course_detail_button_play);
		PlayActivity player = Robolectric.buildActivity(PlayActivity.class, nextStarted("player")).setup().get();
		playedToTheEnd(player);
		Store.Play p = server.state().plays.get(0);
		// The server's play is marked finished asynchronously after the player reaches its end,
		// hence the wait.
		waitFor("the end reported", () -> p.finished);
	}

	@Test
	public void aGuestIsAskedToRegisterOnceThenPlays() throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("anonId", "guest-1");
		datas.put("pwd", "guestpwd");
		// Registers an anonymous account and logs in with goto false. Config.mUserBrief is then
		// set from the reply's userBrief, leaving a guest session without loggedIn.
		new Client().run(Config.URL_DOMAIN_API + "/register/doanon", datas, 2, false);
		datas.put("goto", "false");
		String reply = new Client().run(Config.URL_DOMAIN_API + "/login/do", datas, 2, true);
		Config.mUserBrief = new UserBrief(JSONUitl.getJSONObject(new org.json.JSONObject(reply).getJSONObject("data"), "userBrief"));
		Config.promptWeight = Config.promptGender = Config.promptYear = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent start = new Intent(app(), ScheduleCourseActivity.class).putExtra("courseId", "c1");
		ScheduleCourseActivity a = Robolectric.buildActivity(ScheduleCourseActivity.class, start).setup().get();
		waitFor("course", () -> shows(a.getWindow().getDecorView(), "晨间燃脂"));
		// A guest's first play shows the register prompt. Its register button starts
		// RegisterActivity instead of the player.
		click(a, R.id.course_detail_button_play);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("注册一下，更好体验", ((TextView) prompt.findViewById(R.id.dialog_rl_text_msg)).getText().toString());
		prompt.findViewById(R.id.dialog_rl_button_register).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted("register").getComponent().getClassName());

		// The second play goes straight to the player, and across both taps the prompt was shown
		// exactly once.
		click(a, R.id.course_detail_button_play);
		assertEquals(PlayActivity.class.getName(), nextStarted("player").getComponent().getClassName());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_rl_text_msg) != null).count());
	}

	@Test
	public void aPlaylistThatCantBeSavedStopsThePlay() throws Exception {
		loggedIn("lea@example.com", "Lea", "secret12");
		Config.promptWeight = Config.promptGender = Config.promptYear = false;
		// MEDIA_REMOVED means the playlists cannot be written, so play stops with a toast and no
		// activity is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ScheduleCourseActivity a = Robolectric.buildActivity(ScheduleCourseActivity.class,
				new Intent(app(), ScheduleCourseActivity.class).putExtra("courseId", "c1")).setup().get();
		waitFor("course", () -> shows(a.getWindow().getDecorView(), "晨间燃脂"));
		click(a, R.id.course_detail_button_play);
		waitFor("refusal", () -> "视频加载失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
