/*
 * Checks HomeActivity's tab switching, the training tab, and the red dot on the settings tab.
 * Timeline posts go straight through the app's Client, so the training tab has content to count.
 * StaticData.canRef, a static flag shared with the app, decides whether reopening the tab
 * refreshes the timeline. The page broadcast's "page" extra switches tabs by fragment name and
 * ignores unknown names. The dot clears only after both settings entries are opened in SetActivity
 * and the home resumes.
 */
package com.velrilia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.SetActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.data.StaticData;

/** HomeActivity's tabs: the training tab with its pages, switching and the red dot. */
public class TabsTest extends AppTest {

	static int hot(HomeActivity a) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.tv_timeline_user)).getRefreshableView();
		// The adapter of a ListView with headers or footers counts those extra views too, so they
		// are subtracted to leave just the posts.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void post(String text) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("text", text);
		// Posts with the current session's credentials, so the post belongs to whoever logged in
		// last.
		new Client().run(Config.URL_DOMAIN_API + "/timeline/post", datas, 2, false);
	}

	@Test
	public void theTrainingTabShowsCoursesAndTheTimeLineRefreshedWhenDue() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		post("第一天打卡");
		// Turning canRef off makes the first opening load the timeline once without a refresh.
		// That keeps the later counts deterministic.
		StaticData.canRef = false;
		HomeActivity a = HomeTest.home().get();
		a.findViewById(R.id.option_layout_intent).performClick();
		waitFor("courses", () -> {
			AdapterView<?> grid = ((PullToRefreshGridView) a.findViewById(R.id.course_gridview)).getRefreshableView();
			return grid.getAdapter() != null && grid.getAdapter().getCount() == 3;
		});
		waitFor("time line", () -> hot(a) == 1);
		// The current tab's button is disabled, so tapping it again does nothing.
		assertFalse(a.findViewById(R.id.option_layout_intent).isEnabled());

		post("第二天打卡");
		a.findViewById(R.id.option_layout_home).performClick();
		a.findViewById(R.id.option_layout_intent).performClick();
		// A condition that is true at once still lets pending work run. The count can then be
		// checked after any load would have happened.
		waitFor("nothing", () -> true);
		// With canRef still false, switching away and back keeps the old timeline, so the second
		// post is not yet shown.
		assertEquals(1, hot(a));

		// 30 minutes after the last load the tab refreshes the time line when it opens
		StaticData.canRef = true;
		a.findViewById(R.id.option_layout_home).performClick();
		a.findViewById(R.id.option_layout_intent).performClick();
		waitFor("refreshed time line", () -> hot(a) == 2);
		// The refresh clears canRef again, so the next opening does not reload until the flag is
		// set once more.
		assertFalse(StaticData.canRef);
	}

	@Test
	public void eachTabIsCreatedOnceAndThePageBroadcastSwitchesTabs() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		ActivityController<HomeActivity> c = HomeTest.home();
		HomeActivity a = c.get();
		View pager = a.findViewById(R.id.home_viewpager);
		a.findViewById(R.id.option_layout_setting).performClick();
		waitFor("profile", () -> HomeTest.text(a, R.id.fm_setting_button_title).equals("Ann"));
		assertFalse(pager.isShown());
		assertEquals(View.VISIBLE, a.findViewById(R.id.option_image_dot).getVisibility());

		a.sendBroadcast(new Intent("com.velrilia.updata.update.update.page").putExtra("page", "HomeFragment"));
		waitFor("home tab", () -> pager.isShown());
		// The same pager instance shows that switching back reuses the tab instead of recreating
		// it.
		assertSame(pager, a.findViewById(R.id.home_viewpager));
		assertFalse(a.findViewById(R.id.option_layout_home).isEnabled());
		// An unknown fragment name leaves the current tab in place.
		a.sendBroadcast(new Intent("com.velrilia.updata.update.update.page").putExtra("page", "NoSuchFragment"));
		waitFor("nothing", () -> true);
		assertTrue(pager.isShown());

		// the red dot goes once both the referral and the help entries of the settings were opened
		a.sendBroadcast(new Intent("com.velrilia.updata.update.update.page").putExtra("page", "SettingFragment"));
		waitFor("settings tab", () -> a.findViewById(R.id.fm_setting_button_title).isShown());
		// The home is paused and stopped while SetActivity runs, as it would be when one activity
		// covers another. Resuming the home is what updates the dot.
		c.pause().stop();
		SetActivity set = Robolectric.buildActivity(SetActivity.class, new Intent(a, SetActivity.class)).setup().get();
		set.findViewById(R.id.fm_st_button_askjoin).performClick();
		set.findViewById(R.id.fm_st_button_help).performClick();
		c.restart().start().resume();
		assertEquals(View.GONE, a.findViewById(R.id.option_image_dot).getVisibility());
	}
}
