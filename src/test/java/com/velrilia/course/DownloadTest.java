/*
 * Drives course video downloads end to end against the test server: starting a download from the
 * course screen, playing the finished file, managing it in the download list, and resuming a
 * paused partial download. The static downloader registry in StaticData is cleared before and
 * after each test, so every test starts and ends with it empty. Results are checked two ways, as
 * files under the directory held in fit and as records read through Dao. The usual order is to act
 * in the UI, wait until Dao reports the course finished, then compare the file with the bytes the
 * server serves.
 */
package com.velrilia.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.DownloadActivity;
import com.velrilia.activity.PlayActivity;
import com.velrilia.config.Config;
import com.velrilia.data.Dao;
import com.velrilia.data.StaticData;
import com.velrilia.entity.DownloadInfo;

/** Downloading a course video from its course screen, and the download manager. */
public class DownloadTest extends AppTest {

	/**
	 * Directory where downloaded videos are written; both tests compare files here with the
	 * server's bytes.
	 */
	private final File fit = new File(StaticData.SD_PATH);

	@Before
	public void onWifi() {
		// Puts the device on Wi-Fi the way the course tests do.
		CourseTest.wifi();
		// Switches off the weight, gender and year prompts so the tests can go straight to the
		// course screen's buttons.
		Config.promptWeight = Config.promptGender = Config.promptYear = false;
		// The registry is static, so it outlives a single test and must be emptied here.
		StaticData.downloaders.clear();
	}

	@After
	public void noDownloads() {
		// Empties it again so downloaders started by these tests do not stay in the static
		// registry for later test classes.
		StaticData.downloaders.clear();
	}

