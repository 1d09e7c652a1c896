/*
 * Tests the before and after body-data forms of BodyDataActivity for a plan record. A record is
 * made through PlanInfoTest.planChosen. The before test fills two of the form's value rows and
 * takes a photo through CameraActivity, writing the JPEG itself where the capture intent asks. It
 * then saves and checks the stored values and the uploaded file on the server. The after test
 * stores an after value over HTTP, sees it filled into the after form, and sees the before form
 * refuse and close.
 */
package com.velrilia.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.BodyDataActivity;
import com.velrilia.activity.CameraActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.stubserver.Store;

/** Before and after body data (BodyDataActivity with CameraActivity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded and shown
public class BodyDataTest extends AppTest {

	/**
	 * The "type" extra is false for the before form and true for the after form; "id" names the
	 * plan record.
	 */
	static Intent bodyData(String recordId, boolean after) {
		return new Intent(app(), BodyDataActivity.class).putExtra("type", after).putExtra("id", recordId);
	}

	static Store.PlanRecord record(Store st, String id) {
		// get() throws if no record has that id.
		return st.records.stream().filter(r -> r.id.equals(id)).findFirst().get();
	}

	@Test
	public void beforeDataFormStoresTheValuesAndThePhoto() throws Exception {
		loggedIn("hal@example.com", "Hal", "secret8");
		String recordId = PlanInfoTest.planChosen("i1");
		BodyDataActivity a = Robolectric.buildActivity(BodyDataActivity.class, bodyData(recordId, false)).setup().get();
		LinearLayout form = a.findViewById(R.id.bodydata_layout_form);
		// The form holds six rows once loaded from the server; row 5 holds the confirm button.
		waitFor("form", () -> form.getChildCount() == 6);
		assertEquals("您正在填写 训练计划 7天燃脂计划 的BEFORE数据", ((TextView) a.findViewById(R.id.bodydata_text_label)).getText().toString());
		assertEquals("体      重", PlanInfoTest.text(form.getChildAt(0), R.id.bodydata_item_text_name));
		assertEquals("kg", PlanInfoTest.text(form.getChildAt(0), R.id.bodydata_item_text_unit));
		assertEquals("腰      围", PlanInfoTest.text(form.getChildAt(3), R.id.bodydata_item_text_name));
		((EditText) form.getChildAt(0).findViewById(R.id.bodydata_item_edit_value)).setText("60");
		((EditText) form.getChildAt(3).findViewById(R.id.bodydata_item_edit_value)).setText("72");

		// a photo taken with the camera
		click(a, R.id.bodydata_image_photo);
		// The photo button starts CameraActivity, which is built from that same Intent.
		Intent toCamera = shadowOf(a).getNextStartedActivity();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		click(camera, R.id.camera_button_takephoto);
		Intent capture = shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The test writes the picture to the file the capture intent names, as a camera app would.
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A 40 by 30 bitmap saved as JPEG at quality 90; NATIVE graphics mode makes this a
			// real image that can be decoded.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The capture result carries no data Intent, so the camera screen has to read the file it
		// asked for.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		// CameraActivity's result is relayed to the form screen as its answer.
		shadowOf(a).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// The upload hint hides once a photo is set.
		assertEquals(android.view.View.GONE, a.findViewById(R.id.bodydata_layout_uploadhint).getVisibility());

		form.getChildAt(5).findViewById(R.id.bodydata_button_sure).performClick();
		waitFor("saved", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Store.PlanRecord rec = record(server.state(), recordId);
		assertEquals("60", rec.before.get("weight"));
		assertEquals("72", rec.before.get("waistline"));
		// Fields left blank are not stored, so height is absent, not empty.
		assertFalse(rec.before.containsKey("height"));
		// The uploaded photo is in the server's files under the record's bePhoto key.
		assertNotNull(server.state().files.get(rec.bePhoto));
	}

	@Test
	public void afterDataShowsTheLastValuesAndBeforeCantBeEditedOnceAfterIsIn() throws Exception {
		loggedIn("ida@example.com", "Ida", "secret9");
		String recordId = PlanInfoTest.planChosen("i2");
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", recordId);
		datas.put("targets[weight]", "58");
		// The after value 58 is stored before any screen opens.
		new Client().run(Config.URL_DOMAIN_API + "/intent/after/store", datas, 2, false);

		BodyDataActivity after = Robolectric.buildActivity(BodyDataActivity.class, bodyData(recordId, true)).setup().get();
		LinearLayout form = after.findViewById(R.id.bodydata_layout_form);
		waitFor("form", () -> form.getChildCount() == 6);
		assertEquals("AFTER", ((TextView) after.findViewById(R.id.label_button_title)).getText().toString());
		// The after form starts with the stored value.
		assertEquals("58", PlanInfoTest.text(form.getChildAt(0), R.id.bodydata_item_edit_value));

		BodyDataActivity before = Robolectric.buildActivity(BodyDataActivity.class, bodyData(recordId, false)).setup().get();
		// A before form for a record that has after data closes with a toast.
		waitFor("refused", before::isFinishing);
		assertEquals("不可修改", ShadowToast.getTextOfLatestToast());
		// The refused before form has stored nothing.
		assertTrue(record(server.state(), recordId).before.isEmpty());
	}
}
