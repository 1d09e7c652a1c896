/*
 * Shows two timelines on tabs. The hot feed sits in a pull-to-refresh list backed by HotAdapter.
 * The user's own feed is built as one inflated view per entry, appended into a LinearLayout inside
 * an ObservableScrollView. Each load creates a fresh Handler and RequestManager; the reply is
 * parsed with Gson and the page counter (userIndex or myIndex) is advanced or reset to page
 * through results. Broadcasts from other screens reset those counters and reload a feed. Reaching
 * the bottom of either feed requests the next page.
 */
package com.velrilia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.HotAdapter;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.data.StaticData;
import com.velrilia.entity.ContentEntity;
import com.velrilia.entity.HotTimeLineEntity;
import com.velrilia.entity.IntentendAttachEntity;
import com.velrilia.entity.IntentendcourseAttachEntity;
import com.velrilia.entity.PageEntity;
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.entity.TypeEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CourseView;
import com.velrilia.view.IntentStartView;
import com.velrilia.view.IntentendView;
import com.velrilia.view.MyView;
import com.velrilia.view.ObservableScrollView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindActivity extends FragmentActivity implements
		android.view.View.OnClickListener, AbsListView.OnScrollListener {

	private LinearLayout llLeft;
	private LinearLayout llRight;
	private TextView tvLeft;
	private TextView tvRight;
	private ListView lvUser;

	private HotAdapter adapter;
	private LinearLayout llAddview;
	private RequestManager cRequestManager;
	private Handler cHandler;
	private MyBroadCastReceiver receiver;
	private ImageButton ibBack;
	private View edit;
	private BufferDialog mBufferDialog;
	private ObservableScrollView sView;
	private LayoutInflater layoutInflater;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Next hot-timeline page to request. It starts at 1, grows by one after each code-0 reply and
	 * is reset to 1 by pull-to-refresh and the ref.timeline broadcast.
	 */
	private int userIndex = 1;
	/**
	 * Collects every TimeLineEntity parsed from my-timeline replies, in arrival order across
	 * pages.
	 */
	private ArrayList<TimeLineEntity> arrayList = new ArrayList<TimeLineEntity>();
	/**
	 * Page of the user's own timeline to request. The scroll listener increments it before
	 * loading; reloads reset it to 1.
	 */
	private int myIndex = 1;
	private int listPos;
	private int offsetY;
	private LinearLayout llNone;
	private boolean isMore;
	private boolean isHotNone;
	private boolean isMyNone;
	/**
	 * Total page count as a string, taken from the latest my-timeline reply; the scroll listener
	 * compares it with myIndex.
	 */
	private String page;
	/**
	 * Set before a bottom-scroll page request and cleared when the my-timeline reply arrives, so
	 * repeated scroll events trigger only one request at a time.
	 */
	private boolean isMyLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_find);
		// initView must run first, because both loads use mBufferDialog and the hot load fills the
		// adapter created there.
		initView();
		getUserData("");
		getMyData();
		addListener();
		regRecerver();
	}

	public void initView() {
		receiver = new MyBroadCastReceiver();
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.tv_timeline_user);
		lvUser = mPullToRefreshListView.getRefreshableView();
		// The adapter starts with no data; hot entries are added later through adapter.add as
		// replies arrive.
		adapter = new HotAdapter(this, null);
		lvUser.setAdapter(adapter);
		ibBack = (ImageButton) findViewById(R.id.btn_left);
		edit = findViewById(R.id.edit_timeline);
		llNone = (LinearLayout) findViewById(R.id.ll_isnone);
		llNone.setVisibility(View.GONE);
		llLeft = (LinearLayout) findViewById(R.id.ll_left);
		llRight = (LinearLayout) findViewById(R.id.ll_right);
		tvLeft = (TextView) findViewById(R.id.tv_left);
		tvRight = (TextView) findViewById(R.id.tv_right);
		mBufferDialog = new BufferDialog(this);
		sView = (ObservableScrollView) findViewById(R.id.sv_timeline);
		sView.setVisibility(View.GONE);
		llAddview = (LinearLayout) findViewById(R.id.ll_time_line_addview);
		layoutInflater = getLayoutInflater();
		sView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				// Content height minus viewport height is the largest scroll offset. For example,
				// 3000 px of content in a 1200 px view gives 1800, so y reaching 1800 means the
				// bottom is visible.
				int scrollViewMeasuredHeight = sView.getChildAt(0).getHeight()
						- sView.getHeight();
				if (y >= scrollViewMeasuredHeight) {
					// 滑到底部
					if (!isMyLoading && Integer.parseInt(page) > myIndex) {
						isMyLoading = true;
						myIndex++;
						getMyData();
					}

				}
			}
		});

	}

	public void addListener() {
		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restarting at page 1 and passing "ref" makes the reply handler clear the old
				// entries. It clears them only when the new reply holds at least one item, so the
				// old list stays visible if the refreshed page is empty.
				userIndex = 1;
				getUserData("ref");
			}
		});
		lvUser.setOnScrollListener(this);
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Anonymous users get the login dialog instead of the publish screen.
				if (Config.mUserBrief.isAnon()) {
					Util.showLogDialog(FindActivity.this);
				} else {
					Intent intent = new Intent(FindActivity.this,
							TimeLinePublishActivity.class);
					startActivity(intent);
				}
			}
		});
		llLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The left tab shows either the hot list or the empty-state layout, and hides the
				// scroll view of the user's own entries.
				if (isHotNone) {
					llNone.setVisibility(View.VISIBLE);
					lvUser.setVisibility(View.GONE);
					sView.setVisibility(View.GONE);

				} else {
					lvUser.setVisibility(View.VISIBLE);
					sView.setVisibility(View.GONE);
					llNone.setVisibility(View.GONE);
				}
				llLeft.setBackgroundResource(R.drawable.timeline_lift_yes);
				llRight.setBackgroundResource(R.drawable.timeline_right_no);
				tvLeft.setTextColor(Color.WHITE);
				tvRight.setTextColor(Color.parseColor("#383838"));
			}
		});

		llRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The right tab shows the user's own entries, or the empty-state layout when the
				// last my-timeline reply had no items.
				if (isMyNone) {
					llNone.setVisibility(View.VISIBLE);
					lvUser.setVisibility(View.GONE);
					sView.setVisibility(View.GONE);

				} else {
					llNone.setVisibility(View.GONE);
					lvUser.setVisibility(View.GONE);
					sView.setVisibility(View.VISIBLE);
				}
				llLeft.setBackgroundResource(R.drawable.timeline_lift_no);
				llRight.setBackgroundResource(R.drawable.timeline_right_yes);
				tvLeft.setTextColor(Color.parseColor("#383838"));
				tvRight.setTextColor(Color.WHITE);
			}
		});

	}

	/**
	 * Sends a request for hot-timeline page userIndex. The type argument "ref" marks a refresh
	 * that replaces the adapter contents; any other value appends. The handler reacts only to
	 * MSG_WHAT_HOT_TIMELINE and ignores every other message.
	 */
	public void getUserData(final String type) {
		mBufferDialog.show();
		cHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 热门动态请求返回
				case RequestManager.MSG_WHAT_HOT_TIMELINE:
					// The pull-to-refresh spinner is stopped only when it was showing, because
					// plain loads from onCreate, scrolling or broadcasts also end here.
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					StaticData.refcount = 0;
					StaticData.canRef = false;
					StaticData.refStart();
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					// 请求未失败时处理
					if (data.getInt("request", 0) != -1) {

						// 接收消息并处理
						String response = data.getString("response");
						LogUtil.d("timeline", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// When handleCmd returns true the response was dealt with there, and
							// nothing further is parsed.
							if (responseManager.handleCmd(FindActivity.this)) {

							} else {
								switch (responseManager.getCode()) {
								case 0:
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonArray hotArray = o
											.getAsJsonObject("data")
											.getAsJsonArray("hot");
									JsonObject pages = o
											.getAsJsonObject("data");
									PageEntity pageEntity = gson.fromJson(
											pages, PageEntity.class);
									// The page entity is only logged here; hot paging relies on
									// userIndex alone.
									LogUtil.d("page",
											pageEntity.getTotalPage());
									ArrayList<HotTimeLineEntity> datas = new ArrayList<HotTimeLineEntity>();

									if (hotArray != null
											&& hotArray.size() != 0) {
										if (type.equals("ref")) {
											adapter.reMove();
										}

										for (int i = 0; i < hotArray.size(); i++) {
											HotTimeLineEntity uEntity = gson
													.fromJson(
															hotArray.get(i),
															HotTimeLineEntity.class);
											datas.add(uEntity);
										}
									}
									// The page counter advances even when the hot array is empty
									// or missing. After page 1 succeeds, userIndex is 2, so the
									// next bottom scroll asks for "2".
									userIndex++;
									// Adding an empty list leaves the adapter unchanged.
									adapter.add(datas);
									break;

								default:

									break;
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(FindActivity.this,
									e);
						}

					}
					break;
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.userTimeLine(userIndex + "");
	}

	/**
	 * Sends a request for my-timeline page myIndex and appends one view per returned item to
	 * llAddview, so later pages appear below earlier ones. Its handler reacts only to
	 * MSG_WHAT_MY_TIME_LINE.
	 */
	public void getMyData() {
		mBufferDialog.show();
		cHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 我的动态请求返回
				case RequestManager.MSG_WHAT_MY_TIME_LINE:
					isMyLoading = false;
					// The dialog shown by getMyData is dismissed for every 10043 reply.
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// 请求未失败时处理
					if (request != -1) {

						// 接收消息并处理
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (responseManager.handleCmd(FindActivity.this)) {

							} else {
								switch (responseManager.getCode()) {
								case 0:
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(response);
									JsonArray array = o
											.getAsJsonObject("data")
											.getAsJsonArray("list");
									JsonObject pages = o
											.getAsJsonObject("data");
									PageEntity pageEntity = gson.fromJson(
											pages, PageEntity.class);
									// Stored before the empty check, so the scroll listener always
									// has the latest total, even for an empty page.
									page = pageEntity.getTotalPage();
									LogUtil.d("page",
											pageEntity.getTotalPage());
									if (array != null && array.size() != 0) {
										isMyNone = false;
										for (int i = 0; i < array.size(); i++) {
											JsonObject bg = array.get(i)
													.getAsJsonObject();
											// Each item is parsed twice from the same JSON: once
											// as TypeEntity to read its type, and once as
											// TimeLineEntity for the fields every item view uses.
											TypeEntity e = gson.fromJson(bg,
													TypeEntity.class);
											TimeLineEntity uEntity = gson
													.fromJson(array.get(i),
															TimeLineEntity.class);
											arrayList.add(uEntity);

											if (e.getType().equals(
													"intentendcourse")) {
												LogUtil.d("type",
														"intentendcourse");
												// Targets are read again through org.json from the
												// same response. Index i picks the same item as the
												// Gson loop, so the two views of the list must stay
												// in the same order.
												JSONObject tgData = responseManager
														.getDate();
												JSONArray tgArray = JSONUitl
														.getJSONArray(tgData,
																"list");
												JSONObject tgObject = tgArray
														.getJSONObject(i);
												JSONObject tgContent = JSONUitl
														.getJSONObject(tgObject,
																"content");
												JSONObject tgAttach = JSONUitl
														.getJSONObject(
																tgContent,
																"attach");
												JSONObject targetDatas = JSONUitl
														.getJSONObject(
																tgAttach,
																"targets");
												List<String[]> targets = new ArrayList<String[]>();
												for (Iterator it = targetDatas
														.keys(); it.hasNext();) {
													String key = (String) it
															.next();
													JSONObject item = JSONUitl
															.getJSONObject(
																	targetDatas,
																	key);
													// Each target key is shown under its name from
													// Constants.TargetMap, or as the raw key when the
													// map has no entry. Each pair is stored as [name,
													// value].
													LocaltionData localtionData = Constants.TargetMap
															.get(key);
													String name = key;
													if (localtionData != null) {
														name = localtionData
																.getName();
													}
													targets.add(new String[] {
															name,
															JSONUitl.getString(
																	item,
																	"value") });
												}
												LogUtil.d("name",
														targets.size() + "");
												JsonObject obj = bg
														.getAsJsonObject(
																"content")
														.getAsJsonObject(
																"attach");
												IntentendcourseAttachEntity couEntity = gson
														.fromJson(
																obj,
																IntentendcourseAttachEntity.class);
												addViewIntentendcourse(
														couEntity, uEntity,
														targets);

											} else if (e.getType().equals(
													"intentrecord")) {
												LogUtil.d("type",
														"intentrecord");
												JsonObject obj = bg
														.getAsJsonObject(
																"content")
														.getAsJsonObject(
																"attach");
												IntentendAttachEntity endEntity = gson
														.fromJson(
																obj,
																IntentendAttachEntity.class);
												LogUtil.d("entity",
														endEntity.toString());
												addViewIntentrecord(endEntity,
														uEntity);
											} else if (e.getType().equals(
													"intentend")) {
												JsonObject obj = bg
														.getAsJsonObject(
																"content")
														.getAsJsonObject(
																"attach");
												IntentendAttachEntity endEntity = gson
														.fromJson(
																obj,
																IntentendAttachEntity.class);
												addViewIntentend(endEntity,
														uEntity);
												LogUtil.d("entity",
														endEntity.toString());
											} else if (e.getType().equals(
													"user")) {
												// For "user" items the whole content object is the
												// payload, not its attach child. Items of any type
												// other than these four are collected in arrayList
												// but get no view.
												JsonObject obj = bg
														.getAsJsonObject("content");
												ContentEntity strEntity = gson
														.fromJson(
																obj,
																ContentEntity.class);
												addViewUser(strEntity, uEntity);
											}
										}
									} else {
										isMyNone = true;
									}
									break;

								default:

									break;
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(FindActivity.this,
									e);
						} catch (JSONException e) {
							// A JSONException stops the loop; views already appended for earlier
							// items stay in place.
							e.printStackTrace();
						}

					}
					break;
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.myTimeLine(myIndex + "");
	}

	/**
	 * Each addView method builds the view through its helper, passing the "my" marker and the
	 * shared inflater, and appends it below the existing entries.
	 */
	public void addViewIntentend(IntentendAttachEntity entity,
			TimeLineEntity uEntity) {
		IntentendView view = new IntentendView();
		llAddview.addView(view.getView(this, "my", entity, uEntity,
				layoutInflater));
	}

	public void addViewIntentrecord(IntentendAttachEntity entity,
			TimeLineEntity uEntity) {
		IntentStartView view = new IntentStartView();
		llAddview.addView(view.getView(this, "my", entity, uEntity,
				layoutInflater));
	}

	public void addViewIntentendcourse(IntentendcourseAttachEntity entity,
			TimeLineEntity uEntity, List<String[]> targets) {
		CourseView view = new CourseView();
		llAddview.addView(view.getView(this, "my", entity, uEntity, targets,
				layoutInflater));
	}

	public void addViewUser(ContentEntity entity, TimeLineEntity uEntity) {
		MyView view = new MyView();
		llAddview.addView(view.getView(this, "my", entity, uEntity,
				layoutInflater));
	}

	@Override
	public void onClick(View v) {
		// No view id is matched here, so every click routed to this listener is ignored.
		switch (v.getId()) {

		default:
			break;
		}
	}

	public void regRecerver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.update_timeline");
		filter.addAction("com.velrilia.ref.timeline");
		filter.addAction("com.velrilia.ref.timeline");
		filter.addAction("com.velrilia.ref.zan");
		// Registration goes through SystemUtil, while onDestroy unregisters directly with
		// unregisterReceiver.
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	@Override
	public void onDestroy() {

		unregisterReceiver(receiver);

		super.onDestroy();
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// After a publish-style update the user's own feed is rebuilt from page 1 and the
			// right tab is selected, so the new entry is visible.
			if (arg1.getAction().equals("com.velrilia.update_timeline")) {
				llAddview.removeAllViews();
				myIndex = 1;
				llNone.setVisibility(View.GONE);
				lvUser.setVisibility(View.GONE);
				sView.setVisibility(View.VISIBLE);
				llLeft.setBackgroundResource(R.drawable.timeline_lift_no);
				llRight.setBackgroundResource(R.drawable.timeline_right_yes);
				tvLeft.setTextColor(Color.parseColor("#383838"));
				tvRight.setTextColor(Color.WHITE);
				getMyData();
			} else if (arg1.getAction().equals("com.velrilia.ref.timeline")) {
				userIndex = 1;
				// Unlike pull-to-refresh, this clears the hot list at once, before the new page
				// arrives.
				adapter.reMove();
				getUserData("");
			} else if (arg1.getAction().equals("com.velrilia.ref.zan")) {
				String userType = arg1.getStringExtra("userType");
				String id = arg1.getStringExtra("id");
				String type = arg1.getStringExtra("type");
				// A like on a hot item is patched in the adapter by id. Any other userType clears
				// and reloads the whole own feed from page 1.
				if (userType.equals("user")) {
					adapter.refZan(id, type);
				} else {
					llAddview.removeAllViews();
					myIndex = 1;
					getMyData();
				}

			}
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Records the first visible row; onScrollStateChanged also records the top offset of the
		// first child when scrolling stops.
		listPos = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			ViewGroup item = (ViewGroup) lvUser.getChildAt(0);
			if (item != null) {
				offsetY = item.getTop();
			}
			// Loading the next hot page is triggered once the list settles with its last row
			// visible; userIndex already points at the following page.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!isMore) {
					getUserData("");
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtil.d("onOptionsItemSelected", "onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// umeng统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		// umeng统计
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
