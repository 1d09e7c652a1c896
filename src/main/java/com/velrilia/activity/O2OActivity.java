/*
 * Shows the gyms of a chosen city in either a map or a list fragment, and lets the user narrow
 * them by course class. At startup the activity requests the city list through RequestManager. The
 * handler parses the reply, picks the first city and requests its gyms. The gym reply fills the
 * static gym lists, rebuilds the class choices and refreshes both fragments. City, class and page
 * changes go through getGymList, filtrate and updatePage, and a broadcast can also switch the
 * city. The gym lists and gymTimesMax are static and read through static getters.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.conctoller.ListFragment;
import com.velrilia.activity.conctoller.MapFragment;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.GymCity;
import com.velrilia.data.GymDetail;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CityWindow;
import com.velrilia.view.GymlistWindow;
import com.velrilia.view.RetryDialog;
import com.velrilia.view.TipsDialog;
import com.velrilia.view.ToRLDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class O2OActivity extends FragmentActivity implements View.OnClickListener {

	private static final int PAGE_MAP = 0;
	private static final int PAGE_LIST = 1;
	private FragmentManager mFragmentManager;
	private MapFragment mMapFragment;
	private ListFragment mListFragment;
	private ImageButton mapButton;
	private ImageButton listButton;
	private Button activateButton;
	private View cityView;
	private TextView cityTextView;
	private View selectedView;
	
	private GymlistWindow mGymlistWindow;
	private CityWindow mCityWindow;

	private TextView selectedTextView;
	private List<String> courseClasses;
	
	/**
	 * Class the gyms are filtered by. "全部" means no filter, and every new gym reply resets it to
	 * that value.
	 */
	private String currentClass = "全部";

	/**
	 * Index into mGymCities of the city on screen. It stays -1 until the first city reply selects
	 * city 0.
	 */
	private int currentCity=-1;
	private List<GymCity> mGymCities;
	
	/**
	 * All gyms of the current city. This list is replaced on each successful gym reply.
	 */
	private static List<GymDetail> mGymDetails;
	/**
	 * Gyms that match currentClass. When the class is "全部", this is the same list object as
	 * mGymDetails. It is null until the first gym reply.
	 */
	private static List<GymDetail> currentGymDetails;
	
	private static int gymTimesMax;
	
	/**
	 * Static so that the static go() can use it. It is only assigned in initData, so go() must not
	 * run before initData.
	 */
	private static RequestManager mRequestManager;
	private Handler mHandler;
	private static BufferDialog mBufferDialog;
	private GymlistWindow.onItemLisenter mListItemLisenter;
	private CityWindow.onItemLisenter mCityItemLisenter;
	
	
	private MybroadCastReceiver receiver;
	private TextView tvTest;

	public O2OActivity() {
		courseClasses = new ArrayList<String>();
		currentClass="全部";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_o2o);
		initView();
		initData();
		go();
		filter();
	}
	
	/**
	 * Requests the city list and shows the buffer dialog, which the city reply dismisses. It also
	 * clears Config.gymNeedRefresh.
	 */
	public static void go(){
		mRequestManager.gymCities();
		mBufferDialog.show();
		Config.gymNeedRefresh=false;
	}

	
	/**
	 * Selects a city by its index in mGymCities and requests that city's gyms. An index of -1
	 * means first load: it forces city 0 whatever currentCity holds. Choosing the city already
	 * shown sends no request and only refreshes the map.
	 */
	public void getGymList(int index) {
		if(-1==index){
			currentCity=0;
			mCityWindow.setItems(mGymCities,currentCity);
			cityView.setVisibility(View.VISIBLE);
			cityTextView.setText(mGymCities.get(currentCity).getName());
			mRequestManager.gymList(mGymCities.get(0).getId());
			Toast.makeText(O2OActivity.this, "正在获取健身房列表", Toast.LENGTH_SHORT).show();
			return;
		}
		if(currentCity==index){
			if(mMapFragment!=null){
				mMapFragment.refreshMap();
			}
			return;
		}
		currentCity=index;
		cityView.setVisibility(View.VISIBLE);
		cityTextView.setText(mGymCities.get(currentCity).getName());
		mCityWindow.setItems(mGymCities,currentCity);
		mRequestManager.gymList(mGymCities.get(index).getId());
		Toast.makeText(O2OActivity.this, "正在获取健身房列表", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unique areas of the current gyms. getPartitions fills it when the list page is opened.
	 */
	private  List<String> address=new ArrayList<String>();
	
	private boolean isHas;
	private void initData() {
		mBufferDialog=new BufferDialog(this);
		mGymDetails=new ArrayList<GymDetail>();
		// Created on the thread running onCreate, so replies are handled there and may touch
		// views. Each reply carries a "request" int and a "response" string, and a "request" of -1
		// is treated as a failed request.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_GYM_CITIES:
					mBufferDialog.dismiss();
					
					Bundle data=msg.getData();
					
					int request=data.getInt("request",0);
					
					if(request==-1){
						new RetryDialog(O2OActivity.this) {
							
							@Override
							public void retry() {
								go();
							}
						}.setMsg("获取城市列表失败").show();
						return;
					}
					
					String response=data.getString("response");
					ResponseManager responseManager=new ResponseManager(response);
					try {
						// When handleCmd returns true, the reply is not parsed as a city list.
						if(responseManager.handleCmd(O2OActivity.this)){
							break;
						}
						if(responseManager.getCode()==0){
							JSONObject jsonData =responseManager.getDate();
							JSONArray cityArray=JSONUitl.getJSONArray(jsonData, "cities");
							GymCity city;
							List<GymCity> cities=new ArrayList<GymCity>();
							for(int i=0;i<cityArray.length();i++){
								jsonData =JSONUitl.getJSONObject(cityArray, i);
								city =new GymCity(jsonData);
								cities.add(city);
							}
							// An empty city list leaves mGymCities as it was and requests no gyms.
							if(null==cities||cities.isEmpty()){
								break;
							}
							mGymCities=cities;
							if(null!=mMapFragment){
								mMapFragment.location(mGymCities);
							}
							getGymList(-1);
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(O2OActivity.this, e);
					}
					break;
				case RequestManager.MSG_WHAT_RESPONSE_GYM:
					Bundle data1=msg.getData();
					
					int request1=data1.getInt("request",0);
					
					// A failed gym request offers a retry for the city that is currently selected.
					if(request1==-1){
						new RetryDialog(O2OActivity.this) {
							
							@Override
							public void retry() {
								mRequestManager.gymList(mGymCities.get(currentCity).getId());
							}
						}.setMsg("获取健身房列表失败").show();
						return;
					}
					
					String response1=data1.getString("response");
					ResponseManager responseManager1=new ResponseManager(response1);
					try {
						// Only a reply that handleCmd does not consume and whose code is 0
						// replaces the gym data. Any other reply keeps the previous lists.
						if(!responseManager1.handleCmd(O2OActivity.this)&&responseManager1.getCode()==0){
							JSONObject jsonData =responseManager1.getDate();
							gymTimesMax=JSONUitl.getInt(jsonData,"gymTimesMax");
							JSONArray jsonArray=JSONUitl.getJSONArray(jsonData, "gymLists");
							GymDetail gymDetail;
							mGymDetails=new ArrayList<GymDetail>();
							for(int i=0;i<jsonArray.length();i++){
								JSONObject gymItem=JSONUitl.getJSONObject(jsonArray, i);
								gymDetail=new GymDetail(gymItem);
								mGymDetails.add(gymDetail);
							}
							currentGymDetails=new ArrayList<GymDetail>();
							currentGymDetails=mGymDetails;
							// A new gym list always starts unfiltered, which matches the class
							// list rebuilt next.
							currentClass="全部";
							getSelectedList();
							
							if(null!=mMapFragment){
								mMapFragment.refresh();
							}
							if(null!=mListFragment){
								mListFragment.refresh();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(O2OActivity.this, e);
					}
					mBufferDialog.dismiss();
					break;

				default:
					break;
				}
			};
		};
		mRequestManager = new RequestManager(mHandler);
		
	}

	/**
	 * Rebuilds the class choices as "全部" followed by the union of every gym's course-class map,
	 * merged by key. A later gym overwrites the value of a key that an earlier gym also has. For
	 * example, gyms {k1:A} and {k1:B, k2:C} give "全部", B, C, with B and C in HashMap iteration
	 * order. With no gyms, the selector is hidden and courseClasses is left unchanged.
	 */
	private void getSelectedList() {
		if(null==mGymDetails||mGymDetails.isEmpty()){
			selectedView.setVisibility(View.GONE);
			return;
		}
		courseClasses=new ArrayList<String>();
		courseClasses.add("全部");
		Map<String, String> map=new HashMap<String,String>();
		Map<String, String> itemMap;
		GymDetail gymDetail;
		for(int i=0;i<mGymDetails.size();i++){
			gymDetail=mGymDetails.get(i);
			itemMap=gymDetail.getCourseClasses();
			map.putAll(itemMap);
		}
		Iterator<String> iterator=map.keySet().iterator();
		String key;
		while (iterator.hasNext()) {
			 key=iterator.next();
			 courseClasses.add(map.get(key));
		}
		selectedView.setVisibility(View.VISIBLE);
		selectedTextView.setText(courseClasses.get(0));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.o2o_imagebutton_map:
			updatePage(PAGE_MAP);
			break;
		case R.id.o2o_imagebutton_list:
			updatePage(PAGE_LIST);
			//获取地址区域
			getPartitions(mGymDetails);
			break;

		default:
			break;
		}
	}

	// 收集不重复的区域
	private void getPartitions(List<GymDetail> mGymDetails) {
		// The list is cleared first, so an empty or null gym list leaves it empty. Areas are kept
		// in order of first appearance, so areas X, Y, X, Z give X, Y, Z.
		address.clear();
		if (mGymDetails == null || mGymDetails.isEmpty()) {
			return;
		}
		address.add(mGymDetails.get(0).getArea());
		for (int i = 0; i < mGymDetails.size(); i++) {
			isHas = false;
			for (int j = 0; j < address.size(); j++) {
				if (mGymDetails.get(i).getArea().equals(address.get(j))) {
					isHas = true;
					break;
				}
			}
			if (!isHas) {
				address.add(mGymDetails.get(i).getArea());
			}
		}
		for(int i=0;i<address.size();i++){
			LogUtil.d("address", address.get(i));
		}
	}

	private void initView() {
		tvTest=(TextView)findViewById(R.id.tv_test);
		LogUtil.d("api",Config.URL_DOMAIN_API);
		// A label reading "测试" is shown only when the API domain equals this one fixed value.
		if(Config.URL_DOMAIN_API.equals("http://api-staging.example")){
			tvTest.setVisibility(View.VISIBLE);
			tvTest.setText("测试");
		}else{
			tvTest.setVisibility(View.GONE);
		}
		receiver = new MybroadCastReceiver();
		selectedView=findViewById(R.id.o2o_layout_selected);
		selectedTextView=(TextView) findViewById(R.id.o2o_text_selected);
		mapButton = (ImageButton) findViewById(R.id.o2o_imagebutton_map);
		listButton = (ImageButton) findViewById(R.id.o2o_imagebutton_list);
		activateButton = (Button) findViewById(R.id.o2o_button_activate);
		
		cityView=findViewById(R.id.o2o_layout_city);
		cityTextView=(TextView) findViewById(R.id.o2o_text_city);

		mapButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		
		
		mGymlistWindow=new GymlistWindow(this);
		mCityWindow=new CityWindow(this);
		
		// Opens the class picker with the current choices. The picked item goes to filtrate.
		selectedView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGymlistWindow.setItems(courseClasses,currentClass);
				mGymlistWindow.show(selectedView);
			}
		});
		mListItemLisenter=new GymlistWindow.onItemLisenter() {
			
			@Override
			public void onItemSelected(String item) {
				filtrate(item);
			}
		};
		mGymlistWindow.setItemLisenter(mListItemLisenter);
		
		mCityItemLisenter=new CityWindow.onItemLisenter() {
			
			@Override
			public void onItemSelected(List<GymCity> data, int index) {
				// A city whose status is "disabled" only shows a tip and stays unselectable.
				if("disabled".equals(data.get(index).getStatus())){
					new TipsDialog(O2OActivity.this).setMsg(data.get(index).getName()+"  即将上线，敬请期待").show();
					return;
				}
				// getSelectedList then rebuilds this from the gyms now loaded. If none are loaded,
				// it hides the selector and leaves this field null.
				courseClasses=null;
				getSelectedList();
				getGymList(index);
			}
		};
		mCityWindow.setItemLisenter(mCityItemLisenter);
		
		
		activateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A UserType of 1 goes straight to PayActivity. Any other value first offers login
				// or registration. Both of those paths set Config.needTurn before starting the
				// next screen.
				if(Config.UserType==1){
					Intent intent = new Intent(O2OActivity.this,PayActivity.class);
					startActivity(intent);
					Config.addActivity(O2OActivity.this);
				}else{
					ToRLDialog dialog = new ToRLDialog(O2OActivity.this);
					dialog.setMsgView("10s注册，继续下一步。");
					dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
						@Override
						public void onLogin() {
							Config.needTurn = true;
							Intent intent = new Intent(O2OActivity.this,LoginActivity.class);
							startActivity(intent);
							Config.addActivity(O2OActivity.this);
						}
					});
					dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
						@Override
						public void onRegister() {
							Config.needTurn = true;
							Intent intent = new Intent(O2OActivity.this,RegisterActivity.class);
							startActivity(intent);
							Config.addActivity(O2OActivity.this);
						}
					});
					dialog.show();
				}
				
			}
		});
		
		cityView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The city picker stays closed until at least one city has been loaded.
				if(null==mGymCities||mGymCities.isEmpty()){
					return;
				}
				mCityWindow.show(cityView);
			}
		});
		
		mFragmentManager = getSupportFragmentManager();
		// The map page is shown first, so mMapFragment exists before any reply arrives.
		updatePage(PAGE_MAP);
	}
	
	
	
	/**
	 * A selection counts as unchanged when currentClass equals it. Gyms are matched on class
	 * values, not keys. A gym is added once for each of its values that currentClass equals.
	 */
	private void filtrate(String current) {
		if(currentClass.equals(current)){
			return;
		}
		currentClass=current;
		currentGymDetails=new ArrayList<GymDetail>();
		selectedTextView.setText(currentClass);
		// For a specific class, a fresh list is built and the full list is left untouched.
		if(!currentClass.equals("全部")){
			GymDetail detail;
			Map<String, String> clses;
			for(int i=0;i<mGymDetails.size();i++){
				detail=mGymDetails.get(i);
				clses=detail.getCourseClasses();
				Iterator<String> iterator=clses.keySet().iterator();
				List<String> items=new ArrayList<String>();
				String key;
				while (iterator.hasNext()) {
					 key=iterator.next();
					 items.add(clses.get(key));
				}
				
				String item;
				for(int j=0;j<items.size();j++){
					item=items.get(j);
					if(currentClass.equals(item)){
						currentGymDetails.add(detail);
					}
				}
			}
			
			if(null!=mListFragment){
				mListFragment.refresh();
			}
			if(null!=mMapFragment){
				mMapFragment.refresh();
			}
			return;
			
		}
		// "全部" shares mGymDetails itself instead of making a copy.
		currentGymDetails=mGymDetails;
		if(null!=mListFragment){
			mListFragment.refresh();
		}
		if(null!=mMapFragment){
			mMapFragment.refresh();
		}
	}

	/**
	 * Hides both fragments and then shows the requested one, creating it on first use. The current
	 * page's button is disabled so it cannot be chosen again.
	 */
	private void updatePage(int i) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		hideFragments(ft);
		switch (i) {
		case PAGE_MAP:
			if (null == mMapFragment) {
				mMapFragment = new MapFragment();
				ft.add(R.id.o2o_frame_content, mMapFragment);
			} else {
				ft.show(mMapFragment);
			}
			mapButton.setImageResource(R.drawable.o2o_map_1);
			listButton.setImageResource(R.drawable.o2o_room_2);
			mapButton.setEnabled(false);
			listButton.setEnabled(true);
			break;

		case PAGE_LIST:
			if (null == mListFragment) {
				mListFragment = new ListFragment();
				ft.add(R.id.o2o_frame_content, mListFragment);
			} else {
				ft.show(mListFragment);
			}
			mapButton.setImageResource(R.drawable.o2o_map_2);
			listButton.setImageResource(R.drawable.o2o_room_1);
			mapButton.setEnabled(true);
			listButton.setEnabled(false);
			break;

		default:
			break;
		}
		// commitAllowingStateLoss lets the switch go through even after the activity's state has
		// been saved. The change is then not kept if that state is restored.
		ft.commitAllowingStateLoss();
	}

	private void hideFragments(FragmentTransaction ft) {
		if (null != mListFragment) {
			ft.hide(mListFragment);
		}
		if (null != mMapFragment) {
			ft.hide(mMapFragment);
		}
	}
	
	/**
	 * These static getters return whatever the last gym reply stored. gymTimesMax is 0 until that
	 * reply arrives.
	 */
	public static List<GymDetail> getGymDetails() {
		return mGymDetails;
	}
	
	public static List<GymDetail> getCurrentGymDetails() {
		return currentGymDetails;
	}
	
	public static int getGymTimesMax() {
		return gymTimesMax;
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so Umeng analytics can time each visit to this screen.
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Lets other screens switch the city by broadcasting "com.velrilia.update_o2o" with an "index"
	 * extra, which defaults to 0. The receiver is unregistered in onDestroy.
	 */
	public void filter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.update_o2o");
		SystemUtil.registerReceiver(this, receiver, filter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver that filter registered in onCreate.
		unregisterReceiver(receiver);
	}
	class MybroadCastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.velrilia.update_o2o")){
				// The index goes straight to getGymList. Sending the index of the current city
				// only refreshes the map, and -1 resets the selection to city 0.
				int index = intent.getIntExtra("index",0);
				getGymList(index);
			}
		}
		
	}
}
