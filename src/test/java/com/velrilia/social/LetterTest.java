/*
 * Covers private-letter sessions, the chat screen and the black list. letter seeds Store.Letter
 * rows dated sec seconds before the stub store's now, so a larger sec is older. The test checks
 * the session order and unread counts, paging and sending in the chat, and the refresh that
 * fetches letters since the last one. It then blocks a user from a session row, which reaches the
 * screen through a broadcast receiver, and removes that user in BlackActivity. The session list
 * reloads after each change.
 */
package com.velrilia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BlackActivity;
import com.velrilia.activity.FeedListActivity;
import com.velrilia.activity.LetterActivity;
import com.velrilia.stubserver.Store;

public class LetterTest extends AppTest {

	private Store.Letter letter(Store.User from, Store.User to, String id, String msg, long sec) {
		Store.Letter l = new Store.Letter();
		l.id = id;
		l.fromId = from.id;
		l.toId = to.id;
		l.msg = msg;
		// A negative sec dates a letter after now, as the refresh case does with −1.
		l.time = server.state().now() - sec;
		server.state().letters.add(l);
		return l;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The session row with this user. */
	private static View session(ListView sessions, String name) {
		// Rows are rebuilt through TimeLineTest.items and Social.row, so every session is
		// searched; if none matches, the test fails.
		for (int n = 0; n < TimeLineTest.items(sessions).getCount(); n++)
			if (name.equals(text(Social.row(sessions, n), R.id.feedlist_item_text_from))) return Social.row(sessions, n);
		throw new AssertionError("no session with " + name);
	}

	@Test
	public void sessionsChatBlockAndBlackList() throws Exception {
		Store st = server.state();
		Store.User ann = Social.user(st, "u-ann", "Ann"), cat = Social.user(st, "u-cat", "Cat");
		loggedIn("bob@example.com", "Bob", "secret1");
		Store.User bob = st.user("bob@example.com");
		// sec is 100 − n: the first letter is 99 s old, and the twelfth, 88 s old, is the newest
		// from this sender.
		for (int n = 1; n <= 12; n++) letter(ann, bob, "m-a" + n, "Ann说" + n, 100 - n);
		// At 10 s old this is the newest letter of all, so this sender's session comes first.
		letter(cat, bob, "m-c1", "Cat说", 10);

		// the sessions: newest first, with the unread count
		FeedListActivity feeds = Robolectric.buildActivity(FeedListActivity.class, new Intent(app(), FeedListActivity.class)).setup().get();
		ListView sessions = ((PullToRefreshListView) feeds.findViewById(R.id.lv_letter)).getRefreshableView();
		waitFor("sessions", () -> TimeLineTest.items(sessions).getCount() == 2);
		View catRow = Social.row(sessions, 0);
		assertEquals("Cat", text(catRow, R.id.feedlist_item_text_from));
		assertEquals("Cat说", text(catRow, R.id.feedlist_item_text_title));
		// One unread letter from this sender, twelve from the other.
		assertEquals("1", text(catRow, R.id.btn_sixin_contex));
		assertEquals("12", text(Social.row(sessions, 1), R.id.btn_sixin_contex));

		// Ann's session: the newest page, then the older one
		Social.row(sessions, 1).findViewById(R.id.ll_content).performClick();
		Intent intent = nextStarted("the chat");
		assertEquals(LetterActivity.class.getName(), intent.getComponent().getClassName());
		LetterActivity chat = Robolectric.buildActivity(LetterActivity.class, intent).setup().get();
		ListView talk = ((PullToRefreshListView) chat.findViewById(R.id.lv_letter)).getRefreshableView();
		// The chat first loads the ten newest letters, the third to the twelfth, oldest at the
		// top, so index 9 holds the twelfth.
		waitFor("newest letters", () -> TimeLineTest.items(talk).getCount() == 10);
		assertEquals("Ann", ((TextView) chat.findViewById(R.id.tv_public_title)).getText().toString());
		assertEquals("Ann说12", text(Social.row(talk, 9), R.id.tv_letter_content_user));
		click(chat, R.id.ll_more);
		// The older page brings the remaining two, and the first letter is now at the top.
		waitFor("older letters", () -> TimeLineTest.items(talk).getCount() == 12);
		assertEquals("Ann说1", text(Social.row(talk, 0), R.id.tv_letter_content_user));

		// sending; nothing typed is refused
		click(chat, R.id.comment_layout_write_send);
		((TextView) chat.findViewById(R.id.ed_letter_content)).setText("你好Ann");
		click(chat, R.id.comment_layout_write_send);
		// Thirteen rows show that the empty send added nothing and the typed one was appended at
		// the bottom.
		waitFor("sent", () -> TimeLineTest.items(talk).getCount() == 13);
		assertEquals("你好Ann", text(Social.row(talk, 12), R.id.tv_letter_content_my));
		// The last stored letter is the one just sent, addressed to the other user.
		Store.Letter sent = st.letters.get(st.letters.size() - 1);
		assertEquals("你好Ann", sent.msg);
		assertEquals(ann.id, sent.toId);

		// what the 15-second poll asks for: what came since
		letter(ann, bob, "m-a13", "又来了", -1);
		// The new letter is dated one second ahead, newer than everything shown; letterRef is
		// called directly instead of waiting for the poll.
		chat.letterRef();
		waitFor("refreshed", () -> TimeLineTest.items(talk).getCount() == 14);
		assertEquals("又来了", text(Social.row(talk, 13), R.id.tv_letter_content_user));

		// block Ann from her session row; the row reaches the screen through a receiver that no
		// other app can send to
		ShadowApplication.Wrapper blackAdd = shadowOf(app()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("com.velrilia.black.add")).findFirst().get();
		// The receiver for the add action must have been registered with RECEIVER_NOT_EXPORTED
		// set.
		assertTrue((blackAdd.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		View annRow = session(sessions, "Ann");
		assertEquals("加入黑名单", text(annRow, R.id.button1));
		annRow.findViewById(R.id.button1).performClick();
		// The logged-in user's blacklist on the server gains the blocked id.
		waitFor("blocked", () -> bob.blacklist.contains(ann.id));
		// The sessions reload with both rows, and the blocked user's row now offers removal.
		waitFor("sessions reloaded", () -> TimeLineTest.items(sessions).getCount() == 2
				&& "移出黑名单".equals(text(session(sessions, "Ann"), R.id.button1)));

		// the black list: remove her
		click(feeds, R.id.btn_black);
		intent = nextStarted("the black list");
		assertEquals(BlackActivity.class.getName(), intent.getComponent().getClassName());
		BlackActivity black = Robolectric.buildActivity(BlackActivity.class, intent).setup().get();
		ListView blocked = ((PullToRefreshListView) black.findViewById(R.id.lv_black)).getRefreshableView();
		// The black list holds only the blocked user.
		waitFor("black list", () -> TimeLineTest.items(blocked).getCount() == 1);
		View row = Social.row(blocked, 0);
		assertEquals("Ann", text(row, R.id.tv_myfloow_name));
		row.findViewById(R.id.button1).performClick();
		// The row's button removes the user from the list and from the server, and the session
		// row's label flips back.
		waitFor("removed", () -> TimeLineTest.items(blocked).getCount() == 0);
		assertTrue(bob.blacklist.isEmpty());
		waitFor("sessions reloaded", () -> TimeLineTest.items(sessions).getCount() == 2
				&& "加入黑名单".equals(text(session(sessions, "Ann"), R.id.button1)));
	}
}
