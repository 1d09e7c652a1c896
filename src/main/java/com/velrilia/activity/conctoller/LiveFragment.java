/*
 * Drives a live-course screen: on creation it requests the live index and, based on the returned
 * status, shows the course now playing, the next course with a countdown, or an empty state. While
 * a course plays, one timer polls the audience list every five seconds and another advances the
 * playback position each second. When that position passes the course duration, or a waiting
 * countdown runs out, the timers stop and the index is fetched again. Tapping play stops the
 * timers, then downloads, decrypts and caches the high and then the low quality playlists before
 * opening the player with the position and stream details. Returning from the player reloads the
 * index and may open a share dialog.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.LiveCalendarActivity;
import com.velrilia.activity.LivePlayActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.UserTimeLineActivity;
import com.velrilia.adapter.UserAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoursePlay;
import com.velrilia.data.ShareData;
import com.velrilia.data.StaticData;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.entity.VideoUrlList;
import com.velrilia.entity.playingEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.Aes;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.NetworkUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ShareDialog;
import com.velrilia.view.ToRLDialog;
import com.velrilia.view.WifiDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LiveFragment extends MyFragment implements View.OnClickListener {
	private GridView gvMember;
	private Button btnRoom;
	private ImageView ivPlay, ivVideo;
	private TextView tvTime, tvHi, tvLiveName, tvContent, tvZhuBo;
	/**
	 * Holds the handler of the most recent request made through getData, getMember or getM3u8;
	 * each of those methods assigns a new one, and each handler reacts only to its own message
	 * code.
	 */
	private Handler cHandler;
	private RequestManager cRequestManager;
	private MyPreference pref;
	/**
	 * Raw strings from the live index: status selects which screen is built, waitingTime and
	 * playingTime are seconds parsed later, heightUrl and lowUrl are playlist sources, and height
	 * and low become cache file paths once the playlists are saved.
	 */
	private String status, num, waitingTime, notice, low, height, heightUrl,
			lowUrl, playingTime, audio, chartRoomId;
	/**
	 * entity is the course now playing and nextEntity the one shown while waiting; which of them
	 * is set depends on status.
	 */
	private playingEntity entity, nextEntity;
	/**
	 * Audience entries shown in the grid, ending in one extra entry that carries the total count;
	 * the item click listener relies on that last slot.
	 */
	private ArrayList<UserTinyEntity> tinys;
	private UserAdapter adapter;
	private BufferDialog mBufferDialog;
	/**
	 * Only the playing path creates timer and playTimer, and only the waiting path creates
	 * waltingTimer, so some of these stay null.
	 */
	Timer timer, playTimer, waltingTimer;
	TimerTask task, playTask, waltingTask;
	/**
	 * rate is the playback position in seconds and counts up once per second; waltingTime is the
	 * remaining wait in seconds and counts down.
	 */
	int rate, waltingTime;
	private ImageView ivVideo1;
	private CoursePlay coursePlay;
    private View rootView;
    private VideoUrlList urlList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.activity_live_main, null);
		 // Views must be looked up before getData runs, because its handler and the init methods
		 // write into them; listeners are attached last.
		 initView();
		 getData();
	     addListener();
	    return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Timers run on their own threads and would keep posting work for this fragment after its
		// view is gone; each is null-checked because only one display path creates it.
		if (timer != null) {
			timer.cancel();
		}
		if (playTimer != null) {
			playTimer.cancel();
		}
		if (waltingTimer != null) {
			waltingTimer.cancel();
		}
	}

	public void initView(){
		pref = MyPreference.getInstance(getActivity());
		tvHi = (TextView) rootView.findViewById(R.id.tv_hi);
		tvTime = (TextView) rootView.findViewById(R.id.tv_live_time);
		ivPlay = (ImageView) rootView.findViewById(R.id.iv_play);
		ivVideo = (ImageView) rootView.findViewById(R.id.iv_video);
		ivVideo1 = (ImageView) rootView.findViewById(R.id.iv_video1);
		tvLiveName = (TextView) rootView.findViewById(R.id.tv_live_name);
		tvLiveName.setFocusable(true);
		tvLiveName.setFocusableInTouchMode(true);
		tvLiveName.requestFocus();
		tvContent = (TextView) rootView.findViewById(R.id.tv_live_content);
		tvZhuBo = (TextView) rootView.findViewById(R.id.tv_live_zhubo);
		btnRoom = (Button) rootView.findViewById(R.id.btn_live_room);
		gvMember = (GridView) rootView.findViewById(R.id.gv_live);
	}
	
	public void getData() {
		// The dialog stays up until the index response arrives, and getM3u8 later shows this same
		// instance again.
		mBufferDialog = new BufferDialog(getActivity());
		mBufferDialog.show();
		cHandler = new Handler() {
			@SuppressWarnings("static-access")
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case RequestManager.MSG_WHAT_LIVE_INDEX:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// A request value of -1 marks a failed request; any other value, including the
					// default 0 when the key is absent, is parsed as a response.
					if (request != -1) {

						String response = data.getString("response");
						mBufferDialog.dismiss();
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager
									.handleCmd(getActivity())) {
								// Parsing happens only when handleCmd returns false and the
								// response code is 0.
								if (responseManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonObject requestData = o
											.getAsJsonObject("data");
									JsonPrimitive pStatus = requestData
											.getAsJsonPrimitive("status");
									JsonPrimitive pAudio = requestData
											.getAsJsonPrimitive("audio");
									audio = gson.fromJson(pAudio, String.class);
									status = gson.fromJson(pStatus,
											String.class);
									JsonPrimitive pWattingTime = requestData
											.getAsJsonPrimitive("waitingTime");
									waitingTime = gson.fromJson(pWattingTime,
											String.class);
									JsonPrimitive pNotice = requestData
											.getAsJsonPrimitive("notice");
									notice = gson.fromJson(pNotice,
											String.class);
									// status is compared with two literals; any other value falls
									// through to the empty view.
									if (status.equals("playing")) {
										JsonObject video = requestData.getAsJsonObject("playSources").getAsJsonObject("videoUrlList");
										urlList = gson.fromJson(video, VideoUrlList.class);
										// Both quality URLs come from the qiniu entry of
										// videoUrlList; getM3u8 later fetches the high one first,
										// then the low one.
										heightUrl = urlList.getQiniu().getHigh().getUrl();
										lowUrl = urlList.getQiniu().getLow().getUrl();

										// 解析数据
										JSONObject datas = responseManager
												.getDate();
										JsonPrimitive roomId = requestData
												.getAsJsonPrimitive("chatroomId");
										chartRoomId = gson.fromJson(roomId,
												String.class);
										// The chat room id is stored in preferences and also kept
										// for the audience poll and the player intent.
										pref.setRoomId(chartRoomId);
										JSONObject playSources = JSONUitl
												.getJSONObject(datas,
														"playSources");
										coursePlay = new CoursePlay(
												playSources);
										// 播放到的时间
										JsonPrimitive pPlaytime = requestData
												.getAsJsonPrimitive("playingTime");
										playingTime = gson.fromJson(pPlaytime,
												String.class);
										// 正在播放的课程实体
										JsonObject playObj = requestData
												.getAsJsonObject("playingEntry");
										// Without a playingEntry the screen falls back to the
										// empty state even though status is playing.
										if (playObj != null) {
											entity = gson
													.fromJson(playObj,
															playingEntity.class);

											// Starts the first audience request at once;
											// initPlayData then schedules repeats every five
											// seconds.
											getMember();
											initPlayData();
										} else {
											initEndData();
										}
									} else if (status.equals("waiting")) {
										// 即将播放的课程实体
										JsonObject playObj = requestData
												.getAsJsonObject("nextEntry");
										nextEntity = gson.fromJson(playObj,
												playingEntity.class);
										ivVideo.setVisibility(View.VISIBLE);
										initWaitingData();
										ImageUitl
												.getImageLoader()
												.displayImage(
														Config.URL_DOMAIN_PHOTO
																+ nextEntity
																		.getCourseDetail()
																		.getCoverBigUrl(),
														ivVideo,
														ImageUitl.options);
									} else {
										initEndData();
									}
									// The notice text is shown for every status once the response
									// code is 0.
									initData();
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}
					}
					break;
				}
			}
		};
		// The request is sent only after the handler exists, so its reply reaches the switch
		// above.
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getLiveIndex();
	}

	public void getMember() {
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case RequestManager.MSG_WHAT_LIVE_MEMBER:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if (request != -1) {

						String response = data.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager
									.handleCmd(getActivity())) {
								if (responseManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonObject requestData = o
											.getAsJsonObject("data");
									JsonPrimitive pNum = requestData
											.getAsJsonPrimitive("audiencesTotal");
									num = gson.fromJson(pNum, String.class);
									JsonArray array = requestData
											.getAsJsonArray("audiences");
									// A missing or empty audience array leaves tinys and the grid
									// unchanged.
									if (array != null && array.size() != 0) {
										tinys = new ArrayList<UserTinyEntity>();
										// 最多显示9位观众，最后一项显示观众总数
										if (array.size() > 9) {
											for (int i = 0; i < 9; i++) {
												UserTinyEntity tiny = gson
														.fromJson(
																array.get(i),
																UserTinyEntity.class);
												tinys.add(tiny);
											}

											UserTinyEntity e = new UserTinyEntity();
											e.setName(num + "");
											tinys.add(e);
											// tinys is rebuilt from scratch on each poll and
											// handed to the adapter, so the grid shows only the
											// latest snapshot.
											adapter.upDada(tinys);
										} else {
											for (int i = 0; i < array.size(); i++) {
												UserTinyEntity tiny = gson
														.fromJson(
																array.get(i),
																UserTinyEntity.class);
												tinys.add(tiny);
											}

											UserTinyEntity e = new UserTinyEntity();
											e.setName(num + "");
											tinys.add(e);
											adapter.upDada(tinys);
										}
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}

					}
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getLiveMember(chartRoomId, "20");
	}

	/**
	 * 分享课程
	 */
	@SuppressLint("HandlerLeak")
	private void share(String playId) {
		// No request is sent for a missing or empty play id.
		if (playId == null || playId.isEmpty()) {
			return;
		}
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
					String response = msg.getData().getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						if (!responseManager.handleCmd(getActivity())) {
							if (responseManager.getCode() == 0) {
								JSONObject json = responseManager.getDate();
								ShareData shareData = new ShareData(json);
								ShareDialog dialog = new ShareDialog(
										getActivity(), shareData, "");
								
								dialog.show();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(getActivity(), e);
					}
					break;
				}
			}
		};
		RequestManager manager = new RequestManager(handler);
		manager.courseShare(playId);

	}

	public void initPlayData() {
		ivPlay.setVisibility(View.VISIBLE);
		// A fresh adapter starts with no data; getMember fills it through upDada.
		adapter = new UserAdapter(getActivity(), null);
		gvMember.setAdapter(adapter);
		ImageUitl
				.getImageLoader()
				.displayImage(
						Config.URL_DOMAIN_PHOTO
								+ entity.getCourseDetail().getCoverBigUrl(),
						ivVideo, ImageUitl.options);

		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		// Start and end are Unix seconds multiplied by 1000 for Date; the end shows only the time
		// of day, because the start already carries the date.
		String sd = sdf.format(new Date(Long.parseLong(entity.getStartTime()) * 1000));
		String end = sdf2.format(new Date(Long.parseLong(entity.getEndTime()) * 1000));

		tvLiveName.setText("正在进行：" + entity.getCourseDetail().getTitle());
		tvTime.setText("(" + sd + "-" + end + ")");
		// A missing or empty host name hides its label instead of showing the prefix alone.
		if (entity.getDj() == null || entity.getDj().equals("")) {
			tvZhuBo.setVisibility(View.GONE);
		} else {
			tvZhuBo.setText("沸腾主播：" + entity.getDj());
		}

		// 定时刷新观众列表并累计播放进度
		rate = Integer.parseInt(playingTime);
		timer = new Timer();
		playTimer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getMember();
					}
				});
			}
		};
		// The first audience refresh comes after five seconds, then one every five seconds.
		timer.schedule(task, 5000, 5000);
		playTask = new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With duration 3600 and playingTime 3590, eleven ticks raise rate to
						// 3601, and the twelfth tick stops both timers and reloads the index,
						// which then decides what to show next.
						if (rate <= Integer.parseInt(entity.getCourseDetail()
								.getDuration())) {
							rate++;
						} else {
							playTimer.cancel();
							timer.cancel();
							getData();
						}
					}
				});
			}
		};
		playTimer.schedule(playTask, 1000, 1000);
	}

	public void initWaitingData() {
		// Formats the year, month and day, for comparing today with the next course's start day.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);

		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
		String str2 = sdf3.format(new Date(Long.parseLong(nextEntity
				.getStartTime()) * 1000));

		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
		String sd = sdf
				.format(new Date(Long.parseLong(nextEntity.getStartTime()) * 1000));
		String end = sdf2.format(new Date(Long.parseLong(nextEntity.getEndTime()) * 1000));

		// The year, month and day are compared together. A match
		// labels the course as upcoming today, otherwise as the next session.
		if (str.equals(str2)) {
			tvLiveName.setText("即将播出：" + nextEntity.getCourseDetail().getTitle());
			tvTime.setText("(" + sd + "-" + end + ")");
		} else {
			tvLiveName.setText("下期播出：" + nextEntity.getCourseDetail().getTitle());
			tvTime.setText("(" + sd + "-" + end + ")");
		}
		if (nextEntity.getDj() == null || nextEntity.getDj().equals("")) {
			tvZhuBo.setVisibility(View.GONE);
		} else {
			tvZhuBo.setText("沸腾主播：" + nextEntity.getDj());
		}
		// Play button and greeting are hidden because nothing can be played yet.
		ivPlay.setVisibility(View.GONE);
		tvHi.setVisibility(View.GONE);

		// 等待播放
		waltingTime = Integer.parseInt(waitingTime);
		waltingTimer = new Timer();
		waltingTask = new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						waltingTime--;
						LogUtil.d("time", waltingTime + "");
						if (waltingTime < 0) {
							waltingTimer.cancel();
							waltingTask.cancel();
							getData();
						}
					}
				});
			}
		};
		waltingTimer.schedule(waltingTask, 1000, 1000);
	}

	public void initEndData() {
		// Hides the play control, cover and audience grid and shows the placeholder image instead;
		// used when no course is playing or waiting, or when playing has no entry.
		ivVideo.setVisibility(View.GONE);
		ivPlay.setVisibility(View.GONE);
		ivVideo1.setVisibility(View.VISIBLE);
		gvMember.setVisibility(View.GONE);
		tvHi.setVisibility(View.GONE);
		tvLiveName.setText("暂无课程，敬请期待");
		tvZhuBo.setVisibility(View.GONE);
	}

	public void initData() {
		tvContent.setText(notice);
	}

	public void addListener() {
		btnRoom.setOnClickListener(this);
		ivPlay.setOnClickListener(this);
		gvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The last grid item is the total-count entry with no user behind it, so only
				// earlier positions open a timeline; with ten items, position 9 is ignored.
				if (arg2 + 1 != tinys.size()) {
					Intent intent = new Intent(getActivity(),
							UserTimeLineActivity.class);
					intent.putExtra("id", tinys.get(arg2).getId());
					startActivity(intent);
				}
			}
		});
	}



	public void doPlay() {
		// Stopping the timers freezes rate at the position handed to the player and prevents a
		// reload while the playlists download; the waiting timer exists only if the waiting path
		// ran.
		playTimer.cancel();
		timer.cancel();
		playTask.cancel();
		task.cancel();
		if (waltingTask != null) {
			waltingTask.cancel();
		}
		if (waltingTimer != null) {
			waltingTimer.cancel();
		}
		// The high quality playlist is fetched first; its handler then requests the low one.
		getM3u8(heightUrl);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.a_comment_imagebutton_back:
			Util.deletFile(getActivity());
			getActivity().finish();
			break;
		case R.id.btn_live_room:
			Intent intent = new Intent(getActivity(),
					LiveCalendarActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_play:
			// Only UserType 1 may play; any other value gets a dialog leading to login or
			// registration.
			if (Config.UserType == 1) {
				if(NetworkUtil.isWiFiActive(getActivity())){
					doPlay();
				}else{
					// Off Wi-Fi, a data-cost warning appears while StaticData.isFirst is true, and
					// playback starts only from its continue button; otherwise play starts
					// directly.
					if(StaticData.isFirst){
						 WifiDialog dialog = new WifiDialog(getActivity());
						 dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
						 dialog.setRegisterButton("停止播放");
						 dialog.setLoginButton("继续播放");
						 dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {
						 @Override
						 public void onLogin() {
							 doPlay();
						 }
						 });
						 dialog.show();
					}else{
						doPlay();
					}
				}
			} else {
				ToRLDialog dialog = new ToRLDialog(getActivity());
				dialog.setMsgView("10s注册，继续下一步。");
				dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
					@Override
					public void onLogin() {
						// Sets needTurn and records the host activity in Config before opening the
						// login screen; the register branch below does the same.
						Config.needTurn = true;
						Intent intent = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(intent);
						Config.addActivity(getActivity());
					}
				});
				dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
					@Override
					public void onRegister() {
						Config.needTurn = true;
						Intent intent = new Intent(getActivity(),
								RegisterActivity.class);
						startActivity(intent);
						Config.addActivity(getActivity());
					}
				});
				dialog.show();
			}
			break;
		}
	}

	/*
	 * 获取m3u8文件
	 */
	public void getM3u8(final String path) {
		// One method handles both playlists: the branch is chosen by comparing path with
		// heightUrl.
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_M3U8:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if (request != -1) {

						String response = data.getString("response");
						if (path.equals(heightUrl)) {
							if (response != null && !response.equals("")) {
								// The body is trimmed and decrypted with Aes, then written as
								// fit_height.m3u8 in the cache directory; height keeps that full
								// path for the player.
								if (Util.saveM3U8(
										Aes.decrypt(response.trim()),
										"fit_height.m3u8", getActivity())) {
									height = getActivity().getCacheDir() + "/"
											+ "fit_height.m3u8";
									// The low playlist is requested only after the high one is
									// saved, so the player opens only once both files exist.
									getM3u8(lowUrl);
								} else {
									mBufferDialog.dismiss();
									ToastUtil
											.showMessage(getActivity(), "视频加载失败");
								}
							} else {
								mBufferDialog.dismiss();
								ToastUtil.showMessage(getActivity(), "视频加载失败");
							}
						} else {
							if (response != null && !response.equals("")) {
								if (Util.saveM3U8(
										Aes.decrypt(response.trim()),
										"fit_low.m3u8", getActivity())) {
									mBufferDialog.dismiss();
									low = getActivity().getCacheDir() + "/"
											+ "fit_low.m3u8";
									Intent intent2 = new Intent(getActivity(),
											LivePlayActivity.class);
									intent2.putExtra("courseId",
											entity.getCourseId());
									// rate is in seconds and the player receives milliseconds, so
									// 125 becomes 125000.
									intent2.putExtra("rate", rate * 1000);
									intent2.putExtra("type",
											"continue");
									intent2.putExtra("replayId", "");
									intent2.putExtra("coursePlay", coursePlay);
									intent2.putExtra("roomId", chartRoomId);
									intent2.putExtra("height", height);
									intent2.putExtra("low", low);
									// A missing or empty audio value is sent as the literal text
									// null.
									if (audio != null && !audio.equals("")) {
										intent2.putExtra("audio", audio);

									} else {
										intent2.putExtra("audio", "null");
									}
									intent2.putExtra("title", entity.getCourseDetail().getTitle());
									// Request code 2 is matched in onActivityResult when the
									// player returns.
									startActivityForResult(intent2, 2);
									Config.addActivity(getActivity());
								} else {
									mBufferDialog.dismiss();
									ToastUtil.showMessage(getActivity(), "视频加载失败");
								}
							} else {
								mBufferDialog.dismiss();
								ToastUtil.showMessage(getActivity(), "视频加载失败");
							}

						}

					} else {
						// Every failure path, including a failed request, dismisses the dialog and
						// shows the same load-failure toast.
						mBufferDialog.dismiss();
						ToastUtil.showMessage(getActivity(), "视频加载失败");
					}
					break;
				}
			}
		};
		// The dialog is shown for each playlist request and dismissed when the low playlist is
		// saved or on any failure.
		mBufferDialog.show();
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getM3u8(path);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 needs no handling.
		case 1:

			break;
		case 2:
			// Result 1122 reloads the index and, when an Intent came back, requests share data for
			// its playId; any other result reloads only if an Intent came back.
			if (resultCode == 1122) {
				getData();
				if (data != null) {
					share(data.getStringExtra("playId"));
				}
			} else {
				if (data != null)
					getData();
			}
			break;
		}
	}

}
