/*
 * Shows one body-measurement record, fetched from the server by the "id" intent extra. onCreate
 * binds the views, reads the id, then calls getData, which shows a loading dialog and sends the
 * request through a RequestManager. The reply arrives in a Handler on the UI thread. On success it
 * reads the user's gender and the record photo with Gson, and writes each target's value into the
 * TextView whose tag equals the target key. It then calls initData, which computes BMI and
 * waist-to-hip ratio from the shown text and picks an advice text by gender and ratio band.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.RecordEntity;
import com.velrilia.entity.UserBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * @ClassName:BuildFromInfoActivity
 * @Description:体测变化详情
 */
public class BuildFromInfoActivity extends Activity implements
		View.OnClickListener {

	private ImageButton btnBack; // 返回按钮
	/**
	 * Every view here except tvBMI, tvWHR and tvInfo gets a tag in initView equal to a server
	 * target key, and getData fills it by that tag.
	 */
	private TextView tvUpperarmcircum, tvThighcircum, tvShankcircum,
			tvForerarmcircum, tvHerght, tvBustline, tvWaistline, tvHipline,
			tvZuozijinglilashen60s, tvPushups60s, tvCrunch60s, tvNickcircum,
			tvBMI, tvWHR, tvWeight, tvInfo;// 体测信息、胸围、腰围、臀围、身高、肩、
											// 肢体、体重
	private ImageView ivWeiDu, ivRouRen, ivZhiShu, ivHeight, ivImg;
	private LinearLayout llTop;
	private BufferDialog mBufferDialog; // 加载loading框
	private RequestManager cRequestManager; // 请求
	private Handler cHandler;
	private UserBriefEntity userEntity;
	/**
	 * Maps every target key in the response to its value string, including keys that match no
	 * view.
	 */
	private Map<String, String> loadDatas;
	private String id;
	/**
	 * Gender from the response's userBrief; initData uses the female thresholds only for exactly
	 * "female", so null or any other value gets the male thresholds.
	 */
	private String sex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulidfrom_info);
		initView();
		// The id must be read before getData, which sends it in the request.
		id = getIntent().getStringExtra("id");
		// Runs after initView because the response handler writes into the views found there.
		getData();
		addListener();

	}

	public void initView() {
		llTop = (LinearLayout) findViewById(R.id.ll_buildfrom_top);
		tvInfo = (TextView) findViewById(R.id.tv_buildinfo);

		ivImg = (ImageView) findViewById(R.id.iv_buildfrom_img);

		ivHeight = (ImageView) findViewById(R.id.iv_question_height);
		ivRouRen = (ImageView) findViewById(R.id.iv_question_rourenxing);
		ivWeiDu = (ImageView) findViewById(R.id.iv_question_weidu);
		ivZhiShu = (ImageView) findViewById(R.id.iv_question_zhishu);

		btnBack = (ImageButton) findViewById(R.id.btn_left);// 返回按钮

		tvWeight = (TextView) findViewById(R.id.tv_buildfrom_weight);// 体重
		// Each tag must equal the key used in record.targets; a tag that matches no key leaves its
		// view empty.
		tvWeight.setTag("weight");
		tvHerght = (TextView) findViewById(R.id.tv_buildfrom_height);// 身高
		tvHerght.setTag("height");
		tvUpperarmcircum = (TextView) findViewById(R.id.tv_buildfrom_upperarmcircum);// 上臂围
		tvUpperarmcircum.setTag("upperarmcircum");
		tvBustline = (TextView) findViewById(R.id.tv_buildfrom_bustline);// 胸围
		tvBustline.setTag("bustline");
		tvWaistline = (TextView) findViewById(R.id.tv_buildfrom_waistline);// 腰围
		tvWaistline.setTag("waistline");
		tvHipline = (TextView) findViewById(R.id.tv_buildfrom_hipline);// 臀围
		tvHipline.setTag("hipline");
		tvZuozijinglilashen60s = (TextView) findViewById(R.id.tv_buildfrom_zuozijinglilashen60s);// 坐姿静力拉伸
		tvZuozijinglilashen60s.setTag("zuozijinglilashen");
		tvPushups60s = (TextView) findViewById(R.id.tv_buildfrom_pushups60s);// 俯卧撑
		tvPushups60s.setTag("pushups60s");
		tvCrunch60s = (TextView) findViewById(R.id.tv_buildfrom_crunch60s);// 仰卧起坐
		tvCrunch60s.setTag("crunch60s");
		tvNickcircum = (TextView) findViewById(R.id.tv_buildfrom_nickcircum);// 颈围
		tvNickcircum.setTag("neckcircum");
		tvForerarmcircum = (TextView) findViewById(R.id.tv_buildfrom_forerarmcircum);// 小臂围
		tvForerarmcircum.setTag("forerarmcircum");
		tvThighcircum = (TextView) findViewById(R.id.tv_buildfrom_thighcircum);// 大腿围
		tvThighcircum.setTag("thighcircum");
		tvShankcircum = (TextView) findViewById(R.id.tv_buildfrom_shankcircum);// 小腿围
		tvShankcircum.setTag("shankcircum");
		// BMI and WHR have no tag because they are never filled from the response; initData
		// computes them.
		tvBMI = (TextView) findViewById(R.id.tv_buildfrom_bmi);// BMI
		tvWHR = (TextView) findViewById(R.id.tv_buildfrom_whr);// 腰臀比
	}

	/**
	 * Depends on getData having already written the measurement texts, so it is called only at the
	 * end of the response handler.
	 */
	public void initData() {
		if (tvHerght.getText().toString() != null
				&& !tvHerght.getText().toString().equals("")
				&& tvWeight.getText().toString() != null
				&& !tvWeight.getText().toString().equals("")) {
			// Values are parsed with Integer.parseInt, so only whole-number strings are accepted;
			// anything else throws NumberFormatException.
			double weight = Integer.parseInt(tvWeight.getText().toString());
			// Dividing by 100 turns 175 into 1.75, so weight 70 gives 70 / (1.75 * 1.75) = 22.857,
			// shown as "22.86".
			double height = Integer.parseInt(tvHerght.getText().toString())
					/ 100.00000;
			double bmi = weight / (height * height);
			DecimalFormat df = new DecimalFormat("######0.00");
			tvBMI.setText("" + df.format(bmi));
		}

		// With no hipline the top panel is hidden. With a hipline but no waistline the method
		// returns and leaves the panel as it was.
		if (tvHipline.getText().toString() != null
				&& !tvHipline.getText().toString().equals("")) {
			if (tvWaistline.getText().toString() == null
					|| tvWaistline.getText().toString().equals("")) {
				return;
			}
			llTop.setVisibility(View.VISIBLE);
			double hipline = Integer.parseInt(tvHipline.getText().toString());
			double waistline = Integer
					.parseInt(tvWaistline.getText().toString());
			DecimalFormat df = new DecimalFormat("######0.00");
			// For example, waist 80 and hip 100 display "0.80".
			tvWHR.setText("" + df.format(waistline / hipline));
			// The ratio is formatted again with Locale.US so the decimal separator is a point that
			// parseDouble accepts. Rounding to two places makes the bands below compare the value
			// the user sees, e.g. 0.7496 becomes 0.75.
			double whr = Double.parseDouble(new DecimalFormat("######0.00",
					new DecimalFormatSymbols(Locale.US)).format(waistline / hipline));
			// Female bands split at 0.75 and 0.8, male bands at 0.85 and 0.9; each band sets one
			// advice text.
			if ("female".equals(sex)) {
				if (whr < 0.75) {
					tvInfo.setText("您的体形为全身性脂肪分布，身体目前处于亚健康状态。建议您每周健身2-3次，少食多餐，并养成规律的饮食习惯。");
				} else if (whr >= 0.75 && whr < 0.8) {
					tvInfo.setText("您的体形较为正常，身体比较健康。建议您每周健身2-3次，保持一个良好的锻炼习惯。");
				} else if (whr >= 0.8) {
					tvInfo.setText("您的体形为中心性肥胖，身体目前处于亚健康状态。建议您每周健身3-5次，连续锻练3个月身体会有明显改善，同时请改变不良生活习惯。");
				}
			} else {
				if (whr < 0.85) {
					tvInfo.setText("您的体形为全身性脂肪分布，身体目前处于亚健康状态。建议您每周健身2-3次，少食多餐，并养成规律的饮食习惯。");
				} else if (whr >= 0.85 && whr < 0.9) {
					tvInfo.setText("您的体形较为正常，身体比较健康。建议您每周健身2-4次，保持一个良好的锻炼习惯。");
				} else if (whr >= 0.9) {
					tvInfo.setText("您的体形为中心性肥胖，身体目前处于亚健康状态。建议您每周健身3-5次，连续锻练3个月身体会有明显改善，同时请改变不良生活习惯。");
				}
			}
		} else {
			llTop.setVisibility(View.GONE);
		}
	}

	public void getData() {
		// dialog加载
		mBufferDialog = new BufferDialog(BuildFromInfoActivity.this);
		mBufferDialog.show();
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views
		// directly.
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_BUILDITEM_IFON:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// -1 marks a failed request; the dialog is closed and the views stay empty.
					if (request == -1) {
						mBufferDialog.dismiss();
						return;
					} else {
						String response = data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// When handleCmd returns true, control goes to the outer break and
							// this block does not dismiss the dialog.
							if (!responseManager
									.handleCmd(BuildFromInfoActivity.this)) {
								// Only code 0 is parsed; any other code still reaches the dismiss
								// below.
								if (responseManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									// The same response is read twice: through Gson for the user
									// and record entities, and through org.json from
									// responseManager.getDate() for the targets.
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonObject dataObj = o
											.getAsJsonObject("data");
									JsonObject reObj = dataObj
											.getAsJsonObject("record");
									JsonObject user = dataObj
											.getAsJsonObject("userBrief");
									userEntity = gson.fromJson(user,
											UserBriefEntity.class);
									sex = userEntity.getGender();
									RecordEntity reEntity = gson.fromJson(
											reObj, RecordEntity.class);
									LogUtil.d("url", reEntity.toString());
									// The photo loads only when the record has a non-empty path,
									// which is prefixed with Config.URL_DOMAIN_PHOTO.
									if (reEntity.getPhotoUrl() != null
											&& !reEntity.getPhotoUrl().equals(
													""))
										ImageUitl
												.getImageLoader()
												.displayImage(
														Config.URL_DOMAIN_PHOTO
																+ reEntity
																		.getPhotoUrl(),
														ivImg,
														ImageUitl.options);
									JSONObject json = responseManager
											.getDate();
									JSONObject datas = JSONUitl.getJSONObject(
											json, "record");
									// targets is an object keyed by measurement name; each entry
									// is an object whose "value" field holds the text shown.
									JSONObject lastTargets = JSONUitl
											.getJSONObject(datas, "targets");
									loadDatas = new HashMap<String, String>();
									for (Iterator<String> keys = lastTargets
											.keys(); keys.hasNext();) {
										String key = (String) keys.next();
										LogUtil.d("keys", key);
										JSONObject item = JSONUitl
												.getJSONObject(lastTargets, key);
										loadDatas.put(key, JSONUitl.getString(
												item, "value"));
										// Every key is compared against every tagged view, so the
										// order of keys in the response does not matter.
										if (tvBustline.getTag().equals(key)) {
											tvBustline.setText(JSONUitl
													.getString(item, "value"));
										}
										if (tvCrunch60s.getTag().equals(key)) {
											tvCrunch60s
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}
										if (tvHerght.getTag().equals(key)) {
											tvHerght.setText(JSONUitl
													.getString(item, "value"));
										}
										if (tvHipline.getTag().equals(key)) {
											tvHipline.setText(JSONUitl
													.getString(item, "value"));
										}
										if (tvPushups60s.getTag().equals(key)) {
											tvPushups60s
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}
										if (tvUpperarmcircum.getTag().equals(
												key)) {
											tvUpperarmcircum.setText(JSONUitl
													.getString(item, "value"));
										}

										if (tvWaistline.getTag().equals(key)) {
											tvWaistline.setText(JSONUitl
													.getString(item, "value"));
										}
										if (tvWeight.getTag().equals(key)) {
											tvWeight.setText(JSONUitl
													.getString(item, "value"));
										}
										if (tvZuozijinglilashen60s.getTag()
												.equals(key)) {
											tvZuozijinglilashen60s
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}
										// 颈围
										if (tvNickcircum.getTag().equals(key)) {
											tvNickcircum.setText(JSONUitl
													.getString(item, "value"));
										}
										// 小臂围
										if (tvForerarmcircum.getTag().equals(
												key)) {
											tvForerarmcircum
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										// 大腿围
										if (tvThighcircum.getTag().equals(key)) {
											tvThighcircum.setText(JSONUitl
													.getString(item, "value"));
										}
										// 小腿围
										if (tvShankcircum.getTag().equals(key)) {
											tvShankcircum.setText(JSONUitl
													.getString(item, "value"));
										}

									}
									// Called after the loop so height, weight, waistline and
									// hipline are all in place before the derived values are
									// computed.
									initData();
								}

								mBufferDialog.dismiss();
								break;
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									BuildFromInfoActivity.this, e);
						}
						break;
					}
				default:
					break;
				}
			}
		};
		// The request is sent only after the handler exists; the reply arrives asynchronously as
		// MSG_WHAT_BUILDITEM_IFON.
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getBuildFromInfo(id);// 体测数据请求
	}

	public void addListener() {
		ivHeight.setOnClickListener(this);
		ivRouRen.setOnClickListener(this);
		ivWeiDu.setOnClickListener(this);
		ivZhiShu.setOnClickListener(this);
		// 返回
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each help icon opens WebActivity with type 3 and the same body_help page path, differing
	 * only in the anchor.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {

		case R.id.iv_question_height:
			intent = new Intent(BuildFromInfoActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#height_hash");
			startActivity(intent);
			break;

		case R.id.iv_question_weidu:
			intent = new Intent(BuildFromInfoActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#weidu_hash");
			startActivity(intent);
			break;

		case R.id.iv_question_zhishu:
			intent = new Intent(BuildFromInfoActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#zhishu_hash");
			startActivity(intent);
			break;
		case R.id.iv_question_rourenxing:
			intent = new Intent(BuildFromInfoActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#rouren_hash");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics session covers only the
		// time this screen is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
