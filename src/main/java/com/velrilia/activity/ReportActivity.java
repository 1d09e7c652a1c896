/*
 * Loads one training report by id and shows it as a progress title, a before/after contrast table,
 * two photos and a line chart. onCreate reads the "type" flag, binds views and listeners, then
 * go() sends the request and shows a buffer dialog. The answer arrives on mHandler, where a
 * successful response is parsed into report and refreshAll() redraws every section. The type flag
 * (false = before, true = after) is shared by the click listeners, the refresh methods and the
 * extras sent to BodyDataActivity. A RESULT_OK return from that screen fetches the report again.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.data.Report;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.parse.ParseReport;
import com.velrilia.util.ImageUitl;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.TipsDialog;
import com.velrilia.view.WarningDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONObject;

public class ReportActivity extends Activity {

	// 主界面控件
	private RelativeLayout photoLayout, contrastTitleLayout;
	private RelativeLayout beforeTitleLayout, afterTitleLayout;
	private LinearLayout contrastLayout;
	private LineChartView mLineChartView;
	private View beforeTitleBgView, afterTitleBgView;
	private TextView beforeTitleView, afterTitleView, beforeDateView,
			afterDateView, rateTextView, rateNameTextView, energyTextView;
	private Button changeButton, titleButton;
	private ImageButton backButton;

	/**
	 * Both stay -1 until the pre-draw listeners in initView measure them. -1 equals
	 * LayoutParams.MATCH_PARENT, so a refresh that runs before measurement applies that value to
	 * the photo and row sizes.
	 */
	private int photoSize = -1, contrastSize = -1;

	/**
	 * Starts from the "type" intent extra and changes when a title is clicked. Every refresh reads
	 * it to pick the highlighted side, and it is forwarded to BodyDataActivity.
	 */
	private boolean type = false;// BEFORE/AFTER

	// 缓冲、信息加载
	private BufferDialog mBufferDialog;
	private RequestManager mRequestManager;
	private Handler mHandler;

	/**
	 * Null until the first successful response; every refresh method dereferences it.
	 */
	private Report report;

	/**
	 * Re-read from the launching intent on each go(), so retries and returns from BodyDataActivity
	 * request the same report.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// A missing extra gives false, so the before side is shown first.
		type = getIntent().getBooleanExtra("type", false);
		loadView();
		initView();
		// Must follow loadView, which creates mRequestManager and mBufferDialog that go() uses.
		go();
	}

	private void loadView() {
		photoLayout = (RelativeLayout) findViewById(R.id.report_layout_photo);
		contrastTitleLayout = (RelativeLayout) findViewById(R.id.report_layout_contrast_title);
		beforeTitleLayout = (RelativeLayout) findViewById(R.id.report_layout_title_before);
		afterTitleLayout = (RelativeLayout) findViewById(R.id.report_layout_title_after);
		contrastLayout = (LinearLayout) findViewById(R.id.report_layout_contrast);
		mLineChartView = (LineChartView) findViewById(R.id.report_chart_line);
		beforeTitleBgView = findViewById(R.id.report_before_view_select_bg);
		afterTitleBgView = findViewById(R.id.report_after_view_select_bg);
		beforeTitleView = (TextView) findViewById(R.id.report_before_text_title);
		beforeDateView = (TextView) findViewById(R.id.report_before_text_time);
		afterDateView = (TextView) findViewById(R.id.report_after_text_time);
		afterTitleView = (TextView) findViewById(R.id.report_after_text_title);
		rateTextView = (TextView) findViewById(R.id.report_text_rate);
		rateNameTextView = (TextView) findViewById(R.id.report_text_rate_name);
		energyTextView = (TextView) findViewById(R.id.report_text_energy);
		changeButton = (Button) findViewById(R.id.report_button_change);
		backButton = (ImageButton) findViewById(R.id.label_button_back);
		titleButton = (Button) findViewById(R.id.label_button_title);
		titleButton.setText("报表");

		// Created on the UI thread in onCreate, so handleMessage runs there and can touch views
		// directly.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// report request answered
				case RequestManager.MSG_WHAT_RESPONSE_INTENT_REPORT:
					Bundle data = msg.getData();
					mBufferDialog.dismiss();
					// Only request == 0 leads to reading the response. Any other value, a true
					// from handleCmd, a non-zero code or an ActivityNotFoundException falls
					// through to the warning dialog below.
					if (data.getInt("request") == 0) {
						String response = data.getString("response");
						ResponseManager mResponseManager = new ResponseManager(response);
						try {
							// A true result means handleCmd dealt with the response itself, so the
							// report is not parsed.
							if (!mResponseManager.handleCmd(ReportActivity.this)) {
								if (mResponseManager.getCode() == 0) {
									JSONObject json = mResponseManager.getDate();
									ParseReport mParseReport = new ParseReport(json);
									report = mParseReport.getReport();
									refreshAll();
									// This break is the only path that skips the warning dialog.
									break;
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(ReportActivity.this, e);
						}
					}
					// Retry calls go(), which sends the request again and reshows the buffer
					// dialog that was dismissed above.
					new WarningDialog(ReportActivity.this) {

						@Override
						public void retry() {
							go();
						}
					}.show();
				}
			}
		};
		mBufferDialog = new BufferDialog(ReportActivity.this);
		mRequestManager = new RequestManager(mHandler);
	}

	private void initView() {
		// The listener fires once the layout is measured, just before the first draw. Removing
		// itself keeps photoSize from being measured again, and returning true lets the draw go
		// ahead.
		photoLayout.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				photoSize = photoLayout.getHeight();
				photoLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		contrastTitleLayout.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				contrastSize = contrastTitleLayout.getHeight();
				Log.i("message", "cs" + contrastSize);
				contrastTitleLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

		// Switching to the before side has no status check, unlike the after title below.
		beforeTitleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				type = false;
				refreshAll();
			}
		});
		afterTitleLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a status of exactly "30" passes. Without a report (no answer yet) the
				// tips dialog is shown instead.
				if (report != null && "30".equals(report.getRecordDetail().get("status"))) {
					type = true;
					refreshAll();
				} else {
					TipsDialog mTipsDialog = new TipsDialog(ReportActivity.this);
					mTipsDialog.setTitle("AFTER数据暂不可提交");
					mTipsDialog.setMsg("您还未完成本次训练计划，因此暂时无法提交或查看AFTER数据。");
					mTipsDialog.show();
				}
			}
		});

		// Request code 1 is what onActivityResult checks to decide whether to reload.
		changeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportActivity.this, BodyDataActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("id", id);
				startActivityForResult(intent, 1);
				Config.addActivity(ReportActivity.this);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The buffer dialog shown here is dismissed by mHandler when the answer arrives.
	 */
	private void go() {
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		mRequestManager.intentReport(id);
		mBufferDialog.show();
	}

	private void addLine() {
		// One point per target report, at its x; values that are not numbers are left out.
		List<PointValue> values = new ArrayList<PointValue>();
		List<AxisValue> axisValuesX = new ArrayList<AxisValue>();
		List<AxisValue> axisValuesY = new ArrayList<AxisValue>();
		for (Map<String, Object> target : report.getTargetReports()) {
			try {
				// The casts expect a String value and an Integer x. A null or non-numeric value,
				// or an x of another type, throws and the entry is skipped by the empty catch.
				// Example: value "62.5" with x 3 adds point (3, 62.5), an x label 3 and a y label
				// 62.5.
				float value = Float.parseFloat((String) target.get(ParseReport.KEY_VALUE));
				int x = (Integer) target.get(ParseReport.KEY_X);
				values.add(new PointValue(x, value));
				axisValuesX.add(new AxisValue(x));
				// The y axis gets one label per point value rather than an evenly spaced scale.
				axisValuesY.add(new AxisValue(value));
			} catch (Exception e) {
			}
		}

		// Cubic mode draws a smoothed curve through the points instead of straight segments.
		Line line = new Line(values).setColor(Color.BLUE).setCubic(true);
		List<Line> lines = new ArrayList<Line>();
		lines.add(line);

		LineChartData data = new LineChartData();
		data.setLines(lines);

		data.setAxisXBottom(new Axis(axisValuesX));
		data.setAxisYLeft(new Axis(axisValuesY));

		// Replaces the whole chart on every refresh, so points never accumulate across reloads.
		mLineChartView.setLineChartData(data);
	}

	/**
	 * Every refresh rebuilds the title, table, photos and chart from the current report and type. It
	 * needs report to be non-null.
	 */
	private void refreshAll() {
		refreshTitle();
		refreshContrasts();
		refreshPhoto();
		addLine();
	}

	private void refreshTitle() {
		int percent = report.getPercent();
		int pn = report.getPassedNum();
		// Example: percent 40 shows "40%", and the passed count goes into the completed-sessions
		// label below it.
		rateTextView.setText(percent + "%");
		rateNameTextView.setText("已完成" + pn + "次训练");

		titleButton.setText((CharSequence) report.getSourceIntent().get("title"));

		String start = (String) report.getRecordDetail().get("start");
		String end = (String) report.getRecordDetail().get("end");

		String startDate = Config.getDate(start);
		String endDate = Config.getDate(end);

		// A date label is written only when both the raw value and the converted value from
		// Config.getDate are non-empty; otherwise the label keeps its previous text. Only the
		// start date gets a prefix.
		if (start != null && !start.isEmpty() && (startDate != null && !startDate.isEmpty())) {
			beforeDateView.setText("开始时间" + startDate);
		}
		if (end != null && !end.isEmpty() && (endDate != null && !endDate.isEmpty())) {
			afterDateView.setText(endDate);
		}

		// The selected side gets the yellow background with dark text, and the other side gets
		// gray with light text.
		if (type) {
			beforeTitleBgView.setBackgroundResource(R.color.gray_90);
			beforeTitleView.setTextColor(getResources().getColor(R.color.white_70));
			beforeDateView.setTextColor(getResources().getColor(R.color.white_70));
			afterTitleBgView.setBackgroundResource(R.color.yellow_85);
			afterTitleView.setTextColor(getResources().getColor(R.color.black_70));
			afterDateView.setTextColor(getResources().getColor(R.color.black_70));
		} else {
			beforeTitleBgView.setBackgroundResource(R.color.yellow_85);
			beforeTitleView.setTextColor(getResources().getColor(R.color.black_70));
			beforeDateView.setTextColor(getResources().getColor(R.color.black_70));
			afterTitleBgView.setBackgroundResource(R.color.gray_90);
			afterTitleView.setTextColor(getResources().getColor(R.color.white_70));
			afterDateView.setTextColor(getResources().getColor(R.color.white_70));
		}
	}

	// photoLayout
	private void refreshPhoto() {
		// Each refresh inflates fresh photo views, so the old ones are removed first.
		photoLayout.removeAllViews();

		// Inflated with no parent, so these views get their layout params only from addView below.
		View beforeView = getLayoutInflater().inflate(R.layout.report_photo, null);
		View afterView = getLayoutInflater().inflate(R.layout.report_photo, null);

		ImageView beforeImageView = (ImageView) beforeView.findViewById(R.id.report_photo_image_photo);
		ImageView beforeBgView = (ImageView) beforeView.findViewById(R.id.report_photo_image_bg);
		ImageView afterBgView = (ImageView) afterView.findViewById(R.id.report_photo_image_bg);
		ImageView afterImageView = (ImageView) afterView.findViewById(R.id.report_photo_image_photo);
		String bePhoto = (String) report.getRecordDetail().get("bePhoto");
		// The loader fetches the image from Config.URL_DOMAIN_PHOTO plus the stored name. The dark
		// background is set only when a photo name exists.
		if (bePhoto != null && !bePhoto.isEmpty()) {
			ImageUitl.mImageLoader.displayImage(Config.URL_DOMAIN_PHOTO + bePhoto, beforeImageView, ImageUitl.options);
			beforeBgView.setImageResource(R.color.dark);
		}
		String afPhoto = (String) report.getRecordDetail().get("afPhoto");
		if (afPhoto != null && !afPhoto.isEmpty()) {
			ImageUitl.mImageLoader.displayImage(Config.URL_DOMAIN_PHOTO + afPhoto, afterImageView, ImageUitl.options);
			afterBgView.setImageResource(R.color.dark);
		}

		// Both branches size the two views to a photoSize square and pin the after view to the
		// right. They differ in add order, since a later child is drawn over an earlier one where
		// they overlap, and in which image opens BodyDataActivity: the after photo for type true,
		// the before photo otherwise.
		if (type) {
			photoLayout.addView(beforeView);
			photoLayout.addView(afterView);

			// The cast works only after addView, because RelativeLayout gives a view added without
			// params its own default RelativeLayout.LayoutParams.
			RelativeLayout.LayoutParams beforeParams = (RelativeLayout.LayoutParams) beforeView.getLayoutParams();
			beforeParams.width = photoSize;
			beforeParams.height = photoSize;
			beforeView.setLayoutParams(beforeParams);

			RelativeLayout.LayoutParams afterParams = (RelativeLayout.LayoutParams) afterView.getLayoutParams();
			afterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			afterParams.width = photoSize;
			afterParams.height = photoSize;
			afterView.setLayoutParams(afterParams);
			
			afterImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReportActivity.this, BodyDataActivity.class);
					intent.putExtra("type", type);
					intent.putExtra("id", id);
					startActivityForResult(intent, 1);
					Config.addActivity(ReportActivity.this);
				}
			});
		} else {
			photoLayout.addView(afterView);
			photoLayout.addView(beforeView);

			RelativeLayout.LayoutParams beforeParams = (RelativeLayout.LayoutParams) beforeView.getLayoutParams();
			beforeParams.width = photoSize;
			beforeParams.height = photoSize;
			beforeView.setLayoutParams(beforeParams);

			RelativeLayout.LayoutParams afterParams = (RelativeLayout.LayoutParams) afterView.getLayoutParams();
			afterParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			afterParams.width = photoSize;
			afterParams.height = photoSize;
			afterView.setLayoutParams(afterParams);
			
			beforeImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReportActivity.this, BodyDataActivity.class);
					intent.putExtra("type", type);
					intent.putExtra("id", id);
					startActivityForResult(intent, 1);
					Config.addActivity(ReportActivity.this);
				}
			});
		}
		// Setting any listener makes the before frame clickable, so a tap on it is consumed there
		// instead of being passed on, even though the listener does nothing.
		beforeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	// contrastLayout
	private void refreshContrasts() {
		// Rebuilt from scratch on each refresh: one header row, then one row for each
		// Constants.TargetList entry in list order.
		contrastLayout.removeAllViews();
		addTargetTitle();
		for (LocaltionData mLocaltionData : Constants.TargetList) {
			View view = getLayoutInflater().inflate(R.layout.report_contrast_item, null);
			TextView titleView = (TextView) view.findViewById(R.id.report_contrast_item_text_title);
			TextView beforeView = (TextView) view.findViewById(R.id.report_contrast_item_text_before);
			TextView afterView = (TextView) view.findViewById(R.id.report_contrast_item_text_after);
			TextView changeView = (TextView) view.findViewById(R.id.report_contrast_item_text_change);

			// Highlights the same column as the header row, so the selected side stands out down
			// the whole table.
			if (type) {
				afterView.setBackgroundResource(R.color.yellow_100);
				afterView.setTextColor(getResources().getColor(R.color.black_70));
			} else {
				beforeView.setBackgroundResource(R.color.yellow_100);
				beforeView.setTextColor(getResources().getColor(R.color.black_70));
			}

			titleView.setText(mLocaltionData.getName());
			// The target's id is the key into the before, after and comparison maps. A missing or
			// empty entry shows "-". Example: "70" in beTargets but no entry in afTargets gives
			// before "70" and after "-".
			String bet = (String) report.getBeTargets().get(mLocaltionData.getId());
			if (bet != null && !bet.isEmpty()) {
				beforeView.setText(bet);
			} else {
				beforeView.setText("-");
			}

			String aft = (String) report.getAfTargets().get(mLocaltionData.getId());
			if (aft != null && !aft.isEmpty()) {
				afterView.setText(aft);
			} else {
				afterView.setText("-");
			}

			String cpt = (String) report.getCompares().get(mLocaltionData.getId());
			if (cpt != null && !cpt.isEmpty()) {
				changeView.setText(cpt);
			} else {
				changeView.setText("-");
			}

			// The row is added before its params are read, because LinearLayout gives it default
			// LinearLayout.LayoutParams. Setting the height to contrastSize makes every row as
			// tall as the measured contrast title layout.
			contrastLayout.addView(view);
			LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			viewParams.height = contrastSize;
			view.setLayoutParams(viewParams);
		}
	}

	/**
	 * The header uses the same item layout as the data rows so its columns line up. Its title cell
	 * keeps the text from the layout.
	 */
	private void addTargetTitle() {
		View view = getLayoutInflater().inflate(R.layout.report_contrast_item, null);

		TextView beforeView = (TextView) view.findViewById(R.id.report_contrast_item_text_before);
		TextView afterView = (TextView) view.findViewById(R.id.report_contrast_item_text_after);
		TextView changeView = (TextView) view.findViewById(R.id.report_contrast_item_text_change);

		if (type) {
			afterView.setBackgroundResource(R.color.yellow_100);
			afterView.setTextColor(getResources().getColor(R.color.black_70));
		} else {
			beforeView.setBackgroundResource(R.color.yellow_100);
			beforeView.setTextColor(getResources().getColor(R.color.black_70));
		}

		beforeView.setText("训练前");
		afterView.setText("训练后");
		changeView.setText("变化");

		contrastLayout.addView(view);
		LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		viewParams.height = contrastSize;
		view.setLayoutParams(viewParams);
	}

	/**
	 * Both the change button and the photo click use request code 1. Only RESULT_OK reloads; any
	 * other result leaves the shown report unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (RESULT_OK == resultCode) {
				go();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reports this screen's resume to the analytics library, paired with the pause call below.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
