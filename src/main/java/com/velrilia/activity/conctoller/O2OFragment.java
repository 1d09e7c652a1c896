/*
 * Shows gyms for a selected city on a map page or a list page, with a course-class filter, a city
 * chooser and an ad banner. onCreateView builds the views and listeners, creates the shared
 * handler and request manager, asks for the city list and registers a broadcast receiver. The city
 * response stores the cities and requests gyms for the first city. The gym response fills the
 * static gym lists, resets the filter, refreshes both child pages and starts a banner request. The
 * child pages read the static lists through the static getters, so go() only works after initData
 * has created the static request manager and dialog.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.PayActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.GymCity;
import com.velrilia.data.GymDetail;
import com.velrilia.entity.BannerEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.view.BannerView;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CityWindow;
import com.velrilia.view.GymlistWindow;
import com.velrilia.view.RetryDialog;
import com.velrilia.view.TipsDialog;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多种便利
 */
@SuppressLint("HandlerLeak")
public class O2OFragment extends MyFragment implements View.OnClickListener {

	private ImageButton mapButton;// 地图
	private ImageButton listButton;// 列表
	private ListFragment mListFragment;
	private FragmentManager mFragmentManager;// Fragment管理工具
	/**
	 * Page ids passed to updatePage; the map page is shown first.
	 */
	private static final int PAGE_MAP = 0;
	private static final int PAGE_LIST = 1;
	private int currentPage = PAGE_MAP;
	/**
	 * Static, so the static go() can use it; it is created in initData and is null before then.
	 */
	private static RequestManager mRequestManager;
	private MapFragment mMapFragment;
	/**
	 * Gyms that match the current course class, read by the child pages through
	 * getCurrentGymDetails. When the class is "全部" this is the same list object as mGymDetails. It
	 * stays null until the first gym response is parsed.
	 */
	private static List<GymDetail> currentGymDetails;// 当前健身房数据
	private static BufferDialog mBufferDialog;
	/**
	 * Every successful gym response replaces this list with a new one rather than adding to it, so
	 * gyms from a previous city are not kept.
	 */
	private static List<GymDetail> mGymDetails;// 所有健身房数据
	private Handler mHandler;
	private Button activateButton;// 激活
	private TextView selectedTextView;// 类别
	private View selectedView;
	/**
	 * Stays -1 until the first city list arrives; getGymList(-1) then sets it to 0.
	 */
	private int currentCity = -1;// 默认状态为获取其下标为0的健身房列表
	private TextView cityTextView;// 城市
	private View cityView;// 城市布局
	private CityWindow mCityWindow;// 城市选择
	private List<GymCity> mGymCities;
	private GymlistWindow mGymlistWindow;
	private GymlistWindow.onItemLisenter mListItemLisenter;
	private CityWindow.onItemLisenter mCityItemLisenter;
	/**
	 * Course class names, with "全部" first, shown by the class chooser.
	 */
	private List<String> courseClasses = new ArrayList<String>();
	private String currentClass = "全部";
	/**
	 * Taken from the "gymTimesMax" field of the last parsed gym response, and 0 before any
	 * response.
	 */
	private static int gymTimesMax;
	private BannerView bView1;
	private MybroadCastReceiver receiver;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.activity_o2o, container, false);
		// initView has to run first because it creates the receiver and popup windows used later.
		// initData has to come before go(), which needs mRequestManager and mBufferDialog.
		// filter() registers the receiver that initView created.
		initView();// 初始化View和事件响应
		initData();// 初始化网络请求及调用
		go();
		filter();
		return rootView;
	}

	/**
	 * 调用获取城市列表
	 */
	public static void go() {
		// The reply comes back as MSG_WHAT_RESPONSE_GYM_CITIES in the handler, which dismisses the
		// dialog shown below.
		mRequestManager.gymCities();
		mBufferDialog.show();
		Config.gymNeedRefresh = false;
	}

	/**
	 * 调用获取健身房列表
	 */
	public void getGymList(int index) {
		// -1判断是第一次被调用
		if (-1 == index) {
			// For cities [A, B], the first call selects A, shows its name and requests gyms for
			// A's id.
			currentCity = 0;
			mCityWindow.setItems(mGymCities, currentCity);
			cityView.setVisibility(View.VISIBLE);
			cityTextView.setText(mGymCities.get(currentCity).getName());
			mRequestManager.gymList(mGymCities.get(0).getId());
			Toast.makeText(getActivity(), "正在获取健身房列表", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Choosing the city that is already shown only redraws the map and sends no request.
			if (currentCity == index) {
				if (mMapFragment != null) {
					mMapFragment.refreshMap();
				}
			} else {
				currentCity = index;
				cityView.setVisibility(View.VISIBLE);
				cityTextView.setText(mGymCities.get(currentCity).getName());
				mCityWindow.setItems(mGymCities, currentCity);
				mRequestManager.gymList(mGymCities.get(index).getId());
				Toast.makeText(getActivity(), "正在获取健身房列表",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 获取数据的处理
	 */
	private void initData() {
		mBufferDialog = new BufferDialog(getActivity());
		mGymDetails = new ArrayList<GymDetail>();
		// A Handler created with no looper argument uses the looper of the creating thread, here
		// the UI thread that runs onCreateView, so the response code can touch views.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_GYM: {// 获取列表
					// The banner request is sent for every gym-list message, including failed
					// ones.
					getBanner();
					Bundle data = msg.getData();
					// A "request" value of -1 means the network call failed; a missing value reads
					// as 0 and is handled as a response.
					int request = data.getInt("request", 0);
					if (request == -1) {
						new RetryDialog(getActivity()) {
							@Override
							public void retry() {
								// Retries with the city selected at the moment of the retry, which
								// may differ from the one that failed.
								mRequestManager.gymList(mGymCities.get(currentCity).getId());
							}
						}.setMsg("获取健身房列表失败").show();
					} else {
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// Data are parsed only when handleCmd returns false and the response
							// code is 0.
							if (!responseManager.handleCmd(getActivity())) {
								if (responseManager.getCode() == 0) {
									// get data
									JSONObject jsonData = responseManager
											.getDate();
									gymTimesMax = JSONUitl.getInt(jsonData,
											"gymTimesMax");
									JSONArray jsonArray = JSONUitl.getJSONArray(
											jsonData, "gymLists");
									mGymDetails = new ArrayList<GymDetail>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject item = JSONUitl
												.getJSONObject(jsonArray, i);
										GymDetail detail = new GymDetail(item);
										mGymDetails.add(detail);
									}
									// After a reload the filter goes back to "全部", so the current
									// list points at the full list.
									currentGymDetails = new ArrayList<GymDetail>();
									currentGymDetails = mGymDetails;
									currentClass = "全部";
									// Rebuilds the class chooser from the gyms just loaded.
									getSelectedList();// 得到课程类别列表
									if (null != mMapFragment) {
										mMapFragment.refresh();
									}
									if (null != mListFragment) {
										mListFragment.refresh();
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}
						// The dialog is dismissed here only after a response was received; the
						// failure branch leaves it to the retry dialog.
						mBufferDialog.dismiss();
					}
					break;
				}
				case RequestManager.MSG_WHAT_RESPONSE_GYM_CITIES: {// 获取城市列表
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if (request == -1) {
						new RetryDialog(getActivity()) {
							@Override
							public void retry() {
								go();
							}
						}.setMsg("获取城市列表失败").show();
					} else {
						String response = data.getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager.handleCmd(getActivity())) {
								if (responseManager.getCode() == 0) {
									// get data
									JSONObject jsonData = responseManager
											.getDate();
									JSONArray cityArray = JSONUitl
											.getJSONArray(jsonData, "cities");
									List<GymCity> cities = new ArrayList<GymCity>();
									for (int i = 0; i < cityArray.length(); i++) {
										JSONObject item = JSONUitl
												.getJSONObject(cityArray, i);
										GymCity city = new GymCity(item);
										cities.add(city);
									}
									// An empty city list changes nothing and sends no gym request.
									if (cities == null || cities.isEmpty()) {
									} else {
										mGymCities = cities;
										if (null != mMapFragment) {
											// The map is given the cities before any gym list
											// arrives.
											mMapFragment.location(mGymCities);
										}
										// -1 selects the first city.
										getGymList(-1);
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}
					}
					break;
				}
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
	}

	/**
	 * Builds a handler for message 10060 and a new request manager around it, and sends the
	 * banner request through them without touching the shared fields.
	 */
	public void getBanner() {
		// A new handler and request manager are built on each call, so the gym and city handler
		// never receives the banner reply.
		Handler bannerHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_BANNER:// 获取广告
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// A failed banner request is ignored, and the banner keeps whatever it last
					// showed.
					if (request == -1) {

					} else {
						String response = data.getString("response");
						LogUtil.d("banner", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager.handleCmd(getActivity())) {
								if (responseManager.getCode() == 0) {
									JSONObject jsonData = responseManager
											.getDate();
									JSONArray ads = JSONUitl.getJSONArray(
											jsonData, "ads");
									LogUtil.d("adssize",
											ads.length() + "");
									// The ads are read twice: Gson maps data.ads of the raw
									// response to BannerEntity objects, and the org.json array
									// goes along to init as well.
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject json = (JsonObject) parser
											.parse(response);
									JsonObject data2 = json
											.getAsJsonObject("data");
									JsonArray jarray = data2
											.getAsJsonArray("ads");
									// With no ads the banner is hidden.
									if (jarray == null || jarray.size() == 0) {
										bView1.setVisibility(View.GONE);
									} else {
										ArrayList<BannerEntity> bannerEntitys = new ArrayList<BannerEntity>();
										for (int k = 0; k < jarray.size(); k++) {
											BannerEntity bannerEntity = gson
													.fromJson(jarray.get(k),
															BannerEntity.class);
											bannerEntitys.add(bannerEntity);
										}
										bView1.init(getActivity(),
												bannerEntitys, ads);
									}
									// Also dismisses the shared loading dialog once banner data
									// are parsed.
									mBufferDialog.dismiss();
								}
							}

						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(getActivity(), e);
						}
					}
					break;
				}
			}
		};
		new RequestManager(bannerHandler).getBanner();
	}

	/*
	 * 得到课程类别list列表
	 */
	private void getSelectedList() {
		// With no gyms loaded the class selector is hidden and courseClasses is not rebuilt.
		if (null != mGymDetails && !mGymDetails.isEmpty()) {
			courseClasses = new ArrayList<String>();
			courseClasses.add("全部");
			// Merging by key means later gyms overwrite earlier values for the same key, so each
			// key is listed once. For example, {"1":"瑜伽"} and {"1":"瑜伽","2":"单车"} give "全部"
			// followed by 瑜伽 and 单车. Only "全部" has a fixed position, because HashMap key order is
			// unspecified.
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < mGymDetails.size(); i++) {
				Map<String, String> addMap = mGymDetails.get(i)
						.getCourseClasses();
				map.putAll(addMap);
			}
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				courseClasses.add(map.get(key));
			}
			selectedView.setVisibility(View.VISIBLE);
			// The label shows "全部" because the list is rebuilt with it first.
			selectedTextView.setText(courseClasses.get(0));
		} else {
			selectedView.setVisibility(View.GONE);
		}
	}

	/**
	 * 切换地图/列表页面
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.o2o_imagebutton_map:
			updatePage(PAGE_MAP);
			break;
		case R.id.o2o_imagebutton_list:
			updatePage(PAGE_LIST);
			// Opening the list page also logs the areas of all loaded gyms.
			getPartitions(mGymDetails);
			break;
		}
	}

	/**
	 * 收集健身房所在区域并输出日志
	 */
	private ArrayList<String> address = new ArrayList<String>();
	private boolean isHas;

	private  void getPartitions(List<GymDetail> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		address.add(list.get(0).getArea());
		int j;
		// Appends each area not yet in address. For the areas [X, Y, X] on a first call, address
		// becomes [X, Y].
		for (int i = 0;i<list.size();i++) {
			isHas = false;
			for (j = 0;j<address.size();j++) {
				if (list.get(i).getArea().equals(address.get(j))) {
					isHas = true;
					break;
				}
			}
			if(!isHas){
				address.add(list.get(i).getArea());
			}
		}
		for (int i = 0;i < address.size();i++) {
			LogUtil.d("address", address.get(i));
		}
	}

	/**
	 * 为视图添加事件响应
	 */
	private void initView() {
		// Created here and registered by filter().
		receiver = new MybroadCastReceiver();
		bView1 = (BannerView) rootView.findViewById(R.id.home_bannerview1);
		selectedView = rootView.findViewById(R.id.o2o_layout_selected);
		selectedTextView = (TextView) rootView.findViewById(R.id.o2o_text_selected);
		mapButton = (ImageButton) rootView.findViewById(R.id.o2o_imagebutton_map);
		listButton = (ImageButton) rootView.findViewById(R.id.o2o_imagebutton_list);
		activateButton = (Button) rootView.findViewById(R.id.o2o_button_activate);
		cityView = rootView.findViewById(R.id.o2o_layout_city);
		cityTextView = (TextView) rootView.findViewById(R.id.o2o_text_city);
		mapButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		mGymlistWindow = new GymlistWindow(getActivity());
		mCityWindow = new CityWindow(getActivity());
		selectedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The window is given the current class along with the list.
				mGymlistWindow.setItems(courseClasses, currentClass);
				mGymlistWindow.show(selectedView);
			}
		});
		mListItemLisenter = new GymlistWindow.onItemLisenter() {
			@Override
			public void onItemSelected(String v) {
				filtrate(v);
			}
		};
		mGymlistWindow.setItemLisenter(mListItemLisenter);
		mCityItemLisenter = new CityWindow.onItemLisenter() {
			@Override
			public void onItemSelected(List<GymCity> v, int index) {
				// A city whose status is "disabled" only shows a tip, and the selection does not
				// change.
				if ("disabled".equals(v.get(index).getStatus())) {
					new TipsDialog(getActivity()).setMsg(
							v.get(index).getName() + "  即将上线，敬请期待")
							.show();
				} else {
					courseClasses = null;
					// Rebuilds the classes from the gyms currently loaded. The new city's gym
					// response rebuilds them again.
					getSelectedList();// 点击城市后，设置类别列表
					getGymList(index);
				}
			}
		};
		mCityWindow.setItemLisenter(mCityItemLisenter);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// UserType 1 goes straight to payment. Any other type gets a login-or-register
				// dialog, and both of its choices set Config.needTurn before the new screen opens.
				if (Config.UserType == 1) {
					Intent intent = new Intent(getActivity(), PayActivity.class);
					startActivity(intent);
					Config.addActivity(getActivity());
				} else {
					ToRLDialog dialog = new ToRLDialog(getActivity());
					dialog.setMsgView("10s注册，继续下一步。");
					dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
						@Override
						public void onLogin() {
							Config.needTurn = true;
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);
							Config.addActivity(getActivity());
						}
					});
					dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
						@Override
						public void onRegister() {
							Config.needTurn = true;
							Intent intent = new Intent(getActivity(),
									RegisterActivity.class);
							startActivity(intent);
							Config.addActivity(getActivity());
						}
					});
					dialog.show();
				}
			}
		});
		cityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The city window opens only after the city list has loaded.
				if (mGymCities != null && !mGymCities.isEmpty()) {
					mCityWindow.show(cityView);
				}
			}
		});
		mFragmentManager = getActivity().getSupportFragmentManager();
		// The map page is created here, before any data have arrived.
		updatePage(PAGE_MAP);// 程序第一次加载时只加载一次
	}

	/**
	 * 根据点击的课程类别获取相应列表
	 */
	private void filtrate(String cls) {
		// Choosing the class already selected does nothing.
		if (!currentClass.equals(cls)) {
			currentClass = cls;
			currentGymDetails = new ArrayList<GymDetail>();
			selectedTextView.setText(currentClass);
			if (!currentClass.equals("全部")) {
				// A gym is appended once for every one of its course values that equals the chosen
				// class.
				for (int i = 0; i < mGymDetails.size(); i++) {
					GymDetail gymDetail = mGymDetails.get(i);
					Map<String, String> map = gymDetail.getCourseClasses();
					Iterator<String> iter = map.keySet().iterator();
					List<String> list = new ArrayList<String>();
					while (iter.hasNext()) {
						String key = iter.next();
						list.add(map.get(key));
					}
					for (int j = 0; j < list.size(); j++) {
						String itemClass = list.get(j);
						if (currentClass.equals(itemClass)) {
							currentGymDetails.add(gymDetail);
						}
					}
				}
				// Both pages are refreshed, so the map and the list show the same subset.
				if (mListFragment != null) {
					mListFragment.refresh();
				}
				if (mMapFragment != null) {
					mMapFragment.refresh();
				}
			} else {
				// "全部" shares the full list instead of copying it.
				currentGymDetails = mGymDetails;
				if (mListFragment != null) {
					mListFragment.refresh();
				}
				if (mMapFragment != null) {
					mMapFragment.refresh();
				}
			}
		}
	}

	/**
	 * 更新页面
	 */
	private void updatePage(int page) {
		// All pages are hidden first, then the target page is either added or shown. Each page is
		// added only on first use, so later switches reuse the same fragment instance.
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		hideFragments(ft);// 隐藏所有页面
		switch (page) {
		case PAGE_MAP:// 地图
			if (mMapFragment == null) {
				mMapFragment = new MapFragment();
				ft.add(R.id.o2o_frame_content, mMapFragment);
			} else {
				ft.show(mMapFragment);
			}
			mapButton.setImageResource(R.drawable.o2o_map_1);
			listButton.setImageResource(R.drawable.o2o_room_2);
			// The button for the page being shown is disabled, so it cannot reload the page it is
			// already on.
			mapButton.setEnabled(false);
			listButton.setEnabled(true);
			currentPage = PAGE_MAP;
			break;
		case PAGE_LIST:// 列表
			if (mListFragment == null) {
				mListFragment = new ListFragment();
				ft.add(R.id.o2o_frame_content, mListFragment);
			} else {
				ft.show(mListFragment);
			}
			mapButton.setImageResource(R.drawable.o2o_map_2);
			listButton.setImageResource(R.drawable.o2o_room_1);
			mapButton.setEnabled(true);
			listButton.setEnabled(false);
			currentPage = PAGE_LIST;
			break;
		}
		// commitAllowingStateLoss does not throw if the activity state has already been saved, but
		// the change may be lost if the activity is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 隐藏所有的页面
	 */
	private void hideFragments(FragmentTransaction ft) {
		// The null checks are needed because each page is created only when it is first shown.
		if (mListFragment != null) {
			ft.hide(mListFragment);
		}
		if (mMapFragment != null) {
			ft.hide(mMapFragment);
		}
	}

	/**
	 * 获取所有的GYM
	 */
	public static List<GymDetail> getGymDetails() {
		// Static, so the child pages can read the data without a reference to this fragment. The
		// list is empty after initData and is replaced on each successful gym response.
		return mGymDetails;
	}

	/**
	 * 获取当前的GYM
	 */
	public static List<GymDetail> getCurrentGymDetails() {
		return currentGymDetails;
	}

	/**
	 * 最大体验次数
	 */
	public static int getGymTimesMax() {
		return gymTimesMax;
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(getActivity());
		// The banner stops while the fragment is paused and starts again in onResume.
		bView1.bannerStopPlay();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(getActivity());
		bView1.bannerStartPlay();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in filter(), which is called from onCreateView.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	public void filter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.update_o2o");
		SystemUtil.registerReceiver(getActivity(), receiver, filter);
	}

	class MybroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "index" extra defaults to 0. It is passed to getGymList, so an index equal to
			// the current city only refreshes the map.
			if (intent.getAction().equals("com.velrilia.update_o2o")) {
				int index = intent.getIntExtra("index", 0);
				getGymList(index);
			}
		}
	}
}
