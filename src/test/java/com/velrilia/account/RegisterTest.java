/*
 * Drives RegisterActivity, reached either from the guide or from a guest's settings screen. A
 * valid form must create the account and log it in, starting HomeActivity with the e-mail and
 * password saved. Every broken field rule is shown in a tips dialog, and nothing reaches the
 * server. The server refuses an e-mail or name that is already taken, and the e-mail check ignores
 * case. A guest who registers keeps its id, so the server's user count does not change and the
 * anonId leaves the preferences.
 */
package com.velrilia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;

import com.velrilia.R;
import com.velrilia.activity.GuideActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.SetActivity;
import com.velrilia.config.Config;
import com.velrilia.stubserver.Store;

/** Registering: the field rules, names and e-mails taken, and a guest turned into a user. */
public class RegisterTest extends AccountTest {

	/** The register screen as the guide's register button opens it. */
	private static RegisterActivity fromGuide() throws Exception {
		// Opens the guide, presses its register button and opens the recorded intent, so the
		// screen starts the way the guide starts it.
		Activity guide = open(GuideActivity.class);
		click(guide, R.id.guide_button_register);
		return open(nextStarted("register"));
	}

	private static void fill(Activity a, String email, String name, String pwd) {
		type(a, R.id.register_edit_email, email);
		type(a, R.id.register_edit_username, name);
		type(a, R.id.register_edit_pwd, pwd);
	}

	private static String home() {
		return nextStarted("home").getComponent().getClassName();
	}

	@Test
	public void registeringLogsTheNewUserIn() throws Exception {
		RegisterActivity register = fromGuide();
		fill(register, "ann@example.com", "Ann_1", "secret1");
		click(register, R.id.register_button_female);
		register.findViewById(R.id.register_layout_birthday).performClick();
		// Item 10 of the birthday list must give the year ten before the current one, so the list
		// runs down from the current year.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
		click(register, R.id.register_button_register);

		assertEquals(HomeActivity.class.getName(), home());
		waitFor("register closed", register::isFinishing);
		Store.User ann = server.state().user("ann@example.com");
		assertEquals("Ann_1", ann.name);
		assertEquals("female", ann.gender);
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 10), ann.year);
		assertEquals(ann.id, Config.mUserBrief.getId());
		assertEquals("ann@example.com", user().getString("email", null));
		assertEquals("secret1", user().getString("pwd", null));
		assertEquals(1, Config.UserType);
	}

	@Test
	public void fieldsBreakingTheRulesAreTippedAndNotSent() throws Exception {
		RegisterActivity register = fromGuide();
		// Each row holds an e-mail, a name, a password and the tip it must raise. Names must be 2
		// to 20 characters, and passwords 6 to 30 characters with no space; the length cases sit
		// one step outside either end.
		String[][] cases = {
				{"", "Ann", "secret1", "邮箱不能为空"},
				{"ann@example", "Ann", "secret1", "邮箱格式错误"},
				{"ann@example.com", "", "secret1", "用户名不能为空"},
				{"ann@example.com", "A", "secret1", "用户名格式错误"},
				{"ann@example.com", "A23456789012345678901", "secret1", "用户名格式错误"},
				{"ann@example.com", "Ann", "", "密码不能为空"},
				{"ann@example.com", "Ann", "12345", "密码格式错误"},
				{"ann@example.com", "Ann", "1234567890123456789012345678901", "密码格式错误"},
				{"ann@example.com", "Ann", "with space", "密码格式错误"}};
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2]);
			click(register, R.id.register_button_register);
			// The tip text doubles as the assertion message, so a failing row names itself.
			assertNotNull(c[3], shown(R.id.tips_text_msg, c[3]));
		}
		// None of the rows reached the server.
		assertNull(server.state().user("ann@example.com"));

		// the longest name and password allowed go through
		fill(register, "ann@example.com", "A2345678901234567890", "123456789012345678901234567890");
		click(register, R.id.register_button_register);
		assertEquals(HomeActivity.class.getName(), home());
	}

	@Test
	public void takenEmailOrNameIsTipped() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		// Bob, on another phone
		Config.mUserBrief = null;
		// Type -1 with empty user preferences is the state of a device that has no account.
		Config.UserType = -1;
		user().edit().clear().commit();
		RegisterActivity register = fromGuide();
		// The e-mail differs from Ann's only in letter case and is still refused as taken.
		fill(register, "ANN@example.com", "Bob", "secret2");
		click(register, R.id.register_button_register);
		waitFor("e-mail taken", () -> shown(R.id.tips_text_msg, "邮箱已被注册") != null);
		// The register button is enabled again after the refusal, so the form can be sent a second
		// time.
		assertTrue(register.findViewById(R.id.register_button_register).isEnabled());

		fill(register, "bob@example.com", "Ann", "secret2");
		click(register, R.id.register_button_register);
		waitFor("name taken", () -> shown(R.id.tips_text_msg, "用户名已被注册") != null);
		// Bob's account is not created when his name is taken.
		assertNull(server.state().user("bob@example.com"));
	}

	@Test
	public void aGuestWhoRegistersKeepsItsAccount() throws Exception {
		// The guest comes from the guide's go button, as in GuideTest.
		click(open(GuideActivity.class), R.id.guide_button_go);
		assertEquals(HomeActivity.class.getName(), home());
		String guestId = Config.mUserBrief.getId();
		String anonId = user().getString("anonId", null);
		int users = server.state().users.size();

		SetActivity set = open(SetActivity.class);
		// For a guest, the exit button on SetActivity leads to registration instead of logout.
		click(set, R.id.fm_st_button_er);
		RegisterActivity register = open(nextStarted("register"));
		fill(register, "ann@example.com", "Ann", "secret1");
		click(register, R.id.register_button_register);

		assertEquals(HomeActivity.class.getName(), home());
		Store.User ann = server.state().user("ann@example.com");
		// The guest's record is upgraded in place: the same id and anonId, anon cleared, and no
		// user added.
		assertEquals(guestId, ann.id);
		assertEquals(anonId, ann.anonId);
		assertFalse(ann.anon);
		assertEquals(users, server.state().users.size());
		assertEquals(guestId, Config.mUserBrief.getId());
		assertFalse(Config.mUserBrief.isAnon());
		// After registration the anonId is removed from the preferences.
		assertNull(user().getString("anonId", null));
	}
}
