/*
 * Drives the avatar change from start to finish. A logged-in user opens the settings screen and
 * taps the avatar to reach CameraActivity, and the test then acts as the device camera by writing
 * a JPEG to the file the capture intent names. Results are handed back by hand, camera to
 * settings, because Robolectric records started activities instead of running them. Saving must
 * show the success toast and close settings. The bytes the server stored under the user's avatar
 * URL must equal the file the app reports as its avatar.
 */
package com.velrilia.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.CameraActivity;
import com.velrilia.activity.UserSettingActivity;
import com.velrilia.config.Config;
import com.velrilia.stubserver.Store;

/** Changing the avatar: a photo taken on CameraActivity is uploaded as the avatar. */
public class AvatarTest extends AccountTest {

	@Test
	public void aTakenPhotoBecomesTheAvatar() throws Exception {
		loggedIn("ann@example.com", "Ann", "secret1");
		Activity setting = open(UserSettingActivity.class);
		assertEquals("Ann", ((TextView) setting.findViewById(R.id.usersetting_text_name)).getText().toString());

		click(setting, R.id.usersetting_image_avatar);
		// Robolectric records the start-for-result instead of launching it, and the same intent is
		// used again below so that the result answers this request.
		ShadowActivity.IntentForResult toCamera = shadowOf(setting).getNextStartedActivityForResult();
		Activity camera = open(CameraActivity.class, toCamera.intent);
		click(camera, R.id.camera_button_takephoto);

		// the device's camera writes the picture where it is asked to
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The EXTRA_OUTPUT Uri carries the file path CameraActivity chose; its parent folder may
		// not exist yet, so it is created before writing.
		File picture = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A blank 80x60 bitmap is enough, because only the bytes are compared later, not the
			// picture.
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivering RESULT_OK for the capture request lets CameraActivity take the photo; the
		// next assertion requires that this closes the camera screen.
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		// The camera screen's own result code and intent are forwarded, so the settings screen
		// receives exactly what CameraActivity set.
		shadowOf(setting).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		click(setting, R.id.usersetting_button_sure);
		waitFor("saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(setting.isFinishing());
		// The comparison is byte for byte, so any change to the file between the app's avatar path
		// and the upload fails the test.
		File uploaded = new File(Config.mUserBrief.getAvatarPath());
		Store.User ann = server.state().user("ann@example.com");
		assertNotNull(ann.avatarUrl);
		assertArrayEquals(Files.readAllBytes(uploaded.toPath()), server.state().files.get(ann.avatarUrl));
	}
}
