/*
 * Runs the invite-friends screen. initData shows a buffer dialog and requests referral data
 * through getuiJian. A reply with code 0 fills entity, awardCoin, expired and referralCode, then
 * setData builds the on-screen text and shareContent from them. Both share buttons need a
 * logged-in user plus a non-null referralCode and shareContent. They then pass a thumbnail and a
 * register URL carrying the referral code to WXManager.shareWebPage, with target "haoyou" or
 * "quan". A logged-out user gets a login/register dialog instead.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.EventRegisterEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.WXManager;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

public class RefrralActivity extends Activity implements OnClickListener{
	
	private ImageView btnBack;
	private TextView tvTitle;
	private Button btnHaoyou;
	private Button btnQuan;
	private TextView tvText;
	
	private String shareContent;
	
	private RequestManager cRequestManager;
	private Handler cHandler;
	
	private BufferDialog mBufferDialog;
	
	private EventRegisterEntity entity;
	
	private String awardCoin;
	
	private String expired;
	
	private String referralCode;
	
	private MyPreference pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refrral);
		initView();
		initData();
		addListener();
	}
	
	/**
	 * 初始化控件
	 */
	public void initView(){
		pref = MyPreference.getInstance(this);
		btnBack = (ImageButton) findViewById(R.id.btn_lift);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("邀请好友");
		btnHaoyou = (Button) findViewById(R.id.btn_haoyou);
		tvText = (TextView) findViewById(R.id.tv_refrral_text);
		btnQuan = (Button) findViewById(R.id.btn_pengyouquan);
	}
	
	public void setData(){
		// Called only after the reply has set expired and awardCoin. The award is treated as a
		// whole number divided by 100 with integer division: "500" shows 5元.
		if(expired.equals("false")){
			tvText.setText("邀请好友注册，您的好友即可获得"+Integer.parseInt(awardCoin)/100+"元，当您的好友消费一次后，您也将获得"+Integer.parseInt(awardCoin)/100+ "元奖励。");
		}else{
			tvText.setText("好东西，来分享！快邀请你的好友一起加入沸腾时刻吧。");
		}
		
		// The four combinations of this user's expired flag and the event's expired flag choose
		// shareContent. A value other than "true" or "false" leaves it null, and the share buttons
		// then do nothing.
		if (expired.equals("false") && entity.getExpired().equals("false")) {
			shareContent = "领取沸腾时刻"+Integer.parseInt(awardCoin)/100+"元" +
					"推荐大礼包，注册再送"+Integer.parseInt(entity.getAwardCoin())/100+"元";
		}else if(expired.equals("false") && entity.getExpired().equals("true")){
			shareContent = "领取沸腾时刻" + Integer.parseInt(awardCoin)/100 + "元推荐大礼包。";
		}else if(expired.equals("true") && entity.getExpired().equals("false")){
			shareContent = "注册沸腾时刻送" + Integer.parseInt(entity.getAwardCoin())/100+"元";
		}else if(expired.equals("true") && entity.getExpired().equals("true")){
			shareContent = "小伙伴们快跟我一起加入沸腾时刻打造美好身材吧。";
		}
		
	}
	
	
	/**
	 * 添加所以的点击监听
	 */
	public void addListener(){
		btnBack.setOnClickListener(this);
		btnHaoyou.setOnClickListener(this);
		btnQuan.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak")
	public void initData(){
		// Dismissed when the MSG_WHAT_TUIJIAN reply arrives, even if the request failed.
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();
		cHandler = new Handler( ){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//邀请友注册
				case RequestManager.MSG_WHAT_TUIJIAN:
				mBufferDialog.dismiss();
				Bundle cfData = msg.getData();
				int cfRequest = cfData.getInt("request", 0);
				if (cfRequest != -1) {
					String data = cfData.getString("response");
					LogUtil.d("data", data);
					ResponseManager datas = new ResponseManager(data);
					try {
						if (!datas.handleCmd(RefrralActivity.this)){
							// Only code 0 fills the fields; any other code leaves them null, so
							// setData is skipped and sharing stays disabled.
							if(datas.getCode() == 0){
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject json = (JsonObject) parser.parse(data);
								JsonObject j = json.getAsJsonObject("data");
								JsonObject object = j.getAsJsonObject("eventRegister");
								entity = gson.fromJson(object, EventRegisterEntity.class);
								JsonPrimitive awardCoinJson = j.getAsJsonPrimitive("awardCoin");
								JsonPrimitive expiredJson = j.getAsJsonPrimitive("expired");
								JsonPrimitive referralCodeJson = j.getAsJsonPrimitive("referralCode");
								// Gson turns each primitive into its text, so awardCoin and
								// expired are compared and parsed as strings later.
								awardCoin = gson.fromJson(awardCoinJson, String.class);
								expired = gson.fromJson(expiredJson, String.class);
								referralCode = gson.fromJson(referralCodeJson, String.class);
								setData();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(RefrralActivity.this, e);
					}
				}
					break;

				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getuiJian();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_lift:
			finish();
			break;
		case R.id.btn_haoyou:
			if(pref.getIsLog()){
				// Skips sharing while the reply is pending, or after it failed to supply a code or
				// text.
				if(referralCode == null || shareContent == null){
					break;
				}
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_shair);
				// The share thumbnail comes from the icon_shair drawable, converted to bytes by
				// BitmapToBytes60.
				byte[] thumbData = ImageUitl.BitmapToBytes60(bmp);
				// The register link carries this user's referral code as a query parameter.
				String url = Config.URL_DOMAIN_API+"/register?referralCode="+referralCode;
				LogUtil.d("url", url);
				WXManager manager = new WXManager();
				manager.shareWebPage(this, shareContent, thumbData, url, "haoyou");
			}else{
				shouDialog();				
			}
			break;
		case R.id.btn_pengyouquan:
			if(pref.getIsLog()){
				if(referralCode == null || shareContent == null){
					break;
				}
				Bitmap bmp1 = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_shair);
				byte[] thumbData1 = ImageUitl.BitmapToBytes60(bmp1);
				String url1 = Config.URL_DOMAIN_API+"/register?referralCode="+referralCode;
				WXManager mart = new WXManager();
				mart.shareWebPage(RefrralActivity.this, shareContent, thumbData1, url1, "quan");
			}else{
				shouDialog();				
			}
			break;
		default:
			break;
		}
	}
	
	private void shouDialog(){
		ToRLDialog dialog = new ToRLDialog(this);
		dialog.setMsgView("10s注册，继续下一步。");
		dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
			
			@Override
			public void onLogin() {
				// Sets Config.needTurn and registers this activity with Config.addActivity before
				// opening the login screen; the register branch does the same.
				Config.needTurn = true;
				Intent intent1 = new Intent(RefrralActivity.this, LoginActivity.class);
				startActivity(intent1);
				Config.addActivity(RefrralActivity.this);
			}
		});
		dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
			
			@Override
			public void onRegister() {
				Config.needTurn = true;
				Intent intent = new Intent(RefrralActivity.this, RegisterActivity.class);
				startActivity(intent);
				Config.addActivity(RefrralActivity.this);
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
