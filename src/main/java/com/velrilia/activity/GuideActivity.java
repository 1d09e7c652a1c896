/*
 * Plays a looping guide video sized to the screen on a SurfaceView, with buttons to register, log
 * in or continue once the user has seen it. Setup runs only in portrait and in a fixed order:
 * loadView finds the views, loadData creates the MediaPlayer, the response Handler and the
 * RequestManager, and loadListener wires the surface, player and button callbacks, so the player
 * must exist before its listeners are attached. Playback is started by go() from surfaceCreated or
 * onResume, guided by two shared flags. The continue button either registers an anonymous account
 * and then logs in, or logs in directly, and server replies come back through mHandler.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.UserBrief;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.JSONUitl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

public class GuideActivity extends Activity
{
	/**
	 * Set in onCreate; in any orientation other than portrait none of the setup methods run, so
	 * every view and player field stays null.
	 */
	private static int orientation = -1;
	
	private static final String TAG = "guide";
	
	private Button loginButton;
	private Button goButton;
	private Button registerButton;
	private Button cancelButton;
	
	private MediaPlayer videoPlayer;
	private SurfaceView surfaceView;
	private ProgressBar bufferBar;
	/**
	 * True while the surface exists, from surfaceCreated until surfaceDestroyed; onResume calls
	 * go() only when it is set.
	 */
	private boolean isViewPrepared = false;
	/**
	 * True once go() has issued prepareAsync, and cleared by onPause and surfaceDestroyed;
	 * surfaceCreated skips go() while it is set, so a resume with a surviving surface does not
	 * prepare twice.
	 */
	private boolean isViewPrepare = false;
	
	private TextView tipsView;
	private View view;
	
	private Handler mHandler;
	private RequestManager mRequestManager;
	
	private String anonId;
	private String pwd;
	
	/**
	 * Read from the "canCancel" intent extra; when true the screen acts as a replay: only the
	 * cancel button shows and Back finishes normally.
	 */
	private boolean canCancel = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		orientation = getResources().getConfiguration().orientation;
		Log.i("message", "oncreate="+orientation);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadView();
			loadData();
			loadListener();
		}
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");
		super.onResume();
		// The surface survived the pause, so no surfaceCreated will follow and preparation must
		// restart here; when the surface was destroyed, surfaceCreated restarts it instead.
		if (isViewPrepared) {
			go();
		}
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");
		super.onPause();
		// the player only exists when the views were loaded in portrait
		if (videoPlayer != null) {
			videoPlayer.stop();
		}
		isViewPrepare = false;
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed()
	{
		if (canCancel) {
			super.onBackPressed();
		}else {
			// Without canCancel, Back goes through ActivityUitl rather than simply closing this
			// screen.
			ActivityUitl.onBackPressed(this);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// the player only exists when the views were loaded in portrait
		if (videoPlayer != null) {
			videoPlayer.release();
			videoPlayer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Depends on loadData having run first: canCancel must already be read and videoPlayer
	 * created.
	 */
	private void loadListener() {
		if (canCancel) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			registerButton.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			goButton.setVisibility(View.GONE);
			tipsView.setVisibility(View.GONE);
		}
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				Log.d(TAG, "surfaceDestroyed");
				if (videoPlayer != null) {
					videoPlayer.stop();
				}
				isViewPrepared = false;
				isViewPrepare = false;
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Log.d(TAG, "surfaceCreated");
				// The display is attached before go() so the prepared video renders into this
				// holder.
				videoPlayer.setDisplay(holder);
				isViewPrepared = true;
				// Skipped when onResume has already issued a prepare for this resume.
				if (!isViewPrepare) {
					go();
				}
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
			}
		});
		
		videoPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
		{
			
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
			{
				// Fits the video inside the screen while keeping its aspect ratio, shrinking
				// whichever side is too long. Example: a 1080x1920 screen (rate 0.5625) and a
				// 1280x720 video (rate 1.78) give dRate < mRate, so dh = 1080*720/1280 = 607 and
				// the surface becomes 1080x607.
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				int dw = metric.widthPixels;
				int dh = metric.heightPixels;
				
				double dRate = dw/(double)dh;
				double mRate = width/(double)height;
				if (dRate > mRate) {
					dw = width*dh/height;
				}else if (dRate < mRate) {
					dh = dw*height/width;
				}
				
				ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
				layoutParams.height = dh;
				layoutParams.width = dw;
				surfaceView.setLayoutParams(layoutParams);
			}
		});
		
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				Log.d(TAG, "onPrepared");
				if (bufferBar.getVisibility() == View.VISIBLE) {
					bufferBar.setVisibility(View.GONE);
				}
				// prepareAsync in go() returns at once; playback only starts here, after
				// preparation completes.
				videoPlayer.start();
			}
		});
		
		videoPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
		{
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra)
			{
				// The buffering spinner follows the player's buffering start and end events;
				// returning false reports the event as not handled.
				switch (what) {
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
				default:
					break;
				}
				return false;
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Each button first records the video as seen, before navigating or sending a
				// request.
				setVideoRead();
				ActivityUitl.startActivity(GuideActivity.this, RegisterActivity.class);
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				setVideoRead();
				ActivityUitl.startActivity(GuideActivity.this, LoginActivity.class);
			}
		});
		
		goButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				setVideoRead();
				// A UserType of -1 means no account yet, so an anonymous one is registered first;
				// any other value logs in with the stored credentials.
				if (Config.UserType == -1) {
					registerAnon();
				}else {
					login();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private void loadData() {
		// Read before loadListener runs, since that method decides which buttons to show from it.
		canCancel = getIntent().getBooleanExtra("canCancel",false);
		videoPlayer = new MediaPlayer();
		
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_LOGIN:
				{
					// The buttons were disabled by login() while the request was pending.
					loginButton.setEnabled(true);
					registerButton.setEnabled(true);
					goButton.setEnabled(true);
					String response = msg.getData().getString("response");
					ResponseManager responseManager = new ResponseManager(response);
					try
					{
						// handleCmd gets the first chance at the reply; only when it does not
						// handle it is LoginActivity opened.
						if(responseManager.handleCmd(GuideActivity.this)) {
							// already handled by the response manager
						}else {
							ActivityUitl.startActivity(GuideActivity.this, LoginActivity.class);
						}
					} catch (ActivityNotFoundException e)
					{
						ExceptionHandler.handleException(GuideActivity.this, e);
					}
					// Independently of the branch above, a code of 0 together with data.result
					// equal to "0" stores the returned userBrief in Config.mUserBrief.
					if (responseManager.getCode() == 0) {
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject o = (JsonObject)  parser.parse(response);
						JsonPrimitive pResult = o.getAsJsonObject("data").getAsJsonPrimitive("result");
						if (gson.fromJson(pResult, String.class).equals("0")) {
							//on login
							Config.mUserBrief = new UserBrief(JSONUitl.getJSONObject(responseManager.getDate(), "userBrief"));
						}
					}
					break;
				}
				case RequestManager.MSG_WHAT_RESPONSE_REGISTER_ANON:
				{
					String response = msg.getData().getString("response");
					ResponseManager responseManager = new ResponseManager(response);
					try 
					{
						if(responseManager.handleCmd(GuideActivity.this)) {
							// already handled by the response manager
						}else {
							// On success the new credentials are saved before login() reads them
							// back from preferences; the buttons stay disabled because login()
							// disables them again, and UserType becomes 0 so the next continue
							// press logs in directly.
							if (responseManager.getCode() == 0) {
								saveUserData();
								login();
								Config.UserType = 0;
							}else {
								Toast.makeText(GuideActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
								// Only the failure path re-enables the buttons here.
								loginButton.setEnabled(true);
								registerButton.setEnabled(true);
								goButton.setEnabled(true);
							}
						}
					} catch (ActivityNotFoundException e)
					{
						ExceptionHandler.handleException(GuideActivity.this, e);
					}
					break;
				}
				default:
					break;
				}
			}
		};
		
		mRequestManager = new RequestManager(mHandler);
		
		// Users who already have an account see only the continue button.
		if (Config.UserType != -1) {
			loginButton.setVisibility(View.GONE);
			registerButton.setVisibility(View.GONE);
			goButton.setText("继续使用");
		}
	}

	private void loadView() {
		view = findViewById(R.id.view_hw);
		surfaceView = (SurfaceView) findViewById(R.id.guide_surface_video);
		bufferBar = (ProgressBar) findViewById(R.id.guide_progress_buffer);
		registerButton = (Button) findViewById(R.id.guide_button_register);
		loginButton = (Button) findViewById(R.id.guide_button_login);
		goButton = (Button) findViewById(R.id.guide_button_go);
		cancelButton = (Button) findViewById(R.id.guide_button_cancel);
		tipsView = (TextView) findViewById(R.id.guide_text_tips);
	}

	/**
	 * reset() returns the player to its idle state so setDataSource can be called again on every
	 * restart. An exception from any of these calls ends the attempt before the spinner is shown
	 * and isViewPrepare is set.
	 */
	private synchronized void go() {
		try
		{
			videoPlayer.reset();
			videoPlayer.setLooping(true);
			videoPlayer.setDataSource(this, Config.getGuideVideo(this));
			videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			videoPlayer.prepareAsync();
			if (bufferBar.getVisibility() != View.VISIBLE) {
				bufferBar.setVisibility(View.VISIBLE);
			}
			isViewPrepare = true;
		} catch (Exception e)
		{
		}
	}

	private void registerAnon() {
		// The id and password are kept in fields so saveUserData can persist them once the server
		// accepts them.
		anonId = Config.getUUID();
		pwd = Config.getAnonPwd(anonId);

		// The request is sent only for a non-empty password; otherwise just a failure toast is
		// shown and the buttons stay enabled.
		if (pwd != null && !pwd.isEmpty()) {
			String anonUniq = Config.getIMEI(this);
			mRequestManager.registerAnon(anonId, pwd, anonUniq);
			Toast.makeText(this, "加载中", Toast.LENGTH_SHORT).show();
			loginButton.setEnabled(false);
			registerButton.setEnabled(false);
			goButton.setEnabled(false);
		} else {
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void saveUserData() {
		// Writes to the "user" preferences that login() reads; commit() writes synchronously, so
		// the values are stored before login() runs.
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString("anonId", anonId);
		editor.putString("pwd", pwd);
		editor.commit();
	}
	
	private void login() {
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		// Any of these may be null, for example email for an anonymous account; the local pwd
		// hides the field of the same name.
		String email = preferences.getString("email", null);
		String pwd = preferences.getString("pwd", null);
		String anonId = preferences.getString("anonId", null);
		
		mRequestManager.login(email, pwd, anonId, null);
		loginButton.setEnabled(false);
		registerButton.setEnabled(false);
		goButton.setEnabled(false);
	}
	
	private void setVideoRead() {
		SharedPreferences.Editor e = getSharedPreferences("info", MODE_PRIVATE).edit();
		// Marks the guide video as seen by storing videoVersion 1 in the "info" preferences.
		e.putInt("videoVersion", 1);
		e.commit();
	}
}
