/*
 * Covers logging out and changing the password from SetActivity, each through a dialog the screen
 * shows. Logging out must clear the in-memory user, the cookies and the saved e-mail, password and
 * mtk, mark the first run as over and open LoginActivity; cancelling keeps all of it. A password
 * change is checked in the dialog first and then sent to the server. Only a server success updates
 * the saved password and closes the dialog.
 */
package com.velrilia.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.SetActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.util.MyPreference;

/** From the settings screen: logging out and changing the password. */
public class SetTest extends AccountTest {

	@Test
	public void loggingOutEndsTheSessionAndOpensLogin() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		// A known mtk is stored so the test can watch logout empty it.
		MyPreference.getInstance(app()).setMtk("mtk1");
		SetActivity set = open(SetActivity.class);
		// For a registered user the exit button reads as logout; RegisterTest shows that a guest's
		// button leads to registration.
		assertEquals("退出", ((TextView) set.findViewById(R.id.fm_st_text_er)).getText().toString());

		click(set, R.id.fm_st_button_er);
		Dialog exit = dialogWith(R.id.warning_button_exit);
		// Pressing the cancel side of the warning dialog must close it and leave the user logged
		// in.
		exit.findViewById(R.id.warning_button_retry).performClick(); // 取消
		assertFalse(exit.isShowing());
		assertNotNull(Config.mUserBrief);

		click(set, R.id.fm_st_button_er);
		exit = dialogWith(R.id.warning_button_exit);
		assertEquals("确认退出登录？", text(exit, R.id.warning_text_msg));
		exit.findViewById(R.id.warning_button_exit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(set.isFinishing());
		assertNull(Config.mUserBrief);
		assertFalse(Client.hasCookieStore());
		assertNull(user().getString("email", null));
		assertNull(user().getString("pwd", null));
		assertEquals("", MyPreference.getInstance(app()).getMtk());
		// IsFirst set to false means the next start without an account opens login rather than the
		// guide, as StartTest checks.
		assertFalse(MyPreference.getInstance(app()).getIsFirst());
		// With no account left, the user type read back is -1.
		assertEquals(-1, Config.getUserType(app()));
	}

	@Test
	public void changingThePasswordStoresItOnTheServerAndInTheApp() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		SetActivity set = open(SetActivity.class);
		click(set, R.id.fm_st_button_pwd);
		// The dialog is found by its send button, and its fields are then read from its own views.
		Dialog d = dialogWith(R.id.dialog_rl_button_send);
		((TextView) d.findViewById(R.id.ed_old)).setText("secret1");
		((TextView) d.findViewById(R.id.ed_new)).setText("secret2");
		d.findViewById(R.id.dialog_rl_button_send).performClick();

		waitFor("changed", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Success closes the dialog, and the new password is then stored both on the server and in
		// the user preferences.
		assertFalse(d.isShowing());
		assertEquals("secret2", server.state().user("ann@example.com").pwd);
		assertEquals("secret2", user().getString("pwd", null));
	}

	@Test
	public void aPasswordChangeIsRefusedWhenAFieldIsWrong() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		SetActivity set = open(SetActivity.class);
		click(set, R.id.fm_st_button_pwd);
		Dialog d = dialogWith(R.id.dialog_rl_button_send);
		TextView old = (TextView) d.findViewById(R.id.ed_old), next = (TextView) d.findViewById(R.id.ed_new);

		// The next three checks are answered at once with no wait: an empty old password and an
		// empty new one each give a toast, and a 5-character new password gives the same format
		// tip as registration.
		next.setText("secret2");
		d.findViewById(R.id.dialog_rl_button_send).performClick();
		assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
		old.setText("secret1");
		next.setText("");
		d.findViewById(R.id.dialog_rl_button_send).performClick();
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		next.setText("12345");
		d.findViewById(R.id.dialog_rl_button_send).performClick();
		assertNotNull(shown(R.id.tips_text_msg, "密码格式错误"));

		old.setText("wrong1");
		next.setText("secret2");
		d.findViewById(R.id.dialog_rl_button_send).performClick();
		// A wrong old password is caught by the server, so the refusal arrives later as a toast,
		// and the dialog stays open for another try.
		waitFor("refused", () -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertEquals("secret1", server.state().user("ann@example.com").pwd);
		assertEquals("secret1", user().getString("pwd", null));
	}
}
