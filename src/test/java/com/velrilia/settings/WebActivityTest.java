package com.velrilia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrilia.AppTest;
import com.velrilia.R;
import com.velrilia.activity.WebActivity;

/** In-app web pages: WebActivity in each form its callers open it. */
public class WebActivityTest extends AppTest {

	/** Opens the page as its caller does; returns the screen once the server's page has been loaded into it. */
	private Activity open(int type, String id, String title) throws Exception {
		Intent intent = new Intent(app(), WebActivity.class).putExtra("type", type).putExtra("id", id);
		if (title != null) intent.putExtra("title", title);
		Activity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.web_webview_web);
		String url = shadowOf(web).getLastLoadedUrl();
		if (url.startsWith(server.baseUrl())) {
			// what the WebView would render: the server's page, whose title it reports
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(url, 200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				String pageTitle = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
				shadowOf(web).getWebChromeClient().onReceivedTitle(web, pageTitle);
			}
		}
		return a;
	}

	private static String shown(Activity a) {
		return ((TextView) a.findViewById(R.id.label_button_title)).getText().toString();
	}

	private static String loaded(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.web_webview_web)).getLastLoadedUrl();
	}

	@Test
	public void eachFormLoadsItsPage() throws Exception {
		// 1: a plan's detail (ChooseActivity, IntentFragment), titled by the page
		Activity a = open(1, "i1", null);
		assertEquals(server.baseUrl() + "/intent/detail?id=i1", loaded(a));
		assertEquals("7天燃脂计划", shown(a));

		// 2: a coach's detail (InformationActivity), titled by the caller
		a = open(2, "k2", "王教练");
		assertEquals(server.baseUrl() + "/coach/detail?id=k2", loaded(a));
		assertEquals("王教练", shown(a));

		// 3: a page on the API domain (settings help, body-test help with its anchor)
		a = open(3, "/pages/assets?page=card_help", "使用帮助");
		assertEquals(server.baseUrl() + "/pages/assets?page=card_help", loaded(a));
		assertEquals("使用帮助", shown(a));
		a = open(3, "/pages/assets?page=body_help#weidu_hash", "说明");
		assertEquals(server.baseUrl() + "/pages/assets?page=body_help#weidu_hash", loaded(a));

		// 4: a whole URL (the card agreement from PayActivity)
		a = open(4, server.baseUrl() + "/pages/assets?page=user_agreement", "用户协议");
		assertEquals(server.baseUrl() + "/pages/assets?page=user_agreement", loaded(a));
		assertEquals("用户协议", shown(a));

		a.findViewById(R.id.label_button_back).performClick();
		assertTrue(a.isFinishing());
	}
}
