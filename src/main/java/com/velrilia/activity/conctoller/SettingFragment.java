/*
 * Shows the signed-in user's profile, play statistics and app version, and opens other screens
 * from its buttons. onCreateView binds the views and reads the installed versionCode, then asks
 * RequestManager for the user's data; the reply comes back on cHandler. cHandler compares the
 * server's version with the installed one, maps the user and status objects with Gson, and calls
 * initData to fill the views. initData starts a worker thread that counts up and posts each value
 * to handle, which moves the progress bar on the handler's thread. A broadcast receiver is
 * registered in filter and unregistered in onDestroyView, and each resume or show reloads the
 * avatar from Config.mUserBrief.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.AboutActivity;
import com.velrilia.activity.FeedListActivity;
import com.velrilia.activity.FilmActivity;
import com.velrilia.activity.FindActivity;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.MipcaActivityCapture;
import com.velrilia.activity.MyFloowActivity;
import com.velrilia.activity.SetActivity;
import com.velrilia.activity.UserSettingActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.PackageBrief;
import com.velrilia.entity.UserBriefEntity;
import com.velrilia.entity.UserStatusBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ShairMeDialog;
import com.velrilia.view.SpringProgressView;
import com.velrilia.view.VersionDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

public class SettingFragment extends MyFragment implements View.OnClickListener {

	private View rootView;
	private Button velriliaButton;
	private Button feedButton;
	private Button btnUpdate, btnFilm;
	private ImageView avatarImageButton, ivCalorie;
	private Button btnFloow;
	private View set, viewShair, scanning;
	private ImageView dotImageView;
	/**
	 * Bound to cHandler in getData, so replies to its requests arrive as messages on that handler.
	 */
	private RequestManager cRequestManager;
	private Handler cHandler;
	private UserStatusBriefEntity userStatusBriefEntity;
	private UserBriefEntity userBriefEntity;
	private Button btnTimeLine;
	private TextView tvTitle, tvContent, tvUpdate, tvCalorie, tvPlays, tvCounts, tvVerson;
	private SpringProgressView progressView;
	private BufferDialog mBufferDialog;
	private PackageBrief packageBrief;
	private VersionDialog versionDialog;
	private RelativeLayout rlFilm;
	/**
	 * Compared with the server's verCode; it stays 0 if the package lookup in init fails, so then
	 * any positive server code counts as newer.
	 */
	private int versionCode;
	/**
	 * Must be created in regReceiver before filter runs, because filter hands this object to the
	 * registration.
	 */
	private MybroadCastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, null);
		// The order matters: getData shows the dialog that init creates and its handler writes to
		// the views init finds, addListener needs those views, and regReceiver must run before
		// filter.
		init();
		getData();
		addListener();
		regReceiver();
		filter();
		return rootView;
	}
	
	public void regReceiver(){
		receiver = new MybroadCastReceiver();
	}

	private void init() {

		// A failed lookup is silently ignored and leaves versionCode at its previous value.
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getActivity().getPackageManager();
			// getPackageName()是你当前类的包名
			PackageInfo packInfo = packageManager.getPackageInfo(getActivity()
					.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = packInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
		}

		viewShair = rootView.findViewById(R.id.view_shair);
		rlFilm = (RelativeLayout) rootView.findViewById(R.id.rl_film);
		tvVerson = (TextView) rootView.findViewById(R.id.tv_update_version);
		tvTitle = (TextView) rootView
				.findViewById(R.id.fm_setting_button_title);
		tvUpdate = (TextView) rootView.findViewById(R.id.tv_update_content);

		set = rootView.findViewById(R.id.view_set);
		ivCalorie = (ImageView) rootView.findViewById(R.id.iv_calorie_head);

		tvCalorie = (TextView) rootView.findViewById(R.id.tv_calorie);
		tvPlays = (TextView) rootView.findViewById(R.id.tv_play_times);
		tvCounts = (TextView) rootView.findViewById(R.id.tv_finish_counts);
		tvContent = (TextView) rootView.findViewById(R.id.tv_content);

		progressView = (SpringProgressView) rootView
				.findViewById(R.id.spring_progress_view);

		// Shown when getData sends its request and dismissed by the first MSG_WHAT_USER_ME reply,
		// whether or not that reply succeeds.
		mBufferDialog = new BufferDialog(getActivity());
		scanning = rootView.findViewById(R.id.view_scanning);
		btnFloow = (Button) rootView.findViewById(R.id.btn_floow);
		feedButton = (Button) rootView.findViewById(R.id.fm_st_button_feed);
		btnUpdate = (Button) rootView.findViewById(R.id.fm_st_button_update);
		btnTimeLine = (Button) rootView.findViewById(R.id.btn_timeline);
		velriliaButton = (Button) rootView
				.findViewById(R.id.fm_st_button_velrilia);
		btnFilm = (Button) rootView.findViewById(R.id.btn_film);
		dotImageView = (ImageView) rootView.findViewById(R.id.fm_st_image_dot);
		avatarImageButton = (ImageView) rootView
				.findViewById(R.id.fm_st_image_avatar);

	}

	/**
	 * btnUpdate is left out here; it only gets this listener when the server reports a newer
	 * version.
	 */
	public void addListener() {
		set.setOnClickListener(this);
		scanning.setOnClickListener(this);
		btnFloow.setOnClickListener(this);
		feedButton.setOnClickListener(this);
		velriliaButton.setOnClickListener(this);
		avatarImageButton.setOnClickListener(this);
		btnTimeLine.setOnClickListener(this);
		btnFilm.setOnClickListener(this);
		viewShair.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	public void getData() {

		mBufferDialog.show();
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_USER_ME:
					mBufferDialog.dismiss();
					// The reply may come after the fragment has left its activity; every later
					// step needs getActivity, so handling stops here.
					if (getActivity() == null) {
						break;
					}
					Bundle b = msg.getData();
					int request = b.getInt("request", 0);
					// A request value of -1 ends handling before the response is read; a missing
					// key reads as 0 and goes on.
					if (request == -1) {
						break;
					}
					String result = b.getString("response");
					ResponseManager responseManager = new ResponseManager(result);
					try {
						// 服务器挂了或者其它
						if (responseManager.handleCmd(getActivity())) {
							break;
						}
						// 请求数据成功
						int code = responseManager.getCode();
						if (code == 0) {
							// 获取节点数据
							JSONObject jsonObject = JSONUitl
									.createJSONObject(result);
							JSONObject dataObject = JSONUitl.getJSONObject(
									jsonObject, "data");
							JSONObject userBriefObject = JSONUitl
									.getJSONObject(dataObject, "versionUpdate");
							// Wraps the versionUpdate node; the same object is later passed to
							// VersionDialog when the update button is tapped.
							packageBrief = new PackageBrief(userBriefObject);

							if (packageBrief != null) {
								// For example, a server verCode of 12 against an installed 11
								// shows the notice and wires the update button; 11 or lower hides
								// the notice instead.
								if (packageBrief.getVerCode() > versionCode) {
									String pkName = getActivity()
											.getPackageName();
									try {
										// Shows the installed versionName with a "V" prefix, for
										// example "V2.3".
										tvVerson.setText("V"
												+ getActivity()
														.getPackageManager()
														.getPackageInfo(pkName,
																0).versionName);
									} catch (android.content.pm.PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}

									tvUpdate.setText("(检测到新版本！)");

									btnUpdate.setOnClickListener(SettingFragment.this);

								} else {
									String pkName = getActivity()
											.getPackageName();
									try {
										tvVerson.setText("V"
												+ getActivity()
														.getPackageManager()
														.getPackageInfo(pkName,
																0).versionName);
									} catch (android.content.pm.PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									tvUpdate.setVisibility(View.GONE);

								}
							} else {
								String pkName = getActivity().getPackageName();
								try {
									tvVerson.setText("V"
											+ getActivity()
													.getPackageManager()
													.getPackageInfo(pkName, 0).versionName);
								} catch (android.content.pm.PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								tvUpdate.setVisibility(View.GONE);
							}

							// The same response is parsed again as a Gson tree so that the
							// userBrief and userStatusBrief nodes map straight onto entity
							// classes; initData and the share dialog both need these.
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonObject o = (JsonObject) parser.parse(result);// 先转成jsonObject
							JsonObject dataOobject = o
									.getAsJsonObject("data");// 再根据属性名转成对应的jsonobject
							JsonObject userBriefObject1 = dataOobject
									.getAsJsonObject("userBrief");
							JsonObject userStatusBriefObject = dataOobject
									.getAsJsonObject("userStatusBrief");
							userBriefEntity = gson.fromJson(userBriefObject1,
									UserBriefEntity.class);
							userStatusBriefEntity = gson.fromJson(
									userStatusBriefObject,
									UserStatusBriefEntity.class);
							// Runs only when the code is 0, so the views stay empty after a failed
							// reply.
							initData();
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(getActivity(), e);
					}
					break;
				}

			}

		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getMe();
	}
	
	@SuppressLint({ "NewApi", "HandlerLeak" })
	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			// Each message carries the current count as a boxed Integer; what 1 is the only case
			// acted on.
			int i = (Integer) msg.obj;

			switch (msg.what) {
			case 1:
				progressView.setCurrentCount(i);
				break;

			default:
				break;
			}

		};
	};

	/**
	 * The count the worker thread raises; it is a field, so its value carries over between runs.
	 */
	private int i = 0;

	public void initData() {

		// The film row shows only when the server sends the exact string "true".
		if (userBriefEntity.getIsExpert().equals("true")) {
			rlFilm.setVisibility(View.VISIBLE);
		} else {
			rlFilm.setVisibility(View.GONE);
		}

		tvTitle.setText(userBriefEntity.getName());
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO
						+ userStatusBriefEntity.getCalorieLv().getPic(),
				ivCalorie, ImageUitl.options);

		tvCalorie.setText(userStatusBriefEntity.getPlayCalorie());
		tvCounts.setText(userStatusBriefEntity.getPlayTimes());
		// Integer division by 60, so for example a duration of 150 shows as 2.
		tvPlays.setText((Integer.parseInt(userStatusBriefEntity
				.getPlayDuration())) / 60 + "");
		tvContent.setText(userStatusBriefEntity.getCalorieLv().getName());

		// A maximum of 100 lets the level percent be used directly as the bar position.
		progressView.setMaxCount(100);
		// The count runs off the main thread, so the sleeps inside it do not block the screen.
		runnable1 = new Thread(runnable);
		runnable1.start();
	}

	private Thread runnable1;

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// A zero percent still moves the bar: starting from 0, the loop sends 1 and then 2
			// before i reaches 2 and the loop ends.
			if (Integer.parseInt(userStatusBriefEntity.getCalorieLv()
					.getPercent()) == 0) {

				while (i <= 1) {
					++i;
					try {
						// The 1 ms pause between messages spreads the updates out so the bar
						// visibly grows.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = i;
					handle.sendMessage(msg);
				}

			} else {

				// The percent is parsed again on every pass; starting from 0 with a percent of 40,
				// the loop sends 1 through 41.
				while (i <= Integer.parseInt(userStatusBriefEntity.getCalorieLv().getPercent())) {
					++i;
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = i;
					handle.sendMessage(msg);
				}
			}

		}
	};

	/**
	 * A local avatar file takes priority over the remote URL; when both are null or empty, the
	 * current image is left as it is.
	 */
	private void go() {
		if (Config.mUserBrief.getAvatarPath() != null
				&& !Config.mUserBrief.getAvatarPath().isEmpty()) {
			avatarImageButton.setImageURI(Uri.fromFile(new File(Config.mUserBrief.getAvatarPath())));
		} else if(Config.mUserBrief.getAvatarUrl() != null &&
				!Config.mUserBrief.getAvatarUrl().isEmpty()) {
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+Config.mUserBrief.getAvatarUrl(), avatarImageButton, ImageUitl.options);
		}
		refreshFeed();
	}

	@Override
	public void onResume() {

		// Reports the resume to the analytics agent, then asks the host to refresh its feed.
		refreshFeed();
		MobclickAgent.onResume(getActivity()); 

		// Any exception, for example a host that is not a HomeActivity, is swallowed so that the
		// avatar reload below still runs.
		try{
			HomeActivity homeActivity = (HomeActivity) getActivity();
			homeActivity.refreshFeed();
		} catch(Exception e) {
			
		}
		
		// The avatar is reloaded on every resume, so a change made on another screen appears on
		// return.
		go();

		super.onResume();
	}

	@Override
	public void onPause() {
		 // Pairs with the onResume call so the analytics agent can close the session.
		 MobclickAgent.onPause(getActivity());

		super.onPause();
	}

	/**
	 * Runs both when the fragment is hidden and when it is shown, and does the same refresh either
	 * way.
	 */
	public void onHiddenChanged(boolean hidden) {
		try{
			HomeActivity homeActivity = (HomeActivity) getActivity();
			homeActivity.refreshFeed();
		} catch(Exception e) {
			
		}
		go();

		super.onHiddenChanged(hidden);
	}

	@SuppressLint("NewApi")
	public void refreshFeed() {
	}
	
	/**
	 * Four actions are registered, but the receiver only acts on the settings update action.
	 */
	public void filter() {
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.update_seting");
		filter.addAction("com.velrilia.updata.my");
		filter.addAction("com.velrilia.updata.phone");
		filter.addAction("com.velrilia.update.wallet");
		SystemUtil.registerReceiver(getActivity(), receiver, filter);
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration made in filter through SystemUtil.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fm_st_image_avatar:
			Intent userSettingIntent = new Intent(getActivity(),
					UserSettingActivity.class);
			getActivity().startActivity(userSettingIntent);
			// The host activity is recorded in Config after each of these launches; the follow and
			// scan launches skip this.
			Config.addActivity(getActivity());
			break;
		case R.id.view_scanning:
			// Scanning opens only for UserType 1; every other type gets Util.showLogDialog
			// instead.
			if(Config.UserType == 1){
				Intent scan = new Intent(getActivity(), MipcaActivityCapture.class);
				startActivity(scan);
			}else{
				Util.showLogDialog(getActivity());
			}
			
			break;
		case R.id.view_set:
			Intent setIntent = new Intent(getActivity(), SetActivity.class);
			getActivity().startActivity(setIntent);
			Config.addActivity(getActivity());
			break;
		case R.id.view_shair:
			
			MobclickAgent.onEvent(getActivity(), "shair_me_id");
			
			// Before the user reply has been parsed there is nothing to share, so the tap only
			// records the analytics event.
			if (userBriefEntity == null) {
				break;
			}
			ShairMeDialog dialog = new ShairMeDialog(getActivity(), userStatusBriefEntity,userBriefEntity.getName());
			dialog.show();
			break;
		case R.id.btn_film:
			Intent film = new Intent(getActivity(), FilmActivity.class);
			getActivity().startActivity(film);
			Config.addActivity(getActivity());
			break;
		case R.id.btn_timeline:
			Intent findIntent = new Intent(getActivity(), FindActivity.class);
			getActivity().startActivity(findIntent);
			Config.addActivity(getActivity());
			break;
		case R.id.btn_floow:
			Intent floowIntent = new Intent(getActivity(),
					MyFloowActivity.class);
			// The "type" extra tells MyFloowActivity which list to open; this launch goes through
			// the fragment's own startActivity.
			floowIntent.putExtra("type", "floow");
			startActivity(floowIntent);
			break;
		case R.id.fm_st_button_feed:
			Intent feedIntent = new Intent(getActivity(),
					FeedListActivity.class);
			getActivity().startActivity(feedIntent);
			Config.addActivity(getActivity());
			break;
		case R.id.fm_st_button_update:
			// The dialog is built once with the packageBrief held at that moment and then reused;
			// a second tap shows it again only if it is not already showing.
			if (versionDialog == null) {
				versionDialog = new VersionDialog(getActivity(), packageBrief) {

					@Override
					public void onDimiss() {
					}
				};
				versionDialog.show();
			} else if (!versionDialog.isShowing()) {
				versionDialog.show();
			}
			break;
		case R.id.fm_st_button_velrilia:
			Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
			getActivity().startActivity(aboutIntent);
			Config.addActivity(getActivity());
			break;
		}
	}
	
	class MybroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		  // The settings update action reruns init, which finds the views again, rereads
		  // versionCode and replaces the buffer dialog; the phone action is received but does
		  // nothing.
		  if(intent.getAction().equals("com.velrilia.update_seting")){
			  init();
		  }else if(intent.getAction().equals("com.velrilia.updata.phone")){ 
		 }
		}
		
	}

}
