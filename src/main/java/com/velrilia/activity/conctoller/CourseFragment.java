/*
 * A course catalogue screen: it requests the course list from the server, shows it in a grid 20 at
 * a time, and narrows it by category, duration and intensity. The reply arrives in mHandler, which
 * fills courses, the category names and csEntities, then hands the first page to the adapter.
 * Three lists are shared: courses holds every parsed course, showCourses holds those passing the
 * current filters, and refCourse holds the prefix of showCourses the grid shows. filtrate rebuilds
 * the last two after a filter choice, and loadMore extends refCourse when a scroll stops at the
 * end. A broadcast receiver registered in onCreateView and unregistered in onDestroyView flips the
 * download flag of shown courses.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.adapter.KeChengKuAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.Course;
import com.velrilia.data.Dao;
import com.velrilia.entity.DownLoadEntity;
import com.velrilia.entity.DownloadInfo;
import com.velrilia.entity.csEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.CourseItemWindow;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程库
 */
@SuppressLint({ "HandlerLeak", "ShowToast" })
public class CourseFragment extends MyFragment implements AbsListView.OnScrollListener {

	// Option lists for the duration and intensity popups; their "type" codes are the same strings
	// the selection handlers and filtrateTime/filtrateQiangdu compare against.
	private static final List<Map<String, String>> timeMap = getTimeMap();
	private static final List<Map<String, String>> qiangduMap = getQiangduMap();
	private View rootView;
	private GridView mGridView;
	private KeChengKuAdapter adapter2;
	private CourseItemWindow mCourseItemWindow;
	// All courses from the reply, in reply order, so index i matches csEntities index i.
	private List<Course> courses;
	// Courses passing all three filters; after the first load it refers to the same list object as
	// courses.
	private List<Course> showCourses;
	// The courses currently handed to the adapter: the first 20 of showCourses plus each page
	// loadMore has appended.
	private List<Course> refCourse;
	private List<String> courseTypes;
	private PullToRefreshGridView pullToRefreshGridView;
	private RelativeLayout courseLayout;
	private RelativeLayout timeLayout;
	private RelativeLayout qiangduLayout;
	private TextView courseTextView;
	private TextView timeTextView;
	private TextView qiangTextView;
	// "全部" for the category and "0" for time and intensity mean that filter is off.
	private String currentCourse = "全部";
	private String currentTime = "0";
	private String currentQiangdu = "0";
	private ProgressBar loadMorePb;
	private RequestManager mRequestManager;
	private Handler mHandler;
	// Count of extra pages appended by loadMore; the next page starts at showCourses index (index
	// + 1) * 20.
	private int index = 0;
	// When true, reaching the end of the grid shows the "没有更多了" toast instead of calling loadMore.
	private boolean isMore;
	private ArrayList<csEntity> csEntities;
	private Dao dao;
	private MyBroadCastReceiver receiver;
	private ArrayList<DownLoadEntity> downloads;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_course, null);
		// Order matters: initData's handler uses dao and mGridView from initView, initCourse needs
		// the views from initView, and regReceiver registers the receiver created in initView.
		initView();
		initData();
		initCourse();
		regReceiver();
		return rootView;
	}

	public void initView() {
		receiver = new MyBroadCastReceiver();
		dao = new Dao(getActivity());
		// For each stored download id, its DownloadInfo rows are folded into one DownLoadEntity.
		List<String> ids = dao.getIds();
		LogUtil.d("idsize", ids.size()+"");
		downloads = new ArrayList<DownLoadEntity>();
		if (ids != null&&ids.size()>0) {
			for (int i = 0; i < ids.size(); i++) {
				List<DownloadInfo> infos = dao.getInfos(ids.get(i));
				int size = 0;
				int compeleteSize = 0;
				String status = "";
				String name = "";
				String url = "";
				for (DownloadInfo info : infos) {
					compeleteSize += info.getCompeleteSize();
					// Each row covers an inclusive byte range, hence the + 1; rows 0-99 and
					// 100-249 give a size of 100 + 150 = 250. Status, name and image url come from
					// the last row.
					size += info.getEndPos() - info.getStartPos() + 1;
					status = info.getStatus();
					name = info.getName();
					url = info.getImageUrl();
				}
				if (infos != null) {
					DownLoadEntity e = new DownLoadEntity();
					e.setId(ids.get(i));
					e.setFileSize(size);
					e.setCompeleteSize(compeleteSize);
					e.setName(name);
					e.setImageUrl(url);
					e.setStatus(status);
					downloads.add(e);
				}
			}
		}
		pullToRefreshGridView = (PullToRefreshGridView) rootView
				.findViewById(R.id.course_gridview);
		// Pull gestures are disabled; paging is driven by onScrollStateChanged on the inner
		// GridView.
		pullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
		mGridView = pullToRefreshGridView.getRefreshableView();
		// A transparent selector so pressed cells show no highlight.
		mGridView.setSelector(new ColorDrawable(0));
		courseLayout = (RelativeLayout) rootView
				.findViewById(R.id.course_layout_class_course);
		timeLayout = (RelativeLayout) rootView
				.findViewById(R.id.course_layout_class_time);
		qiangduLayout = (RelativeLayout) rootView
				.findViewById(R.id.course_layout_class_qiangdu);
		courseTextView = (TextView) rootView
				.findViewById(R.id.course_text_class_course);
		timeTextView = (TextView) rootView
				.findViewById(R.id.course_text_class_time);
		qiangTextView = (TextView) rootView
				.findViewById(R.id.course_text_class_qiangdu);
	}

	private void initData() {
		courses = new ArrayList<Course>();
		showCourses = new ArrayList<Course>();
		// Created on the thread running onCreateView, so responses delivered here run on the UI
		// thread and may touch views.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle data;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_LISTS:// 课程列表
					data = msg.getData();
					// A "request" value of -1 makes the whole reply ignored; a missing key
					// defaults to 0 and is processed.
					int request = data.getInt("request", 0);
					if (request != -1) {
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						Gson gson = new Gson();
						// Gson reads data.courses into csEntities before the response code is
						// checked; filtrate pairs csEntities.get(i) with courses.get(i), so both
						// lists must keep the same length and order.
						JsonParser jsonParser = new JsonParser();
						JsonObject json = (JsonObject) jsonParser
								.parse(response);
						JsonObject asJsonObject = json.getAsJsonObject("data");
						JsonArray cs = asJsonObject.getAsJsonArray("courses");
						csEntities = new ArrayList<csEntity>();
						for (int j = 0; j < cs.size(); j++) {
							csEntity entity = gson.fromJson(cs.get(j),
									csEntity.class);
							csEntities.add(entity);
						}
						try {
							// Only when handleCmd returns false and the code is 0 is the grid
							// filled; any other code leaves it empty.
							if (!responseManager.handleCmd(getActivity())) {
								switch (responseManager.getCode()) {
								case 0:// Json返回数据正确
									JSONObject json1 = responseManager
											.getDate();
									JSONArray array = JSONUitl.getJSONArray(
											json1, "courses");
									courseTypes = new ArrayList<String>();
									courseTypes.add("全部");
									for (int i = 0; i < array.length(); i++) {
										Course course = new Course(JSONUitl
												.getJSONObject(array, i));
										// A course whose download is complete by the Dao's check
										// is flagged "true", otherwise "false".
										if(!dao.lacksFinish(course.getId())){
											course.setIsDownLoad("true");
										}else{
											course.setIsDownLoad("false");
										}
										// courseTypes ends up as "全部" followed by each distinct
										// non-null category in first-seen order; categories A, B,
										// A give [全部, A, B].
										String bigGoalName = course
												.getBigGoalName();
										if (bigGoalName != null) {
											boolean isadd = true;
											for (int j = 0; j < courseTypes
													.size(); j++) {
												// A name is left out when it equals an entry
												// already present. "全部" is the first entry, so that
												// name is never added twice.
												if (bigGoalName
														.equals(courseTypes
																.get(j))) {
													isadd = false;
												}
											}
											if (isadd) {
												courseTypes.add(bigGoalName);
											}
										}
										courses.add(course);
									}
									// Assigns the same list object, not a copy, so both names see
									// the same courses until filtrate replaces showCourses.
									showCourses = courses;
									refCourse = new ArrayList<Course>();
									// First page holds at most 20 courses; with 45 courses,
									// indices 0-19 are shown.
									for (int i = 0; i < 20 && i < courses.size(); i++) {
										refCourse.add(courses.get(i));
									}
									// The adapter is given the refCourse list itself, which
									// loadMore appends to before calling notifyDataSetChanged.
									adapter2 = new KeChengKuAdapter(
											getActivity(), refCourse,csEntities);
									mGridView.setAdapter(adapter2);
									break;
								default:

									break;
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
		// The reply reaches mHandler under MSG_WHAT_RESPONSE_COURSE_LISTS.
		mRequestManager.courseLists(null);
	}

	public void initCourse() {
		loadMorePb = (ProgressBar) rootView.findViewById(R.id.footer_load_pbs);
		mGridView.setOnScrollListener(this);
		mCourseItemWindow = new CourseItemWindow(getActivity());
		courseLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCourseItemWindow
						.setItems(courseTypes, currentCourse);
				// One popup serves all three filters; each click installs a new listener, so a
				// selection updates only the filter that last opened it.
				mCourseItemWindow
						.setItemLisenter(new CourseItemWindow.onItemLisenter() {

							@Override
							public void onItemSelected(String item) {
								currentCourse = item;
								// A selection ending in "全部" switches the category filter off and
								// restores the default label.
								if(item.endsWith("全部")){
									courseTextView.setText("课程分类");
								}else{
									courseTextView.setText(item);
								}
								filtrate();
							}
						});
				mCourseItemWindow.show(courseLayout);
			}
		});
		timeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mCourseItemWindow.setItemt(timeMap,
						currentTime);
				mCourseItemWindow
						.setItemLisenter(new CourseItemWindow.onItemLisenter() {

							@Override
							public void onItemSelected(String item) {
								currentTime = item;
								// Codes 0-2 map to labels; another value leaves the label as it
								// was, while filtrateTime then rejects every course.
								if("0".endsWith(currentTime)){
									timeTextView.setText("训练时间");
								}else if("1".endsWith(currentTime)){
									timeTextView.setText("20分钟以内");
								}else if("2".endsWith(currentTime)){
									timeTextView.setText("20分钟以上");
								}
								filtrate();
							}
						});
				mCourseItemWindow.show(timeLayout);
			}
		});
		qiangduLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mCourseItemWindow.setItemq(qiangduMap,
						currentQiangdu);
				mCourseItemWindow
						.setItemLisenter(new CourseItemWindow.onItemLisenter() {

							@Override
							public void onItemSelected(String item) {
								currentQiangdu = item;
								if("0".endsWith(currentQiangdu)){
									qiangTextView.setText("强度");
								}else if("1".endsWith(currentQiangdu)){
									qiangTextView.setText("低强度");
								}else if("2".endsWith(currentQiangdu)){
									qiangTextView.setText("中强度");
								}else if("3".endsWith(currentQiangdu)){
									qiangTextView.setText("高强度");
								}
								filtrate();
							}
						});
				mCourseItemWindow.show(qiangduLayout);
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String classId = "";
				try {
					// If refCourse has no entry at this position the exception is ignored and
					// CourseActivity opens with an empty id.
					classId = refCourse.get(position).getId();
				} catch (Exception e) {
				}
				Intent intent = new Intent(getActivity(), CourseActivity.class);
				intent.putExtra("id", classId);
				startActivity(intent);
				Config.addActivity(CourseFragment.this.getActivity());
			}
		});

	}

	// Each entry holds a "type" code and "text" label; the non-"全部" entries also carry a drawable
	// id as a string under "image".
	private static List<Map<String, String>> getTimeMap() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "0");
		map.put("text", "全部");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("type", "1");
		map.put("text", "20分钟以内");
		map.put("image", R.drawable.shijian_shaowuxin_select + "");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("type", "2");
		map.put("text", "20分钟以上");
		map.put("image", R.drawable.shijian_duoweixin_select + "");
		list.add(map);
		return list;
	}

	private static List<Map<String, String>> getQiangduMap() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "0");
		map.put("text", "全部");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("type", "1");
		map.put("text", "低强度");
		map.put("image", R.drawable.qiangdu_easy_select + "");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("type", "2");
		map.put("text", "中强度");
		map.put("image", R.drawable.qiangdu_middle_select + "");
		list.add(map);
		map = new HashMap<String, String>();
		map.put("type", "3");
		map.put("text", "高强度");
		map.put("image", R.drawable.qiangdu_hard_select + "");
		list.add(map);
		return list;
	}

	// Worked example with 45 filtered courses: index 0 leaves 25, so items 20-39 are added and
	// index becomes 1; then 5 remain, so items 40-44 are added and index becomes 2; the next call
	// finds none left and sets isMore. With exactly 40, the second call finds 0 left and sets
	// isMore.
	public void loadMore() {
		loadMorePb.setVisibility(View.VISIBLE);
		if (showCourses.size() - ((index + 1) * 20) > 0) {
			if (showCourses.size() - ((index + 1) * 20) < 20) {
				for (int i = 0; i < showCourses.size() - ((index + 1) * 20); i++) {
					refCourse.add(showCourses.get((index + 1) * 20 + i));
				}
				adapter2.notifyDataSetChanged();
				index++;
				loadMorePb.setVisibility(View.GONE);
				LogUtil.d("size", index + "");
			} else {
				for (int i = 0; i < 20; i++) {
					refCourse.add(showCourses.get((index + 1) * 20 + i));
				}
				adapter2.notifyDataSetChanged();
				index++;
				LogUtil.d("size", index + "");
				loadMorePb.setVisibility(View.GONE);
			}
		} else {
			isMore = true;
		}
	}

	// Before the first reply adapter2 is null, so filter choices made then are only stored and
	// applied on the next choice.
	private void filtrate() {
		if (adapter2 == null) {
			return;
		}
		isMore = false;
		index = 0;
		showCourses = new ArrayList<Course>();
		refCourse = new ArrayList<Course>();
		// entities collects the csEntity of every course passing the filters, kept in step with
		// showCourses, not just the shown page.
		ArrayList<csEntity> entities = new ArrayList<csEntity>();
		for (int i = 0; i < courses.size(); i++) {
			Course course = courses.get(i);
			csEntity cEntity = csEntities.get(i);
			boolean isc = filtrateCourse(course);
			boolean ist = filtrateTime(course);
			boolean isq = filtrateQiangdu(course);
			if(isc&&ist&&isq){
				showCourses.add(course);
				entities.add(cEntity);
			}
		}
		LogUtil.d("showsize", showCourses.size()+"");
		if(showCourses.size()>0){
			// More than 20 matches show the first 20 and leave paging on; 20 or fewer are shown in
			// full and isMore is set so no page is requested.
			if(showCourses.size()>20){
				for (int i = 0; i < 20; i++) {
					refCourse.add(showCourses.get(i));
				}
				adapter2.upDada(refCourse, entities);
				LogUtil.d("size", index + "");
			}else{
				isMore = true;
				for (int i = 0; i < showCourses.size(); i++) {
					refCourse.add(showCourses.get(i));
				}
				adapter2.upDada(refCourse, entities);
				LogUtil.d("size", index + "");
			}
		}else{
			// With no match the adapter receives empty lists and a "no results" toast is shown.
			adapter2.upDada(refCourse, entities);
			ToastUtil.showMessage(getActivity(), "暂无搜索结果");
		}
	}

	/**
	 * 课程
	 */
	private boolean filtrateCourse(Course course) {
		String name = course.getBigGoalName();
		// Passes when the category filter is off or the course's category equals the selected one;
		// a course with no category passes only when the filter is off.
		if (currentCourse.endsWith("全部") || (name != null && currentCourse.equals(name))) {
			return true;
		}
		return false;
	}

	/**
	 * 时间
	 */
	private boolean filtrateTime(Course course) {
		if ("0".endsWith(currentTime)) {
			return true;
		} else if ("1".endsWith(currentTime)) {
			// Duration is divided by 60 with integer division and compared with 20, so 1230 gives
			// 20 (counted as within 20) and 1260 gives 21 (over 20).
			int time = Integer.valueOf(course.getDuration()) / 60;
			if (time <= 20) {
				return true;
			}
		} else if ("2".endsWith(currentTime)) {
			int time = Integer.valueOf(course.getDuration()) / 60;
			if (time > 20) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 强度
	 */
	private boolean filtrateQiangdu(Course course) {

		if ("0".endsWith(currentQiangdu)) {
			return true;
		} else if ("1".endsWith(currentQiangdu)) {
			// Each intensity code accepts courses whose level is a trailing part of its literal,
			// which includes the literal itself.
			String qiang = course.getLevel();
			if ("dinandu".endsWith(qiang)) {
				return true;
			}
		} else if ("2".endsWith(currentQiangdu)) {
			String qiang = course.getLevel();
			if ("zhongnandu".endsWith(qiang)) {
				return true;
			}
		} else if ("3".endsWith(currentQiangdu)) {
			String qiang = course.getLevel();
			if ("gaonandu".endsWith(qiang)) {
				return true;
			}
		}
		return false;
	}

	// Left empty; loading is triggered only when scrolling comes to rest.
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only when scrolling stops with the last adapter item visible; isMore then decides
		// between the end toast and loadMore.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			ViewGroup childAt = (ViewGroup) mGridView.getChildAt(0);
			if ((view.getLastVisiblePosition() == view.getCount() - 1)) {
				if (isMore) {
					loadMorePb.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "没有更多了", 2000).show();
				} else {
					loadMore();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; the onPause call must match this one.
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(getActivity());
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with regReceiver in onCreateView, so each view lifetime registers and unregisters
		// the receiver once.
		getActivity().unregisterReceiver(receiver);
	}
	
	
	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		// Broadcasts must use exactly this action for download changes to reach the grid.
		filter.addAction("com.velrilia.download.updata");
		SystemUtil.registerReceiver(getActivity(), receiver, filter);
	}

	// Extra "id" names the course; a "type" of "add" marks it downloaded and any other value
	// clears the mark. Only courses in refCourse are searched, but they are the same objects held
	// in courses, so the flag survives a later filtrate.
	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.velrilia.download.updata".equals(intent.getAction())) {
				if (refCourse == null || adapter2 == null) {
					return;
				}
				String id = intent.getStringExtra("id");
				String ser = intent.getStringExtra("type");
				if(ser.equals("add")){
					for(int i=0;i<refCourse.size();i++){
						if(refCourse.get(i).getId().equals(id)){
							refCourse.get(i).setIsDownLoad("true");
						}
					}
				}else{
					for(int i=0;i<refCourse.size();i++){
						if(refCourse.get(i).getId().equals(id)){
							refCourse.get(i).setIsDownLoad("false");
						}
					}
				}
				// The one-argument update keeps the adapter's current csEntity list.
				adapter2.upDada(refCourse);
			}
		}
	}

}
