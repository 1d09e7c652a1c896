/*
 * Shows the user's own timeline one page at a time. Each page is requested through a
 * RequestManager, and the reply comes back as a message to a Handler. The handler parses the reply
 * with Gson, and also with org.json for course entries. It stores the total page count and turns
 * each list entry into a view chosen by the entry's type string, appending it to one shared
 * LinearLayout. Scrolling to the bottom moves index to the next page and fetches it while loading
 * is clear, and an update broadcast clears the list and restarts from page one.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.entity.ContentEntity;
import com.velrilia.entity.IntentendAttachEntity;
import com.velrilia.entity.IntentendcourseAttachEntity;
import com.velrilia.entity.PageEntity;
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.entity.TypeEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CourseView;
import com.velrilia.view.IntentStartView;
import com.velrilia.view.IntentendView;
import com.velrilia.view.MyView;
import com.velrilia.view.ObservableScrollView;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as click listener only for the publish button; the back button has its own
 * anonymous listener.
 */
public class TimeLineActivity extends Activity implements View.OnClickListener {

	private Button btnPub;
	private ImageButton ibBack;
	private TextView tvTitle;
	private LayoutInflater layoutInflater;

	private LinearLayout llAddview;
	private RequestManager cRequestManager;
	private Handler cHandler;

	private MyPreference pref;

	private BufferDialog mBufferDialog;

	/**
	 * A 1-based page number sent with each request; the scroll listener raises it and the update
	 * broadcast resets it to 1.
	 */
	private int index = 1;

	/**
	 * Set from the start of getData until its reply is handled, so the scroll listener does not
	 * start another fetch while one is pending.
	 */
	private boolean loading;

	private ObservableScrollView sView;

	private MyBroadCastReceiver receiver;

	private LinearLayout llNone;

