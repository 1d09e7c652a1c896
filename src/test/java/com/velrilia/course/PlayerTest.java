/*
 * Exercises the landscape video player as a course screen opens it, using Robolectric's paused
 * main looper to advance the player's timers by simulated seconds. Setup turns on Wi-Fi, logs in,
 * starts course c1 and keeps the intent it sent plus the play the server recorded. Each test then
 * builds PlayActivity from that intent through player(), which dismisses the start notice first.
 * The tests cover the one-minute time line, the quality switch, the rep counter, the pause, exit
 * and end reports, stall reporting, a seek past the completion mark and a stream that fails to
 * load. Reflection reads private fields of the video view and activity where nothing public
 * exposes the state.
 */
package com.velrilia.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.pili.pldroid.player.widget.VideoView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.PlayActivity;
import com.velrilia.activity.conctoller.Play_Timeline;
import com.velrilia.stubserver.Store;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** The workout player: PlayActivity with its time line and keyboard, as CourseActivity opens it. */
@Config(qualifiers = "land")
public class PlayerTest extends AppTest {

	/**
	 * The course screen that started the player; the exit test hands it the player's result.
	 */
	private CourseActivity course;
	/**
	 * The start intent. Its "low" and "height" extras carry the two stream paths.
	 */
	private Intent opened;
	/**
	 * The server's record of this play, polled for progress, counts and the finished flag.
	 */
	private Store.Play play;
	/**
	 * Kept so a test can later run the player through pause, stop and destroy.
	 */
	private ActivityController<PlayActivity> screen;

	@Before
	public void startCourse() throws Exception {
		CourseTest.wifi();
		// Fully qualified because Robolectric's Config annotation is imported under the same
		// simple name.
		com.velrilia.config.Config.promptWeight = com.velrilia.config.Config.promptGender = com.velrilia.config.Config.promptYear = false;
		loggedIn("cy@example.com", "Cy", "secret1");
		course = CourseTest.open("c1");
		opened = CourseTest.play(course, "start");
		// The first recorded play is the one this course start reported.
		play = server.state().plays.get(0);
	}

	/** The player, past the 10-second notice that a new start shows. */
	private PlayActivity player() {
		// setup runs the lifecycle through resume, so the notice is already visible.
		screen = Robolectric.buildActivity(PlayActivity.class, opened).setup();
		PlayActivity p = screen.get();
		assertEquals(View.VISIBLE, p.findViewById(R.id.play_layout_notice).getVisibility());
		// The cancel button is not shown at once, so the test waits for it before tapping.
		waitFor("the notice's button", () -> p.findViewById(R.id.play_button_notice_cancel).isShown());
		click(p, R.id.play_button_notice_cancel);
		assertEquals(View.GONE, p.findViewById(R.id.play_layout_notice).getVisibility());
		assertTrue(video(p).isPlaying());
		return p;
	}

	private static VideoView video(Activity p) {
		return (VideoView) p.findViewById(R.id.video_view);
	}

	/** Plays on for this long, and lets the player's timers catch up. */
	private static void playFor(PlayActivity p, int seconds, String time) {
		// Firing every timer due in that span, then polling until the time text starts with the
		// expected value; for example, six seconds gives "00:06/01:00".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		waitFor("the time line at " + time, () -> CourseTest.text(p, R.id.play_text_time).startsWith(time));
	}

	@Test
	public void timelineQualityCountsPauseAndExit() throws Exception {
		PlayActivity p = player();
		playFor(p, 6, "00:06/01:00");
		assertEquals("跟着节奏，注意呼吸", CourseTest.text(p, R.id.play_text_notice));
		assertTrue(p.findViewById(R.id.play_text_notice).isShown());
		assertEquals("热身 ", CourseTest.text(p, R.id.play_text_action_title));
		assertEquals("/ 开合跳", CourseTest.text(p, R.id.play_text_action_subtitle));

		// on Wi-Fi it starts smooth; switching to HD keeps the place
		assertEquals("流畅", CourseTest.text(p, R.id.play_select));
		// mPath is the video view's private source path. On Wi-Fi the low stream is chosen first.
		assertEquals(opened.getStringExtra("low"), ReflectionHelpers.getField(video(p), "mPath"));
		click(p, R.id.play_select);
		click(p, R.id.btn_gaoqing);
		// Runs the work the quality change posted on the main looper before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("高清", CourseTest.text(p, R.id.play_select));
		assertEquals(opened.getStringExtra("height"), ReflectionHelpers.getField(video(p), "mPath"));
		assertTrue(video(p).isPlaying());
		// Milliseconds divided by 1000, so any position from 6000 to 6999 reads as 6, showing the
		// switch kept the place.
		assertEquals(6, video(p).getCurrentPosition() / 1000);

		// the push-up counter: the keyboard opens by itself, the count goes to the server
		playFor(p, 25, "00:31");
		assertEquals("俯卧撑", CourseTest.text(p, R.id.keyboard_text_name));
		// Two digit taps build "12". Sure sends it, and the server stores it on the play under the
		// "fuwocheng" key.
		click(p, R.id.keyboard_button_one);
		click(p, R.id.keyboard_button_two);
		assertEquals("12", CourseTest.text(p, R.id.keyboard_text_value));
		click(p, R.id.keyboard_button_sure);
		waitFor("the count", () -> "12".equals(play.targets.get("fuwocheng")));

		// pause: the place is reported
		click(p, R.id.play_button_play);
		assertFalse(video(p).isPlaying());
		// The pause reports 31 s. Five more simulated seconds leave the position at 31, so
		// playback really stopped.
		waitFor("the pause report", () -> play.progress == 31);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(31, video(p).getCurrentPosition() / 1000);
		click(p, R.id.play_button_play);
		assertTrue(video(p).isPlaying());
		// 31 s plus 9 s after resuming gives 40 s.
		playFor(p, 9, "00:40");

		// exit: the course screen gets the place back, the server keeps it and the course is not done
		click(p, R.id.play_button_back);
		assertTrue(p.isFinishing());
		// Runs the lifecycle to destroy so the exit work happens before the result is read.
		screen.pause().stop().destroy();
		Intent result = shadowOf(p).getResultIntent();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		// "rate" is in milliseconds; any value from 40000 to 40999 divides down to 40.
		assertEquals(40, result.getLongExtra("rate", 0) / 1000);
		// Hands the result to the course screen directly, since no real activity stack exists. The
		// screen must then show the replay button.
		shadowOf(course).receiveResult(opened, shadowOf(p).getResultCode(), result);
		assertEquals(View.VISIBLE, course.findViewById(R.id.course_detail_button_replay).getVisibility());
		waitFor("the exit report", () -> play.progress == 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, play.progress);
		// Leaving at 40 of 60 seconds must not mark the play finished.
		assertFalse(play.finished);
	}

