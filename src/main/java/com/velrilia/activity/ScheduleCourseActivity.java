/*
 * Shows one scheduled course and starts its playback. onCreate reads the launch extras, initView
 * builds the screen and the comment panel, and go() requests the course view. The response handler
 * parses it into the birth fields and a Course, and updateView then fills the screen and wires the
 * play buttons. A play click goes through toPlay, which may first show a TargetDialog, fetches a
 * CoursePlay once, and then calls getM3u8 before PlayActivity is started with request code 2.
 * onActivityResult stores the progress and CoursePlay that come back, and may call share; share
 * shows its dialog only while isOnResume is true.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.velrilia.data.LocaltionData;
import com.velrilia.data.ShareData;
import com.velrilia.entity.VideoUrlList;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.Aes;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CommentView;
import com.velrilia.view.ShareDialog;
import com.velrilia.view.TargetDialog;
import com.velrilia.view.ToRLDialog;
import com.velrilia.view.WarningDialog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows one scheduled course. It loads the details with scheduleView, then opens PlayActivity with
 * a CoursePlay that is fetched once and reused, and the two playlists fetched before each play.
 */
@SuppressLint("HandlerLeak")
public class ScheduleCourseActivity extends Activity {
	private ImageButton backButton;
	private RelativeLayout contentLayout;
	private ImageButton playButton;
	private Button replayButton;
	private ImageView coverView;
	private TextView titleView;
	private TextView levelView;
	private TextView durationView;
	private TextView coachNameView;
	private TextView coachPostView; 
	private ImageView levelImageView;
	private ImageView coachImageView;
	private LinearLayout instrumentLayout;
	private RelativeLayout centerLayout;

	
	/**
	 * Read from the "courseId" extra in initData; used by the view request, the comment panel and
	 * every play request.
	 */
	private String courseId;
	/**
	 * birthType and birthId come from the view response, not the intent; both go into the
	 * coursePlay request, and birthId also goes to TargetDialog.
	 */
	private String birthType;
	private String birthId;
	private Course course;
	/**
	 * Passed with courseId to CommentView.setBirth each time updateView runs.
	 */
	private String commentBirthType;
	private CommentView mCommentView;


	private RequestManager mRequestManager ;
	private Handler mHandler;
	private BufferDialog mBufferDialog;

	/**
	 * Copied from the response's top-level "x" and sent unchanged as an argument of
	 * playManager.coursePlay.
	 */
	private String x;
	
	/**
	 * Null until the first successful play response; after that toPlay skips the network request
	 * and reuses it. onActivityResult replaces it with the copy PlayActivity returns.
	 */
	private CoursePlay coursePlay;
	private RequestManager playManager;
	/**
	 * Set only in the same response branch that sets coursePlay, so the reuse branch of toPlay can
	 * rely on heightUrl and lowUrl once coursePlay is non-null.
	 */
	private String heightUrl, lowUrl;
	
	/**
	 * Cleared after the first click on the plain play button, so the registration prompt for
	 * anonymous users appears at most once per activity instance.
	 */
	private boolean isFirst=true;

	/**
	 * birthTypes and stageId come from the launching intent and are sent only with scheduleView;
	 * getStringExtra replaces the "" defaults with null when an extra is absent.
	 */
	private String birthTypes = "";
	private String stageId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		
		 birthTypes = getIntent().getStringExtra("birthType");
		 stageId =getIntent().getStringExtra("stageId");

