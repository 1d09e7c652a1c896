/*
 * Starts MainActivity so the app fetches its configs, which fill StaticData.PHONES, and then opens
 * AboutActivity. Each configured phone becomes a label that dials only after a confirm dialog. The
 * QQ, QQ group and WeChat rows copy their ids to the clipboard and show a toast. The info button
 * reopens the guide video with canCancel set.
 */
package com.velrilia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.AboutActivity;
import com.velrilia.activity.GuideActivity;
import com.velrilia.activity.MainActivity;
import com.velrilia.data.StaticData;

/** About and support (AboutActivity, opened from the settings tab's fm_st_button_velrilia). */
public class AboutActivityTest extends AppTest {

	@Test
	public void servicePhonesFromConfigsDialAndIdsAreCopied() throws Exception {
		// the app's start fetches /configs, which names the service phones
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class)).setup();
		// With two phones configured, the phone layout ends up with three children, as checked
		// below.
		waitFor("configs", () -> StaticData.PHONES.size() == 2);
		// This consumes the intent MainActivity starts, so the next nextStarted call reads the
		// dialer's intent.
		nextStarted("first screen after the start");

		Activity a = Robolectric.buildActivity(AboutActivity.class, new Intent(app(), AboutActivity.class)).setup().get();
		LinearLayout phones = (LinearLayout) a.findViewById(R.id.ll_about_phone);
		// after the layout's own label, one label a phone
		assertEquals(3, phones.getChildCount());
		assertEquals("400-000-0000", ((TextView) phones.getChildAt(1)).getText().toString());
		TextView second = (TextView) phones.getChildAt(2);
		assertEquals("010-0000-0000", second.getText().toString());
		// Tapping a phone opens the dialog_rl dialog, also used for the guest register prompt. Its
		// register button is what confirms the call.
		second.performClick();
		assertEquals("拨打010-0000-0000?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_text_msg)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_button_register).performClick();
		Intent dial = nextStarted("dialer");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL with a tel: URI opens the dialer with the number filled in, without placing
		// the call.
		assertEquals("tel:010-0000-0000", dial.getDataString());

		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		int[] views = {R.id.about_layout_qq, R.id.about_layout_qqgroup, R.id.about_layout_wechat};
		String[] ids = {"10000000", "10000001", "demoapp"};
		String[] told = {"已复制QQ号到剪贴板", "已复制QQ群号到剪贴板", "已复制微信号到剪贴板"};
		// The three arrays line up by index: the row to tap, the id it copies and the toast it
		// shows.
		for (int n = 0; n < 3; n++) {
			click(a, views[n]);
			assertEquals(ids[n], clip.getPrimaryClip().getItemAt(0).getText().toString());
			assertEquals(told[n], ShadowToast.getTextOfLatestToast());
		}

		click(a, R.id.about_button_info);
		Intent video = nextStarted("guide video");
		assertEquals(GuideActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("canCancel", false));
	}
}