	/**
	 * Fetches the low-quality file the server serves for a course id; for example, "c1" reads
	 * /media/video/c1_low.mp4. Try-with-resources closes the stream.
	 */
	private byte[] served(String id) throws Exception {
		try (InputStream in = new URL(server.baseUrl() + "/media/video/" + id + "_low.mp4").openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Looked up again on each call, because waitFor lambdas poll it while the adapter fills.
	 */
	private ListView list(DownloadActivity d) {
		ListView l = (ListView) d.findViewById(R.id.lv_download);
		return l;
	}

	/** The status a download row shows once the manager's timer has looked. */
	private static String status(DownloadActivity d, int row) {
		// Joins all the texts in one row into a single string, so a check can look for either the
		// status or the course title.
		ListView l = (ListView) d.findViewById(R.id.lv_download);
		return CourseTest.texts(l.getChildAt(row)).toString();
	}

	@Test
	public void downloadPlayFromPhoneAndManage() throws Exception {
		loggedIn("di@example.com", "Di", "secret1");
		Dao dao = new Dao(app());
		CourseActivity a = CourseTest.open("c1");
		click(a, R.id.btn_start);
		// Polls until Dao no longer reports c1 as lacking a finish record.
		waitFor("the download", () -> !dao.lacksFinish("c1"));
		// A finished download is named with a "_1" suffix. The bare c1.mp4 name, which the resume
		// test uses for a partial file, must not remain.
		assertArrayEquals(served("c1"), Files.readAllBytes(new File(fit, "c1_1.mp4").toPath()));
		assertFalse(new File(fit, "c1.mp4").exists());
		// The finish mark on the course screen appears only after the download completes, so the
		// test waits for it.
		waitFor("the downloaded mark", () -> a.findViewById(R.id.btn_finish).getVisibility() == View.VISIBLE);

		// a downloaded course plays from the phone, not from another course's copy left there
		Files.write(new File(fit, "fit.mp4").toPath(), new byte[] { 7 });
		// Playing must overwrite the one-byte file with c1's video and pass that one path as both
		// the "height" and "low" extras.
		click(a, R.id.course_detail_button_play);
		Intent play = nextStarted("the player");
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(fit, "fit.mp4").getPath(), play.getStringExtra("height"));
		assertEquals(new File(fit, "fit.mp4").getPath(), play.getStringExtra("low"));
		assertArrayEquals(served("c1"), Files.readAllBytes(new File(fit, "fit.mp4").toPath()));
		// The server still records a play for c1 when the course plays from the phone.
		assertEquals("c1", server.state().plays.get(0).courseId);

		// the download manager
		click(a, R.id.btn_course_share);
		// The share button on the course screen opens the download manager.
		Intent manage = nextStarted("the download manager");
		assertEquals(DownloadActivity.class.getName(), manage.getComponent().getClassName());
		// Built from the captured intent, so the manager sees exactly what the course screen sent.
		DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, manage).setup().get();
		// Waits for a single row showing the downloaded status. The same row text must also carry
		// the course title.
		waitFor("the row", () -> list(d).getChildCount() == 1 && status(d, 0).contains("已下载"));
		assertTrue(status(d, 0), status(d, 0).contains("晨间燃脂"));
		// Tapping a finished row's content area opens its course by id.
		list(d).getChildAt(0).findViewById(R.id.ll_content).performClick();
		Intent open = nextStarted("the course");
		assertEquals(CourseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("c1", open.getStringExtra("id"));

		// delete: file, records and the row go; the course screens hear of it
		list(d).getChildAt(0).findViewById(R.id.button1).performClick();
		// Deleting one row clears everything for the course: the finished file, the finish flag,
		// the id list, the progress records and the adapter's only item.
		assertFalse(new File(fit, "c1_1.mp4").exists());
		assertTrue(dao.lacksFinish("c1"));
		assertTrue(dao.getIds().isEmpty());
		assertTrue(dao.getInfos("c1").isEmpty());
		assertEquals(0, list(d).getAdapter().getCount());
		// Only the most recent broadcast is checked. It must be the update action with type
		// "delete".
		Intent sent = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals("com.velrilia.download.updata", sent.getAction());
		assertEquals("delete", sent.getStringExtra("type"));
	}

	@Test
	public void pausedDownloadResumesWhereItStopped() throws Exception {
		// Sets up the state a paused download leaves behind instead of pausing a live transfer.
		byte[] all = served("c2");
		// 10000 bytes came before the pause (marked here so a fresh download would show)
		byte[] part = new byte[10000];
		Arrays.fill(part, (byte) 7);
		// Creates the download directory, since no download has run yet in this test.
		fit.mkdirs();
		// The partial file uses the bare course name.
		Files.write(new File(fit, "c2.mp4").toPath(), part);
		Dao dao = new Dao(app());
		dao.saveID("c2");
		// The record mirrors a pause after 10000 bytes. Its range ends at the last byte index,
		// all.length - 1, it keeps the stream URL, and its status is "paus".
		dao.saveInfos(Collections.singletonList(new DownloadInfo(0, 0, all.length - 1, part.length,
				server.baseUrl() + "/media/video/c2_low.mp4", "c2", "paus", "核心塑形", "/img/course/c2_s.jpg", "2")));

		// Opens the manager directly, without a course screen.
		DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class,
				new Intent(app(), DownloadActivity.class)).setup().get();
		waitFor("the row", () -> list(d).getChildCount() == 1 && status(d, 0).contains("暂停中"));
		// Tapping a paused row restarts it, and the record's status is already "start" when the
		// tap returns.
		list(d).getChildAt(0).findViewById(R.id.ll_content).performClick();
		assertEquals("start", dao.getInfos("c2").get(0).getStatus());
		waitFor("the rest", () -> !dao.lacksFinish("c2"));
		byte[] got = Files.readAllBytes(new File(fit, "c2_1.mp4").toPath());
		// The first 10000 bytes must still be the marker bytes, so the file was appended to and
		// not fetched afresh. The rest must equal the server's bytes from offset 10000 on.
		assertArrayEquals(part, Arrays.copyOf(got, part.length));
		assertArrayEquals(Arrays.copyOfRange(all, part.length, all.length), Arrays.copyOfRange(got, part.length, got.length));
		DownloadInfo info = dao.getInfos("c2").get(0);
		// The completed size ends at the full length, and the status is "finish".
		assertEquals(all.length, info.getCompeleteSize());
		assertEquals("finish", info.getStatus());
		waitFor("the finished row", () -> status(d, 0).contains("已下载"));
	}
}
