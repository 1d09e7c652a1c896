/*
 * Tests the course detail screen and the play cycle built on it, using a test server that records
 * each play in server.state().plays. open builds CourseActivity for a course id and waits for its
 * title. play presses the play button and checks the PlayActivity intent, including the two
 * playlist files it points to. Progress is reported through RequestManager.coursePlaying and
 * playTarget, and the player's return is fed back with receiveResult; these are what move the
 * screen between start, continue and replay. The text and texts helpers are also used by the other
 * course tests.
 */
package com.velrilia.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.InformationActivity;
import com.velrilia.activity.PlayActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.connect.RequestManager;
import com.velrilia.stubserver.Store;

/** Course detail, playing a course (start, continue, replay) and sharing a finished one. */
public class CourseTest extends AppTest {

	@Before
	public void onWifi() {
		// Every test here starts on an active, connected Wi-Fi network and with the three prompt
		// flags turned off.
		wifi();
		Config.promptWeight = Config.promptGender = Config.promptYear = false;
	}

	/** A phone on Wi-Fi. */
	static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow ConnectivityManager reports a connected Wi-Fi network as the active one to
		// any code that asks.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The course screen as the course grid opens it, once /course/view has answered. */
	static CourseActivity open(String id) {
		CourseActivity a = Robolectric.buildActivity(CourseActivity.class, new Intent(app(), CourseActivity.class).putExtra("id", id))
				.setup().get();
		TextView title = (TextView) a.findViewById(R.id.course_detail_text_course_detail_title);
		// The title is filled from the course reply, so a non-empty title means the reply has been
		// applied.
		waitFor("the course", () -> title.getText().length() > 0);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts a view tree shows. */
	static List<String> texts(View v) {
		// Walks the tree parent first and then children in order, and a TextView with no text adds
		// an empty string.
		List<String> l = new ArrayList<String>();
		if (v instanceof TextView) {
			l.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
				l.addAll(texts(((ViewGroup) v).getChildAt(n)));
			}
		}
		return l;
	}

	Store.Play lastPlay() {
		List<Store.Play> plays = server.state().plays;
		// Returns null when no play exists yet, and otherwise the play added last.
		return plays.isEmpty() ? null : plays.get(plays.size() - 1);
	}

	@Test
	public void detailShowsCourseCoachAndComments() throws Exception {
		loggedIn("bo@example.com", "Bo", "secret1");
		Map<String, Object> comment = new HashMap<String, Object>();
		comment.put("birthType", "course");
		comment.put("birthId", "c2");
		comment.put("content", "练完很舒服");
		// The comment is posted through the API before the screen opens, so the comment list has a
		// row to show.
		new Client().run(Config.URL_DOMAIN_API + "/comment/post", comment, 2, false);

		CourseActivity a = open("c2");
		assertEquals("核心塑形", text(a, R.id.course_detail_text_course_detail_title));
		assertEquals("中难度", text(a, R.id.course_detail_text_course_detail_level));
		assertEquals("15:00", text(a, R.id.course_detail_text_course_detail_duration));
		assertEquals("王教练", text(a, R.id.course_detail_text_coach_name));
		List<String> kit = texts(a.findViewById(R.id.course_detail_layout_instrument));
		assertTrue(kit.toString(), kit.contains("瑜伽垫") && kit.contains("核心") && kit.contains("腹肌"));
		ListView comments = (ListView) a.findViewById(R.id.comment_list_comment);
		// the list may be drawn again while the reply arrives: wait for the posted comment's row
		waitFor("the comments", () -> comments.getAdapter() != null && texts(a.findViewById(R.id.comment_layout_comment)).size() > 0
				&& comments.getAdapter().getCount() > 0
				&& texts(comments.getAdapter().getView(0, null, comments)).contains("练完很舒服"));
		// The cover image arrives separately from the text, so it is awaited on its own.
		waitFor("the cover", () -> ((android.widget.ImageView) a.findViewById(R.id.course_detail_image_cover)).getDrawable() != null);

		click(a, R.id.course_detail_text_coach_name);
		Intent coach = nextStarted("the coach page");
		assertEquals(InformationActivity.class.getName(), coach.getComponent().getClassName());
		// The coach name opens the coach page with type 2 and coach k2.
		assertEquals(2, coach.getIntExtra("type", 0));
		assertEquals("k2", coach.getStringExtra("id"));
	}

	/** Starts the course from its play button and checks the player gets the two decrypted playlists. */
	static Intent play(CourseActivity a, String type) throws Exception {
		click(a, R.id.course_detail_button_play);
		Intent play = nextStarted("the player");
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(type, play.getStringExtra("type"));
		// The player gets file paths in the height and low extras, and the files must already hold
		// plain playlists, not the encrypted bodies the server sends.
		String high = new String(Files.readAllBytes(new File(play.getStringExtra("height")).toPath()), StandardCharsets.UTF_8);
		String low = new String(Files.readAllBytes(new File(play.getStringExtra("low")).toPath()), StandardCharsets.UTF_8);
		assertTrue(high, high.startsWith("#EXTM3U") && high.contains("_high_0.ts"));
		assertTrue(low, low.startsWith("#EXTM3U") && low.contains("_low_0.ts"));
		return play;
	}

