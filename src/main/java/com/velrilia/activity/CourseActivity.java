/*
 * Shows one course's detail screen, tracks its offline download and starts its playback. onCreate
 * reads the course id, stage id and birth type from the intent, sends a course-view request,
 * parses the reply into a Course and fills the header, the instrument and goal strip and the
 * comment panel. A one-second Timer posts to a handler that adds up this course's download records
 * from the Dao to drive the progress bar and pick which status button shows. Play, continue and
 * replay clicks either copy the finished local file to fit.mp4 through DownloadTask or stream. For
 * streaming, toPlay fetches the play info and getM3u8 fetches, decrypts and caches the high and
 * then the low playlist before PlayActivity starts with request code 2. onActivityResult either
 * shares and reloads after result 1122 or keeps the returned continue position.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoachDetail;
import com.velrilia.data.Course;
import com.velrilia.data.CoursePlay;
import com.velrilia.data.Dao;
import com.velrilia.data.LocaltionData;
import com.velrilia.data.ShareData;
import com.velrilia.data.StaticData;
import com.velrilia.entity.DownloadInfo;
import com.velrilia.entity.VideoUrlList;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.service.Downloader;
import com.velrilia.util.Aes;
import com.velrilia.util.FileUtils;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.NetworkUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CommentView;
import com.velrilia.view.ShareDialog;
import com.velrilia.view.TargetDialog;
import com.velrilia.view.WarningDialog;
import com.velrilia.view.WifiDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The handlers below are anonymous inner subclasses that hold a reference to this activity, which
 * is what this annotation silences.
 */
