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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.FindActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.TimeLinePublishActivity;
import com.velrilia.stubserver.Store;

public class TimeLineTest extends AppTest {

	private Store.User ann, bob;

	/** Ann has 12 posts; Bob, logged in, follows her and has one of his own, the newest. */
	private void posts() throws Exception {
		Store st = server.state();
		ann = Social.user(st, "u-ann", "Ann");
		for (int n = 1; n <= 12; n++) Social.post(st, ann, "t-a" + n, "Ann的动态" + n, 100 - n);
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
		do {
			intent = nextStarted("the time line");
		} while (!intent.getComponent().getClassName().equals(FindActivity.class.getName()));
		return Robolectric.buildActivity(FindActivity.class, intent).setup().get();
	}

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
		waitFor("hot page 1", () -> items(hot).getCount() == 10);
		assertEquals("Bob的动态", text(Social.row(hot, 0)));
		assertEquals("Ann的动态4", text(Social.row(hot, 9)));

		// scrolled to the end: the next page
		hot.setSelection(hot.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(hot).getOnScrollListener().onScrollStateChanged(hot, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("hot page 2", () -> items(hot).getCount() == 13);
		assertEquals("Ann的动态1", text(Social.row(hot, 12)));

		// pulled down: page 1 again, with what came since
		Social.post(server.state(), ann, "t-a13", "刚刚发的", -1);
		pull.setRefreshing();
		waitFor("refreshed", () -> items(hot).getCount() == 10 && "刚刚发的".equals(text(Social.row(hot, 0))));
		assertFalse(pull.isRefreshing());

		// my posts: mine and those of whom I follow, newest first
		click(a, R.id.ll_right);
		assertEquals(View.VISIBLE, a.findViewById(R.id.sv_timeline).getVisibility());
		assertEquals(View.GONE, hot.getVisibility());
		ViewGroup mine = (ViewGroup) a.findViewById(R.id.ll_time_line_addview);
		assertEquals(10, mine.getChildCount());
		assertEquals("Bob的动态", text(mine.getChildAt(0)));
	}
}
