/*
 * Settings screen that shows the user's bound phone, wallet balance and a Wi-Fi download switch,
 * and opens other screens from its buttons. onCreate runs initView, getData, addListener and
 * regReceiver in that order. getData shows a buffer dialog and sends a userEdit request; cHandler
 * receives the reply, dismisses the dialog and writes the parsed balance into tvYue. A broadcast
 * with the phone-bound action refreshes the phone row when another screen finishes binding.
 * onDestroy dismisses the dialog, drops pending handler messages and unregisters the receiver.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.wealthBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SlipButton;
import com.velrilia.util.SlipButton.OnChangedListener;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ExitDialog;
import com.velrilia.view.ModifyPwdDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面  
 */
@SuppressLint("ShowToast")
public class SetActivity extends Activity implements OnClickListener {
	
	/*
	 * 控件
	 */
	private ImageButton ibBack; //返回
	private Button erButton;
	private TextView erTextView;//更改注册登陆按钮文字按钮
	private TextView btnPhone; //手机号码
	private Button btnPwd,btnPingfen,btnVideo, btnPay, btnHelp, btnJoin; //修改密码，去评分,指南视频,提现,使用帮助,拉人领赚钱
	private View erView;//更改注册登陆按钮广色
	private TextView tvTitle,tvPhone,tvYue;
	private Button btnYue;
	private SlipButton slipBtn;
	private MyPreference pref;
	private MyBroadCastReceiver receiver;
	private wealthBriefEntity wealEntity;//余额
	private RequestManager cRequestManager;
	private BufferDialog mBufferDialog;
	private Handler cHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		// initView must run first, because addListener and regReceiver use the views, pref and
		// receiver that it assigns.
		initView();
		getData();
		addListener();
		regReceiver();
	}
	
	/*
	 * 初始化控件
	 */
	public void initView(){
		pref=MyPreference.getInstance(this);
		receiver=new MyBroadCastReceiver();
		slipBtn=(SlipButton) findViewById(R.id.slipButton);
		// The switch starts from the stored preference, and the listener set in addListener writes
		// back each change.
		if(pref.getIsWifiDownload()){
			slipBtn.setCheck(true);
		}else{
			slipBtn.setCheck(false);
		}
		erTextView = (TextView) findViewById(R.id.fm_st_text_er);
		erButton = (Button) findViewById(R.id.fm_st_button_er);
		btnYue = (Button) findViewById(R.id.btn_yue);
		erView = findViewById(R.id.fm_st_layout_er);
		btnPhone = (TextView) findViewById(R.id.fm_st_button_phone);
		btnPwd = (Button) findViewById(R.id.fm_st_button_pwd);
		btnPingfen = (Button) findViewById(R.id.fm_st_button_pingfen);
		btnVideo = (Button) findViewById(R.id.fm_st_button_video);
		btnPay=(Button) findViewById(R.id.btn_pay);
		btnHelp =(Button) findViewById(R.id.fm_st_button_help);
		btnJoin =(Button) findViewById(R.id.fm_st_button_askjoin);
		tvPhone=(TextView) findViewById(R.id.tv_phone);
		tvYue = (TextView) findViewById(R.id.tv_yue);
		tvTitle=(TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("设置");
		ibBack=(ImageButton) findViewById(R.id.btn_lift);
		// A non-null, non-empty phone is shown with a change label; otherwise the row is blank
		// with a bind label. Config.mUserBrief is read directly and must already be set.
		if (Config.mUserBrief.getPhone()!=null&&!Config.mUserBrief.getPhone().isEmpty()) {
			tvPhone.setText(Config.mUserBrief.getPhone());
			btnPhone.setText("修改");
		}else{
			tvPhone.setText("");
			btnPhone.setText("绑定手机号");
		}
		//判断是否有登陆
		if (Config.mUserBrief.isAnon()) {
			// Anonymous users get a green register/login button; signed-in users get a red exit
			// button that opens ExitDialog. The choice is made only here, in onCreate, so it is
			// not redone if login state changes while this screen is open.
			erView.setBackgroundResource(R.drawable.login_solid_corners_green);
			erTextView.setText("注册/登录");
			erButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//跳转注册登陆界面
					ActivityUitl.startActivity(SetActivity.this,
							RegisterActivity.class);
				}
			});
		} else {
			erView.setBackgroundResource(R.drawable.solid_corners_red);
			erTextView.setText("退出");
			erButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 退出
					new ExitDialog(SetActivity.this).show();				
				}
				
			});
		}
	}
	/*
	 * 获取余额
	 */
	@SuppressLint("HandlerLeak")
	public void getData() {
		// The dialog is shown before the request is sent so it covers the whole wait.
		mBufferDialog=new BufferDialog(this);
		mBufferDialog.show();
		cHandler=new Handler(){
			public void handleMessage(Message msg){
				// onDestroy nulls mBufferDialog, so a reply that arrives later is dropped instead
				// of touching a destroyed screen.
				if (mBufferDialog == null) {
					return;
				}
				switch (msg.what) {
				case RequestManager.MSG_WHAT_USER_EDIT:
					// The buffer dialog shown in getData is dismissed in this case, whether
					// or not the request failed, or in onDestroy if the screen goes first.
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					// Only -1 is treated as a failed request; a missing "request" key defaults to
					// 0 and goes on as a success.
					if (data.getInt("request", 0) != -1) {
						String response = data.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// When handleCmd returns true the reply has been handled as a command
							// and the balance is left alone; only a reply it does not handle, with
							// code 0, is parsed.
							if (!responseManager.handleCmd(SetActivity.this)) {
								if (responseManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser=new JsonParser();
									// The raw text is parsed a second time to reach
									// data.wealthBrief, which Gson maps onto the entity. For
									// example, a coin of 3 is shown as "余额 ：3元".
									JsonObject object=(JsonObject) parser.parse(response);
									JsonObject mJObject=object.getAsJsonObject("data").getAsJsonObject("wealthBrief");
									wealEntity = gson.fromJson(
											mJObject,
											wealthBriefEntity.class);
									tvYue.setText("余额 ："
											+ wealEntity.getCoin() + "元");
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(SetActivity.this, e);
						}

					}
					break;

				default:
					break;
				}
			}
		};
		// The handler is built first so the request has a target for its reply.
		cRequestManager=new RequestManager(cHandler);
		cRequestManager.userEdit();
	}
	/*
	 * 实现点击事件
	 */
	public void addListener(){
		ibBack.setOnClickListener(this);
		btnPhone.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		btnPay.setOnClickListener(this);
		btnPingfen.setOnClickListener(this);
		btnVideo.setOnClickListener(this);
		btnPwd.setOnClickListener(this);
		btnYue.setOnClickListener(this);
		// Each toggle is saved at once, with no confirm step.
		slipBtn.SetOnChangedListener(new OnChangedListener() {
			@Override
			public void OnChanged(boolean CheckState) {
				if(CheckState){//如果选中
					// open
					pref.setIsWifiDownload(true);
					LogUtil.d("iswifidownload", "true");
				}else{
					LogUtil.d("iswifidownload", "false");
					pref.setIsWifiDownload(false);
				}
			}
		});
	}
	 //评分的方法跳到应用市场
	public void pingfen(){
		// The store link is opened only when some installed app resolves it; otherwise a toast is
		// shown.
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.velrilia"));
		//有能打开市场链接的应用才跳转
		if (intent.resolveActivity(getPackageManager()) != null) {
		startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), "您的手机还没有安装软件市场哦", 2000).show();
		}
	}
	//判断指定包名的程序是否安装
	public static boolean isAvilible(Context context, String packageName){  
        //获取packagemanager 
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager  
        //获取所有已安装程序的包信息  
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);  
        //用于存储所有已安装程序的包名  
        List<String> pName = new ArrayList<String>();  
        //从pinfo中将包名字逐一取出，压入pName list中  
        if(pinfo != null){  
            // Collects the name of every installed package and then checks membership; a null list
            // gives false.
            for(int i = 0; i < pinfo.size(); i++){  
                String pn = pinfo.get(i).packageName;  
                pName.add(pn);  
            }  
        }  
        //判断pName中是否有目标程序的包名，有TRUE，没有FALSE  
        return pName.contains(packageName);  
    }
	/**
	 * 跳转界面
	 */
	@Override
	public void onClick(View v) {
		// Dispatches on view id. The pay, phone, wallet and guide-video branches also register
		// this activity through Config.addActivity, but the referral and help branches do not.
		switch (v.getId()) {
		case R.id.btn_pay://提现
			Intent intent2=new Intent(this, PayActivity.class);
			startActivity(intent2);
			Config.addActivity(this);//添加到开启活动链表中
			break;
		case R.id.fm_st_button_phone://手机号码
			// Anonymous users get the login dialog instead of the binding screen.
			if (Config.mUserBrief.isAnon()) {//判断是否登录
				Util.showLogDialog(SetActivity.this);
			}else {
				Intent intent7=new Intent(this, BindingPhoneActivity.class);
				startActivity(intent7);
				Config.addActivity(this);//添加到开启活动链表中
			}
			
			break;
		case R.id.fm_st_button_pwd://修改密码
			new ModifyPwdDialog(SetActivity.this).show();
			break;
		case R.id.btn_yue://钱包
			Intent yue =new Intent(this, WalletActivity.class);
			startActivity(yue);
			Config.addActivity(this);
			break;
		case R.id.fm_st_button_askjoin://拉人
			// The flag is saved before the referral screen starts.
			pref.setIsBuildClick(true);
			Intent ask=new Intent(this,RefrralActivity.class);
			startActivity(ask);
			break;
		case R.id.fm_st_button_help://使用帮助
			pref.setIsHelp(true);
			Intent intent=new Intent(this,WebActivity.class);
			// Type 3, the title and the page path reach WebActivity as extras, and their meaning
			// is read there.
			intent.putExtra("type", 3);
			intent.putExtra("title", "使用帮助");
			intent.putExtra("id", "/pages/assets?page=card_help");
			startActivity(intent);
			break;
		case R.id.fm_st_button_pingfen://去评分
			pingfen();
			break;
		case R.id.fm_st_button_video://指南视频
			Intent video=new Intent(this,GuideActivity.class);
			// canCancel is passed as true to the guide screen.
			video.putExtra("canCancel", true);
			startActivity(video);
			Config.addActivity(this);
			break;
		case R.id.btn_lift:
			finish();//结束本页
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onDestroy() {
		// Nulling the dialog makes the handler's null check drop late replies, and removing
		// callbacks clears any that are already queued.
		if (mBufferDialog != null) {
			mBufferDialog.dismiss();
			mBufferDialog = null;
		}
		if (cHandler != null) {
			cHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
		// Pairs with the registration in regReceiver.
		unregisterReceiver(receiver);
	}
	
	/**
	 * 注册广播接收者
	 */
	public void regReceiver(){
		IntentFilter filter=new IntentFilter();
		// The action string must match the one broadcast when binding finishes.
		filter.addAction("com.velrilia.bindingphone.ok");
		SystemUtil.registerReceiver(this, receiver, filter);
	}
	
	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The phone is read again from Config.mUserBrief, because the broadcast does not carry
			// it.
			if(intent.getAction().equals("com.velrilia.bindingphone.ok")){
				tvPhone.setText(Config.mUserBrief.getPhone());
				btnPhone.setText("修改");
			}
		}
	}
}
