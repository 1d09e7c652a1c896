/*
 * Shows one training plan's schedule. On create it reads the plan id from the launching intent,
 * shows a buffering dialog and requests the schedule; the handler parses the JSON "data" object
 * into a header entity, a birth-type entity and a list of day entries, then inflates one row per
 * day into a container. Tapping a non-rest row opens the course screen with that course's ids. A
 * "course finish" broadcast marks the matching entry as played and rebuilds every row. Scrolling
 * fades in the title bar, and destroying the screen broadcasts an update request.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.entity.BirthTypeEntity;
import com.velrilia.entity.IntentDetailEntity;
import com.velrilia.entity.ScheduleEntity;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ObservableScrollView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 我的训练计划的详情
 */
public class MyPlanInfoActivity extends Activity implements OnClickListener {
	private LayoutInflater layoutInflater;

	private ImageView ivBg;
	private TextView tvInfo;
	private TextView tvName;
	private TextView tvTitle;
	private ImageButton btnBack;
	private TextView tvDays;
	private LinearLayout llAdd;
	private RelativeLayout rLayout;
	private ObservableScrollView scrollView;
	/**
	 * Plan id taken from the launching intent's "id" extra and sent with the schedule request.
	 */
	private String id;
	int scrollX;

	private IntentDetailEntity intent;
	private BirthTypeEntity bEntity;
	/**
	 * Day entries from the last response, kept so the finish receiver can redraw rows without a
	 * new request.
	 */
	private ArrayList<ScheduleEntity> entities;
	private BufferDialog mBufferDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intent_schedule);
		id = getIntent().getStringExtra("id");

		// Order matters: initView creates the dialog and receiver, initData shows the dialog and
		// builds the request manager, and getData and regReceiver then use them.
		initView();
		initData();
		getData();
		addListener();
		regReceiver();

	}

	// 初始化控件
	public void initView() {
		receiver = new MybroadCastReceiver();
		ivBg = (ImageView) findViewById(R.id.iv_background1);
		tvInfo = (TextView) findViewById(R.id.tv_xljh_info);
		tvDays = (TextView) findViewById(R.id.tv_xljh_days);
		tvName = (TextView) findViewById(R.id.tv_xljh_name);
		tvTitle = (TextView) findViewById(R.id.tv_xljh_title);
		btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		llAdd = (LinearLayout) findViewById(R.id.ll_addview);
		layoutInflater = getLayoutInflater();
		scrollView = (ObservableScrollView) findViewById(R.id.scrollView1);
		rLayout = (RelativeLayout) findViewById(R.id.a_comment_layout_title);
		// Starts the title bar fully transparent; the scroll listener raises its alpha later.
		rLayout.getBackground().setAlpha(0);

		mBufferDialog = new BufferDialog(this);
	}

	// 网络请求
	public void getData() {
		// The reply comes back as a message to mHandler, so mRequestManager must already exist.
		mRequestManager.intentSchedule(id);
	}

	private Handler mHandler;
	private RequestManager mRequestManager;

	@SuppressLint("HandlerLeak")
	private void initData() {
		mBufferDialog.show();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_INTENT_SCHEDULE:
					bundle = msg.getData();
					// A "request" value of -1 marks a failed call; a missing key reads as 0 and is
					// treated as success.
					int request = bundle.getInt("request", 0);
					if (request != -1) {
						String response = bundle.getString("response");
						LogUtil.d("json", response);
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();

						JsonObject object = (JsonObject) parser.parse(response);
						JsonObject bObject = object.getAsJsonObject("data");
						// The whole "data" object is mapped to the birth-type entity, whose birth
						// type is passed on when a course is opened.
						bEntity = gson.fromJson(bObject, BirthTypeEntity.class);

						JsonObject o = object.getAsJsonObject("data")
								.getAsJsonObject("intentDetail");
						intent = gson.fromJson(o, IntentDetailEntity.class);
						// 设置头部的数据
						setData(intent);

						JsonArray array = object.getAsJsonObject("data")
								.getAsJsonArray("schedule");
						// Replaced on each response, so the receiver always redraws from the
						// latest schedule.
						entities = new ArrayList<ScheduleEntity>();
						for (int i = 0; i < array.size(); i++) {
							ScheduleEntity e = gson.fromJson(array.get(i),
									ScheduleEntity.class);
							entities.add(e);

							addView(e, i + 1);
						}
						// The dialog is dismissed on both branches so it never stays up after a
						// reply.
						mBufferDialog.dismiss();

					} else {
						mBufferDialog.dismiss();
					}

					break;
				}
			}
		};

		mRequestManager = new RequestManager(mHandler);
	}

	public void setData(IntentDetailEntity data) {
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + data.getBgHugeUrl(), ivBg,
				ImageUitl.options);
		LogUtil.d("imag", data.getBgHugeUrl());
		tvInfo.setText(data.getDetail());
		tvName.setText(data.getTitle());
		tvTitle.setText(data.getIntro());
		// Day count gets the suffix 天 ("days").
		tvDays.setText(data.getDays() + "天");
	}

	/*
	 * @param data 需要添加的数据 @param c 序号
	 */

	public void addView(final ScheduleEntity data, int c) {
		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.xunlian_addview, null);
		TextView tvDay = (TextView) view.findViewById(R.id.tv_xl_day);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_xl_time);
		TextView tvName = (TextView) view.findViewById(R.id.tv_xl_name);
		LinearLayout llView = (LinearLayout) view.findViewById(R.id.ll_addview);
		// Today wins over completion: a row for today shows 今天 even if played, otherwise "1" shows
		// 已完成 and any other value shows the short month and day.
		if (data.getIsToday().equals("true")) {
			llView.setBackgroundResource(R.drawable.tadays);
			tvDay.setText("今天");
		} else {
			if (data.getPlayed().equals("1")) {
				llView.setBackgroundResource(R.drawable.isok);
				tvDay.setText("已完成");
			} else {
				tvDay.setText(getMonth(data.getDate()));
			}
		}

		// Titles longer than 10 characters are cut to the first 10 plus "...".
		if (data.getCourseTiny().getTitle().length() > 10) {
			tvName.setText(data.getCourseTiny().getTitle().substring(0, 10)
					+ "...");
		} else {
			if (data.getCourseTiny().getIsRest().equals("true")) {
				tvName.setText("休息日");
				tvName.setTextColor(Color.parseColor("#2d88a3"));
			} else {
				tvName.setText(data.getCourseTiny().getTitle());
			}
		}

		// Duration is in seconds and integer division drops the remainder, so "150" shows as 2min.
		tvTime.setText((Integer.parseInt(data.getCourseTiny().getDuration()) / 60)
				+ "min");
		llAdd.addView(view);

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Falls back to an empty course id if reading it throws.
				String courseId = "";
				try {
					courseId = data.getCourseTiny().getId();
				} catch (Exception e) {
				}
				// Rest days do not open the course screen.
				if (!data.getCourseTiny().getIsRest().equals("true")) {
					Intent intent = new Intent(MyPlanInfoActivity.this,
							CourseActivity.class);
					intent.putExtra("id", courseId);
					intent.putExtra("birthType", bEntity.getBirthType());
					intent.putExtra("stageId", data.getStageId());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Expects a compact date string whose characters at index 4 and 5 hold the month and whose
	 * characters from index 6 on hold the day. Month digits 03 and day digits 07 give "Mar 07".
	 * Month digits outside 01 to 12 return an empty string.
	 */
	public String getMonth(String data) {
		String date = "";
		String sub = data.substring(4);
		sub = sub.substring(0, 2);
		String oDay = data.substring(6);
		if (sub.equals("01")) {
			date = "Jan " + oDay;
		} else if (sub.equals("02")) {
			date = "Feb " + oDay;
		} else if (sub.equals("03")) {
			date = "Mar " + oDay;
		} else if (sub.equals("04")) {
			date = "Apr " + oDay;
		} else if (sub.equals("05")) {
			date = "May " + oDay;
		} else if (sub.equals("06")) {
			date = "Jun " + oDay;
		} else if (sub.equals("07")) {
			date = "Jul " + oDay;
		} else if (sub.equals("08")) {
			date = "Aug " + oDay;
		} else if (sub.equals("09")) {
			date = "Sep " + oDay;
		} else if (sub.equals("10")) {
			date = "Oct " + oDay;
		} else if (sub.equals("11")) {
			date = "Nov " + oDay;
		} else if (sub.equals("12")) {
			date = "Dec " + oDay;
		}
		LogUtil.d("sub", date);
		return date;
	}

	public void addListener() {

		scrollView
				.setOnScrollListener(new ObservableScrollView.OnScrollListener() {

					@Override
					public void onScrollChanged(ObservableScrollView scrollView,
							int l, int t, int oldl, int oldt) {
						LogUtil.d("scrool", "x=" + l + "     y=" + t + "    oldx="
								+ oldl + "     oldy=" + oldt);

						// Alpha follows a quarter of the current scroll offset: t 400 gives
						// alpha 100. From t 1020 (255 * 4) on, the bar is fully opaque.
						if (t / 4 < 255) {
							if (t / 4 < 0) {
								rLayout.getBackground().setAlpha(0);
							} else {
								rLayout.getBackground().setAlpha(t / 4);
							}
						} else {
							rLayout.getBackground().setAlpha(255);
						}
					}
				});

		// The back button closes this screen.
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause of this screen to the analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private MybroadCastReceiver receiver;

	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		// Listens for the action that signals a finished course.
		filter.addAction("com.velrilia.course.finish");
		SystemUtil.registerReceiver(this, receiver, filter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks other screens to refresh before this one goes away.
		Intent intent = new Intent("com.velrilia.updata.start");
		sendBroadcast(intent);
		// Releases the receiver registered in regReceiver.
		unregisterReceiver(receiver);
	}

	/**
	 * Rebuilds the schedule rows when a course is reported finished, so the finished day is
	 * redrawn with its completed state.
	 */
	class MybroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velrilia.course.finish")) {
				String id = intent.getStringExtra("id");
				// All rows are removed first, because addView only appends and would otherwise
				// duplicate them.
				llAdd.removeAllViews();
				for (int i = 0; i < entities.size(); i++) {
					if (entities.get(i).getCourseTiny().getId().equals(id)) {
						// Marks the finished course as played, so addView shows it as completed
						// unless it is today.
						entities.get(i).setPlayed("1");
					}
					addView(entities.get(i), i + 1);
				}
			}

		}

	}

}
