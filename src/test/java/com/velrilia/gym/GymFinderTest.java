/*
 * Drives the gym finder screen end to end against the stub server. It opens O2OActivity and waits
 * for the gyms of the first city. It then checks that city's pins and gym card on the map, the
 * area-grouped list page, and the class filter. Last, it checks the prompt for a city that is not
 * yet open. Three static helpers read view trees and the latest dialog, because several results
 * appear only as text nested in maps, popups and adapter rows.
 */
package com.velrilia.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.GymDetailActivity;
import com.velrilia.activity.O2OActivity;

/** The gym finder: cities, the gyms of a city on the map and list pages. */
public class GymFinderTest extends AppTest {

	/** Texts of the TextViews under a view, in order. */
	static List<String> texts(View v) {
		// Collects texts depth-first, so parent text comes before child text. A GONE or INVISIBLE
		// group hides its whole subtree, which keeps hidden map cards and rows out of the result.
		List<String> l = new ArrayList<String>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) l.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	static TextView withText(View root, String text) {
		// Returns the first TextView, in depth-first order, whose text equals the given text
		// exactly. Unlike texts(), it ignores visibility. It returns null when nothing matches, so
		// a later performClick() on that result would throw.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Yields null both when no dialog was ever shown and when the latest one was dismissed.
		// The cast assumes the id belongs to a TextView inside that dialog.
		return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void findsTheGymsOfTheFirstCityOnMapAndList() {
		O2OActivity a = Robolectric.buildActivity(O2OActivity.class, new Intent(app(), O2OActivity.class)).setup().get();
		TextView city = a.findViewById(R.id.o2o_text_city);
		// The static gym list fills in asynchronously. Waiting for exactly two entries ensures the
		// first city's reply has been applied before the city label is read.
		waitFor("gyms of the first city", () -> O2OActivity.getGymDetails().size() == 2);
		assertEquals("北京", city.getText().toString());
		assertEquals(3, O2OActivity.getGymTimesMax());

		// the map page: a pin per city and per gym; a gym pin shows its card, whose detail opens the gym
		View map = a.findViewById(R.id.main_mapView);
		assertTrue(texts(map).containsAll(List.of("北京", "上海", "朝阳健身中心", "海淀运动馆")));
		// Clicking the gym's own pin text is what fills the shared map card. The location and
		// detail fields read next belong to that card.
		withText(map, "海淀运动馆").performClick();
		assertEquals("中关村大街2号", ((TextView) a.findViewById(R.id.map_item_text_location)).getText().toString());
		click(a, R.id.map_item_text_detail);
		Intent detail = nextStarted("gym detail");
		assertEquals(GymDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("g2", detail.getStringExtra("id"));

		// the list page: gyms under their areas
		click(a, R.id.o2o_imagebutton_list);
		// Running the main looper lets the list page that the button switched to attach its
		// ListView and adapter before they are looked up.
		shadowOf(a.getMainLooper()).idle();
		ListView list = a.findViewById(R.id.fg_list_listview);
		List<String> rows = new ArrayList<String>();
		// Passing a null convertView makes the adapter inflate a fresh row for each position.
		// Every row's texts are therefore read, even rows the ListView never laid out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.addAll(texts(list.getAdapter().getView(i, null, list)));
		assertTrue(rows.toString(), rows.containsAll(List.of("朝阳区", "朝阳健身中心", "朝阳路1号", "海淀区", "海淀运动馆")));

		// the class filter keeps the gyms that teach it
		click(a, R.id.o2o_layout_selected);
		withText(shadowOf(app()).getLatestPopupWindow().getContentView(), "搏击").performClick();
		assertEquals("搏击", ((TextView) a.findViewById(R.id.o2o_text_selected)).getText().toString());
		// The adapter is the same object after filtering, so the rows are rebuilt from scratch to
		// reflect only the filtered gyms.
		rows.clear();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.addAll(texts(list.getAdapter().getView(i, null, list)));
		assertTrue(rows.toString(), rows.contains("海淀运动馆") && !rows.contains("朝阳健身中心"));

		// a city not yet open says so and keeps the current city
		click(a, R.id.o2o_layout_city);
		PopupWindow cities = shadowOf(app()).getLatestPopupWindow();
		withText(cities.getContentView(), "上海").performClick();
		// A city that is listed but has no gyms is answered by the tips dialog. The assertion on
		// the next line shows that the selection does not change the current city.
		assertEquals("上海  即将上线，敬请期待", dialogText(R.id.tips_text_msg));
		assertEquals("北京", city.getText().toString());
	}
}
