/*
 * Shows the success screen after an item is created and offers two ways to share it. id,
 * coverWithBtn and title come from the extras that FilmActivity sets. Each share button loads the
 * cover image at Config.URL_DOMAIN_PHOTO plus coverWithBtn through ImageUitl.loadBytes60 and hands
 * it a Handler. That handler passes the received bytes as the thumbnail to WXManager.shareWebPage,
 * together with a page link built from id. The two buttons differ only in the final mode argument,
 * "haoyou" or "quan".
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.WXManager;

@SuppressLint("HandlerLeak")
public class FilmFinishActivity extends Activity implements View.OnClickListener {
	private ImageButton ibBack;
	private TextView tvTitle;
	private Button btnBack,btnHaoYou,btnQuan;
	private String id,coverWithBtn,title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_film_finish);
		id=getIntent().getStringExtra("id");
		coverWithBtn=getIntent().getStringExtra("coverWithBtn");
		title=getIntent().getStringExtra("title");
		initView();
		addListener();
	}

	public void initView() {
		ibBack = (ImageButton) findViewById(R.id.btn_lift);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("创建成功");
		btnBack = (Button) findViewById(R.id.btn_back);
		btnHaoYou=(Button) findViewById(R.id.btn_haoyou);
		btnQuan=(Button) findViewById(R.id.btn_pengyouquan);
	}

	public void addListener() {
		btnBack.setOnClickListener(this);
		ibBack.setOnClickListener(this);
		btnHaoYou.setOnClickListener(this);
		btnQuan.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both the header back button and btn_back simply close this screen.
		case R.id.btn_lift:
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_haoyou:
			//微信分享好友
			LogUtil.d("url", Config.URL_DOMAIN_PHOTO+coverWithBtn);

			// 缩略图在子线程加载，完成后交给主线程分享
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					byte[] thumbData = (byte[]) msg.obj;
					// Example: with id "42" the shared link is Config.URL_DOMAIN_API followed by
					// "/film/view?id=42".
					String url = Config.URL_DOMAIN_API+"/film/view?id="+id;
					LogUtil.d("url", url);
					// The share title joins a fixed prefix, the name from Config.mUserBrief and
					// the item title, so mUserBrief must already be set.
					new WXManager().shareWebPage(FilmFinishActivity.this, "沸腾时刻" + Config.mUserBrief.getName() + "教你一招 : "+title, thumbData, url, "haoyou");
				}
			};
			ImageUitl.loadBytes60(Config.URL_DOMAIN_PHOTO+coverWithBtn, handler);
			break;
		case R.id.btn_pengyouquan:
			//微信分享朋友圈
			final Handler handler1 = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					byte[] thumbData = (byte[]) msg.obj;
					String url = Config.URL_DOMAIN_API+"/film/view?id="+id;
					new WXManager().shareWebPage(FilmFinishActivity.this, "沸腾时刻" + Config.mUserBrief.getName() + "教你一招 : "+title, thumbData, url, "quan");
				}
			};
			ImageUitl.loadBytes60(Config.URL_DOMAIN_PHOTO+coverWithBtn, handler1);
			break;
		}
	}
}
