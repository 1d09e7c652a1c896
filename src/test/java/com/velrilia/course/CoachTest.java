/*
 * Covers InformationActivity in its coach and plan modes, the WebActivity reached from its more
 * button, and the CoachFeedActivity reached from its feed button. info builds the page with a type
 * and an id, then waits until the title is filled from the server. Started screens are taken from
 * nextStarted and built by hand, and a sent letter is checked in server.state().letters.
 */
package com.velrilia.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CoachFeedActivity;
import com.velrilia.activity.InformationActivity;
import com.velrilia.activity.WebActivity;
import com.velrilia.stubserver.Store;

/** Coach and plan pages (InformationActivity), their "more" web page, and writing to a coach. */
public class CoachTest extends AppTest {

	private static InformationActivity info(int type, String id) {
		InformationActivity a = Robolectric.buildActivity(InformationActivity.class,
				new Intent(app(), InformationActivity.class).putExtra("type", type).putExtra("id", id)).setup().get();
		// The title text comes from the server reply, so a non-empty title marks the load as done.
		waitFor("the page", () -> CourseTest.text(a, R.id.information_button_title).length() > 0);
		return a;
	}

	@Test
	public void coachPageMoreAndLetter() throws Exception {
		loggedIn("ed@example.com", "Ed", "secret1");
		InformationActivity a = info(InformationActivity.TYPE_COACH_VIEW, "k1");
		assertEquals("李教练", CourseTest.text(a, R.id.information_button_title));
		click(a, R.id.information_button_more);
		Intent more = nextStarted("the web page");
		assertEquals(WebActivity.class.getName(), more.getComponent().getClassName());
		WebActivity web = Robolectric.buildActivity(WebActivity.class, more).setup().get();
		// The web page loads the coach's detail URL on the test server, with the coach id as the
		// query.
		assertEquals(server.baseUrl() + "/coach/detail?id=k1", shadowOf((WebView) web.findViewById(R.id.web_webview_web)).getLastLoadedUrl());
		assertEquals("李教练", CourseTest.text(web, R.id.label_button_title));

		click(a, R.id.information_button_feed);
		Intent feed = nextStarted("the letter screen");
		CoachFeedActivity f = Robolectric.buildActivity(CoachFeedActivity.class, feed).setup().get();
		assertEquals("私信 李教练", CourseTest.text(f, R.id.cf_button_title));
		// Content made only of spaces counts as empty, so a toast is shown and no letter reaches
		// the server.
		type(f, R.id.cf_edit_content, "   ");
		click(f, R.id.cf_button_send);
		assertEquals("未输入内容", ShadowToast.getTextOfLatestToast());
		assertTrue(server.state().letters.isEmpty());
		type(f, R.id.cf_edit_content, "请问膝盖不好能练吗？");
		click(f, R.id.cf_button_send);
		// Sending closes the letter screen, so the test waits for isFinishing before it reads the
		// server.
		waitFor("the letter", f::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		Store.Letter l = server.state().letters.get(0);
		assertEquals("k1", l.toId);
		// The sender is the logged-in user's server id, not anything typed on the screen.
		assertEquals(server.state().user("ed@example.com").id, l.fromId);
		assertEquals("请问膝盖不好能练吗？", l.msg);
	}

	@Test
	public void cloudCoachAndPlanPages() throws Exception {
		// a cloud coach has no "more" page and takes no letters
		InformationActivity k2 = info(InformationActivity.TYPE_COACH_VIEW, "k2");
		assertEquals("王教练", CourseTest.text(k2, R.id.information_button_title));
		// For coach k2 both the more button and the letter button are hidden.
		assertEquals(View.GONE, k2.findViewById(R.id.information_button_more).getVisibility());
		assertEquals(View.GONE, k2.findViewById(R.id.information_button_feed).getVisibility());

		InformationActivity plan = info(InformationActivity.TYPE_INTENT_VIEW, "i1");
		assertEquals("7天燃脂计划", CourseTest.text(plan, R.id.information_button_title));
		click(plan, R.id.information_button_more);
		Intent more = nextStarted("the web page");
		// The plan's more page is opened with type 1 and the plan id as extras.
		assertEquals(1, more.getIntExtra("type", 0));
		assertEquals("i1", more.getStringExtra("id"));

		// without a type the page closes at once
		InformationActivity none = Robolectric.buildActivity(InformationActivity.class, new Intent(app(), InformationActivity.class)).setup().get();
		// Built with no type extra, the page finishes at once, while the plan page built earlier
		// stays open.
		assertTrue(none.isFinishing());
		assertFalse(plan.isFinishing());
	}
}
