/*
 * Shows two timelines on one screen: a hot timeline in a pull-to-refresh list backed by
 * HotAdapter, and the user's own timeline built as separate views appended to a scroll view. Each
 * loader shows a buffer dialog, sends a paged request through RequestManager, and parses the JSON
 * reply in a Handler that adds results and moves a page counter forward. Two tab buttons switch
 * which container is visible. Reaching the bottom of either container fetches its next page. A
 * broadcast receiver registered at creation resets and reloads a timeline or passes an id and type
 * to the adapter, and it is unregistered in onDestroyView.
 */
package com.velrilia.activity.conctoller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.TimeLinePublishActivity;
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
import com.velrilia.util.MyPreference;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends MyFragment implements View.OnClickListener,
		AbsListView.OnScrollListener {

	private View rootView;
	private ListView lvUser;
	/**
	 * Next hot-timeline page to request, starting at 1; advanced after each successful reply and
	 * reset to 1 on refresh.
	 */
	private int userIndex = 1;
	/**
	 * Next my-timeline page to request; advanced only by the scroll listener just before fetching,
	 * and reset to 1 by the receiver.
	 */
	private int myIndex = 1;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Holds the Handler built by the latest getUserData or getMyData call; each of those handlers
	 * acts only on its own message code.
	 */
	private Handler cHandler;
	private RequestManager cRequestManager;
	private HotAdapter adapter;
	private View edit;// 跳转到编写页
	/**
	 * Every TimeLineEntity parsed from my-timeline pages is appended here, and nothing in this
	 * class clears it.
	 */
	private ArrayList<TimeLineEntity> arrayList = new ArrayList<TimeLineEntity>();
	/**
	 * True while a hot-timeline request is pending or once the last page has loaded;
	 * onScrollStateChanged fetches more only when it is false.
	 */
	private boolean isMore;
	private int listPos;
	private int offsetY;
	private MyPreference pref;
	private LinearLayout llNone;
	private LinearLayout llLeft;
	private LinearLayout llRight;
	private TextView tvLeft;
	private TextView tvRight;
	private BufferDialog mBufferDialog;
	/**
	 * Checked by the left tab to choose the empty layout over the hot list.
	 */
	private boolean isHotNone;
	/**
	 * Set per my-timeline reply: true when the page has no list items, which makes the right tab
	 * show the empty layout instead of the scroll view.
	 */
	private boolean isMyNone;
	private MyBroadCastReceiver receiver;
	private ObservableScrollView sView;
	private LinearLayout llAddview;
	private LayoutInflater layoutInflater;
	/**
	 * Total my-timeline page count as the string from the latest reply; the scroll listener parses
	 * it as an int.
	 */
	private String page;
	private String page2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run first because it creates the adapter, dialog and receiver that the
		// loaders, addListener and regRecerver use.
		rootView = inflater.inflate(R.layout.fragment_find, container, false);
		initView();
		getUserData();
		getMyData();
		addListener();
		regRecerver();
		return rootView;
	}

	public void initView() {
		receiver = new MyBroadCastReceiver();
		mPullToRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.tv_timeline_user);
		lvUser = mPullToRefreshListView.getRefreshableView();
		this.adapter = new HotAdapter(getActivity(), null);
		lvUser.setAdapter(adapter);
		edit = rootView.findViewById(R.id.edit_timeline);

		pref = MyPreference.getInstance(getActivity());
		llNone = (LinearLayout) rootView.findViewById(R.id.ll_isnone);
		llNone.setVisibility(View.GONE);
		llLeft = (LinearLayout) rootView.findViewById(R.id.ll_left);
		llRight = (LinearLayout) rootView.findViewById(R.id.ll_right);
		tvLeft = (TextView) rootView.findViewById(R.id.tv_left);
		tvRight = (TextView) rootView.findViewById(R.id.tv_right);

		mBufferDialog = new BufferDialog(getActivity());

		sView = (ObservableScrollView) rootView.findViewById(R.id.sv_timeline);
		sView.setVisibility(View.GONE);
		llAddview = (LinearLayout) rootView
				.findViewById(R.id.ll_time_line_addview);
		layoutInflater = getActivity().getLayoutInflater();
		sView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView,
					int x, int y, int oldx, int oldy) {
				// Content height minus viewport height is the largest scroll offset, e.g. 2000 -
				// 800 = 1200, so y reaching 1200 means the bottom was reached.
				int scrollViewMeasuredHeight = sView.getChildAt(0).getHeight()
						- sView.getHeight();
				// With page "3" and myIndex 1, reaching the bottom moves myIndex to 2 and fetches
				// it; once myIndex is 3 the condition fails and loading stops.
				if (y >= scrollViewMeasuredHeight
						&& Integer.parseInt(page) > myIndex) {
					myIndex++;
					getMyData();
				}
			}
		});
	}

	public void addListener() {
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-to-refresh restarts at page 1 and empties the adapter, so the reply
						// replaces the rows instead of appending to them.
						userIndex = 1;
						adapter.reMove();
						getUserData();
					}
				});
		lvUser.setOnScrollListener(this);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anonymous users get Util.showLogDialog instead of the publish screen.
				if (Config.mUserBrief.isAnon()) {
					Util.showLogDialog(getActivity());
				} else {
					Intent intent = new Intent(getActivity(),
							TimeLinePublishActivity.class);
					getActivity().startActivity(intent);
				}
			}
		});
		llLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Left tab shows the hot list unless isHotNone is set, and always hides the scroll
				// view.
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
			public void onClick(View v) {
				// Right tab shows the scroll view of the user's own items unless the last
				// my-timeline reply was empty.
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

	public void getUserData() {
		mBufferDialog.show();
		// Set before the request so that a bottom-of-list scroll cannot start a second load while
		// this one is pending.
		isMore = true;
		this.cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg_http) {
				switch (msg_http.what) {
				case RequestManager.MSG_WHAT_HOT_TIMELINE:
					// Refresh spinner and dialog are closed for every reply, including failures
					// and replies handled by handleCmd.
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					StaticData.refcount = 0;
					StaticData.canRef = false;
					StaticData.refStart();
					mBufferDialog.dismiss();
					// Cleared before parsing, so a reply that handleCmd consumes or that has a
					// non-zero code still lets a later scroll retry the same page.
					isMore = false;
					Bundle bundle_http = msg_http.getData();
					final int request = bundle_http.getInt("request", 0);
					if (request != -1) {
						String json = bundle_http.getString("response");// json数据
						LogUtil.d("timeline", json);
						ResponseManager responseManager = new ResponseManager(
								json);
						try {
							// When handleCmd returns true it has dealt with the reply, and break
							// leaves the switch without parsing.
							if (responseManager
									.handleCmd(FindFragment.this.getActivity())) {
								break;
							}
							if (responseManager.getCode() == 0) {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject jso = (JsonObject) parser.parse(json);
								JsonArray array = jso.getAsJsonObject("data")
										.getAsJsonArray("hot");
								JsonObject pages = jso
										.getAsJsonObject("data");
								// Page info is read from the same data object that holds the hot
								// array.
								PageEntity pageEntity = gson.fromJson(pages, PageEntity.class);
								LogUtil.d("page",pageEntity.getTotalPage());
								ArrayList<HotTimeLineEntity> datas = new ArrayList<HotTimeLineEntity>();
								if (array != null && array.size() != 0) {
									for (int i = 0; i < array.size(); i++) {
										HotTimeLineEntity uEntity = gson
												.fromJson(array.get(i),
														HotTimeLineEntity.class);
										datas.add(uEntity);
									}
								}
								// Example: with a total of 3 pages, the first reply makes
								// userIndex 2 and isMore false (2 > 3 fails), so scrolling loads
								// page 2; after page 3 userIndex is 4 and isMore stays true.
								userIndex++;
								adapter.add(datas);
								isMore = userIndex > Integer.parseInt(pageEntity.getTotalPage());
							}
						} catch (ActivityNotFoundException ane) {
							ExceptionHandler.handleException(
									FindFragment.this.getActivity(), ane);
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

	
	public void getMyData(){
		mBufferDialog.show();
		// This handler only appends to llAddview. Callers that want a fresh list clear the views
		// and reset myIndex first, as the receiver does.
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg_http) {
				switch (msg_http.what) {
				case RequestManager.MSG_WHAT_MY_TIME_LINE:
					// For the "my" timeline, the dialog is dismissed before the result is checked,
					// so every outcome closes it.
					mBufferDialog.dismiss();
					Bundle bundle_http = msg_http.getData();
					int request = bundle_http.getInt("request", 0);
					if (request != -1) {
						String json = bundle_http.getString("response");// json数据
						LogUtil.d("timeline", json);
						ResponseManager responseManager = new ResponseManager(
								json);
						try {
							if (responseManager
									.handleCmd(FindFragment.this.getActivity())) {
								break;
							}
							if (responseManager.getCode() == 0) {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject jso = (JsonObject) parser.parse(json);
								JsonArray array = jso.getAsJsonObject("data")
										.getAsJsonArray("list");
								JsonObject pages = jso
										.getAsJsonObject("data");
								PageEntity pageEntity = gson.fromJson(pages, PageEntity.class);
								// page is updated before items are added, so the scroll listener
								// compares against the latest total.
								page = pageEntity.getTotalPage();
								LogUtil.d("page",pageEntity.getTotalPage());
								if (array != null && array.size() != 0) {
									isMyNone = false;
									for (int i = 0; i < array.size(); i++) {
										// Each item is read twice: as TypeEntity to choose the
										// view kind, and as TimeLineEntity for the fields shared
										// by all kinds.
										JsonObject bg = array.get(i).getAsJsonObject();
										TypeEntity e = gson
												.fromJson(bg,
														TypeEntity.class);
										TimeLineEntity uEntity = gson
												.fromJson(array.get(i),
														TimeLineEntity.class);
										// Items of a type not matched below are still stored here
										// but get no view.
										arrayList.add(uEntity);
										if (e.getType().equals("intentendcourse")) {
											LogUtil.d("type", "intentendcourse");
											// For course items the targets object is read again
											// through org.json from responseManager.getDate(),
											// taking the list entry at the same index i.
											JSONObject tgData = responseManager.getDate();
											JSONArray tgArray = JSONUitl.getJSONArray(tgData, "list");
											JSONObject tgObject = tgArray.getJSONObject(i);
											JSONObject tgContent = JSONUitl.getJSONObject(tgObject, "content");
											JSONObject tgAttach = JSONUitl.getJSONObject(tgContent, "attach");
											JSONObject targetDatas = JSONUitl.getJSONObject(tgAttach, "targets");
											List<String[]> targets = new ArrayList<String[]>();
											// Each key in targets becomes a pair of display name
											// and "value" string. The name comes from
											// Constants.TargetMap, so a key missing from the map
											// is shown as the key itself.
											for (Iterator it = targetDatas.keys(); it.hasNext();) {
												String key = (String) it.next();
												JSONObject item = JSONUitl.getJSONObject(targetDatas, key);
												LocaltionData localtionData = Constants.TargetMap.get(key);
												String name = key;
												if (localtionData != null) {
													name = localtionData.getName();
												}
												targets.add(new String[] { name,
														JSONUitl.getString(item, "value") });
											}
											LogUtil.d("name",targets.size()+"");
											// The attach object is mapped to
											// IntentendcourseAttachEntity and passed with the
											// target pairs to CourseView.
											JsonObject obj = bg.getAsJsonObject("content").getAsJsonObject("attach");
											IntentendcourseAttachEntity couEntity = gson.fromJson(obj, IntentendcourseAttachEntity.class);
											addViewIntentendcourse(couEntity,uEntity,targets);
										}else if (e.getType().equals("intentrecord")) {
											LogUtil.d("type","intentrecord");
											JsonObject obj = bg.getAsJsonObject("content").getAsJsonObject("attach");
											IntentendAttachEntity endEntity = gson.fromJson(obj, IntentendAttachEntity.class);
											LogUtil.d("entity",endEntity.toString());
											addViewIntentrecord(endEntity,uEntity);
										} else if (e.getType().equals("intentend")) {
											JsonObject obj = bg.getAsJsonObject("content").getAsJsonObject("attach");
											IntentendAttachEntity endEntity = gson.fromJson(obj, IntentendAttachEntity.class);
											addViewIntentend(endEntity, uEntity);
											LogUtil.d("entity",endEntity.toString());
										} else if (e.getType().equals("user")) {
											// For user items the whole content object, not only
											// attach, maps to ContentEntity.
											JsonObject obj = bg.getAsJsonObject("content");
											ContentEntity strEntity = gson.fromJson(obj, ContentEntity.class);
											addViewUser(strEntity,uEntity);
										}
									}
								} else {
									// An empty page only sets the flag; the empty layout appears
									// the next time the right tab is tapped.
									isMyNone = true;
								}
							}
						} catch (ActivityNotFoundException ane) {
							ExceptionHandler.handleException(
									FindFragment.this.getActivity(), ane);
						}catch (JSONException e) {
							// A JSONException from the org.json path is printed; views already
							// added for earlier items of the page stay in place.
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
		cRequestManager.myTimeLine(myIndex+"");
	}
	
	public void addViewIntentend(IntentendAttachEntity entity,
			TimeLineEntity uEntity) {
		// Each addView helper builds a new view object with the "my" tag and appends its row to
		// llAddview in call order.
		IntentendView view = new IntentendView();
		llAddview.addView(view.getView(getActivity(), "my", entity, uEntity, layoutInflater));
	}
	public void addViewIntentrecord(IntentendAttachEntity entity,
			TimeLineEntity uEntity) {
		IntentStartView view = new IntentStartView();
		llAddview.addView(view.getView(getActivity(), "my", entity, uEntity, layoutInflater));
	}

	public void addViewIntentendcourse(IntentendcourseAttachEntity entity,
			TimeLineEntity uEntity, List<String[]> targets) {
		CourseView c = new CourseView();
		llAddview.addView(c.getView(getActivity(), "my", entity, uEntity, targets, layoutInflater));
	}
	
	public void addViewUser(ContentEntity entity,
			TimeLineEntity uEntity) {
		MyView c = new MyView();
		llAddview.addView(c.getView(getActivity(), "my", entity, uEntity, layoutInflater));
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/** 注册广播接收者 */
	public void regRecerver() {
		// Registers for the actions handled by MyBroadCastReceiver, using the receiver created in
		// initView.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velrilia.update_timeline");
		intentFilter.addAction("com.velrilia.ref.timeline");
		intentFilter.addAction("com.velrilia.ref.timeline");
		intentFilter.addAction("com.velrilia.ref.zan");
		SystemUtil.registerReceiver(getActivity(), receiver, intentFilter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears the appended views, restarts at page 1 and shows the scroll view before
			// reloading the user's timeline.
			if (intent.getAction().equals("com.velrilia.update_timeline")) {
				llAddview.removeAllViews();
				myIndex = 1;
				llNone.setVisibility(View.GONE);
				sView.setVisibility(View.VISIBLE);
				getMyData();
			} else if (intent.getAction().equals("com.velrilia.ref.timeline")) {
				// Same reset as pull-to-refresh: page 1 and an emptied adapter.
				userIndex = 1;
				adapter.reMove();
				getUserData();
			}else if (intent.getAction().equals("com.velrilia.ref.zan")) {
				// Expects a userType extra. When it is "user", the hot adapter updates the item in
				// place through refZan; any other value reloads the user's timeline from page 1.
				String userType = intent.getStringExtra("userType");
				String id = intent.getStringExtra("id");
				String type = intent.getStringExtra("type");
				if (userType.equals("user")) {
					adapter.refZan(id,type);
				}else {
					llAddview.removeAllViews();
					myIndex = 1;
					getMyData();
				}
			}
		}
	}


	@Override
	public void onDestroyView() {
		// The receiver is unregistered from the same activity it was registered on, before the
		// view is torn down.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Records the first visible row of the hot list on every scroll callback.
		listPos = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Work is done only when scrolling stops, not on every frame.
		if (scrollState == SCROLL_STATE_IDLE) {
			ViewGroup i = (ViewGroup) lvUser.getChildAt(0);
			if (i != null) {
				offsetY = i.getTop();// 保存GridView ListViewitem跳转
			}
			// When the last row is visible and no request is pending or finished, the next page at
			// userIndex is fetched; the previous reply has already advanced it.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!isMore) {
					getUserData();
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
		// Only logs before delegating. Nothing reloads on resume; updates arrive through the
		// broadcasts.
		LogUtil.d("onres", "onres");
		super.onResume();
	}

}
