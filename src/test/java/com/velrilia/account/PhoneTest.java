/*
 * Tests the two ways a logged-in user saves a phone number. BindingPhoneActivity asks the server
 * for an SMS code, counts down before it may ask again, and saves the phone only with the code the
 * server issued; the test reads that code from the server's captcha store. The saved number then
 * appears on the still-open SetActivity, and a com.velrilia.updata.phone broadcast is sent.
 * SetPhoneActivity saves a number with no code. Each check pairs a click with the toast it must
 * produce, and refused steps must leave the server's phone unchanged.
 */
package com.velrilia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.BindingPhoneActivity;
import com.velrilia.activity.SetActivity;
import com.velrilia.activity.SetPhoneActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.util.MyPreference;

/** Binding a phone with the SMS code the server issues, and setting one without a code. */
public class PhoneTest extends AccountTest {

	/**
	 * An overload of the inherited dialog helper that reads a TextView on an activity instead.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the code the server last issued for that phone; if none was requested, get returns
	 * null and reading code throws.
	 */
	private String issuedCode(String phone) {
		return server.state().captchas.get(phone).code;
	}

	/** Clicks and waits for the toast the reply brings. */
	private static void toastAfter(Activity a, int id, String toast) {
		// The toast record is cleared first, so an identical toast from an earlier step cannot end
		// the wait.
		ShadowToast.reset();
		click(a, id);
		waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPhoneIsBoundWithTheCodeTheServerSent() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		SetActivity set = open(SetActivity.class);
		assertEquals("绑定手机号", text(set, R.id.fm_st_button_phone));
		click(set, R.id.fm_st_button_phone);
		// SetActivity's button starts the binding screen, and the test opens it from the recorded
		// intent.
		Activity bind = open(nextStarted("binding"));

		type(bind, R.id.ed_binding_phone, "13812345678");
		click(bind, R.id.tv_binding_phone);
		// Once a code is requested, the send button becomes a seconds counter that starts at 60.
		waitFor("countdown", () -> text(bind, R.id.tv_binding_phone).equals("60"));
		// Advancing the main looper by 51 seconds takes the counter from 60 to 9, shown as two
		// digits (09); 10 more seconds pass zero, and the button offers a new request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
		assertEquals("09", text(bind, R.id.tv_binding_phone));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("重新获取", text(bind, R.id.tv_binding_phone));

		type(bind, R.id.ed_binding_code, issuedCode("13812345678"));
		toastAfter(bind, R.id.btn_binding_next, "保存成功");
		assertTrue(bind.isFinishing());
		assertEquals("13812345678", server.state().user("ann@example.com").phone);
		assertEquals("13812345678", MyPreference.getInstance(app()).getPhone());
		// The settings screen, still open behind, must show the new number and change its button
		// text, and the phone broadcast must have been sent.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.velrilia.updata.phone".equals(i.getAction())));
		assertEquals("13812345678", text(set, R.id.tv_phone));
		assertEquals("修改", text(set, R.id.fm_st_button_phone));
	}

	@Test
	public void eachRefusalOfThePhoneOrCodeIsShown() throws Exception {
		loggedIn("bob@example.com", "Bob", "secret1");
		// Bob takes 13900000000 through /user/set before Ann logs in, so that number is already in
		// use for the steps below.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("phone", "13900000000");
		new Client().run(Config.URL_DOMAIN_API + "/user/set", datas, 2, false);
		loggedIn("ann@example.com", "Ann", "secret1");
		Activity bind = open(BindingPhoneActivity.class);

		// A number starting with 12 is refused by both the send button and the save button; with a
		// valid number, a 5-digit code is refused next.
		type(bind, R.id.ed_binding_phone, "12812345678");
		toastAfter(bind, R.id.tv_binding_phone, "请输入正确的手机号");
		toastAfter(bind, R.id.btn_binding_next, "请输入正确的手机号");
		type(bind, R.id.ed_binding_phone, "13812345678");
		type(bind, R.id.ed_binding_code, "12345");
		toastAfter(bind, R.id.btn_binding_next, "请输入正确的验证码");

		type(bind, R.id.ed_binding_phone, "13900000000");
		// A number another user holds is refused when a code is requested, and refused again when
		// saving with a 6-digit code.
		toastAfter(bind, R.id.tv_binding_phone, "该号码已被使用");
		type(bind, R.id.ed_binding_code, "123456");
		toastAfter(bind, R.id.btn_binding_next, "该手机号码已经被人使用"); // 100271
		// 1,812345678 is 11 characters long but contains a comma, and it is refused as not a phone
		// number.
		type(bind, R.id.ed_binding_phone, "1,812345678");
		toastAfter(bind, R.id.btn_binding_next, "请输入正确的手机号");
		type(bind, R.id.ed_binding_phone, "13812345678");
		click(bind, R.id.tv_binding_phone);
		waitFor("code sent", () -> server.state().captchas.containsKey("13812345678"));
		String code = issuedCode("13812345678");
		// The first digit of the issued code is swapped, 9 to 0 and any other digit to 9, so the
		// typed code is always wrong yet has the right length.
		type(bind, R.id.ed_binding_code, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
		toastAfter(bind, R.id.btn_binding_next, "验证码错误"); // 100273

		// a guest's account cannot keep a phone
		Map<String, Object> guest = new HashMap<String, Object>();
		// Registering a guest and logging in as it through Client takes over the session, so the
		// save that follows is made for the guest account.
		guest.put("anonId", "0123456789abcdef0123");
		guest.put("pwd", "0123456789abcdef");
		new Client().run(Config.URL_DOMAIN_API + "/register/doanon", guest, 2, false);
		new Client().run(Config.URL_DOMAIN_API + "/login/do", guest, 2, true);
		type(bind, R.id.ed_binding_phone, "13712345678");
		click(bind, R.id.tv_binding_phone);
		waitFor("code sent", () -> server.state().captchas.containsKey("13712345678"));
		type(bind, R.id.ed_binding_code, issuedCode("13712345678"));
		toastAfter(bind, R.id.btn_binding_next, "保存失败"); // 100274
		// Ann's phone is still the empty string, so none of the refused saves reached her account.
		assertEquals("", server.state().user("ann@example.com").phone);
		assertFalse(bind.isFinishing());
	}

	@Test
	public void aPhoneIsSetWithoutACode() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		Activity setPhone = open(SetPhoneActivity.class);
		toastAfter(setPhone, R.id.setphone_button_sure, "请输入手机号");
		// 2381234567 has ten digits and starts with 2, and it is refused as not a phone number.
		type(setPhone, R.id.setphone_edit_phone, "2381234567");
		toastAfter(setPhone, R.id.setphone_button_sure, "请输入正确的手机号");
		type(setPhone, R.id.setphone_edit_phone, "1,812345678");
		toastAfter(setPhone, R.id.setphone_button_sure, "请输入正确的手机号");

		type(setPhone, R.id.setphone_edit_phone, "13812345678");
		toastAfter(setPhone, R.id.setphone_button_sure, "保存成功");
		assertTrue(setPhone.isFinishing());
		assertEquals("13812345678", server.state().user("ann@example.com").phone);
		// On this screen the check reads the phone from Config.mUserBrief, where the binding test
		// read it from MyPreference.
		assertEquals("13812345678", Config.mUserBrief.getPhone());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "com.velrilia.updata.phone".equals(i.getAction())));
	}
}
