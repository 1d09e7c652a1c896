/*
 * A fragment for one course card lets the user download the course video to external storage, or
 * play it from that copy or as a stream of encrypted m3u8 playlists. onCreateView fills the views
 * from the CousersEntity given to newInstance, sets the download buttons from the ids stored in
 * the Dao, and registers a receiver that switches those buttons when a download is deleted or
 * updated. Play and replay clicks pick a start, continue or replay type and reach toPlay, either
 * directly or through playBySd for a downloaded copy. toPlay fetches play data once into
 * coursePlay, then launches PlayActivity on the local copy or chains getM3u8 for the high and then
 * the low playlist. onActivityResult writes the player's result back into the course's continue
 * time and coursePlay.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.MyPlanInfoActivity;
import com.velrilia.activity.PlayActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoursePlay;
import com.velrilia.data.Dao;
import com.velrilia.data.ShareData;
import com.velrilia.data.StaticData;
import com.velrilia.entity.CousersEntity;
import com.velrilia.entity.DataEntity;
import com.velrilia.entity.DownloadInfo;
import com.velrilia.entity.RecordBriefEntity;
import com.velrilia.entity.VideoUrlList;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.service.Downloader;
import com.velrilia.util.Aes;
import com.velrilia.util.FileUtils;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.NetworkUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ShareDialog;
import com.velrilia.view.TargetDialog;
import com.velrilia.view.WifiDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PlayFragment extends Fragment implements View.OnClickListener {
	/**
	 * Base folder on external storage: Downloader is handed SD_PATH + id + ".mp4", playback reads
	 * id_1.mp4, and every local play copies that file to fit.mp4 here.
	 */
	private static final String SD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/fit/";
	/**
	 * Markers passed as the last toPlay argument. IS_SAVE means the video was copied to fit.mp4
	 * and is played locally, and NO_SAVE means the playlists must be fetched. toPlay compares them
	 * with ==, so callers must pass these fields themselves.
	 */
	private String IS_SAVE = "isSave";
	private String NO_SAVE = "noSave";
	private Dao dao;
	/**
	 * Set by downLoad and set back to null by the receiver on a delete broadcast for this course,
	 * so a Start tap after a delete builds a new Downloader.
	 */
	private Downloader downloader = null;
	private LinearLayout llDate;
	private View mContentView;
	private MyPreference pref;
	private Button btnReplay;
	private Button btnDownload;
	private MyBroadCastReceiver receiver;
	private LinearLayout llIsRest, llNoRest, llRest;
	private RecordBriefEntity recEntity;
	private ImageView ivPlayBtn, iView;
	/**
	 * Play data from the course-play response. When it is non-null, toPlay skips the request and
	 * reuses it. It is cleared before every start or replay and after result 1122, and other
	 * player results replace it with the player's copy.
	 */
	private CoursePlay coursePlay;
	private Button btnStart;
	private Button btnFinish;
	private Button btnError;
	private CousersEntity course;
	private TextView tvName;
	private TextView tvQiangdu, tvTime;
	private String birthId;
	private RequestManager mRequestManager;
	private Handler mHandler;
	private DataEntity dataEntity;
	private RequestManager playManager;
	private BufferDialog mBufferDialog;
	/**
	 * Qiniu high and low playlist URLs read from the play response. getM3u8 tells which one it
	 * fetched by comparing its path with heightUrl.
	 */
	private String heightUrl, lowUrl;
	/**
	 * Paths of the saved high and low playlists, set by getM3u8 and put into the PlayActivity
	 * intent.
	 */
	private String height, low;
	private VideoUrlList list;
	/**
	 * Course id copied in newInstance. Downloads, Dao lookups and broadcast matching use it.
	 */
	private String id;
	/**
	 * True between onResume and onPause. share shows its dialog only then, so a share response
	 * that arrives while the fragment is paused shows nothing.
	 */
	private boolean isOnResume = false;

	/**
	 * mCourses must be non-null because its id is read here. The other values are stored as given
	 * and used later by the views and the play requests.
	 */
	public static PlayFragment newInstance(CousersEntity mCourses,
			String birthId, RecordBriefEntity recEntity, DataEntity dataEntity) {
		PlayFragment f = new PlayFragment();
		f.recEntity = recEntity;
		f.course = mCourses;
		f.birthId = birthId;
		f.dataEntity = dataEntity;
		f.id = mCourses.getId();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.one_layout, null);
		// Creates the download folder, with any missing parents, before a Downloader or a copy
		// writes into it.
		File savedir = new File(SD_PATH);
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		// Order matters: initView must run before getData and addListener, which use the buttons
		// it finds, and regReceiver needs the receiver that initView creates.
		initView();
		getData(course.getId());
		addListener();
		regReceiver();
		return mContentView;
	}

	public void initView() {
		receiver = new MyBroadCastReceiver();
		pref = MyPreference.getInstance(getActivity());
		dao = new Dao(getActivity());
		mBufferDialog = new BufferDialog(getActivity());
		llDate = (LinearLayout) mContentView.findViewById(R.id.ll_look_date);
		llNoRest = (LinearLayout) mContentView.findViewById(R.id.ll_norest);
		llIsRest = (LinearLayout) mContentView.findViewById(R.id.ll_isrest);
		btnReplay = (Button) mContentView.findViewById(R.id.course_replay);
		btnDownload = (Button) mContentView.findViewById(R.id.btn_downloading);
		btnStart = (Button) mContentView.findViewById(R.id.btn_start);
		btnFinish = (Button) mContentView.findViewById(R.id.btn_finish);
		btnError = (Button) mContentView.findViewById(R.id.btn_error);
		ivPlayBtn = (ImageView) mContentView.findViewById(R.id.iv_play);
		iView = (ImageView) mContentView.findViewById(R.id.iv_play_item);
		llRest = (LinearLayout) mContentView.findViewById(R.id.ll_course_img);
		tvName = (TextView) mContentView.findViewById(R.id.tv_couser_name1);
		tvQiangdu = (TextView) mContentView
				.findViewById(R.id.tv_couser_qiangdu);
		tvTime = (TextView) mContentView.findViewById(R.id.tv_couser_time);

		// The value "true" picks the rest layout and any other value picks the course layout. A
		// null value would throw here.
		if (course.getIsRest().equals("true")) {
			llIsRest.setVisibility(View.VISIBLE);
			llNoRest.setVisibility(View.GONE);
		} else {
			llIsRest.setVisibility(View.GONE);
			llNoRest.setVisibility(View.VISIBLE);
		}
		// ContinueTime is either "false" (no saved position) or a numeric position. Anything other
		// than "false" shows the continue icon and the Replay button.
		if (course.getContinueTime().equals("false")) {
			ivPlayBtn.setBackgroundResource(R.drawable.home_context_play1);
			btnReplay.setVisibility(View.GONE);
		} else {
			ivPlayBtn.setBackgroundResource(R.drawable.home_context_continue1);
			btnReplay.setVisibility(View.VISIBLE);
		}


		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + course.getCoverBigUrl(), iView,
				ImageUitl.options);

		tvName.setText(course.getTitle());
		tvQiangdu.setText(course.getLevelName());
		// The duration string is integer-divided by 60, so "1830" shows "30min". A non-numeric
		// duration throws NumberFormatException.
		tvTime.setText(Integer.parseInt(course.getDuration()) / 60 + "min");
	}

	public void addListener() {
		btnReplay.setOnClickListener(this);
		llDate.setOnClickListener(this);
		ivPlayBtn.setOnClickListener(this);
		btnStart.setOnClickListener(this);
		llRest.setOnClickListener(this);
	}

	/**
	 * Shows the download buttons for the current state. With no stored id, only Start shows. A
	 * stored id whose download lacksFinish shows the in-progress button, and otherwise Finish
	 * shows. Error is hidden in all three cases.
	 */
	@SuppressLint("HandlerLeak")
	private void getData(final String id) {
		List<String> ids = dao.getIds();
		boolean isHaveId = false;
		if (ids != null && ids.size() > 0) {
			// Linear scan over the stored ids. Only presence matters, so duplicate ids change
			// nothing.
			for (int i = 0; i < ids.size(); i++) {
				if (id.equals(ids.get(i))) {
					isHaveId = true;
				}
			}
		}
		if (isHaveId) {
			if (dao.lacksFinish(id)) {
				btnStart.setVisibility(View.GONE);
				btnFinish.setVisibility(View.GONE);
				btnError.setVisibility(View.GONE);
				btnDownload.setVisibility(View.VISIBLE);
			} else {
				btnStart.setVisibility(View.GONE);
				btnFinish.setVisibility(View.VISIBLE);
				btnError.setVisibility(View.GONE);
				btnDownload.setVisibility(View.GONE);

			}
		} else {
			btnStart.setVisibility(View.VISIBLE);
			btnFinish.setVisibility(View.GONE);
			btnError.setVisibility(View.GONE);
			btnDownload.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the player for one course. While Config asks for weight, gender or year, it first
	 * shows TargetDialog and calls itself again from onSure. Otherwise a null coursePlay triggers
	 * the course-play request, and its handler continues the flow. A cached coursePlay skips the
	 * request: IS_SAVE launches PlayActivity on fit.mp4, and NO_SAVE goes to getM3u8.
	 */
	@SuppressLint("HandlerLeak")
	private void toPlay(final String id, final String type, final int rate,
			final String replayId, final String isDownLoad) {
		LogUtil.d("id", id);
		if (Config.promptWeight || Config.promptGender || Config.promptYear) {
			TargetDialog dialog = new TargetDialog(getActivity(),
					recEntity.getId(), Config.promptGender, Config.promptYear,
					Config.promptWeight);
			dialog.setListener(new TargetDialog.onSureListener() {

				@Override
				public void onSure() {
					toPlay(id, type, rate, replayId, isDownLoad);
				}

			});
			dialog.show();
			// The flags are cleared right after the dialog is shown, so the onSure retry goes
			// straight to playback instead of reopening the dialog.
			Config.promptYear = false;
			Config.promptGender = false;
			Config.promptWeight = false;
		} else {
			if (coursePlay == null) {
				final Handler playHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAY:
							// The response can arrive after the host activity is gone. Stopping
							// here keeps a null or finishing context from being used.
							if (getActivity() == null || getActivity().isFinishing())
								break;

							Bundle data2 = msg.getData();
							String response2 = data2.getString("response");

							ResponseManager rm2 = new ResponseManager(response2);
							mBufferDialog.setTitle("正在加载数据");

							try {
								// handleCmd gets the activity and can throw
								// ActivityNotFoundException. That exception goes to
								// ExceptionHandler, and processing continues with the code check.
								rm2.handleCmd(getActivity());
							} catch (ActivityNotFoundException e) {
								ExceptionHandler.handleException(getActivity(),
										e);
							}
							// Code 0 is success: data.videoUrlList is parsed with Gson, and its
							// qiniu high and low URLs are kept for getM3u8.
							if (rm2.getCode() == 0) {
								Gson gson = new Gson();
								JsonObject obj = ((JsonObject) new JsonParser()
										.parse(response2))
										.getAsJsonObject("data");
								JsonObject videoUrlList = obj
										.getAsJsonObject("videoUrlList");
								list = gson.fromJson(videoUrlList,
										VideoUrlList.class);
								heightUrl = list.getQiniu().getHigh().getUrl();
								lowUrl = list.getQiniu().getLow().getUrl();
								coursePlay = new CoursePlay(rm2.getDate());
								// For a downloaded copy the player gets fit.mp4 as both height and
								// low, because only one local file exists.
								if (isDownLoad == IS_SAVE) {
									Intent intent = new Intent(getActivity(),
											PlayActivity.class);
									intent.putExtra("courseId", id);
									// The rate extra is -1 when there is no saved position, and
									// otherwise the saved position parsed as a long, so "125000"
									// gives 125000L.
									if (course.getContinueTime().equals("false"))
										intent.putExtra("rate", -1);
									else
										intent.putExtra(
												"rate",
												Long.parseLong(course
														.getContinueTime()));
									intent.putExtra("duration",
											course.getDuration());
									intent.putExtra("type", type);
									intent.putExtra("replayId", replayId);
									intent.putExtra("coursePlay", coursePlay);
									intent.putExtra("height", SD_PATH
											+ "fit.mp4");
									intent.putExtra("low", SD_PATH + "fit.mp4");
									// Request code 2 sends the player's result to the second
									// branch of onActivityResult.
									startActivityForResult(intent, 2);
								} else
									getM3u8(heightUrl, rate, replayId, type,
											id, coursePlay);
							} else {
								mBufferDialog.dismiss();
								Toast.makeText(getActivity(), "打开视频失败",
										Toast.LENGTH_SHORT).show();
							}
							break;

						default:
							break;
						}
					}
				};
				// Each request gets a new RequestManager. Its handler was created on the click's
				// thread and receives MSG_WHAT_RESPONSE_COURSE_PLAY there.
				playManager = new RequestManager(playHandler);

				mBufferDialog.setTitle("正在打开视频");
				if (!mBufferDialog.isShow()) {
					mBufferDialog.show();
				}
				// Birth type and birth id come from dataEntity, not from the birthId field given
				// to newInstance.
				playManager.coursePlay(id, dataEntity.getBirthType(),
						dataEntity.getBirthId(), course.getX(), type, replayId);
			} else {
				if (isDownLoad == IS_SAVE) {
					Intent intent = new Intent(getActivity(), PlayActivity.class);
					intent.putExtra("courseId", id);
					if (course.getContinueTime().equals("false"))
						intent.putExtra("rate", -1);
					else
						intent.putExtra("rate",
								Long.parseLong(course.getContinueTime()));
					intent.putExtra("duration", course.getDuration());
					intent.putExtra("type", type);
					intent.putExtra("replayId", replayId);
					intent.putExtra("coursePlay", coursePlay);
					intent.putExtra("height", SD_PATH + "fit.mp4");
					intent.putExtra("low", SD_PATH + "fit.mp4");
					startActivityForResult(intent, 2);
				} else {
					mBufferDialog.setTitle("正在打开视频");
					mBufferDialog.show();
					// With cached play data, "start" always begins at 0, while the other types
					// keep the rate they were given.
					if (type.equals("start")) {
						getM3u8(heightUrl, 0, replayId, type, id, coursePlay);
					} else {
						getM3u8(heightUrl, rate, replayId, type, id, coursePlay);
					}
				}
			}
		}
	}

	/**
	 * Downloads one playlist, AES-decrypts it and saves it under a fixed name. The handler tells
	 * high from low by comparing path with heightUrl. After the high file is saved it calls itself
	 * with lowUrl, and after the low file is saved it launches PlayActivity with both paths. Each
	 * call replaces mHandler and mRequestManager. An empty response or a failed save dismisses the
	 * buffer dialog and shows a toast.
	 */
	@SuppressLint("HandlerLeak")
	public void getM3u8(final String path, final long rate,
			final String replayId, final String type, final String courseId,
			final CoursePlay coursePlay) {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 获取并保存 m3u8 播放列表
				case RequestManager.MSG_WHAT_M3U8:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// A request value of -1 ends handling without a toast and leaves the buffer
					// dialog as it is.
					if (request == -1) {
						break;
					}

					String response = data.getString("response");
					if (path.equals(heightUrl)) {
						if ((response == null) || (response.equals(""))) {
							mBufferDialog.dismiss();
							ToastUtil.showMessage(getActivity(), "视频加载失败");
						} else {
							// The trimmed response is decrypted and saved as fit_height.m3u8.
							// height is then set to the cache-dir path with the same file name.
							boolean isSuccess = Util.saveM3U8(
									Aes.decrypt(response.trim()),
									"fit_height.m3u8", getActivity());
							if (isSuccess) {
								height = getActivity().getCacheDir()
										+ "/fit_height.m3u8";
								getM3u8(lowUrl, rate, replayId, type, courseId,
										coursePlay);
							} else {
								mBufferDialog.dismiss();
								ToastUtil.showMessage(getActivity(), "视频加载失败");
							}
						}
					} else {
						if ((response == null) || (response.equals(""))) {
							mBufferDialog.dismiss();
							ToastUtil.showMessage(getActivity(), "视频加载失败");
						} else {
							boolean isSuccess = Util.saveM3U8(
									Aes.decrypt(response.trim()),
									"fit_low.m3u8", getActivity());
							if (isSuccess) {
								mBufferDialog.dismiss();
								// low is set the same way as height. Both paths travel in the
								// intent below.
								low = getActivity().getCacheDir()
										+ "/fit_low.m3u8";
								Config.addActivity(getActivity());
								Intent intent = new Intent(getActivity(),
										PlayActivity.class);
								intent.putExtra("courseId", courseId);
								if (course.getContinueTime().equals("false"))
									intent.putExtra("rate", -1);
								else
									intent.putExtra(
											"rate",
											Long.parseLong(course
													.getContinueTime()));
								intent.putExtra("duration",
										course.getDuration());
								intent.putExtra("type", type);
								intent.putExtra("replayId", replayId);
								intent.putExtra("coursePlay", coursePlay);
								intent.putExtra("height", height);
								intent.putExtra("low", low);
								startActivityForResult(intent, 2);
								Config.addActivity(getActivity());
							} else {
								mBufferDialog.dismiss();
								ToastUtil.showMessage(getActivity(), "视频加载失败");
							}
						}

					}

					break;

				default:
					break;
				}
			};
		};
		mRequestManager = new RequestManager(mHandler);
		mRequestManager.getM3u8(path);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// An OK result for request 1 sends the timeline-update broadcast.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent("com.velrilia.update_timeline");
				getActivity().sendBroadcast(intent);

			}
		} else if (requestCode == 2) {
			// Result 1122 resets the course to no saved position, makes the last play id the
			// replay id, clears coursePlay so the next play requests fresh data, and sends a
			// playId extra on to share.
			if (resultCode == 1122) {
				btnReplay.setVisibility(View.GONE);
				ivPlayBtn.setBackgroundResource(R.drawable.home_context_play1);
				course.setContinueTime("false");
				// coursePlay must be read before it is cleared on the next line.
				course.setReplayId(coursePlay.getPlayId());
				coursePlay = null;
				Intent intent = new Intent("com.velrilia.update_timeline");
				getActivity().sendBroadcast(intent);
				if (data != null) {
					String plyaId = data.getStringExtra("playId");
					share(plyaId);
				}
			} else {
				// Other results carry the player's position and play data. A null data intent
				// throws, the empty catch absorbs it, and the UI stays as it was. A rate of 0
				// stores "0", not "false", so the next play tap takes the continue path at
				// position 0.
				try {
					long rate = data.getLongExtra("rate", 0);
					coursePlay = (CoursePlay) data
							.getSerializableExtra("coursePlay");
					LogUtil.d("rate", rate + "");
					if (rate > 0) {
						ivPlayBtn
								.setBackgroundResource(R.drawable.home_context_continue1);
						btnReplay.setVisibility(View.VISIBLE);
						course.setContinueTime(rate + "");
					} else {
						ivPlayBtn
								.setBackgroundResource(R.drawable.home_context_play1);
						btnReplay.setVisibility(View.GONE);
						course.setContinueTime(0 + "");
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Asks for share data for a finished play. ShareDialog is shown only when handleCmd returns
	 * false, the code is 0, the data object is non-empty and the fragment is resumed. A null or
	 * empty playId sends no request.
	 */
	@SuppressLint("HandlerLeak")
	private void share(String playId) {
		if (playId != null && !playId.isEmpty()) {
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
						String response = msg.getData().getString("response");
						ResponseManager rm = new ResponseManager(response);
						try {

							if (rm.handleCmd(getActivity())) {

							} else {
								if (rm.getCode() == 0) {

									JSONObject json = rm.getDate();
									if (json.length() > 0) {
										if (isOnResume) {
											ShareData sdata2 = new ShareData(
													json);
											ShareDialog shareDaily = new ShareDialog(
													getActivity(), sdata2, "");
											shareDaily.show();
										}
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}
						break;
					}
				}
			};

			new RequestManager(mHandler).courseShare(playId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the Dao on every resume, so a download that finished while the fragment was
		// away shows Finish. Only the Finish button is changed here.
		if (!dao.lacksFinish(course.getId()))
			btnFinish.setVisibility(View.VISIBLE);
		else
			btnFinish.setVisibility(View.GONE);

		isOnResume = true;
		// Dismisses any buffer dialog left open from launching the player, since returning from
		// the player resumes this fragment.
		mBufferDialog.dismiss();
		LogUtil.d("onresume", "onresume");
	}

	@Override
	public void onPause() {
		super.onPause();
		isOnResume = false;
		LogUtil.d("onPause", "onPause");
	}

	/**
	 * While downloader is non-null, further calls only switch the buttons. A new Downloader is
	 * added to the shared StaticData list, and the course id is saved in the Dao only if it is
	 * missing, so getData finds it later.
	 */
	public void downLoad() {

		if (downloader == null) {
			downloader = new Downloader(SD_PATH + course.getId() + ".mp4", 1,
					getActivity(), id);
			StaticData.downloaders.add(downloader);
			if (dao.lacksId(id))
				dao.saveID(id);
		}
		btnStart.setVisibility(View.GONE);
		btnDownload.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			// On WiFi the download starts at once. On mobile data the IsWifiDownload preference
			// decides: true asks through WifiDialog and downloads only on continue, false
			// downloads at once and shows a data-usage toast.
			if (NetworkUtil.isWiFiActive(getActivity())) {
				downLoad();
			} else {
				if (pref.getIsWifiDownload()) {
					WifiDialog dialog = new WifiDialog(getActivity());
					dialog.setMsgView("亲，您未连接wifi网络，继续下载可能会产生流量费用哦!");
					dialog.setRegisterButton("停止");
					dialog.setLoginButton("继续");
					dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

						@Override
						public void onLogin() {
							downLoad();
						}
					});
					dialog.show();
				} else {
					downLoad();
					ToastUtil.showMessage(getActivity(), "亲，您正在使用手机流量下载哦!");
				}
			}

			break;

		case R.id.ll_look_date:
			Intent intent = new Intent(getActivity(), MyPlanInfoActivity.class);
			intent.putExtra("id", birthId);
			getActivity().startActivity(intent);
			break;
		case R.id.iv_play:
			// When lacksFinish is false the course is played from the SD copy via playBySd. Otherwise
			// it is streamed via toPlay. ContinueTime "false" with a replay id gives "replay".
			// Without one it gives "start" with rate -1. Any other value gives "continue" at the
			// parsed position.
			if (!dao.lacksFinish(id)) {

				if (course.getContinueTime().equals("false")) {
					if (course.getReplayId() != null
							&& !course.getReplayId().equals("")) {
						coursePlay = null;
						course.setContinueTime("false");
						playBySd("replay", 0, course.getReplayId());
					} else {
						coursePlay = null;
						course.setContinueTime("false");
						playBySd("start", -1, null);
					}
				} else {
					// ContinueTime is parsed as an int for the rate, so "42000" continues at
					// 42000.
					playBySd("continue",
							Integer.parseInt(course.getContinueTime()), null);
				}
			} else {
				if (course.getContinueTime().equals("false")) {
					// Streaming checks WiFi. On mobile data, StaticData.isFirst shows the warning
					// dialog, and later taps skip the dialog while isFirst stays false.
					if (NetworkUtil.isWiFiActive(getActivity())) {
						if (course.getReplayId() != null
								&& !course.getReplayId().equals("")) {
							coursePlay = null;
							course.setContinueTime("false");
							toPlay(id, "replay", 0, course.getReplayId(),
									NO_SAVE);
						} else {
							coursePlay = null;
							course.setContinueTime("false");
							toPlay(id, "start", -1, null, NO_SAVE);
						}
					} else {
						if (StaticData.isFirst) {
							final WifiDialog dialog = new WifiDialog(
									getActivity());
							dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
							dialog.setRegisterButton("停止播放");
							dialog.setLoginButton("继续播放");
							dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

								@Override
								public void onLogin() {
									// Accepting clears isFirst and resets StaticData.count before
									// loadStart. Every mobile-data play dialog in this method does
									// the same three steps.
									StaticData.isFirst = false;
									StaticData.count = 0;
									StaticData.loadStart();
									if (course.getReplayId() != null
											&& !course.getReplayId().equals("")) {
										coursePlay = null;
										course.setContinueTime("false");
										toPlay(id, "replay", 0,
												course.getReplayId(), NO_SAVE);
									} else {
										coursePlay = null;
										course.setContinueTime("false");
										toPlay(id, "start", -1, null, NO_SAVE);
									}
								}
							});
							dialog.show();
						} else {
							if (course.getReplayId() != null
									&& !course.getReplayId().equals("")) {
								coursePlay = null;
								course.setContinueTime("false");
								toPlay(id, "replay", 0, course.getReplayId(),
										NO_SAVE);
							} else {
								coursePlay = null;
								course.setContinueTime("false");
								toPlay(id, "start", -1, null, NO_SAVE);
							}
						}
					}
				} else {
					if (NetworkUtil.isWiFiActive(getActivity())) {
						toPlay(id, "continue",
								Integer.parseInt(course.getContinueTime()),
								null, NO_SAVE);
					} else {
						if (StaticData.isFirst) {
							final WifiDialog dialog = new WifiDialog(
									getActivity());
							dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
							dialog.setRegisterButton("停止播放");
							dialog.setLoginButton("继续播放");
							dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

								@Override
								public void onLogin() {
									StaticData.isFirst = false;
									StaticData.count = 0;
									StaticData.loadStart();
									toPlay(id,
											"continue",
											Integer.parseInt(course
													.getContinueTime()), null,
											NO_SAVE);
								}
							});
							dialog.show();
						} else {
							toPlay(id, "continue",
									Integer.parseInt(course.getContinueTime()),
									null, NO_SAVE);
						}
					}
				}
			}

			break;
		case R.id.course_replay:
			// The toast is posted through a Handler on the UI thread, so it is shown after this
			// click finishes.
			Handler handler = new Handler() {
				public void handleMessage(android.os.Message msg) {

					super.handleMessage(msg);
					ToastUtil.showMessage(getActivity(), "请稍候");
					LogUtil.d("tag", "tag");

				};
			};
			handler.sendEmptyMessage(1);
			// Replay ignores the saved position. It plays "replay" at 0 when a replay id exists,
			// and otherwise "start" at 0, whereas the play button's start passes -1.
			if (!dao.lacksFinish(id)) {

				if (course.getReplayId() != null
						&& !course.getReplayId().equals("")) {
					coursePlay = null;
					course.setContinueTime("false");
					playBySd("replay", 0, course.getReplayId());
				} else {
					coursePlay = null;
					course.setContinueTime("false");
					playBySd("start", 0, null);
				}
			} else {
				if (NetworkUtil.isWiFiActive(getActivity())) {
					if (course.getReplayId() != null
							&& !course.getReplayId().equals("")) {
						coursePlay = null;
						course.setContinueTime("false");
						toPlay(id, "replay", 0, course.getReplayId(), NO_SAVE);
					} else {
						LogUtil.d("type", "replay");
						coursePlay = null;
						course.setContinueTime("false");
						toPlay(id, "start", 0, null, NO_SAVE);
					}
				} else {
					if (StaticData.isFirst) {
						final WifiDialog dialog = new WifiDialog(getActivity());
						dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
						dialog.setRegisterButton("停止播放");
						dialog.setLoginButton("继续播放");
						dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

							@Override
							public void onLogin() {
								StaticData.isFirst = false;
								StaticData.count = 0;
								StaticData.loadStart();
								if (course.getReplayId() != null
										&& !course.getReplayId().equals("")) {
									coursePlay = null;
									course.setContinueTime("false");
									toPlay(id, "replay", 0,
											course.getReplayId(), NO_SAVE);
								} else {
									coursePlay = null;
									course.setContinueTime("false");
									toPlay(id, "start", 0, null, NO_SAVE);
								}
							}
						});
						dialog.show();
					} else {
						if (course.getReplayId() != null
								&& !course.getReplayId().equals("")) {
							coursePlay = null;
							course.setContinueTime("false");
							toPlay(id, "replay", 0, course.getReplayId(),
									NO_SAVE);
						} else {
							coursePlay = null;
							course.setContinueTime("false");
							toPlay(id, "start", 0, null, NO_SAVE);
						}
					}
				}
			}
			break;
		case R.id.ll_course_img:
			Intent intent2 = new Intent(getActivity(), CourseActivity.class);
			// Opens CourseActivity with the recommended course's id. A null recommendation throws
			// here.
			intent2.putExtra("id", course.getRestRecommendCourse().getId());
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Plays the downloaded copy only when its version matches the course. The version of the last
	 * DownloadInfo stored for this id is compared with course.getVersion(). On a match,
	 * DownloadTask copies the file and then calls toPlay with IS_SAVE. On a mismatch, the local
	 * file and the Dao records for the id are deleted, and streaming with NO_SAVE is offered, with
	 * rePlayId passed only for replay.
	 */
	public void playBySd(final String type, final int rate,
			final String rePlayId) {
		List<DownloadInfo> infos = dao.getInfos(id);
		String version = "";
		for (DownloadInfo info : infos) {
			version = info.getVersion();
		}

		if (version.equals(course.getVersion())) {

			mBufferDialog.setTitle("解码中,请稍候... ");
			mBufferDialog.show1();

			DownloadTask downLoadTask = new DownloadTask();
			downLoadTask.execute(new String[] { type, rate + "", rePlayId });

		} else {

			// This is the same id_1.mp4 that DownloadTask copies from.
			File toFile = new File(SD_PATH + id + "_1.mp4");
			if (toFile.exists()) {
				toFile.delete();
			}
			dao.delete(id);
			dao.deleteId(id);
			dao.deleteIds(id);
			WifiDialog dialog = new WifiDialog(getActivity());
			dialog.setMsgView("您所下载的视频已过期，是否在线播放！");
			dialog.setRegisterButton("停止播放");
			dialog.setLoginButton("继续播放");
			dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

				@Override
				public void onLogin() {
					if (type.equals("replay"))
						toPlay(id, type, rate, rePlayId, NO_SAVE);
					else
						toPlay(id, type, rate, null, NO_SAVE);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Only broadcasts whose id extra equals this course's id change the buttons. Type "delete"
	 * resets to Start and clears downloader so a new one can be created, and any other type shows
	 * Finish.
	 */
	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velrilia.download.updata")) {
				if (intent.getStringExtra("type").equals("delete")) {
					if (intent.getStringExtra("id").equals(id)) {
						downloader = null;
						btnStart.setVisibility(View.VISIBLE);
						btnDownload.setVisibility(View.GONE);
						btnFinish.setVisibility(View.GONE);
						btnError.setVisibility(View.GONE);
					}
				} else {
					if (intent.getStringExtra("id").equals(id)) {
						btnStart.setVisibility(View.GONE);
						btnDownload.setVisibility(View.GONE);
						btnFinish.setVisibility(View.VISIBLE);
						btnError.setVisibility(View.GONE);

					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with regReceiver in onCreateView, so each view creation registers the receiver
		// once and each destroy unregisters it once.
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Copies id_1.mp4 to fit.mp4 off the UI thread. onPostExecute then shows the returned error
	 * message, or calls toPlay with IS_SAVE when the result is null. The params are the type, the
	 * rate as a string and the replay id, which may be null.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		String type;
		String rate;
		String rePlayId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			type = params[0];
			rate = params[1];
			rePlayId = params[2];
			File fromFile = new File(SD_PATH + id + "_1.mp4");
			File toFile = new File(SD_PATH + "fit.mp4");
			try {
				if (!fromFile.exists()) {
					return "文件已被删除";
				} else {
					// The target file is created if missing, and then copyFile fills it from the
					// downloaded file.
					if (!toFile.exists()) {
						toFile.createNewFile();
					}
					FileUtils.copyFile(fromFile, toFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return "视频加载失败";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String loadInfo) {
			if (loadInfo != null) {
				mBufferDialog.dismiss();
				ToastUtil.showMessage(getActivity(), loadInfo);
				return;
			}
			// The rate round-trips as a string: playBySd passed rate + "", so -1 becomes "-1" and
			// parses back to -1.
			if (type.equals("replay"))
				toPlay(id, type, Integer.parseInt(rate), rePlayId, IS_SAVE);
			else
				toPlay(id, type, Integer.parseInt(rate), null, IS_SAVE);
		}

	}

	/**
	 * Registered through SystemUtil with the host activity as context. onDestroyView unregisters
	 * it from that same activity.
	 */
	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.download.updata");
		SystemUtil.registerReceiver(getActivity(), receiver, filter);
	}

}
