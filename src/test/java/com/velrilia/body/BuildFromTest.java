/*
 * Drives the body-measurement screens end to end against the test server: the record list, the
 * edit screen, the detail screen and the help link. Each test logs in and builds the screens with
 * Robolectric. It then checks both what the screens show and what the server stored in
 * server.state().physicals. Screens the app starts are not launched by themselves: nextStarted
 * returns the started intent, and open builds the activity from it after checking that it targets
 * the expected class. The list activity stays live for the whole test, so its rows are awaited
 * with waitFor rather than read at once.
 */
package com.velrilia.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BuildFromActivity;
import com.velrilia.activity.BuildFromEditActivity;
import com.velrilia.activity.BuildFromInfoActivity;
import com.velrilia.activity.WebActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.data.UserBrief;
import com.velrilia.stubserver.Store;

/** Body tests: the list, a new record with photo and values, its detail, edit, delete, the help pages. */
public class BuildFromTest extends AppTest {

	/**
	 * Casts the view to TextView, so an id that is missing or names another kind of view fails
	 * here with an exception rather than with a false comparison.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static BuildFromActivity list() {
		// setup() takes the activity through create, start and resume, so its first load has
		// already been triggered before the wait below.
		BuildFromActivity l = Robolectric.buildActivity(BuildFromActivity.class, new Intent(app(), BuildFromActivity.class)).setup().get();
		// Returns only after the new-record layout is visible, which the tests treat as the list
		// having finished loading.
		waitFor("records", () -> l.findViewById(R.id.ll_from_new).getVisibility() == View.VISIBLE);
		return l;
	}

	/** Types 175 cm, 70 kg, waist 70 and hip 90, saves them and waits for the server. */
	static void saveMeasures(Activity e) {
		type(e, R.id.buildfrom_height, "175");
		type(e, R.id.buildfrom_weight, "70");
		type(e, R.id.buildfrom_waistline, "70");
		type(e, R.id.buildfrom_hipline, "90");
		click(e, R.id.btn_buildfrom_commit);
		// Waits on the toast rather than for a fixed time because the save is answered
		// asynchronously, and callers rely on the save having landed on the server.
		waitFor("saved", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// Asserting the target class first means a wrong navigation fails with both class names
		// shown, instead of building an unrelated activity.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void recordsANewBodyTestWithPhotoAndShowsItsDetail() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		BuildFromActivity l = list();
		// With no records yet, the empty-state layout is the one shown.
		assertEquals(View.VISIBLE, l.findViewById(R.id.ll_buildfrom_none).getVisibility());
		click(l, R.id.btn_buildfrom_new);
		BuildFromEditActivity e = open(BuildFromEditActivity.class, nextStarted("new record"));

		// a photo from the gallery
		File jpeg = File.createTempFile("body", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// A small but valid JPEG (40 by 60, quality 90) is written, so the file handed back
			// from the gallery pick is a real image.
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(e, R.id.btn_take_photo);
		// The photo button shows a choice sheet, and its title item is the one that leads to the
		// gallery pick checked below.
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.title).performClick();
		// getNextStartedActivityForResult keeps the request, so receiveResult can answer it with
		// the temp file's Uri as the gallery would.
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

		saveMeasures(e);
		assertEquals(1, server.state().physicals.size());
		Store.Physical p = server.state().physicals.get(0);
		assertEquals("175", p.targets.get("height"));
		assertEquals("90", p.targets.get("hipline"));
		// The uploaded photo is kept in the server's file map under the key that the record stores
		// in photo.
		assertNotNull(server.state().files.get(p.photo));
		// The ratio is waist over hip: 70 / 90 = 0.777..., shown to two decimals as 0.78.
		assertEquals("0.78", text(e, R.id.buildfrom_whr));
		assertTrue(text(e, R.id.tv_buildinfo).startsWith("您的体形为全身性脂肪分布"));

		// the list, told to refresh, shows it; its row opens the detail
		ListView rows = l.findViewById(R.id.lv_buildfrom);
		// The list learns of the new record asynchronously, so the test waits until exactly one
		// row is laid out.
		waitFor("list", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 1);
		assertEquals("体形数据", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_buildfrom_content)).getText().toString());
		shadowOf(rows).performItemClick(0);
		BuildFromInfoActivity info = open(BuildFromInfoActivity.class, nextStarted("detail"));
		waitFor("detail", () -> text(info, R.id.tv_buildfrom_height).equals("175"));
		assertEquals("70", text(info, R.id.tv_buildfrom_weight));
		// BMI is weight over height in metres squared: 70 / (1.75 × 1.75) = 70 / 3.0625 =
		// 22.857..., shown as 22.86.
		assertEquals("22.86", text(info, R.id.tv_buildfrom_bmi));
		assertEquals("0.78", text(info, R.id.tv_buildfrom_whr));

