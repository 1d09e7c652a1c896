/*
 * Exercises the comment list on the coach page (InformationActivity with type 2 and id k1) and
 * CommentPublishActivity. comment seeds Store.Comment rows straight into the stub server. The
 * tests check paging of ten per request, by the footer button or by scrolling to the end, and
 * folded and expanded replies. They also check a guest's login prompt, posting and replying, and
 * publishing with a camera photo, after which the coach page's list reloads. Static state in Bimp
 * holds the picked photos between the publish screen and the upload.
 */
package com.velrilia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CommentPublishActivity;
import com.velrilia.activity.InformationActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.PhotoActivity;
import com.velrilia.stubserver.Store;
import com.velrilia.util.Bimp;

public class CommentTest extends AppTest {

	/** A comment by someone else on the coach's page (a reply when parent is given). */
	private Store.Comment comment(Store.User by, String id, String content, Store.Comment parent) {
		// Every comment is attached to the coach with id k1, the page coachPage opens.
		Store.Comment c = new Store.Comment();
		c.id = id;
		c.userId = by.id;
		c.birthType = "coach";
		c.birthId = "k1";
		c.content = content;
		// The time comes from the stub store's clock.
		c.time = server.state().now();
		if (parent != null) {
			// Replies are one level deep here: parent and root are both the parent's id, and atId
			// names the parent's author, whom the reply row shows as the one answered.
			c.parentId = c.rootId = parent.id;
			c.atId = parent.userId;
		}
		server.state().comments.add(c);
		return c;
	}

	/** The coach page as the course screen opens it (coach name clicked). */
	private InformationActivity coachPage() {
		// as on a phone in the hand, nothing holds focus: a focused footer would keep the list at its end
		new Instrumentation().setInTouchMode(true);
		// Type 2 with id k1 selects the coach page, matching the birthType and birthId seeded
		// above.
		Intent intent = new Intent(app(), InformationActivity.class);
		intent.putExtra("type", 2);
		intent.putExtra("id", "k1");
		return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
	}

	@Test
	public void commentsPageRepliesAndPosting() throws Exception {
		Store.User ann = Social.user(server.state(), "u-ann", "Ann");
		Store.Comment first = comment(ann, "cm-first", "第一条", null);
		// Four replies under the first comment; the page shows three of them until more is tapped.
		for (int n = 1; n <= 4; n++) comment(ann, "cm-r" + n, "回复" + n, first);
		// Ten more top-level comments make eleven, one more than the first page holds.
		for (int n = 2; n <= 11; n++) comment(ann, "cm-" + n, "评论" + n, null);

		// a guest sees the comments but is asked to log in or register to post
		InformationActivity a = coachPage();
		ListView list = (ListView) a.findViewById(R.id.comment_list_comment);
		// Ten rows plus the footer button, which the list counts as an item.
		waitFor("first page", () -> list.getAdapter().getCount() == 11); // 10 and the footer
		// The last seeded top-level comment heads the list.
		assertEquals("评论11", ((TextView) Social.row(list, 0).findViewById(R.id.comment_item_text_content)).getText().toString());
		a.findViewById(R.id.comment_layout_write_send).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.findViewById(R.id.dialog_rl_button_login).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted("login").getComponent().getClassName());

		// more: the footer loads the last page, then there is no more
		Button footer = (Button) shadowOf(list).getFooterViews().get(0);
		footer.performClick();
		// Eleven rows plus the footer; the first seeded comment is the eleventh row, index 10.
		waitFor("second page", () -> list.getAdapter().getCount() == 12);
		View last = Social.row(list, 10);
		assertEquals("第一条", ((TextView) last.findViewById(R.id.comment_item_text_content)).getText().toString());
		assertEquals("没有更多", footer.getText().toString());
		// Only three of the four replies are shown inline, and the more button is visible.
		assertEquals(3, ((LinearLayout) last.findViewById(R.id.comment_item_layout_descents)).getChildCount());

		// more replies: all four come
		Button more = (Button) last.findViewById(R.id.comment_item_button_more_descents);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		LinearLayout descents = (LinearLayout) last.findViewById(R.id.comment_item_layout_descents);
		// After the tap, all four replies are in the row's reply layout.
		waitFor("all replies", () -> descents.getChildCount() == 4);
		assertTrue(((TextView) descents.getChildAt(0).findViewById(R.id.descents_item_text_context)).getText().toString().startsWith("Ann 回复 Ann：回复1"));

		// a registered user posts: shown at once, held by the server
		loggedIn("bob@example.com", "Bob", "secret1");
		TextView write = (TextView) a.findViewById(R.id.comment_edit_write);
		write.setText("教练讲得好");
		a.findViewById(R.id.comment_layout_write_send).performClick();
		// The toast and the new top row are checked right after the tap, while the stored comment
		// is polled for below.
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals("教练讲得好", ((TextView) Social.row(list, 0).findViewById(R.id.comment_item_text_content)).getText().toString());
		assertEquals("Bob", ((TextView) Social.row(list, 0).findViewById(R.id.comment_item_text_author)).getText().toString());
		waitFor("comment stored", () -> server.state().comments.stream().anyMatch(c -> "教练讲得好".equals(c.content)
				&& "coach".equals(c.birthType) && "k1".equals(c.birthId) && c.parentId == null));

