/*
 * Full-screen player for a video URL passed in the "videoUrl" extra. Setup happens only in
 * landscape: loadView, loadData, loadListener, then go. This order is needed because loadListener
 * registers callbacks on the player that loadData creates, and go uses its URL. go prepares the
 * stream asynchronously; onPrepared starts playback and a 400 ms timer whose task posts message 1,
 * and the handler turns that into the remaining seconds. onStop cancels the timer and resets the
 * player, and onRestart builds a new timer and calls go again.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrilia.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 在线播放视频
 */
public class SimplePlayActivity extends Activity {

	/*
	 * 控件
	 */
	private TextView timeView;
	private ImageButton backButton;
	private SurfaceView surfaceView;
	private ProgressBar bufferBar;

	/*
	 * 其它
	 */
	private String videoUrl;
	private int progress;
	private MediaPlayer videoPlayer;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Handler mHandler;
	/**
	 * This field is static, so it is shared by every instance; onCreate sets it.
	 */
	private static int orientation=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simpleplay);
		orientation = this.getResources().getConfiguration().orientation;
		Log.i("message", "oncreate="+orientation);
		// In portrait none of the views, player or timer is set up, so the lifecycle methods check
		// for null before using them.
		if(orientation==Configuration.ORIENTATION_LANDSCAPE){
			loadView();
			loadData();
			loadListener();
			go();
		}
	}

	/*
	 * onStop()方法
	 */
	protected void onStop() {
		super.onStop();
		// 非横屏时播放器未初始化
		if (mTimer == null || videoPlayer == null) {
			return;
		}
		// A cancelled Timer cannot be scheduled again, so onRestart creates a new one and
		// restarts playback.
		mTimer.cancel();
		mTimer.purge();
		videoPlayer.stop();
		// Reset returns the player to idle so that go can set the data source again.
		videoPlayer.reset();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mTimer == null || videoPlayer == null) {
			return;
		}
		// The task is rebuilt as well, because a TimerTask cannot be scheduled a second time.
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};
		// Playback starts again from the beginning, since no position is kept across stop.
		go();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is null when the screen opened in portrait.
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}

	/**
	 * 注册监听器
	 */
	private void loadListener() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		surfaceView.getHolder().addCallback(new Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				videoPlayer.stop();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Frames have no target until the surface exists and is attached here.
				videoPlayer.setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}
		});
		videoPlayer
				.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
						DisplayMetrics metric = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(
								metric);
						int dw = metric.widthPixels;
						int dh = metric.heightPixels;
						Log.i("msg", "dw=" + dw + ";dh=" + dh + "mw=" + width
								+ ";mh=" + height);
						// The surface is fitted to the video's aspect ratio. For example, a
						// 1920x1080 display (1.78) with 640x480 video (1.33) takes the first
						// branch: dw = 640*1080/480 = 1440, giving 1440x1080. Equal ratios keep
						// the full display.
						double dRate = (double) dw / dh;
						double mRate = (double) width / height;
						if (dRate > mRate) {
							dw = width * dh / height;
						} else if (dRate < mRate) {
							dh = dw * height / width;
						}
						ViewGroup.LayoutParams layoutParams = surfaceView
								.getLayoutParams();
						layoutParams.height = dh;
						layoutParams.width = dw;
						surfaceView.setLayoutParams(layoutParams);
					}
				});
		videoPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Preparation is done, so the buffer bar is hidden and the remaining-time ticks
				// start with no delay.
				if (bufferBar.getVisibility() == View.VISIBLE) {
					bufferBar.setVisibility(View.GONE);
				}
				videoPlayer.start();
				mTimer.schedule(mTimerTask, 0, 400);
			}
		});

		videoPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// The screen closes only when within 1 s of the end; any other completion is
					// ignored, and exceptions are swallowed.
					if (videoPlayer.getDuration()
							- videoPlayer.getCurrentPosition() < 1000) {
						mTimer.cancel();
						mTimer.purge();
						finish();
					}
				} catch (Exception e) {
				}
			}
		});
		videoPlayer.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				switch (what) {
				// Buffering start and end show and hide the bar. Returning false leaves the info
				// unhandled.
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					if (bufferBar.getVisibility() != View.VISIBLE) {
						bufferBar.setVisibility(View.VISIBLE);
					}
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					if (bufferBar.getVisibility() == View.VISIBLE) {
						bufferBar.setVisibility(View.GONE);
					}
					break;
				}
				return false;
			}
		});
		videoPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("msg", "play error what=" + what + ";extra=" + extra);
				// Returning true marks the error as handled, so the completion callback is not
				// also invoked.
				finish();
				return true;
			}
		});
	}

	/**
	 * 初始化数据
	 */
	@SuppressLint("HandlerLeak")
	private void loadData() {
		videoUrl = getIntent().getStringExtra("videoUrl");
		videoPlayer = new MediaPlayer();
		mTimer = new Timer();
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The ticks are posted from the timer thread, but this handler runs on the
					// main thread, so setting the view is allowed. For example, 60000 ms duration
					// and 45500 ms position give 14500/1000 = 14, shown as "14秒".
					int duration, current, time;
					try {
						// 视频时间
						duration = videoPlayer.getDuration();
						// 播放时间
						current = videoPlayer.getCurrentPosition();
						// 剩余时间
						time = (duration - current) / 1000;
						timeView.setText(new StringBuilder(String.valueOf(time))
								.append("秒").toString());
					} catch (Exception e) {
					}
					break;
				}
			}
		};
		mTimerTask = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};
	}

	/**
	 * 加载视频页面
	 */
	private void loadView() {
		backButton = (ImageButton) findViewById(R.id.simple_play_imagebutton_back);
		timeView = (TextView) findViewById(R.id.simple_play_text_time);
		surfaceView = (SurfaceView) findViewById(R.id.simple_play_surface_video);
		bufferBar = (ProgressBar) findViewById(R.id.simple_play_progress_buffer);
	}

	/**
	 * 播放视频
	 */
	private void go() {
		// With a null or empty URL nothing is prepared and the screen stays as it is.
		if (videoUrl != null && !videoUrl.isEmpty()) {
			try {
				videoPlayer.reset();
				videoPlayer.setDataSource(videoUrl);
				videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// prepareAsync returns at once; playback continues in onPrepared.
				videoPlayer.prepareAsync();
				if (bufferBar.getVisibility() != View.VISIBLE) {
					bufferBar.setVisibility(View.VISIBLE);
				}
				if (bufferBar.getVisibility() != View.VISIBLE) {
					bufferBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// A bad URL or a failure in setDataSource closes the screen.
				Log.e("msg", "play failed", e);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Session time is reported to the analytics agent, paired with onPause.
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); // 统计时长
	}
}