		// initView must run first, because it creates mCommentView, which onBackPressed and
		// updateView use.
		initView();
		initData();
	}
	
	
	@Override
	public void onBackPressed() {
		// When the comment panel is open, Back only closes it; the activity finishes only when the
		// panel is already closed.
		if (mCommentView.isOpen()) {
			mCommentView.close();
		} else {
			super.onBackPressed();
		}
	}


	private void initView() {
		playButton = (ImageButton) findViewById(R.id.course_detail_button_play);
		replayButton = (Button) findViewById(R.id.course_detail_button_replay);
		contentLayout = (RelativeLayout) findViewById(R.id.course_detail_layout_centent);
		backButton = (ImageButton) findViewById(R.id.course_detail_imagebutton_back);
		coverView = (ImageView) findViewById(R.id.course_detail_image_cover);
		titleView = (TextView) findViewById(R.id.course_detail_text_course_detail_title);
		levelView = (TextView) findViewById(R.id.course_detail_text_course_detail_level);
		durationView = (TextView) findViewById(R.id.course_detail_text_course_detail_duration);
		coachNameView = (TextView) findViewById(R.id.course_detail_text_coach_name);
		coachPostView = (TextView) findViewById(R.id.course_detail_text_coach_post);
		levelImageView = (ImageView) findViewById(R.id.course_detail_image_course_detail_level);
		coachImageView = (ImageView) findViewById(R.id.course_detail_image_coach_photo);
		centerLayout = (RelativeLayout) findViewById(R.id.course_detail_layout_centent_center);
		instrumentLayout = (LinearLayout) findViewById(R.id.course_detail_layout_instrument);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCommentView.isOpen()) {
					mCommentView.close();
				} else {
					finish();
				}
			}

		});
		// Created before the pre-draw listener below, which reads it during the first draw.
		mCommentView = new CommentView(this);
		// 计算高度
		centerLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// Uses the measured height of the center block as the panel's top margin,
						// so the panel starts below it. Removing the listener makes this a
						// one-time step, and returning true lets that frame draw.
						mCommentView.setTopMargin(centerLayout.getMeasuredHeight());
						centerLayout.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						return true;
					}
				});
		
		contentLayout.addView(mCommentView.getView());
		// The cast holds because addView without params gives the child the default layout params
		// of its RelativeLayout parent.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCommentView.getView().getLayoutParams();
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		mCommentView.getView().setLayoutParams(layoutParams);
		
		coachImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// course stays null until a view response succeeds, so clicks before then do
				// nothing. All three coach views open InformationActivity with type 2 and the
				// coach id.
				if (course == null) {
					return;
				}
				Intent intent = new Intent(ScheduleCourseActivity.this,
						InformationActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("id", course.getCoachDetail().getId());
				startActivity(intent);
				Config.addActivity(ScheduleCourseActivity.this);
			}
		});

		coachNameView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (course == null) {
					return;
				}
				Intent intent = new Intent(ScheduleCourseActivity.this,
						InformationActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("id", course.getCoachDetail().getId());
				startActivity(intent);
				Config.addActivity(ScheduleCourseActivity.this);
			}
		});

		coachPostView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (course == null) {
					return;
				}
				Intent intent = new Intent(ScheduleCourseActivity.this,
						InformationActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("id", course.getCoachDetail().getId());
				startActivity(intent);
				Config.addActivity(ScheduleCourseActivity.this);
			}
		});

	}


	private void initData() {

		// Handles only course-view responses and dismisses the buffer dialog first. A "request"
		// value other than 0 shows the retry dialog without parsing.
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
							// When handleCmd returns true, the response is taken as handled and
							// nothing else happens. Code 0 parses and renders; any other code
							// offers a retry that calls go() again.
							if (!responseManager
									.handleCmd(ScheduleCourseActivity.this)) {
								if (responseManager.getCode() == 0) {
									getdata(responseManager.getDate());
									updateView();
								} else {
									new WarningDialog(ScheduleCourseActivity.this) {
										@Override
										public void retry() {
											go();
										}

									}.show();
								}
							}

						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									ScheduleCourseActivity.this, e);
						}
					} else {
						new WarningDialog(ScheduleCourseActivity.this) {
							@Override
							public void retry() {
								go();
							}
						}.show();
					}

					break;

				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
		mBufferDialog = new BufferDialog(this);
		// If the extra is missing, courseId stays null and go() still sends the request.
		try {
			courseId = getIntent().getStringExtra("courseId");
		} catch (Exception e) {
		}
		go();
	}
	
	
	/**
	 * A null or empty object leaves course as it was, which is null on the first load. Otherwise
	 * the Course created here is replaced at once by the result of getCourse.
	 */
	private void getdata(JSONObject jsonObject) {
		if (jsonObject != null && jsonObject.length() > 0) {
			course = new Course();
			birthType = JSONUitl.getString(jsonObject, "birthType");
			birthId = JSONUitl.getString(jsonObject, "birthId");
			commentBirthType = JSONUitl.getString(jsonObject, "commentBirthType");
			x = JSONUitl.getString(jsonObject, "x");
			JSONObject coursejson = JSONUitl.getJSONObject(jsonObject, "course");
			course = getCourse(coursejson);
		}
	}
	
	/**
	 * Never returns null: for a missing or empty object it returns an empty Course.
	 */
	private Course getCourse(JSONObject jsonObject) {
		Course mCourse = new Course();
		if (jsonObject != null && jsonObject.length() > 0) {
			mCourse.setId(JSONUitl.getString(jsonObject, "id"));
			mCourse.setTitle(JSONUitl.getString(jsonObject, "title"));
			mCourse.setLevel(JSONUitl.getString(jsonObject, "level"));
			mCourse.setLevelName(JSONUitl.getString(jsonObject, "levelName"));
			mCourse.setCoverBigUrl(JSONUitl.getString(jsonObject, "coverBigUrl"));
			mCourse.setCoverSmallUrl(JSONUitl.getString(jsonObject,
					"coverSmallUrl"));
			mCourse.setPlace(JSONUitl.getString(jsonObject, "place"));
			mCourse.setPlaceName(JSONUitl.getString(jsonObject, "placeName"));
			mCourse.setDuration(JSONUitl.getString(jsonObject, "duration")); 
			mCourse.setToday(JSONUitl.getBoolean(jsonObject, "isToday")); 
			mCourse.setStatus(JSONUitl.getString(jsonObject, "status"));
			
			mCourse.setReplayId(JSONUitl.getString(jsonObject, "replayId"));
			
			// continueTime arrives in seconds and is stored in milliseconds: for example, "90"
			// gives 90000. Non-numeric values, values outside the int range, zero and negatives
			// all leave the Course default.
			String cs = JSONUitl.getString(jsonObject, "continueTime");
			if (cs != null) {
				try {

				long ct = Integer.valueOf(cs);
						if (ct > 0) {
							mCourse.setContinueTime(ct * 1000);
						}
				} catch (Exception e) {
				}
			}
			
			
			
			mCourse.setCoachDetail(new CoachDetail(JSONUitl.getJSONObject(
					jsonObject, "coach")));
			 mCourse.setX(JSONUitl.getString(jsonObject,
			 "x"));
			
			 
			JSONObject instruments = JSONUitl.getJSONObject(jsonObject, "instruments");
			mCourse.setInstruments(getMap(instruments)); 
			
			
			JSONObject  goals=JSONUitl.getJSONObject(jsonObject, "goals");
			 mCourse.setGoals(getMap(goals));

		}
		return mCourse;
	}
	

	
	/**
	 * Copies every key of the object to its string value. A null or empty object gives an empty
	 * map, and the result is a HashMap, so the order in which updateView iterates the keys is not
	 * defined.
	 */
	private Map<String, String> getMap(JSONObject jsonObject) {
		Map<String, String> mMap = new HashMap<String, String>();
		if (jsonObject != null && jsonObject.length() > 0) {
			 @SuppressWarnings("unchecked")
			 Iterator<String> iterator=jsonObject.keys();
			 while (iterator.hasNext()) {
				 String key=iterator.next();
				 mMap.put(key, JSONUitl.getString(jsonObject, key));
				
			}
		}

		return mMap;

	}
	
	
	
	/**
	 * Does nothing while course is null. It can run more than once: after the first load and again
	 * from onActivityResult.
	 */
	private void updateView() {
		if (course != null) {
			titleView.setText(course.getTitle());
			// The level's label and icon both come from Constants.NaduMap, looked up by the course
			// level.
			levelView.setText(Constants.NaduMap.get(course.getLevel()).getName());
			levelImageView.setImageResource(Constants.NaduMap.get(course.getLevel()).getResId());
			coachNameView.setText(course.getCoachDetail().getUserBrief().getName());
			String coachAvatarurl=course.getCoachDetail().getUserBrief().getAvatarUrl();
			// A null or empty avatar path falls back to the guest drawable, without requesting an
			// image.
			if (coachAvatarurl!=null && !coachAvatarurl.isEmpty()) {
				ImageUitl.getImageLoader().displayImage(
						Config.URL_DOMAIN_PHOTO+coachAvatarurl, coachImageView,
						ImageUitl.options);
			}else {
				coachImageView.setImageResource(R.drawable.guest);
			}
			
			durationView.setText(Config.parseDuration(course.getDuration()));
			
			String key="";
			LocaltionData localtionData;
			View itemView;
			ImageView imageView;
			TextView textView;
			Map<String, String> instruments=course.getInstruments();
			// Cleared first so that a second updateView does not duplicate the instrument and goal
			// items.
			instrumentLayout.removeAllViews();
			Iterator<String> iterator=instruments.keySet().iterator();
			while (iterator.hasNext()) {
				key=iterator.next();
				// Keys with no entry in KitMap are skipped silently; goals below are looked up the
				// same way in GoalMap.
				localtionData=Constants.KitMap.get(key);
				if (localtionData!=null) {
					itemView=getLayoutInflater().inflate(R.layout.instrument_item,null);
					imageView=(ImageView) itemView.findViewById(R.id.instrument_item_image);
					textView=(TextView) itemView.findViewById(R.id.instrument_item_text);
					imageView.setImageResource(localtionData.getResId());
					textView.setText(localtionData.getName());
					instrumentLayout.addView(itemView);
				}
			}
			
			Map<String, String> goals=course.getGoals();
			iterator=goals.keySet().iterator();
			// The divider depends only on both maps being non-empty, even if none of their keys
			// match an entry. It is 1 px wide, full height, with 15 px margins, and its params
			// cast works because addView gives it LinearLayout params.
			if (instruments.size()>0 && goals.size()>0) {
				View lineView=new View(this);
				lineView.setBackgroundResource(R.color.white_30);
				instrumentLayout.addView(lineView);
				LinearLayout.LayoutParams lineLayParams=(LinearLayout.LayoutParams) lineView.getLayoutParams();
				lineLayParams.width=1;
				lineLayParams.height=LinearLayout.LayoutParams.MATCH_PARENT;
				lineLayParams.leftMargin=15;
				lineLayParams.rightMargin=15;
				lineView.setLayoutParams(lineLayParams);
			}
			while (iterator.hasNext()) {
				key=iterator.next();
				localtionData=Constants.GoalMap.get(key);
				if (localtionData!=null) {
					itemView=getLayoutInflater().inflate(R.layout.instrument_item,null);
					imageView=(ImageView) itemView.findViewById(R.id.instrument_item_image);
					textView=(TextView) itemView.findViewById(R.id.instrument_item_text);
					imageView.setImageResource(localtionData.getResId());
					textView.setText(localtionData.getName());
					instrumentLayout.addView(itemView);
				}
			}
			
			ImageUitl.mImageLoader.displayImage(Config.URL_DOMAIN_PHOTO +course.getCoverBigUrl(), coverView, ImageUitl.options);
			
			// The comment panel is reset and reloaded on every updateView, not only on the first
			// one.
			mCommentView.reset();
			mCommentView.setBirth(commentBirthType, courseId);
			mCommentView.getComments();
			
			final long rate = course.getContinueTime();
			// With saved progress, for example 90000 ms, play calls toPlay(courseId, "continue",
			// 90000, null), and the replay button restarts with "start" and -1.
			if (rate > 0) {
				playButton.setImageResource(R.drawable.home_context_continue1);
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toPlay(courseId, "continue",rate,null);
					}
				});
				replayButton.setVisibility(View.VISIBLE);
				replayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						toPlay(courseId, "start",-1,null);
					}
				});
			} else {
				replayButton.setVisibility(View.GONE);
				playButton.setImageResource(R.drawable.home_context_play1);
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For an anonymous user's first click, login and register both set
						// Config.needTurn and open their screens, while cancel plays the course at
						// once.
						if (isFirst&&Config.mUserBrief.isAnon()) {
							ToRLDialog toRLDialog = new ToRLDialog(ScheduleCourseActivity.this);
							toRLDialog.setMsgView("注册一下，更好体验");
							toRLDialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
								@Override
								public void onLogin() {
									Config.needTurn = true;
									Intent intent = new Intent(
											ScheduleCourseActivity.this,
											LoginActivity.class);
									startActivity(intent);
									Config.addActivity(ScheduleCourseActivity.this);
								}
							});
							toRLDialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
								@Override
								public void onRegister() {
									Config.needTurn = true;
									Intent intent = new Intent(
											ScheduleCourseActivity.this,
											RegisterActivity.class);
									startActivity(intent);
									Config.addActivity(ScheduleCourseActivity.this);
								}
							});
							toRLDialog.setOnCancelListener(new ToRLDialog.OnCancelListener() {
								@Override
								public void onCancel() {
									toPlay(courseId, "start",-1,null);
								}
							});
							toRLDialog.show();
						}else {
							toPlay(courseId, "start",-1,null);
						}
						isFirst=false;
					}
				});
			}
			
			
			
			
		}
	}
	@SuppressLint("HandlerLeak")
	private void toPlay(final String courseId, final String type,final long rate,final String replayId) {
		// Any of the three prompt flags shows the TargetDialog. The flags are cleared right after
		// show, so the recursive toPlay from onSure takes the else branch instead of prompting
		// again.
		if (Config.promptWeight||Config.promptGender||Config.promptYear) {
			new TargetDialog(ScheduleCourseActivity.this, birthId,
					Config.promptGender,Config.promptYear,Config.promptWeight).setListener(new TargetDialog.onSureListener() {
						@Override
						public void onSure() {
							toPlay(courseId,type, rate,replayId);
						}
					}).show();
			Config.promptYear=false;
			Config.promptGender=false;
			Config.promptWeight=false;
		}else {
			// The first play fetches the CoursePlay; later plays skip the request and go straight
			// to getM3u8 with the stored heightUrl.
			if (coursePlay==null) {
				Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case RequestManager.MSG_WHAT_RESPONSE_COURSE_PLAY:
							// Responses that arrive after finish() has been called are dropped, so
							// no new activity is started.
							if (!isFinishing()) {
								Bundle bundle = msg.getData();
								String response = bundle.getString("response");
								ResponseManager responseManager = new ResponseManager(
										response);
								// The title is reset after dismiss, so the next dialog, including
								// the one shown by getM3u8, reads as loading data.
								mBufferDialog.dismiss();
								mBufferDialog.setTitle("正在加载数据");
								try {
									// Unlike the view handler, handleCmd's result is ignored here,
									// and the code check still runs.
									responseManager.handleCmd(ScheduleCourseActivity.this);
								} catch (ActivityNotFoundException e) {
									ExceptionHandler.handleException(
											ScheduleCourseActivity.this, e);
								}
								if (responseManager.getCode() == 0) {
									coursePlay=new CoursePlay(responseManager.getDate());
									// The raw response is parsed a second time with Gson to read
									// data.videoUrlList, from which the high and low playlist URLs
									// are taken.
									VideoUrlList videoUrlList = new Gson().fromJson(new JsonParser().parse(response).getAsJsonObject()
											.getAsJsonObject("data").getAsJsonObject("videoUrlList"), VideoUrlList.class);
									heightUrl = videoUrlList.getQiniu().getHigh().getUrl();
									lowUrl = videoUrlList.getQiniu().getLow().getUrl();
								
									Intent intent = new Intent(
											ScheduleCourseActivity.this, PlayActivity.class);
									intent.putExtra("courseId", courseId);
									intent.putExtra("rate", rate);
									intent.putExtra("duration", course.getDuration());
									intent.putExtra("type", type);
									intent.putExtra("replayId", replayId);
									intent.putExtra("coursePlay", coursePlay);
									// The chain always starts with the high playlist; getM3u8 then
									// fetches the low one by itself.
									getM3u8(intent, heightUrl, true);
								} else {
									Toast.makeText(ScheduleCourseActivity.this,
											"打开视频失败", Toast.LENGTH_SHORT).show();
								}
							}
							break;
						}
					}
				};
				// playManager is built around the handler created here for this request.
				playManager = new RequestManager(mHandler);
				
				mBufferDialog.setTitle("正在打开视频");
				mBufferDialog.show();
				playManager.coursePlay(courseId,birthType,birthId,x,type,replayId);
			}else {
				Intent intent = new Intent(
						ScheduleCourseActivity.this, PlayActivity.class);
				intent.putExtra("courseId", courseId);
				intent.putExtra("rate", rate);
				intent.putExtra("duration", course.getDuration());
				intent.putExtra("type", type);
				intent.putExtra("replayId", replayId);
				intent.putExtra("coursePlay", coursePlay);
				getM3u8(intent, heightUrl, true);
			}
			
			
			
		}
	}
	
	/**
	 * As CourseActivity does: fetches and decrypts the high, then the low playlist, and opens
	 * PlayActivity with their paths once both are saved.
	 */
	@SuppressLint("HandlerLeak")
	private void getM3u8(final Intent intent, String path, final boolean high) {
		mBufferDialog.show();
		new RequestManager(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each call makes its own RequestManager and handler; the high flag captured here
				// decides the file name and the extra key.
				if (msg.what != RequestManager.MSG_WHAT_M3U8) {
					return;
				}
				// A request value of -1 marks a failed download: the dialog closes, a toast is
				// shown, and PlayActivity is not started.
				if (msg.getData().getInt("request", 0) == -1) {
					mBufferDialog.dismiss();
					ToastUtil.showMessage(ScheduleCourseActivity.this, "视频加载失败");
					return;
				}
				String response = msg.getData().getString("response");
				String name = high ? "/fit_height.m3u8" : "/fit_low.m3u8";
				// An empty response, or a decrypted playlist that Util.saveM3U8 fails to save,
				// ends the chain the same way.
				if (response == null || response.equals("")
						|| !Util.saveM3U8(Aes.decrypt(response.trim()), name, ScheduleCourseActivity.this)) {
					mBufferDialog.dismiss();
					ToastUtil.showMessage(ScheduleCourseActivity.this, "视频加载失败");
					return;
				}
				// For example, the high pass puts the cache directory path plus "/fit_height.m3u8"
				// under the "height" key.
				intent.putExtra(high ? "height" : "low", getCacheDir().getPath() + name);
				if (high) {
					getM3u8(intent, lowUrl, false);
				} else {
					mBufferDialog.dismiss();
					// Result code 2 routes PlayActivity's result to onActivityResult.
					startActivityForResult(intent, 2);
					Config.addActivity(ScheduleCourseActivity.this);
				}
			}
		}).getM3u8(path);
	}

	/**
	 * The buffer dialog shown here is dismissed by mHandler when the view response arrives.
	 */
	private   void go() {
		mRequestManager.scheduleView(courseId, stageId,birthTypes);
		mBufferDialog.show();
	}
	
	
	
	@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only results for request code 2 from getM3u8 are handled; resultCode 1122 goes
			// straight to sharing.
			if (requestCode==2) {
				if (resultCode == 1122) {
					if (data != null) {
						share(data.getStringExtra("playId"));
					}
				} else {
					try {
						// When data is null, getLongExtra throws, the empty catch absorbs it, and
						// the needShare check below is then skipped by its own null test.
						long rate = data.getLongExtra("rate", 0);
						if (rate>0) {
							// Saved progress, for example 120000 ms, together with the returned
							// CoursePlay, makes updateView switch the play button to continue.
							course.setContinueTime(rate);
							coursePlay=(CoursePlay) data.getSerializableExtra("coursePlay");
							updateView();	
						}
					} catch (Exception e) {}
					if (data!=null&&data.getBooleanExtra("needShare", false)) {
						share(data.getStringExtra("playId"));
					}
					
				}
				

			}
		}
		
		
		@SuppressLint("HandlerLeak")
		private void share(String playId){
			// A null or empty playId does nothing. The share dialog appears only for a successful,
			// non-empty response that arrives while the activity is resumed.
			if (playId!=null && !playId.isEmpty()) {
				Handler handler=new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
							Bundle bundle=msg.getData();
							String response = bundle.getString("response");
							ResponseManager responseManager = new ResponseManager(response);
							try {
								if (!responseManager.handleCmd(ScheduleCourseActivity.this)) {
									if (responseManager.getCode()==0) {
										JSONObject jsonObject = responseManager.getDate();
										if (jsonObject.length()>0&&isOnResume) {
											ShareData shareData=new ShareData(jsonObject);
											new ShareDialog(ScheduleCourseActivity.this, shareData, "").show(); 
										}
										
									}
								}
								
							} catch (ActivityNotFoundException e) {
								ExceptionHandler.handleException(ScheduleCourseActivity.this, e);
								
							}
							
							break;

						default:
							break;
						} 
					}
							};
							new RequestManager(handler).courseShare(playId);
			}
				}
		
		/**
		 * Set in onResume and cleared in onPause; share reads it so that no dialog opens while the
		 * activity is in the background.
		 */
		private boolean isOnResume=false;
		@Override
		public void onResume() {
			super.onResume();
			isOnResume=true;
			
			// The Umeng analytics calls are paired in onResume and onPause so each visible period
			// is counted as a session.
			MobclickAgent.onResume(this);
		}
		@Override
		public void onPause() {
			super.onPause();
			isOnResume=false;
			MobclickAgent.onPause(this);
		}
		
}
