/*
 * Checks two steps that come before a course video plays. The first test covers the landscape
 * preview player's countdown and self-close. The second covers the profile dialog that
 * ScheduleCourseActivity shows before PlayActivity when the Config prompt flags are set. The first
 * test registers the clip's length with ShadowMediaPlayer and then advances the main looper's
 * clock. The second fills the dialog, checks its input rules and then reads what the server
 * stored. The prompt flags are static and shared, so the tests that open ScheduleCourseActivity
 * set them before building it.
 */
package com.velrilia.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.PlayActivity;
import com.velrilia.activity.ScheduleCourseActivity;
import com.velrilia.activity.SimplePlayActivity;
import com.velrilia.config.Config;
import com.velrilia.stubserver.Store;

import static org.robolectric.Shadows.shadowOf;

/** The preview video (SimplePlayActivity) and the calorie-profile prompt before play (TargetDialog). */
public class PreviewTest extends AppTest {

	@Test
	public void previewPlaysInLandscapeCountingDownAndClosesAtItsEnd() {
		String url = server.baseUrl() + "/media/preview/i1.mp4";
		// the device's player knows this 20 s video
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 0));
		// The qualifier is set before the activity is built so that its layout resolves as
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		SimplePlayActivity a = Robolectric.buildActivity(SimplePlayActivity.class,
				new Intent(app(), SimplePlayActivity.class).putExtra("videoUrl", url)).setup().get();
		TextView time = a.findViewById(R.id.simple_play_text_time);
		// The label ends in 秒 once counting has started, and the number in front of it is what
		// parseInt reads.
		waitFor("count down", () -> time.getText().toString().endsWith("秒"));
		int left = Integer.parseInt(time.getText().toString().replace("秒", ""));
		// The count is at most 20 because the registered duration is 20000 ms.
		assertTrue(left > 0 && left <= 20);
		// Advancing the main looper 21 s, one second past the clip's length, runs the completion
		// that finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(a.isFinishing());
	}

	@Test
	public void calorieProfileIsAskedOnceBeforePlayAndStored() throws Exception {
		loggedIn("kim@example.com", "Kim", "secret11");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With every prompt flag on, play goes through the dialog. Storage is mounted because
		// ScheduleTest notes the playlists are saved only then.
		Config.promptWeight = Config.promptGender = Config.promptYear = true;
		ScheduleCourseActivity a = Robolectric.buildActivity(ScheduleCourseActivity.class,
				new Intent(app(), ScheduleCourseActivity.class).putExtra("courseId", "c1")).setup().get();
		waitFor("course", () -> "晨间燃脂".equals(((TextView) a.findViewById(R.id.course_detail_text_course_detail_title)).getText().toString()));
		click(a, R.id.course_detail_button_play);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_target_button_female).performClick();
		// Picking female fills the age button with a default year. This is the current year minus
		// 29, so a current year Y gives Y-29.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 29);
		assertEquals(year, ((TextView) dialog.findViewById(R.id.dialog_target_button_age)).getText().toString());
		EditText weight = dialog.findViewById(R.id.dialog_target_edit_weight);
		// With the weight still empty, confirming only shows a toast and leaves the dialog open.
		dialog.findViewById(R.id.dialog_target_button_sure).performClick();
		assertEquals("请输入体重", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// The field refuses 0 and clears itself, so a zero weight never reaches the server.
		weight.setText("0");
		assertEquals("", weight.getText().toString());
		weight.setText("55");
		// A valid weight closes the dialog and starts the player. The profile save is
		// asynchronous, hence the wait on the stored weight below.
		dialog.findViewById(R.id.dialog_target_button_sure).performClick();

		assertEquals(PlayActivity.class.getName(), nextStarted("player").getComponent().getClassName());
		Store.User kim = server.state().user("kim@example.com");
		waitFor("profile stored", () -> "55".equals(kim.targets.get("weight")));
		assertEquals("female", kim.gender);
		assertEquals(year, kim.year);
		// Once the profile is stored, all three flags are cleared, so the next play skips the
		// dialog.
		assertTrue(!Config.promptWeight && !Config.promptGender && !Config.promptYear);
	}
}
