/*
 * Shows one training plan's daily schedule, loaded from the server by the "id" extra. onCreate
 * builds the views, creates the Handler and the RequestManager that posts to it, and only then
 * sends the schedule request, because getData needs mRequestManager. The handler reads the reply's
 * "data" object three ways: as the birth type, as the plan header shown by setData, and as a
 * "schedule" array with one row per entry, added by addView. Tapping a row opens that day's
 * course, the play area opens the preview video, and scrolling fades in the title bar.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import com.velrilia.util.MyPreference;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ObservableScrollView;
import com.velrilia.view.ObservableScrollView.OnScrollListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 训练计划的详细信息列表
 * 
 */
public class IntentScheduleActivity extends Activity implements
		OnClickListener {
	private TextView tvInfo, tvDays, tvName, tvTitle;
	private ImageView ivBg;
	private LinearLayout llPlay;
	private LinearLayout llAdd;
	private ImageButton btnBack;
	private RelativeLayout rLayout;
	private ObservableScrollView scrollView;
	int scrollX;
	private LayoutInflater layoutInflater;
	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;
	private Handler mHandler;
	/**
	 * Read from the launching Intent's "id" extra and passed unchanged to the schedule request.
	 */
	private String id;
	private MyPreference pref;
	/**
	 * Plan header parsed from the response. It stays null until the reply arrives, which is why
	 * the play click checks it.
	 */
	private IntentDetailEntity intent;
	/**
	 * Parsed from the whole "data" object; row clicks read its birth type.
	 */
	private BirthTypeEntity bEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intent_schedule);
		id = getIntent().getStringExtra("id");
		// initView must run first, because initData shows mBufferDialog; initData must precede
		// getData, because it creates mRequestManager.
		initView();
		initData();
		getData();
		addListener();
	}

	public void initView() {
		pref = MyPreference.getInstance(this);
		ivBg = (ImageView) findViewById(R.id.iv_background1);
		tvInfo = (TextView) findViewById(R.id.tv_xljh_info);
		tvDays = (TextView) findViewById(R.id.tv_xljh_days);
		tvName = (TextView) findViewById(R.id.tv_xljh_name);
		tvTitle = (TextView) findViewById(R.id.tv_xljh_title);
		llPlay = (LinearLayout) findViewById(R.id.ll_xljh_play);
		btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		llAdd = (LinearLayout) findViewById(R.id.ll_addview);
		layoutInflater = getLayoutInflater();
		scrollView = (ObservableScrollView) findViewById(R.id.scrollView1);
		rLayout = (RelativeLayout) findViewById(R.id.a_comment_layout_title);
		// The title bar starts fully transparent; the scroll listener raises its alpha as the page
		// scrolls.
		rLayout.getBackground().setAlpha(0);

		mBufferDialog = new BufferDialog(this);
	}

	public void getData() {
		// The reply comes back asynchronously as a MSG_WHAT_INTENT_SCHEDULE message to mHandler.
		mRequestManager.intentSchedule(id);
	}

	@SuppressLint("HandlerLeak")
	private void initData() {
		mBufferDialog.show();
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_INTENT_SCHEDULE:
					Bundle data = msg.getData();
					// A value of -1 marks a failed request; a missing key defaults to 0 and is
					// handled as success.
					int request = data.getInt("request", 0);
					if (request != -1) {
						String response = data.getString("response");
						LogUtil.d("json", response);
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject object = (JsonObject) parser.parse(response);

						JsonObject bObject = object.getAsJsonObject("data");
						// Gson fills only the BirthTypeEntity fields whose names match keys in
						// "data"; the same object also holds intentDetail and schedule.
						bEntity = gson.fromJson(bObject, BirthTypeEntity.class);

						JsonObject o = object.getAsJsonObject("data")
								.getAsJsonObject("intentDetail");
						intent = gson.fromJson(o, IntentDetailEntity.class);
						setData(intent);
						JsonArray array = object.getAsJsonObject("data")
								.getAsJsonArray("schedule");
						// Rows are appended to llAdd in array order, with 1-based day numbers.
						for (int i = 0; i < array.size(); i++) {
							ScheduleEntity e = gson.fromJson(array.get(i),
									ScheduleEntity.class);
							addView(e, i + 1);

						}
					}
					// Runs on both success and failure, so the loading dialog always closes once
					// the reply arrives.
					mBufferDialog.dismiss();
					break;

				}

			}

		};

		mRequestManager = new RequestManager(mHandler);

	}

	/**
	 * 初始化数据
	 * 
	 * @param data
	 *            训练计划的详细数据
	 */
	public void setData(IntentDetailEntity data) {
		// The stored image path is relative; it is appended to Config.URL_DOMAIN_PHOTO to form the
		// full address.
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + data.getBgHugeUrl(), ivBg,
				ImageUitl.options);
		LogUtil.d("imag", data.getBgHugeUrl());
		tvInfo.setText(data.getDetail());
		tvName.setText(data.getTitle());
		tvTitle.setText(data.getIntro());
		// For example, a plan of 21 days shows "21天".
		tvDays.setText(data.getDays() + "天");
	}

	/**
	 * 追加训练计划的每天信息
	 * 
	 * @param data
	 *            训练计划的每天详细数据
	 * @param day
	 *            第几天
	 */
	public void addView(ScheduleEntity data, int day) {
		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.xunlian_addview, null);

		TextView tvDay = (TextView) view.findViewById(R.id.tv_xl_day);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_xl_time);
		TextView tvName = (TextView) view.findViewById(R.id.tv_xl_name);
		LinearLayout llView = (LinearLayout) view
				.findViewById(R.id.ll_addview);
		// Label priority: today wins first, then a played flag of exactly "1" shows completed, and
		// anything else shows the formatted date. Both checks are exact string matches.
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
		// Titles over 10 characters are cut: a 12-character title shows its first 10 characters
		// plus "...".
		if (data.getCourseTiny().getTitle().length() > 10) {
			tvName.setText(data.getCourseTiny().getTitle().substring(0, 10)
					+ "...");
		} else {
			tvName.setText(data.getCourseTiny().getTitle());

		}
		// Integer division floors the value: a duration of "150" gives 150/60 = 2, shown as
		// "2min".
		tvTime.setText(Integer.parseInt(data.getCourseTiny().getDuration()) / 60
				+ "min");
		llAdd.addView(view);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// courseId stays "" if reading the id throws, so the next screen always receives a
				// string extra.
				String courseId = "";
				try {
					courseId = data.getCourseTiny().getId();
				} catch (Exception e) {
				}
				Intent intent = new Intent(IntentScheduleActivity.this,
						ScheduleCourseActivity.class);
				intent.putExtra("courseId", courseId);
				// bEntity is assigned in the handler before any row is added, so it is set by the
				// time a row can be clicked.
				intent.putExtra("birthType", bEntity.getBirthType());
				intent.putExtra("stageId", data.getStageId());
				startActivity(intent);

			}
		});
	}

	/**
	 * string 转换成 英文月份
	 */
	public String getMonth(String str) {
		String date = "";
		// Expects the month at indexes 4–5 and the day from index 6 on. For example, "XXXX0315"
		// gives month "03" and day "15", so the result is "Mar 15".
		String month = str.substring(4).substring(0, 2);

		// The day keeps everything after index 6, including a leading zero: "07" stays "07".
		String day = str.substring(6);

		if (month.equals("01")) {
			date = "Jan " + day;
		} else if (month.equals("02")) {
			date = "Feb " + day;
		} else if (month.equals("03")) {
			date = "Mar " + day;
		} else if (month.equals("04")) {
			date = "Apr " + day;
		} else if (month.equals("05")) {
			date = "May " + day;
		} else if (month.equals("06")) {
			date = "Jun " + day;
		} else if (month.equals("07")) {
			date = "Jul " + day;
		} else if (month.equals("08")) {
			date = "Aug " + day;
		} else if (month.equals("09")) {
			date = "Sep " + day;
		} else if (month.equals("10")) {
			date = "Oct " + day;
		} else if (month.equals("11")) {
			date = "Nov " + day;
		} else if (month.equals("12")) {
			date = "Dec " + day;
		}
		LogUtil.d("sub", date);
		return date;
	}

	public void addListener() {
		llPlay.setOnClickListener(this);
		scrollView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				LogUtil.d("scrool", "x=" + x + "     y=" + y + "    oldx=" + oldx
						+ "     oldy=" + oldy);
				// Alpha is oldy/4. For example, oldy 400 gives alpha 100. Once oldy/4 reaches 255
				// (oldy ≥ 1020) the alpha is left as it was, and a negative quotient clamps it to
				// 0.
				if (oldy / 4 >= 255) {
				} else {
					if (oldy / 4 < 0) {
						rLayout.getBackground().setAlpha(0);
					} else {
						rLayout.getBackground().setAlpha(oldy / 4);
					}
				}
			}

		});

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ll_xljh_play:
			// The preview URL comes from the parsed header, so taps before the reply arrives do
			// nothing.
			if (this.intent == null) {
				break;
			}
			// Sets the stored selection flag before the preview opens.
			pref.setIsSelect(true);
			Intent intent = new Intent(this, SimplePlayActivity.class);
			intent.putExtra("videoUrl", this.intent.getPreview());
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