		// the help page at its part
		click(info, R.id.iv_question_weidu);
		Intent help = nextStarted("help");
		assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		// The page extra carries a fragment after #, so the help page opens at the part for this
		// measure.
		assertEquals("/pages/assets?page=body_help#weidu_hash", help.getStringExtra("id"));
	}

	@Test
	public void editsChecksRangesAndDeletesARecord() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("targets[height]", "160");
		datas.put("targets[weight]", "55");
		// The record is created directly through the API, not through the edit screen, so the test
		// starts from a server record that holds only height and weight.
		new Client().run(Config.URL_DOMAIN_API + "/physical/add", datas, 2, false);
		// p is the server's own record object, and the checks after the edit read it again, so
		// they prove that the edit changed this record in place.
		Store.Physical p = server.state().physicals.get(0);

		BuildFromActivity l = list();
		ListView rows = l.findViewById(R.id.lv_buildfrom);
		waitFor("list", () -> rows.getChildCount() == 1);
		rows.getChildAt(0).findViewById(R.id.iv_buildfrom_edit).performClick();
		BuildFromEditActivity e = open(BuildFromEditActivity.class, nextStarted("edit"));
		// The edit screen fetches the stored values, so the test waits for height to read 160.
		waitFor("values", () -> text(e, R.id.buildfrom_height).equals("160"));
		assertEquals("55", text(e, R.id.buildfrom_weight));

		// out of range: refused before sending
		type(e, R.id.buildfrom_height, "300");
		// Each bad value is tried on its own, and the previous bad field is corrected or cleared
		// first, so each toast names exactly one field.
		click(e, R.id.btn_buildfrom_commit);
		assertEquals("请输入正确的身高", ShadowToast.getTextOfLatestToast());
		type(e, R.id.buildfrom_height, "161");
		type(e, R.id.buildfrom_pushups60s, "300");
		click(e, R.id.btn_buildfrom_commit);
		assertEquals("请输入正确一分钟俯卧撑次数", ShadowToast.getTextOfLatestToast());
		type(e, R.id.buildfrom_pushups60s, "");
		type(e, R.id.buildfrom_crunch60s, "500");
		click(e, R.id.btn_buildfrom_commit);
		assertEquals("请输入正确一分钟仰卧起坐次数", ShadowToast.getTextOfLatestToast());
		type(e, R.id.buildfrom_crunch60s, "");
		// Clearing weight and saving removes the weight key from the stored record entirely rather
		// than storing an empty value.
		type(e, R.id.buildfrom_weight, "");
		click(e, R.id.btn_buildfrom_commit);
		waitFor("saved", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("161", p.targets.get("height"));
		assertTrue(!p.targets.containsKey("weight"));
		// Still one record, so saving from the edit screen updates the existing record and does
		// not add another.
		assertEquals(1, server.state().physicals.size());

		rows.getChildAt(0).findViewById(R.id.iv_buildfrom_del).performClick();
		// Deleting through the row's icon empties the server list, and the screen falls back to
		// its empty-state layout.
		waitFor("deleted", () -> server.state().physicals.isEmpty() && l.findViewById(R.id.ll_buildfrom_none).getVisibility() == View.VISIBLE);

		// a guest is asked to register first
		Config.mUserBrief = new UserBrief(new JSONObject().put("isAnon", true));
		// Config.mUserBrief is replaced with an anonymous user, so the new-record button shows the
		// registration dialog.
		click(l, R.id.btn_buildfrom_new);
		assertEquals("10s注册，继续下一步。", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_text_msg)).getText().toString());
	}

	/** Types on the keyboard into a field, as a user does. */
	private static String keys(Activity a, int id, int... codes) {
		TextView field = a.findViewById(id);
		// The field is cleared first, so the returned text holds only what these key events
		// produced.
		field.setText("");
		for (int code : codes) {
			// Each key is sent as a down event and then an up event, so the field's input handling
			// sees real typing rather than a setText.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		return field.getText().toString();
	}

	@Test
	public void theWaistToHipBandIsPickedWhereDecimalsTakeAComma() throws Exception {
		// The default locale is saved and restored in finally because Locale.setDefault is
		// JVM-wide and would otherwise leak into later tests.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			loggedIn("amy@example.com", "Amy", "secret1");
			BuildFromEditActivity e = Robolectric.buildActivity(BuildFromEditActivity.class, new Intent(app(), BuildFromEditActivity.class).putExtra("type", "new")).setup().get();
			saveMeasures(e);
			// Under the German locale the same 70 / 90 ratio shows a decimal comma, and the band
			// text still matches the one picked with a decimal point.
			assertEquals("0,78", text(e, R.id.buildfrom_whr));
			assertTrue(text(e, R.id.tv_buildinfo).startsWith("您的体形为全身性脂肪分布"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void theFieldsTakeWholeNumbersAndTheStretchASign() throws Exception {
		loggedIn("amy@example.com", "Amy", "secret1");
		BuildFromEditActivity e = Robolectric.buildActivity(BuildFromEditActivity.class, new Intent(app(), BuildFromEditActivity.class).putExtra("type", "new")).setup().get();
		// Typing 5, 2, period, 5 leaves 525 because the period is dropped, so weight takes whole
		// numbers only.
		assertEquals("525", keys(e, R.id.buildfrom_weight, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5));
		// This field keeps a leading minus, giving -5.
		assertEquals("-5", keys(e, R.id.buildfrom_zuozijinglilashen60s, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_5));
		// The crunch field drops the minus and keeps only the 5.
		assertEquals("5", keys(e, R.id.buildfrom_crunch60s, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_5));
	}
}
