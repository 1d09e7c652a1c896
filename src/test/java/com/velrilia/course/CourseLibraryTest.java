/*
 * Exercises the course grid on the home screen's training tab: the listing, the time and level
 * filters, the finish mark and opening a course. Filters are chosen through pick, which opens a
 * filter's pop-up and clicks an option by its text. Each pick narrows or widens the same adapter,
 * so the count is read from grid.getAdapter() after each one. Rows are built fresh by row and read
 * by title.
 */
package com.velrilia.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.data.Dao;

/** The course library: the course grid that the training tab pages, its filters and download marks. */
public class CourseLibraryTest extends AppTest {

	@Test
	public void trainingTabListsFiltersAndOpensCourses() throws Exception {
		// c2 is recorded as finished in Dao before the home screen opens, so the grid can show its
		// mark on first load.
		new Dao(app()).saveFinish("c2"); // c2's video is on the phone
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
		click(home, R.id.option_layout_intent);
		waitFor("the training tab", () -> home.findViewById(R.id.course_gridview) != null);
		// The pull-to-refresh wrapper is unwrapped to its inner GridView, which holds the adapter.
		GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.course_gridview)).getRefreshableView();
		waitFor("the course list", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		assertEquals("晨间燃脂", title(grid, 0));
		assertEquals(View.GONE, row(grid, 0).findViewById(R.id.btn_finish).getVisibility());
		assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.btn_finish).getVisibility());

		// over 20 minutes: only the 30-minute course
		pick(home, R.id.course_layout_class_time, "20分钟以上");
		assertEquals("20分钟以上", ((TextView) home.findViewById(R.id.course_text_class_time)).getText().toString());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("直播有氧操", title(grid, 0));
		// and medium level: nothing
		pick(home, R.id.course_layout_class_qiangdu, "中强度");
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("暂无搜索结果", ShadowToast.getTextOfLatestToast());
		// any time, medium level
		pick(home, R.id.course_layout_class_time, "全部");
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("核心塑形", title(grid, 0));

		// performItemClick needs a row view, and a freshly built one serves; the click opens
		// CourseActivity with the course id.
		grid.performItemClick(row(grid, 0), 0, 0);
		Intent open = nextStarted("the course screen");
		assertEquals(CourseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("c2", open.getStringExtra("id"));
	}

	private static View row(GridView grid, int n) {
		// Passing null as the convert view makes the adapter build a new row on each call,
		// whatever the grid has laid out.
		return grid.getAdapter().getView(n, null, grid);
	}

	private static String title(GridView grid, int n) {
		return ((TextView) row(grid, n).findViewById(R.id.tv_xljh_item_name)).getText().toString();
	}

	/** Opens a filter's pop-up and taps the option with this text. */
	private static void pick(HomeActivity home, int filter, String option) {
		click(home, filter);
		// The filter opens a PopupWindow, read back as the latest one Robolectric recorded for the
		// app.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertNotNull(popup);
		View cell = findText(popup.getContentView(), option);
		// The option text doubles as the failure message when no view shows it.
		assertNotNull(option, cell);
		cell.performClick();
	}

	/**
	 * Searches depth first, each parent before its children, and returns the first view whose text
	 * equals the option exactly, or null if none does.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int n = 0; n < g.getChildCount(); n++) {
				View found = findText(g.getChildAt(n), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