@SuppressLint("HandlerLeak")
public class CourseActivity extends Activity implements OnClickListener{
	/**
	 * Play info from the last course-play response. When it is null, toPlay requests it again.
	 * Play and replay clicks reset it; continue clicks and a returned continue position keep it.
	 */
	private CoursePlay coursePlay;
	private RequestManager mRequestManager;
	/**
	 * Used only for the course-play request. mRequestManager serves the course-view request and is
	 * replaced by each getM3u8 call.
	 */
	private RequestManager playManager;
	private Handler mHandler;
	private Button coachNameView;
	private TextView coachPostView;
	private ImageButton playButton;
	private Button replayButton;
	private RelativeLayout contentLayout;
	private RelativeLayout centerLayout;
	private ImageButton backButton;
	private ImageView coverView;
	private ImageView coachImageView;
	private ImageView levelImageView;
	private TextView titleView;
	private TextView levelView;
	private TextView durationView;
	private Course course;
	private LinearLayout instrumentLayout;
	private CommentView mCommentView;
	private BufferDialog mBufferDialog;
	private MyPreference pref;
	private String courseId;
	private String birthType;
	private String birthId;
	private String x;
	private String commentBirthType;
	private Button btnStart;
	private Button btnPaus;
	private Button btnFinish;
	private Button btnWait;
	private Button btnError;
	private Button btnShare;
	private Button btnDownLoad;
	private ProgressBar bar;
	private Dao dao;
	/**
	 * Remote high and low playlist URLs taken from the play response; getM3u8 fetches them in that
	 * order.
	 */
	private String lowUrl;
	private String heightUrl;
	/**
	 * Local cache paths of the saved high and low playlists, handed to PlayActivity as the
	 * "height" and "low" extras.
	 */
	private String height;
	private String low;
	/**
	 * Marker passed as toPlay's isDownLoad. It is compared with == against this field, so callers
	 * must pass IS_SAVE or NO_SAVE themselves and not an equal string.
	 */
	private String IS_SAVE = "isSave";
	private String NO_SAVE = "noSave";
	/**
	 * Created at most once per activity in download(); later taps on the start button reuse it.
	 */
	private Downloader downloader = null;
	/**
	 * Drives the one-second progress refresh started in update() and stopped in closeTimer().
	 */
	Timer mTimer;
	TimerTask task;
	private VideoUrlList videoUrlList;
	/**
	 * stageId and birthtype come from the intent and are sent with the course-view request.
	 * birthType and birthId, set above from the response, go with the play request.
	 */
	private String stageId = "";
	private String birthtype = "";
	/**
	 * True only between onResume and onPause, so a share reply that arrives while another screen
	 * is in front shows no dialog.
	 */
	private boolean isOnResume = false;
	/**
	 * Folder on external storage that holds the downloaded course files and the shared fit.mp4
	 * playback copy.
	 */
	private static final String SD_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/fit/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		// 获取传递的数据
		try{
			Intent intent = this.getIntent();
			courseId = intent.getStringExtra("id");
			stageId = intent.getStringExtra("stageId");
			birthtype = intent.getStringExtra("birthType");
		}catch (Exception e) {
			
		}
		// 创建缓存路径
		File files = new File(SD_PATH);
		// The folder must exist before Downloader writes into it and DownloadTask creates fit.mp4
		// there.
		if (!files.exists()) {
			files.mkdirs();// 创建文件夹
		}
		// The order matters: initView creates dao and the views, initData creates mBufferDialog
		// before go() shows it, and update() starts the timer whose handler reads dao and the
		// status buttons.
		initView();
		initData();
		update();
	}

	@Override
	public void onBackPressed() {
		// An open comment panel takes the back press first; only a second press leaves the screen.
		if (mCommentView.isOpen()) {
			mCommentView.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Binds the views, creates the Dao, and embeds a CommentView that fills the content layout. Of
	 * the status buttons, only btnStart gets a click listener.
	 */
	private void initView() {
		pref = MyPreference.getInstance(this);
		dao = new Dao(this);
		bar = (ProgressBar) findViewById(R.id.progressBar1);
		btnStart = (Button) findViewById(R.id.btn_start);
		btnFinish = (Button) findViewById(R.id.btn_finish);
		btnPaus = (Button) findViewById(R.id.btn_paus);
		btnWait = (Button) findViewById(R.id.btn_wait);
		btnError = (Button) findViewById(R.id.btn_error);
		btnDownLoad = (Button) findViewById(R.id.btn_downloading);
		btnShare = (Button) findViewById(R.id.btn_course_share);
		playButton = (ImageButton) this
				.findViewById(R.id.course_detail_button_play);
		replayButton = (Button) this
				.findViewById(R.id.course_detail_button_replay);
		contentLayout = (RelativeLayout) this
				.findViewById(R.id.course_detail_layout_centent);
		backButton = (ImageButton) this
				.findViewById(R.id.course_detail_imagebutton_back);
		coverView = (ImageView) this
				.findViewById(R.id.course_detail_image_cover);
		titleView = (TextView) this
				.findViewById(R.id.course_detail_text_course_detail_title);
		levelView = (TextView) this
				.findViewById(R.id.course_detail_text_course_detail_level);
		durationView = (TextView) this
				.findViewById(R.id.course_detail_text_course_detail_duration);
		coachNameView = (Button) this
				.findViewById(R.id.course_detail_text_coach_name);
		coachPostView = (TextView) this
				.findViewById(R.id.course_detail_text_coach_post);
		levelImageView = (ImageView) this
				.findViewById(R.id.course_detail_image_course_detail_level);
		coachImageView = (ImageView) this
				.findViewById(R.id.course_detail_image_coach_photo);
		centerLayout = (RelativeLayout) this
				.findViewById(R.id.course_detail_layout_centent_center);
		instrumentLayout = (LinearLayout) this
				.findViewById(R.id.course_detail_layout_instrument);
		mCommentView = new CommentView(this);
		// centerLayout has no height until it is measured. The listener copies that height into
		// the comment panel's top margin on the first draw and then removes itself so it runs
		// once.
		centerLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mCommentView.setTopMargin(centerLayout.getMeasuredHeight());
				centerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		contentLayout.addView(mCommentView.getView());
		// The view was just added to a RelativeLayout, so its layout params are
		// RelativeLayout.LayoutParams and the cast holds.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCommentView
				.getView().getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		mCommentView.getView().setLayoutParams(params);
		mCommentView.addListener();
		// 添加监听器
		coachImageView.setOnClickListener(this);
		coachNameView.setOnClickListener(this);
		coachPostView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnStart.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		// Coach clicks need course, which is set only after the course-view reply has been parsed.
		switch (arg0.getId()) {
		case R.id.course_detail_text_coach_name:
		case R.id.course_detail_text_coach_post:
		case R.id.course_detail_image_coach_photo:
			// Type 2 plus the coach id opens the coach's information screen.
			Intent intent = new Intent(this, InformationActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("id", course.getCoachDetail().getId());
			startActivity(intent);
			Config.addActivity(CourseActivity.this);
			break;
		case R.id.course_detail_imagebutton_back:
			// Same exit cleanup as onKeyDown: Util.deletFile, stop the timer, delete the fit.mp4
			// copy, finish.
			if (mCommentView.isOpen()) {
				mCommentView.close();
			} 
			else {
					Util.deletFile(this);
					closeTimer();
					File fitmp4 = new File(SD_PATH + "fit.mp4");
					if (fitmp4.exists())
						fitmp4.delete();
					finish();
			}
			break;
		case R.id.btn_course_share:
			// This button opens DownloadActivity with this course's id and type "add".
			Intent intent2 = new Intent(CourseActivity.this,
					DownloadActivity.class);
			intent2.putExtra("id", course.getId());
			intent2.putExtra("type", "add");
			startActivity(intent2);
			break;
		case R.id.btn_start:
			// On Wi‑Fi the download starts at once. Off Wi‑Fi with the Wi‑Fi download preference
			// on, only the dialog's continue button starts it. With the preference off, the
			// download starts and a toast warns that mobile data is in use.
			if(NetworkUtil.isWiFiActive(this)){
				download();
				return;
			}
				if(pref.getIsWifiDownload()){
				WifiDialog dialog = new WifiDialog(this);
				dialog.setMsgView("亲，您未连接wifi网络，继续下载可能会产生流量费用哦!");
				dialog.setRegisterButton("停止");
				dialog.setLoginButton("继续");
				dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {
					
					@Override
					public void onLogin() {
						download();
					}
				});
				dialog.show();
				return;
			}
			download();
			ToastUtil.showMessage(CourseActivity.this,"亲，您正在使用手机流量下载哦!");
			break;
		default:
			break;
		}
	}
		
	

	/**
	 * 播放数据的下载
	 */
	public void download() {
		// Saves to SD_PATH/<course id>.mp4 with argument 1, registers the downloader in the shared
		// StaticData.downloaders list, and records courseId in dao once. Hiding btnStart leaves
		// the timer to show the proper status button from the dao records.
		if (downloader == null) {
			downloader = new Downloader(SD_PATH + course.getId() + ".mp4", 1,
					CourseActivity.this, courseId);
			StaticData.downloaders.add(downloader);
			if(dao.lacksId(courseId)){
				dao.saveID(courseId);
			}
		}
		btnStart.setVisibility(View.GONE);
	}

	// 关闭定时器,线程
	public void closeTimer() {
		// Calling this twice is harmless, because Timer.cancel and TimerTask.cancel do nothing
		// after their first call.
		LogUtil.d("close", "close");
		if (mTimer != null) {
			LogUtil.d("close", "close1");
			mTimer.cancel();
			task.cancel();
		}
	}

	// 定时刷新进度条
	public void update() {

		// The handler is created on the UI thread during onCreate, so its handleMessage can touch
		// views. The Timer thread only posts message 1, right away and then every 1000 ms.
		mTimer = new Timer();
		Handler handler = new Handler() {
			@SuppressWarnings("deprecation")
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Sums every download segment of this course. For example, segments 0–499 and
					// 500–999 with 200 and 300 bytes done give size 1000 and progress 500, shown
					// as "50%". status ends up as the last record's status. With no records, size
					// and progress stay 0, status stays empty and no button changes.
					List<DownloadInfo> infos = dao
							.getInfos(courseId);
					int size = 0;
					int compeleteSize = 0;
					String status = "";
					for (DownloadInfo info : infos) {
						compeleteSize += info.getCompeleteSize();
						size += info.getEndPos() - info.getStartPos() + 1;
						status = info.getStatus();
					}
					if (infos != null) {
						bar.setMax(size);
						bar.setProgress(compeleteSize);
						if (status.equals("paus")) {
							btnFinish.setVisibility(View.GONE);
							btnStart.setVisibility(View.GONE);
							btnDownLoad.setVisibility(View.GONE);
							btnError.setVisibility(View.GONE);
							btnWait.setVisibility(View.GONE);
							btnPaus.setVisibility(View.VISIBLE);
						} else if (status.equals("start")) {
							btnFinish.setVisibility(View.GONE);
							btnStart.setVisibility(View.GONE);
							btnDownLoad.setVisibility(View.VISIBLE);
							// The percentage text is set only when both sums are non-zero.
							// DecimalFormat "###" drops the fraction, so 1/3 shows as "33%".
							if (compeleteSize != 0 && size != 0) {
								double pro = (double) compeleteSize
										/ (double) size;
								DecimalFormat df2 = new DecimalFormat("###");
								btnDownLoad.setText(df2.format(pro * 100)
										+ "%");
							}
							btnError.setVisibility(View.GONE);
							btnWait.setVisibility(View.GONE);
							btnPaus.setVisibility(View.GONE);
						} else if (status.equals("wait")) {
							btnFinish.setVisibility(View.GONE);
							btnStart.setVisibility(View.GONE);
							btnDownLoad.setVisibility(View.GONE);
							btnError.setVisibility(View.GONE);
							btnWait.setVisibility(View.VISIBLE);
							btnPaus.setVisibility(View.GONE);
						} else if (status.equals("finish")) {
							btnFinish.setVisibility(View.VISIBLE);
							btnStart.setVisibility(View.GONE);
							// Only the finished state hides the progress bar.
							bar.setVisibility(View.GONE);
							btnDownLoad.setVisibility(View.GONE);
							btnError.setVisibility(View.GONE);
							btnWait.setVisibility(View.GONE);
							btnPaus.setVisibility(View.GONE);
						} else if (status.equals("error")) {
							btnFinish.setVisibility(View.GONE);
							btnStart.setVisibility(View.GONE);
							btnDownLoad.setVisibility(View.GONE);
							btnError.setVisibility(View.VISIBLE);
							btnWait.setVisibility(View.GONE);
							btnPaus.setVisibility(View.GONE);
						}
					}
					break;
				}

			}

		};
		task = new TimerTask() {

			public void run() {
				handler.sendEmptyMessage(1);

			}

		};
		mTimer.schedule(task, 0, 1000);
	}

	private void initData() {
		// Handles the course-view reply. request 0 means a reply arrived. handleCmd returning true
		// means ResponseManager already dealt with it. Code 0 parses and redraws; any other code
		// or a failed request shows a WarningDialog whose retry sends the request again. Calling
		// initData again, as onActivityResult does, replaces this handler and manager and issues a
		// fresh request.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_VIEW:
					Bundle data = msg.getData();
					mBufferDialog.dismiss();
					int request = data.getInt("request");
					if (request == 0) {
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (responseManager
									.handleCmd(CourseActivity.this)) {
								return;
							}
							if (responseManager.getCode() == 0) {
								getdata(responseManager.getDate());
								updateView();
							} else {
								new WarningDialog(CourseActivity.this) {
									@Override
									public void retry() {
										go();
										return;
									}
								}.show();
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler
									.handleException(CourseActivity.this, e);
						}
					} else {
						new WarningDialog(CourseActivity.this) {
							@Override
							public void retry() {
								go();
								return;
							}
						}.show();
					}
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
		mBufferDialog = new BufferDialog(this);
		go();
	}

	/**
	 * 解析数据
	 * 
	 * @param data
	 */
	private void getdata(JSONObject data) {
		// An empty or null reply leaves course as it was. continueTime "false" stores -1. A
		// positive number is multiplied by 1000, so "90" becomes 90000. Zero, negative or
		// non-numeric values leave the Course default untouched.
		if (data != null && data.length() > 0) {
			course = new Course();
			birthType = JSONUitl.getString(data, "birthType");
			birthId = JSONUitl.getString(data, "birthId");
			commentBirthType = JSONUitl.getString(data, "commentBirthType");
			x = JSONUitl.getString(data, "x");
			String continueTime = JSONUitl.getString(data, "continueTime");
			if (continueTime != null) {
				if (continueTime.equals("false")) {
					course.setContinueTime(-1);
				} else
					try {
						Long rate = Long.valueOf(continueTime);
						if (rate > 0) {
							course.setContinueTime(1000 * rate);
							LogUtil.d("continueTime",
									course.getContinueTime() + "");
						}
					} catch (Exception e) {
					}
			}

			// If "course" is missing, the getters are handed null; getMap below turns a null
			// section into an empty map.
			JSONObject courseJson = JSONUitl.getJSONObject(data, "course");
			course.setId(JSONUitl.getString(courseJson, "id"));
			course.setTitle(JSONUitl.getString(courseJson, "title"));
			course.setLevel(JSONUitl.getString(courseJson, "level"));
			course.setLevelName(JSONUitl.getString(courseJson, "levelName"));
			course.setCoverBigUrl(JSONUitl
					.getString(courseJson, "coverBigUrl"));
			course.setCoverSmallUrl(JSONUitl.getString(courseJson,
					"coverSmallUrl"));
			course.setPlace(JSONUitl.getString(courseJson, "place"));
			course.setPlaceName(JSONUitl.getString(courseJson, "placeName"));
			course.setDuration(JSONUitl.getString(courseJson, "duration"));
			course.setToday(JSONUitl.getBoolean(courseJson, "isToday"));
			course.setStatus(JSONUitl.getString(courseJson, "status"));
			course.setReplayId(JSONUitl.getString(courseJson, "replayId"));
			course.setCoachDetail(new CoachDetail(JSONUitl.getJSONObject(
					courseJson, "coach")));
			course.setX(JSONUitl.getString(courseJson, "x"));
			course.setVersion(JSONUitl.getString(courseJson, "version"));
			JSONObject instruments = JSONUitl.getJSONObject(courseJson,
					"instruments");
			course.setInstruments(getMap(instruments));
			JSONObject goals = JSONUitl.getJSONObject(courseJson, "goals");
			course.setGoals(getMap(goals));
		}
	}

	/**
	 * 解析instrument和goal
	 * 
	 * @param data
	 * @return
	 */
	private Map<String, String> getMap(JSONObject data) {
		// Copies each key's string value. A null or empty object gives an empty map and never
		// null, so updateView can iterate both maps without checks.
		Map<String, String> map = new HashMap<String, String>();
		if (data != null && data.length() > 0) {
			@SuppressWarnings("unchecked")
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = JSONUitl.getString(data, key);
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * 刷新界面
	 */
	private void updateView() {
		// Clearing first keeps a second call from stacking duplicate instrument and goal icons.
		instrumentLayout.removeAllViews();
		if (course != null) {
			titleView.setText(course.getTitle());
			// NaduMap is looked up by the course level for both the level label and its icon.
			levelView.setText(Constants.NaduMap.get(course.getLevel())
					.getName());
			levelImageView.setImageResource(Constants.NaduMap.get(
					course.getLevel()).getResId());
			coachNameView.setText(course.getCoachDetail().getUserBrief()
					.getName());
			String coachAvatarurl = course.getCoachDetail().getUserBrief()
					.getAvatarUrl();
			// An empty or missing avatar URL falls back to the guest drawable instead of loading
			// from the photo domain.
			if (coachAvatarurl != null && !coachAvatarurl.isEmpty()) {
				ImageUitl.getImageLoader()
						.displayImage(
								Config.URL_DOMAIN_PHOTO + coachAvatarurl,
								coachImageView, ImageUitl.options);
			} else {
				coachImageView.setImageResource(R.drawable.guest);
			}
			durationView.setText(Config.parseDuration(course.getDuration()));
			Map<String, String> instruments = course.getInstruments();
			Map<String, String> goals = course.getGoals();
			// 解析instrument
			Iterator<String> keys = instruments.keySet().iterator();
			LocaltionData data;
			while (keys.hasNext()) {
				String key = keys.next();
				// Only keys known to KitMap get an icon; unknown instrument keys are skipped
				// silently.
				data = Constants.KitMap.get(key);
				if (data != null) {
					View view = getLayoutInflater().inflate(
							R.layout.instrument_item, null);
					ImageView image = (ImageView) view
							.findViewById(R.id.instrument_item_image);
					TextView text = (TextView) view
							.findViewById(R.id.instrument_item_text);
					image.setImageResource(data.getResId());
					text.setText(data.getName());
					instrumentLayout.addView(view);
				}

			}
			// 解析goal
			keys = goals.keySet().iterator();
			// The 1-pixel divider is added whenever both maps are non-empty, even if none of their
			// keys match an icon.
			if (instruments.size() > 0 && goals.size() > 0) {
				View split = new View(this);
				split.setBackgroundResource(R.color.white_30);
				instrumentLayout.addView(split);
				// After addView the params are the LinearLayout params that instrumentLayout
				// generated, which is why this cast is valid.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) split.getLayoutParams();
				params.width = 1;
				params.height = LinearLayout.LayoutParams.MATCH_PARENT;
				params.leftMargin = 15;
				params.rightMargin = 15;
				split.setLayoutParams(params);
			}
			while (keys.hasNext()) {
				String key = keys.next();
				data = Constants.GoalMap.get(key);
				if (data != null) {
					View view = getLayoutInflater().inflate(
							R.layout.instrument_item, null);
					ImageView image = (ImageView) view
							.findViewById(R.id.instrument_item_image);
					TextView text = (TextView) view
							.findViewById(R.id.instrument_item_text);
					image.setImageResource(data.getResId());
					text.setText(data.getName());
					instrumentLayout.addView(view);
				}

			}
			// 封面下载
			ImageUitl.mImageLoader
					.displayImage(Config.URL_DOMAIN_PHOTO + course.getCoverBigUrl(), coverView,ImageUitl.options);
			// The comment panel is cleared, bound to commentBirthType and this course, and then
			// loads its comments.
			mCommentView.reset();
			mCommentView.setBirth(commentBirthType, courseId);
			mCommentView.getComments();
			// 播放按钮
			final long rate = course.getContinueTime();
			if (rate > 0) {
				playButton.setImageResource(R.drawable.home_context_continue1);
				playButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// When lacksFinish reports false, playback goes from the local copy;
						// otherwise it streams.
						if (!dao.lacksFinish(courseId)) {
							// 播放SD卡
							playBySd("continue", rate, null);
							return;
						} else {
							if (NetworkUtil.isWiFiActive(CourseActivity.this)) {
								toPlay(courseId, "continue", rate, null,
										NO_SAVE);
								return;
							} else {
								// StaticData.isFirst gates a one-time mobile-data prompt.
								// Accepting sets it false and resets the count, so later plays
								// skip the dialog; the shown code never sets it back to true.
								if (StaticData.isFirst) {
									WifiDialog dialog = new WifiDialog(
											CourseActivity.this);
									dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
									dialog.setRegisterButton("停止播放");
									dialog.setLoginButton("继续播放");
									dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

										@Override
										public void onLogin() {
											StaticData.isFirst = false;
											StaticData.count = 0;
											StaticData.loadStart();
											toPlay(courseId, "continue", rate,
													null, NO_SAVE);
										}
									});
									dialog.show();
									return;

								}
								toPlay(courseId, "continue", rate, null,
										NO_SAVE);
								return;

							}
						}
					}
				});
				replayButton.setVisibility(View.VISIBLE);
				replayButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// PlayActivity reads its start position from course.getContinueTime(), not
						// from rate. Zeroing it here makes replay start from the beginning, and
						// clearing coursePlay forces a fresh play request.
						coursePlay = null;
						course.setContinueTime(0);
						if (!dao.lacksFinish(courseId)) {
							// 播放SD重播
							if (course.getReplayId() == null
									|| course.getReplayId().equals("")) {
								playBySd("start", rate, null);
								return;
							}
							playBySd("replay", rate, course.getReplayId());
							return;
						} else {
							if (NetworkUtil.isWiFiActive(CourseActivity.this)) {
								if (course.getReplayId() == null
										|| course.getReplayId().equals("")) {
									toPlay(courseId, "start", 0, null, NO_SAVE);
									return;
								}
								toPlay(courseId, "replay", 0,
										course.getReplayId(), NO_SAVE);
								return;
							} else {
								if (StaticData.isFirst) {
									// 弹出提示用户流量费用。
									WifiDialog dialog = new WifiDialog(
											CourseActivity.this);
									dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
									dialog.setRegisterButton("停止播放");
									dialog.setLoginButton("继续播放");
									dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

										@Override
										public void onLogin() {
											StaticData.isFirst = false;
											StaticData.count = 0;
											StaticData.loadStart();
											if (course.getReplayId() == null
													|| course.getReplayId()
															.equals("")) {
												toPlay(courseId, "start", 0,
														null, NO_SAVE);
												return;
											}
											toPlay(courseId, "replay", 0,
													course.getReplayId(),
													NO_SAVE);
											return;
										}
									});
									dialog.show();
									return;
								}
								if (course.getReplayId() == null
										|| course.getReplayId().equals("")) {
									toPlay(courseId, "start", 0, null, NO_SAVE);
									return;
								}
								toPlay(courseId, "replay", 0,
										course.getReplayId(), NO_SAVE);
								return;
							}
						}
					}
				});
				return;
			}
			// 播放数据
			replayButton.setVisibility(View.GONE);
			playButton.setImageResource(R.drawable.home_context_play1);
			playButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					coursePlay = null;
					course.setContinueTime(0);
					if (!dao.lacksFinish(courseId)) {
						if (course.getReplayId() == null
								|| course.getReplayId().equals("")) {
							playBySd("start", rate, null);
							return;
						}
						playBySd("replay", rate, course.getReplayId());
						return;
					} else {
						if (NetworkUtil.isWiFiActive(CourseActivity.this)) {
							if (course.getReplayId() == null
									|| course.getReplayId().equals("")) {
								// Plain streaming start passes -1 as rate, while replay passes 0;
								// the local path passes the captured rate.
								toPlay(courseId, "start", -1, null, NO_SAVE);
								return;
							}
							toPlay(courseId, "replay", 0,
									course.getReplayId(), NO_SAVE);
							return;

						} else {
							if (StaticData.isFirst) {
								// 弹出提示用户流量费用。
								WifiDialog dialog = new WifiDialog(
										CourseActivity.this);
								dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
								dialog.setRegisterButton("停止播放");
								dialog.setLoginButton("继续播放");
								dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

									@Override
									public void onLogin() {
										StaticData.isFirst = false;
										StaticData.count = 0;
										StaticData.loadStart();
										if (course.getReplayId() == null
												|| course.getReplayId()
														.equals("")) {
											toPlay(courseId, "start", -1, null,
													NO_SAVE);
											return;
										}
										toPlay(courseId, "replay", 0,
												course.getReplayId(),
												NO_SAVE);
										return;
									}
								});
								dialog.show();
								return;
							}
							if (course.getReplayId() == null
									|| course.getReplayId().equals("")) {
								toPlay(courseId, "start", -1, null, NO_SAVE);
								return;
							}
							toPlay(courseId, "replay", 0,
									course.getReplayId(), NO_SAVE);
							return;
						}
					}
				}
			});
		}
	}

	/**
	 * Local playback is used only if the version on the last download record equals the course's
	 * current version. If it does, the copy runs in DownloadTask behind the decoding dialog. If
	 * not, the local file and all three dao record sets are removed and the user is offered
	 * streaming.
	 */
	public void playBySd(final String type, long rate, final String rePlayId) {
		String version = "";
		List<DownloadInfo> infos = dao.getInfos(courseId);
		for (DownloadInfo info : infos) {
			version = info.getVersion();
		}
		if (version.equals(course.getVersion())) {
			mBufferDialog.setTitle("解码中,请稍候... ");
			mBufferDialog.show1();
			DownloadTask downloadTask = new DownloadTask();
			// AsyncTask parameters are Strings, so rate travels as text and is parsed back in
			// onPostExecute.
			downloadTask.execute(type, rate + "", rePlayId);
		} else {
			File file2 = new File(SD_PATH + courseId + "_1.mp4");
			if (file2.exists()) {
				file2.delete();
			}

			dao.delete(courseId);
			dao.deleteId(courseId);
			dao.deleteIds(courseId);
			WifiDialog dialog = new WifiDialog(CourseActivity.this);
			dialog.setMsgView("您所下载的视频已过期，是否在线播放！");
			dialog.setRegisterButton("停止播放");
			dialog.setLoginButton("继续播放");
			dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

				@Override
				public void onLogin() {
					// In the expired-copy fallback, only a replay keeps its replay id; start and
					// continue stream without one.
					if (type.equals("replay")) {
						toPlay(courseId, type, rate, rePlayId, NO_SAVE);
						return;
					}
					toPlay(courseId, type, rate, null, NO_SAVE);
					return;
				}
			});
			dialog.show();
			return;
		}

	}

	/**
	 * Copies the downloaded course file to the shared fit.mp4 off the UI thread. onPostExecute
	 * then plays it, or shows a message if the file is missing or the copy failed.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set in doInBackground and read in onPostExecute. AsyncTask runs these one after the
		 * other, so the values are in place when used.
		 */
		String type;
		String rate;
		String rePlayId;

		public DownloadTask() {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			type = params[0];
			rate = params[1];
			rePlayId = params[2];
			// Reads the course's finished download, named <courseId>_1.mp4. A non-null return is
			// the user message for the failure, and null means success.
			File file1 = new File(SD_PATH + courseId + "_1.mp4");
			File file2 = new File(SD_PATH + "fit.mp4");
			try {

				if (!file1.exists()) {
					return "文件已被删除";
				} else {
					// fit.mp4 is one file shared by every course, so it is copied again for each
					// play.
					file2.createNewFile();

					FileUtils.copyFile(file1, file2);
				}
			} catch (Exception e) {
				// A failed copy removes the partial fit.mp4, so no half-written file is left for
				// PlayActivity.
				file2.delete();
				return "视频加载失败";
			}

			return null;
		}

		@Override
		protected void onPostExecute(String infos) {
			if (infos != null) {
				mBufferDialog.dismiss();
				ToastUtil.showMessage(CourseActivity.this, infos);
				return;
			}
			if (type.equals("replay")) {
				// IS_SAVE makes toPlay start PlayActivity on fit.mp4 directly instead of fetching
				// playlists.
				toPlay(courseId, type, Integer.parseInt(rate), rePlayId, IS_SAVE);
				return;
			}
			toPlay(courseId, type, Integer.parseInt(rate), null, IS_SAVE);
			return;

		}

	}

	/**
	 * 台区分享
	 */
	@SuppressLint("HandlerLeak")
	private void share(String playId) {
		// No play id means nothing to share, so no request is sent.
		if (playId == null || playId.isEmpty()) {
			return;
		}
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ResponseManager responseManager;
				String response;
				JSONObject data;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
					response = msg.getData().getString("response");
					responseManager = new ResponseManager(response);
					try {
						if (responseManager.handleCmd(CourseActivity.this)) {
							return;
						}
						if (responseManager.getCode() == 0) {
							data = responseManager.getDate();
							// The dialog is shown only for a non-empty payload while the activity
							// is resumed. The reply arrives asynchronously and may come after the
							// user has left.
							if (data.length() > 0 && isOnResume) {
								ShareData shareData = new ShareData(data);
								ShareDialog dialog = new ShareDialog(
										CourseActivity.this, shareData, "");
								dialog.show();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(CourseActivity.this,
								e);
						return;
					}
					break;
				}
			}
		};
		RequestManager requestManager = new RequestManager(mHandler);
		requestManager.courseShare(playId);
	}
	

	// 开始播放数据
	@SuppressLint("HandlerLeak")
	private void toPlay(final String courseId, final String type,
			final long rate, final String replayId, final String isDownLoad) {
		LogUtil.d("issave", isDownLoad);
		// If any profile prompt flag is set, the target dialog shows first and the flags are
		// cleared right away. Confirming re-enters toPlay with the same arguments, and that second
		// pass goes past this check because the flags are now false.
		if (Config.promptWeight || Config.promptGender || Config.promptYear) {
			// 显示目标框
			TargetDialog dialog = new TargetDialog(CourseActivity.this,
					birthId, Config.promptGender, Config.promptYear,
					Config.promptWeight);
			dialog.setListener(new TargetDialog.onSureListener() {

				@Override
				public void onSure() {
					toPlay(courseId, type, rate, replayId, isDownLoad);
				}
			});
			dialog.show();
			Config.promptYear = false;
			Config.promptGender = false;
			Config.promptWeight = false;
			return;
		}
		// Without cached play info, a course-play request is sent and its handler continues the
		// flow. With cached info, the earlier heightUrl and lowUrl are reused.
		if (coursePlay == null) {
			Handler playHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAY:
						// A reply that lands after the user has left is dropped.
						if (isFinishing()) {
							return;
						}
						Bundle data = msg.getData();
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						mBufferDialog.setTitle("正在加载数据");
						try {
							responseManager.handleCmd(CourseActivity.this);
						} catch (ActivityNotFoundException e) {
							ExceptionHandler
									.handleException(CourseActivity.this, e);
						}
						if (responseManager.getCode() == 0) {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							// The raw reply is parsed again with Gson to read data.videoUrlList,
							// from which the high and low stream URLs are taken.
							JsonObject o = (JsonObject) parser.parse(response);
							JsonObject object = o.getAsJsonObject("data")
									.getAsJsonObject("videoUrlList");
							videoUrlList = gson.fromJson(object,
									VideoUrlList.class);
							heightUrl = videoUrlList.getQiniu().getHigh().getUrl();
							lowUrl = videoUrlList.getQiniu().getLow().getUrl();
							coursePlay = new CoursePlay(
									responseManager.getDate());
							// Reference comparison: only the IS_SAVE field selects the local
							// fit.mp4 path, and NO_SAVE goes through the two-step playlist fetch.
							if (isDownLoad == IS_SAVE) {
								Intent intent = new Intent(CourseActivity.this,
										PlayActivity.class);
								intent.putExtra("courseId", courseId);
								intent.putExtra("rate", course.getContinueTime());
								intent.putExtra("duration",
										course.getDuration());
								intent.putExtra("type", type);
								intent.putExtra("replayId", replayId);
								intent.putExtra("coursePlay", coursePlay);
								intent.putExtra("height", SD_PATH + "fit.mp4");
								intent.putExtra("low", SD_PATH + "fit.mp4");
								// Both quality extras point to the same local fit.mp4. Request
								// code 2 is what onActivityResult handles.
								startActivityForResult(intent, 2);
								return;
							} else {
								getM3u8(heightUrl,rate,replayId,type);
							}

						} else {
							Toast.makeText(CourseActivity.this, "打开视频失败",
									Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			};

			playManager = new RequestManager(playHandler);
			mBufferDialog.setTitle("正在打开视频");
			mBufferDialog.show();
			playManager.coursePlay(courseId, birthType, birthId, x, type,
					replayId);

		} else {
			// 播放缓存数据
			mBufferDialog.setTitle("正在打开视频");
			// The buffer dialog shown before PlayActivity starts is dismissed by onResume when the
			// user comes back.
			mBufferDialog.show();
			if (isDownLoad == IS_SAVE) {
				Intent intent = new Intent(CourseActivity.this,
						PlayActivity.class);
				intent.putExtra("courseId", courseId);
				intent.putExtra("rate", course.getContinueTime());
				intent.putExtra("duration", course.getDuration());
				intent.putExtra("type", type);
				intent.putExtra("replayId", replayId);
				intent.putExtra("coursePlay", coursePlay);
				intent.putExtra("height", SD_PATH + "fit.mp4");
				intent.putExtra("low", SD_PATH + "fit.mp4");
				startActivityForResult(intent, 2);
			}else {
				getM3u8(heightUrl,rate,replayId,type);
			}

		}
	}

	/**
	 * Runs as a two-step chain that each call re-arms by replacing mHandler and mRequestManager.
	 * The first call uses heightUrl and saves the decrypted playlist as fit_height.m3u8 in the
	 * cache directory, then calls itself with lowUrl. The second saves fit_low.m3u8 and starts
	 * PlayActivity with both cache paths. A reply with request -1 is ignored.
	 */
	public void getM3u8(final String path, final long rate,final String replayId,
			 final String type) {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_M3U8:
					Bundle data = msg.getData();
					int requet = data.getInt("request", 0);
					if (requet != -1) {
						String response = data.getString("response");
						// The step is chosen by comparing path with heightUrl; any other path is
						// handled as the low-quality step.
						if (path.equals(heightUrl)) {
							if (response != null && !response.equals("")) {
								// The playlist arrives AES-encrypted and is decrypted before being
								// written to the cache.
								String m3u8 = Aes.decrypt(response.trim());
								boolean isTure = Util.saveM3U8(m3u8,
										"/fit_height.m3u8", CourseActivity.this);
								if (!isTure) {
									mBufferDialog.dismiss();
									ToastUtil.showMessage(CourseActivity.this,
											"视频加载失败");
									return;
								}
								File file = CourseActivity.this.getCacheDir();
								height = file.getPath() + "/fit_height.m3u8";
								getM3u8(lowUrl,rate,replayId,type);
								return ;
							} else {
								mBufferDialog.dismiss();
								ToastUtil.showMessage(CourseActivity.this,
										"视频加载失败");
								return ;
							}
						} else {
							if (response != null && !response.equals("")) {
								String m3u8 = Aes.decrypt(response.trim());
								boolean isTure = Util.saveM3U8(m3u8,
										"/fit_low.m3u8", CourseActivity.this);
								if (!isTure) {
									mBufferDialog.dismiss();
									ToastUtil.showMessage(CourseActivity.this,
											"视频加载失败");
									return ;
								}
								mBufferDialog.dismiss();
								File file = CourseActivity.this.getCacheDir();
								low = file.getPath() + "/fit_low.m3u8";
								Intent intent = new Intent(CourseActivity.this,
										PlayActivity.class);
								intent.putExtra("courseId", courseId);
								intent.putExtra("rate", course.getContinueTime());
								intent.putExtra("duration",
										course.getDuration());
								intent.putExtra("type", type);
								intent.putExtra("replayId", replayId);
								intent.putExtra("coursePlay", coursePlay);
								intent.putExtra("height", height);
								intent.putExtra("low", low);
								startActivityForResult(intent, 2);
								Config.addActivity(CourseActivity.this);
								return ;
							} else {
								mBufferDialog.dismiss();
								ToastUtil.showMessage(CourseActivity.this,
										"视频加载失败");
								return ;
							}
						}

					} else {
						return;
					}

				}

			}

		};

		mRequestManager = new RequestManager(mHandler);
		mRequestManager.getM3u8(path);

	}

	private void go() {
		// Sends the intent's course id, birth type and stage id. The dialog stays up until the
		// course-view handler dismisses it.
		mRequestManager.courseView(courseId, birthtype, stageId);
		mBufferDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 课程播放结束
		if (requestCode == 2) {
			// 分享
			if (resultCode == 1122) {
				if (data != null) {
					share(data.getStringExtra("playId"));
					course.setReplayId(coursePlay.getPlayId());
					// 续播课置空
					course.setContinueTime(-1);
					updateView();
					// 更新时间轴
					Intent intent = new Intent("com.velrilia.update_timeline");
					sendBroadcast(intent);
					mBufferDialog.dismiss();
					initData();
				}
			} else {
				// Any other result restores a positive continue position and its CoursePlay, so
				// the next continue reuses them without a new play request. When no data is
				// returned, the resulting exception is caught and nothing changes.
				try {
					Long rate = data.getLongExtra("rate", 0);
					if (rate > 0) {
						course.setContinueTime(rate);
						coursePlay = (CoursePlay) data
								.getSerializableExtra("coursePlay");
						updateView();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also closes a buffer dialog left open when PlayActivity was launched.
		isOnResume = true;
		MobclickAgent.onResume(this);
		mBufferDialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		isOnResume = false;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the one-second ticks so they stop reading dao and updating this screen's buttons
		// once it is destroyed.
		closeTimer();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same cleanup as the back button and returns true, so the default
		// back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				Util.deletFile(this);
				closeTimer();
				File fitmp4 = new File(SD_PATH + "fit.mp4");
				if (fitmp4.exists())
					fitmp4.delete();
				finish();
				return true;
	}
		return super.onKeyDown(keyCode, event);
	}
}