	@Test
	public void endIsReportedAndBroadcast() throws Exception {
		PlayActivity p = player();
		// 61 simulated seconds run past the end of the 60-second video.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor("the end", () -> p.isFinishing());
		// A full play must end with result code 1122 and the play's id in the result.
		assertEquals(1122, shadowOf(p).getResultCode());
		assertEquals(play.id, shadowOf(p).getResultIntent().getStringExtra("playId"));
		waitFor("the end report", () -> play.finished);
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent finish = null;
		// Keeps the last broadcast with the course finish action; its id extra must name c1.
		for (Intent i : sent) {
			if ("com.velrilia.course.finish".equals(i.getAction())) {
				finish = i;
			}
		}
		assertEquals("c1", finish.getStringExtra("id"));
	}

	@Test
	public void stuckPlayerIsReported() throws Exception {
		PlayActivity p = player();
		// Takes the buffering listener from the video view's private field and calls it directly
		// to simulate a stall.
		IMediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video(p), "mOnInfoListener");
		// Buffering start must show the spinner, and a stuck report must then reach the server.
		info.onInfo(null, IMediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(View.VISIBLE, p.findViewById(R.id.play_progress_prepare).getVisibility());
		waitFor("the stuck report", () -> !server.state().actions.isEmpty());
		info.onInfo(null, IMediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		JsonObject report = server.state().actions.get(0);
		assertEquals("CLIENT_PLAYER_STUCK", report.get("actionType").getAsString());
		// The report's form fields arrive under bracketed names such as data[courseId].
		assertEquals("c1", report.get("data[courseId]").getAsString());
		assertEquals("wifi", report.get("data[cellular]").getAsString());
		assertEquals(server.state().user("cy@example.com").id, report.get("userId").getAsString());

		// the progress replies still reach the calorie panel
		playFor(p, 5, "00:05");
		// With the server's counted value set to 120, the reply after the next pause toggle must
		// show 16 in the energy panel.
		play.counted = 120;
		click(p, R.id.play_button_play);
		waitFor("the calorie", () -> "16".equals(CourseTest.text(p, R.id.play_text_energy_value)));
		assertEquals(View.VISIBLE, p.findViewById(R.id.play_layout_energy).getVisibility());
	}

	@Test
	public void aSeekPastTheEightyPercentMarkConcludesTheCourse() throws Exception {
		PlayActivity p = player();
		playFor(p, 5, "00:05");
		// The time line is read from a private field so its conclusion flag can be checked
		// directly.
		Play_Timeline timeline = ReflectionHelpers.getField(p, "timeline");
		assertFalse(timeline.isConcluded());
		// dragged from 5 s to 50 s of 60: the 48 s mark is never played
		SeekBar bar = p.findViewById(R.id.play_progress_video);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// 50000 ms is the 50 s mark, and fromUser true marks the change as a drag. Stopping the
		// touch commits the seek.
		drag.onProgressChanged(bar, 50000, true);
		drag.onStopTrackingTouch(bar);
		// Two more seconds of play take it to 52 s.
		playFor(p, 2, "00:52");
		// Two seconds of play after the jump are enough for the course to count as concluded.
		assertTrue(timeline.isConcluded());
	}

	@Test
	public void aStreamThatFailsToLoadDropsTheSpinnerAndSaysSo() throws Exception {
		// The low stream extra is blanked before the player is built, so it starts with no usable
		// stream. It must then hide the spinner and show the failure toast.
		opened.putExtra("low", "");
		PlayActivity p = Robolectric.buildActivity(PlayActivity.class, opened).setup().get();
		waitFor("the failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, p.findViewById(R.id.play_progress_prepare).getVisibility());
	}
}
