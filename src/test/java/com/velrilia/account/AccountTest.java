package com.velrilia.account;

import static org.junit.Assert.assertNotNull;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.velrilia.AppTest;

/** What the account tests share: opening the screen an Intent names, and finding shown dialogs. */
public abstract class AccountTest extends AppTest {

	/** Builds the screen the Intent names, as Android would start it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(app(), cls));
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The newest dialog on screen whose view textId shows the text (any text when null). */
	protected static Dialog shown(int textId, String text) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(textId) != null && (text == null || text.equals(text(d, textId)))) {
				found = d;
			}
		}
		return found;
	}

	protected static Dialog dialogWith(int viewId) {
		Dialog d = shown(viewId, null);
		assertNotNull("no dialog shown with view " + viewId, d);
		return d;
	}

	protected static String text(Dialog d, int viewId) {
		return ((TextView) d.findViewById(viewId)).getText().toString();
	}

	/** The "user" preferences: saved e-mail, password, anonId and MyPreference's values. */
	protected static SharedPreferences user() {
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}
}
