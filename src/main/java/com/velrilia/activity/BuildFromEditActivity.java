/*
 * Lets the user enter or edit body measurements and timed exercise counts, attach a photo, and
 * send them to the server. onCreate reads the intent's "type" extra; for "update" it loads the
 * record by id, fills each EditText whose tag equals a returned target key, then shows BMI,
 * waist-to-hip ratio and advice text. commit range-checks every filled field, builds parallel key
 * and value lists, and posts them with the chosen photo file as either a new record or an update
 * of id. Each request gets its own Handler, created on the UI thread, so responses are handled
 * there and update the views directly. A successful new commit stores the returned record id and
 * switches type to "update", so later commits edit that same record.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.velrilia.util.Bimp;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 即时体态数据录入或修改
 */
public class BuildFromEditActivity extends Activity implements OnClickListener {

	/**
	 * Row holding the computed results; setInfo hides it when hip is empty and shows it once both
	 * waist and hip have values.
	 */
	private LinearLayout llTop;
	private ImageButton btnBack;
	private ImageView iView;
	private Button btnTakePhoto, btnCommit;
	/**
	 * Each field gets a tag in initView; that tag is both the key getData matches against and the
	 * key commit sends for it.
	 */
	private EditText edHerght, edWeight, edUpperarmcircum, edForerarmcircum,
			edThighcircum, edShankcircum, edBustline, edWaistline, edHipline,
			edZuozijinglilashen60s, edPushups60s, edCrunch60s, edNickcircum;
	private TextView tvBMI, tvWHR, tvInfo;
	private ImageView ivQuestionHeight, ivQuestionWeiDu, ivQuestionZhiShu,
			ivQuestionRouRen;
	/**
	 * Raw text read from each field in commit; an empty string means the field was left blank,
	 * which skips its range check, but it is still sent.
	 */
	private String height = "", weight = "", upperarmcircum = "",
			bustline = "", waistline = "", hipline = "",
			zuozijinglilashen60s = "", pushups60s = "", crunch60s = "",
			nickcircum = "", forerarmcircum = "", thighcircum = "",
			shankcircum = "", BMI = "", WHR = "";
	/**
	 * keys and values are parallel lists: entry i of keys names entry i of values. The commit
	 * button clears both before each commit, so repeated submits do not append a second copy of
	 * every field.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
	/**
	 * Last image picked from the gallery, decoded at reduced size.
	 */
	Bitmap myBitmap;

	// 拍照部分
	private static final int TAKE_PICTURE = 0;
	public static final String INTENT_ACTION = "com.estate.ui.picture";
	/**
	 * Full path of the camera output file, set in photo() and decoded again when the camera result
	 * arrives.
	 */
	private String path = "";
	/**
	 * Image file sent with commit; it stays null until a photo is taken or picked, and each new
	 * photo replaces it.
	 */
	private File file = null;

	// 网络
	private Handler cHandler;
	/**
	 * Rebuilt with a fresh Handler for every request, so only the handler of the latest request
	 * receives results.
	 */
	private RequestManager cRequestManager;

	// 布局
	private LinearLayout llNew;

	// Data
	private String photo = "";
	/**
	 * Gender taken from the last server response; setInfo reads it to choose its thresholds, and
	 * is only called after a response has set it.
	 */
	private String sex;
	/**
	 * type is "new" or "update" and decides both llNew's visibility and which request commit
	 * sends. id is the record id, from the intent or from a successful new commit.
	 */
	private String type, id;
	private BufferDialog mBufferDialog;
	private MyPreference pref;

	/**
	 * Every target key and its "value" from the loaded record, including keys that match no field.
	 */
	private Map<String, String> loadDatas;

