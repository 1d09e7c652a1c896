/*
 * Runs a course screen that plays a recorded video in videoPlayer alongside a live stream in
 * mVideoView, shows chat-room messages as four scrolling danmu lanes, and reports playback
 * progress to the server; lifecycle work happens only when the screen is landscape. onCreate binds
 * views, obtains or reuses a chat token, reads launch data from the intent or from the static
 * mBundle saved by an earlier stop, and go() then starts the live stream, shows the countdown when
 * rate is not positive, and prepares the recorded video. Received chat messages pass through
 * handler into list, which a 100 ms timer drains through the showDanMu chain using the shared
 * index. While playing, openTimer feeds the timeline every 300 ms and sends a progress report
 * every 10 s, whose reply refreshes calories and the audience grid. Leaving by back or the close
 * buttons puts the position into the result intent, and finish leaves the chat room and stops the
 * timers.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.conctoller.Play_NoticAsyncTask;
import com.velrilia.activity.conctoller.Play_Timeline;
import com.velrilia.adapter.UserAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoursePlay;
import com.velrilia.entity.LiveTokenEntity;
import com.velrilia.entity.LiveUserEntity;
import com.velrilia.entity.UserStatusBriefEntity;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.NetworkUtil;
import com.velrilia.util.SlipButton;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.LiveDialog;
import com.velrilia.view.MediaController;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pili.pldroid.player.widget.VideoView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.afinal.simplecache.ACache;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放
 */
