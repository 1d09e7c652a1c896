/*
 * Shows a course library and a training-intent list as two tabs of one fragment. onCreateView
 * wires the views in initView, then initData requests the course list. A Handler turns the
 * response into Course objects and shows them in a grid, 20 at a time. The three filter windows
 * call filtrate, which rebuilds the visible list from the full one. Scrolling to the end calls
 * loadMore to append the next page. The right tab calls getIntent, which fetches intents into a
 * ListView whose height is set to fit every row.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.activity.IntentScheduleActivity;
import com.velrilia.activity.XljhInfoActivity;
import com.velrilia.adapter.KeChengKuAdapter;
import com.velrilia.adapter.SelectAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.Course;
import com.velrilia.data.Dao;
import com.velrilia.entity.ActiveRecordEntity;
import com.velrilia.entity.IntentChooseDataEntity;
import com.velrilia.entity.IntentsEntity;
import com.velrilia.entity.SourceIntentEntity;
import com.velrilia.entity.csEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CourseItemWindow;
import com.velrilia.view.CourseItemWindow.onItemLisenter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so the grid can report when it stops at its last item, which is when
 * the next page of courses is appended.
 */
@SuppressLint("HandlerLeak")
public class CoursesFragment extends MyFragment implements
		OnScrollListener {
	private PullToRefreshGridView pullToRefreshGridView;
	private GridView mGridView;
	private View rootView;
	@SuppressWarnings("unused")
	private int offsetY;
	/**
	 * Every course parsed from the response, in response order; filtrate reads this list and never
	 * changes it.
	 */
	private List<Course> courses;
	/**
	 * The list handed to the adapter: the first 20 filtered courses plus any pages loadMore has
	 * appended. Grid positions index into it.
	 */
	private List<Course> refCourse;
	/**
	 * Courses that pass the current filters. Right after loading it is the same list object as
	 * courses; filtrate replaces it with a new list.
	 */
	private List<Course> showCourses;
	private MyPreference pref;
	/**
	 * Number of 20-course pages appended after the first, so the next page starts at (index + 1) *
	 * 20 in showCourses.
	 */
	private int index = 0;
	private RelativeLayout courseLayout;
	private RelativeLayout timeLayout;
	private RelativeLayout qiangduLayout;
	private TextView courseTextView;
	private TextView timeTextView;
	private TextView qiangTextView;
	private BufferDialog mBufferDialog;
	private CourseItemWindow mCourseItemWindow;
	private KeChengKuAdapter adapter2;
	private Dao dao;

	private ProgressBar loadMorePb;
	private ArrayList<csEntity> csEntities;
	private Handler mHandler;
	@SuppressWarnings("unused")
	private Handler intentHandler;
	private RequestManager mRequestManager;

	private RequestManager intentManager;
	/**
	 * Category choices for the course window: "全部" first, then each distinct big goal name in the
	 * order first seen.
	 */
	private List<String> courseTypes;
	/**
	 * Selected category text; the other two filters hold type codes from timeMap and qiangduMap
	 * instead.
	 */
	private String currentCourse = "全部";
	/**
	 * Set once every course in showCourses is already in refCourse; scrolling to the end then
	 * shows a toast instead of loading.
	 */
	private boolean isMore;
	private String currentTime = "0";
	private String currentQiangdu = "0";
	/*
	 * ************************意向选择*************************
	 */
	private LinearLayout llKeCheng;
	private LinearLayout llIntent;
	private ScrollView slIntent;
	private ListView lvIntent;
	private TextView tvLeft, tvRight;
	private LinearLayout llLeft, llRight;
	private ArrayList<IntentsEntity> entities;
	private SelectAdapter selectAdapter;
	private ActiveRecordEntity activeRecordEntity;
	private IntentChooseDataEntity chooseDataEntity;
	/**
	 * Updated by onScroll with the first visible grid position.
	 */
	private int listPos;
	@SuppressWarnings("unchecked")
	private static final List<Map<String, String>> timeMap = getTimeMap();
	@SuppressWarnings("unchecked")
	private static final List<Map<String, String>> qiangduMap = getQiangduMap();

	/**
	 * Builds the time choices; only the unrestricted first entry has no "image" key.
	 */
	private static List<Map<String, String>> getTimeMap() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "0");
		map.put("text", "全部");
		list.add(map);
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("type", "1");
		map1.put("text", "20分钟以内");
		map1.put("image", "2130837670");
		list.add(map1);
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("type", "2");
		map2.put("text", "20分钟以上");
		map2.put("image", "2130837672");
		list.add(map2);
		return list;
	}

	private static List<Map<String, String>> getQiangduMap() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "0");
		map.put("text", "全部");
		list.add(map);
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("type", "1");
		map1.put("text", "低强度");
		map1.put("image", "2130837558");
		list.add(map1);
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("type", "2");
		map2.put("text", "中强度");
		map2.put("image", "2130837837");
		list.add(map2);
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("type", "3");
		map3.put("text", "高强度");
		map3.put("image", "2130837569");
		list.add(map3);
		return list;
	}

	public CoursesFragment() {

	}

	/**
	 * initView must run before initData, because the response handler uses dao, mBufferDialog and
	 * mGridView, which initView creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_course, container, false);

		initView();

		initData();
		return rootView;
	}

	// 初始化, 对事件监听以及Adapter的定义
	private void initView() {
		pref = MyPreference.getInstance(getActivity());
		dao = new Dao(getActivity());
		llIntent = (LinearLayout) rootView.findViewById(R.id.ll_intent_choose);
		slIntent = (ScrollView) rootView.findViewById(R.id.sl_intent_choose);
		lvIntent = (ListView) rootView.findViewById(R.id.lv_intent_choose);
		// 控件
		tvLeft = (TextView) rootView.findViewById(R.id.tv_left);
		tvRight = (TextView) rootView.findViewById(R.id.tv_right);
		llKeCheng = (LinearLayout) rootView.findViewById(R.id.ll_kechengku);
		llLeft = (LinearLayout) rootView.findViewById(R.id.ll_left);
		llRight = (LinearLayout) rootView.findViewById(R.id.ll_right);
		pullToRefreshGridView = (PullToRefreshGridView) rootView
				.findViewById(R.id.course_gridview);
		// Pull-to-refresh is turned off, so the wrapper only supplies the GridView; paging is done
		// by onScrollStateChanged.
		pullToRefreshGridView.setMode(Mode.DISABLED);

		mGridView = pullToRefreshGridView.getRefreshableView();
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// 布局
		courseLayout = (RelativeLayout) rootView
				.findViewById(R.id.course_layout_class_course);
		timeLayout = (RelativeLayout) rootView
				.findViewById(R.id.course_layout_class_time);
		qiangduLayout = (RelativeLayout) rootView
				.findViewById(R.id.course_layout_class_qiangdu);
		// 文字
		courseTextView = (TextView) rootView
				.findViewById(R.id.course_text_class_course);
		timeTextView = (TextView) rootView
				.findViewById(R.id.course_text_class_time);
		qiangTextView = (TextView) rootView
				.findViewById(R.id.course_text_class_qiangdu);

		// Left tab: shows the course library, hides the three intent views and swaps the tab
		// colours.
		llLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llKeCheng.setVisibility(View.VISIBLE);
				lvIntent.setVisibility(View.GONE);
				llIntent.setVisibility(View.GONE);
				slIntent.setVisibility(View.GONE);
				llLeft.setBackgroundColor(Color.WHITE);
				llRight.setBackgroundColor(Color.BLACK);
				tvLeft.setTextColor(Color.BLACK);
				tvRight.setTextColor(Color.WHITE);

			}
		});

		// Right tab: the opposite of the left tab, and it also starts a new intent request on
		// every click.
		llRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llKeCheng.setVisibility(View.GONE);
				lvIntent.setVisibility(View.VISIBLE);
				llIntent.setVisibility(View.VISIBLE);
				slIntent.setVisibility(View.VISIBLE);
				llLeft.setBackgroundColor(Color.BLACK);
				llRight.setBackgroundColor(Color.WHITE);
				tvLeft.setTextColor(Color.WHITE);
				tvRight.setTextColor(Color.BLACK);
				getIntent();

			}
		});
		// 页面下端的加载框
		loadMorePb = (ProgressBar) rootView.findViewById(R.id.footer_load_pbs);
		mGridView.setOnScrollListener(this);

		mCourseItemWindow = new CourseItemWindow(getActivity());
		// 点击事件响应
		courseLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The window is refilled and gets a new listener on each click, because the one
				// window serves all three filters.
				mCourseItemWindow.setItems(courseTypes, currentCourse);

				mCourseItemWindow
						.setItemLisenter(new onItemLisenter() {

							@Override
							public void onItemSelected(String item) {
								currentCourse = item;
								// Choosing the "全部" entry restores the generic label "课程分类"; any
								// other choice is shown as the label.
								if (item.endsWith("全部")) {
									courseTextView.setText("课程分类");
								} else {
									courseTextView.setText(item);
								}
								filtrate();
							}
						});
				mCourseItemWindow.show(courseLayout);
			}
		});

		timeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The time window reports a type code such as "1", which is stored and mapped back
				// to its label text.
				mCourseItemWindow.setItemt(timeMap, currentTime);
				mCourseItemWindow.setItemLisenter(new onItemLisenter() {

					@Override
					public void onItemSelected(String item) {
						currentTime = item;
						if ("0".endsWith(currentTime)) {
							timeTextView.setText("训练时间");
						} else if ("1".endsWith(currentTime))
							timeTextView.setText("20分钟以内");
						else if ("2".endsWith(currentTime)) {
							timeTextView.setText("20分钟以上");
						}
						filtrate();

					}
				});
				mCourseItemWindow.show(timeLayout);

			}
		});

		qiangduLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCourseItemWindow.setItemq(qiangduMap, currentQiangdu);
				mCourseItemWindow.setItemLisenter(new onItemLisenter() {

					@Override
					public void onItemSelected(String item) {
						currentQiangdu = item;
						if ("0".endsWith(currentQiangdu)) {
							qiangTextView.setText("强度");
						} else if ("1".endsWith(currentQiangdu))
							qiangTextView.setText("低强度");
						else if ("2".endsWith(currentQiangdu))
							qiangTextView.setText("中强度");
						else if ("3".endsWith(currentQiangdu)) {
							qiangTextView.setText("高强度");
						}

						filtrate();
					}
				});
				mCourseItemWindow.show(qiangduLayout);

			}
		});

		mBufferDialog = new BufferDialog(getActivity());

		// GridView点击
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// If the position lookup throws, courseId stays empty and CourseActivity is still
				// started.
				String courseId = "";
				try {
					courseId = refCourse.get(position).getId();
				} catch (Exception e) {
				}
				Intent i = new Intent();
				i.setClass(getActivity(), CourseActivity.class);
				i.putExtra("id", courseId);
				startActivity(i);
				Config.addActivity(getActivity());
			}

		});
		/*
		 * 意向选择监听
		 */
		lvIntent.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// CourseActivity-style detail is replaced here by two targets: when intents are
				// selected, an active record exists and the tapped title matches its source
				// intent, the schedule of that record opens. Every other case opens
				// XljhInfoActivity with the tapped intent's id.
				if (pref.getIsSelect()) {
					if (chooseDataEntity.getHasActive().equals("true")) {
						if (entities
								.get(position)
								.getTitle()
								.equals(activeRecordEntity.getSourceIntent()
										.getTitle())) {
							Intent intent = new Intent(getActivity(),
									IntentScheduleActivity.class);
							intent.putExtra("id", activeRecordEntity.getId());
							getActivity().startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(),
									XljhInfoActivity.class);
							intent.putExtra("id", entities.get(position)
									.getId());
							intent.putExtra("type", "coursers");
							getActivity().startActivity(intent);
						}
					} else {
						Intent intent = new Intent(getActivity(),
								XljhInfoActivity.class);
						intent.putExtra("id", entities.get(position).getId());
						intent.putExtra("type", "coursers");
						getActivity().startActivity(intent);
					}
				} else {
					Intent intent = new Intent(getActivity(),
							XljhInfoActivity.class);
					intent.putExtra("id", entities.get(position).getId());
					intent.putExtra("type", "coursers");
					getActivity().startActivity(intent);
				}
			}
		});
	}

	/**
	 * Appends the next slice of at most 20 courses from showCourses. Example with 45 courses:
	 * index 0 adds items 20 to 39; index 1 adds items 40 to 44; at index 2, 45 - 60 is negative,
	 * so isMore is set.
	 */
	public void loadMore() {
		loadMorePb.setVisibility(View.VISIBLE);
		// Courses left after the pages already shown; zero or less means everything is shown.
		if (showCourses.size() - (index + 1) * 20 > 0) {
			// 往后取多几个并刷新
			if (showCourses.size() - (index + 1) * 20 < 20) {
				for (int i = 0; i < showCourses.size() - (index + 1) * 20; i++) {
					refCourse.add(showCourses.get((index + 1) * 20 + i));
				}
				adapter2.notifyDataSetChanged();
				index++;
				loadMorePb.setVisibility(View.GONE);
				LogUtil.d("size", index + "");
				return;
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
			// Nothing left to append, so later scrolls to the end only show the toast.
			isMore = true;
			loadMorePb.setVisibility(View.GONE);
		}

	}

	/**
	 * Creates a new Handler and RequestManager on each call and asks for the intent list; the
	 * result replaces entities and the adapter of lvIntent.
	 */
	public void getIntent() {
		intentHandler = new Handler() {

			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case RequestManager.MSG_WHAT_INTENT_CHOOSE: {
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// A request value of -1 makes the handler do nothing, and the buffer dialog is
					// dismissed only on the other path.
					if (request != -1) {
						String response = data.getString("response");
						LogUtil.d("intent_choose", response);
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject object = (JsonObject) parser.parse(response);
						JsonObject itObject = object
								.getAsJsonObject("data");
						LogUtil.d("istrue", pref.getIsSelect() + "");
						// When intents are selected, the response must hold
						// data.activeRecord.sourceIntent; its id goes to the adapter, and
						// chooseDataEntity is read later by the item click.
						if (pref.getIsSelect()) {
							JsonObject sourceObj = itObject
									.getAsJsonObject("activeRecord")
									.getAsJsonObject("sourceIntent");
							SourceIntentEntity sourEntity = gson.fromJson(
									sourceObj, SourceIntentEntity.class);
							chooseDataEntity = gson.fromJson(itObject,
									IntentChooseDataEntity.class);
							entities = new ArrayList<IntentsEntity>();
							JsonArray array = object.getAsJsonObject("data")
									.getAsJsonArray("intents");
							for (int i = 0; i < array.size(); i++) {
								IntentsEntity entity = gson.fromJson(
										array.get(i), IntentsEntity.class);

								entities.add(entity);
							}
							selectAdapter = new SelectAdapter(getActivity(),
									entities, sourEntity.getId());
							lvIntent.setAdapter(selectAdapter);
							setListViewHeightBasedOnChildren(lvIntent);
							// activeRecordEntity is parsed only when hasActive is "true", which is
							// also the only case where the item click reads it.
							if (chooseDataEntity.getHasActive().equals("true")) {
								JsonObject active = object
										.getAsJsonObject("data")
										.getAsJsonObject("activeRecord");
								activeRecordEntity = gson.fromJson(active,
										ActiveRecordEntity.class);
								LogUtil.d("ActiveRecordEntity",
										activeRecordEntity.toString());

							}
						} else {
							// With no selection, no active-record fields are read and the adapter
							// gets the string "null" as its id.
							entities = new ArrayList<IntentsEntity>();
							JsonArray array = object.getAsJsonObject("data")
									.getAsJsonArray("intents");
							for (int i = 0; i < array.size(); i++) {
								IntentsEntity entity = gson.fromJson(
										array.get(i), IntentsEntity.class);
								entities.add(entity);
							}
							selectAdapter = new SelectAdapter(getActivity(),
									entities, "null");
							lvIntent.setAdapter(selectAdapter);
							setListViewHeightBasedOnChildren(lvIntent);
						}
						mBufferDialog.dismiss();
					}
				}
					break;
				}
			}
		};
		intentManager = new RequestManager(intentHandler);
		intentManager.intentLists();

	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		courses = new ArrayList<Course>();
		showCourses = new ArrayList<Course>();
		// Handles the course-list response on the thread of this Handler, and dismisses the buffer
		// dialog whatever the outcome.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_LISTS:
					mBufferDialog.dismiss();
					// 取出返回数据
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if (request != -1) {
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject object = (JsonObject) parser.parse(response);

						// data.courses is parsed twice: here into csEntities through Gson, and
						// below into Course objects. Both come from the same array, so index i
						// refers to the same course in csEntities and courses, which filtrate
						// relies on.
						JsonArray arrays = object.getAsJsonObject("data")
								.getAsJsonArray("courses");
						csEntities = new ArrayList<csEntity>();
						for (int i = 0; i < arrays.size(); i++) {
							csEntity entity = gson.fromJson(arrays.get(i),
									csEntity.class);
							csEntities.add(entity);
						}
						try {
							// Course objects are built only when handleCmd returns false and the
							// code is 0; otherwise only csEntities is updated.
							if (!responseManager.handleCmd(getActivity())) {
								int code = responseManager.getCode();
								if (code == 0) {

									JSONObject jsonData = responseManager
											.getDate();
									JSONArray array = JSONUitl.getJSONArray(
											jsonData, "courses");
									courseTypes = new ArrayList<String>();
									// "全部" goes first so the category window always offers the
									// choice that disables the category filter.
									courseTypes.add("全部");
									for (int i = 0; i < array.length(); i++) {
										Course course = new Course(
												JSONUitl.getJSONObject(array, i));
										String bigGoalName = course
												.getBigGoalName();
										// Courses without a big goal name are still listed but add
										// no category.
										if (bigGoalName != null) {
											boolean isadd = true;
											for (int j = 0; j < courseTypes
													.size(); j++) {
												if (bigGoalName.equals(courseTypes
														.get(j))) {
													isadd = false;
												}
											}
											if (isadd)
												courseTypes.add(bigGoalName);
										}

										// KeChengKuAdapter shows the downloaded mark from this flag.
										course.setIsDownLoad(!dao.lacksFinish(course.getId()) ? "true" : "false");
										courses.add(course);
									}
									// Makes the unfiltered list the paging source, so loadMore
									// pages through all courses until a filter is chosen.
									showCourses = courses;
									refCourse = new ArrayList<Course>();
									// 首屏最多显示20个
									for (int i = 0; i < 20 && i < courses.size(); i++) {
										refCourse.add(courses.get(i));
									}
									adapter2 = new KeChengKuAdapter(
											getActivity(), refCourse,
											csEntities);
									mGridView.setAdapter(adapter2);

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
		// The request is issued before the dialog is shown; the handler dismisses it when the
		// response arrives.
		mRequestManager.courseLists(null);
		mBufferDialog.show();
	}

	/**
	 * 过滤
	 */
	private void filtrate() {
		// Rebuilds showCourses and the first page from courses with all three filters applied,
		// resetting paging to the first page.
		isMore = false;
		index = 0;
		showCourses = new ArrayList<Course>();
		refCourse = new ArrayList<Course>();
		ArrayList<csEntity> entities = new ArrayList<csEntity>();
		for (int i = 0; i < courses.size(); i++) {
			Course course = courses.get(i);
			// Matching csEntity items are collected at the same index as their courses, so the
			// adapter gets both lists for the same courses.
			csEntity cEntity = csEntities.get(i);
			boolean isc = filtrateCourse(course);
			boolean ist = filtrateTime(course);
			boolean isq = filtrateQiangdu(course);
			if (isc && ist && isq) {
				showCourses.add(course);
				entities.add(cEntity);
			}
		}
		LogUtil.d("showsize", showCourses.size() + "");
		if (showCourses.size() > 0) {
			// More than 20 matches: show 20 and leave isMore false, so scrolling to the end loads
			// the rest.
			if (showCourses.size() > 20) {
				for (int i = 0; i < 20; i++) {
					refCourse.add(showCourses.get(i));
				}
				adapter2.upDada(refCourse, entities);
				LogUtil.d("size", index + "");
			} else {
				// 20 or fewer matches are all shown at once, so there is nothing more to load.
				isMore = true;
				for (int i = 0; i < showCourses.size(); i++) {
					refCourse.add(showCourses.get(i));
				}
				adapter2.upDada(refCourse, entities);
				LogUtil.d("size", index + "");
			}
		} else {
			// No match: the adapter gets empty lists and a toast reports no results.
			adapter2.upDada(refCourse, entities);
			ToastUtil.showMessage(getActivity(), "暂无搜索结果");
		}
	}

	private boolean filtrateCourse(Course course) {
		String name = course.getBigGoalName();
		// A course passes when the selected category equals its big goal name. A selection
		// ending in "全部" passes every course.
		if (currentCourse.endsWith("全部")) {
			return true;
		} else if (name != null && currentCourse.equals(name)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Duration is divided by 60 with integer division. For example 1230 gives 20, which passes "1"
	 * (not over 20), while 1260 gives 21 and passes only "2". A duration that is not an integer
	 * string makes Integer.valueOf throw.
	 */
	private boolean filtrateTime(Course course) {
		if ("0".endsWith(currentTime)) {
			return true;
		} else if ("1".endsWith(currentTime)) {

			// Only the whole quotient is compared, so a remainder below 60 never moves a course
			// into the "2" band.
			int minute = (Integer.valueOf((course.getDuration())) / 60);
			if (minute > 20) {
				return false;
			} else {
				return true;
			}
		} else if ("2".endsWith(currentTime)) {
			int minute = (Integer.valueOf((course.getDuration())) / 60);
			if (minute > 20) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Codes "1", "2" and "3" keep only courses whose level is tested with endsWith against the
	 * tags "dinandu", "zhongnandu" and "gaonandu"; any other code matches nothing.
	 */
	private boolean filtrateQiangdu(Course course) {
		if ("0".endsWith(currentQiangdu)) {
			return true;
		} else if ("1".endsWith(currentQiangdu)) {
			String level = course.getLevel();
			if ("dinandu".endsWith(level))
				return true;
			else
				return false;
		} else if ("2".endsWith(currentQiangdu)) {
			String level = course.getLevel();
			if ("zhongnandu".endsWith(level))
				return true;
			else
				return false;
		} else if ("3".endsWith(currentQiangdu)) {
			String level = course.getLevel();
			if ("gaonandu".endsWith(level))
				return true;
			else
				return false;
		}
		return false;

	}

	/**
	 * **************意向选择*************************
	 */
	/**
	 * 根据ListView的所有子项的高度设置ListView的高度
	 * 
	 * @param listView
	 *            ：需要设置的ListView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// Sets the height of the list to the sum of its rows so it shows every item without
		// scrolling itself; it is called after each new adapter is set.
		if (listView == null) // 如果ListView对象为空
			return;

		ListAdapter adapter = listView.getAdapter(); // 获取ListView对应的Adapter
		if (adapter == null) // 如果Adapter为空
			return;

		int totalHeight = 0; // 初始化总高度
		for (int i = 0; i < adapter.getCount(); i++) // 遍历所有子项
		{
			// Each row is built and measured with unspecified sizes, so its natural height is used
			// whatever width it will get.
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项的宽高
			totalHeight += listItem.getMeasuredHeight();// 叠加子项的高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers between them; for example 3 rows of 100 pixels with 2-pixel
		// dividers give 300 + 4 = 304.
		params.height = totalHeight + (listView.getDividerHeight() * // 得到总的分割线高度
				(adapter.getCount() - 1));
		listView.setLayoutParams(params); // 设置ListView的新的布局参数
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 更新当前第一个显示的条目位置
		this.listPos = firstVisibleItem;
	}

	/**
	 * Acts only when scrolling stops: it records the top of the first child and, if the last item
	 * is visible, loads the next page or reports that there is none.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 如果停止滚动
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// 设置当前偏移位置
			final ViewGroup firstChildView = (ViewGroup) mGridView
					.getChildAt(0);
			if (firstChildView != null) {
				offsetY = firstChildView.getTop();
			}

			// The last visible position equals count - 1 only when the final appended course is on
			// screen.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				// 加载更多
				if (isMore) {
					loadMorePb.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "没有更多了", 2000).show();
				} else
					loadMore();
			}
		}
	}

}
