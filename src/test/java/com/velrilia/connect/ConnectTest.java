/*
 * Checks the connection layer directly. It covers how server replies are parsed into
 * ResponseManager, the goto command a reply can carry, the cookie session that login opens and
 * later requests reuse, the error type of a failed connection, and decryption of served playlists.
 * Requests go through Client.run to the test server, and each reply body is wrapped in a new
 * ResponseManager to read its code and data. The session lives in Client's static cookie store, so
 * clearing it affects every later request in the same test.
 */
package com.velrilia.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

import com.velrilia.AppTest;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.config.Config;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ConnectDefeatedException;
import com.velrilia.util.Aes;

/** The transport every job rests on: replies, commands, the cookie session and the m3u8 cipher. */
public class ConnectTest extends AppTest {

	@Test
	public void repliesReadTheirCodeAndDataAndSurviveBrokenBodies() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResponseManager ok = new ResponseManager("{\"code\":0,\"msg\":\"\",\"data\":{\"result\":\"0\"}}");
		assertTrue(ok.isOk());
		assertEquals(0, ok.getCode());
		// getDate returns the reply's data object, here holding result "0".
		assertEquals("0", ok.getDate().getString("result"));
		// A reply without a cmd object makes handleCmd return false.
		assertFalse(ok.handleCmd(activity));

		assertEquals(100, new ResponseManager("{\"code\":100,\"msg\":\"请先登录\"}").getCode());

		// Null, empty, non-JSON and code-less bodies all parse without throwing. Each gives a
		// nonzero code and null data, and runs no command.
		for (String broken : new String[] { null, "", "<html>", "{\"msg\":1}" }) {
			ResponseManager rm = new ResponseManager(broken);
			assertTrue(rm.getCode() != 0);
			assertNull(rm.getDate());
			assertFalse(rm.handleCmd(activity));
		}
		assertFalse(new ResponseManager("<html>").isOk());
	}

	@Test
	public void aGotoCommandOpensItsScreenAndClosesTheOpenOnes() throws Exception {
		Activity asking = Robolectric.buildActivity(Activity.class).setup().get();
		Activity opened = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login screen is registered with Config, so the goto command has an open screen to
		// close.
		Config.addActivity(opened);

		assertTrue(new ResponseManager("{\"code\":0,\"data\":{},\"cmd\":{\"goto\":\"HomeActivity\"}}").handleCmd(asking));
		Intent started = shadowOf(asking).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		// The command both starts the named screen from the asking activity and finishes the
		// registered one.
		assertTrue(opened.isFinishing());

		try {
			new ResponseManager("{\"code\":0,\"data\":{},\"cmd\":{\"goto\":\"NoSuchActivity\"}}").handleCmd(asking);
			fail("an unknown screen must be refused");
		} catch (ActivityNotFoundException e) {
			// An unknown screen name raises ActivityNotFoundException, and its message includes
			// that name.
			assertTrue(e.getMessage().contains("NoSuchActivity"));
		}
	}

	@Test
	public void theLoginOpensACookieSessionThatLaterRequestsCarry() throws Exception {
		String me = Config.URL_DOMAIN_API + "/user/me";
		// Code 100 is the reply to this request when no session is open.
		assertEquals(100, new ResponseManager(new Client().run(me, null, 2, false)).getCode());

		loggedIn("ann@example.com", "ann", "secret1");
		assertTrue(Client.hasCookieStore());
		ResponseManager reply = new ResponseManager(new Client().run(me, null, 2, false));
		assertEquals(0, reply.getCode());
		assertEquals("ann", reply.getDate().getJSONObject("userBrief").getString("name"));

		// Clearing the cookie store ends the session, so the same request falls back to code 100.
		Client.clearCookieStore();
		assertFalse(Client.hasCookieStore());
		assertEquals(100, new ResponseManager(new Client().run(me, null, 2, false)).getCode());
	}

	@Test
	public void aWrongPasswordOpensNoSession() throws Exception {
		loggedIn("ann@example.com", "ann", "secret1");
		Client.clearCookieStore();
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("email", "ann@example.com");
		datas.put("pwd", "wrong1");
		ResponseManager reply = new ResponseManager(new Client().run(Config.URL_DOMAIN_API + "/login/do", datas, 2, true));
		// A wrong password still gets a reply, with result 10 in its data, and it leaves no cookie
		// store behind.
		assertEquals("10", reply.getDate().getString("result"));
		assertFalse(Client.hasCookieStore());
	}

	@Test
	public void anUnreachableServerIsARequestError() {
		try {
			// Nothing listens on port 1 of localhost, so the connection fails and Client reports
			// it as a request error.
			new Client().run("http://localhost:1/configs", null, 2, false);
			fail();
		} catch (ConnectDefeatedException e) {
			assertEquals(ConnectDefeatedException.TYPE_ERROR_REQUEST, e.getType());
		}
	}

	@Test
	public void theServersPlaylistsDecrypt() throws Exception {
		String body = new Client().run(Config.URL_DOMAIN_MEDIA + "/media/hls/c1_low.m3u8", new HashMap<String, Object>(), 2, false);
		assertFalse(body.contains("#EXTM3U"));
		// The body is trimmed before decryption, so surrounding whitespace is not fed to the
		// cipher.
		String m3u8 = Aes.decrypt(body.trim());
		assertTrue(m3u8.startsWith("#EXTM3U"));
		assertTrue(m3u8.contains(".ts"));
		// Text that is not cipher text decrypts to null rather than throwing.
		assertNull(Aes.decrypt("not a cipher text"));
	}
}
