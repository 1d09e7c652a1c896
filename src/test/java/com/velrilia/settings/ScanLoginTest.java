/*
 * Drives login by QR code end to end: the settings tab opens the capture screen, and a synthesised
 * camera frame carries a login URL. The hand-code screen then confirms it with the stub server,
 * which records the web session's uuid against the user. settingsTab and frame supply the starting
 * screen and the camera bytes. The second test covers the dialog shown when UserType is 0 and a
 * refusal once the session cookies are gone.
 */
package com.velrilia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.HandCodeActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.MipcaActivityCapture;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.stubserver.Store;

/** QR scan to log in on the web: settings tab view_scanning, MipcaActivityCapture, HandCodeActivity. */
public class ScanLoginTest extends AppTest {

	/** The home screen switched to its settings tab, as the user taps it. */
	private static Activity settingsTab() {
		Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
		home.findViewById(R.id.option_layout_setting).performClick();
		// Runs the work the tab switch posted to the main looper, so the settings views are in
		// place before view_scanning is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return home;
	}

	/** An NV21 preview frame of the given size showing a QR code of the text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// NV21 is a width×height luma plane followed by a quarter-size interleaved chroma plane,
		// so 3/2 bytes per pixel; e.g. 640×480 needs 460,800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// 128 is neutral chroma, leaving a grey-scale picture; only the luma plane is written
		// below.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				nv21[y * width + x] = qr.get(x, y) ? 0 : (byte) 255;
		return nv21;
	}

	@Test
	public void scannedCodeLogsTheWebIn() throws Exception {
		loggedIn("scan@example.com", "scanner", "secret1");
		click(settingsTab(), R.id.view_scanning);
		Intent scan = nextStarted("capture screen");
		assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());

		Activity capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder); // the device's part: the preview surface now exists
		// Reads the activity's private field named camera by reflection, so renaming that field
		// breaks this test.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// The frame must match the preview size the activity configured, or the bytes would be
		// read with the wrong dimensions.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // nothing in view yet
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The uuid in this URL is the key the server is later expected to record the login under.
		shadowOf(camera).invokePreviewCallback(frame(server.baseUrl() + "/qrlogin?from=web&uuid=w7Q2x", size.width, size.height));
		Intent hand = nextStarted("hand code screen");
		assertEquals(HandCodeActivity.class.getName(), hand.getComponent().getClassName());
		// The capture screen finishes once it has handed the code on.
		assertTrue(capture.isFinishing());

		Activity a = Robolectric.buildActivity(HandCodeActivity.class, hand).setup().get();
		click(a, R.id.btn_handcode_log);
		waitFor("login told", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		for (Store.User u : server.state().users)
			if ("scan@example.com".equals(u.email)) assertEquals(u.id, server.state().scanLogins.get("w7Q2x"));
		// Exactly one uuid is bound, the one from the scanned URL.
		assertEquals(1, server.state().scanLogins.size());
	}

	@Test
	public void onlyRegisteredUsersScanAndARefusalIsTold() throws Exception {
		loggedIn("scan@example.com", "scanner", "secret1");
		// With UserType 0, the scan entry shows a registration dialog and starts no activity, as
		// the next lines assert.
		Config.UserType = 0;
		click(settingsTab(), R.id.view_scanning);
		assertEquals("10s注册，继续下一步。",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_text_msg)).getText().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// the session has ended: the server refuses the code
		Client.clearCookieStore();
		// HandCodeActivity is opened directly with a code extra carrying the same uuid as in the
		// first test.
		Activity a = Robolectric.buildActivity(HandCodeActivity.class,
				new Intent(app(), HandCodeActivity.class).putExtra("code", "x?uuid=w7Q2x")).setup().get();
		click(a, R.id.btn_handcode_log);
		waitFor("refusal told", () -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// The refused request leaves no binding behind.
		assertTrue(server.state().scanLogins.isEmpty());
	}
}
