/*
 * Routes the app at launch: it fetches the server config, then opens the guide or login screen, or
 * logs in automatically. onResume requests the first config URL. RequestManager posts each reply
 * as a Message to mHandler. After a failed config request, currentConfig moves on to the next
 * entry of Constants.URL_DOMAIN_CONFIGS, and when the list runs out a warning dialog appears. A
 * good config fills the domain URLs in Config and the service phone list, may show a version
 * dialog, and then go() opens the next screen or sends a login request whose reply reaches the
 * same handler.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.Client;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.Domain;
import com.velrilia.data.PackageBrief;
import com.velrilia.data.StaticData;
import com.velrilia.data.UserBrief;
import com.velrilia.entity.AccounEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ConnectDefeatedException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.service.NoticeService;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.VersionDialog;
import com.velrilia.view.WarningDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 主activity，分流作用
 * 
 */
public class MainActivity extends Activity {

	/**
	 * Built with mHandler, so every reply it produces is handled by the switch in onCreate.
	 */
	private RequestManager mRequestManager;
	private Handler mHandler;
	/**
	 * Index of the next config URL to try; onResume and retry reset it to 0, and each request
	 * after a failure moves it up by one.
	 */
	private int currentConfig = 0;
	private WarningDialog mWarningDialog;
	private MyPreference pref;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pref = MyPreference.getInstance(this);
		startService(new Intent(this, NoticeService.class));
		try {
			// Skips the config step and opens HomeActivity when "998" ends with the launch action
			// and a cookie store exists. A null action makes endsWith throw, and the empty catch
			// lets startup go on.
			if ("998".endsWith(getIntent().getAction())
					&& Client.hasCookieStore()) {
				Intent intent = new Intent(MainActivity.this,
						HomeActivity.class);
				startActivity(intent);
				MainActivity.this.finish();
				return;
			}
		} catch (Exception e) {

		}

		mWarningDialog = new WarningDialog(this) {

			@Override
			public void retry() {
				// Starts over from the first config URL; the post-increment leaves currentConfig
				// at 1 for the next fallback.
				currentConfig = 0;
				mRequestManager
						.configs(Constants.URL_DOMAIN_CONFIGS[currentConfig++]
								+ "/configs");
			}
		};

		mHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case RequestManager.MSG_WHAT_RESPONSE_LOGIN: {
					Bundle bundle = msg.getData();
					String response = bundle.getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);

					try {

						// When handleCmd returns false the login screen is opened, but the code
						// check below still runs.
						if (!responseManager.handleCmd(MainActivity.this)) {
							ActivityUitl.startActivity(MainActivity.this,
									LoginActivity.class);
						}

					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(MainActivity.this, e);
					}

