/*
 * Shows one photo full screen, chosen by the intent's "type" extra. "pub" loads a local file whose
 * path is taken from Bimp.drr at the "index" extra. Any other type loads the "url" extra as a path
 * under Config.URL_DOMAIN_PHOTO. Both branches hide the delete button, and back simply finishes
 * the activity.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.util.Bimp;
import com.velrilia.util.ImageUitl;
import com.umeng.analytics.MobclickAgent;

public class PhotoActivity extends Activity implements View.OnClickListener{
	private ImageView ivPhoto;
	private String type;
	private int index;
	private String url;
	private ImageButton back;
	private Button btnDel;
	private Bitmap bmp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		initView();
		Intent intent = getIntent();
		// The "type" extra must be present, because equals is called on it directly.
		if(intent.getStringExtra("type").equals("pub")){
			index = getIntent().getIntExtra("index",0);
			doLocal();
			btnDel.setVisibility(View.GONE);
		}else{
			//网络图片
			url = intent.getStringExtra("url");
			doService();
			btnDel.setVisibility(View.GONE);
		}
		addListener();
	}
	public void initView(){
		ivPhoto = (ImageView)findViewById(R.id.iv_photo);
		btnDel = (Button)findViewById(R.id.photo_del);
		back = (ImageButton)findViewById(R.id.a_comment_imagebutton_back);
	}
	
	/**
	 * 发表时的本地图片
	 */
	public void doLocal(){
		ImageUitl.getImageLoader().displayImage("file://"+(String)Bimp.drr.get(index), ivPhoto, ImageUitl.photoOptions);
	}
	/**
	 * 网络图片
	 */
	public void doService(){
		ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+url, ivPhoto, ImageUitl.options);
	}
	
	public void addListener(){
		back.setOnClickListener(this);
		btnDel.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_comment_imagebutton_back:
			finish();
			break;
			
		case R.id.photo_del:
			// Removes the bitmap at the same index from Bimp.bmp, then broadcasts
			// "com.velrilia.delphoto" so that listeners can update before this screen closes.
			Bimp.bmp.remove(index);
			Intent intent = new Intent("com.velrilia.delphoto");
			sendBroadcast(intent);
			finish();
			break;

		default:
			break;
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
