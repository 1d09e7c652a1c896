/*
 * Plays a course video full-screen in landscape, resuming from a position passed in the launching
 * Intent and choosing a high or low quality path from Wi-Fi state and a stored preference. When
 * there is no saved position, a notice countdown may hold playback until it ends or is dismissed.
 * Three timers tick on background threads and post to main-thread handlers: one drives the
 * timeline, one counts seconds watched in cpt, and one reports progress every ten seconds. Pause,
 * back, stop, pause-lifecycle and completion also report progress. Back and completion return the
 * position or play id to the caller through setResult.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.conctoller.Play_NoticAsyncTask;
import com.velrilia.activity.conctoller.Play_Timeline;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoursePlay;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.NetworkUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.MediaController;
import com.pili.pldroid.player.widget.VideoView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Most setup happens only when the activity starts in landscape, so in portrait most fields stay
 * null and the lifecycle methods check the static orientation before touching them.
 */
public class PlayActivity extends Activity implements View.OnClickListener {

	// ui
	private RelativeLayout noticeLayout;
	private RelativeLayout energyLayout;
	private Button playButton;
	private Button backButton;
	private Button noticeButton;
	private MediaController mController;
	private ProgressBar noticeProgressBar;
	private ProgressBar prepareBar;
	private VideoView videoPlayer;
	private TextView energyTextView;
	private Handler mHandler;
	private String courseId;
	/**
	 * Playback position in milliseconds, used as the seek target by prepare; it defaults to -1
	 * when the Intent has no "rate", and any value of zero or less makes go() show the notice.
	 */
	private Long rate;
	private String type = "start";
	private Play_Timeline timeline;
	private boolean isViewCreated = false;
	/**
	 * False while the notice is on screen; it keeps onPrepared from starting playback, stops
	 * buffering tracking, and makes onBackPressed do nothing.
	 */
	private boolean canPlay = true;
	/**
	 * Set by the prepared listener and cleared by prepare and the error listener; play() calls
	 * prepare() instead of start() while it is false.
	 */
	private boolean isPrepared = false;
	/**
	 * Static, so the saved bundle outlives this instance; saveState rebuilds it and onStop clears
	 * it once the activity is finishing.
	 */
	private static Bundle mBundle;
	private BufferDialog mBufferDialog;
	private CoursePlay mCoursePlay = new CoursePlay(null);
	private String height = "";
	private String low = "";
	private Button btnHeight;
	private Button btnLow;
	private Button btnSelect;
	private View view;
	private LinearLayout llToast;
	/**
	 * Seconds of buffering counted in 0.3 steps by the loadStart timer, compared against a
	 * three-second threshold.
	 */
	private float loadCount = 0;
	Timer loadTimer;
	Timer mTimer;
	Timer playingTimer;
	private RequestManager cRequestManager;
	/**
	 * Counts the loading reports sent; the quality hint is shown only while it is below four.
	 */
	private int toastCount = 0;
	private MyPreference pref;
	private String duration;
	private int cpt = 0;// 播放计时（秒）
	Timer cptTimer;
	/**
	 * Set in finish() so that onStop can tell a final stop from a temporary one.
	 */
	private boolean isFinish = false;
	private LinearLayout llSelect;
	/**
	 * Static and refreshed in each onCreate; onStart, onStop and onDestroy use it to skip their
	 * work in portrait.
	 */
	private static int orientation = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		orientation = getResources().getConfiguration().orientation;
		Log.i("message", "oncreate=" + orientation);
		// In portrait nothing below runs, so the views, handler and receiver stay null and
		// isViewCreated stays false.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			videoPlayer = (VideoView) findViewById(R.id.video_view);
			createHandler();
			loadView();
			loadListener();
			regReceiver();
			Log.i("test", savedInstanceState == null ? "null" : "yes");
			initData();
			go();
			isViewCreated = true;
		}
	}

	private void loadView() {
		// The receiver must exist here, before regReceiver registers it and before onDestroy
		// unregisters it.
		receiver = new MyBroadCastReceiver();
		view = findViewById(R.id.view_float);
		llToast = (LinearLayout) findViewById(R.id.ll_toast);
		pref = MyPreference.getInstance(this);
		btnSelect = (Button) findViewById(R.id.play_select);
		btnLow = (Button) findViewById(R.id.btn_liuchang);
		btnHeight = (Button) findViewById(R.id.btn_gaoqing);
		llSelect = (LinearLayout) findViewById(R.id.ll_select);
		playButton = (Button) findViewById(R.id.play_button_play);
		backButton = (Button) findViewById(R.id.play_button_back);
		energyTextView = (TextView) findViewById(R.id.play_text_energy_value);
		energyLayout = (RelativeLayout) findViewById(R.id.play_layout_energy);
		noticeButton = (Button) findViewById(R.id.play_button_notice_cancel);
		noticeLayout = (RelativeLayout) findViewById(R.id.play_layout_notice);
		noticeProgressBar = (ProgressBar) findViewById(R.id.play_progress_notice_time);
		prepareBar = (ProgressBar) findViewById(R.id.play_progress_prepare);
		mBufferDialog = new BufferDialog(this, "正在获取课程信息");
		noticeProgressBar.setMax(0);
		noticeProgressBar.setProgress(0);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras give a rate of -1 and null strings; a null type then flows into the
			// timeline and every progress report.
			rate = intent.getLongExtra("rate", -1);
			type = intent.getStringExtra("type");
			courseId = intent.getStringExtra("courseId");
			mCoursePlay = (CoursePlay) intent.getSerializableExtra("coursePlay");
			height = intent.getStringExtra("height");
			low = intent.getStringExtra("low");
			duration = intent.getStringExtra("duration");
			// Fallback object so that later getVideoUrl and getPlayId calls have an object to
			// call.
			if (mCoursePlay == null) {
				mCoursePlay = new CoursePlay(null);
			}
		}
		timeline = new Play_Timeline(this, false, type, "play");
		timeline.setData(mCoursePlay);
	}

	@SuppressLint("HandlerLeak")
	private void createHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Handles replies to the progress reports sent with mHandler, and shows the
				// calorie figure from a successful reply.
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAYING:
					if (!isFinishing()) {
						Bundle bundle = msg.getData();
						String response = bundle.getString("response");
						ResponseManager mResponseManager = new ResponseManager(response);
						mBufferDialog.dismiss();
						try {
							mResponseManager.handleCmd(PlayActivity.this);
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(PlayActivity.this, e);
						}
						if (mResponseManager.getCode() == 0) {
							String data = JSONUitl.getString(mResponseManager.getDate(), "calorieBurn");
							energyTextView.setText(data);
							try {
								// A value under 10 hides the energy panel, for example "7" hides
								// it and "12" shows it; a missing or non-numeric value throws and
								// also hides it.
								if (Integer.valueOf(data).intValue() < 10) {
									energyLayout.setVisibility(View.INVISIBLE);
								} else {
									energyLayout.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								energyLayout.setVisibility(View.INVISIBLE);
							}
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void go() {
		// A rate of zero or less means no saved position, so the notice countdown may hold
		// playback first.
		if (rate <= 0) {
			showNotic();
		}
		openTimer();
		prepare();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("message", "oncreate=" + orientation);
		// onStart also runs right after onCreate, so on first launch openTimer and prepare run
		// twice; openTimer cancels the earlier timers first, so only one set keeps ticking.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openTimer();
			prepare();
		}
	}

	private void prepare() {
		if (!isFinishing()) {
			// With no video URL nothing is prepared and the spinner is not shown.
			if (mCoursePlay.getVideoUrl() != null && !mCoursePlay.getVideoUrl().isEmpty()) {
				try {
					isPrepared = false;
					// A new controller is attached on each prepare, replacing the one from the
					// last call.
					mController = new MediaController(this);
					mController.setMediaPlayer(videoPlayer);
					videoPlayer.setMediaController(mController);
					// On Wi-Fi the stored choice decides the path; otherwise the low path is used
					// and the preference is reset to low, overriding an earlier choice of high.
					if (NetworkUtil.isWiFiActive(this)) {
						if (pref.getSelect().equals("com.velrilia.play.height")) {
							videoPlayer.setVideoPath(height);
							LogUtil.d("path", height);
							btnSelect.setText("高清");
						} else {
							btnSelect.setText("流畅");
							videoPlayer.setVideoPath(low);
							LogUtil.d("path", low);
						}
					} else {
						btnSelect.setText("流畅");
						videoPlayer.setVideoPath(low);
						LogUtil.d("path", low);
						pref.setSelect("com.velrilia.play.low");
					}

					// Seeks to the remembered position, so a quality switch or a return from
					// onStop resumes where the video was.
					videoPlayer.seekTo(rate);
					if (prepareBar.getVisibility() != View.VISIBLE) {
						prepareBar.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private void saveState() {
		// Also overwrites rate with the current position, so a later prepare resumes from here.
		mBundle = new Bundle();
		rate = videoPlayer.getCurrentPosition();
		mBundle.putLong("rate", rate);
		mBundle.putString("courseId", courseId);
		mBundle.putString("type", type);
		mBundle.putSerializable("timeline", timeline);
		mBundle.putSerializable("coursePlay", mCoursePlay);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("message", "onstop");
			closeTimer();
			// isViewCreated is set only at the end of a landscape onCreate, so the player is never
			// read before it was set up.
			if (isViewCreated) {
				// A finishing activity forgets its position; otherwise the position is kept for
				// onStart to seek back to.
				if (isFinish) {
					rate = -1L;
					mBundle = null;
				} else {
					rate = videoPlayer.getCurrentPosition();
					saveState();
				}
				Log.i("message", "rate=" + rate);
				if (timeline != null)
					timeline.stop();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d("onDestroy", "onDestroy");
		// The receiver is created only by loadView, so it is non-null only after a landscape
		// onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				mHandler.removeMessages(RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAYING);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key here keeps the framework from going on to onBackPressed, so
		// doBack does the reporting.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 记录播放进度
			doBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Must be set before super.finish() so that the following onStop resets rate and drops the
		// saved bundle.
		isFinish = true;
		closeTimer();
		if (loadTimer != null) {
			loadTimer.cancel();
			loadTimer.purge();
			loadTimer = null;
		}
		try {
			mHandler.removeMessages(RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAYING);
		} catch (Exception e) {
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Ignored while the notice holds playback.
		if (canPlay) {
			RequestManager requestManager = new RequestManager(null);
			Long ps = videoPlayer.getCurrentPosition();
			Long duration = videoPlayer.getDuration();
			// Both values must be in (0, 1e9) ms; for example ps 480000 with duration 600000
			// passes, and 480000 ≥ 480000 (80%) adds needShare.
			if (ps < 1000 * 1000 * 1000 && ps > 0 && duration < 1000 * 1000 * 1000 && duration > 0) {
				if (ps > 0) {
					Intent data = new Intent();
					data.putExtra("rate", ps);
					data.putExtra("playId", mCoursePlay.getPlayId());
					data.putExtra("coursePlay", timeline.getData());
					if (ps >= duration * 8 / 10) {
						data.putExtra("needShare", true);
					}
					setResult(RESULT_CANCELED, data);
				}
				// Position is reported in whole seconds together with the seconds counted since
				// the last report.
				requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(ps / 1000), type, cpt);
				cpt = 0;// 清空
			} else if (rate > 0) {
				Intent data = new Intent();
				data.putExtra("rate", rate);
				data.putExtra("playId", mCoursePlay.getPlayId());
				data.putExtra("coursePlay", timeline.getData());
				setResult(RESULT_CANCELED, data);
				requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(rate / 1000), type, cpt);
				cpt = 0;// 清空
			}
			finish();
		}
	}

	@SuppressLint("ShowToast")
	private void loadListener() {
		btnSelect.setOnClickListener(this);
		btnHeight.setOnClickListener(this);
		btnLow.setOnClickListener(this);
		playButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		view.setOnClickListener(this);
		// Returning true consumes every touch on the video, so a touch only hides the quality
		// hint.
		videoPlayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (llToast.getVisibility() == View.VISIBLE) {
					llToast.setVisibility(View.GONE);
				}
				return true;
			}
		});
		videoPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				if (!isFinishing()) {
					isPrepared = true;
					// The toast and the timeline duration happen only when the spinner from
					// prepare is still visible.
					if (prepareBar.getVisibility() == View.VISIBLE) {
						prepareBar.setVisibility(View.GONE);
						Toast.makeText(PlayActivity.this, "加载成功", Toast.LENGTH_SHORT).show();
						try {
							timeline.setDuration(videoPlayer.getDuration());
						} catch (Exception e) {
						}
					}
					// While the notice holds playback, a prepared video stays paused until the
					// notice's completion or cancel calls play().
					if (canPlay) {
						videoPlayer.start();
					} else {
						videoPlayer.pause();
					}
				}
			}
		});
		videoPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				// Completion counts only within 2 s of the end; for example duration 600000 with
				// position 598500 passes because 600000 ≤ 600500.
				if (!isFinishing() && videoPlayer.getDuration() <= (videoPlayer.getCurrentPosition() + 2 * 1000)) {
					RequestManager requestManager = new RequestManager(mHandler);
					// Reports the duration string from the Intent rather than the player position,
					// then broadcasts the finished course id.
					requestManager.coursePlaying(mCoursePlay.getPlayId(), duration, type, cpt);
					cpt = 0;// 清空
					Intent intent = new Intent("com.velrilia.course.finish");
					intent.putExtra("id", courseId);
					sendBroadcast(intent);
					Intent data = new Intent();
					data.putExtra("playId", mCoursePlay.getPlayId());
					// The caller receives result code 1122, which sets completion apart from the
					// RESULT_CANCELED used on back.
					setResult(11*100+22, data);
					finish();
				}
			}
		});
		videoPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				switch (what) {
				case IMediaPlayer.MEDIA_INFO_BUFFERING_START:// 开始缓冲
					if (prepareBar.getVisibility() != View.VISIBLE) {
						prepareBar.setVisibility(View.VISIBLE);
						// Buffering is tracked only while playback is allowed, and loadEnd cancels
						// the tracking timer that loadStart starts.
						if (canPlay) {
							loadStart();
						}
					}
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_END:// 结束缓冲
					if (prepareBar.getVisibility() == View.VISIBLE) {
						prepareBar.setVisibility(View.GONE);
						if (canPlay) {
							loadEnd();
						}
					}
					break;
				}
				return false;
			}
		});
		videoPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				// The spinner goes and the next tap prepares again. Returning true marks the error
				// as handled, so the player does not go on to report completion.
				isPrepared = false;
				prepareBar.setVisibility(View.GONE);
				Toast.makeText(PlayActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	/**
	 * When not prepared, prepare() is called instead, and the prepared listener then starts
	 * playback if canPlay.
	 */
	private void play() {
		try {
			if (!videoPlayer.isPlaying()) {
				if (isPrepared) {
					playButton.setBackgroundResource(R.drawable.play_pause);
					videoPlayer.requestFocus();
					videoPlayer.start();
					// Restarts the timers that pause() stopped.
					openTimer();
				} else {
					prepare();
				}
			}
		} catch (Exception e) {
		}
	}

	private void pause() {
		// Progress is reported only when the video was actually playing, but the timers stop in
		// either case.
		if (videoPlayer.isPlaying()) {
			// 记录播放进度
			RequestManager requestManager = new RequestManager(mHandler);
			requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(videoPlayer.getCurrentPosition() / 1000), type, cpt);
			cpt = 0;// 清空
			videoPlayer.pause();
			playButton.setBackgroundResource(R.drawable.play_play);
		}
		closeTimer();
	}

	@SuppressLint("HandlerLeak")
	private void openTimer() {
		// Cancelling first keeps repeated calls from stacking duplicate timers.
		closeTimer();
		mTimer = new Timer();
		playingTimer = new Timer();
		cptTimer = new Timer();
		// Created on the calling main thread, so timer threads only post messages and the player
		// and views are touched on the main thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Every 300 ms the timeline is advanced to the current position.
				case 1:
					if (timeline != null && videoPlayer != null) {
						timeline.execute(videoPlayer.getCurrentPosition());
					}
					break;
				// Every 10 s, starting 10 s after openTimer, progress and the second count are
				// reported and the count is cleared.
				case 2:
					RequestManager requestManager = new RequestManager(mHandler);
					requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(videoPlayer.getCurrentPosition() / 1000), type, cpt);
					cpt = 0;// 清空
					break;
				case 3:// 播放计时
					// While not playing each tick sets the count back to 1, so it only grows
					// during uninterrupted playback; for example three playing ticks after a
					// report give 3.
					if (!videoPlayer.isPlaying()) {
						cpt = 1;
					} else {
						cpt = cpt + 1;
					}
					break;
				default:
					break;
				}
			}
		};
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 300);
		playingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
			}
		}, 10 * 1000, 10 * 1000);
		cptTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(3);
			}
		}, 0, 1000);// 1s
	}

	private void closeTimer() {
		// Each timer is cancelled and nulled, so calling this twice is harmless.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if (playingTimer != null) {
			playingTimer.cancel();
			playingTimer.purge();
			playingTimer = null;
		}
		if (cptTimer != null) {
			cptTimer.cancel();
			cptTimer.purge();
			cptTimer = null;
		}
	}

	private void showNotic() {
		// The notice is skipped when type is "continue" or any other ending of that word; a null
		// type becomes "null", which is not one, so the notice shows.
		if (!"continue".endsWith(String.valueOf(type))) {
			canPlay = false;
			videoPlayer.pause();
			noticeLayout.setVisibility(View.VISIBLE);
			// When the countdown finishes, the notice hides and play() runs just as it does for
			// the cancel button.
			noticAsyncTask = new Play_NoticAsyncTask(noticeProgressBar) {
				@Override
				public void onComplete() {
					noticAsyncTask.cancel(true);
					noticeLayout.setVisibility(View.GONE);
					canPlay = true;
					play();
				}
			};
			noticAsyncTask.execute(10000);
			// 延迟3s显示
			new Thread() {
				public void run() {
					try {
						Thread.sleep(3000);// 延迟3s
						Message msg = new Message();
						msg.arg1 = 1;
						shHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
			}.start();
			noticeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					noticAsyncTask.cancel(true);
					noticeLayout.setVisibility(View.GONE);
					canPlay = true;
					play();
				}
			});
		}
	}

	Play_NoticAsyncTask noticAsyncTask;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the overlay closes both the quality hint and the quality selector.
		case R.id.view_float:
			if (llToast.getVisibility() == View.VISIBLE) {
				llToast.setVisibility(View.GONE);
			}
			if (llSelect.getVisibility() == View.VISIBLE) {
				llSelect.setVisibility(View.GONE);
			}
			break;
		case R.id.play_button_play:
			doPlay();
			break;
		case R.id.play_button_back:
			doBack();
			break;
		case R.id.btn_gaoqing:
			// Keeps the current position so that prepare seeks back to it after the path changes.
			rate = videoPlayer.getCurrentPosition();
			btnSelect.setText("高清");
			videoPlayer.pause();
			videoPlayer.setVideoPath(height);
			llSelect.setVisibility(View.GONE);
			// prepare reads this preference, and off Wi-Fi it switches back to low and rewrites
			// the preference.
			pref.setSelect("com.velrilia.play.height");
			prepare();
			break;
		case R.id.btn_liuchang:
			rate = videoPlayer.getCurrentPosition();
			btnSelect.setText("流畅");
			videoPlayer.pause();
			videoPlayer.setVideoPath(low);
			llSelect.setVisibility(View.GONE);
			pref.setSelect("com.velrilia.play.low");
			prepare();
			break;
		case R.id.play_select:
			if (llToast.getVisibility() == View.VISIBLE) {
				llToast.setVisibility(View.GONE);
			}
			if (llSelect.getVisibility() == View.VISIBLE) {
				llSelect.setVisibility(View.GONE);
			} else {
				llSelect.setVisibility(View.VISIBLE);
				// The current choice is highlighted in the accent color and the other is shown in
				// white.
				if (pref.getSelect().equals("com.velrilia.play.height")) {
					btnHeight.setTextColor(Color.parseColor("#11C59E"));
					btnLow.setTextColor(Color.parseColor("#ffffff"));
				} else {
					btnHeight.setTextColor(Color.parseColor("#ffffff"));
					btnLow.setTextColor(Color.parseColor("#11C59E"));
				}
			}
			break;

		}
	}

	public void loadStart() {
		// A new timer is created at each buffering start; loadEnd cancels it.
		loadTimer = new Timer();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Once playback has moved more than 60 s past the last reference point, the
					// count starts again from that point.
					if (loadTime + 60 * 1000 < videoPlayer.getCurrentPosition()) {
						loadCount = 0;
						loadTime = videoPlayer.getCurrentPosition();
					}
					// Each 300 ms tick adds 0.3, so the threshold of 3 is reached after about ten
					// ticks, or three seconds of buffering.
					loadCount += 0.3;
					if (loadCount >= 3) {
						// On high quality the first few times, the hint is shown and the timer
						// stops after one report; otherwise the count is not reset, so each later
						// tick sends another report until loadEnd.
						if (pref.getSelect().equals("com.velrilia.play.height")) {
							if (toastCount < 4) {
								llToast.setVisibility(View.VISIBLE);
								loadTimer.cancel();
								loadTimer.purge();
								loadTimer = null;
								loadCount = 0;
								sendLoading();
							} else {
								sendLoading();
							}
						} else {
							sendLoading();
						}
					}
					break;
				default:
					break;
				}
			}
		};
		loadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 300);
	}

	public void loadEnd() {
		if (llToast.getVisibility() == View.VISIBLE) {
			llToast.setVisibility(View.GONE);
		}
		if (loadTimer != null) {
			loadTimer.cancel();
			loadTimer.purge();
			loadTimer = null;
		}
	}

	/**
	 * Created with the activity on the main thread, so the delayed thread in showNotic can post to
	 * it.
	 */
	Handler shHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				noticeButton.setVisibility(View.VISIBLE);
			}
		}
	};
	private MyBroadCastReceiver receiver;
	/**
	 * Playback position at the last reset of loadCount.
	 */
	long loadTime = 0;

	public void sendLoading() {
		// Counted before sending, so the hint check in loadStart sees every report, including
		// those from the branches that do not show the hint.
		toastCount++;
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		String cellular;
		if (NetworkUtil.isWiFiActive(this)) {
			cellular = "wifi";
		} else {
			// Off Wi-Fi the network class comes from the active network's subtype, or from the
			// unknown type when there is no active network.
			cellular = NetworkUtil.getNetworkClass(info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype());
		}
		String carrier = NetworkUtil.getOperators(this);
		// keys and values are replaced on each call, so each report carries only its own entries.
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		values.add(courseId);
		values.add(carrier);
		values.add(cellular);
		keys.add("courseId");
		keys.add("carrier");
		keys.add("cellular");
		Handler loadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_COMMIT_LOAD:
					Bundle bundle = msg.getData();
					int request = bundle.getInt("request", 0);
					// A request value of -1 skips handling of the reply.
					if (request != -1) {
						String response = bundle.getString("response");
						ResponseManager mResponseManager = new ResponseManager(response);
						try {
							if (!mResponseManager.handleCmd(PlayActivity.this)) {
								mResponseManager.getCode();
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(PlayActivity.this, e);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(loadHandler);
		cRequestManager.commitLoad(keys, values);
	}

	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	/**
	 * Works like onBackPressed but runs whether or not the notice is showing, and it reports even
	 * when neither position is usable.
	 */
	public void doBack() {
		RequestManager requestManager = new RequestManager(null);
		Long ps = videoPlayer.getCurrentPosition();
		Long duration = videoPlayer.getDuration();
		if (ps < 1000 * 1000 * 1000 && ps > 0 && duration < 1000 * 1000 * 1000 && duration > 0) {
			if (ps > 0) {
				Intent data = new Intent();
				data.putExtra("rate", ps);
				data.putExtra("playId", mCoursePlay.getPlayId());
				data.putExtra("coursePlay", timeline.getData());
				if (ps >= duration * 8 / 10) {
					data.putExtra("needShare", true);
				}
				setResult(RESULT_CANCELED, data);
			}
			requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(ps / 1000), type, cpt);
			cpt = 0;// 清空
		} else if (rate > 0) {
			Intent data = new Intent();
			data.putExtra("rate", rate);
			data.putExtra("playId", mCoursePlay.getPlayId());
			data.putExtra("coursePlay", timeline.getData());
			setResult(RESULT_CANCELED, data);
			requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(rate / 1000), type, cpt);
			cpt = 0;// 清空
		} else {
			// Reports the raw player position even when it falls outside the accepted range.
			requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(ps / 1000), type, cpt);
			cpt = 0;// 清空
		}
		// Stops the second counter before finishing, after its count has been sent.
		if (cptTimer != null) {
			cptTimer.cancel();
			cptTimer.purge();
			cptTimer = null;
		}
		finish();
	}

	public void doPlay() {
		// Taps are ignored while the spinner shows loading or buffering.
		if (prepareBar.getVisibility() != View.VISIBLE) {
			if (videoPlayer.isPlaying()) {
				pause();
			} else {
				play();
			}
		}

	}

	public void regReceiver() {
		// Uses the receiver that loadView created, so this must follow loadView.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.remove.update.seekbar");
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velrilia.remove.update.seekbar")) {
				// A broadcast without the "seek" extra seeks to 0.
				int seek = intent.getIntExtra("seek", 0);
				videoPlayer.seekTo(seek);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		LogUtil.d("onResume", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		LogUtil.d("onPause", "onPause");
		// In portrait videoPlayer was never set, so nothing is saved or reported.
		if (videoPlayer != null) {
			// Saving here also updates rate, so the onStart that follows seeks back to the
			// position that was paused.
			saveState();
			RequestManager requestManager = new RequestManager(mHandler);
			requestManager.coursePlaying(mCoursePlay.getPlayId(), String.valueOf(videoPlayer.getCurrentPosition() / 1000), type, cpt);
			cpt = 0;// 清空
		}
	}
}
