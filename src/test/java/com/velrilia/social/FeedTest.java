/*
 * Covers the message inbox and feed details. FeedListActivity's tab lists feeds from the stub
 * server, and open finds a row by its sender label and builds the FeedDetailActivity its tap
 * starts. The tests check a system notice's in-text link and a coach feed's reply, stored with its
 * target and parent. They also check a private message sent from UserFeedActivity.
 */
package com.velrilia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.ActivateActivity;
import com.velrilia.activity.FeedDetailActivity;
import com.velrilia.activity.FeedListActivity;
import com.velrilia.activity.UserFeedActivity;
import com.velrilia.stubserver.Store;

public class FeedTest extends AppTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The feed detail the row with this title opens. */
	private static FeedDetailActivity open(ListView feeds, String from) {
		for (int n = 0; n < feeds.getAdapter().getCount(); n++) {
			// Rows are built afresh through the adapter, not read from the screen, so rows out of
			// view are searched too.
			View row = feeds.getAdapter().getView(n, null, feeds);
			// A null row is skipped rather than failing the lookup.
			if (row != null && from.equals(text(row, R.id.feedlist_item_text_from))) {
				row.findViewById(R.id.ll_feed_item).performClick();
				// The tap is recorded as a start, not run; the detail activity is then built from
				// that intent.
				Intent intent = shadowOf(app()).getNextStartedActivity();
				assertEquals(FeedDetailActivity.class.getName(), intent.getComponent().getClassName());
				return Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
			}
		}
		throw new AssertionError("no feed from " + from);
	}

	@Test
	public void systemFeedsDetailLinkAndReply() throws Exception {
		loggedIn("bob@example.com", "Bob", "secret1");
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class, new Intent(app(), FeedListActivity.class)).setup().get();
		// The tab button switches to the inbox list, which must then be visible.
		click(a, R.id.fl_button_effluent);
		ListView feeds = (ListView) a.findViewById(R.id.feedlist_list_inbox);
		assertEquals(View.VISIBLE, feeds.getVisibility());
		// The adapter may still be null before the first load; at least two rows means the notice
		// and the coach feed are both listed.
		waitFor("feeds", () -> feeds.getAdapter() != null && feeds.getAdapter().getCount() >= 2);

		// a system notice: its link opens the activation screen; no reply
		FeedDetailActivity notice = open(feeds, "系统消息");
		// Waits until the detail's title text has been filled in.
		waitFor("notice", () -> text(notice.getWindow().getDecorView(), R.id.feeddetail_text_title1).startsWith("欢迎加入，"));
		TextView title = (TextView) notice.findViewById(R.id.feeddetail_text_title1);
		assertEquals("欢迎加入，输入激活码开通后即可预约健身房", title.getText().toString());
		// The title must hold exactly one clickable span, the linked part of the text.
		ClickableSpan[] links = ((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		// Calling the span's onClick is what a tap on that text does.
		links[0].onClick(title);
		assertEquals(ActivateActivity.class.getName(), nextStarted("activation").getComponent().getClassName());
		// A system notice hides the reply box.
		assertEquals(View.GONE, notice.findViewById(R.id.fd_layout_reply).getVisibility());

		// a coach's feed: reply
		FeedDetailActivity coach = open(feeds, "李教练");
		waitFor("coach feed", () -> coach.findViewById(R.id.fd_layout_reply).getVisibility() == View.VISIBLE);
		assertEquals("本周训练建议", text(coach.getWindow().getDecorView(), R.id.feeddetail_text_title1));
		click(coach, R.id.fd_button_reply);
		// An empty reply is refused with a toast.
		assertEquals("未输入内容", ShadowToast.getTextOfLatestToast());
		((TextView) coach.findViewById(R.id.fd_edit_reply)).setText("收到，谢谢教练");
		click(coach, R.id.fd_button_reply);
		waitFor("replied", () -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		// The reply is the first feed in the store, addressed to coach k1, with the opened feed
		// sf2 as its parent and the typed text as its title.
		Store.Feed reply = server.state().feeds.get(0);
		assertEquals("k1", reply.toId);
		assertEquals("sf2", reply.parentId);
		assertEquals("收到，谢谢教练", reply.title);
	}

	@Test
	public void privateMessageFromTheFeedScreen() throws Exception {
		Store.User ann = Social.user(server.state(), "u-ann", "Ann");
		loggedIn("bob@example.com", "Bob", "secret1");

		// the feed screen, given the user
		UserFeedActivity a = Robolectric.buildActivity(UserFeedActivity.class,
				new Intent(app(), UserFeedActivity.class).putExtra("id", ann.id)).setup().get();
		// The screen was given the other user's id as recipient; an empty send is refused first.
		click(a, R.id.cf_button_send);
		assertEquals("未输入内容", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.cf_edit_content)).setText("你好");
		click(a, R.id.cf_button_send);
		// Sending closes the screen; the success toast and the stored letter are checked after
		// that.
		waitFor("sent", a::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals("你好", server.state().letters.get(0).msg);
	}
}
