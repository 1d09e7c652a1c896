/*
 * Drives the time line screens against the stub server's Store. posts() seeds one followed author
 * with twelve posts and the logged-in user with one newer post. Each test then opens a screen,
 * waits for the server's answer to show in its list, and checks rows by their post text. The hot
 * list pages ten at a time, so the counts 10 and 13 follow from the 13 seeded posts. The static
 * items and text helpers read a list past its pull header row and read a row's text; UserTest
 * reuses both.
 */
package com.velrilia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.FindActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.PhotoFragment;
import com.velrilia.activity.TimeLineActivity;
import com.velrilia.activity.TimeLineInfoActivity;
import com.velrilia.activity.TimeLinePublishActivity;
import com.velrilia.stubserver.Store;

public class TimeLineTest extends AppTest {

	/**
	 * Set by posts(); the tests read bob's id and likes once his login has made him a server user.
	 */
	private Store.User ann, bob;

	/** Ann has 12 posts; Bob, logged in, follows her and has one of his own, the newest. */
	private void posts() throws Exception {
		Store st = server.state();
		ann = Social.user(st, "u-ann", "Ann");
		// Ages of 100 - n give Ann's posts 99 down to 88 seconds, so t-a12 is her newest and t-a1
		// her oldest; Bob's post at age 0 is newer than all of them.
		for (int n = 1; n <= 12; n++) Social.post(st, ann, "t-a" + n, "Ann的动态" + n, 100 - n);
		// Bob exists as a server user only after loggedIn, so his follows and post are set after
		// it.
		loggedIn("bob@example.com", "Bob", "secret1");
		bob = st.user("bob@example.com");
		bob.follows.add(ann.id);
		Social.post(st, bob, "t-b1", "Bob的动态", 0);
	}