	@Test
	public void playStartsContinuesAndReplays() throws Exception {
		loggedIn("bo@example.com", "Bo", "secret1");
		CourseActivity a = open("c1");
		// A course that has never been played shows no replay button.
		assertEquals(View.GONE, a.findViewById(R.id.course_detail_button_replay).getVisibility());
		Intent first = play(a, "start");
		Store.Play p = lastPlay();
		assertEquals("start", p.type);
		assertEquals("c1", p.courseId);

		// the player reports 2 minutes and is left there
		new RequestManager(null).coursePlaying(p.id, "120", "start", 5);
		// The report is applied on the server asynchronously, so the test waits for the stored
		// progress of 120 seconds.
		waitFor("the report", () -> p.progress == 120);
		// The player's return is built by hand: rate is 120 s × 1000 = 120000 ms, together with
		// the play id and the coursePlay object from the first intent.
		Intent left = new Intent().putExtra("rate", 120000L).putExtra("playId", p.id)
				.putExtra("coursePlay", first.getSerializableExtra("coursePlay"));
		shadowOf(a).receiveResult(first, Activity.RESULT_CANCELED, left);
		// Leaving in the middle of the course makes the replay button appear on the same screen.
		assertEquals(View.VISIBLE, a.findViewById(R.id.course_detail_button_replay).getVisibility());

		// later, from a fresh course screen: continue at 2 minutes
		CourseActivity b = open("c1");
		assertEquals(View.VISIBLE, b.findViewById(R.id.course_detail_button_replay).getVisibility());
		Intent again = play(b, "continue");
		// Continuing resumes at the 120000 ms the player was left at.
		assertEquals(120000L, again.getLongExtra("rate", 0));
		assertEquals(1, server.state().plays.size());
		// Continuing reuses the first play record: there is still one play, and its type is now
		// continue.
		assertEquals("continue", p.type);

		// the end of the course is reported: next time it is a replay of that play
		new RequestManager(null).coursePlaying(p.id, "600", "continue", 480);
		// A report of 600 marks the play finished.
		waitFor("the end", () -> p.finished);
		CourseActivity c = open("c1");
		// After a finished play the replay button is hidden, and the play button itself starts a
		// replay.
		assertEquals(View.GONE, c.findViewById(R.id.course_detail_button_replay).getVisibility());
		Intent replay = play(c, "replay");
		assertEquals(p.id, replay.getStringExtra("replayId"));
		// The replay is a new, unfinished play record whose replayId names the finished one.
		assertEquals(2, server.state().plays.size());
		assertEquals("replay", lastPlay().type);
		assertFalse(lastPlay().finished);
	}

	@Test
	public void finishedWorkoutIsSharedAndPlaysAgainAsAReplay() throws Exception {
		loggedIn("bo@example.com", "Bo", "secret1");
		CourseActivity a = open("c1");
		Intent play = play(a, "start");
		Store.Play p = lastPlay();
		// A target of 12 under the key fuwocheng is recorded on the play before it is reported
		// finished at 600.
		new RequestManager(null).playTarget(p.id, new String[][] { { "fuwocheng", "12" } });
		new RequestManager(null).coursePlaying(p.id, "600", "start", 600);
		waitFor("the end", () -> p.finished);

		// the player ends with 1122 and its play id
		shadowOf(a).receiveResult(play, 1122, new Intent().putExtra("playId", p.id));
		// The share dialog is built after the result arrives, so the test waits until the latest
		// dialog has the calorie view.
		waitFor("the share dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.share_text_calorie) != null);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		String calorie = ((TextView) share.findViewById(R.id.share_text_calorie)).getText().toString();
		// The calorie text must show a positive whole number with no leading zero.
		assertTrue(calorie, calorie.matches("热量消耗  [1-9]\\d*千卡"));
		ListView rows = (ListView) share.findViewById(R.id.share_list_targets);
		assertEquals(3, rows.getAdapter().getCount());
		// The three rows are duration, level and the recorded target, and 600 s shows as 10:00.
		assertEquals("[时长, 10:00]", texts(rows.getAdapter().getView(0, null, rows)).toString());
		assertEquals("[强度, 低难度]", texts(rows.getAdapter().getView(1, null, rows)).toString());
		assertTrue(texts(rows.getAdapter().getView(2, null, rows)).toString(), texts(rows.getAdapter().getView(2, null, rows)).contains("俯卧撑"));

		share.findViewById(R.id.share_button_weixin).performClick();
		// Pressing the weixin button closes the dialog before the share is tried.
		assertFalse(share.isShowing());
		// the cover loads off the UI thread; no WeChat is installed here: the stand-in refuses and the app says so
		waitFor("the refusal", () -> "未安装微信或者版本太低".equals(ShadowToast.getTextOfLatestToast()));

		// played again on the same screen: a replay of that play
		Intent replay = play(a, "replay");
		// A second play from the same screen, without reopening it, is already a replay of the
		// finished play.
		assertEquals(p.id, replay.getStringExtra("replayId"));
		assertEquals("replay", lastPlay().type);
	}
}
