/*
 * Shows the private-message conversation with the user whose id arrives as the "id" intent extra,
 * loading older pages on demand, sending new messages and polling for new ones. onCreate builds
 * the views and starts a background thread that triggers letterRef every 15 seconds, requests the
 * first page through getLetter, wires the listeners, and starts a 100 ms timer that keeps the
 * scroll view at the bottom while the input method is active. getLetter appends server pages to
 * the shared list, while sendLetter and letterRef put new entries in front of it and hand the
 * result to the adapter. lastId holds the newest known message id and is sent with each poll, and
 * index is the next page to fetch. onDestroy stops the timer and thread and drops queued refresh
 * messages.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.LetterInfoAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.LetterInfoEntity;
import com.velrilia.entity.SessionBriefEntity;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @Description: 私信详情
 */
public class LetterActivity extends Activity {
	/**
	 * Id of the other user; sent as toUserId when paging, passed to the send and refresh requests,
	 * and given to the adapter.
	 */
	private String id;
	// 头部返回按钮
	private ImageButton btnBack;
	// 标题信息
	private TextView tvTitle;
	// 发送信息按钮
	private LinearLayout btnSend;
	// 获取内容
	private EditText edContent;
	// 加载更多按钮
	private LinearLayout llMore;
	/**
	 * Outer scroll view that the timer and the input's touch listener scroll to the bottom.
	 */
	private ScrollView sView;
	// 私信列表
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Inner list taken from the pull-to-refresh wrapper; setSelection on it moves to the end after
	 * updates.
	 */
	private ListView lView;
	// 绑定适配器
	private LetterInfoAdapter adapter;

	// 对话框
	private BufferDialog mBufferDialog;
	// 网络访问中介者
	private RequestManager cRequestManager;