		// a reply to a comment goes under it
		Social.row(list, 1).findViewById(R.id.comment_item_button_reply).performClick();
		// Row 0 is now the new post, so the tapped row 1 is the seeded comment cm-11, whose author
		// the hint names and whose id the reply must carry as parentId.
		assertEquals("回复  Ann: ", write.getHint().toString());
		write.setText("同意");
		a.findViewById(R.id.comment_layout_write_send).performClick();
		waitFor("reply stored", () -> server.state().comments.stream().anyMatch(c -> "同意".equals(c.content) && "cm-11".equals(c.parentId)));
	}

	@Test
	public void scrollingToTheEndLoadsTheLastPage() throws Exception {
		Store.User ann = Social.user(server.state(), "u-ann", "Ann");
		for (int n = 1; n <= 11; n++) comment(ann, "cm-" + n, "评论" + n, null);
		ListView list = (ListView) coachPage().findViewById(R.id.comment_list_comment);
		waitFor("first page", () -> list.getAdapter().getCount() == 11);
		// onScroll with first visible 1, 10 visible and 11 total: 1 + 10 reaches the total, the
		// end-of-list case that loads the next page.
		shadowOf(list).getOnScrollListener().onScroll(list, 1, 10, 11);
		waitFor("last page", () -> list.getAdapter().getCount() == 12);
		// The next page brings the one remaining comment, the first seeded one, at index 10 behind
		// the ten newer ones.
		assertEquals("评论1", ((TextView) Social.row(list, 10).findViewById(R.id.comment_item_text_content)).getText().toString());
	}

	@Test
	public void commentWithAPhotoTakenByTheCamera() throws Exception {
		loggedIn("bob@example.com", "Bob", "secret1");
		InformationActivity page = coachPage();
		ListView list = (ListView) page.findViewById(R.id.comment_list_comment);
		// With no comments, the first load already sets the footer to its no-more text.
		waitFor("empty list", () -> "没有更多".equals(((Button) shadowOf(list).getFooterViews().get(0)).getText().toString()));

		Social.camera();
		Intent intent = new Intent(app(), CommentPublishActivity.class);
		intent.putExtra("birthType", "coach");
		intent.putExtra("birthId", "k1");
		CommentPublishActivity a = Robolectric.buildActivity(CommentPublishActivity.class, intent).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.noScrollgridview);
		// Before a photo is picked, the grid holds only the add cell.
		assertEquals(1, grid.getAdapter().getCount()); // the add cell
		// Tapping the add cell opens a dialog, whose view with id content is tapped before the
		// picture is taken.
		grid.performItemClick(Social.row(grid, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
		Social.takePicture(a, Color.BLUE);
		// Bimp.photoIds is static; one id there means the picked photo was uploaded.
		waitFor("photo uploaded", () -> Bimp.photoIds.size() == 1);
		assertEquals(2, grid.getAdapter().getCount()); // the photo and the add cell

		// the picked photo opens in the viewer
		grid.performItemClick(Social.row(grid, 0), 0, 0);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is told to start at the tapped photo, index 0.
		assertEquals(0, viewer.getIntExtra("index", -1));
		// The viewer is built only to check that it sets up from that intent.
		Robolectric.buildActivity(PhotoActivity.class, viewer).setup();

		// nothing typed: refused
		a.findViewById(R.id.btn_publich).performClick();
		// Empty text is refused with a toast even though a photo is attached.
		assertEquals("请输入发布内容...", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.ed_publish)).setText("练完了");
		a.findViewById(R.id.btn_publich).performClick();
		waitFor("published", a::isFinishing);
		// The store held no comments before, so index 0 is the one just published.
		Store.Comment c = server.state().comments.get(0);
		assertEquals("练完了", c.content);
		assertEquals(1, c.photos.size());
		// The photo id refers to a file held by the stub server.
		assertTrue(server.state().files.containsKey(c.photos.get(0)));
		// The static picked-photo list is emptied after publishing, so no photo carries over to a
		// later publish.
		assertTrue(Bimp.drr.isEmpty());

		// the coach page's comments reload with the photo
		waitFor("comment page reloaded", () -> list.getAdapter().getCount() == 2);
		// With one photo, the photo strip and the first image slot are shown and the second slot
		// is hidden.
		assertEquals(View.VISIBLE, Social.row(list, 0).findViewById(R.id.ll_comment).getVisibility());
		assertEquals(View.VISIBLE, Social.row(list, 0).findViewById(R.id.iv_comment_1).getVisibility());
		assertEquals(View.GONE, Social.row(list, 0).findViewById(R.id.iv_comment_2).getVisibility());

		// a text comment sent from the page shows no photos; the one with the photo keeps it
		((TextView) page.findViewById(R.id.comment_edit_write)).setText("再来一条");
		page.findViewById(R.id.comment_layout_write_send).performClick();
		assertEquals("再来一条", ((TextView) Social.row(list, 0).findViewById(R.id.comment_item_text_content)).getText().toString());
		// The text-only comment hides the photo strip, while the photo comment, now second, still
		// shows its image.
		assertEquals(View.GONE, Social.row(list, 0).findViewById(R.id.ll_comment).getVisibility());
		assertEquals(View.VISIBLE, Social.row(list, 1).findViewById(R.id.iv_comment_1).getVisibility());
	}
}