public class LivePlayActivity extends Activity implements View.OnClickListener {
	private static final int REQ_DELAY_MILLS = 500;
	// 定义静音模式常量
	public static final int RINGER_MODE_SILENT = 0;
	// 定义振动模式常量
	public static final int RINGER_MODE_VIBRATE = 1;
	// 定义普通模式常量
	public static final int RINGER_MODE_NORMAL = 2;
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.live_head)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.live_head).build(); // 构建完成

	private int mReqDelayMills = 500;
	// 屏幕横屏还是竖屏
	private static int orientation = -1;
	/**
	 * True when audios is not a local file; onResume then skips its seek-and-start of the live
	 * player.
	 */
	private boolean mIsLiveStream = false;
	boolean useFastForward = true;
	boolean disableProgressBar = false;
	private long mLastPosition = 0;
	/**
	 * Static, so it outlives this instance: saveState fills it when the activity stops without
	 * finishing, onCreate restores from it, and a stop during finishing sets it back to null.
	 */
	private static Bundle mBundle;
	// 点播播放器
	private VideoView videoPlayer;
	// 直播播放器
	private VideoView mVideoView;
	// 是否生命周期调用过create方法
	private boolean isViewCreated = false;
	/**
	 * False while the countdown runs; it gates play() in onPrepared, the buffering timers, and the
	 * whole of onBackPressed.
	 */
	private boolean canPlay = true;
	// 是否准备完毕
	private boolean isPrepared = false;
	// 是否停止
	private boolean isStoped = false;
	/**
	 * Playback position in milliseconds used as the seek target for the recorded video; -1 means
	 * none, and go() shows the countdown whenever it is zero or below.
	 */
	private long rate = -1;
	private MediaController mController1;
	private MediaController mController;
	// 返回键
	private Button backButton;
	// 声音键
	private Button playButton;
	// 卡路里值
	private TextView energyTextView;
	// 卡路里布局
	private RelativeLayout energyLayout;
	// 定时器
	Timer mTimer;
	/**
	 * Fires the 10 s progress report scheduled in openTimer.
	 */
	Timer playingTimer;
	/**
	 * Passed to the timeline and every progress report; showNotic skips the countdown when
	 * "continue" ends with it.
	 */
	private String type = "start";
	// 课程播放对象
	private CoursePlay mCoursePlay = new CoursePlay(null);
	// 时间轴
	private Play_Timeline timeline;
	// 课程id
	private String courseId;
	// 取消按钮
	private Button noticeButton;
	// 预约播放布局
	private RelativeLayout noticeLayout;
	// 预约进度条
	private ProgressBar noticeProgressBar;
	// 准备进度条
	private ProgressBar prepareBar;
	// 预约倒计时任务
	Play_NoticAsyncTask noticAsyncTask;
	// 加载对话框
	private BufferDialog mBufferDialog;
	/**
	 * Path of the live stream; the literal text "null" means no live stream and go() skips
	 * startRtmp.
	 */
	private String audios;
	private String title;
	private String roomId;
	/**
	 * height and low hold the high and low quality paths of the recorded video, chosen in prepare
	 * and in the quality buttons.
	 */
	private String height = "";
	private String low = "";
	// 弹幕发送按钮
	private Button btnSend;
	/**
	 * Grows by 0.4 on each 400 ms tick of loadTimer while buffering; loadStart acts once it
	 * reaches 4.
	 */
	float loadCount;
	// 加载计时器
	Timer loadTimer;
	/**
	 * timer and task drive the 100 ms danmu tick created in startDanmuTimer; closeTimer cancels
	 * them.
	 */
	Timer timer;
	TimerTask task;
	// 标题栏的animation
	protected TranslateAnimation animation;
	protected TranslateAnimation animation2;
	private RelativeLayout rlTop;
	private RelativeLayout rlBot;
	private RelativeLayout rlEdit;
	private Button btnMember;
	// 是否显示编辑框
	private boolean isEditShow;
	// 头部
	private ImageButton ibBack;
	// 缓存
	private ACache mCache;
	LinearLayout llDanmu1;
	LinearLayout llDanmu2;
	LinearLayout llDanmu3;
	LinearLayout llDanmu4;
	private ImageView ivDanmu1;
	private ImageView ivDanmu2;
	private ImageView ivDanmu3;
	private ImageView ivDanmu4;
	private TextView tvDanmu1;
	private TextView tvDanmu2;
	private TextView tvDanmu3;
	private TextView tvDanmu4;
	/**
	 * showTimer and showTask hide the title bars 6 s after showBars shows them.
	 */
	Timer showTimer;
	TimerTask showTask;
	int showTime;
	private TranslateAnimation danmuAnim;
	/**
	 * Default avatar drawn in a lane when an entry has no avatar URL.
	 */
	private Bitmap bmps;
	private MyPreference pref;
	private Resources res;
	private GridView gvMember;
	/**
	 * Audience list from the last progress reply plus one extra item at the end whose name holds
	 * the audience count.
	 */
	private ArrayList<UserTinyEntity> tinys;
	private UserAdapter adapter;
	private TextView tvTitle;
	// 底部滑出view
	private LinearLayout llMember;
	private EditText edSend;
	private Button btnDoSend;
	private ImageButton ibMemberBack;
	private TranslateAnimation showMemberanim;
	private TranslateAnimation backMemberAnmi;
	/**
	 * True while the member panel is open; showBars does not toggle the title bars then.
	 */
	private boolean isMember;
	private SlipButton slipBtn;
	private View view;
	private LinearLayout llSelect;
	private LinearLayout llToast;
	private Button btnSelect;
	private Button btnLow;
	private Button btnHeight;
	LiveDialog dialog;
	private boolean isTitleBarShow;
	private boolean isVoice = true;
	private Handler mHandler;
	private RequestManager cRequestManager;
	/**
	 * Every received and sent chat message in the order it was added; it is never trimmed, and
	 * index marks the next entry to show.
	 */
	private ArrayList<LiveUserEntity> list = new ArrayList<LiveUserEntity>();

	// 处理收到的聊天室消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the chat message posted by the receive listener registered in
			// loadListener.
			io.rong.imlib.model.Message message = (io.rong.imlib.model.Message) msg.obj;
			String uid;
			String recString;
			try {
				uid = message.getSenderUserId();
				// The message content is encoded and read back as UTF-8 text; any failure drops
				// the message.
				recString = new String(message.getContent().encode(), "UTF-8");
			} catch (Exception e) {
				return;
			}
			try {
				// A sender already in the cache (put there by getUserInfo) is reused at once; the
				// shown text is the part from character 12 up to just before the last double
				// quote, so for a 20-character string whose last quote sits at index 18,
				// characters 12 to 17 are kept.
				if (mCache.getAsObject(uid) != null) {
					LiveUserEntity entity = (LiveUserEntity) mCache.getAsObject(uid);
					entity.setContent(recString.substring(12, recString.lastIndexOf("\"")));
					entity.setIsMe("false");
					list.add(entity);
					LogUtil.d("listsize", list.size() + "");
				} else {
					// Unknown senders are fetched first and only appended when the reply arrives,
					// so such a message can land in list after later ones from cached senders; a
					// text with no double quote or shorter than 12 characters throws and is
					// dropped by the empty catch.
					getUserInfo(uid, recString.substring(12, recString.lastIndexOf("\"")));
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * In portrait only the layout is set and every later lifecycle method does nothing, because
	 * the orientation stored here is checked by onStart, onStop and onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
		orientation = getResources().getConfiguration().orientation;
		Log.i("message", "oncreate=" + orientation);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//设置不会进入休屏和息屏状态
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			videoPlayer = (VideoView) findViewById(R.id.video_view1);
			createHandler();

			// loadView has to run before the token check because it assigns pref.
			loadView();
			// 连接rong
			if (pref.getRoomToken() == null || pref.getRoomToken().equals("")) {
				getToken();
			} else {
				connectRong();
			}
			Log.i("test", savedInstanceState == null ? "null" : "yes");
			// mBundle is non-null only when an earlier instance stopped without finishing; the
			// restored timeline is pointed back at this instance before go() uses it.
			if (mBundle != null) {
				courseId = mBundle.getString("courseId");
				type = mBundle.getString("type");
				timeline = (Play_Timeline) mBundle.getSerializable("timeline");
				mCoursePlay = (CoursePlay) mBundle.getSerializable("coursePlay");
				timeline.setmActivity(this);
				go();
			} else {
				// 初始化数据
				initData();
				go();

			}

			// 按键按钮点击监听
			loadListener();
			// Lets onStop save or clear state only once setup has completed.
			isViewCreated = true;
		}
	}

	/**
	 * Binds every view, builds the slide animations from the screen size and starts the danmu
	 * tick; pref and mCache are created here, so nothing that reads them may run before this
	 * method.
	 */
	private void loadView() {
		view = findViewById(R.id.view_float);
		llSelect = (LinearLayout) findViewById(R.id.ll_select);
		llToast = (LinearLayout) findViewById(R.id.ll_toast);
		res = this.getResources();
		btnSelect = (Button) findViewById(R.id.play_select);
		btnLow = (Button) findViewById(R.id.btn_liuchang);
		btnHeight = (Button) findViewById(R.id.btn_gaoqing);
		bmps = BitmapFactory.decodeResource(res, R.drawable.live_head);
		// The first danmu tick comes 100 ms later on the main thread, after onCreate returns, and
		// showDanMu returns at once while list is empty.
		startDanmuTimer();
		slipBtn = (SlipButton) findViewById(R.id.slipButton);
		slipBtn.setCheck(true);
		mCache = ACache.get(this);
		pref = MyPreference.getInstance(this);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		llDanmu1 = (LinearLayout) findViewById(R.id.ll_danmu_1);
		llDanmu2 = (LinearLayout) findViewById(R.id.ll_danmu_2);
		llDanmu3 = (LinearLayout) findViewById(R.id.ll_danmu_3);
		llDanmu4 = (LinearLayout) findViewById(R.id.ll_danmu_4);
		ivDanmu1 = (ImageView) findViewById(R.id.iv_danmu1);
		ivDanmu2 = (ImageView) findViewById(R.id.iv_danmu2);
		ivDanmu3 = (ImageView) findViewById(R.id.iv_danmu3);
		ivDanmu4 = (ImageView) findViewById(R.id.iv_danmu4);
		tvDanmu1 = (TextView) findViewById(R.id.tv_danmu1);
		tvDanmu2 = (TextView) findViewById(R.id.tv_danmu2);
		tvDanmu3 = (TextView) findViewById(R.id.tv_danmu3);
		tvDanmu4 = (TextView) findViewById(R.id.tv_danmu4);
		gvMember = (GridView) findViewById(R.id.gv_member);
		adapter = new UserAdapter(this, null);
		gvMember.setAdapter(adapter);
		edSend = (EditText) findViewById(R.id.ed_send);
		btnDoSend = (Button) findViewById(R.id.btn_send);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibMemberBack = (ImageButton) findViewById(R.id.ib_member_back);
		llMember = (LinearLayout) findViewById(R.id.ll_member);

		btnMember = (Button) findViewById(R.id.btn_live_menmber);
		btnSend = (Button) findViewById(R.id.btn_live_send);
		rlTop = (RelativeLayout) findViewById(R.id.rl_top);
		rlBot = (RelativeLayout) findViewById(R.id.rl_bot);
		rlEdit = (RelativeLayout) findViewById(R.id.rl_edit);
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		int screenWid = this.getWindowManager().getDefaultDisplay().getWidth();
		// Slides from the right screen edge to its own place over 5 s.
		danmuAnim = new TranslateAnimation(screenWid, 0, 0, 0);
		danmuAnim.setDuration(5000);
		// The member panel slides up from a full screen height below and back down, each in 500
		// ms; the title bars enter from 30 px above and below.
		showMemberanim = new TranslateAnimation(0, 0, screenHeight, 0);
		showMemberanim.setDuration(500);
		backMemberAnmi = new TranslateAnimation(0, 0, 0, screenHeight);
		backMemberAnmi.setDuration(500);
		animation = new TranslateAnimation(0, 0, -30, 0);
		animation.setDuration(500);
		animation2 = new TranslateAnimation(0, 0, 30, 0);
		animation2.setDuration(500);
		playButton = (Button) findViewById(R.id.play_button_play);
		backButton = (Button) findViewById(R.id.play_button_back);
		energyTextView = (TextView) findViewById(R.id.play_text_energy_value);
		energyLayout = (RelativeLayout) findViewById(R.id.play_layout_energy);
		noticeButton = (Button) findViewById(R.id.play_button_notice_cancel);
		noticeLayout = (RelativeLayout) findViewById(R.id.play_layout_notice);
		noticeProgressBar = (ProgressBar) findViewById(R.id.play_progress_notice_time);
		prepareBar = (ProgressBar) findViewById(R.id.play_progress_prepare);
		mBufferDialog = new BufferDialog(this, "正在获取课程信息");
		// The countdown bar starts empty with a maximum of zero.
		noticeProgressBar.setMax(0);
		noticeProgressBar.setProgress(0);
	}

	/**
	 * Example: a fresh launch whose intent carries no rate gets -1 from initData, so the countdown
	 * is shown before prepare() runs.
	 */
	private void go() {
		if (!audios.equals("null")) {
			startRtmp();
		}
		if (rate <= 0) {
			showNotic();
		}
		prepare();
	}

	/**
	 * Every value comes from the launch intent; a missing rate becomes -1 and a missing coursePlay
	 * becomes an empty CoursePlay, so the timeline always gets data.
	 */
	private void initData() {
		// 视频地址和时间轴地址
		Intent intent = getIntent();
		if (intent != null) {
			audios = intent.getStringExtra("audio");
			roomId = intent.getStringExtra("roomId");
			rate = intent.getIntExtra("rate", -1);
			type = intent.getStringExtra("type");
			courseId = intent.getStringExtra("courseId");
			title = intent.getStringExtra("title");
			height = intent.getStringExtra("height");
			low = intent.getStringExtra("low");
			tvTitle.setText(title);
			mCoursePlay = (CoursePlay) intent.getSerializableExtra("coursePlay");
			if (mCoursePlay == null) {
				mCoursePlay = new CoursePlay(null);
			}
		}
		timeline = new Play_Timeline(this, false, type, "live");
		timeline.setData(mCoursePlay);
	}

	/**
	 * 准备
	 */
	private void prepare() {
		// Nothing happens once finishing or when the course has no video URL, although the path
		// played comes from height or low rather than from that URL.
		if (!isFinishing() && mCoursePlay.getVideoUrl() != null && !mCoursePlay.getVideoUrl().isEmpty()) {
			try {
				isPrepared = false;
				mController1 = new MediaController(this);
				mController1.setMediaPlayer(videoPlayer);
				videoPlayer.setMediaController(mController1);
				// On Wi-Fi the stored quality preference decides; off Wi-Fi the low path is always
				// used and the preference is overwritten with low, so the next Wi-Fi session also
				// starts in low quality.
				if (NetworkUtil.isWiFiActive(this)) {
					if (pref.getSelect().equals("com.velrilia.play.height")) {
						videoPlayer.setVideoPath(height);
						btnSelect.setText("高清");
					} else {
						videoPlayer.setVideoPath(low);
						btnSelect.setText("流畅");
					}
				} else {
					videoPlayer.setVideoPath(low);
					btnSelect.setText("流畅");
					pref.setSelect("com.velrilia.play.low");
				}
				// Resumes at rate, the position captured by a quality switch or a stop; on a fresh
				// launch rate is -1.
				videoPlayer.seekTo(rate);
				// The spinner stays up until onPrepared, or a player error, hides it; exceptions
				// in this block are swallowed.
				if (prepareBar.getVisibility() != View.VISIBLE) {
					prepareBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The live stream starts at once and does not wait for the countdown; a non-local path clears
	 * the fast-forward and progress bar flags.
	 */
	public void startRtmp() {
		mIsLiveStream = !Util.isUrlLocalFile(audios);

		if (mIsLiveStream) {
			disableProgressBar = true;
			useFastForward = false;
		}
		

		mController = new MediaController(this);

		mController.setMediaPlayer(mVideoView);
		mVideoView.setMediaController(mController);

		mVideoView.setVideoPath(audios);
		mVideoView.requestFocus();
		mVideoView.start();
	}

	/**
	 * 获取聊天室token
	 */
	public void getToken() {
		// The reply is used only when handleCmd returns false and the code is 0: the token and
		// user id under data.tokenData are stored in preferences and connectRong follows; any
		// other reply leaves the room unconnected.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case RequestManager.MSG_WHAT_USER_LIVE_TOKEN: {
					Bundle bundle = msg.getData();
					String response = bundle.getString("response");
					ResponseManager responseManager = new ResponseManager(response);
					try {
						if (!responseManager.handleCmd(LivePlayActivity.this)) {
							if (responseManager.getCode() == 0) {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject object = (JsonObject) parser.parse(response);
								JsonObject objToken = object.getAsJsonObject("data").getAsJsonObject("tokenData");
								LiveTokenEntity entity = gson.fromJson(objToken, LiveTokenEntity.class);
								pref.setRoomToken(entity.getToken());
								pref.setRoomId(entity.getUserId());
								connectRong();
							}

						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(LivePlayActivity.this, e);
					}
				}
				}
			}
		};
		// The reply comes back to the handler above, created on the calling thread.
		RequestManager requestManager = new RequestManager(handler);
		requestManager.getToken();
	}

	/**
	 * 获取聊天室用户信息
	 */
	public void getUserInfo(final String userId,final String content) {
		// On success the sender's name and avatar are cached under the user id for 172800 s (two
		// days) and the message is appended to list, so later messages from that sender take the
		// cached path in handler.
		Handler handler = new Handler() {

			@Override

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_LIVE_USER_INFO: {
					Bundle bundle = msg.getData();
					String response = bundle.getString("response");
					ResponseManager responseManager = new ResponseManager(response);
					try {
						if (!responseManager.handleCmd(LivePlayActivity.this)) {
							if (responseManager.getCode() == 0) {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject object = (JsonObject) parser.parse(response);
								JsonObject objTiny = object.getAsJsonObject("data").getAsJsonObject("userTiny");
								UserTinyEntity tiny = gson.fromJson(objTiny, UserTinyEntity.class);
								LiveUserEntity entity=new LiveUserEntity();
								entity.setContent(content);
								entity.setId(userId);
								entity.setName(tiny.getName());
								entity.setUrl(tiny.getAvatarUrl());
								entity.setIsMe("false");
								mCache.put(entity.getId(),entity,172800);
								list.add(entity);
							}

						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(LivePlayActivity.this, e);
					}
				}
				}
			}
		};
		RequestManager requestManager = new RequestManager(handler);
		requestManager.getRoomUserInfo(userId);
	}

	/**
	 * A connect error calls getToken, whose success calls back here, so each failure fetches a
	 * fresh token and tries again; a successful connect joins the chat room roomId, and join
	 * results are ignored.
	 */
	public void connectRong() {
		RongIMClient.connect(pref.getRoomToken(), new RongIMClient.ConnectCallback() {

			@Override
			public void onTokenIncorrect() {

			}

			@Override
			public void onSuccess(String arg0) {
				LogUtil.d("connect", "ok");

				RongIMClient.getInstance().joinChatRoom(roomId, 1, new RongIMClient.OperationCallback() {

					@Override
					public void onSuccess() {

					}

					@Override
					public void onError(RongIMClient.ErrorCode arg0) {

					}
				});
			}

			@Override
			public void onError(RongIMClient.ErrorCode arg0) {
				getToken();
				LogUtil.d("connect", "error");
			}
		});
	}

	/**
	 * On first launch prepare has already run inside go(), so this sets the source again; after a
	 * stop it reloads the video and seeks to rate.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("message", "oncreate=" + orientation);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			prepare();
		}
	}

	/**
	 * rate only moves forward: with rate 30000 and a current position of 0 after a reload, 30000
	 * is kept.
	 */
	private void saveState() {
		mBundle = new Bundle();
		// 记录位置信息
		long cp = videoPlayer.getCurrentPosition();
		if (cp > rate) {
			rate = cp;
		}
		mBundle.putLong("rate", rate);
		mBundle.putString("courseId", courseId);
		mBundle.putString("type", type);
		mBundle.putSerializable("timeline", timeline);
		mBundle.putSerializable("coursePlay", mCoursePlay);
	}

	/** 停止时关闭定时器并保存状态 */
	@Override
	protected void onStop() {
		super.onStop();
		// When finishing, rate becomes -1 and mBundle is cleared so the next launch starts fresh;
		// otherwise the current position is stored and saveState keeps it for the next instance.
		// Timers close and the timeline stops in both cases.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i("message", "onstop");
			closeTimer();
			if (isViewCreated) {
				if (isFinish) {
					rate = -1;
					mBundle = null;
				} else {
					rate = videoPlayer.getCurrentPosition();
					saveState();
				}
				Log.i("message", "rate=" + rate);
				if (timeline != null) {
					timeline.stop();
				}
				isStoped = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Drops any progress reply still queued and removes the global receive listener; the
			// next instance registers its own in loadListener.
			try {
				mHandler.removeMessages(RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAYING);
			} catch (Exception ex) {
			}
			RongIMClient.setOnReceiveMessageListener(null);
		}

	}
    /**
     * Set by finish() before the activity stops, so the following onStop clears state instead of
     * saving it.
     */
    private boolean isFinish = false;
	@Override
	public void finish() {
		// Leaves the chat room without waiting; success and error are both ignored.
		RongIMClient.getInstance().quitChatRoom(roomId, new RongIMClient.OperationCallback() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(RongIMClient.ErrorCode arg0) {

			}
		});
		// Must be set before super.finish() so the onStop that follows takes the clearing branch.
		isFinish=true;
		closeTimer();
		try {
			mHandler.removeMessages(RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAYING);
		} catch (Exception ex) {
		}
		super.finish();

	}

	/**
	 * 退出返回
	 */
	@Override
	public void onBackPressed() {
		// While the countdown runs back does nothing at all. A position is accepted only when
		// position and duration both lie between 0 and 1000000000 ms; for a duration of 600000 the
		// share mark d80 is 480000, so leaving at 500000 adds needShare.
		if (canPlay) {
			// Built with no handler, so the reply to this report is not handled.
			RequestManager requestManager = new RequestManager(null);
			long ps = videoPlayer.getCurrentPosition();
			long duration = videoPlayer.getDuration();
			// 这正常播放，而不是异常退出或者错误状态退出
			if (ps < 1000000000 && ps > 0 && duration < 1000000000 && duration > 0) {
				if (ps > 0) {
					Intent data = new Intent();
					data.putExtra("rate", ps);
					data.putExtra("playId", mCoursePlay.getPlayId());
					data.putExtra("coursePlay", timeline.getData());
					long d80 = duration * 8 / 10;
					if (ps >= d80) {
						data.putExtra("needShare", true);
					}
					setResult(Activity.RESULT_CANCELED, data);
				}
				// The server gets whole seconds: a position of 125400 ms is sent as "125".
				String played = String.valueOf(ps / 1000L);
				requestManager.coursePlaying1(mCoursePlay.getPlayId(), played, type);
			} else if (rate > 0) {
				Intent data = new Intent();
				data.putExtra("rate", rate);
				data.putExtra("playId", mCoursePlay.getPlayId());
				data.putExtra("coursePlay", timeline.getData());
				setResult(Activity.RESULT_CANCELED, data);
				String played = String.valueOf(ps / 1000L);
				requestManager.coursePlaying1(mCoursePlay.getPlayId(), played, type);
			}
			finish();
		}
	}

	/**
	 * 创建消息处理
	 */
	@SuppressLint("HandlerLeak")
	private void createHandler() {
		// Handles 10009, the heartbeat reply. Each heartbeat is sent to mHandler.
		mHandler = new Handler() {
			// Handles replies to the periodic progress report sent from openTimer.
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 播放
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAYING:
					// Replies that arrive while finishing are ignored.
					if (!isFinishing()) {
						Bundle bundle = msg.getData();
						String response = bundle.getString("response");
						ResponseManager responseManager = new ResponseManager(response);
						mBufferDialog.dismiss();
						try {
							// The result of handleCmd is not used here, unlike the other handlers;
							// the code is checked either way.
							responseManager.handleCmd(LivePlayActivity.this);
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(LivePlayActivity.this, e);
						}

						// 成功
						if (responseManager.getCode() == 0) {
							// The calorie panel shows only for integer values of 10 or more: "7"
							// hides it, "12" shows it, and non-numeric text hides it.
							String calorieBurn = JSONUitl.getString(responseManager.getDate(), "calorieBurn");
							energyTextView.setText(calorieBurn);
							try {
								if (Integer.valueOf(calorieBurn) < 10) {
									energyLayout.setVisibility(View.INVISIBLE);
								} else {
									energyLayout.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								energyLayout.setVisibility(View.INVISIBLE);
							}
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonObject object = (JsonObject) parser.parse(response);
							JsonArray array = object.getAsJsonObject("data").getAsJsonArray("audiences");
							if (array != null) {
								// An empty or missing audience array leaves the grid as it was.
								if (array.size() != 0) {
								tinys = new ArrayList<UserTinyEntity>();
								for (int i = 0; i < array.size(); i++) {
									UserTinyEntity tiny = gson.fromJson(array.get(i), UserTinyEntity.class);
									tinys.add(tiny);
								}
								// 最后一项存放观众人数
								UserTinyEntity countItem=new UserTinyEntity();
								countItem.setName(array.size()+"");
								tinys.add(countItem);
								adapter.upDada(tinys);
								}
							}
						}
					}
					break;
                 
				}
			}
		};
	}

	/**
	 * Loads the follow state of a user into dialog; the callers assign dialog right after this
	 * call, so the reply fills the dialog that was just opened.
	 */
	public void getMemberIfo(final String userId) {
		Handler handler = new Handler() {

			@Override

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_USER_INFO: {
					Bundle bundle = msg.getData();
					String response = bundle.getString("response");
					ResponseManager responseManager = new ResponseManager(response);
					try {
						if (!responseManager.handleCmd(LivePlayActivity.this)) {
							if (responseManager.getCode() == 0) {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject object = (JsonObject) parser.parse(response);
								JsonObject objTiny = object.getAsJsonObject("data").getAsJsonObject("userStatusBrief");
								UserStatusBriefEntity staus = gson.fromJson(objTiny, UserStatusBriefEntity.class);
								dialog.setUserId(userId);
								dialog.setIsFloow(staus.getIsFollowed());

							}

						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(LivePlayActivity.this, e);
					}
				}
				}
			}
		};
		RequestManager requestManager = new RequestManager(handler);
		requestManager.getUserInfo(userId);
	}

	/**
	 * Lane 1 moves from the right edge to half a screen past the left edge in 10 s at constant
	 * speed; on a 1920 px wide screen that is 1920 to -960.
	 */
	public TranslateAnimation animHelper() {
		int screenWid = this.getWindowManager().getDefaultDisplay().getWidth();
		TranslateAnimation anim = new TranslateAnimation(screenWid, -screenWid / 2, 0, 0);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(10 * 1000);
		return anim;
	}

	/**
	 * Same as animHelper shifted 100 px right, so lane 2 trails lane 1.
	 */
	public TranslateAnimation animHelper1() {
		int screenWid = this.getWindowManager().getDefaultDisplay().getWidth();
		TranslateAnimation anim = new TranslateAnimation(screenWid + 100, -screenWid / 2 + 100, 0, 0);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(10 * 1000);
		return anim;
	}

	/**
	 * Shifted 200 px, so lane 3 starts further right again.
	 */
	public TranslateAnimation animHelper2() {
		int screenWid = this.getWindowManager().getDefaultDisplay().getWidth();
		TranslateAnimation anim = new TranslateAnimation(screenWid + 200, -screenWid / 2 + 200, 0, 0);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(10 * 1000);
		return anim;
	}

	/**
	 * Shifted 300 px; on a 1920 px screen lane 4 runs from 2220 to -660.
	 */
	public TranslateAnimation animHelper3() {
		int screenWid = this.getWindowManager().getDefaultDisplay().getWidth();
		TranslateAnimation anim = new TranslateAnimation(screenWid + 300, -screenWid / 2 + 300, 0, 0);

		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(10 * 1000);
		return anim;
	}

	/**
	 * True while lane 1 is free; its animation clears it on start and sets it again on end.
	 */
	private boolean isEnd = true;
	/**
	 * Called every 100 ms. Lane 1 starts only when it is free and list holds an entry at index;
	 * its start advances index and calls showDanMu1, which chains on to lanes 2 to 4, each only if
	 * another entry exists. Example: with six entries and index 0, lanes 1 to 4 show entries 0 to
	 * 3 and index ends at 4; ten seconds later lane 1 shows 4 and lane 2 shows 5.
	 */
	public void showDanMu() {
		if (list != null) {
			if(list.size()==0){
				return;
			}
			if (index + 1 <= list.size()) {
				
				if (isEnd) {
					// Captured so the loader thread and the click listener keep this entry after
					// index moves on.
					final int num = index;
					// The default head is set first so the lane shows something while the avatar
					// loads.
					ivDanmu1.setBackgroundResource(R.drawable.live_head);
					llDanmu1.setVisibility(View.VISIBLE);
					ivDanmu1.setVisibility(View.VISIBLE);
					llDanmu1.setTag(list.get(num));
					if (list.get(num).getUrl() != null && list.get(num).getUrl().length()!=0) {
						// Avatars are cached by full photo URL; on a miss the image is loaded on a
						// new thread, cached and posted to handler1 with what 1 for this lane.
						if (mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()) != null) {
							LogUtil.d("insin", "1");
							ivDanmu1.setImageBitmap(mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()));
						} else {
							new Thread() {
								@Override
								public void run() {
									LogUtil.d("insin", "2");
									Bitmap bmp = ImageUitl.getImageLoader().loadImageSync(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl());
									mCache.put(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl(), bmp);
									Message msg = new Message();
									msg.obj = bmp;
									msg.what = 1;
									handler1.sendMessage(msg);
								}
							}.start();
						}
					} else {
						ivDanmu1.setImageBitmap(bmps);
					}
					tvDanmu1.setText(list.get(num).getContent());
					llDanmu1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							LiveUserEntity entity = (LiveUserEntity) llDanmu1.getTag();
							// Only other users' messages open a profile dialog; doSend marks the
							// user's own messages with "true".
							if (entity.getIsMe().equals("false")) {
								getMemberIfo(entity.getId());
								dialog = new LiveDialog(LivePlayActivity.this);
								dialog.setTitleView(entity.getName());
								dialog.setMsgView(entity.getUrl());
								dialog.show();
							}
						}
					});
					final TranslateAnimation anim1 = animHelper();
					llDanmu1.startAnimation(anim1);
					anim1.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
							// Lane 2 is filled as soon as lane 1 starts moving.
							isEnd = false;
							index++;
							showDanMu1();
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {

						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							// Ten seconds later the lane is free and the next tick can show the
							// next entry.
							isEnd = true;
							llDanmu1.setVisibility(View.GONE);
						}
					});
				}

			}
		}
	}

	/**
	 * 第二条弹幕
	 */
	public void showDanMu1() {
		// Lane 2 follows the same steps as lane 1 but does not check whether it is already busy;
		// the avatar is posted with what 2.
		if (list != null) {
			if(list.size()==0){
				return;
			}
			if (index + 1 <= list.size()) {
				final int num = index;
				String id = list.get(num).getId();
				if (mCache.getAsObject(id) != null) {
					LogUtil.d("test", ((LiveUserEntity) mCache.getAsObject(id)).toString());
				}
				llDanmu2.setVisibility(View.VISIBLE);
				ivDanmu2.setVisibility(View.VISIBLE);
				if (list.get(num).getUrl() != null && !list.get(num).getUrl().equals("")) {
					if (mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()) != null) {
						ivDanmu2.setImageBitmap(mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()));
					} else {
						new Thread() {
							@Override
							public void run() {
								Bitmap bmp = ImageUitl.getImageLoader().loadImageSync(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl());
								mCache.put(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl(), bmp);
								Message msg = new Message();
								msg.obj = bmp;
								msg.what = 2;
								handler1.sendMessage(msg);
							}
						}.start();
					}
				} else {
					ivDanmu2.setImageBitmap(bmps);
				}
				tvDanmu2.setText(list.get(num).getContent());
				llDanmu2.setTag(list.get(num));
				llDanmu2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						LiveUserEntity entity = (LiveUserEntity) llDanmu2.getTag();
						if (entity.getIsMe().equals("false")) {
							getMemberIfo(entity.getId());
							dialog = new LiveDialog(LivePlayActivity.this);
							dialog.setTitleView(entity.getName());
							dialog.setMsgView(entity.getUrl());
							dialog.show();
						}
					}
				});
				final TranslateAnimation anim1 = animHelper1();
				llDanmu2.startAnimation(anim1);
				anim1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						// Advancing index here lets lane 3 take the following entry.
						index++;
						showDanMu2();
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						llDanmu2.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * 第三条弹幕
	 */
	public void showDanMu2() {
		// Lane 3, filled from lane 2's start; the avatar is posted with what 3.
		if (list != null) {
			if(list.size()==0){
				return;
			}
			if (index + 1 <= list.size()) {
				final int num = index;
				String id = list.get(num).getId();
				if (mCache.getAsObject(id) != null) {
					LogUtil.d("test", ((LiveUserEntity) mCache.getAsObject(id)).toString());
				}
				llDanmu3.setVisibility(View.VISIBLE);
				ivDanmu3.setVisibility(View.VISIBLE);
				if (list.get(num).getUrl() != null && !list.get(num).getUrl().equals("")) {
					if (mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()) != null) {
						ivDanmu3.setImageBitmap(mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()));
					} else {
						new Thread() {
							@Override
							public void run() {
								Bitmap bmp = ImageUitl.getImageLoader().loadImageSync(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl());
								mCache.put(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl(), bmp);
								Message msg = new Message();
								msg.obj = bmp;
								msg.what = 3;
								handler1.sendMessage(msg);
							}
						}.start();
					}
				} else {
					ivDanmu3.setImageBitmap(bmps);
				}
				tvDanmu3.setText(list.get(num).getContent());
				llDanmu3.setTag(list.get(num));
				llDanmu3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						LiveUserEntity entity = (LiveUserEntity) llDanmu3.getTag();
						if (entity.getIsMe().equals("false")) {
							getMemberIfo(entity.getId());
							dialog = new LiveDialog(LivePlayActivity.this);
							dialog.setTitleView(entity.getName());
							dialog.setMsgView(entity.getUrl());
							dialog.show();
						}
					}
				});
				final TranslateAnimation anim1 = animHelper2();
				llDanmu3.startAnimation(anim1);
				anim1.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
						index++;
						showDanMu3();
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						llDanmu3.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	/**
	 * 第四条弹幕
	 */
	public void showDanMu3() {
		// Lane 4, the last in the chain; the avatar is posted with what 4.
		if (list != null) {
			if(list.size()==0){
				return;
			}
			if (index + 1 <= list.size()) {
				final int num = index;
				String id = list.get(num).getId();
				if (mCache.getAsObject(id) != null) {
					LogUtil.d("test", ((LiveUserEntity) mCache.getAsObject(id)).toString());
				}
				llDanmu4.setVisibility(View.VISIBLE);
				ivDanmu4.setVisibility(View.VISIBLE);
				if (list.get(num).getUrl() != null && !list.get(num).getUrl().equals("")) {
					if (mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()) != null) {
						ivDanmu4.setImageBitmap(mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl()));
					} else {
						new Thread() {
							@Override
							public void run() {
								Bitmap bmp = ImageUitl.getImageLoader().loadImageSync(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl());
								mCache.put(Config.URL_DOMAIN_PHOTO + list.get(num).getUrl(), bmp);
								Message msg = new Message();
								msg.obj = bmp;
								msg.what = 4;
								handler1.sendMessage(msg);
							}
						}.start();
					}
				} else {
					ivDanmu4.setImageBitmap(bmps);
				}
				tvDanmu4.setText(list.get(num).getContent());
				llDanmu4.setTag(list.get(num));
				llDanmu4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						LiveUserEntity entity = (LiveUserEntity) llDanmu4.getTag();
						if (entity.getIsMe().equals("false")) {
							getMemberIfo(entity.getId());
							dialog = new LiveDialog(LivePlayActivity.this);
							dialog.setTitleView(entity.getName());
							dialog.setMsgView(entity.getUrl());
							dialog.show();
						}
					}
				});
				final TranslateAnimation anim1 = animHelper3();
				llDanmu4.startAnimation(anim1);
				anim1.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
						// Only index moves on here; nothing further is chained, so one lane-1
						// cycle shows at most four entries.
						index++;
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						llDanmu4.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	// 弹幕头像加载完成后的显示
	private Handler handler1 = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// what is the lane number set by the loader threads; a null bitmap falls back to the
			// default head background.
			if (msg.what == 1) {
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null) {
					ivDanmu1.setImageBitmap(bmp);
				} else {
					ivDanmu1.setBackgroundResource(R.drawable.live_head);
				}
			} else if (msg.what == 2) {
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null) {
					ivDanmu2.setImageBitmap(bmp);
				} else {
					ivDanmu2.setBackgroundResource(R.drawable.live_head);
				}
			} else if (msg.what == 3) {
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null) {
					ivDanmu3.setImageBitmap(bmp);
				} else {
					ivDanmu3.setBackgroundResource(R.drawable.live_head);
				}
			} else if (msg.what == 4) {
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null) {
					ivDanmu4.setImageBitmap(bmp);
				} else {
					ivDanmu4.setBackgroundResource(R.drawable.live_head);
				}
			}

		};
	};
	/**
	 * Index in list of the next message to show; it only grows.
	 */
	int index = 0;

	/**
	 * 加载监听
	 */
	@SuppressLint("ShowToast")
	private void loadListener() {
		view.setOnClickListener(this);
		btnSelect.setOnClickListener(this);
		btnHeight.setOnClickListener(this);
		btnLow.setOnClickListener(this);
		backButton.setOnClickListener(this);
		ibBack.setOnClickListener(this);
		btnDoSend.setOnClickListener(this);
		btnMember.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		playButton.setOnClickListener(this);
		// Turning danmu off sets canShow to false so ticks skip showDanMu; list keeps growing and
		// index stays put, so the backlog plays once it is turned back on.
		slipBtn.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				if (CheckState) {
					canShow = true;
					btnSend.setVisibility(View.VISIBLE);
					ivDanmu1.setVisibility(View.VISIBLE);
					tvDanmu1.setVisibility(View.VISIBLE);
					ivDanmu2.setVisibility(View.VISIBLE);
					tvDanmu2.setVisibility(View.VISIBLE);
					ivDanmu3.setVisibility(View.VISIBLE);
					tvDanmu3.setVisibility(View.VISIBLE);
					ivDanmu4.setVisibility(View.VISIBLE);
					tvDanmu4.setVisibility(View.VISIBLE);
				} else {
					btnSend.setVisibility(View.GONE);
					ivDanmu1.setVisibility(View.GONE);
					tvDanmu1.setVisibility(View.GONE);
					ivDanmu2.setVisibility(View.GONE);
					tvDanmu2.setVisibility(View.GONE);
					ivDanmu3.setVisibility(View.GONE);
					tvDanmu3.setVisibility(View.GONE);
					ivDanmu4.setVisibility(View.GONE);
					tvDanmu4.setVisibility(View.GONE);
					canShow = false;
				}
			}
		});
		// Each received message is handed to handler, which runs on the main thread where it was
		// created.
		RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {

			@Override
			public boolean onReceived(final io.rong.imlib.model.Message arg0, int arg1) {
				final Message msg = new Message();
				msg.obj = arg0;
				handler.sendMessage(msg);
				return true;
			}
		});
		gvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The last grid item is the count entry and is skipped, as is the current user's
				// own entry.
				if (arg2 + 1 != tinys.size()) {
					if (!tinys.get(arg2).getId().equals(Config.mUserBrief.getId())) {
						getMemberIfo(tinys.get(arg2).getId());
						dialog = new LiveDialog(LivePlayActivity.this);
						dialog.setTitleView(tinys.get(arg2).getName());
						dialog.setMsgView(tinys.get(arg2).getAvatarUrl());
						dialog.show();
					}
				}
			}
		});
		ibMemberBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isMember = false;
				llMember.startAnimation(backMemberAnmi);
				llMember.setVisibility(View.GONE);
			}
		});
		// Hides the spinner, gives the timeline the duration, and starts playback only when the
		// countdown is over; otherwise the countdown's completion calls play().
		videoPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			public void onPrepared(IMediaPlayer mp) {
				if (!isFinishing()) {
					isPrepared = true;
					if (prepareBar.getVisibility() == View.VISIBLE) {
						prepareBar.setVisibility(View.GONE);
						Toast.makeText(LivePlayActivity.this, "加载成功", Toast.LENGTH_SHORT).show();
						LogUtil.d("getDuration", videoPlayer.getDuration() + "");
						try {
							timeline.setDuration(videoPlayer.getDuration());
						} catch (Exception ex) {
						}
					}
					// 如果是允许开始
					if (canPlay) {
						play();
					}
				}
			}

		});
		videoPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			public void onCompletion(IMediaPlayer mp) {
				if (!isFinishing()) {
					// 到结尾
					if (videoPlayer.getDuration() <= videoPlayer.getCurrentPosition() + 2000) {
						Intent data = new Intent();
						data.putExtra("playId", mCoursePlay.getPlayId());
						setResult(1122, data);
						finish();
					}
				}
			}
		});
		videoPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				switch (what) {
				case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
					// The spinner checks keep repeated buffering events from creating a second
					// load timer or stopping one twice.
					if (prepareBar.getVisibility() != View.VISIBLE) {
						prepareBar.setVisibility(View.VISIBLE);
						if (canPlay) {
							loadStart();
						}
					}
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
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
			public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {

				if (!isFinishing()) {
					prepareBar.setVisibility(View.GONE);
					Toast.makeText(LivePlayActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
				// Returning true marks the error as handled after the failure toast.
				return true;
			}
		});
		// 直播的监听
		mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
				LogUtil.d("tag", "onError");
				return false;
			}
		});
		mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer arg0) {
				LogUtil.d("tag", "onCompletion");
			}
		});
		mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer arg0, int arg1, int arg2) {
				LogUtil.d("tag", "onInfo");
				return false;
			}
		});
		mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer arg0) {
				LogUtil.d("tag", "setOnPreparedListener");
				mReqDelayMills = 500;
			}
		});
	}
    /**
     * False while the danmu switch is off.
     */
    private boolean canShow=true;
	/**
	 * 开始播放
	 */
	private void play() {
		LogUtil.d("isin", "isin1");
		// If the video is not prepared yet, prepare runs again and onPrepared calls back here when
		// canPlay is true.
		if (isPrepared) {
			videoPlayer.requestFocus();
			videoPlayer.start();
			openTimer();
		} else {
			prepare();
		}
	}

	/**
	 * 结束
	 */
	public void doFinish() {
		// Same reporting as onBackPressed but without the canPlay check, so the close buttons also
		// work during the countdown. The danmu and title bar timers are cancelled when they
		// exist.
		if (timer != null) {
			// task is created together with timer in startDanmuTimer, so a non-null timer means
			// task is set too; the same holds for showTimer and showTask.
			task.cancel();
			timer.cancel();
		}
		if (showTimer != null) {
			showTask.cancel();
			showTimer.cancel();
		}
		RequestManager requestManager = new RequestManager(null);
		long ps = videoPlayer.getCurrentPosition();
		long duration = videoPlayer.getDuration();
		// 这正常播放，而不是异常退出或者错误状态退出
		if (ps < 1000000000 && ps > 0 && duration < 1000000000 && duration > 0) {
			if (ps > 0) {
				Intent data = new Intent();
				data.putExtra("rate", ps);
				data.putExtra("playId", mCoursePlay.getPlayId());
				data.putExtra("coursePlay", timeline.getData());
				long d80 = duration * 8 / 10;
				if (ps >= d80) {
					data.putExtra("needShare", true);
				}
				setResult(Activity.RESULT_CANCELED, data);
			}
			String played = String.valueOf(ps / 1000L);
			requestManager.coursePlaying1(mCoursePlay.getPlayId(), played, type);
		} else if (rate > 0) {
			Intent data = new Intent();
			data.putExtra("rate", rate);
			data.putExtra("playId", mCoursePlay.getPlayId());
			data.putExtra("coursePlay", timeline.getData());
			setResult(Activity.RESULT_CANCELED, data);
			String played = String.valueOf(ps / 1000L);
			requestManager.coursePlaying1(mCoursePlay.getPlayId(), played, type);
		}
		finish();
	}

	/**
	 * 暂停
	 */
	private void pause() {
		// Playback timers stop even if the player was not playing.
		if (videoPlayer.isPlaying()) {
			videoPlayer.pause();
		}
		closeTimer();
	}

	/**
	 * 开启定时器
	 */
	@SuppressLint("HandlerLeak")
	private void openTimer() {
		// closeTimer also cancels the danmu tick, so it is restarted here, leaving only one of
		// each timer running.
		closeTimer();
		startDanmuTimer();
		mTimer = new Timer();
		playingTimer = new Timer();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Every 300 ms the timeline receives the current position.
				case 1:
					LogUtil.d("videoPlayer.getCurrentPosition()", videoPlayer.getCurrentPosition() + "");
					// 时间轴
					if (timeline != null && videoPlayer != null) {
						timeline.execute(videoPlayer.getCurrentPosition());
					}
					break;

				// Every 10 s the position in whole seconds is reported; replies go to mHandler,
				// which refreshes calories and audiences.
				case 2:
					// 保持活跃
					RequestManager requestManager = new RequestManager(mHandler);
					String played = String.valueOf(videoPlayer.getCurrentPosition() / 1000L);
					requestManager.coursePlaying1(mCoursePlay.getPlayId(), played, type);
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
		}, 0, 10000);

	}

	private void startDanmuTimer() {
		// Replaces the previous timer without cancelling it, so callers must cancel first, as
		// openTimer does through closeTimer.
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// showDanMu changes views, so it must run on the main thread rather than the timer
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (canShow) {
							showDanMu();
						}
					}
				});
			}
		};
		timer.schedule(task, 100, 100);
	}

	/**
	 * 关闭定时器
	 */
	private void closeTimer() {
		// This also stops the danmu timer and the title bar timer, whichever of them exist.
		if (timer != null) {
			// timer and showTimer keep their references after cancel, so later calls cancel them
			// again, which Timer allows.
			task.cancel();
			timer.cancel();
		}
		if (showTimer != null) {
			showTask.cancel();
			showTimer.cancel();
		}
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
	}

	/**
	 * 预约
	 */
	private void showNotic() {
		// The countdown is skipped when type is a suffix of "continue"; type "start" or a null
		// type (read as "null") shows it. Both the countdown's completion and the cancel button
		// hide the panel, allow play and call play().
		if (!"continue".endsWith(type+"") ) {
			canPlay = false;
			noticeLayout.setVisibility(View.VISIBLE);
			noticAsyncTask = new Play_NoticAsyncTask(noticeProgressBar) {
				@Override
				public void onComplete() {
					noticAsyncTask.cancel(true);
					noticeLayout.setVisibility(View.GONE);
					canPlay = true;
					play();
				}
			};
			// The countdown task receives 10000.
			noticAsyncTask.execute(10000);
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

	@Override
	protected void onResume() {
		super.onResume();
		mReqDelayMills = 500;
		// Applies only to a non-live source with a nonzero mLastPosition.
		if (mVideoView != null && !mIsLiveStream && mLastPosition != 0) {
			mVideoView.seekTo(mLastPosition);
			mVideoView.start();
		}
	}

	public void loadStart() {
		loadTimer = new Timer();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// With 0.4 per 400 ms tick, loadCount reaches 4 after about ten ticks, roughly
					// 4 s of buffering. In high quality the suggestion bar appears, the timer
					// stops and one report is sent; in low quality the timer keeps running with
					// loadCount still above 4, so a report goes out on each later tick until
					// loadEnd.
					loadCount += 0.4;
					if (loadCount >= 4) {
						if (pref.getSelect().equals("com.velrilia.play.height")) {
							llToast.setVisibility(View.VISIBLE);
							loadTimer.cancel();
							loadTimer.purge();
							loadTimer = null;
							loadCount = 0;
							sendLoading();
						} else {
							sendLoading();
						}
					}
					break;
				}
			}
		};
		loadTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 400);
	}

	/**
	 * Reports slow loading with the course id, the carrier and the network class, which is "wifi"
	 * on Wi-Fi and otherwise derived from the mobile subtype, or from the unknown type when there
	 * is no active network.
	 */
	public void sendLoading() {
		// 网络信息
		ConnectivityManager connectMgr = (ConnectivityManager) this.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		String cellular;
		if (NetworkUtil.isWiFiActive(this)) {
			cellular = "wifi";
		} else {
			cellular = NetworkUtil.getNetworkClass(info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype());
		}
		String carrier = NetworkUtil.getOperators(this);
		keys = new ArrayList<String>();
		values = new ArrayList<String>();
		values.add(courseId);
		values.add(carrier);
		values.add(cellular);
		LogUtil.d("values", values.toString());
		keys.add("courseId");
		keys.add("carrier");
		keys.add("cellular");
		LogUtil.d("keys", keys.toString());
		Handler loadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_COMMIT_LOAD: {
					Bundle bundle = msg.getData();
					int code = bundle.getInt("request", 0);
					// A request value of -1 marks a failed request and is skipped; for the others
					// the response code is read but not used.
					if (code != -1) {
						String response = bundle.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(response);
						try {
							if (!responseManager.handleCmd(LivePlayActivity.this)) {
								responseManager.getCode();
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(LivePlayActivity.this, e);
						}
					}
				}
				}
			}
		};
		cRequestManager = new RequestManager(loadHandler);
		cRequestManager.commitLoad(keys, values);
	}

	/**
	 * Rebuilt on each sendLoading call; the key and value at the same position form a pair.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	/**
	 * loadCount is not reset here, so the next buffering run starts from what is left.
	 */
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

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.view_float:
			showBars();
			break;
		case R.id.play_button_play:
			voice();
			break;
		case R.id.play_button_back:
			// 关闭返回
			doFinish();
			break;
		case R.id.btn_gaoqing:
			// The position is saved before switching so prepare can seek back to it; for example
			// at 125000 ms, choosing high quality on Wi-Fi reloads the high path and resumes at
			// 125000. Off Wi-Fi prepare still forces low and rewrites the preference.
			rate = videoPlayer.getCurrentPosition();
			btnSelect.setText("高清");
			videoPlayer.pause();
			videoPlayer.setVideoPath(height);
			llSelect.setVisibility(View.GONE);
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
			// Toggles the quality menu and marks the current choice in green.
			if (llToast.getVisibility() == View.VISIBLE) {
				llToast.setVisibility(View.GONE);
			}
			if (llSelect.getVisibility() == View.VISIBLE) {
				llSelect.setVisibility(View.GONE);
			} else {
				llSelect.setVisibility(View.VISIBLE);
				if (pref.getSelect().equals("com.velrilia.play.height")) {
					btnHeight.setTextColor(Color.parseColor("#11C59E"));
					btnLow.setTextColor(Color.parseColor("#ffffff"));
				} else {
					btnHeight.setTextColor(Color.parseColor("#ffffff"));
					btnLow.setTextColor(Color.parseColor("#11C59E"));
				}
			}
			break;
		case R.id.ib_back:
			doFinish();
			break;
		case R.id.btn_live_menmber:
			showMember();
			break;
		case R.id.btn_live_send:
			showSendBar();
			break;
		case R.id.btn_send:
			doSend();
			break;
		}

	}

	/**
	 * 显示或隐藏标题栏
	 */
	public void showBars() {
		// The keyboard is hidden and the edit bar closed first; while the member panel is open
		// nothing else changes.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		// 隐藏输入栏
		if (isEditShow) {
			rlEdit.setVisibility(View.GONE);
			isEditShow = false;
		}
		if (!isMember) {
			if (isTitleBarShow) {
				isTitleBarShow = false;
				rlBot.setVisibility(View.GONE);
				rlTop.setVisibility(View.GONE);
				if (showTask != null) {
					showTask.cancel();
				}
				if (showTimer != null) {
					showTimer.cancel();
				}
			} else {
				// Shown bars slide in and hide again after 6 s; the task cancels itself, so it
				// runs only once.
				isTitleBarShow = true;
				rlBot.setVisibility(View.VISIBLE);
				rlTop.setVisibility(View.VISIBLE);
				rlBot.startAnimation(animation2);
				rlTop.startAnimation(animation);
				showTimer = new Timer();
				showTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isTitleBarShow = false;
								rlBot.setVisibility(View.GONE);
								rlTop.setVisibility(View.GONE);
								if (showTask != null) {
									showTask.cancel();
								}
								if (showTimer != null) {
									showTimer.cancel();
								}
							}
						});
					}
				};

				showTimer.schedule(showTask, 6000, 6000);
			}
		}
	}

	/**
	 * 发表
	 */
	public void doSend() {
		// Empty or blank input is rejected, as is text longer than 30 characters after trimming,
		// so 31 characters gets the limit message.
		if (edSend.getText().toString().trim() == null || edSend.getText().toString().trim().equals("")) {
			ToastUtil.showMessage(this, "请输入内容");
		} else {
			if (edSend.getText().toString().trim().length() > 30) {
				ToastUtil.showMessage(this, "最多只能输入30个字符");
			} else {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				String str = edSend.getText().toString();
				final String content = str.trim();
				LogUtil.d("conten", content);
				// Sent as chat-room text to roomId; on success the user's own message is appended
				// to list with isMe "true" and the user's avatar, so it scrolls by as danmu too.
				RongIMClient.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, roomId, TextMessage.obtain(content), "", new RongIMClient.SendMessageCallback() {
					@Override
					public void onSuccess(Integer arg0) {
						LogUtil.d("send", "ok");
						LiveUserEntity entity = new LiveUserEntity();
						entity.setContent(content);
						entity.setIsMe("true");
						if (Config.mUserBrief.getAvatarUrl() != null && !Config.mUserBrief.getAvatarUrl().equals("")) {
							entity.setUrl(Config.mUserBrief.getAvatarUrl());
						} else {
							entity.setUrl("");
						}
						LogUtil.d("tostring", entity.toString());
						list.add(entity);
						edSend.setText("");
						rlEdit.setVisibility(View.GONE);
						isEditShow = false;

					}

					@Override
					public void onError(Integer arg0, RongIMClient.ErrorCode arg1) {
						// On failure the text is discarded and the edit bar closes.
						ToastUtil.showMessage(LivePlayActivity.this, "发送失败");
						rlEdit.setVisibility(View.GONE);
						edSend.setText("");
						isEditShow = false;
					}
				});
			}

		}
	}

	/**
	 * 显示发送栏
	 */
	public void showSendBar() {
		// Hides the title bars and cancels their auto-hide before showing the edit bar; the next
		// tap on the float view closes it again.
		isEditShow = true;
		rlBot.setVisibility(View.GONE);
		rlTop.setVisibility(View.GONE);
		if (showTask != null) {
			showTask.cancel();
		}
		if (showTimer != null) {
			showTimer.cancel();
		}
		rlEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示成员列表
	 */
	public void showMember() {
		// While isMember is true, taps on the float view leave the title bars alone until the
		// panel's back button clears it.
		isMember = true;
		llMember.setVisibility(View.VISIBLE);
		llMember.startAnimation(showMemberanim);
		rlBot.setVisibility(View.GONE);
		rlTop.setVisibility(View.GONE);
		if (showTask != null) {
			showTask.cancel();
		}
		if (showTimer != null) {
			showTimer.cancel();
		}
	}

	/**
	 * 声音
	 */
	public void voice() {
		// Toggles both players together; unmuting sets the recorded video to half volume and the
		// live stream to full volume.
		if (isVoice) {
			isVoice = false;
			videoPlayer.setVolume(0, 0);
			mVideoView.setVolume(0, 0);
			playButton.setBackgroundResource(R.drawable.novoice);
		} else {
			isVoice = true;
			videoPlayer.setVolume(0.5f, 0.5f);
			mVideoView.setVolume(1, 1);
			playButton.setBackgroundResource(R.drawable.voice);
		}
	}
}
