/*
 * Tests the user card that opens from a live room's audience grid. It reaches the room the way a
 * user would: it lets one account visit the live index, logs in as a second, and opens
 * LivePlayActivity from the index's play intent. card() reopens the card each time and waits until
 * the follow button's background shows the server's current follow state. Only then can following,
 * unfollowing and the private-message dialog be driven and checked against the server's store.
 */
package com.velrilia.live;

import static com.velrilia.live.LiveIndexTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.LiveIndexActivity;
import com.velrilia.activity.LivePlayActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.stubserver.Store;

/** A viewer's card in the live room: follow, unfollow and a private message. */
public class LiveDialogTest extends AppTest {

	@Before
	public void setUp() {
		// Reuses the live index's device setup of a Wi-Fi network and mounted storage, which the
		// player's playlists need.
		LiveIndexTest.device();
	}

	/** Taps the viewer's avatar in the room's audience list and waits for the card to know the follow state. */
	static Dialog card(LivePlayActivity p, int drawable) {
		// The audience grid sits in a panel that is hidden after a card closes, so the panel is
		// reopened only when the grid is not on screen.
		if (!p.findViewById(R.id.gv_member).isShown()) {
			click(p, R.id.view_float);
			click(p, R.id.btn_live_menmber);
		}
		GridView grid = p.findViewById(R.id.gv_member);
		// Position 0 is the first account, the one that visited the index before the viewer logged
		// in.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Dialog card = ShadowDialog.getLatestDialog();
		assertEquals("Ann", card.<android.widget.TextView>findViewById(R.id.dialog_rl_text_title).getText().toString());
		// The button's drawable reports the follow state: dialog_guanzhu while not following and
		// dialog_quxiao while following. Waiting for the expected one avoids tapping before the
		// state has loaded.
		waitFor("the follow state", () -> shadowOf(card.findViewById(R.id.dialog_rl_button_guanzhu).getBackground())
				.getCreatedFromResId() == drawable);
		return card;
	}

	@Test
	public void followUnfollowAndWriteToAViewer() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		// The first account opens the live index through Client before the second logs in, so the
		// second account finds it in the room's audience.
		new Client().run(Config.URL_DOMAIN_API + "/live/index", new HashMap<String, Object>(), 2, false);
		loggedIn("bob@example.com", "Bob", "secret2");
		Store.User ann = server.state().user("ann@example.com"), bob = server.state().user("bob@example.com");

		LiveIndexActivity index = LiveIndexTest.open();
		click(index, R.id.iv_play);
		Intent intent = nextStarted("the player");
		// The player is built in landscape, its playing orientation, before setup.
		RuntimeEnvironment.setQualifiers("+land");
		LivePlayActivity p = Robolectric.buildActivity(LivePlayActivity.class, intent).setup().get();
		GridView grid = p.findViewById(R.id.gv_member);
		waitFor("the audience", () -> grid.getAdapter().getCount() == 3);

		card(p, R.drawable.dialog_guanzhu).findViewById(R.id.dialog_rl_button_guanzhu).performClick();
		waitFor("follow", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(bob.follows.contains(ann.id));

		card(p, R.drawable.dialog_quxiao).findViewById(R.id.dialog_rl_button_guanzhu).performClick();
		waitFor("unfollow", () -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bob.follows.contains(ann.id));

		card(p, R.drawable.dialog_guanzhu).findViewById(R.id.dialog_rl_button_sixin).performClick();
		Dialog letter = ShadowDialog.getLatestDialog();
		assertEquals("私信Ann", text(letter.getWindow().getDecorView(), R.id.dialog_rl_text_title));
		letter.<EditText>findViewById(R.id.ed_lv).setText("   ");
		letter.findViewById(R.id.dialog_rl_button_send).performClick();
		// Input that is only whitespace is refused locally with a toast, and nothing is sent.
		assertEquals("请输入正确的字符", ShadowToast.getTextOfLatestToast());
		letter.<EditText>findViewById(R.id.ed_lv).setText(" 一起练吧 ");
		letter.findViewById(R.id.dialog_rl_button_send).performClick();
		waitFor("the letter", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(letter.isShowing());
		Store.Letter sent = server.state().letters.get(server.state().letters.size() - 1);
		assertEquals(bob.id, sent.fromId);
		assertEquals(ann.id, sent.toId);
		// The stored message has its surrounding spaces trimmed.
		assertEquals("一起练吧", sent.msg);
	}
}