					// Only a code of 0 is parsed further; then data.result "0" stores the user and
					// "10" clears the session, and any other result changes nothing.
					if (responseManager.getCode() == 0) {
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject o = (JsonObject) parser.parse(response);
						JsonObject orderData = o.getAsJsonObject("data");
						JsonPrimitive pResult =orderData.getAsJsonPrimitive("result");
						String result = gson.fromJson(pResult, String.class);
						if(result.equals("0")){
							JsonObject aob = orderData.getAsJsonObject("userBrief").getAsJsonObject("account");
							AccounEntity account = gson.fromJson(aob, AccounEntity.class);
							// The trial flag is only ever set here, never cleared, so a non-trial
							// account leaves an earlier true in place.
							if(account.getOnTrial().equals("true"))
							{
								pref.setonTrial(true);
							}
							
							Config.mUserBrief = new UserBrief(JSONUitl
									.getJSONObject(responseManager.getDate(),
											"userBrief"));
							// The card time comes from the expire value of the brief stored just
							// above.
							pref.setCardTime(Config.mUserBrief.getExpire());
						}else if (result.equals("10")){
							// Drops the in-memory user, cookies and preferences before showing the
							// login failure and opening LoginActivity.
							Config.mUserBrief=null;
							Client.clearCookieStore();
							pref.clear();
							ToastUtil.showMessage(MainActivity.this, "登录失败");
							Intent intent = new Intent(MainActivity.this,
									LoginActivity.class);
							startActivity(intent);
							Config.addActivity(MainActivity.this);
						}
						
					}

				}
					break;

				case RequestManager.MSG_WHAT_RESPONSE_CONFIGS: {

					Bundle bundle = msg.getData();
					ConnectDefeatedException exception = (ConnectDefeatedException) bundle
							.getSerializable("error");
					if (exception != null) {

						// A type of -1 is shown as no network and stops the chain; any other error
						// tries the URL at currentConfig.
						if (-1 == exception.getType()) {
							mWarningDialog.setTitle("网络错误");
							mWarningDialog.setMsg("未检测到网络，请连接网络后重试");
							mWarningDialog.show();
						} else {
							// With two config URLs, for example, onResume used index 0; the first
							// failure requests index 1 and sets currentConfig to 2, and the next
							// failure reads index 2, throws, and shows the timeout dialog.
							try {
								mRequestManager.configs(Constants.URL_DOMAIN_CONFIGS[currentConfig]
										+ "/configs");
								currentConfig++;

							} catch (Exception e) {
								mWarningDialog.setTitle("网络错误");
								mWarningDialog.setMsg("连接超时，请稍后重试");
								try {
									mWarningDialog.show();
								} catch (Exception e2) {

								}
							}

						}

					} else {
						String response = bundle.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						// A reply that is not ok is treated like a failed connection and falls
						// back to the next URL in the same way.
						if (responseManager.isOk()) {

							try {
								responseManager.handleCmd(MainActivity.this);
							} catch (ActivityNotFoundException e) {
								ExceptionHandler.handleException(
										MainActivity.this, e);
							}

							if (responseManager.getCode() == 0) {
								JSONObject data = responseManager.getDate();
								JSONObject domainDatas = JSONUitl
										.getJSONObject(data, "domains");

								/* 服务专线 */

								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject o = (JsonObject) parser
										.parse(response);
								JsonObject array1 = o.getAsJsonObject("data");
								JsonObject array2 = array1
										.getAsJsonObject("contacts");
								JsonArray  servicetelarray = array2
										.getAsJsonArray("serviceTel");
								// The list is cleared first, so each config reply replaces the
								// phones rather than adding to them.
								StaticData.PHONES.clear();
								if(servicetelarray != null && servicetelarray.size()!=0){
									for(int i=0;i<servicetelarray.size();i++){
										String servicetel = gson
												.fromJson(servicetelarray.get(i), String.class);
										LogUtil.d("phone", servicetel);
										StaticData.PHONES.add(servicetel);
									}
								}

								Domain domain = new Domain(domainDatas);
								// These static domain URLs are what the rest of the app builds its
								// requests from, so they must be set before go() leaves this
								// screen.
								Config.URL_DOMAIN_API = domain.getDomainApi();
								Config.URL_DOMAIN_ASSET = domain
										.getDomainAssect();
								Config.URL_DOMAIN_PHOTO = domain
										.getDomainPhoto();
								Config.URL_DOMAIN_MEDIA = domain.getDomainMedia();
								if (JSONUitl.hasJSONObject(data,
										"versionUpdate")) {
									PackageBrief packageBrief = new PackageBrief(
											JSONUitl.getJSONObject(data,
													"versionUpdate"));

									// When the dialog is shown, the return defers go() to its
									// dismiss callback, so go() runs once either way.
									if (needVersionTips(packageBrief
											.getVerCode())) {
										LogUtil.d("isMain", "main");
										new VersionDialog(MainActivity.this,
												packageBrief) {

											@Override
											public void onDimiss() {
												go();
											}
										}.show();
										return;
									}

								}
								go();

							}

						} else {

							try {
								mRequestManager
										.configs(Constants.URL_DOMAIN_CONFIGS[currentConfig]
												+ "/configs");
								currentConfig++;

							} catch (Exception e) {
								// Reached when the list of config URLs is used up after server
								// replies that were not ok.
								mWarningDialog.setTitle("无法连接服务器");
								mWarningDialog.setMsg("服务器维护中，请稍后重试");
								mWarningDialog.show();
							}
						}
					}

				}
					break;
				}

			};
		};
		mRequestManager = new RequestManager(mHandler);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting here makes every return to this activity fetch the config again from the first
		// URL.
		currentConfig = 0;
		mRequestManager.configs(Constants.URL_DOMAIN_CONFIGS[currentConfig++]
				+ "/configs");
		MobclickAgent.onResume(this);
	}

	private void go() {
		// User type -1 leads to the guide on first run, otherwise to login; type 0 and every other
		// type log in only once the video flag is set, and otherwise open the guide.
		if (Config.getUserType(this) == -1) {
			LogUtil.d("tag", "getUserType  ");
			if (pref.getIsFirst()) {
				Intent intent = new Intent(MainActivity.this,
						GuideActivity.class);
				startActivity(intent);
				Config.addActivity(MainActivity.this);
			} else {
				ActivityUitl.startActivity(this, LoginActivity.class);
			}

		} else if (Config.getUserType(this) == 0) {
			if (isVideoRead()) {
				anonLogin();
			} else {
				LogUtil.d("tag", "anonLoginGuideActivity");
				Intent intent = new Intent(MainActivity.this,
						GuideActivity.class);
				startActivity(intent);
				Config.addActivity(MainActivity.this);
			}
		} else {
			if (isVideoRead())
				normalLogin();
			else {
				LogUtil.d("tag", "normalLoginGuideActivity");
				Intent intent = new Intent(MainActivity.this,
						GuideActivity.class);
				startActivity(intent);
				Config.addActivity(MainActivity.this);
			}

		}
	}

	/**
	 * Shows the tip unless the stored "neverTips" code equals the server code: stored 12 and
	 * server 12 gives false, while a missing value (-1) and server 12 gives true.
	 */
	private boolean needVersionTips(int verCode) {
		SharedPreferences sharedPreferences = getSharedPreferences("version",
				MODE_PRIVATE);
		int versionCode = sharedPreferences.getInt("neverTips", -1);

		return versionCode != verCode;
	}

	/**
	 * Only a stored value of exactly 1 counts as read; a missing key reads as 0.
	 */
	private boolean isVideoRead() {
		SharedPreferences sharedPreferences = getSharedPreferences("info",
				MODE_PRIVATE);
		int versionCode = sharedPreferences.getInt("videoVersion", 0);

		return versionCode == 1;
	}

	/**
	 * Prefers the stored Mtk token. Without it, a first run uses the saved anonId and pwd, and
	 * opens the guide if either is missing; a later run opens the login screen.
	 */
	private void anonLogin() {
		LogUtil.d("tag", "anonLogin");
		if (pref.getMtk() != null && !pref.getMtk().equals("")) {

			mRequestManager.logMtk(pref.getMtk());
		} else if (pref.getIsFirst()) {

			SharedPreferences sp = getSharedPreferences("user",
					MODE_PRIVATE);
			String anonId = sp.getString("anonId", null);
			String pwds = sp.getString("pwd", null);

			if (pwds != null && !pwds.isEmpty() && anonId != null
					&& !anonId.isEmpty())
				mRequestManager.login(null, pwds, anonId, null);
			else {
				ActivityUitl.startActivity(MainActivity.this,
						GuideActivity.class);

			}

		} else {
			ActivityUitl.startActivity(MainActivity.this, LoginActivity.class);
		}
	}

	/**
	 * Prefers the stored Mtk token, then the saved email and pwd; if either of those is missing or
	 * empty, the login screen opens.
	 */
	private void normalLogin() {
		LogUtil.d("tag", "normalLogin");
		if (pref.getMtk() != null && !pref.getMtk().equals("")) {

			mRequestManager.logMtk(pref.getMtk());
		} else {
			SharedPreferences sp = getSharedPreferences("user",
					MODE_PRIVATE);

			String email = sp.getString("email", null);
			String pwds = sp.getString("pwd", null);

			if (pwds != null && !pwds.isEmpty() && email != null
					&& !email.isEmpty())
				mRequestManager.login(email, pwds, null, null);
			else {
				ActivityUitl.startActivity(MainActivity.this,
						LoginActivity.class);
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back handling is delegated so this entry screen follows the app-wide rule in
		// ActivityUitl.
		ActivityUitl.onBackPressed(MainActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
