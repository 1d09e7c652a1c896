/*
 * Lets the user enter an activation code and submit it. A non-empty code shows a wait dialog and
 * calls RequestManager.orderActivate, whose reply comes back to a main-thread Handler. On a
 * successful reply, the new expiry from the nested account object is stored in Config.mUserBrief
 * and in preferences, two broadcasts announce it, and the screen closes. initView must run before
 * initData, because the handler uses the dialog and preference objects that initView creates.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.AccounEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 功能描述:激活码激活卡
 *
 */
public class ActivateActivity extends Activity {

	private Button sureButton;
	private ImageButton backButton;
	private EditText codeEditText;

	private Toast mToast;
	private MyPreference pref;

	private RequestManager mRequestManager;
	private Handler mHandler;

	private BufferDialog mBufferDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate);

		initView();
		initData();
	}

	@SuppressLint("ShowToast")
	private void initView() {
		pref=MyPreference.getInstance(this);
		// Created once with empty text and reused through setText for the validation message.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mBufferDialog = new BufferDialog(this);
		codeEditText=(EditText) findViewById(R.id.activate_edit);
		sureButton = (Button) findViewById(R.id.activate_button_sure);
		backButton = (ImageButton) findViewById(R.id.activate_button_back);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivateActivity.this.finish();
			}
		});
		sureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String code=codeEditText.getText().toString();
				// Empty input never reaches the server; only the toast is shown.
				if(code!=null&&!code.isEmpty()){
					orderActivate(code);
				}else{
					mToast.setText("请输入激活码");  
					mToast.show();
				}
			}
		});
	}
	@SuppressLint("HandlerLeak")
	private void initData(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case RequestManager.MSG_WHAT_RESPONSE_ORDER_ACTIVATE:
					// Dismissed before the reply is examined, so the dialog also closes when the
					// request failed.
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					int request = data.getInt("request",0);
					// A request value of -1 marks a failed call and skips parsing; any other
					// value, including the 0 default when the key is absent, reads the response.
					if(request != -1){
						String response = data.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(response);
						try {
							// When handleCmd returns true, the reply is treated as handled there.
							// Only otherwise, and only with code 0, is the activation applied;
							// other codes leave the screen open with no message.
							if(!responseManager.handleCmd(ActivateActivity.this)){
								if(responseManager.getCode() == 0){
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser.parse(response);
									// Expects the reply shaped as data.userBrief.account, and only
									// that innermost object is mapped to AccounEntity.
									JsonObject aob=o.getAsJsonObject("data").getAsJsonObject("userBrief").getAsJsonObject("account");
									AccounEntity aEntity=gson.fromJson(aob, AccounEntity.class);
									Config.mUserBrief.setExpire(aEntity.getExpire());
									pref.setCardTime(aEntity.getExpire());
									// This broadcast carries the new expiry as its data extra; the
									// second broadcast below carries no extras.
									Intent updateIntent = new Intent("com.velrilia.updata.my");
									updateIntent.putExtra("data", aEntity.getExpire());
									ActivateActivity.this.sendBroadcast(updateIntent);
									Toast.makeText(ActivateActivity.this, "激活成功", Toast.LENGTH_SHORT).show();
									Intent intent=new Intent("com.velrilia.goin.oto");
									sendBroadcast(intent);
									finish();
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(ActivateActivity.this, e);
						}
					}
					break;
				}
			}
		};
		// Built after the handler exists, because replies are delivered to that handler.
		mRequestManager = new RequestManager(mHandler);
	}
	private void orderActivate(String orderCode){
		mBufferDialog.setTitle("正在激活，请稍后");
		mBufferDialog.show();
		mRequestManager.orderActivate(orderCode);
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
