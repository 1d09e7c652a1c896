/*
 * Drives the live-show player in Robolectric against the stub server. Each test logs in, opens the
 * live index, taps play and builds LivePlayActivity from the Intent the index started, so the
 * player gets exactly what the index sent. The chat test uses a second RongIMClient (viewerInRoom,
 * say) to post into the show's room. It then checks that the post appears in one of the four danmu
 * slots, that the sender's profile is cached, and that the heartbeat fills in the calorie and the
 * stored play progress. The end-of-show test moves the server clock, runs the main looper past the
 * show, and hands the player's result back to the index to get the share dialog.
 */
package com.velrilia.live;

import static com.velrilia.live.LiveIndexTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;

import org.afinal.simplecache.ACache;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.LiveIndexActivity;
import com.velrilia.activity.LivePlayActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.entity.LiveUserEntity;
import com.velrilia.stubserver.Store;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/** Watching a live show from the index: the chat room, danmu, heartbeats, exit and the share at the end. */
public class LivePlayTest extends AppTest {

	/**
	 * Kept so the end-of-show test can deliver the player's result back to the same index screen.
	 */
	LiveIndexActivity index;
	/**
	 * Kept so receiveResult can answer the exact request the index made.
	 */
	Intent playIntent;

	@Before
	public void setUp() {
		LiveIndexTest.device();
	}

	/** Opens the index, plays, and builds the player with the Intent the index made (landscape, as the manifest asks). */
	LivePlayActivity player() {
		index = LiveIndexTest.open();
		click(index, R.id.iv_play);
		playIntent = nextStarted("the player");
		// Landscape is set only after the index has been opened, so only the player is built with
		// the land qualifiers.
		RuntimeEnvironment.setQualifiers("+land");
		// setup() runs the activity through create, start, resume and visible, so views and the
		// player's startup work exist on return.
		return Robolectric.buildActivity(LivePlayActivity.class, playIntent).setup().get();
	}

	/** A second chat client, as another viewer's phone would be, in the show's room. */
	static RongIMClient viewerInRoom(String room) throws Exception {
		// The token comes from the session that is logged in at call time, so the caller must log
		// in as the other viewer first; the chat test logs Ann in before this call and Bob after
		// it.
		String reply = new Client().run(Config.URL_DOMAIN_API + "/chat/token/get", new HashMap<String, Object>(), 2, false);
		String token = new JSONObject(reply).getJSONObject("data").getJSONObject("tokenData").getString("token");
		// The connect callbacks do nothing and nothing waits on them, so the client is used right
		// away; a failed connect only shows up later as the danmu never appearing.
		RongIMClient client = RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
			public void onTokenIncorrect() {
			}

			public void onSuccess(String userId) {
			}

			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
		// The join result is swallowed by quiet(), so a failed join also surfaces only as a
		// waitFor timeout.
		client.joinChatRoom(room, 0, quiet());
		return client;
	}

	/**
	 * A callback that ignores both outcomes.
	 */
	static RongIMClient.OperationCallback quiet() {
		return new RongIMClient.OperationCallback() {
			public void onSuccess() {
			}

			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		};
	}

