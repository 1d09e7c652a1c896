/*
 * Shows an about screen that builds one clickable text row for each entry in StaticData.PHONES.
 * Each row opens a confirm dialog that hands its number to the dialer. Fixed contact views either
 * copy a constant to the clipboard or open a web link. init runs once from onCreate after
 * setContentView, because every view lookup in it depends on the inflated layout. The three copy
 * handlers share one Toast field, which onPause cancels, and the analytics agent is told of each
 * resume and pause.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.data.StaticData;
import com.velrilia.util.LogUtil;
import com.velrilia.view.ToRLDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 功能描述:关于Activity
 *
 */
@SuppressLint("ResourceAsColor")
public class AboutActivity extends Activity{
	private TextView tvTitle;
	private View qqView,qqgroupView,wechatView,weiboView;
	private Button videoButton;
	private ImageButton cancelButton;
	private LinearLayout llAbout;
	/**
	 * Fixed contact values: the first three are copied as plain text, and the last is parsed as a
	 * URI and opened in a viewer.
	 */
	private static final String QQ = "10000000";
	private static final String QQ_GROUP = "10000001";
	private static final String WECHAT = "demoapp";
	private static final String WEIBO = "http://weibo.com/demoapp";
	private ClipboardManager mClipboardManager;
	/**
	 * Shared by all copy handlers, so repeated taps replace the text of one toast instead of
	 * queuing several; it is created on the first tap.
	 */
	private Toast mToast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		init();
	}
	@SuppressLint("NewApi")
	private void init(){
		llAbout = (LinearLayout)this.findViewById(R.id.ll_about_phone);

		// Element 0 is read before the loop, so PHONES must hold at least one entry when this
		// screen opens, or get throws.
		LogUtil.d("phones", StaticData.PHONES.get(0));
		for(int i = 0; i < StaticData.PHONES.size(); i++){
			// Copied into a final local so each row's listener dials its own number rather than
			// reading the loop variable.
			final int index = i;
			TextView mTextView = new TextView(this);//文本信息  
			mTextView.setTextColor(getResources().getColor(R.color.public_text_38));
			mTextView.setTextSize(14);
			// Every row after the first gets an 8-pixel left padding as a gap; with three numbers,
			// rows 1 and 2 are padded and row 0 is not.
			if(i != 0){
				mTextView.setPadding(8, 0, 0, 0);
			}
			mTextView.setText(StaticData.PHONES.get(i));//设置文本信息  
			llAbout.addView(mTextView);//显示文本信息  
			mTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					final ToRLDialog toRLDialog = new ToRLDialog(AboutActivity.this);
					toRLDialog.setMsgView("拨打" + StaticData.PHONES.get(index) + "?");
					// The dialog's two slots are relabelled: the login slot reads as cancel and
					// gets an empty listener, and the register slot reads as dial.
					toRLDialog.setLoginButton("取消");
					toRLDialog.setRegisterButton("拨打");
					toRLDialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
						@Override
						public void onLogin() {
						}
					});
					toRLDialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
						@Override
						public void onRegister(){
							//调用系统的拨号服务实现电话拨打功能
							//封装一个拨打电话的intent,并且将电话号码包装成一个Uri对象传入
							Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + StaticData.PHONES.get(index)));

							//将intent传入startActivity
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// ACTION_DIAL only opens the dialer with the tel: number filled in;
							// the user still places the call.
							startActivity(intent);
						}
					});
					toRLDialog.show();
				}

			});
		}
		tvTitle = (TextView)findViewById(R.id.tv_public_title);
		tvTitle.setText("关于沸腾时刻");
		qqView = findViewById(R.id.about_layout_qq);
		qqgroupView = findViewById(R.id.about_layout_qqgroup);
		wechatView = findViewById(R.id.about_layout_wechat);
		weiboView = findViewById(R.id.about_layout_weibo);
		videoButton = (Button) findViewById(R.id.about_button_info);
		cancelButton = (ImageButton)findViewById(R.id.btn_lift);
		// Fetched once here and used by all three copy handlers below.
		mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		qqView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first argument is only the clip's label; what gets pasted is the constant.
				ClipData clipData = ClipData.newPlainText("demoapp", QQ);
				mClipboardManager.setPrimaryClip(clipData);
				if(mToast == null){
					mToast = Toast.makeText(AboutActivity.this, "已复制QQ号到剪贴板", Toast.LENGTH_SHORT);  
				}else{
					mToast.setText("已复制QQ号到剪贴板");
				}
				mToast.show();
			}
		});
		qqgroupView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipData clipData = ClipData.newPlainText("demoapp", QQ_GROUP);
				mClipboardManager.setPrimaryClip(clipData);
				if(mToast == null){
					mToast = Toast.makeText(AboutActivity.this, "已复制QQ群号到剪贴板", Toast.LENGTH_SHORT);  
				}else{
					mToast.setText("已复制QQ群号到剪贴板");
				}
				mToast.show();
			}
		});
		wechatView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipData clipData = ClipData.newPlainText("demoapp", WECHAT);
				mClipboardManager.setPrimaryClip(clipData);
				if(mToast == null){
					mToast = Toast.makeText(AboutActivity.this, "已复制微信号到剪贴板", Toast.LENGTH_SHORT);  
				}else{
					mToast.setText("已复制微信号到剪贴板");
				}
				mToast.show();
			}
		});
		weiboView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri =Uri.parse(WEIBO);
				Intent   intent   = new Intent(Intent.ACTION_VIEW, uri);   
				startActivity(intent);
				
				// This activity is passed to Config.addActivity after the browser intent starts;
				// the back button later calls removeActivity with it.
				Config.addActivity(AboutActivity.this);
			}
		});
		videoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this,GuideActivity.class);
				// Passes canCancel as true in an extra for the guide screen to read.
				intent.putExtra("canCancel", true);
				startActivity(intent);
				
				Config.addActivity(AboutActivity.this);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
				
				Config.removeActivity(AboutActivity.this);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mToast != null){
			// Hides any toast still showing once the screen leaves the foreground.
			mToast.cancel();
		}
		MobclickAgent.onPause(this);
	}
}
