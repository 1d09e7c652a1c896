/*
 * Covers the guide screen's go button and the guide video. A successful go must start HomeActivity
 * and leave a guest account on the server whose anonId and password match what the app saved in
 * the user preferences, with user type 0 and the video version marked seen. Under server
 * maintenance the button must stay enabled, and no guest may appear on the server or in the
 * preferences. The video test fetches the guide URL directly over HTTP.
 */
package com.velrilia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrilia.R;
import com.velrilia.activity.GuideActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.config.Config;
import com.velrilia.stubserver.Store;

/** The guide's "go": a guest account is made on the server and logged in. */
public class GuideTest extends AccountTest {

	/** The guide as MainActivity opens it on a first run. */
	private static Activity guide() {
		return open(GuideActivity.class, new Intent(app(), GuideActivity.class));
	}

	@Test
	public void goMakesAGuestAccountAndLandsHome() throws Exception {
		Activity guide = guide();
		click(guide, R.id.guide_button_go);
		assertEquals(HomeActivity.class.getName(), nextStarted("home").getComponent().getClassName());

		String anonId = user().getString("anonId", null);
		Store.User guest = server.state().user(Config.mUserBrief.getId());
		assertTrue(guest.anon);
		assertEquals(anonId, guest.anonId);
		// The app saves the same password the server holds for the guest, which is what a later
		// start logs in with.
		assertEquals(guest.pwd, user().getString("pwd", null));
		assertTrue(Config.mUserBrief.isAnon());
		assertEquals(0, Config.UserType);
		// videoVersion 1 in the info preferences is the same value StartTest writes in videoSeen
		// before starts that are meant to reach home.
		assertEquals(1, app().getSharedPreferences("info", Context.MODE_PRIVATE).getInt("videoVersion", 0));
	}

	@Test
	public void aRefusedGuestRegistrationSaysSoAndLetsTheUserTryAgain() throws Exception {
		server.setMaintenance(true);
		Activity guide = guide();
		click(guide, R.id.guide_button_go);
		waitFor("refusal", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(guide.findViewById(R.id.guide_button_go).isEnabled());
		// The refused attempt must leave no anonId behind in the user preferences.
		assertEquals(null, user().getString("anonId", null));
		assertTrue(server.state().users.stream().noneMatch(u -> u.anon));
	}

	@Test
	public void theGuideVideoIsServed() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.getGuideVideo(app()).toString()).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("video/mp4", c.getContentType());
		try (InputStream in = c.getInputStream()) {
			// An MP4 file begins with a 4-byte box size followed by the box type ftyp, so bytes 4
			// to 7 of the first 8 name the format; ISO-8859-1 maps each byte to exactly one char.
			assertEquals("ftyp", new String(in.readNBytes(8), 4, 4, StandardCharsets.ISO_8859_1));
		}
	}
}
