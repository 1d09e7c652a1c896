/*
 * Sets up a plan record and its before measurements through the API. It then checks
 * ReportActivity's progress text, the contrast table, the chart, and the before photo that opens
 * BodyDataActivity. An edit saved there is fed back to the report by hand, and the report reloads.
 * drawsBlue renders the chart under native graphics and looks for a pure blue pixel as the sign
 * that a line was drawn. The second test posts plays for every non-rest day of plan i1 so that the
 * rate reaches 100% and the after form can be opened.
 */
package com.velrilia.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BodyDataActivity;
import com.velrilia.activity.ReportActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;

/** The before/after report (ReportActivity): table, photos, line chart, and editing through body data. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the chart is drawn
public class ReportTest extends AppTest {

	/**
	 * The chart must already have a nonzero size, because createBitmap rejects zero width or
	 * height. Only an exact Color.BLUE pixel counts, and the scan stops at the first one found.
	 */
	static boolean drawsBlue(View chart) {
		Bitmap b = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(b));
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == Color.BLUE) return true;
		return false;
	}

	@Test
	public void reportShowsTheTableAndChartAndReloadsAfterAnEdit() throws Exception {
		loggedIn("jon@example.com", "Jon", "secret10");
		String recordId = PlanInfoTest.planChosen("i1");
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", recordId);
		// These two bracketed keys become the record's before weight and waistline, which appear
		// later as 60 and 72 in the table.
		datas.put("targets[weight]", "60");
		datas.put("targets[waistline]", "72");
		new Client().run(Config.URL_DOMAIN_API + "/intent/before/store", datas, 2, false);

		ReportActivity a = Robolectric.buildActivity(ReportActivity.class, new Intent(app(), ReportActivity.class).putExtra("id", recordId)).setup().get();
		TextView title = a.findViewById(R.id.label_button_title);
		// Once the title is filled in, the report has loaded. Every check below reads views set by
		// that load.
		waitFor("report", () -> "7天燃脂计划".equals(title.getText().toString()));
		// No plays exist yet, so the rate is 0% and the completed count is 0.
		assertEquals("0%", ((TextView) a.findViewById(R.id.report_text_rate)).getText().toString());
		assertEquals("已完成0次训练", ((TextView) a.findViewById(R.id.report_text_rate_name)).getText().toString());
		// The record was created in this test, so its start date is today in yyyy.MM.dd.
		assertEquals("开始时间" + new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date()),
				((TextView) a.findViewById(R.id.report_before_text_time)).getText().toString());
		LinearLayout table = a.findViewById(R.id.report_layout_contrast);
		// The table has six children. Row 1 holds weight with before 60 and after "-", since no
		// after data exists yet, and row 4 holds the waist value 72.
		assertEquals(6, table.getChildCount());
		View weight = table.getChildAt(1);
		assertEquals("体重", PlanInfoTest.text(weight, R.id.report_contrast_item_text_title));
		assertEquals("60", PlanInfoTest.text(weight, R.id.report_contrast_item_text_before));
		assertEquals("-", PlanInfoTest.text(weight, R.id.report_contrast_item_text_after));
		assertEquals("72", PlanInfoTest.text(table.getChildAt(4), R.id.report_contrast_item_text_before));
		// Waiting for a laid-out width matters because drawsBlue cannot make a bitmap of a
		// zero-sized view.
		waitFor("layout", () -> a.findViewById(R.id.report_chart_line).getWidth() > 0);
		assertTrue(drawsBlue(a.findViewById(R.id.report_chart_line)));

		// the before photo opens the before form; a saved form reloads the report
		ViewGroup photos = a.findViewById(R.id.report_layout_photo);
		// Child 1 of the photo strip holds the before photo. Its click opens BodyDataActivity with
		// type false, which is the before form, and the record id.
		photos.getChildAt(1).findViewById(R.id.report_photo_image_photo).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(BodyDataActivity.class.getName(), edit.getComponent().getClassName());
		assertFalse(edit.getBooleanExtra("type", true));
		assertEquals(recordId, edit.getStringExtra("id"));
		BodyDataActivity form = Robolectric.buildActivity(BodyDataActivity.class, edit).setup().get();
		LinearLayout fields = form.findViewById(R.id.bodydata_layout_form);
		// The form has six children: field 0 is weight, prefilled with the stored 60, and child 5
		// holds the submit button.
		waitFor("form", () -> fields.getChildCount() == 6);
		assertEquals("60", PlanInfoTest.text(fields.getChildAt(0), R.id.bodydata_item_edit_value));
		((EditText) fields.getChildAt(0).findViewById(R.id.bodydata_item_edit_value)).setText("59");
		fields.getChildAt(5).findViewById(R.id.bodydata_button_sure).performClick();
		waitFor("saved", form::isFinishing);
		// Each built activity is separate, so the form's result code is handed to the report by
		// hand. This is what triggers the reload awaited below.
		shadowOf(a).receiveResult(edit, shadowOf(form).getResultCode(), null);
		// The table is looked up again on each check because the reload may rebuild its rows.
		waitFor("reloaded", () -> "59".equals(PlanInfoTest.text(((LinearLayout) a.findViewById(R.id.report_layout_contrast)).getChildAt(1),
				R.id.report_contrast_item_text_before)));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	@Test
	public void theAfterTabOpensOnceThePlanIsDone() throws Exception {
		loggedIn("kim@example.com", "Kim", "secret11");
		String recordId = PlanInfoTest.planChosen("i1");
		// Plan i1's days in order. x is the 1-based day number, so the c2 at index 1 is posted
		// with x 2, and only the five non-rest days get a play.
		String[] days = {"c1", "c2", "c9", "c1", "c2", "c9", "c1"};
		for (int n = 0; n < days.length; n++) {
			if (days[n].equals("c9")) continue; // a rest day
			Map<String, Object> stage = new HashMap<String, Object>();
			stage.put("birthType", "intentrecord");
			stage.put("birthId", recordId);
			stage.put("x", String.valueOf(n + 1));
			// Each play is tied to the record by birthType intentrecord and birthId, which is what
			// counts it toward the report's rate.
			played(stage, days[n], 1800);
		}

		ReportActivity a = Robolectric.buildActivity(ReportActivity.class, new Intent(app(), ReportActivity.class).putExtra("id", recordId)).setup().get();
		waitFor("report", () -> "100%".equals(((TextView) a.findViewById(R.id.report_text_rate)).getText().toString()));
		// After switching to the after tab, report_button_change starts the form with type true,
		// the after form, instead of false.
		a.findViewById(R.id.report_layout_title_after).performClick();
		a.findViewById(R.id.report_button_change).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("type", false));
	}
}
