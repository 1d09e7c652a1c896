/*
 * Tests the settings tab of HomeActivity, reached through settings(), which waits for the profile
 * reply to fill the title label. It checks the profile and the play statistics that the stub
 * server computes from recorded plays. It also checks the film row, which is shown only for expert
 * accounts, and the share-picture dialog. The last test shows how the server's latest-version
 * setting drives the update label and the optional or forced update dialog.
 */
package com.velrilia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.FilmActivity;
import com.velrilia.activity.HomeActivity;

/** The settings tab: profile and stats from /user/me, sharing them and the update prompt. */
public class SettingsTest extends AppTest {

	static final String EMAIL = "bo@example.com";

	static HomeActivity settings() {
		// Goes through HomeTest.home(), so the dashboard reply has already arrived before the
		// settings tab is tapped.
		HomeActivity a = HomeTest.home().get();
		a.findViewById(R.id.option_layout_setting).performClick();
		waitFor("profile", () -> HomeTest.text(a, R.id.tv_content).length() > 0);
		return a;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void theSettingsTabShowsProfileAndStatsAndTheFilmRowOnlyToExperts() throws Exception {
		loggedIn(EMAIL, "Bo", "secret1");
		// One recorded play of course c1, 600 s long, is what the stats show: one finished course,
		// a play time of 10 (600 s in minutes) and 80 calories.
		played("c1", 600);
		HomeActivity a = settings();
		assertEquals("Bo", HomeTest.text(a, R.id.fm_setting_button_title));
		assertEquals("热身新人", HomeTest.text(a, R.id.tv_content));
		assertEquals("80", HomeTest.text(a, R.id.tv_calorie));
		assertEquals("1", HomeTest.text(a, R.id.tv_finish_counts));
		assertEquals("10", HomeTest.text(a, R.id.tv_play_times));
		assertEquals(View.GONE, a.findViewById(R.id.rl_film).getVisibility());
		// no newer version: no prompt, and the update row does nothing
		assertEquals("V1.0", HomeTest.text(a, R.id.tv_update_version));
		assertFalse(a.findViewById(R.id.tv_update_content).isShown());
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.fm_st_button_update).performClick();
		// Getting back the same latest dialog shows that tapping update without a newer version
		// opened nothing.
		assertEquals(before, ShadowDialog.getLatestDialog());

		server.state().user(EMAIL).expert = true;
		// A fresh HomeActivity is needed because the expert flag is read only when the profile
		// loads.
		HomeActivity b = settings();
		assertTrue(b.findViewById(R.id.rl_film).isShown());
		b.findViewById(R.id.btn_film).performClick();
		assertEquals(FilmActivity.class.getName(), nextStarted("film").getComponent().getClassName());
	}

	@Test
	public void myStatsPictureGoesToWeChat() throws Exception {
		loggedIn(EMAIL, "Bo", "secret1");
		played("c2", 900);
		HomeActivity a = settings();
		a.findViewById(R.id.view_shair).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Bo", text(d, R.id.tv_shair_name));
		assertEquals("150", text(d, R.id.tv_calorie));
		assertEquals("15", text(d, R.id.tv_play_times));
		assertEquals("热身新人", text(d, R.id.tv_content));

		// Waits for the dialog to be laid out. A zero-width view cannot be drawn into the picture
		// that is shared.
		waitFor("drawn", () -> d.findViewById(R.id.ll_top).getWidth() > 0);
		d.findViewById(R.id.dialog_weixin).performClick();
		// the WeChat stand-in is a device without WeChat
		waitFor("share", () -> d.findViewById(R.id.dialog_rl_imagebutton_cancel).getVisibility() == View.VISIBLE);
		assertEquals("未安装微信或者版本太低", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerVersionIsOfferedAndAForcedOneCannotBeDismissed() throws Exception {
		loggedIn(EMAIL, "Bo", "secret1");
		// With a third argument of 0, the dialog keeps its cancel button. The test at 405 passes
		// 2, and there cancel is hidden.
		server.setLatestVersion(2, "1.1", 0);
		HomeActivity a = settings();
		assertEquals("(检测到新版本！)", HomeTest.text(a, R.id.tv_update_content));
		a.findViewById(R.id.fm_st_button_update).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本 1.1", text(d, R.id.dialog_version_text_title));
		assertTrue(d.findViewById(R.id.dialog_version_button_cancel).isShown());
		d.findViewById(R.id.dialog_version_button_sure).performClick();
		Intent view = nextStarted("browser");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.baseUrl() + "/media/apk/velrilia-1.1.apk", view.getDataString());
		// Accepting opens the version's package link in a browser and dismisses an optional
		// update.
		assertFalse(d.isShowing());

		server.setLatestVersion(3, "1.2", 2);
		HomeActivity b = settings();
		b.findViewById(R.id.fm_st_button_update).performClick();
		Dialog forced = ShadowDialog.getLatestDialog();
		assertFalse(forced.findViewById(R.id.dialog_version_button_cancel).isShown());
		forced.findViewById(R.id.dialog_version_button_sure).performClick();
		assertEquals(server.baseUrl() + "/media/apk/velrilia-1.2.apk", nextStarted("browser").getDataString());
		// A forced update ignores Back and stays up, and nothing more is started after the browser
		// intent.
		forced.onBackPressed();
		assertTrue(forced.isShowing());
		assertNull(org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity());
	}
}