	/**
	 * The total page count as a string, taken from the last reply's data object and compared with
	 * index to decide whether another page exists.
	 */
	private String page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_time_line);

		// initView must run first because getData shows mBufferDialog and regRecerver registers
		// receiver, and both are created there.
		initView();
		getData();
		addListener();
		regRecerver();
	}

	public void initView() {

		pref = MyPreference.getInstance(this);

		llNone = (LinearLayout) findViewById(R.id.ll_isnone);

		receiver = new MyBroadCastReceiver();

		mBufferDialog = new BufferDialog(this);

		sView = (ObservableScrollView) findViewById(R.id.sv_timeline);

		llAddview = (LinearLayout) findViewById(R.id.ll_time_line_addview);

		btnPub = (Button) findViewById(R.id.btn_right);
		btnPub.setVisibility(View.VISIBLE);
		btnPub.setBackgroundResource(R.drawable.timeline_edit);

		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("时光机");

		ibBack = (ImageButton) findViewById(R.id.btn_lift);

		layoutInflater = getLayoutInflater();

		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				// The bottom is reached when y reaches content height minus viewport height: for
				// example, content 2400 px tall in an 800 px view gives 1600.
				int scrollViewMeasuredHeight = sView.getChildAt(0).getHeight()
						- sView.getHeight();
				if (y >= scrollViewMeasuredHeight && !loading) {
					// For example, with page "3" and index 2, index becomes 3 and page 3 is
					// fetched; with index already 3, a toast reports there is nothing more.
					if (Integer.parseInt(page) > index) {
						index++;
						getData();
					} else {
						ToastUtil.showMessage(TimeLineActivity.this, "没有更多了");
					}
				}

			}
		});

	}

	@SuppressLint("HandlerLeak")
	public void getData() {

		// 指定cHandler，获取消息
		mBufferDialog.show();
		loading = true;

		// A new Handler is created on every call and handed to the new RequestManager below, which
		// sends the reply for this page to it.
		cHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case RequestManager.MSG_WHAT_MY_TIME_LINE:
					Bundle cData = msg.getData();
					mBufferDialog.dismiss();
					loading = false;

					// A request code of -1 stops here, after the dialog is dismissed and loading
					// is cleared, so a later scroll can try again.
					int cResultCode = cData.getInt("request", 0);
					if (cResultCode == -1) {
						return;
					}
					String cdata = cData.getString("response");

					LogUtil.d("timeline", cdata);

					ResponseManager responseManager = new ResponseManager(cdata);

					try {
						// When handleCmd reports that ResponseManager dealt with the reply,
						// nothing is rendered; otherwise only replies with code 0 are drawn.
						boolean handle = responseManager
								.handleCmd(TimeLineActivity.this);
						if (!handle) {
							if (responseManager.getCode() == 0) {

								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								// The raw reply is parsed again as a tree: data.list holds the
								// entries, and the data object itself maps to PageEntity for the
								// total page count.
								JsonObject el = (JsonObject) parser.parse(cdata);

								JsonArray array = el.getAsJsonObject("data")
										.getAsJsonArray("list");
								
								JsonObject pagejson = el.getAsJsonObject("data");

								PageEntity page = gson.fromJson(pagejson,
										PageEntity.class);

								TimeLineActivity.this.page = page.getTotalPage();

								LogUtil.d("page", page.getTotalPage());

								// An empty list on any page shows the placeholder and hides the
								// scroll view that holds the entries.
								if (array == null || array.size() == 0) {
									llNone.setVisibility(View.VISIBLE);
									sView.setVisibility(View.GONE);
								} else {
									llNone.setVisibility(View.GONE);
									sView.setVisibility(View.VISIBLE);
									for (int i = 0; i < array.size(); i++) {

										JsonObject asJsonObject = array.get(i)
												.getAsJsonObject();

										// Each entry is mapped twice: as TypeEntity, to choose a
										// branch by its type string, and as TimeLineEntity, which
										// every view builder receives; entries matching none of
										// the four types are skipped.
										TypeEntity typeEntity = gson.fromJson(
												asJsonObject, TypeEntity.class);

										TimeLineEntity uEntity = gson.fromJson(
												array.get(i),
												TimeLineEntity.class);

										if (typeEntity.getType().equals(
												"intentendcourse")) {

											LogUtil.d("type",
													"intentendcourse");

											// Course entries read their targets with org.json from
											// the same reply at the same index i, so both parsings
											// must see the list in the same order.
											JSONObject obj = responseManager
													.getDate();

											JSONArray list = JSONUitl
													.getJSONArray(obj, "list");
											JSONObject object = list
													.getJSONObject(i);
											JSONObject content = JSONUitl
													.getJSONObject(object,
															"content");
											JSONObject attach = JSONUitl
													.getJSONObject(content,
															"attach");
											JSONObject targets = JSONUitl
													.getJSONObject(attach,
															"targets");
											List<String[]> names = new ArrayList<String[]>();

											// Each key of targets becomes a pair of display name
											// and "value". The name comes from Constants.TargetMap
											// when it has an entry for the key; otherwise the raw
											// key is kept.
											Iterator<String> iterator = targets
													.keys();
											while (iterator.hasNext()) {
												String name = iterator.next();
												JSONObject json = JSONUitl
														.getJSONObject(targets,
																name);

												LocaltionData localtionData = Constants.TargetMap
														.get(name);
												if (localtionData != null) {
													name = localtionData
															.getName();
												}

												names.add(new String[] {
														name,
														JSONUitl.getString(
																json, "value") });
											}

											LogUtil.d("name", names.size() + "");

											// The attach object is mapped on its own to
											// IntentendcourseAttachEntity, while the names list
											// supplies the target labels.
											JsonObject rlt = asJsonObject
													.getAsJsonObject("content")
													.getAsJsonObject("attach");

											IntentendcourseAttachEntity couEntity = gson
													.fromJson(
															rlt,
															IntentendcourseAttachEntity.class);

											addViewIntentendcourse(couEntity,
													uEntity, names);

										} else if (typeEntity.getType().equals(
												"intentrecord")) {
											LogUtil.d("type", "intentrecord");
											// Record and end entries both map attach to
											// IntentendAttachEntity but are drawn by different
											// views, IntentStartView and IntentendView.
											JsonObject rlt = asJsonObject
													.getAsJsonObject("content")
													.getAsJsonObject("attach");
											IntentendAttachEntity endEntity = gson
													.fromJson(
															rlt,
															IntentendAttachEntity.class);
											LogUtil.d("entity",
													endEntity.toString());

											addViewIntentrecord(endEntity,
													uEntity);
										} else if (typeEntity.getType().equals(
												"intentend")) {
											JsonObject rlt = asJsonObject
													.getAsJsonObject("content")
													.getAsJsonObject("attach");
											IntentendAttachEntity endEntity = gson
													.fromJson(
															rlt,
															IntentendAttachEntity.class);

											addViewIntentend(endEntity, uEntity);

											LogUtil.d("entity",
													endEntity.toString());
										} else if (typeEntity.getType().equals(
												"user")) {
											// User entries map the whole content object, not just
											// attach, to ContentEntity.
											JsonObject con = asJsonObject
													.getAsJsonObject("content");
											ContentEntity strEntity = gson
													.fromJson(con,
															ContentEntity.class);

											addViewUser(strEntity, uEntity);

										}
									}
								}

								// The dialog was already dismissed on arrival; this second call
								// follows rendering.
								mBufferDialog.dismiss();
							}
						}
					} catch (ActivityNotFoundException e) {
						// An ActivityNotFoundException from handleCmd is passed to
						// ExceptionHandler. A JSONException from the org.json reads is only
						// printed, and it leaves the rest of that page's entries undrawn.
						ExceptionHandler.handleException(
								TimeLineActivity.this, e);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		};

		cRequestManager = new RequestManager(cHandler);
		// The request is for the current index, so callers must set index before calling getData.
		cRequestManager.myTimeLine(String.valueOf(index));
	}

	public void addListener() {
		btnPub.setOnClickListener(this);
	}

	/**
	 * Each addView method builds its row with the "my" argument and appends it to the end of
	 * llAddview, so rows appear in server order, page after page.
	 */
	public void addViewIntentend(IntentendAttachEntity entity,
			TimeLineEntity uEntity) {
		IntentendView iView = new IntentendView();
		View view = iView.getView(this, "my", entity, uEntity, layoutInflater);
		llAddview.addView(view);
	}
	
	public void addViewIntentrecord(IntentendAttachEntity entity, TimeLineEntity uEntity){
		IntentStartView iView = new IntentStartView();
		View view = iView.getView(this, "my", entity, uEntity, layoutInflater);
		llAddview.addView(view);
	}

	public void addViewIntentendcourse(IntentendcourseAttachEntity entity,
			TimeLineEntity uEntity, List<String[]> names) {
		CourseView iView = new CourseView();
		View view = iView.getView(this, "my", entity, uEntity, names,
				layoutInflater);
		llAddview.addView(view);
	}

	public void addViewUser(ContentEntity entity, TimeLineEntity uEntity) {
		MyView mView = new MyView();
		View view = mView.getView(this, "my", entity, uEntity, layoutInflater);
		llAddview.addView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:

			// The login flag in MyPreference decides between opening the publish screen and
			// offering the login/register dialog.
			if (pref.getIsLog()) {
				Intent intent = new Intent(TimeLineActivity.this,
						TimeLinePublishActivity.class);
				startActivity(intent);
			} else {
				ToRLDialog dialog = new ToRLDialog(this);

				dialog.setMsgView("请登录或注册成为沸腾时刻用户后继续该操作");

				dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {

					@Override
					public void onLogin() {
						// Config.needTurn is set, and this activity is added to Config, when login
						// or registration is started from here.
						Config.needTurn = true;
						Intent intent = new Intent(TimeLineActivity.this,
								LoginActivity.class);
						startActivity(intent);
						Config.addActivity(TimeLineActivity.this);
					}
				});

				dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {

					@Override
					public void onRegister() {
						Config.needTurn = true;
						Intent intent = new Intent(TimeLineActivity.this,
								RegisterActivity.class);
						startActivity(intent);
						Config.addActivity(TimeLineActivity.this);
					}
				});

				// Cancelling runs no action here.
				dialog.setOnCancelListener(new ToRLDialog.OnCancelListener() {

					@Override
					public void onCancel() {

					}
				});

				dialog.show();

			}

			break;
		default:
			break;
		}
	}

	/**
	 * The receiver listens only for the timeline update action and is unregistered in onDestroy.
	 */
	public void regRecerver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.update_timeline");
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velrilia.update_timeline")) {
				// Old rows are removed before page one is fetched again; without this, the first
				// page would be appended after the existing entries. This path does not check
				// loading.
				llAddview.removeAllViews();
				// the list is rebuilt from the first page
				index = 1;
				getData();
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receiver registered in regRecerver is released before the activity is torn down.
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Umeng analytics calls are paired, onResume here and onPause below, to mark when this
		// screen is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
