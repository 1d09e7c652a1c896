/*
 * Collects an email, username, password, birth year and gender, checks the first three against
 * regular expressions, and sends a register request through RequestManager, whose replies come
 * back as Messages to the Handler built in createHandler. When the server reports success, a
 * background thread waits half a second and logs in with the cached email and password. The same
 * Handler then parses the login reply to fill Config.mUserBrief and the preference stores before
 * the activity finishes. WeChat and QQ sign-in are alternative paths that end in doWeiXinLog or
 * doQQLog, fed by a broadcast receiver and by the Tencent listener respectively.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.velrilia.view.BufferDialog;
import com.velrilia.view.TipsDialog;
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

import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends Activity {
	/*****************通用常量******************/
	public static final String MALE = "male";
	public static final String FEMALE = "female";
	/*****************正则表达式常量*****************/
	// 邮箱格式
	private static final String REGEX_EMAIL = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
	// 密码格式,6-30个字符
	private static final String REGEX_PWD = "^[a-zA-Z0-9`~!@#$%^&*()_+\\-=<>\\.]{6,30}$";
	// 用户名格式，2-20个字母、数字或下划线
	private static final String REGEX_USERNAME = "^\\w{2,20}$";
	/*****************注册提示语常量******************/
	private static final String TOAST_EMAIL_EMPTY = "邮箱不能为空";
	private static final String TOAST_EMAIL_FORMAT_ERROR = "邮箱格式错误";
	private static final String TOAST_EMAIL_REPETITION = "邮箱已被注册";
	private static final String TOAST_USERNAME_EMPTY = "用户名不能为空";
	private static final String TOAST_USERNAME_FORMAT_ERROR = "用户名格式错误";
	private static final String TOAST_USERNAME_REPETITION = "用户名已被注册";
	private static final String TOAST_PWD_EMPTY = "密码不能为空";
	private static final String TOAST_PWD_FORMAT_ERROR = "密码格式错误";
	private static final String TOAST_REGISTER_OK = "注册成功，正在登录";
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private EditText emailEditText;
	private TextView emailHintView;
	private EditText pwdEditText;
	private TextView pwdHintView;
	private EditText usernameEditText;
	private TextView usernameHintView;
	private Button registerButton;
	private Button toLoginButton;
	private RelativeLayout birthdayLayout;
	private TextView birthdayTextView;
	private AlertDialog ageDialog;
	/**
	 * Sent with the register request; it changes only when the male or female button is pressed.
	 */
	private String gender = MALE;
	private Button maleButton;
	private Button femaleButton;
	private Button termButton;

	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;
	private Handler mHandler;
	private Button backButton;
	/**
	 * Read from Config.getUserType in initView; the value 1 hides the back button and routes the
	 * back key to ActivityUitl instead of back().
	 */
	private int userType;
	/**
	 * Birth year string sent with the register request; starts as ages[29] and changes when a year
	 * is picked in the dialog.
	 */
	private String cacheage;
	private String[] ages;
	private MyPreference pref;

	public void onBackPressed() {
		if (userType != 1) {
			back();
		} else {
			ActivityUitl.onBackPressed(this);
		}
	};

	/**
	 * With no Config.mUserBrief it opens GuideActivity. With a user present and Config.needTurn
	 * set, it clears the flag and finishes, returning to the caller; otherwise it opens
	 * HomeActivity.
	 */
	private void back() {
		if (Config.mUserBrief == null) {
			ActivityUitl.startActivity(this, GuideActivity.class);
		} else {

			if (Config.needTurn) {
				Config.needTurn = false;
				finish();
			} else {
				ActivityUitl.startActivity(this, HomeActivity.class);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setAges();
		// Must come before the RequestManager is created below, which is handed mHandler, and it
		// also creates mBufferDialog, which the click listeners show.
		createHandler();
		initView();
		setListeners();
		// initView has already created receiver, so the registered object is the one onDestroy
		// unregisters.
		regReceiver();
		mRequestManager = new RequestManager(mHandler);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here. With no focused view
		// getCurrentFocus returns null, and the resulting exception is swallowed, so the touch is
		// still passed on.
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

	/**
	 * ages[0] is the current year and each later entry is one year earlier, down to 99 years back;
	 * if the current year is Y, ages[29] is Y-29, the default birth year and the dialog's
	 * initially checked item.
	 */
	private void setAges() {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		ages = new String[100];
		for (int i = 0; i < 100; i++) {

			ages[i] = String.valueOf(currentYear - i);
		}

		cacheage = ages[29];
	}

	private void initView() {
		// mTencent is static, so one instance is created per process and reused by later instances
		// of this activity.
		if (mTencent == null) {
			mTencent = Tencent.createInstance(QQ_ID, this);
		}
		receiver = new MyBroadCastReceiver();
		// api is static and replaced on every initView; the same id is passed to createWXAPI and
		// registerApp.
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);
		pref = MyPreference.getInstance(this);
		ivWeiXin = (ImageView) findViewById(R.id.iv_log_weixin);
		ivLogQQ = (ImageView) findViewById(R.id.iv_log_qq);
		backButton = (Button) findViewById(R.id.register_button_back);
		emailEditText = (EditText) findViewById(R.id.register_edit_email);
		usernameEditText = (EditText) findViewById(R.id.register_edit_username);
		pwdEditText = (EditText) findViewById(R.id.register_edit_pwd);
		emailHintView = (TextView) findViewById(R.id.register_text_hint_email);
		usernameHintView = (TextView) findViewById(R.id.register_text_hint_username);
		pwdHintView = (TextView) findViewById(R.id.register_text_hint_pwd);
		registerButton = (Button) findViewById(R.id.register_button_register);
		toLoginButton = (Button) findViewById(R.id.register_button_to_login);
		birthdayLayout = (RelativeLayout) findViewById(R.id.register_layout_birthday);
		birthdayTextView = (TextView) findViewById(R.id.register_text_hint_birthday);
		maleButton = (Button) findViewById(R.id.register_button_male);
		femaleButton = (Button) findViewById(R.id.register_button_female);
		termButton = (Button) findViewById(R.id.register_button_term);
		birthdayTextView.setText(cacheage);
		userType = Config.getUserType(this);
		if (userType == 1) {
			backButton.setVisibility(View.GONE);
		} else {
			backButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null reply and an empty JSONObject are both treated as failure, as are errors and
	 * cancellation; only a non-empty object reaches doComplete, which does nothing here and is
	 * overridden by loginListener.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				ToastUtil.showMessage(RegisterActivity.this, "登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				ToastUtil.showMessage(RegisterActivity.this, "登录失败");
				return;
			}
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			ToastUtil.showMessage(RegisterActivity.this, "登录失败");
		}

		@Override
		public void onCancel() {
			ToastUtil.showMessage(RegisterActivity.this, "登录失败");

		}
	}

	private void setListeners() {

		termButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();        
                intent.setAction("android.intent.action.VIEW");    
                // The terms page is opened through ACTION_VIEW, so whichever app handles the URL
                // shows it rather than this activity.
                Uri content_url = Uri.parse(Config.URL_DOMAIN_API+"/pages/assets?page=term");   
                intent.setData(content_url);
                startActivity(intent);
			}
		});
		// Each of the three fields clears its hint on focus and restores the label on losing focus
		// only when the field is still empty.
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emailHintView.setText("");
				} else {
					String email = emailEditText.getText().toString();
					if (email == null || email.isEmpty()) {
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
					String pwd = pwdEditText.getText().toString();
					if (pwd == null || pwd.isEmpty()) {
						pwdHintView.setText("密码");
					}
				}
			}
		});

		usernameEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							usernameHintView.setText("");
						} else {
							String username = usernameEditText.getText()
									.toString();
							if (username == null || username.isEmpty()) {
								usernameHintView.setText("用户名");
							}
						}
					}
				});

		birthdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built once and reused, so item 29 is checked only the first time;
				// a pick stores the year, shows it and closes the dialog.
				if (ageDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							RegisterActivity.this);
					builder.setTitle("选择出生年份");
					builder.setSingleChoiceItems(ages, 29,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									cacheage = ages[which];
									birthdayTextView.setText(cacheage);
									ageDialog.dismiss();
								}
							});
					ageDialog = builder.create();
				}
				ageDialog.show();
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEditText.getText().toString();
				String username = usernameEditText.getText().toString();
				String pwd = pwdEditText.getText().toString();
				// All three checks run on every press so each tips field reflects the current
				// input; only the first failing one is shown, in the order email, username,
				// password.
				testEmail(email);
				testUsername(username);
				testPwd(pwd);
				if (emailTips != null) {
					TipsDialog dialog = new TipsDialog(RegisterActivity.this);
					dialog.setTitle("邮箱提示");
					dialog.setMsg(emailTips);
					dialog.show();

				} else if (usernameTips != null) {
					TipsDialog dialog = new TipsDialog(RegisterActivity.this);
					dialog.setTitle("用户名提示");
					dialog.setMsg(usernameTips);
					dialog.show();
				} else if (pwdTips != null) {
					TipsDialog dialog = new TipsDialog(RegisterActivity.this);
					dialog.setTitle("密码提示");
					dialog.setMsg(pwdTips);
					dialog.show();
				} else {
					// Kept for the automatic login after a successful registration and for
					// saveUserData once that login succeeds.
					cacheEmail = email;
					cachePwd = pwd;
					// Disabled to stop repeated submissions while the request is pending; the
					// Handler re-enables it on result 1 or 2 or on a nonzero response code.
					registerButton.setEnabled(false);
					SharedPreferences pref = getSharedPreferences("user",
							MODE_PRIVATE);
					// May be null when no anonymous id was ever stored; after a successful
					// registration the id is removed from the same "user" store.
					String anonymousId = pref.getString("anonId", null);
					mRequestManager.register(email, pwd, username, cacheage,
							gender, anonymousId, "");
					mBufferDialog.show();
				}
			}
		});

		toLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// 选择男性
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				maleButton.setTextColor(getResources().getColor(R.color.black));
				maleButton
						.setBackgroundResource(R.drawable.solid_left_corners_white);
				femaleButton.setTextColor(getResources().getColor(
						R.color.white_100));
				femaleButton
						.setBackgroundResource(R.color.transparent);
				gender = MALE;
			}
		});

		// 选择女性
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				maleButton.setTextColor(getResources()
						.getColor(R.color.white_100));
				maleButton.setBackgroundResource(R.color.transparent);
				femaleButton.setTextColor(getResources().getColor(R.color.black));
				femaleButton
						.setBackgroundResource(R.drawable.solid_right_corners_white);
				gender = FEMALE;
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
			public void onClick(View v) {
				// The code that the receiver below later gets is passed to doWeiXinLog, which
				// shows the buffer dialog and calls registerWeiXin.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "null";
				api.sendReq(req);
			}
		});

		ivLogQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If a session is already valid the click does nothing; otherwise loginListener
				// receives the result.
				if (!mTencent.isSessionValid()) {
					mTencent.login(RegisterActivity.this, "all", loginListener);
				}
			}
		});

	}

	/**
	 * Only access_token is read. A missing key throws and is swallowed, and an empty token is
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

	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result so the Tencent SDK can complete the QQ login and deliver it to
		// loginListener.
		mTencent.onActivityResult(requestCode, resultCode, data);
		Tencent.handleResultData(data, loginListener);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static Tencent mTencent;
	public static final String QQ_ID = "YOUR_QQ_APP_ID";
	private ImageView ivWeiXin;
	private ImageView ivLogQQ;
	private MyBroadCastReceiver receiver;

	@SuppressLint("HandlerLeak")
	private void createHandler() {
		// Created here so the dialog exists before any button listener or third-party callback
		// calls show on it.
		mBufferDialog = new BufferDialog(this, "正在注册...");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// When handleCmd returns true nothing more is done here; otherwise a zero code
				// leads to the "result" field: 0 success, 1 email taken, 2 username taken.
				case RequestManager.MSG_WHAT_RESPONSE_REGISTER:
					Bundle bundle1 = msg.getData();
					String job = bundle1.getString("response");
					ResponseManager resopnseManager1 = new ResponseManager(job);
					try {
						if (!resopnseManager1.handleCmd(RegisterActivity.this)) {
							if (resopnseManager1.getCode() == 0) {
								JSONObject jsonObject = resopnseManager1
										.getDate();
								int result = JSONUitl.getInt(jsonObject,
										"result");
								switch (result) {
								case 0:
									// 注册成功
									mBufferDialog.setTitle(TOAST_REGISTER_OK
											+ "...");
									// Sleeps 500 ms off the UI thread, clears pref and logs in
									// with the cached credentials; needTurn is "false" only when
									// Config.needTurn is set, otherwise null. The local editor
									// named pref shadows the field, hence
									// RegisterActivity.this.pref on the setIsLog line.
									new Thread() {
										public void run() {
											try {
												Thread.sleep(500);
												pref.clear();
												String needTurn=null;
												if(Config.needTurn){
													needTurn="false";
												}
												mRequestManager.login(
														cacheEmail, cachePwd,
														null, needTurn);
												SharedPreferences.Editor pref = getSharedPreferences(
														"user", MODE_PRIVATE)
														.edit();
												RegisterActivity.this.pref.setIsLog(true);
												pref.remove("anonId");
												pref.commit();
												Config.UserType = 1;

											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										};
									}.start();
									// Shown at once on the UI thread while the login runs in the
									// background; the buffer dialog stays up until the login reply
									// arrives.
									Toast.makeText(RegisterActivity.this, TOAST_REGISTER_OK,
											Toast.LENGTH_SHORT).show();
									break;
								case 1:
									// 邮箱已被注册
									TipsDialog dialog = new TipsDialog(
											RegisterActivity.this);
									dialog.setTitle("邮箱提示");
									dialog.setMsg(TOAST_EMAIL_REPETITION);
									mBufferDialog.dismiss();
									dialog.show();
									registerButton.setEnabled(true);
									break;
								case 2:
									// 用户名已被注册
									TipsDialog dialog2 = new TipsDialog(
											RegisterActivity.this);
									dialog2.setTitle("用户名提示");
									dialog2.setMsg(TOAST_USERNAME_REPETITION);
									mBufferDialog.dismiss();
									dialog2.show();
									registerButton.setEnabled(true);
									break;
								}
							} else {
								// A nonzero code closes the dialog and re-enables the button
								// without any message here.
								mBufferDialog.dismiss();
								registerButton.setEnabled(true);
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(
								RegisterActivity.this, e);
					}
					break;



				// The raw reply is parsed a second time with Gson, and "result" is read as a
				// string: "0" means success, "10" failure, and any other value only sets the login
				// flags above.
				case RequestManager.MSG_WHAT_RESPONSE_LOGIN:
					mBufferDialog.dismiss();
					Bundle bundle2 = msg.getData();
					String loginData = bundle2.getString("response");
					ResponseManager resopnseManager = new ResponseManager(
							loginData);
					try {
						resopnseManager.handleCmd(RegisterActivity.this);
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(
								RegisterActivity.this, e);
					}
					if (resopnseManager.getCode() == 0) {
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject obj = (JsonObject) parser.parse(loginData);
						JsonObject data = obj.getAsJsonObject("data");
						JsonPrimitive j = data.getAsJsonPrimitive("result");
						String result = gson.fromJson(j, String.class);
						JsonPrimitive j2 = data.getAsJsonPrimitive("mtk");
						String mtk = gson.fromJson(j2, String.class);
						Config.UserType = 1;
						// mtk is stored only when present and non-empty, so an earlier value is
						// kept otherwise.
						if (mtk != null && !mtk.equals("")) {
							pref.setMtk(mtk);
						}
						pref.setIsLog(true);
						if (result.equals("0")) {
							pref.setIsFirst(false);
							JsonObject dataJson = data.getAsJsonObject(
									"userBrief").getAsJsonObject("account");
							AccounEntity acc = gson.fromJson(dataJson,
									AccounEntity.class);
							// The trial flag is only ever set to true here, never reset.
							if (acc.getOnTrial().equals("true")) {
								pref.setonTrial(true);
							}
							// Built from the same "userBrief" object; its expiry is then stored as
							// the card time, and the cached email and password are written by
							// saveUserData.
							Config.mUserBrief = new UserBrief(JSONUitl
									.getJSONObject(resopnseManager.getDate(),
											"userBrief"));
							pref.setCardTime(Config.mUserBrief.getExpire());
							saveUserData();
							// When the activity was opened from a page that waits for it, the flag
							// is cleared and the home, gym and gym-detail screens are marked for
							// refresh before finishing.
							if(Config.needTurn){
								Config.needTurn=false;
								Config.homeNeedRefresh = true;
								Config.gymDetailNeedRefresh = true;
								Config.gymNeedRefresh = true;
							}
							finish();
						} else if (result.equals("10")) {
							// Clears the in-memory user, the cookie store and the preferences so
							// no half-logged-in state remains.
							Config.mUserBrief = null;
							Client.clearCookieStore();
							pref.clear();
							ToastUtil.showMessage(RegisterActivity.this, "登录失败");
						}
					}
					break;
				}
			}
		};
	}

	public void doWeiXinLog(String code) {
		mBufferDialog.show();
		mRequestManager.registerWeiXin(code);
	}

	public void doQQLog(String token) {
		mBufferDialog.show();
		mRequestManager.registerQQ(token);
	}

	public static IWXAPI api = null;

	/**
	 * Each tips field is null when its input is valid and otherwise holds the message to show; the
	 * test methods below overwrite them on every register press.
	 */
	private String emailTips = null;
	private String usernameTips = null;
	private String pwdTips = null;
	private String cacheEmail;
	private String cachePwd;

	/**
	 * Empty input yields the empty message and skips the regex; otherwise the result of the
	 * REGEX_EMAIL match decides between null and the format message.
	 */
	private void testEmail(String email) {
		if (email != null && !email.isEmpty()) {
			if (Pattern.matches(REGEX_EMAIL, email)) {
				emailTips = null;
			} else {
				emailTips = TOAST_EMAIL_FORMAT_ERROR;
			}
		} else {
			emailTips = TOAST_EMAIL_EMPTY;
		}
	}

	private void testUsername(String username) {
		if (username != null && !username.isEmpty()) {
			if (Pattern.matches(REGEX_USERNAME, username)) {
				usernameTips = null;
			} else {
				usernameTips = TOAST_USERNAME_FORMAT_ERROR;
			}
		} else {
			usernameTips = TOAST_USERNAME_EMPTY;
		}
	}

	private void testPwd(String pwd) {

		if (pwd != null && !pwd.isEmpty()) {
			if (Pattern.matches(REGEX_PWD, pwd)) {
				pwdTips = null;
			} else {
				pwdTips = TOAST_PWD_FORMAT_ERROR;
			}
		} else {
			pwdTips = TOAST_PWD_EMPTY;
		}
	}

	/**
	 * Writes to the same "user" store that holds anonId; commit writes synchronously on the UI
	 * thread.
	 */
	private void saveUserData() {
		SharedPreferences pref = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("email", cacheEmail);
		editor.putString("pwd", cachePwd);
		editor.commit();
	}

	/**
	 * The MobclickAgent onResume and onPause calls are paired so analytics can measure time spent
	 * on this screen.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.weixin.code");
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, so the check is a guard; a missing "code"
			// extra passes null to doWeiXinLog.
			if (intent.getAction().equals("com.velrilia.weixin.code")) {
				String code = intent.getStringExtra("code");
				doWeiXinLog(code);
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that regReceiver registered in onCreate, ending WeChat code
		// delivery to this instance.
		unregisterReceiver(receiver);
	}
	
}
