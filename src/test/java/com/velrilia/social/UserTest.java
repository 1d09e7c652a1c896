/*
 * Drives a user's page as a guest and then as a logged-in follower, and goes on to the following
 * list and the letter screen, all against the stub server's Store. Each step clicks a view, waits
 * for the toast or row count that the server's answer brings, and checks the Store's follows. The
 * logged-in user page stays open to the end, so its later follow clicks make the following list
 * opened meanwhile reload.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.FindActivity;
import com.velrilia.activity.LetterActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.MyFloowActivity;
import com.velrilia.activity.UserTimeLineActivity;
import com.velrilia.stubserver.Store;

public class UserTest extends AppTest {

	/**
	 * Finds the TextView by id anywhere under page, which on the user page reaches the stats in
	 * its first row.
	 */
	private static String text(ViewGroup page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void userPageFollowUnfollowAndLetter() throws Exception {
		Store st = server.state();
		Store.User ann = Social.user(st, "u-ann", "Ann"), cat = Social.user(st, "u-cat", "Cat");
		// Ages of 20 and 10 seconds make t-a2 the newer post, shown first.
		Social.post(st, ann, "t-a1", "Ann的动态1", 20);
		Social.post(st, ann, "t-a2", "Ann的动态2", 10);

		// a guest may look, but is asked to log in to follow
		Intent page = new Intent(app(), UserTimeLineActivity.class).putExtra("id", ann.id);
		UserTimeLineActivity guest = Robolectric.buildActivity(UserTimeLineActivity.class, page).setup().get();
		ViewGroup rows = (ViewGroup) guest.findViewById(R.id.ll_user_time_line_addview);
		// Three rows: a first one holding the stats and the follow button, then her two posts, so
		// row 1 is her newest.
		waitFor("guest page", () -> rows.getChildCount() == 3);
		rows.findViewById(R.id.view_floow).performClick();
		// A guest's follow click offers a login dialog, whose button starts LoginActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_button_login).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted("login").getComponent().getClassName());

		// from a hot post's avatar
		loggedIn("bob@example.com", "Bob", "secret1");
		Store.User bob = st.user("bob@example.com");
		// Bob already follows Cat, who has no posts, so the hot list holds only Ann's two and his
		// following list starts with Cat.
		bob.follows.add(cat.id);
		FindActivity find = Robolectric.buildActivity(FindActivity.class, new Intent(app(), FindActivity.class)).setup().get();
		ListView hot = ((PullToRefreshListView) find.findViewById(R.id.tv_timeline_user)).getRefreshableView();
		waitFor("hot posts", () -> TimeLineTest.items(hot).getCount() == 2);
		Social.row(hot, 0).findViewById(R.id.iv_time_line_my_head).performClick();
		page = nextStarted("the user page");
		assertEquals(UserTimeLineActivity.class.getName(), page.getComponent().getClassName());
		UserTimeLineActivity a = Robolectric.buildActivity(UserTimeLineActivity.class, page).setup().get();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.ll_user_time_line_addview);
		waitFor("user page", () -> list.getChildCount() == 3);
		assertEquals("训练时长  0  分钟  |  ", text(list, R.id.tv_usertimeline_min));
		assertEquals("完成训练  0  次", text(list, R.id.tv_usertimeline_num));
		assertEquals("训练热量  0  千卡", text(list, R.id.tv_usertimeline_calorie));
		assertEquals("Ann的动态2", TimeLineTest.text(list.getChildAt(1)));

		// follow: Ann joins Cat in my following list
		list.findViewById(R.id.view_floow).performClick();
		waitFor("followed", () -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(bob.follows.contains(ann.id));
		MyFloowActivity following = Robolectric.buildActivity(MyFloowActivity.class,
				new Intent(app(), MyFloowActivity.class).putExtra("type", "floow")).setup().get();
		assertEquals("我的关注", ((TextView) following.findViewById(R.id.tv_public_title)).getText().toString());
		ListView users = ((PullToRefreshListView) following.findViewById(R.id.lv_myflloow)).getRefreshableView();
		waitFor("following", () -> TimeLineTest.items(users).getCount() == 2);
		assertEquals("Cat", ((TextView) Social.row(users, 0).findViewById(R.id.tv_myfloow_name)).getText().toString());
		// Position 2 because the pull list's header is position 0: Ann, item 1 of the adapter,
		// sits one past that.
		users.performItemClick(Social.row(users, 1), 2, 0);

		// at its end the following list stays as it is: only visitors' and likers' lists page
		shadowOf(users).getOnScrollListener().onScrollStateChanged(users, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// A list that does not page changes nothing to wait for, so the loop idles the main looper
		// for a second of real time before checking that no load showed.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, following.findViewById(R.id.ll_join).getVisibility());
		assertFalse("没有更多了".equals(ShadowToast.getTextOfLatestToast()));
		// The item click above started Ann's page with her id.
		assertEquals(ann.id, nextStarted("Ann's page").getStringExtra("id"));

		// unfollow: the following list reloads without her
		list.findViewById(R.id.view_floow).performClick();
		waitFor("unfollowed", () -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bob.follows.contains(ann.id));
		waitFor("following reloaded", () -> TimeLineTest.items(users).getCount() == 1);
		assertEquals("Cat", ((TextView) Social.row(users, 0).findViewById(R.id.tv_myfloow_name)).getText().toString());

		// a letter to her
		list.findViewById(R.id.view_sixin).performClick();
		Intent letter = nextStarted("the letter screen");
		assertEquals(LetterActivity.class.getName(), letter.getComponent().getClassName());
		assertEquals(ann.id, letter.getStringExtra("id"));
	}
}
