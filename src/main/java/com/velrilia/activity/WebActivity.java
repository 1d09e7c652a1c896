package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows a web page. The "type" extra says what the "id" extra holds: 1 an intent id, 2 a coach id,
 * 3 a path on the API domain, 4 a whole URL. The "title" extra, if any, names the page; otherwise
 * the page's own title is shown.
 */
public class WebActivity extends Activity {
	private ImageButton backButton;
	private Button titleButton;
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		backButton = (ImageButton) findViewById(R.id.label_button_back);
		titleButton = (Button) findViewById(R.id.label_button_title);
		webView = (WebView) findViewById(R.id.web_webview_web);

		Intent intent = getIntent();
		final String title = intent.getStringExtra("title");
		if (title != null) {
			titleButton.setText(title);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		// Links stay in this view.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				if (title == null) {
					titleButton.setText(pageTitle);
				}
			}
		});
		webView.loadUrl(getUrl(intent.getIntExtra("type", 0), intent.getStringExtra("id")));
	}

	private String getUrl(int type, String id) {
		switch (type) {
		case InformationActivity.TYPE_INTENT_VIEW:
			return Config.URL_DOMAIN_API + "/intent/detail?id=" + id;
		case InformationActivity.TYPE_COACH_VIEW:
			return Config.URL_DOMAIN_API + "/coach/detail?id=" + id;
		case 3:
			return Config.URL_DOMAIN_API + id;
		default:
			return id;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
