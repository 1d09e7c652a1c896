/*
 * Checks a gym's detail screen against the test server, after a second user has booked the gym and
 * commented through direct Client calls. The first test verifies the title, address, bulletin,
 * visitor count and intro HTML, the visitor list, that a like counts once even from a newly opened
 * screen, and that comments load and post. The second test runs with the server in maintenance. It
 * checks that a booking tap before the gym loads sends nothing, and that a destroyed screen leaves
 * no receiver registered.
 */
package com.velrilia.gym;

import static com.velrilia.gym.GymFinderTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.GymDetailActivity;
import com.velrilia.activity.MyFloowActivity;
import com.velrilia.connect.Client;
import com.velrilia.stubserver.Store;

/** A gym's detail screen: intro, bulletin, visitors, one like, comments. */
public class GymDetailTest extends AppTest {

	GymDetailActivity open() {
		// The like button becoming visible marks the detail as loaded.
		GymDetailActivity d = Robolectric.buildActivity(GymDetailActivity.class, new Intent(app(), GymDetailActivity.class).putExtra("id", "g1")).setup().get();
		waitFor("gym detail", () -> d.findViewById(R.id.gym_list_item_layout_like).getVisibility() == View.VISIBLE);
		return d;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show the comments under the gym
	public void showsTheGymItsVisitorsAndTakesOneLikeAndComments() throws Exception {
		// Bob has booked the gym and left a comment
		loggedIn("bob@example.com", "Bob", "secret2");
		Store.User bob = server.state().user("bob@example.com");
		bob.phone = "13900139000";
		// Buys a card under the second user's session, which booking requires.
		GymBookingTest.holdCard(server);
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("gymId", "g1");
		datas.put("withPhone", "1");
		// Books g1 through the API, which gives the "1人参加" visitor count checked below.
		new Client().run(com.velrilia.config.Config.URL_DOMAIN_API + "/account/gymorder/make", datas, 2, false);
		datas.clear();
		datas.put("birthType", "gym");
		datas.put("birthId", "g1");
		datas.put("content", "环境不错");
		new Client().run(com.velrilia.config.Config.URL_DOMAIN_API + "/comment/post", datas, 2, false);
		// Clearing the cookies drops the second user's session before the next login.
		Client.clearCookieStore();

		loggedIn("amy@example.com", "Amy", "secret1");
		GymDetailActivity d = open();
		assertEquals("朝阳健身中心", text(d, R.id.tv_public_title));
		assertEquals("朝阳路1号", text(d, R.id.gym_list_item_text_location));
		assertEquals("本周六闭馆检修", text(d, R.id.tv_bulletin));
		assertEquals("1人参加", text(d, R.id.tv_join1));
		WebView intro = d.findViewById(R.id.gymdetail_webview);
		// The intro is loaded with loadDataWithBaseURL, and the shadow returns the last data
		// passed.
		String html = shadowOf(intro).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("瑜伽、单车团课") && html.contains("器械齐全"));

		// the visitors open the list of who has been there
		click(d, R.id.ll_user);
		Intent join = nextStarted("visitors");
		assertEquals(MyFloowActivity.class.getName(), join.getComponent().getClassName());
		// Built from the captured intent so the list queries the same gym.
		MyFloowActivity visitors = Robolectric.buildActivity(MyFloowActivity.class, join).setup().get();
		View people = visitors.findViewById(R.id.lv_myflloow);
		waitFor("visitors", () -> withText(people, "Bob") != null);

		// one like
		assertEquals("0", text(d, R.id.gym_list_item_text_like));
		click(d, R.id.gym_list_item_layout_like);
		// The count rises at once and the button is disabled.
		assertEquals("1", text(d, R.id.gym_list_item_text_like));
		assertFalse(d.findViewById(R.id.gym_list_item_layout_like).isEnabled());
		// The server keys likes as type, gym id and user id joined with bars.
		waitFor("like kept", () -> server.state().likes.contains("gym|g1|" + server.state().user("amy@example.com").id));
		GymDetailActivity again = open();
		// Liking again from a new screen adds nothing: the count stays 1, and the server keeps one
		// like.
		again.findViewById(R.id.gym_list_item_layout_like).performClick();
		shadowOf(again.getMainLooper()).idle();
		assertEquals("1", text(again, R.id.gym_list_item_text_like));
		assertEquals(1, server.state().likes.size());

		// comments: Bob's shows, Amy's is sent
		ListView comments = d.findViewById(R.id.comment_list_comment);
		waitFor("comments", () -> withText(comments, "环境不错") != null);
		type(d, R.id.comment_edit_write, "明天见");
		d.findViewById(R.id.comment_layout_write_send).performClick();
		// The second stored comment is the one just sent.
		waitFor("comment kept", () -> server.state().comments.size() == 2);
		Store.Comment c = server.state().comments.get(1);
		assertEquals("明天见", c.content);
		assertEquals("g1", c.birthId);
		assertNotNull(c.birthType);
	}

	@Test
	public void bookingBeforeTheGymHasLoadedSendsNothingAndTheClosedScreenKeepsNoReceiver() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		// Maintenance makes the detail load fail. The test then waits for the loading dialog to
		// close.
		server.setMaintenance(true);
		ActivityController<GymDetailActivity> screen = Robolectric.buildActivity(GymDetailActivity.class,
				new Intent(app(), GymDetailActivity.class).putExtra("id", "g1")).setup();
		GymDetailActivity d = screen.get();
		waitFor("the failed load", () -> !ShadowDialog.getLatestDialog().isShowing());
		// A booking tap before the gym has loaded shows no dialog and stores no booking.
		click(d, R.id.gym_list_item_layout_yuding);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.state().bookings.isEmpty());

		screen.pause().stop().destroy();
		// After destroy, no registered receiver may be a class nested in GymDetailActivity.
		assertTrue(shadowOf(app()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.broadcastReceiver.getClass().getEnclosingClass() == GymDetailActivity.class));
	}
}
