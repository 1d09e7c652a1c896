/*
 * Binds a phone number to the account in two steps: first request a verification code, then submit
 * the number and the code together. Both clicks check the number with isMobile before getCode
 * starts a request, and the second click also needs a six-character code. Each getCode call builds
 * a fresh wait dialog, Handler and RequestManager. A successful code request starts a countdown on
 * the code button, and isTiming keeps it to one countdown at a time. A successful binding saves
 * the number to preferences and to Config.mUserBrief, sends two broadcasts and closes the screen.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.ErrEntity;
import com.velrilia.entity.PhoneCodeEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 功能:绑定手机号码界面
 *
 */
public class BindingPhoneActivity extends Activity implements OnClickListener{
	private ImageButton btnBack;
	private EditText edPhone,edCode;
	private Button btnCountDown,btnNext;
	private MyPreference pref;
	private Handler cHandler;
	private BufferDialog mBufferDialog;
	private RequestManager cRequestManager;
	
	/**
	 * True while a countdown runs; only onFinish clears it, so code replies during a countdown do
	 * not restart the timer.
	 */
	private boolean isTiming=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_phone);
		initView();
		initData();
		addListener();
	}

	public void initView(){
		pref=MyPreference.getInstance(this);
		btnBack=(ImageButton)findViewById(R.id.btn_left);
		edPhone=(EditText)findViewById(R.id.ed_binding_phone);
		edCode=(EditText)findViewById(R.id.ed_binding_code);
		btnCountDown=(Button)findViewById(R.id.tv_binding_phone);
		btnNext=(Button)findViewById(R.id.btn_binding_next);
	}
	public void initData(){
		// A stored number is masked for the hint by keeping characters 0–2 and everything from
		// index 7 on, so 13812345678 becomes 138****5678. The stored value must have at least
		// seven characters, or substring throws.
		if(pref.getPhone()!=null&&!pref.getPhone().equals("")){
			String phone=pref.getPhone();
			String hint= phone.substring(0, 3)+"****"+phone.substring(7);
			edPhone.setHint(hint);
		}
		btnCountDown.setText("获取验证码");
	}
	public void addListener(){
		btnCountDown.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}
	//获取验证码或保存手机号码
	public void getCode(final String type) {
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();
		// The handler is replaced on every call, and mBufferDialog holds only the dialog from the
		// latest call.
		cHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_GET_CODE:
					Bundle data = msg.getData();
					int request=data.getInt("request",0);
					if(request!=-1){
						String response=data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(response);
						try {
							if(!responseManager.handleCmd(BindingPhoneActivity.this)){
								if(responseManager.getCode()==0){
									Gson gson=new Gson();
									JsonObject o=(JsonObject) new JsonParser().parse(response);
									JsonObject dataObj = o.getAsJsonObject("data");
									PhoneCodeEntity entity=gson.fromJson(dataObj, PhoneCodeEntity.class);
									// Both success and waiting start the countdown from waitLeft
									// seconds, so "60" gives 60000 ms; waitLeft must parse as an
									// integer. The other listed statuses show a toast, and an
									// unlisted status shows nothing.
									if(entity.getStatus().equals("success")||entity.getStatus().equals("waiting")){
										set(Integer.parseInt(entity.getWaitLeft())*1000);
										
									}else if(entity.getStatus().equals("send_failed")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "发送失败");
									}else if(entity.getStatus().equals("too_often")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "请不要频繁发送");
										
									}else if(entity.getStatus().equals("existed")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "该号码已被使用");
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(BindingPhoneActivity.this, e);
						}
					}
					// Dismissed outside the request check, so the dialog also closes when the
					// request failed.
					mBufferDialog.dismiss();
					break;
				case RequestManager.MSG_WHAT_BINDING_PHONE:
					data = msg.getData();
					request=data.getInt("request",0);
					if(request!=-1){
						String response=data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(response);
						try {
							if(!responseManager.handleCmd(BindingPhoneActivity.this)){
								if(responseManager.getCode()==0){
									Gson gson=new Gson();
									JsonObject o=(JsonObject) new JsonParser().parse(response);
									JsonObject dataObj = o.getAsJsonObject("data");
									ErrEntity entity=gson.fromJson(dataObj, ErrEntity.class);
									// Only error "0" counts as bound. Four other listed error
									// strings each show their own toast, and any other value
									// leaves the screen as it is with no message.
									if(entity.getError().equals("0")){
										Intent updateIntent = new Intent("com.velrilia.updata.phone");
										sendBroadcast(updateIntent);
										// The number is read again from the field when the reply
										// arrives, so it is whatever the field holds then, which
										// may differ from what was sent.
										pref.setPhone(edPhone.getText().toString());
										Config.mUserBrief.setPhone(edPhone.getText().toString());
										ToastUtil.showMessage(BindingPhoneActivity.this, "保存成功");
										Intent intent=new Intent("com.velrilia.bindingphone.ok");
										sendBroadcast(intent);
										finish();
									}else if(entity.getError().equals("100271")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "该手机号码已经被人使用");
										
									}else if(entity.getError().equals("100272")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "该手机号码格式错误");
										
									}else if(entity.getError().equals("100273")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "验证码错误");
									}else if(entity.getError().equals("100274")){
										ToastUtil.showMessage(BindingPhoneActivity.this, "保存失败");
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(BindingPhoneActivity.this, e);
						}
					}
					mBufferDialog.dismiss();
					
					break;
				}
			}
			
		};
		
		cRequestManager=new RequestManager(cHandler);
		// Any type other than "code" submits the binding with the current contents of both fields.
		if(type.equals("code")){
			cRequestManager.getCode(edPhone.getText().toString());
		}else{
			cRequestManager.bindingPhone(edPhone.getText().toString(), edCode.getText().toString());
		}
		
	}
	
	/**
	 * Does nothing while a countdown is already running.
	 */
	public void set(long timeMillis) {
		if(isTiming==false){
			isTiming=true;
			// Ticks once per second, so a 60000 ms start updates the button label about every
			// second until onFinish.
			time timer = new time(timeMillis, 1000);
			timer.start();
		}
		
	}
	
	/**
	 * An inner class rather than a static one, because it writes isTiming and the code button of
	 * the enclosing activity.
	 */
	class time extends CountDownTimer {

		public time(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clearing the flag lets the next successful code reply start a new countdown.
			isTiming=false;
			// 计时完毕时触发
			btnCountDown.setText("重新获取");
		}
		/**
		 * Whole seconds below ten get a leading zero, so 7500 ms shows "07", while 42000 ms shows
		 * "42" through the else branch.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			// 计时过程显示
			if (millisUntilFinished / 1000 == 0 // 0
					|| millisUntilFinished / 1000 == 1 // 1
					|| millisUntilFinished / 1000 == 2 // 2
					|| millisUntilFinished / 1000 == 3 // 3
					|| millisUntilFinished / 1000 == 4 // 4
					|| millisUntilFinished / 1000 == 5 // 5
					|| millisUntilFinished / 1000 == 6 // 6
					|| millisUntilFinished / 1000 == 7 // 7
					|| millisUntilFinished / 1000 == 8 // 8
					|| millisUntilFinished / 1000 == 9) {// 9
				btnCountDown.setText("0" + millisUntilFinished / 1000);
			} else {
				btnCountDown.setText(millisUntilFinished / 1000 + "");
			}

		}

	}
	
	public static boolean isMobile(String str) {   
        Pattern p = null;  
        Matcher m = null;  
        boolean b = false;   
        // Accepts exactly eleven digits: a 1, then one of 3, 4, 5 or 8, then nine more digits.
        // "13812345678" passes, while "12812345678" and any ten-digit number fail. A fresh Pattern
        // is compiled on each call.
        p = Pattern.compile("^[1][3458][0-9]{9}$"); // 验证手机号  
        m = p.matcher(str);  
        b = m.matches();   
        return b;  
     }  
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.tv_binding_phone:
			if(isMobile(edPhone.getText().toString())){
				getCode("code");
			}else{
				ToastUtil.showMessage(this, "请输入正确的手机号");
			}
			
			break;
		case R.id.btn_binding_next:
			// The phone is checked first; the code must then be exactly six characters long, which
			// also rules out an empty code.
			if(!isMobile(edPhone.getText().toString())){
				ToastUtil.showMessage(this, "请输入正确的手机号");
			}else if(edCode.getText().toString().equals("")||edCode.getText().toString().length()!=6){
				ToastUtil.showMessage(this, "请输入正确的验证码");
			}else{
				getCode("binding");
			}
			break;

		default:
			break;
		}
	}
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
    	// The analytics pause is reported before super.onPause here, the reverse of the order used
    	// in onResume.
    	MobclickAgent.onPause(this);
    	super.onPause();
        
    }
}
