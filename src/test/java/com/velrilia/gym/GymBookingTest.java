/*
 * Drives gym booking from the list page and the detail screen against the test server, covering
 * the monthly booking cap and each refusal dialog. The helpers prepare the server state the
 * booking checks read: a phone set directly on the server's user, and a card bought through the
 * same payment endpoints the app calls. Dialog texts are read with GymFinderTest helpers and
 * polled with waitFor, because answers come back from requests. Each refusal is checked by the
 * screen its button or link starts, and every refusal test ends with no booking stored.
 */
package com.velrilia.gym;

import static com.velrilia.gym.GymFinderTest.dialogText;
import static com.velrilia.gym.GymFinderTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.ActivateActivity;
import com.velrilia.activity.BindingPhoneActivity;
import com.velrilia.activity.GymDetailActivity;
import com.velrilia.activity.O2OActivity;
import com.velrilia.activity.PayActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.data.UserBrief;
import com.velrilia.stubserver.Store;
import com.velrilia.stubserver.StubServer;

/** Booking a gym from the list page and from its detail screen, with each answer the screens name. */
public class GymBookingTest extends AppTest {

	/**
	 * The same address is used by loggedIn and withPhone, so the phone lands on the logged-in
	 * user.
	 */
	static final String EMAIL = "amy@example.com";

	/** The user's phone, bound as BindingPhoneActivity would have it on the server. */
	Store.User withPhone() {
		// Writes the phone straight onto the server's user, skipping the binding screen.
		Store.User u = server.state().user(EMAIL);
		u.phone = "13800138000";
		return u;
	}

	/** A card bought the way the app buys it: an order, paid by the test's own call, then checked. */
	static void holdCard(StubServer server) throws Exception {
		// Orders the monthly card, marks the order paid on the server, then requests the order
		// status as the purchase flow does; that reply is not read.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", "i_card_month");
		String reply = new Client().run(Config.URL_DOMAIN_API + "/payment/order/alipaynative", datas, 2, false);
		// Takes the order id from the reply's data.orderId.
		String orderId = new JSONObject(reply).getJSONObject("data").getString("orderId");
		server.markOrderPaid(orderId);
		datas.clear();
		datas.put("orderId", orderId);
		new Client().run(Config.URL_DOMAIN_API + "/payment/order/status", datas, 2, false);
	}