	// 总页数
	private String page;
	/**
	 * Handler for sendLetter and letterRef responses, replaced on each call; getLetter declares a
	 * local handler of the same name, so it never touches this field.
	 */
	private Handler cHandler;
	// 分页数
	private int index = 1;
	// 获取私信id
	private String lastId = "";
	/**
	 * Runs the delayed scroll-and-focus runnables posted by the timer handler and the input's
	 * touch listener.
	 */
	private Handler mHandler = new Handler();
	// 简要信息实体类
	private SessionBriefEntity sessionBrief;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter);

		// Read before initView because the adapter is built with this id.
		id = getIntent().getStringExtra("id");

		initView();
		getLetter();
		addListener();

		// Started last, once sView and edContent exist, because the timer's first tick fires at
		// once.
		loadStart();
	}

	/**
	 * @Description: 初始化视图控件
	 */
	public void initView() {
		sView = (ScrollView) findViewById(R.id.sl_letter);
		llMore = (LinearLayout) findViewById(R.id.ll_more);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_letter);
		lView = mPullToRefreshListView.getRefreshableView();
		// Pull gestures are off; older pages load only through the llMore button.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		btnSend = (LinearLayout) findViewById(R.id.comment_layout_write_send);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		btnBack = (ImageButton) findViewById(R.id.btn_lift);
		edContent = (EditText) findViewById(R.id.ed_letter_content);

		adapter = new LetterInfoAdapter(this, null, id);
		lView.setAdapter(adapter);
		// The polling thread starts here, so the first refresh comes 15 seconds later, normally
		// after getLetter's response has set lastId.
		pollThread = new Thread(new MyThread());
		pollThread.start();
	}

	/**
	 * @Description: 开始
	 */
	public void loadStart() {
		loadTimer = new Timer();
		// Created on the UI thread in onCreate, so handleMessage runs there and may touch views,
		// while the Timer thread only sends message 1.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (im.isActive()) {
						mHandler.postDelayed(new Runnable() {
							public void run() {
								sView.fullScroll(ScrollView.FOCUS_DOWN);
								edContent.requestFocus();
							}
						}, 100);
					}
				}
			}
		};
		// With delay 0 and period 100 ms, every tenth of a second an active input method causes a
		// scroll down and refocus 100 ms later, until onDestroy cancels the timer.
		loadTimer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 100);
	}

	/**
	 * @Description: 获取私信
	 */
	public void getLetter() {

		mBufferDialog = new BufferDialog(LetterActivity.this);
		mBufferDialog.show();

		// Dismisses the buffer dialog before anything else, so the dialog closes on every
		// response.
		Handler cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mBufferDialog.dismiss();
				String response = msg.getData().getString("response");
				ResponseManager responseManager = new ResponseManager(response);
				try {
					// If handleCmd returns true, neither the list nor index changes.
					if (!responseManager.handleCmd(LetterActivity.this)) {

						if (responseManager.getCode() == 0) {

							Gson gson = new Gson();

							JsonParser parser = new JsonParser();
							JsonObject request = (JsonObject) parser.parse(response);

							JsonObject requestData = request.getAsJsonObject("data");

							// 获取总页数
							JsonPrimitive pageP = requestData.getAsJsonPrimitive("totalPage");
							// totalPage read as a string; "0" or "1" means no further page, so the
							// more button is hidden.
							page = gson.fromJson(pageP, String.class);

							// 判断是否显示更多
							if (page.equals("1") || page.equals("0")) {
								llMore.setVisibility(View.GONE);
							} else {
								llMore.setVisibility(View.VISIBLE);
							}

							// 获取私信简要信息
							JsonObject sessionObj = requestData.getAsJsonObject("sessionBrief");
							sessionBrief = gson.fromJson(sessionObj, SessionBriefEntity.class);

							// A session without a last entry leaves lastId at its previous value,
							// "" before any load.
							if (sessionBrief.getLastEntry() != null) {
								lastId = sessionBrief.getLastEntry().getId();
							}

							// 设置标题
							tvTitle.setText(sessionBrief.getToUserTiny().getName());

							// 获取私信内容
							JsonArray jsonArray = requestData.getAsJsonArray("msgLists");

							if (jsonArray != null && jsonArray.size() != 0) {
								ArrayList<LetterInfoEntity> entities = new ArrayList<LetterInfoEntity>();
								for (int i = 0; i < jsonArray.size(); i++) {
									LetterInfoEntity entity = gson.fromJson(jsonArray.get(i), LetterInfoEntity.class);
									entities.add(entity);
								}
								// Each page is appended after the rows already held, and the whole
								// list is handed to the adapter again.
								list.addAll(entities);
								adapter.add(list);

								// Only the first page jumps to the end of the list; later pages
								// keep the current position.
								if (index == 1) {
									lView.setSelection(list.size());
								}
							}
						}
						// index advances after any response not taken by handleCmd, even when the
						// code is not 0.
						index++;
					}
				} catch (ActivityNotFoundException e) {
					ExceptionHandler.handleException(LetterActivity.this, e);
				}
			}
		};

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("toUserId", id);
		// The page number travels as a string built from index, which starts at 1.
		map.put("page", index + "");

		RequestManager cRequestManager = new RequestManager(cHandler);
		cRequestManager.sendNew(Config.URL_DOMAIN_API + "/letter/session", 2, map, false, cHandler);

	}

	/**
	 * @Description: 发送私信
	 */
	public void sendLetter() {
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_SEND_LETTER:
					Bundle data = msg.getData();
					// A "request" value of -1 skips the response; a missing key reads as 0 and is
					// processed.
					int code = data.getInt("request", 0);
					if (code != -1) {
						String response = data.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(response);
						try {
							if (!responseManager.handleCmd(LetterActivity.this)) {
								if (responseManager.getCode() == 0) {
									JSONObject data2 = responseManager.getDate();
									// lastId becomes the server's id for the sent message, so the
									// next poll passes that id.
									lastId = JSONUitl.getString(data2, "letterId");
									LogUtil.d("lastid", lastId);

									LetterInfoEntity lEntity = new LetterInfoEntity();
									UserTinyEntity user = new UserTinyEntity();
									user.setAvatarUrl(Config.mUserBrief.getAvatarUrl());
									user.setId(Config.mUserBrief.getId());
									user.setName(Config.mUserBrief.getName());
									lEntity.setUserTiny(user);

									lEntity.setId("");
									// The text is read when the response arrives, before the field
									// is cleared below.
									lEntity.setMsg(edContent.getText().toString());
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									// The current time is formatted and passed through getTime, so
									// the timestamp is a string of whole seconds with milliseconds
									// dropped.
									lEntity.setTimestamp(Long.parseLong((getTime(df.format(new Date())))) + "");

									ArrayList<LetterInfoEntity> entities = new ArrayList<LetterInfoEntity>();
									entities.add(lEntity);

									// The new entry goes first, followed by every existing entry
									// in order.
									for (int i = 0; i < list.size(); i++) {
										entities.add((LetterInfoEntity) list.get(i));
									}
									// Clearing the old list does not affect entities, which
									// already holds its entries; list then refers to the new list.
									list.clear();
									list = entities;
									adapter.add(list);

									edContent.setText("");
									lView.setSelection(list.size());

									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									if (imm.isActive()) {
										imm.hideSoftInputFromWindow(LetterActivity.this.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

									}

								} else {
									ToastUtil.showMessage(LetterActivity.this, "发送失败");
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(LetterActivity.this, e);
						}
					}
					break;
				}
			}
		};
		// Replaces the field's request manager with one bound to the new handler.
		cRequestManager = new RequestManager(cHandler);

		cRequestManager.sendLetter(id, edContent.getText().toString());
	}

	/**
	 * 时间转换
	 */
	public static String getTime(String user_time) {
		// Parses a "yyyy-MM-dd HH:mm:ss" string and returns the first ten digits of its epoch
		// milliseconds; for a 13-digit value such as 1234567890123 that gives "1234567890", the
		// whole seconds. A string that fails to parse yields null.
		String re_time = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			re_time = str.substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}

	/**
	 * @Description: 刷新
	 */
	public void letterRef() {
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_LETTER_REFRESH:
					Bundle data = msg.getData();
					int code = data.getInt("request", 0);
					if (code != -1) {
						String response = data.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(response);
						try {
							if (!responseManager.handleCmd(LetterActivity.this)) {
								if (responseManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject request = (JsonObject) parser.parse(response);
									JsonArray jsonArray = request.getAsJsonObject("data").getAsJsonArray("msgLists");

									// With no new messages, list, lastId and the adapter stay
									// unchanged.
									if (jsonArray == null || jsonArray.size() == 0) {
										return;
									}

									// lastId takes the id of the array's last element, so for [a,
									// b, c] it becomes c's id.
									LetterInfoEntity id = gson.fromJson(jsonArray.get(jsonArray.size() - 1), LetterInfoEntity.class);
									lastId = id.getId();

									ArrayList<LetterInfoEntity> entities = new ArrayList<LetterInfoEntity>();
									for (int i = 0; i < jsonArray.size(); i++) {
										// Entries are read from the array's end backwards, so [a,
										// b, c] becomes c, b, a, followed by the existing entries.
										LetterInfoEntity entity = gson.fromJson(jsonArray.get(jsonArray.size() - 1 - i), LetterInfoEntity.class);
										entities.add(entity);
									}
									for (int i = 0; i < list.size(); i++) {
										entities.add((LetterInfoEntity) list.get(i));
									}
									list.clear();
									list = entities;
									adapter.add(list);

									lView.setSelection(list.size());

								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(LetterActivity.this, e);
						}
					}
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);

		cRequestManager.letterRef(id, lastId);
	}

	/**
	 * Timer from loadStart, cancelled in onDestroy.
	 */
	Timer loadTimer;
	/**
	 * Polling thread started in initView and interrupted in onDestroy.
	 */
	Thread pollThread;
	/**
	 * Every shown message; getLetter appends to it, and sendLetter and letterRef replace it with a
	 * new list that has the new entries in front.
	 */
	private ArrayList<LetterInfoEntity> list = new ArrayList<LetterInfoEntity>();

	/**
	 * Receives the polling thread's messages on the UI thread and calls letterRef for each,
	 * whatever its what value.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			letterRef();
			super.handleMessage(msg);
		}
	};

	public class MyThread implements Runnable {
		public void run() {
			while (true) {
				try {
					// Sleeps first, so no refresh happens at start; each wake sends one message to
					// handler.
					Thread.sleep(15000); // sleep 15秒
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt from onDestroy ends the loop and the thread.
					return;
				}
			}
		}
	}

	/**
	 * @Description: 注册监听器
	 */
	public void addListener() {

		// Touching the input schedules a scroll to the bottom and a refocus after 100 ms when the
		// input method is active.
		edContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (im.isActive()) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							sView.fullScroll(ScrollView.FOCUS_DOWN);
							edContent.requestFocus();
						}
					}, 100);
				}
				// Returning false leaves the touch to the EditText itself, so cursor placement and
				// the keyboard work as usual.
				return false;
			}
		});

		llMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// index is the next page to fetch. With page "3", the first load makes index 2,
				// two clicks load pages 2 and 3 and make it 4, and the next click sees 4 > 3 and
				// hides the button.
				if (index > Integer.parseInt(page)) {
					llMore.setVisibility(View.GONE);
				} else {
					getLetter();
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LetterActivity.this.finish();
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only text with something other than whitespace is sent; otherwise a toast asks
				// for content.
				if (edContent.getText() != null && edContent.getText().toString().trim().length() > 0) {
					sendLetter();
				} else {
					ToastUtil.showMessage(LetterActivity.this, "请输入内容...");
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (loadTimer != null) {
			loadTimer.cancel();
		}
		if (pollThread != null) {
			pollThread.interrupt();
		}
		// Drops refresh messages already queued on handler.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