	/**
	 * initView must run first because getData, setData and addListener all use the views it finds.
	 * getData returns at once; the fields are filled later, when its response arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulidfrom_edit);
		initView();

		type = getIntent().getStringExtra("type");
		if (type.equals("update")) {
			id = getIntent().getStringExtra("id");
			getData(); // 获取数据，更新
		}
		setData(); // 需不需要设置第一次可录入
		addListener();
	}

	/**
	 * Besides finding the views, each measurement field gets a tag that equals its server key, so
	 * incoming targets can be matched to fields by comparing strings.
	 */
	public void initView() {
		llTop = (LinearLayout) findViewById(R.id.ll_buildfrom_top);
		pref = MyPreference.getInstance(this);
		tvInfo = (TextView) findViewById(R.id.tv_buildinfo);
		ivQuestionHeight = (ImageView) findViewById(R.id.iv_question_height);
		ivQuestionRouRen = (ImageView) findViewById(R.id.iv_question_rourenxing);
		ivQuestionWeiDu = (ImageView) findViewById(R.id.iv_question_weidu);
		ivQuestionZhiShu = (ImageView) findViewById(R.id.iv_question_zhishu);
		llNew = (LinearLayout) findViewById(R.id.ll_from_new);
		btnBack = (ImageButton) findViewById(R.id.btn_left);
		btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		iView = (ImageView) findViewById(R.id.iv_buildfrom_img);
		btnCommit = (Button) findViewById(R.id.btn_buildfrom_commit);
		edWeight = (EditText) findViewById(R.id.buildfrom_weight);
		edWeight.setTag("weight");
		edHerght = (EditText) findViewById(R.id.buildfrom_height);
		edHerght.setTag("height");
		edUpperarmcircum = (EditText) findViewById(R.id.buildfrom_upperarmcircum);
		edUpperarmcircum.setTag("upperarmcircum");
		edBustline = (EditText) findViewById(R.id.buildfrom_bustline);
		edBustline.setTag("bustline");
		edWaistline = (EditText) findViewById(R.id.buildfrom_waistline);
		edWaistline.setTag("waistline");
		edHipline = (EditText) findViewById(R.id.buildfrom_hipline);
		edHipline.setTag("hipline");
		edZuozijinglilashen60s = (EditText) findViewById(R.id.buildfrom_zuozijinglilashen60s);
		// The tag is "zuozijinglilashen", without the "60s" suffix of the field name; commit uses
		// the same key.
		edZuozijinglilashen60s.setTag("zuozijinglilashen");
		edPushups60s = (EditText) findViewById(R.id.buildfrom_pushups60s);
		edPushups60s.setTag("pushups60s");

		edCrunch60s = (EditText) findViewById(R.id.buildfrom_crunch60s);
		edCrunch60s.setTag("crunch60s");
		edNickcircum = (EditText) findViewById(R.id.buildfrom_nickcircum);
		// The tag is "neckcircum", not the field's spelling; getData and commit both rely on this
		// exact string.
		edNickcircum.setTag("neckcircum");
		edForerarmcircum = (EditText) findViewById(R.id.buildfrom_forerarmcircum);
		edForerarmcircum.setTag("forerarmcircum");
		edThighcircum = (EditText) findViewById(R.id.buildfrom_thighcircum);
		edThighcircum.setTag("thighcircum");
		edShankcircum = (EditText) findViewById(R.id.buildfrom_shankcircum);
		edShankcircum.setTag("shankcircum");
		tvBMI = (TextView) findViewById(R.id.buildfrom_bmi);
		tvWHR = (TextView) findViewById(R.id.buildfrom_whr);
	}

