/*
 * Drives the plan screens through Robolectric and checks both the views and the server's recorded
 * state. planChosen calls the setup endpoint directly and sets the selection pref, so a test can
 * start with a plan already active. ReportTest and ScheduleTest reuse planChosen and text for the
 * same purpose. The tests that need a session call loggedIn first, and each one waits for its
 * screen's asynchronous load before touching rows.
 */
package com.velrilia.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.MyPlanInfoActivity;
import com.velrilia.activity.PlanInfoActivity;
import com.velrilia.activity.PlanSelectActivity;
import com.velrilia.activity.SimplePlayActivity;
import com.velrilia.activity.XljhInfoActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.util.MyPreference;

/** Browsing plans (PlanSelectActivity), a plan's detail and selecting it (PlanInfoActivity, XljhInfoActivity). */
public class PlanInfoTest extends AppTest {

	/** A plan the user selected earlier, as PlanInfoActivity leaves it: the server's record and the pref. */
	static String planChosen(String intentId) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", intentId);
		// Posts the plan id to /intent/setup. The reply's data.recordId is the record that later
		// screens take as their id extra, unlike the plan id that the detail screens take.
		String reply = new Client().run(Config.URL_DOMAIN_API + "/intent/setup", datas, 2, false);
		// Without this pref, screens that read getIsSelect would treat the user as having no
		// active plan, even though the server has a record.
		MyPreference.getInstance(app()).setIsSelect(true);
		// If the reply lacks data or recordId, org.json throws here, so a failed setup stops the
		// calling test at once.
		return new org.json.JSONObject(reply).getJSONObject("data").getString("recordId");
	}

	/**
	 * Fails with an exception if the id is missing under parent or names a view that is not a
	 * TextView.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Intent started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null ? i : shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void browsingPlansMarksTheActiveOneAndOpensItsSchedule() throws Exception {
		loggedIn("cat@example.com", "Cat", "secret3");
		String recordId = planChosen("i1");
		PlanSelectActivity a = Robolectric.buildActivity(PlanSelectActivity.class, new Intent(app(), PlanSelectActivity.class)).setup().get();
		ListView list = a.findViewById(R.id.lv_plan);
		// The rows come from an asynchronous load. Reading children before both exist would find
		// an empty or partial list.
		waitFor("plans", () -> list.getChildCount() == 2);
		View active = list.getChildAt(0), other = list.getChildAt(1);
		// Plan i1 was made active above, so the test expects it first, with day count 7 and the
		// doing marker shown. The other row hides that marker.
		assertEquals("7", text(active, R.id.home_addview_day));
		assertEquals(View.VISIBLE, active.findViewById(R.id.home_addview_doing).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.home_addview_doing).getVisibility());

		// performItemClick goes through the list's item click listener as a tap would. The active
		// row sends the record id, not the plan id.
		list.performItemClick(active, 0, 0);
		Intent schedule = nextStarted("my plan");
		assertEquals(MyPlanInfoActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals(recordId, schedule.getStringExtra("id"));

		// The second row is not the active plan, so its click opens the plan's detail keyed by
		// plan id i2 instead of the schedule.
		list.performItemClick(other, 1, 1);
		Intent info = nextStarted("plan info");
		assertEquals(PlanInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("i2", info.getStringExtra("id"));

		// The play area inside a row starts the preview player. Its URL is built from the server
		// base and the plan id.
		other.findViewById(R.id.ll_xunlian_play).performClick();
		Intent preview = nextStarted("preview");
		assertEquals(SimplePlayActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/media/preview/i2.mp4", preview.getStringExtra("videoUrl"));
	}

	@Test
	public void planDetailListsItsDaysAndSelectingItSwitchesHomeToIt() throws Exception {
		loggedIn("dan@example.com", "Dan", "secret4");
		Intent start = new Intent(app(), PlanInfoActivity.class).putExtra("id", "i2").putExtra("type", "coursers");
		PlanInfoActivity a = Robolectric.buildActivity(PlanInfoActivity.class, start).setup().get();
		LinearLayout days = a.findViewById(R.id.ll_addview);
		// Plan i2 has five days, so five day rows must be built before the header and row texts
		// are read.
		waitFor("days", () -> days.getChildCount() == 5);
		assertEquals("5天塑形计划", text(a.getWindow().getDecorView(), R.id.tv_xljh_name));
		assertEquals("5天", text(a.getWindow().getDecorView(), R.id.tv_xljh_days));
		// Row 1 is the second day. Its label, course name and length come from that day's course.
		assertEquals("第2天", text(days.getChildAt(1), R.id.tv_xl_day));
		assertEquals("晨间燃脂", text(days.getChildAt(1), R.id.tv_xl_name));
		assertEquals("10min", text(days.getChildAt(1), R.id.tv_xl_time));

		days.getChildAt(1).performClick();
		Intent course = nextStarted("course");
		assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
		assertEquals("c1", course.getStringExtra("id"));

		// ll_start asks for confirmation in a dialog, and its left button confirms. Selection
		// completes asynchronously, so finishing is awaited before the pref, broadcast and server
		// are checked.
		click(a, R.id.ll_start);
		ShadowDialog.getLatestDialog().findViewById(R.id.intent_button_left).performClick();
		waitFor("selected", a::isFinishing);
		assertTrue(MyPreference.getInstance(app()).getIsSelect());
		// The first broadcast asks the host screen to switch to its HomeFragment page.
		Intent page = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals("com.velrilia.updata.update.update.page", page.getAction());
		assertEquals("HomeFragment", page.getStringExtra("page"));
		// The user's active record on the server must point at plan i2. This shows the selection
		// reached the server and did not only set the local pref.
		String recordId = server.state().user("dan@example.com").activeRecordId;
		assertEquals("i2", server.state().records.stream().filter(r -> r.id.equals(recordId)).findFirst().get().intentId);
	}

	@Test
	public void courseLibraryPlanDetailOpensTheDaysCourseAndSelectsThePlan() throws Exception {
		loggedIn("eve@example.com", "Eve", "secret5");
		// XljhInfoActivity shows plan i1's seven days. Unlike PlanInfoActivity, it hands over to
		// HomeActivity after selection.
		Intent start = new Intent(app(), XljhInfoActivity.class).putExtra("id", "i1").putExtra("type", "coursers");
		XljhInfoActivity a = Robolectric.buildActivity(XljhInfoActivity.class, start).setup().get();
		LinearLayout days = a.findViewById(R.id.ll_addview);
		waitFor("days", () -> days.getChildCount() == 7);

		days.getChildAt(1).performClick();
		Intent day = nextStarted("course");
		// Building CourseActivity from the very intent the row started checks that the id it
		// passed leads to the right course title.
		CourseActivity course = Robolectric.buildActivity(CourseActivity.class, day).setup().get();
		TextView title = course.findViewById(R.id.course_detail_text_course_detail_title);
		waitFor("course title", () -> "核心塑形".equals(title.getText().toString()));

		click(a, R.id.ll_start);
		ShadowDialog.getLatestDialog().findViewById(R.id.intent_button_left).performClick();
		Intent home = nextStarted("home");
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// assertFalse over noneMatch means at least one broadcast carries the finish action.
		assertFalse(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "com.velrilia.finish".equals(i.getAction())));
		assertTrue(MyPreference.getInstance(app()).getIsSelect());
		assertEquals("i1", server.state().records.get(0).intentId);
	}

	@Test
	public void withoutASessionSelectingIsRefusedAndTheScreenStays() {
		// There is no loggedIn call here. The detail still loads its seven days, but the server
		// refuses the selection request.
		Intent start = new Intent(app(), PlanInfoActivity.class).putExtra("id", "i1").putExtra("type", "coursers");
		PlanInfoActivity a = Robolectric.buildActivity(PlanInfoActivity.class, start).setup().get();
		LinearLayout days = a.findViewById(R.id.ll_addview);
		waitFor("days", () -> days.getChildCount() == 7);
		click(a, R.id.ll_start);
		ShadowDialog.getLatestDialog().findViewById(R.id.intent_button_left).performClick();
		// The fixed one-second wait lets the refused reply be handled. Without it, the negative
		// checks below could pass before the request returned.
		long replied = System.currentTimeMillis() + 1000; // the refusal changes nothing to wait for
		waitFor("reply", () -> System.currentTimeMillis() > replied);
		// The screen stays open, the pref stays unset and the server holds no record.
		assertFalse(a.isFinishing());
		assertFalse(MyPreference.getInstance(app()).getIsSelect());
		assertTrue(server.state().records.isEmpty());
	}
}
