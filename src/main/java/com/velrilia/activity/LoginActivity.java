/*
 * Signs a user in by email and password, or through WeChat or QQ authorization, and records the
 * resulting session. RequestManager is built around mHandler, which acts only on
 * MSG_WHAT_RESPONSE_LOGIN replies: it restores the UI, lets ResponseManager process the reply, and
 * on code 0 branches on data.result to either store the user and close or drop the session. A
 * WeChat code arrives as a broadcast and a QQ token through loginListener, and each is sent on by
 * doWeiXinLog or doQQLog. onCreate must run loadView first, because loadListener, regReceiver and
 * showOrderData use the views and receiver it creates.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.UserBrief;
import com.velrilia.entity.AccounEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.TipsDialog;
import com.velrilia.view.ToLoginWarningDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText emailEditText;
	private EditText pwdEditText;

	private Button forgetPwdButton;
	private TextView emailHintView;
	private TextView pwdHintView;
	private Button loginButton;
	private Button toRegisterButton;
	private Button backButton;

	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;

	private Handler mHandler;

	private MyPreference pref;

	private static final String TOAST_EMAIL_EMPTY = "邮箱不能为空";
	private static final String TOAST_PWD_EMPTY = "密码不能为空";

	/**
	 * Credentials of the last request sent by login(), kept so saveUserData can persist them once
	 * the reply succeeds; WeChat and QQ logins never set them.
	 */
	private String cacheEmail;
	private String cachePwd;

	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Static, so it outlives this instance; every loadView call replaces it with a freshly
	 * registered API object.
	 */
	public static IWXAPI api = null;
	private ImageView ivWeiXin;
	private ImageView ivLogQQ;
	private MyBroadCastReceiver receiver;



	public static final String QQ_ID = "YOUR_QQ_APP_ID";

	/**
	 * Static and created only while null, so later instances reuse the same SDK object.
	 */
	public static Tencent mTencent;
	
	private int userType;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		loadView();
		loadListener();
		regReceiver();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_LOGIN:
					// The dialog and button are restored before the reply is parsed, so the screen
					// recovers even when the reply carries an error code.
					mBufferDialog.dismiss();
					loginButton.setEnabled(true);
					String response = msg.getData().getString(
							"response");

					ResponseManager responseManager = new ResponseManager(
							response);

					try {
						// handleCmd runs for every reply whatever its code; an
						// ActivityNotFoundException is passed to ExceptionHandler and processing
						// continues.
						responseManager.handleCmd(LoginActivity.this);
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(LoginActivity.this, e);
					}
					// Any nonzero code leaves the activity open with the typed fields intact.
					if (responseManager.getCode() == 0) {
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						// The raw reply is parsed again with Gson's tree API; for
						// {"data":{"result":"0","mtk":"abc"}} this yields result "0" and mtk
						// "abc".
						JsonObject userBroject = (JsonObject) parser
								.parse(response);
						JsonObject orderData = userBroject
								.getAsJsonObject("data");
						JsonPrimitive p0 = orderData.getAsJsonPrimitive("result");
						String result = gson.fromJson(p0, String.class);
						JsonPrimitive p1 = orderData.getAsJsonPrimitive("mtk");
						String mtk = gson.fromJson(p1, String.class);
						// These flags are set before result is examined, so they are already set
						// when the "10" branch runs.
						Config.UserType = 1;
						pref.setIsLog(true);
						// A missing or empty mtk leaves the previously stored token unchanged.
						if (mtk != null && !mtk.equals("")) {
							pref.setMtk(mtk);
						}

						if (result.equals("0")) {
							JsonObject userBrief = orderData
									.getAsJsonObject("userBrief");
							JsonObject aob = userBrief
									.getAsJsonObject("account");

							AccounEntity aEntity = gson.fromJson(aob,
									AccounEntity.class);
							// The trial flag is only ever set to true here, never reset to false.
							if (aEntity.getOnTrial().equals("true")) {
								pref.setonTrial(true);
							}
							// The brief is built from ResponseManager's own parsed data, not from
							// the Gson tree above, and its expire value becomes the stored card
							// time.
							Config.mUserBrief = new UserBrief(
									JSONUitl.getJSONObject(
											responseManager.getDate(),
											"userBrief"));
							pref.setCardTime(Config.mUserBrief.getExpire());
							saveUserData();
							// needTurn is consumed here, and the home, gym and gym-detail screens
							// are flagged to refresh before this activity finishes.
							if (Config.needTurn) {
								Config.needTurn = false;
								Config.homeNeedRefresh = true;
								Config.gymDetailNeedRefresh = true;
								Config.gymNeedRefresh = true;
							}
							finish();
						} else if (result.equals("10")) {
							// login rejected: drop the local session
							Config.mUserBrief = null;
							Client.clearCookieStore();
							pref.clear();
							ToastUtil.showMessage(LoginActivity.this, "登录失败");
						}
					}

					break;
				default:
					break;
				}
			}
		};
		// Created only after mHandler is assigned, because the manager is handed that handler.
		mRequestManager = new RequestManager(mHandler);

		showOrderData();

	}

	/**
	 * Unlike login(), this does not disable loginButton; only the buffer dialog blocks the screen
	 * until the reply.
	 */
	public void doWeiXinLog(String code) {
		mBufferDialog.show();
		mRequestManager.registerWeiXin(code);
	}

	public void doQQLog(String token) {
		mBufferDialog.show();
		mRequestManager.registerQQ(token);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the keyboard on any touch that no view consumed; exceptions are swallowed, such as
		// when no view has focus and getCurrentFocus returns null.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
	
				}
			} catch (Exception e) {
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		ActivityUitl.onBackPressed(this);
	}

	/**
	 * The saved password is restored only when an email is also saved, and each hint is blanked so
	 * it does not overlay the filled text.
	 */
	private void showOrderData() {
		SharedPreferences sp = getSharedPreferences("user",
				MODE_PRIVATE);
		String email = sp.getString("email", null);
		String pwd = sp.getString("pwd", null);
		if (email != null) {
			emailHintView.setText("");
			emailEditText.setText(email);
			if (pwd != null) {
				pwdHintView.setText("");
				pwdEditText.setText(pwd);
			}
		}
	}

	private void loadView() {

		if (mTencent == null) {
			mTencent = Tencent.createInstance(QQ_ID, this);
		}
	
		
		receiver = new MyBroadCastReceiver();
		
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
		
		pref = MyPreference.getInstance(this);
		ivWeiXin = (ImageView) findViewById(R.id.iv_log_weixin);
		ivLogQQ = (ImageView) findViewById(R.id.iv_log_qq);

		mBufferDialog = new BufferDialog(LoginActivity.this, "");
		emailEditText = (EditText) findViewById(R.id.login_edit_email);
		pwdEditText = (EditText) findViewById(R.id.login_edit_pwd);
		emailHintView = (TextView) findViewById(R.id.login_text_hint_email);
		pwdHintView = (TextView) findViewById(R.id.login_text_hint_pwd);
		loginButton = (Button) findViewById(R.id.login_button_login);
		toRegisterButton = (Button) findViewById(R.id.login_button_to_register);
		backButton = (Button) findViewById(R.id.login_button_back);
		forgetPwdButton = (Button) findViewById(R.id.login_button_forget_pwd);
		
		// A user type of 1 hides the back button; any other value shows it.
		userType = Config.getUserType(this);
		if (userType == 1) {
			backButton.setVisibility(View.GONE);
		} else {
			backButton.setVisibility(View.VISIBLE);
		}
	}

	private void loadListener() {
		forgetPwdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				// Opens the password-reset page at URL_DOMAIN_API plus /auth/forgot in whichever
				// app handles ACTION_VIEW.
				Uri content_url = Uri.parse(Config.URL_DOMAIN_API + "/auth/forgot");
				intent.setData(content_url);
				startActivity(intent);
				
			}

		});
		// The hint views act as placeholders: cleared on focus, and restored on blur only when the
		// field is still empty.
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emailHintView.setText("");
				} else {
					String text = emailEditText.getText().toString();

					if (text == null || text.isEmpty()) {
						emailHintView.setText("邮箱");
					}
				}
			}
		});
		pwdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					pwdHintView.setText("");
				} else {
					String text = pwdEditText.getText().toString();

					if (text == null || text.isEmpty()) {
						pwdHintView.setText("密码");
					}
				}
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With Config.UserType 0 a warning dialog appears first, and login runs only if
				// the user confirms through go().
				if (Config.UserType == 0) {
					new ToLoginWarningDialog(LoginActivity.this) {
						@Override
						public void go() {
							login();
						}
					}.show();
				} else {
					login();
				}

			}

		});
		toRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration replaces this screen rather than stacking on it.
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		ivWeiXin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This handler only sends the authorization request with the literal state "null";
				// the server login starts when a code arrives via the com.velrilia.weixin.code
				// broadcast.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "null";
				api.sendReq(req);
			}
		});

		ivLogQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With a session already valid the click does nothing.
				if (!mTencent.isSessionValid()) {
					mTencent.login(LoginActivity.this, "all", loginListener);
				}
			}
		});

	}

	/**
	 * Only the success path is customised; the token it receives goes to initOpenidAndToken.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			initOpenidAndToken(values);
		}
	};


	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				ToastUtil.showMessage(LoginActivity.this, "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			// An empty JSON object is treated as a failure, just like a null response.
			if (null != jsonResponse && jsonResponse.length() == 0) {
				ToastUtil.showMessage(LoginActivity.this, "登录失败");
				return;
			}
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.showResultDialog(LoginActivity.this, "onError",
					"onError");
		}

		@Override
		public void onCancel() {
			Util.showResultDialog(LoginActivity.this, "onError",
					"onCancel");
		}
	}

	/**
	 * A missing access_token throws JSONException, which is swallowed, and an empty token is
	 * skipped, so in both cases no request is sent.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			if (!TextUtils.isEmpty(token)) {
				doQQLog(token);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both calls pass the QQ result to the SDK so that loginListener receives it.
		mTencent.onActivityResult(requestCode, resultCode, data);
		Tencent.handleResultData(data,loginListener);
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Email is checked before password, so at most one tips dialog appears per click and no
	 * request is sent while either field is empty.
	 */
	private void login() {
		String email = emailEditText.getText().toString();
		String pwd = pwdEditText.getText().toString();

		if (email == null || email.isEmpty()) {
			TipsDialog dialog = new TipsDialog(LoginActivity.this);
			dialog.setTitle("邮箱");
			dialog.setMsg(TOAST_EMAIL_EMPTY);
			dialog.show();
			return;
		}
		if (pwd == null || pwd.isEmpty()) {
			TipsDialog dialog = new TipsDialog(LoginActivity.this);
			dialog.setTitle("密码");
			dialog.setMsg(TOAST_PWD_EMPTY);
			dialog.show();
			return;
		}
		// Disabled until mHandler receives the login reply, which blocks a second submission.
		loginButton.setEnabled(false);
		// go is the string "false" when needTurn is set and null otherwise.
		String go = null;
		if (Config.needTurn) {
			go = "false";
		}
		mRequestManager.login(email, pwd, null, go);

		// Cached just after the request is issued; the reply is handled later on the main thread,
		// so these values are in place by then.
		this.cacheEmail = email;
		this.cachePwd = pwd;
		mBufferDialog.show();
	}

	/**
	 * With no user brief this opens the guide screen; with one, a pending needTurn is consumed and
	 * the activity finishes, otherwise the home screen opens.
	 */
	private void back() {
		if (Config.mUserBrief == null) {
			ActivityUitl.startActivity(LoginActivity.this, GuideActivity.class);
		} else {
			if (Config.needTurn) {
				Config.needTurn = false;
				finish();
			} else {
				ActivityUitl.startActivity(LoginActivity.this,
						HomeActivity.class);
			}

		}
	}

	/**
	 * commit writes the preferences synchronously; dropping anonId removes that stored entry once
	 * the account login is saved.
	 */
	private void saveUserData() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"user", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("email", this.cacheEmail);
		editor.putString("pwd", this.cachePwd);
		editor.remove("anonId");
		editor.commit();
		Config.UserType = 1;
		pref.setIsLog(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking relies on onResume and onPause being called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Registered once from onCreate and unregistered in onDestroy, so the receiver lives as long
	 * as this activity.
	 */
	public void regReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velrilia.weixin.code");
		SystemUtil.registerReceiver(this, receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals("com.velrilia.weixin.code")) {
				// The code extra is passed on as is, even when it is absent.
				String code = arg1.getStringExtra("code");
				doWeiXinLog(code);
			}
		}

	}
}