	/**
	 * When creating, llNew is always hidden. When editing, it is shown only if the stored
	 * preference returns the string "true".
	 */
	public void setData() {
		if (type.equals("new")) {
			llNew.setVisibility(View.GONE);
		} else {
			if (pref.getCanCreate().equals("true")) {
				llNew.setVisibility(View.VISIBLE);
			} else {
				llNew.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Computes waist divided by hip, shows it to two decimals, and picks an advice text from
	 * thresholds that depend on sex. Example: waist 70 and hip 95 give 0.7368, shown as "0.74";
	 * for "female" that is below 0.75, so the first message is used. Both fields must hold whole
	 * numbers, since they are read with Integer.parseInt.
	 */
	public void setInfo() {
		if (edHipline.getText().toString() == null
				|| edHipline.getText().toString().equals("")) {
			// An empty hip hides the result row. An empty waist only returns, so the row keeps its
			// current visibility.
			llTop.setVisibility(View.GONE);
			return;
		} else {
			if (edWaistline.getText().toString() == null
					|| edWaistline.getText().toString().equals("")) {
				return;
			} else {
				llTop.setVisibility(View.VISIBLE);

				// WHR corpulence
				double Hipline = Integer.parseInt(edHipline.getText()
						.toString());
				double Waistline = Integer.parseInt(edWaistline.getText()
						.toString());
				// The displayed text uses the default locale, which may use a comma as decimal
				// separator; the second format below forces US symbols so Double.parseDouble
				// receives a dot.
				DecimalFormat df = new DecimalFormat("######0.00");
				tvWHR.setText(String.valueOf(df.format(Waistline / Hipline)));
				double whr = Double.parseDouble(new DecimalFormat("######0.00",
						new DecimalFormatSymbols(Locale.US)).format(Waistline / Hipline));

				// Any gender other than "female" uses the second set of limits: below 0.85, from
				// 0.85 up to 0.9, and 0.9 or more.
				if (sex.equals("female")) {
					if (whr < 0.75) {
						tvInfo.setText("您的体形为全身性脂肪分布，身体目前处于亚健康状态。建议您每周健身2-3次，少食多餐，并养成规律的饮食习惯。");
					} else if (whr >= 0.75 && whr < 0.80) {
						tvInfo.setText("您的体形较为正常，身体比较健康。建议您每周健身2-3次，保持一个良好的锻炼习惯。");
					} else if (whr >= 0.80) {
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
			}
		}

	}

	/**
	 * Recomputes BMI and the waist-to-hip ratio from the fields, without the advice text; each
	 * value is updated only when both of its inputs are non-empty.
	 */
	public void initData() {
		// bmi
		if ((edHerght.getText().toString() == null || edHerght.getText()
				.toString().equals(""))
				|| (edWeight.getText().toString() == null || edWeight.getText()
						.toString().equals(""))) {
		} else {
			double weight = Integer.parseInt(edWeight.getText().toString());
			// Height is divided by 100.0 rather than 100 so the division is in floating point;
			// integer division would turn 175 into 1. Example: weight 70 and height 175 give 70 /
			// (1.75 × 1.75) = 22.857, shown as "22.86".
			double c = Integer.parseInt(edHerght.getText().toString()) / 100.0;
			double bim = weight / (c * c);
			DecimalFormat df = new DecimalFormat("######0.00");
			tvBMI.setText(String.valueOf(df.format(bim)) + "");
		}

		// WHR corpulence
		if ((edHipline.getText().toString() == null || edHipline.getText()
				.toString().equals(""))
				|| (edWaistline.getText().toString() == null || edWaistline
						.getText().toString().equals(""))) {
		} else {
			double Hipline = Integer
					.parseInt(edHipline.getText().toString() + "");
			double Waistline = Integer
					.parseInt(edWaistline.getText().toString() + "");
			DecimalFormat df = new DecimalFormat("######0.00");
			tvWHR.setText(String.valueOf(df.format(Waistline / Hipline)) + "");
		}
	}

	/**
	 * 获取当前体态数据
	 */
	public void getData() {
		// The buffer dialog stays up until the response handler dismisses it.
		mBufferDialog = new BufferDialog(BuildFromEditActivity.this);
		mBufferDialog.show();

		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_BUILDITEM_IFON:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);

					// A request value of -1 marks a failed call. Nothing is parsed, the dialog
					// is dismissed and a message is shown.
					if (request == -1) {
						mBufferDialog.dismiss();
						ToastUtil.showMessage(BuildFromEditActivity.this, "获取数据失败");// 失败
					} else {

						String response = data.getString("response");
						LogUtil.d("upload", response);

						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// The response is processed here only when handleCmd returns false;
							// when it returns true, ResponseManager has dealt with the response
							// itself.
							if (!responseManager
									.handleCmd(BuildFromEditActivity.this)) {
								// Code 0 means success. Any other code skips parsing, and the
								// dialog is still dismissed below.
								if (responseManager.getCode() == 0) {
									final Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									// Gson reads the record and user brief from the raw response;
									// the targets are read again further down through
									// responseManager.getDate with org.json.
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonObject dataObj = o
											.getAsJsonObject("data");
									JsonObject reObj = dataObj
											.getAsJsonObject("record");
									RecordEntity reEntity = gson.fromJson(
											reObj, RecordEntity.class);

									JsonObject user = dataObj
											.getAsJsonObject("userBrief");
									UserBriefEntity userEntity = gson.fromJson(
											user, UserBriefEntity.class);
									// Must be set before setInfo runs at the end of this branch,
									// which chooses thresholds by this value.
									sex = userEntity.getGender();

									// 体态照片
									LogUtil.d("url", reEntity.toString());
									// The photo is loaded only when the record has a non-empty
									// relative URL, which is appended to Config.URL_DOMAIN_PHOTO.
									if (reEntity.getPhotoUrl() == null
											|| reEntity.getPhotoUrl().equals("")) {
									} else {
										ImageUitl
												.getImageLoader()
												.displayImage(
														Config.URL_DOMAIN_PHOTO
																+ reEntity
																		.getPhotoUrl(),
														iView,
														ImageUitl.options);
									}

									JSONObject json = responseManager.getDate();

									JSONObject datas = JSONUitl.getJSONObject(
											json, "record");

									// targets maps each measurement key to an object whose "value"
									// entry holds the stored number as text.
									JSONObject lastTargets = JSONUitl
											.getJSONObject(datas,
													"targets");

									loadDatas = new HashMap<String, String>();

									// This local iterator hides the keys list field; the field is
									// not changed here.
									Iterator<String> keys = lastTargets.keys();
									while (keys.hasNext()) {
										String key = keys.next();
										LogUtil.d("keys", key);
										JSONObject item = JSONUitl
												.getJSONObject(lastTargets, key);
										loadDatas.put(key, JSONUitl.getString(
												item, "value"));
										// Tags are unique, so each key fills at most one field;
										// keys with no matching tag are kept only in loadDatas.
										if (edBustline.getTag().equals(key)) {
											edBustline.setText(JSONUitl
													.getString(item,
															"value"));
										}

										if (edCrunch60s.getTag().equals(key)) {
											edCrunch60s
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edHerght.getTag().equals(key)) {
											edHerght.setText(JSONUitl
													.getString(item,
															"value"));
										}

										if (edHipline.getTag().equals(key)) {
											edHipline
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edPushups60s.getTag().equals(key)) {
											edPushups60s
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edUpperarmcircum.getTag().equals(
												key)) {
											edUpperarmcircum
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edWaistline.getTag().equals(key)) {
											edWaistline
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edWeight.getTag().equals(key)) {
											edWeight.setText(JSONUitl
													.getString(item,
															"value"));
										}

										if (edZuozijinglilashen60s.getTag()
												.equals(key)) {
											edZuozijinglilashen60s
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edNickcircum.getTag().equals(key)) {
											edNickcircum
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edForerarmcircum.getTag().equals(
												key)) {
											edForerarmcircum
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edThighcircum.getTag().equals(key)) {
											edThighcircum
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

										if (edShankcircum.getTag().equals(key)) {
											edShankcircum
													.setText(JSONUitl
															.getString(item,
																	"value"));
										}

									}

									// Runs after the loop so BMI and the ratio use the filled
									// fields, and setInfo runs after sex was set above.
									initData();
									setInfo();
								}
								mBufferDialog.dismiss();
							}

						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									BuildFromEditActivity.this, e);
						}

					}
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getBuildFromInfo(id);
	}

	/**
	 * The four help icons share the activity's onClick; every other control gets its own anonymous
	 * listener.
	 */
	public void addListener() {
		ivQuestionHeight.setOnClickListener(this);
		ivQuestionRouRen.setOnClickListener(this);
		ivQuestionWeiDu.setOnClickListener(this);
		ivQuestionZhiShu.setOnClickListener(this);

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnTakePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getDialogRight();
			}
		});

		btnCommit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				keys.clear();
				values.clear();
				commit();
			}
		});

		// On focus loss (arg1 false), BMI is recomputed with the same formula as initData, once
		// both height and weight are non-empty.
		edHerght.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					if ((edWeight.getText().toString() == null || edWeight
							.getText().toString().equals(""))
							|| (edHerght.getText().toString() == null || edHerght
									.getText().toString().equals(""))) {
					} else {
						double weight = Integer.parseInt(edWeight.getText()
								.toString());
						double c = Integer
								.parseInt(edHerght.getText().toString()) / 100.0;
						double bim = weight / (c * c);
						DecimalFormat df = new DecimalFormat("######0.00");
						tvBMI.setText(String.valueOf(df.format(bim)) + "");
					}
				}
			}
		});

		// Mirrors the height listener, so BMI updates whichever of the two fields is left last.
		edWeight.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					if ((edHerght.getText().toString() == null || edHerght
							.getText().toString().equals(""))
							|| (edWeight.getText().toString() == null || edWeight
									.getText().toString().equals(""))) {

					} else {
						double weight = Integer.parseInt(edWeight.getText()
								.toString());
						double c = Integer
								.parseInt(edHerght.getText().toString()) / 100.0;
						double bim = weight / (c * c);
						DecimalFormat df = new DecimalFormat("######0.00");
						tvBMI.setText(String.valueOf(df.format(bim)) + "");
					}
				}
			}
		});

		// Only the ratio text is refreshed here; the advice text and llTop change only through
		// setInfo.
		edWaistline.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					if ((edHipline.getText().toString() == null || edHipline
							.getText().toString().equals(""))
							|| (edWaistline.getText().toString() == null || edWaistline
									.getText().toString().equals(""))) {

					} else {
						// WHR corpulence
						double Hipline = Integer.parseInt(edHipline.getText()
								.toString());
						double Waistline = Integer
								.parseInt(edWaistline.getText().toString());
						DecimalFormat df = new DecimalFormat("######0.00");
						tvWHR.setText(String
								.valueOf(df.format(Waistline / Hipline)));
					}
				}
			}
		});
		// Mirrors the waist listener, recomputing the ratio when hip loses focus.
		edHipline.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					if ((edWaistline.getText().toString() == null || edWaistline
							.getText().toString().equals(""))

					|| (edHipline.getText().toString() == null || edHipline
							.getText().toString().equals(""))) {
					} else {
						// WHR corpulence
						double Hipline = Integer.parseInt(edHipline.getText()
								.toString());
						double Waistline = Integer
								.parseInt(edWaistline.getText().toString());
						DecimalFormat df = new DecimalFormat("######0.00");
						tvWHR.setText(String
								.valueOf(df.format(Waistline / Hipline)));
					}
				}
			}
		});

	}

	/**
	 * Reads every field and checks each non-empty one against an inclusive range, stopping at the
	 * first failure with a toast and sending nothing. Example: height 80 and 260 pass, while 79 or
	 * 261 are rejected. Values must be whole numbers because they are read with Integer.parseInt.
	 */
	public void commit() {
		height = edHerght.getText().toString();
		weight = edWeight.getText().toString();
		upperarmcircum = edUpperarmcircum.getText().toString();
		bustline = edBustline.getText().toString();
		waistline = edWaistline.getText().toString();
		hipline = edHipline.getText().toString();
		zuozijinglilashen60s = edZuozijinglilashen60s.getText().toString();
		pushups60s = edPushups60s.getText().toString();
		crunch60s = edCrunch60s.getText().toString();
		nickcircum = edNickcircum.getText().toString();
		forerarmcircum = edForerarmcircum.getText().toString();
		shankcircum = edShankcircum.getText().toString();
		thighcircum = edThighcircum.getText().toString();
		if (height != null && !height.equals("")) {
			if (Integer.parseInt(height) > 260 || Integer.parseInt(height) < 80) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的身高");
				return;
			}
		}
		if (weight != null && !weight.equals("")) {
			if (Integer.parseInt(weight) > 350 || Integer.parseInt(weight) < 20) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的体重");
				return;
			}
		}
		if (nickcircum != null && !nickcircum.equals("")) {
			if (Integer.parseInt(nickcircum) > 80
					|| Integer.parseInt(nickcircum) < 10) {
				ToastUtil.showMessage(BuildFromEditActivity.this, " 请输入正确的颈围");
				return;
			}
		}
		if (forerarmcircum != null && !forerarmcircum.equals("")) {
			if (Integer.parseInt(forerarmcircum) > 80
					|| Integer.parseInt(forerarmcircum) < 10) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入有效的前臂围");
				return;
			}
		}
		if (upperarmcircum != null && !upperarmcircum.equals("")) {
			if (Integer.parseInt(upperarmcircum) > 100
					|| Integer.parseInt(upperarmcircum) < 3) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的上臂围");
				return;
			}
		}
		if (bustline != null && !bustline.equals("")) {
			if (Integer.parseInt(bustline) > 260
					|| Integer.parseInt(bustline) < 20) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的胸围");
				return;
			}
		}
		if (waistline != null && !waistline.equals("")) {
			if (Integer.parseInt(waistline) > 200
					|| Integer.parseInt(waistline) < 10) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的腰围");
				return;
			}
		}
		if (hipline != null && !hipline.equals("")) {
			if (Integer.parseInt(hipline) > 260
					|| Integer.parseInt(hipline) < 10) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的臀围");
				return;
			}
		}
		if (thighcircum != null && !thighcircum.equals("")) {
			if (Integer.parseInt(thighcircum) > 160
					|| Integer.parseInt(thighcircum) < 5) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的大腿围");
				return;
			}
		}
		if (shankcircum != null && !shankcircum.equals("")) {
			if (Integer.parseInt(shankcircum) > 100
					|| Integer.parseInt(shankcircum) < 1) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确的小腿围");
				return;
			}
		}
		// The only range that accepts negative values: anything from -50 to 50 passes.
		if (zuozijinglilashen60s != null && !zuozijinglilashen60s.equals("")) {
			if (Integer.parseInt(zuozijinglilashen60s) > 50
					|| Integer.parseInt(zuozijinglilashen60s) < -50) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确坐姿静力拉伸长度");
				return;
			}
		}
		if (pushups60s != null && !pushups60s.equals("")) {
			if (Integer.parseInt(pushups60s) > 220
					|| Integer.parseInt(pushups60s) < 1) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确一分钟俯卧撑次数");
				return;
			}
		}
		if (crunch60s != null && !crunch60s.equals("")) {
			if (Integer.parseInt(crunch60s) > 420
					|| Integer.parseInt(crunch60s) < 1) {
				ToastUtil.showMessage(BuildFromEditActivity.this, "请输入正确一分钟仰卧起坐次数");
				return;
			}
		}
		// The keys must stay in the same order as the values added below; they are the same
		// strings as the field tags.
		keys.add("height");
		keys.add("weight");
		keys.add("upperarmcircum");
		keys.add("bustline");
		keys.add("waistline");
		keys.add("hipline");
		keys.add("zuozijinglilashen");
		keys.add("pushups60s");
		keys.add("crunch60s");
		keys.add("neckcircum");
		keys.add("forerarmcircum");
		keys.add("thighcircum");
		keys.add("shankcircum");

		values.add(height);
		values.add(weight);
		values.add(upperarmcircum);
		values.add(bustline);
		values.add(waistline);
		values.add(hipline);
		values.add(zuozijinglilashen60s);
		values.add(pushups60s);
		values.add(crunch60s);
		values.add(nickcircum);
		values.add(forerarmcircum);
		values.add(thighcircum);
		values.add(shankcircum);

		// The dialog is dismissed by whichever response branch below handles the result.
		mBufferDialog = new BufferDialog(BuildFromEditActivity.this);
		mBufferDialog.show();
		// One handler serves both requests: MSG_WHAT_COMMITFROM answers a new record, and
		// MSG_WHAT_BUILDITEM_EDIT answers an update.
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_COMMITFROM:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);

					if (request == -1) {
						mBufferDialog.dismiss();
						ToastUtil.showMessage(BuildFromEditActivity.this, "提交失败");// 失败
					} else {

						String response = data.getString("response");
						LogUtil.d("upload", response);

						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager
									.handleCmd(BuildFromEditActivity.this)) {
								if (responseManager.getCode() == 0) {

									final Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonObject dataObj = o
											.getAsJsonObject("data");
									JsonObject user = dataObj
											.getAsJsonObject("userBrief");
									JsonPrimitive recordId = dataObj
											.getAsJsonPrimitive("recordId");
									// The new record's id is stored so that, with type switched to
									// "update" below, the next commit updates this record instead
									// of creating another.
									id = gson.fromJson(recordId, String.class);

									UserBriefEntity userEntity = gson
											.fromJson(user,
													UserBriefEntity.class);

									ToastUtil.showMessage(
											BuildFromEditActivity.this, "提交成功");
									// Lets any receiver registered for this action refresh its
									// data.
									Intent intent = new Intent(
											"com.velrilia.updata.buildfrom.refresh");
									sendBroadcast(intent);
									sex = userEntity.getGender();
									type = "update";
									setInfo();
									// Moving focus to the result row takes it away from the edited
									// field, which fires that field's focus-loss listener and
									// refreshes BMI or the ratio.
									llTop.setFocusable(true);
									llTop.setFocusableInTouchMode(true);
									llTop.requestFocus();
								} else {
									ToastUtil.showMessage(
											BuildFromEditActivity.this, "提交失败");
								}
								mBufferDialog.dismiss();
							}

						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									BuildFromEditActivity.this, e);
						}
					}
					break;
				// An update answer carries no new record id, so id keeps its current value.
				case RequestManager.MSG_WHAT_BUILDITEM_EDIT:
					Bundle data2 = msg.getData();
					int request2 = data2.getInt("request", 0);

					if (request2 == -1) {
						mBufferDialog.dismiss();
						ToastUtil.showMessage(BuildFromEditActivity.this, "提交失败");// 失败
					} else {

						String response2 = data2.getString("response");
						LogUtil.d("upload", response2);

						ResponseManager responseManager2 = new ResponseManager(
								response2);
						try {
							if (!responseManager2
									.handleCmd(BuildFromEditActivity.this)) {
								if (responseManager2.getCode() == 0) {

									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(response2);
									JsonObject dataObj = o
											.getAsJsonObject("data");
									JsonObject user = dataObj
											.getAsJsonObject("userBrief");
									UserBriefEntity userEntity = gson
											.fromJson(user,
													UserBriefEntity.class);

									ToastUtil.showMessage(
											BuildFromEditActivity.this, "提交成功");

									sex = userEntity.getGender();
									setInfo();
									llTop.setFocusable(true);
									llTop.setFocusableInTouchMode(true);
									llTop.requestFocus();
								} else {
									ToastUtil.showMessage(
											BuildFromEditActivity.this, "提交失败");
								}
								mBufferDialog.dismiss();
							}

						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									BuildFromEditActivity.this, e);
						}
					}
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		// The type chooses between creating and updating; file is null when no photo was taken or
		// picked.
		if (type.equals("new")) {
			cRequestManager.commitBuild(file, keys, values);
		} else {
			cRequestManager.updateBuildFrom(file, keys, values, id);
		}
	}

	/**
	 * 拍照 dialog
	 */

	private void getDialogRight() {

		// Builds a bottom action sheet: the "title" view becomes the gallery choice (request code
		// 2), "content" the camera choice (TAKE_PICTURE), and "content2" is hidden.
		final Dialog dlg = new Dialog(this, R.style.Translucent_NoTitle);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.actionsheet, null);
		// A minimum width larger than any screen makes the sheet stretch to the full width the
		// window allows.
		layout.setMinimumWidth(10000);
		TextView mContent = (TextView) layout.findViewById(R.id.content);
		mContent.setVisibility(View.VISIBLE);
		mContent.setText("拍照");
		TextView mContent2 = (TextView) layout.findViewById(R.id.content2);
		mContent2.setVisibility(View.GONE);
		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);

		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18f);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("从手机相册中选择");

		mTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

				// Opens a picker for JPEG content; the chosen Uri comes back in onActivityResult
				// under request code 2.
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.addCategory(Intent.CATEGORY_OPENABLE);
				getImage.setType("image/jpeg");
				startActivityForResult(getImage, 2);
			}
		});
		mContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				photo();
			}
		});

		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		// Gravity.BOTTOM anchors the sheet to the bottom edge of the screen.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();
	}

	/**
	 * Asks the camera app to write a full-size JPEG to a timestamped file and stores its path for
	 * the result handler. When external storage is not mounted, savePath stays empty and the file
	 * name alone is used.
	 */
	public void photo() {
		String savePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/estate/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		}

		// The timestamp is precise to the second, so photos taken within the same second get the
		// same name.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		String fileName = "home_" + timeStamp + ".jpg";// 照片命名
		File out = new File(savePath, fileName);
		Uri uri = Uri.fromFile(out);
		path = savePath + fileName;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // action必须为
														// android.media.action.IMAGE_CAPTURE
		startActivityForResult(intent, TAKE_PICTURE);
	}

	/**
	 * Ignores every result that is not RESULT_OK, so a cancelled picker or camera leaves file and
	 * the preview unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			if (requestCode == 2) {
				Uri originalUri = data.getData();
				try {

					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					// An inSampleSize of 4 decodes every fourth pixel in each direction; for
					// example, a 4000×3000 image becomes 1000×750, one sixteenth of the memory.
					bitmapOptions.inSampleSize = 4;

					InputStream in = getContentResolver().openInputStream(originalUri);
					try {
						myBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
					} finally {
						// The stream is closed in finally, so it is released even when decoding
						// throws.
						in.close();
					}
					iView.setImageBitmap(myBitmap);
					// Turns the decoded bitmap into the file that commit uploads. Any exception is
					// only printed, and file keeps its previous value.
					file = ImageUitl.bitmapToFile(BuildFromEditActivity.this,
							myBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			switch (requestCode) {

			case TAKE_PICTURE:// 拍照结果回调
				Intent intent = new Intent();
				intent.setAction(INTENT_ACTION);
				// Decodes the camera output from the path that photo() saved before starting the
				// camera.
				Bitmap bm = Bimp.decodeBitmap(path);// 获取到了照片
				iView.setImageBitmap(bm);
				file = ImageUitl.bitmapToFile(BuildFromEditActivity.this, bm); // 获得了照片的file对象
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 将Bitmap转换成字符串
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = "";

		if (bitmap != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				bos.flush();
				bos.close();
				byte[] bitmapByte = bos.toByteArray();
				result = Base64.encodeToString(bitmapByte, Base64.DEFAULT);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Each help icon opens WebActivity with type 3 and the same title; only the "id" extra
	 * changes, and its fragment names the help section to show.
	 */
	@Override
	public void onClick(View arg0) {
		Intent intent;
		switch (arg0.getId()) {
		case R.id.iv_question_height:

			intent = new Intent(BuildFromEditActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#height_hash");
			startActivity(intent);
			break;

		case R.id.iv_question_weidu:
			intent = new Intent(BuildFromEditActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#weidu_hash");
			startActivity(intent);
			break;

		case R.id.iv_question_zhishu:
			intent = new Intent(BuildFromEditActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#zhishu_hash");
			startActivity(intent);
			break;
		case R.id.iv_question_rourenxing:
			intent = new Intent(BuildFromEditActivity.this, WebActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("title", "说明");
			intent.putExtra("id", "/pages/assets?page=body_help#rouren_hash");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * MobclickAgent.onResume here and onPause below are paired so the analytics library can time
	 * each visit to this screen.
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
