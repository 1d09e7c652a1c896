/*
 * Tests choosing a first plan on ChooseActivity and changing plan through IntentFragment and
 * IntentOkActivity. Both tests wait for the plan list to load from the server and pick a row with
 * performItemClick, which enables the setup button. The first test also opens a plan preview, sets
 * the plan up and lands on home with the new record active on the server. The second test confirms
 * the change in a dialog, gets the active record id passed to IntentOkActivity, and follows its
 * before-data and home buttons.
 */
package com.velrilia.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BodyDataActivity;
import com.velrilia.activity.ChooseActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.IntentOkActivity;
import com.velrilia.activity.SimplePlayActivity;
import com.velrilia.activity.conctoller.IntentFragment;
import com.velrilia.stubserver.Store;

/** Choosing a first plan (ChooseActivity) and changing plan (IntentFragment, IntentOkActivity). */
public class ChoosePlanTest extends AppTest {

	/** The row of the n-th plan (the list's header is row 0), once the list is laid out. */
	static View planRow(ListView list, int n) {
		// getChildAt only reaches rows that are on screen, so the wait needs row n to be laid out
		// and visible.
		waitFor("plan rows", () -> list.getChildCount() > n);
		return list.getChildAt(n);
	}

	@Test
	public void choosingAFirstPlanSetsItUpAndGoesHome() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		ChooseActivity a = Robolectric.buildActivity(ChooseActivity.class, new Intent(app(), ChooseActivity.class)).setup().get();
		ListView list = a.findViewById(R.id.choose1_list_intents);
		// Row 2, after the header at row 0, is the second plan.
		View row = planRow(list, 2);
		assertEquals("5天塑形计划", ((TextView) row.findViewById(R.id.choose1_item_text_name)).getText().toString());
		assertEquals("核心与体态", ((TextView) row.findViewById(R.id.choose1_item_text_context)).getText().toString());
		// Setup stays disabled until a plan is selected.
		assertFalse(a.findViewById(R.id.choose_button_setup).isEnabled());

		row.findViewById(R.id.choose1_item_button_play).performClick();
		Intent preview = nextStarted("preview");
		assertEquals(SimplePlayActivity.class.getName(), preview.getComponent().getClassName());
		// The preview URL is the stub server's base URL plus the plan's preview path.
		assertEquals(server.baseUrl() + "/media/preview/i2.mp4", preview.getStringExtra("videoUrl"));

		// Selects the row at list position 2 with id 2.
		list.performItemClick(row, 2, 2);
		waitFor("setup enabled", () -> a.findViewById(R.id.choose_button_setup).isEnabled());
		click(a, R.id.choose_button_setup);
		Intent home = nextStarted("home");
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		Store.User ann = server.state().user("ann@example.com");
		// The new record is the first in the store and becomes Ann's active one.
		assertEquals("i2", server.state().records.get(0).intentId);
		assertEquals(server.state().records.get(0).id, ann.activeRecordId);
	}

	@Test
	public void changingPlanConfirmsThenOffersBodyDataOrHome() throws Exception {
		loggedIn("bob@example.com", "Bob", "secret2");
		// A bare FragmentActivity hosts IntentFragment alone; executePendingTransactions adds the
		// fragment at once so its views can be found.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IntentFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = host.findViewById(R.id.choose1_list_intents);
		View row = planRow(list, 1);
		assertEquals("7天燃脂计划", ((TextView) row.findViewById(R.id.choose1_item_text_name)).getText().toString());
		list.performItemClick(row, 1, 1);
		waitFor("change enabled", () -> host.findViewById(R.id.fragment_intent_button_setup).isEnabled());
		assertEquals("更改计划", ((TextView) host.findViewById(R.id.fragment_intent_button_setup)).getText().toString());
		click(host, R.id.fragment_intent_button_setup);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The left button of the confirm dialog carries the change through.
		confirm.findViewById(R.id.intent_button_left).performClick();

		Intent ok = nextStarted("confirmation");
		assertEquals(IntentOkActivity.class.getName(), ok.getComponent().getClassName());
		String recordId = server.state().user("bob@example.com").activeRecordId;
		assertNotNull(recordId);
		assertEquals(recordId, ok.getStringExtra("recordId"));
		// The host closes after the change.
		assertTrue(host.isFinishing());

		IntentOkActivity okScreen = Robolectric.buildActivity(IntentOkActivity.class, ok).setup().get();
		click(okScreen, R.id.choose3_button_tobefore);
		Intent before = nextStarted("body data");
		assertEquals(BodyDataActivity.class.getName(), before.getComponent().getClassName());
		// The default of true means a missing "type" extra would fail; false asks for the before
		// form.
		assertFalse(before.getBooleanExtra("type", true));
		assertEquals(recordId, before.getStringExtra("id"));
		click(okScreen, R.id.choose3_button_to_index);
		assertEquals(HomeActivity.class.getName(), nextStarted("home").getComponent().getClassName());
	}
}
