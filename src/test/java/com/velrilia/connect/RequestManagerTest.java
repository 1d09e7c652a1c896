/*
 * Tests the two static helpers that turn a parameter map into a request: createGetParams builds
 * the query string and createPostParams builds a multipart body. The post body is written out to a
 * byte stream and read back as UTF-8 text, so its parts can be checked by field name and content.
 */
package com.velrilia.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request-building rules every request rests on. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	@Test
	public void getParamsJoinEntriesAndANullMapGivesNothing() {
		assertEquals("", RequestManager.createGetParams(null));
		assertEquals("", RequestManager.createGetParams(new HashMap<String, Object>()));

		// A LinkedHashMap keeps insertion order, so the joined string is predictable, and the
		// Integer 7 is written as its text.
		Map<String, Object> datas = new LinkedHashMap<String, Object>();
		datas.put("page", "2");
		datas.put("id", 7);
		assertEquals("?page=2&id=7", RequestManager.createGetParams(datas));
	}

	@Test
	public void postParamsKeepStringsAndFilesAndDropTheRest() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Known bytes are written, so the file part's content can be found in the body.
			out.write("JPEGDATA".getBytes("UTF-8"));
		}
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("content", "你好");
		datas.put("photo", photo);
		datas.put("page", 3);
		datas.put("anonId", null);

		HttpEntity entity = RequestManager.createPostParams(datas);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		String text = body.toString("UTF-8");

		assertTrue(entity.getContentType().getValue().startsWith("multipart/form-data"));
		assertTrue(text.contains("name=\"content\""));
		assertTrue(text.contains("你好"));
		assertTrue(text.contains("name=\"photo\"; filename=\"" + photo.getName() + "\""));
		assertTrue(text.contains("JPEGDATA"));
		// The Integer and the null value produce no part at all, and only the String and File
		// entries are sent.
		assertFalse(text.contains("name=\"page\""));
		assertFalse(text.contains("name=\"anonId\""));
	}

	@Test(expected = NullPointerException.class)
	public void postParamsOfANullMapThrow() throws Exception {
		// Unlike createGetParams, this helper does not treat a null map as empty: it throws.
		RequestManager.createPostParams(null);
	}
}