	/**
	 * Scans only the list's current children, so the rows must already be laid out. Returns null
	 * when no row holds the gym name.
	 */
	static View row(ListView list, String gym) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (withText(list.getChildAt(i), gym) != null) return list.getChildAt(i);
		return null;
	}

	@Test
	public void cardHolderBooksFromTheListUntilTheMonthlyCap() throws Exception {
		loggedIn(EMAIL, "Amy", "secret1");
		withPhone();
		holdCard(server);
		O2OActivity a = Robolectric.buildActivity(O2OActivity.class, new Intent(app(), O2OActivity.class)).setup().get();
		// Waits until the static gym list holds both gyms.
		waitFor("gyms", () -> O2OActivity.getGymDetails().size() == 2);
		click(a, R.id.o2o_imagebutton_list);
		// Switching to the list view posts work on the main looper; idling lays out the rows.
		shadowOf(a.getMainLooper()).idle();
		ListView list = a.findViewById(R.id.fg_list_listview);

		// Books the same gym three times. Each dialog's remaining count drops in turn: 2, 1, then
		// 0.
		for (int n = 1; n <= 3; n++) {
			row(list, "朝阳健身中心").findViewById(R.id.gym_list_item_layout_yuding).performClick();
			// The lambda needs an effectively final copy of the loop counter.
			final int booked = n;
			waitFor("booking " + n, () -> server.state().bookings.size() == booked && ShadowDialog.getLatestDialog().findViewById(R.id.tips_text_msg) != null
					&& dialogText(R.id.tips_text_msg) != null && dialogText(R.id.tips_text_msg).contains("还可预约" + (3 - booked) + "次"));
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertEquals("g1", server.state().bookings.get(0).gymId);
		// With the last dialog dismissed, dialogText finds no message.
		assertTrue(dialogText(R.id.tips_text_msg) == null);

		// the cap reached: the list, fetched again, greys that gym out
		O2OActivity.go();
		waitFor("new list", () -> O2OActivity.getGymDetails().get(0).getTimesConsumed() == 3);
		shadowOf(a.getMainLooper()).idle();
		// The capped gym's booking button is disabled, while the other gym's stays enabled.
		assertFalse(row(list, "朝阳健身中心").findViewById(R.id.gym_list_item_layout_yuding).isEnabled());
		assertTrue(row(list, "海淀运动馆").findViewById(R.id.gym_list_item_layout_yuding).isEnabled());
	}

	GymDetailActivity detail() {
		// The like button becoming visible marks the detail as loaded.
		GymDetailActivity d = Robolectric.buildActivity(GymDetailActivity.class, new Intent(app(), GymDetailActivity.class).putExtra("id", "g2")).setup().get();
		waitFor("gym detail", () -> d.findViewById(R.id.gym_list_item_layout_like).getVisibility() == View.VISIBLE);
		return d;
	}

	String book(Activity d, int textId) {
		// Resets the dialog record so the wait sees only dialogs from this tap. The wait also
		// skips an empty text and the log-in prompt.
		ShadowDialog.reset();
		click(d, R.id.gym_list_item_layout_yuding);
		waitFor("booking answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(textId) != null
				&& dialogText(textId) != null && !dialogText(textId).isEmpty() && !dialogText(textId).equals("请先登录"));
		return dialogText(textId);
	}

	@Test
	public void eachRefusalLeadsWhereTheScreenSays() throws Exception {
		loggedIn(EMAIL, "Amy", "secret1");
		GymDetailActivity d = detail();

		// no phone: bind one first
		assertEquals("亲，您还未绑定手机号码，请先绑定。", book(d, R.id.dialog_rl_text_msg));
		// The bind button must open the phone binding screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_button_register).performClick();
		assertEquals(BindingPhoneActivity.class.getName(), nextStarted("bind phone").getComponent().getClassName());

		// no card: to the card purchase
		Store.User u = withPhone();
		assertTrue(book(d, R.id.tips_text_msg).startsWith("亲，你还不是健身一卡通用户"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tips_button_sure).performClick();
		assertEquals(PayActivity.class.getName(), nextStarted("pay").getComponent().getClassName());

		// frozen, then expired
		holdCard(server);
		u.frozen = true;
		assertTrue(book(d, R.id.tips_text_msg).startsWith("您的相关功能已被冻结"));
		u.frozen = false;
		// Moving the server clock forward 31 days, 31 × 86400 = 2678400 s, takes the monthly card
		// past its end.
		server.advanceClock(31 * 86400L);
		assertTrue(book(d, R.id.tips_text_msg).startsWith("亲，您的健身一卡通已到期"));
		// its link opens the activation code screen
		TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tips_text_msg);
		// Finds the clickable spans in the message. The first must cover the activation text, and
		// clicking it opens ActivateActivity.
		ClickableSpan[] links = ((Spanned) msg.getText()).getSpans(0, msg.getText().length(), ClickableSpan.class);
		assertEquals("点击激活", msg.getText().subSequence(((Spanned) msg.getText()).getSpanStart(links[0]), ((Spanned) msg.getText()).getSpanEnd(links[0])).toString());
		links[0].onClick(msg);
		assertEquals(ActivateActivity.class.getName(), nextStarted("activate").getComponent().getClassName());
		// None of the refusals stored a booking.
		assertTrue(server.state().bookings.isEmpty());
	}

	@Test
	public void aGuestIsAskedToLogInAndNothingIsBooked() throws Exception {
		// Sets an anonymous user brief straight on Config instead of logging in.
		Config.mUserBrief = new UserBrief(new JSONObject().put("isAnon", true));
		GymDetailActivity d = detail();
		ShadowDialog.reset();
		click(d, R.id.gym_list_item_layout_yuding);
		assertEquals("请先登录", dialogText(R.id.dialog_rl_text_msg));
		// No screen starts and nothing is booked.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue(server.state().bookings.isEmpty());
	}
}
