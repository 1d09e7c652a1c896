/*
 * Lets the user change their phone number. The field is prefilled from Config.mUserBrief. On
 * confirm, the input must be non-empty and match isMobile before setUser shows a progress dialog
 * and sends a userSet request. The handler passes the reply to ResponseManager. On code 0 it
 * replaces Config.mUserBrief with the returned userBrief, broadcasts "com.velrilia.updata.phone"
 * so other screens can refresh, and closes. Resume and pause are reported to MobclickAgent.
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
import com.velrilia.data.UserBrief;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SetPhoneActivity extends Activity {

	private ImageButton backButton;
	private Button sureButton;
	private EditText phoneEditText;
	/**
	 * One Toast is reused, so repeated warnings replace each other's text instead of queuing.
	 */
	private Toast mToast;
	private BufferDialog mBufferDialog;
	private RequestManager mRequestManager;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setphone);

		initView();
		// Confirm clicks need mRequestManager, which initData creates; both run in onCreate before
		// any click can arrive.
		initData();
	}

	@SuppressLint("ShowToast")
	private void initView() {
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mBufferDialog = new BufferDialog(this);
		phoneEditText=(EditText)findViewById(R.id.setphone_edit_phone);
		sureButton=(Button)findViewById(R.id.setphone_button_sure);
		backButton=(ImageButton)findViewById(R.id.setphone_button_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SetPhoneActivity.this.finish();
			}
		});
		
		sureButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phone=phoneEditText.getText().toString();
				if(phone==null||phone.isEmpty()){
					mToast.setText("请输入手机号");
					mToast.show();
					return ;
				}
				if(isMobile(phone)){
					//调接口更新手机号
					setUser(phone);
				}else{
					mToast.setText("请输入正确的手机号");
					mToast.show();
				}
			}
		});
		
		// The field is prefilled only when the stored phone is non-null and non-empty.
		if(Config.mUserBrief.getPhone()!=null&&!Config.mUserBrief.getPhone().isEmpty()){
			phoneEditText.setText(Config.mUserBrief.getPhone());
		}
		
	}

	/**
	 * Handler获取数据为异步
	 */
	@SuppressLint("HandlerLeak")
	private void initData() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_USER_SET:
					// Dismissed before the result is checked, so the dialog closes even when the
					// request failed.
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if (request != -1) {
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// When handleCmd returns true, ResponseManager has handled the reply
							// itself and nothing below runs.
							if (!responseManager
									.handleCmd(SetPhoneActivity.this)) {
								// Any non-zero code leaves the screen open with no message.
								if (responseManager.getCode() == 0) {
									JSONObject jsonData = responseManager
											.getDate();
									UserBrief userBrief = new UserBrief(
											JSONUitl.getJSONObject(jsonData,
													"userBrief"));
									// The shared user object is replaced, so other screens reading
									// Config.mUserBrief see the new phone.
									Config.mUserBrief = userBrief;
									Toast.makeText(SetPhoneActivity.this,
											"保存成功", Toast.LENGTH_SHORT).show();
									Intent intent1 = new Intent(
											"com.velrilia.updata.phone");
									sendBroadcast(intent1);
									finish();
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler
									.handleException(SetPhoneActivity.this, e);
						}
					}

				}
			}
		};

		mRequestManager = new RequestManager(mHandler);
	}

	private void setUser(String phone) {
		// The dialog stays up until the MSG_WHAT_RESPONSE_USER_SET reply reaches mHandler.
		mBufferDialog.setTitle("正在保存，请稍后");
		mBufferDialog.show();
		mRequestManager.userSet(null, phone);
	}

	public static boolean isMobile(String str) {

		Pattern p = null;

		Matcher m = null;

		boolean b = false;

		// Requires exactly 11 digits: a 1, then 3, 4, 5 or 8, then nine more digits. "13800000000"
		// matches; a second digit of 2, or only 10 digits, fails.
		p = Pattern.compile("^[1][3458][0-9]{9}$"); // 验证手机号

		m = p.matcher(str);

		b = m.matches();

		return b;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session is tracked by pairing this with the MobclickAgent.onPause call.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