	/**
	 * Sends a plain text message into the chat room; send errors are ignored like the others.
	 */
	static void say(RongIMClient client, String room, String text) {
		client.sendMessage(Conversation.ConversationType.CHATROOM, room, TextMessage.obtain(text), "",
				new RongIMClient.SendMessageCallback() {
					public void onSuccess(Integer messageId) {
					}

					public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
					}
				});
	}

	/**
	 * Checks the four danmu TextViews in order and stops at the first exact match, so surrounding
	 * spaces count: the typed "  我也来了  " is only found because the player trims it before showing
	 * it.
	 */
	boolean danmuShows(LivePlayActivity p, String text) {
		for (int id : new int[] { R.id.tv_danmu1, R.id.tv_danmu2, R.id.tv_danmu3, R.id.tv_danmu4 })
			if (text(p, id).equals(text))
				return true;
		return false;
	}

	@Test
	public void chatMessagesBecomeDanmuAndTheViewerChatsAndLeaves() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		// Ann's session calls the index endpoint before her chat client joins room live_l2.
		new Client().run(Config.URL_DOMAIN_API + "/live/index", new HashMap<String, Object>(), 2, false);
		RongIMClient ann = viewerInRoom("live_l2");
		// Ann's server id is the key under which the player caches her profile in ACache.
		String annId = server.state().user("ann@example.com").id;
		// Bob logs in last, so the player and its heartbeats run as Bob.
		loggedIn("bob@example.com", "Bob", "secret2");

		LivePlayActivity p = player();
		assertEquals("直播有氧操", text(p, R.id.tv_title));
		// Waits until the chat singleton is no longer Ann's client, meaning the player has
		// connected its own; if Ann posted before this, the player could miss the message.
		waitFor("the app's chat connection", () -> RongIMClient.getInstance() != ann);

		say(ann, "live_l2", "一起加油");
		waitFor("Ann's danmu", () -> danmuShows(p, "一起加油"));
		LiveUserEntity cached = (LiveUserEntity) ACache.get(p).getAsObject(annId);
		assertEquals("Ann", cached.getName());

		// the heartbeat brings the calorie and the audience
		waitFor("the calorie", () -> text(p, R.id.play_text_energy_value).equals("12"));
		// Keeps the last play record that belongs to Bob; if there is none, bobs stays null and
		// the next line fails.
		Store.Play bobs = null;
		for (Store.Play q : server.state().plays)
			if (q.userId.equals(server.state().user("bob@example.com").id))
				bobs = q;
		// The heartbeat has stored a progress of 60 on Bob's play.
		assertEquals(60, bobs.progress);

		// Tapping the float view brings up the bar with the send button.
		click(p, R.id.view_float);
		click(p, R.id.btn_live_send);
		// Three spaces are refused like an empty entry, so whitespace-only input is checked after
		// trimming.
		type(p, R.id.ed_send, "   ");
		click(p, R.id.btn_send);
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// Thirty-one characters are refused; the limit named by the toast is 30.
		type(p, R.id.ed_send, "1234567890123456789012345678901");
		click(p, R.id.btn_send);
		assertEquals("最多只能输入30个字符", ShadowToast.getTextOfLatestToast());
		type(p, R.id.ed_send, "  我也来了  ");
		click(p, R.id.btn_send);
		waitFor("own danmu", () -> danmuShows(p, "我也来了"));

		// A first tap here may only close the send bar, which is why the back button's visibility
		// is checked before tapping again.
		click(p, R.id.view_float);
		if (!p.findViewById(R.id.ib_back).isShown()) // a tap after the send bar first only clears it
			click(p, R.id.view_float);
		click(p, R.id.ib_back);
		assertTrue(p.isFinishing());
		// The result carries Bob's play id, so the index learns which play was watched.
		Intent result = shadowOf(p).getResultIntent();
		assertEquals(bobs.id, result.getStringExtra("playId"));
	}

	@Test
	public void watchingToTheEndOffersTheShare() throws Exception {
		Store st = server.state();
		// Moves the stub clock forward by exactly the gap, so now() equals epoch + 3600
		// afterwards.
		server.advanceClock(st.epoch + 3600 - st.now()); // the third show begins
		loggedIn("bob@example.com", "Bob", "secret2");
		LivePlayActivity p = player();
		// Waits until the prepare progress view is hidden, i.e. the stream is playing.
		waitFor("playing", () -> p.findViewById(R.id.play_progress_prepare).getVisibility() != View.VISIBLE);

		// Runs 61 seconds of main-looper time, past the show's end, after which the player
		// finishes with result code 1122.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(p.isFinishing());
		assertEquals(1122, shadowOf(p).getResultCode());
		Intent result = shadowOf(p).getResultIntent();

		// Delivers the player's result to the index as if the player had returned to it.
		shadowOf(index).receiveResult(playIntent, 1122, result);
		// Waits for a dialog that really holds the share title, since the latest dialog alone
		// could be some other dialog.
		waitFor("the share dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.share_text_title) != null);
		Dialog share = ShadowDialog.getLatestDialog();
		assertEquals("恭喜你完成今日课程", ((TextView) share.findViewById(R.id.share_text_title)).getText().toString());
	}
}