	/** The time line as the settings tab opens it. */
	private FindActivity timeLine() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
		click(home, R.id.option_layout_setting);
		waitFor("the settings tab", () -> home.findViewById(R.id.btn_timeline) != null);
		click(home, R.id.btn_timeline);
		Intent intent;
		// The home screen may start other activities before the time line, so started intents are
		// consumed until one names FindActivity.
		do {
			intent = nextStarted("the time line");
		} while (!intent.getComponent().getClassName().equals(FindActivity.class.getName()));
		return Robolectric.buildActivity(FindActivity.class, intent).setup().get();
	}

	/**
	 * The pull list adds a header as its row 0, so this count is of posts only; Social.row
	 * likewise indexes the unwrapped adapter.
	 */
	static ListAdapter items(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.tv_time_line_my_content)).getText().toString();
	}

	@Test
	public void hotAndMyPostsPageAndRefresh() throws Exception {
		posts();
		FindActivity a = timeLine();
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.tv_timeline_user);
		ListView hot = pull.getRefreshableView();
		// Page 1 is the ten newest: Bob's post, then t-a12 down to t-a4, which lands at row 9.
		waitFor("hot page 1", () -> items(hot).getCount() == 10);
		assertEquals("Bob的动态", text(Social.row(hot, 0)));
		assertEquals("Ann的动态4", text(Social.row(hot, 9)));

		// scrolled to the end: the next page
		hot.setSelection(hot.getCount() - 1);
		// Runs the queued layout of the selection, so the list shows its last row when the idle
		// scroll state is reported next.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(hot).getOnScrollListener().onScrollStateChanged(hot, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The three oldest posts append to the ten, giving 13 items with t-a1 last at index 12.
		waitFor("hot page 2", () -> items(hot).getCount() == 13);
		assertEquals("Ann的动态1", text(Social.row(hot, 12)));

		// pulled down: page 1 again, with what came since
		Social.post(server.state(), ann, "t-a13", "刚刚发的", -1);
		pull.setRefreshing();
		// A count back at 10 shows the refresh replaced the list with page 1 rather than appending
		// to the 13.
		waitFor("refreshed", () -> items(hot).getCount() == 10 && "刚刚发的".equals(text(Social.row(hot, 0))));
		// The screen must call onRefreshComplete once the page arrives; while the layout stays
		// refreshing, canPull refuses every later pull.
		assertFalse(pull.isRefreshing());

		// my posts: mine and those of whom I follow, newest first
		click(a, R.id.ll_right);
		assertEquals(View.VISIBLE, a.findViewById(R.id.sv_timeline).getVisibility());
		assertEquals(View.GONE, hot.getVisibility());
		ViewGroup mine = (ViewGroup) a.findViewById(R.id.ll_time_line_addview);
		// Ten rows although Bob has one post: the rest are Ann's, whom he follows, and this tab
		// also stops at ten.
		assertEquals(10, mine.getChildCount());
		assertEquals("Bob的动态", text(mine.getChildAt(0)));
	}

	@Test
	public void aDragDownAtTheTopRefreshesWithTheNewPostFirst() throws Exception {
		posts();
		FindActivity a = Robolectric.buildActivity(FindActivity.class, new Intent(app(), FindActivity.class)).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.tv_timeline_user);
		ListView hot = pull.getRefreshableView();
		waitFor("hot page 1", () -> items(hot).getCount() == 10);
		Social.post(server.state(), ann, "t-a13", "刚刚发的", -1);

		// a scroll that comes to rest at the top, then the pull itself
		shadowOf(hot).getOnScrollListener().onScrollStateChanged(hot, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		long t = SystemClock.uptimeMillis();
		// The down at y 20 comes while the list is at its top; the move to 120 passes the touch
		// slop, so the layout takes the gesture, and the up at 400 lies 380 below the down, past
		// the 64 dp pull distance.
		float[] ys = {20, 120, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
		waitFor("refreshed", () -> !pull.isRefreshing() && "刚刚发的".equals(text(Social.row(hot, 0))));
	}

	@Test
	public void publishLikeShareAndDelete() throws Exception {
		posts();
		FindActivity a = Robolectric.buildActivity(FindActivity.class, new Intent(app(), FindActivity.class)).setup().get();
		ListView hot = ((PullToRefreshListView) a.findViewById(R.id.tv_timeline_user)).getRefreshableView();
		waitFor("hot page 1", () -> items(hot).getCount() == 10);

		// publish: text capped at 500, a photo from the camera
		click(a, R.id.edit_timeline);
		Intent intent = nextStarted("the publish screen");
		assertEquals(TimeLinePublishActivity.class.getName(), intent.getComponent().getClassName());
		TimeLinePublishActivity p = Robolectric.buildActivity(TimeLinePublishActivity.class, intent).setup().get();
		TextView edit = (TextView) p.findViewById(R.id.ed_publish);
		// Six hundred copies of one character; the field keeps only 500, and its counter shows
		// that cap.
		edit.setText(new String(new char[600]).replace('\0', '练'));
		assertEquals(500, edit.length());
		assertEquals("500/500", ((TextView) p.findViewById(R.id.tv_input)).getText().toString());
		// A blank text is refused with the prompt toast, before anything is sent.
		edit.setText(" ");
		click(p, R.id.btn_publich);
		assertEquals("请输入发布内容...", ShadowToast.getTextOfLatestToast());
		// The capture needs mounted storage and a provider under the media store authority that
		// answers the screen's call for the output path.
		Social.camera();
		GridView grid = (GridView) p.findViewById(R.id.noScrollgridview);
		// Item 0 of the photo grid opens the picker dialog; its content entry starts the capture
		// request that takePicture answers with a green JPEG.
		grid.performItemClick(Social.row(grid, 0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
		Social.takePicture(p, Color.GREEN);
		// The photo is uploaded as soon as it is taken, before the post itself is published.
		waitFor("photo uploaded", () -> server.state().photoIds.size() == 1);
		assertEquals(2, grid.getAdapter().getCount());
		edit.setText("今天练了腿");
		click(p, R.id.btn_publich);
		waitFor("published", p::isFinishing);
		// The published post is the last one the server stored.
		Store.Post post = server.state().posts.get(server.state().posts.size() - 1);
		assertEquals("今天练了腿", post.text);
		assertEquals(bob.id, post.userId);
		assertEquals(1, post.photos.size());

		// the list reloads with it, on the my-posts tab
		ViewGroup mine = (ViewGroup) a.findViewById(R.id.ll_time_line_addview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.sv_timeline).getVisibility());
		// A reload rather than a local insert: the tab still shows ten rows, now with the new post
		// first.
		waitFor("my posts reloaded", () -> mine.getChildCount() == 10 && "今天练了腿".equals(text(mine.getChildAt(0))));
		View row = mine.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_only_one).getVisibility());

		// like, then take it back
		row.findViewById(R.id.ll_zan).performClick();
		waitFor("liked", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", ((TextView) row.findViewById(R.id.tv_like_count)).getText().toString());
		assertTrue(post.likes.contains(bob.id));
		row.findViewById(R.id.ll_zan).performClick();
		waitFor("unliked", () -> "取消点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", ((TextView) row.findViewById(R.id.tv_like_count)).getText().toString());
		assertTrue(post.likes.isEmpty());

		// share to WeChat, which is not installed here
		row.findViewById(R.id.ll_more).performClick();
		// The title entry of the more dialog opens the share dialog, whose text puts a fixed
		// prefix before the post's own text.
		ShadowDialog.getLatestDialog().findViewById(R.id.title).performClick();
		android.app.Dialog share = ShadowDialog.getLatestDialog();
		assertEquals("我在沸腾时刻更新状态：今天练了腿", ((TextView) share.findViewById(R.id.tv_timeline_shair_content)).getText().toString());
		share.findViewById(R.id.share_button_weixin).performClick();
		assertEquals("未安装微信或者版本太低", ShadowToast.getTextOfLatestToast());

		// delete, confirmed
		row.findViewById(R.id.ll_more).performClick();
		View delete = ShadowDialog.getLatestDialog().findViewById(R.id.content);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_button_register).performClick();
		waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.state().posts.contains(post));
		// Deletion reloads the tab, which again leads with Bob's older post.
		waitFor("my posts reloaded", () -> mine.getChildCount() == 10 && "Bob的动态".equals(text(mine.getChildAt(0))));

		// a hot post: like; no delete offered for it
		View first = Social.row(hot, 1);
		assertEquals("Ann的动态12", text(first));
		first.findViewById(R.id.ll_zan).performClick();
		waitFor("hot liked", () -> "1".equals(((TextView) first.findViewById(R.id.tv_like_count)).getText().toString()));
		assertTrue(server.state().posts.stream().anyMatch(x -> x.id.equals("t-a12") && x.likes.contains(bob.id)));
		first.findViewById(R.id.ll_more).performClick();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.content).getVisibility());
	}

	@Test
	public void detailPhotoPagerAndTheTwins() throws Exception {
		posts();
		// Two photos on t-a12, added before the screen loads, make its row show the several-photo
		// views such as iv_much_1.
		Store.Post two = server.state().posts.stream().filter(x -> x.id.equals("t-a12")).findFirst().get();
		two.photos.add("/img/p1.png");
		two.photos.add("/img/p2.png");
		FindActivity a = Robolectric.buildActivity(FindActivity.class, new Intent(app(), FindActivity.class)).setup().get();
		ListView hot = ((PullToRefreshListView) a.findViewById(R.id.tv_timeline_user)).getRefreshableView();
		waitFor("hot page 1", () -> items(hot).getCount() == 10);
		View row = Social.row(hot, 1);

		// the photos page through
		row.findViewById(R.id.iv_much_1).performClick();
		Intent intent = nextStarted("the photo pager");
		assertEquals(PhotoFragment.class.getName(), intent.getComponent().getClassName());
		PhotoFragment photos = Robolectric.buildActivity(PhotoFragment.class, intent).setup().get();
		ViewPager pager = (ViewPager) photos.findViewById(R.id.photo_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// A tap on a photo closes the pager.
		pager.findViewById(R.id.iv_photo).performClick();
		assertTrue(photos.isFinishing());

		// the detail: liked there, the list follows when it closes
		row.findViewById(R.id.tv_time_line_my_content).performClick();
		intent = nextStarted("the detail");
		assertEquals(TimeLineInfoActivity.class.getName(), intent.getComponent().getClassName());
		TimeLineInfoActivity info = Robolectric.buildActivity(TimeLineInfoActivity.class, intent).setup().get();
		ViewGroup card = (ViewGroup) info.findViewById(R.id.ll_time_line_addview);
		waitFor("the post", () -> card.getChildCount() == 1);
		assertEquals("Ann的动态12", text(card.getChildAt(0)));
		card.findViewById(R.id.ll_zan).performClick();
		waitFor("liked", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(two.likes.contains(bob.id));
		info.findViewById(R.id.a_comment_imagebutton_back).performClick();
		// Runs what closing the detail left queued on the main looper, before the hot row is read
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ((TextView) Social.row(hot, 1).findViewById(R.id.tv_like_count)).getText().toString());

		// the older own-posts screen
		TimeLineActivity old = Robolectric.buildActivity(TimeLineActivity.class, new Intent(app(), TimeLineActivity.class)).setup().get();
		ViewGroup mine = (ViewGroup) old.findViewById(R.id.ll_time_line_addview);
		// Ten rows again with only one post of Bob's: this screen also lists the posts of users he
		// follows.
		waitFor("own posts", () -> mine.getChildCount() == 10);
		assertEquals("Bob的动态", text(mine.getChildAt(0)));

		// the twin tab page: the training tab's second page
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
		click(home, R.id.option_layout_intent);
		waitFor("the training tab", () -> home.findViewById(R.id.train_viewpager) != null);
		((ViewPager) home.findViewById(R.id.train_viewpager)).setCurrentItem(1);
		// The page's views appear only once the pager has made that page.
		waitFor("the time line page", () -> home.findViewById(R.id.tv_timeline_user) != null);
		ListView tab = ((PullToRefreshListView) home.findViewById(R.id.tv_timeline_user)).getRefreshableView();
		// Bob's t-b1 is newer, yet t-a12 with its one like comes first here, so this list puts
		// likes before age.
		waitFor("its hot posts", () -> items(tab).getCount() == 10);
		assertEquals("Ann的动态12", text(Social.row(tab, 0))); // the liked one leads
	}
}
