/*
 * Shows one plan's details, picked by the "id" extra. onCreate finds the views, then initData
 * builds a Handler and a RequestManager, then getData requests the details, then addListener wires
 * the controls. The Handler handles two replies. The plan-info reply fills the header and adds one
 * numbered row per course; tapping a row opens CourseActivity with that course's id. The select
 * reply can mark the plan as chosen, broadcast a page update and close the screen. Scrolling fades
 * in the title bar background.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.IntentDetailEntity;
import com.velrilia.entity.RecordIdEntity;
import com.velrilia.entity.XljhInfoItemEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.IntentDialog;
import com.velrilia.view.ObservableScrollView;
import com.velrilia.view.ObservableScrollView.OnScrollListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

public class PlanInfoActivity extends Activity implements OnClickListener{
	
	private String id;
	
	private ObservableScrollView scrollView;
	int scrollX;
	private LinearLayout llAdd;
	private LayoutInflater layoutInflater;
	private RelativeLayout rLayout;
	
	private LinearLayout llStart;
	
	private ImageView ivBg;
	private TextView tvInfo;
	private TextView tvDays;
	private TextView tvName;
	private TextView tvTitle;
	
	private ImageButton btnBack;
	
	private IntentDetailEntity intent;

	private Handler mHandler;
	private RequestManager mRequestManager;
	
	private MyPreference pref;
	
	private BufferDialog mBufferDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xljh_info);
		id = getIntent().getStringExtra("id");
		initView();
		// initData must run before getData, because it creates mRequestManager; in the other
		// order, getData would dereference null.
		initData();
		getData();
		addListener();
	}
	
	/**
	 * 初始化控件
	 */
	public void initView(){
		pref = MyPreference.getInstance(this);
        ivBg = (ImageView) findViewById(R.id.iv_background);
        tvInfo = (TextView) findViewById(R.id.tv_xljh_info);
        tvDays = (TextView) findViewById(R.id.tv_xljh_days);
        tvName = (TextView) findViewById(R.id.tv_xljh_name);
        tvTitle = (TextView) findViewById(R.id.tv_xljh_title);
        btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
        llAdd = (LinearLayout) findViewById(R.id.ll_addview);
        layoutInflater = getLayoutInflater();
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView1);
        rLayout = (RelativeLayout) findViewById(
        		R.id.a_comment_layout_title);
        // The title bar starts fully transparent; the scroll listener raises its alpha as the
        // content moves.
        rLayout.getBackground().setAlpha(0);
        llStart = (LinearLayout) findViewById(R.id.ll_start);
        mBufferDialog = new BufferDialog(this);
	}
	
	/**
	 * 发送请求获取intent详情
	 */
	public void getData(){
		mRequestManager.intentInfo(id);
	}
	
	public void select(){
		mRequestManager.select(id);
	}
	
	@SuppressLint("HandlerLeak")
	private void initData() {
		// Shown here before any request is sent; dismissed when the plan-info reply arrives,
		// whether it succeeded or not.
		mBufferDialog.show();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 请求课程的计划
				case RequestManager.MSG_WHAT_INTENT_INFO:
					mBufferDialog.dismiss();
					Bundle hbfData = msg.getData();
					// A missing "request" key reads as 0; only -1 skips parsing, so nothing is
					// shown for a failed request.
					int hbfRequest = hbfData.getInt("request", 0);
					if (hbfRequest != -1) {
						String data = hbfData.getString("response");
						ResponseManager datas = new ResponseManager(data);
						try {
							// The body is parsed only when handleCmd returns false.
							if (!datas.handleCmd(PlanInfoActivity.this)){
								LogUtil.d("json", data);
								Gson gson = new Gson();
								JsonParser parser  = new JsonParser();
								JsonObject json = (JsonObject) parser.parse(data);
								// The reply is expected to hold data.intentDetail for the header
								// and data.courses for the rows; a missing key throws here.
								JsonObject o = json.getAsJsonObject("data").getAsJsonObject("intentDetail");
								intent = gson.fromJson(o, IntentDetailEntity.class);
								setData(intent);
								JsonArray courses = json.getAsJsonObject("data").getAsJsonArray("courses");
								for(int i = 0 ;i < courses.size();i++){
									XljhInfoItemEntity course = gson.fromJson(courses.get(i), XljhInfoItemEntity.class);
									// Passing i+1 numbers the rows from day 1, so the course at
									// index 0 is labelled 第1天.
									addView(course,i+1);
								}
								mBufferDialog.dismiss();
							}
						} catch (ActivityNotFoundException e1) {
							e1.printStackTrace();
						}
					}
					break;
				case RequestManager.MSG_WHAT_SELECT:
					Bundle mbfData = msg.getData();
					int mbfRequest = mbfData.getInt("request", 0);
					if (mbfRequest != -1) {
						String data = mbfData.getString("response");
						ResponseManager datas = new ResponseManager(data);
						try {
							if (!datas.handleCmd(PlanInfoActivity.this)){
								LogUtil.d("json", data);
								Gson gson = new Gson();
								JsonParser parser  = new JsonParser();
								JsonObject json = (JsonObject) parser.parse(data);
								JsonObject o = json.getAsJsonObject("data");
								RecordIdEntity entity = gson.fromJson(o, RecordIdEntity.class);
								LogUtil.d("d", entity.toString());
								// A non-empty recordId counts as success. An empty one leaves the
								// screen open with nothing changed.
								if(entity.getRecordId().length() != 0){
									pref.setIsSelect(true);
									// The broadcast names "HomeFragment" as the page to refresh,
									// and finish() then returns the user there.
									Intent inten = new Intent("com.velrilia.updata.update.update.page");
									inten.putExtra("page", "HomeFragment");
									sendBroadcast(inten);
									finish();
								}
							}
						} catch (ActivityNotFoundException e1) {
							e1.printStackTrace();
						}
					}
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
	}
	
	/**
	 * 设置intent的详情
	 * @param data
	 */
	@SuppressWarnings("deprecation")
	public void setData(IntentDetailEntity data){
		// The full image URL is the photo domain with the entity's relative path appended.
		ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + data.getBgHugeUrl(), ivBg, ImageUitl.options);
		LogUtil.d("imag", data.getBgHugeUrl());
		tvInfo.setText(data.getDetail());
		tvName.setText(data.getTitle());
		tvTitle.setText(data.getIntro());
		tvDays.setText(data.getDays()+"天");
	}
	
	/**
	 * 添加xljhInfo item  view
	 * @param data
	 */
	@SuppressWarnings("deprecation")
	public void addView(final XljhInfoItemEntity data,int i){
		// Each course gets its own inflated row, appended to llAdd in response order.
		LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.xunlian_addview, null);
		TextView  tvDay = (TextView) view.findViewById(R.id.tv_xl_day);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_xl_time);
		TextView tvName = (TextView) view.findViewById(R.id.tv_xl_name);
		tvDay.setText("第"+i+"天");
		// Titles over 10 characters are cut to 10 plus "...": a 14-character title shows its first
		// 10 characters then "...".
		if(data.getTitle().length() > 10){
			tvName.setText(data.getTitle().substring(0, 10)+"...");
		}else{
			tvName.setText(data.getTitle());
		}
		// The duration is parsed as a whole number and integer-divided by 60: "150" shows "2min"
		// and "59" shows "0min". Non-numeric text throws NumberFormatException.
		tvTime.setText(Integer.parseInt(data.getDuration()) / 60 + "min");
		llAdd.addView(view);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// If getId throws, courseId stays "" and CourseActivity is still started with that
				// empty id.
				String courseId = "";
				try {
					courseId = data.getId();
				} catch (Exception e) {
				}
				Intent intent = new Intent(PlanInfoActivity.this,
						CourseActivity.class);
		        intent.putExtra("id", courseId);
		        startActivity(intent);
			}
		});
	}

	/**
	 * 添加所以的点击监听
	 */
	public void addListener(){
		llStart.setOnClickListener(this);
		scrollView.setOnScrollListener(new OnScrollListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				LogUtil.d("scrool", "x="+x+"     " +"y="+y+"    "+"oldx="+oldx+"     "+"oldy="+oldy);
				
				// Alpha is oldy/4, so it reaches 255 at 1020 pixels: oldy 400 gives alpha 100.
				// Once oldy/4 is 255 or more, the alpha is no longer updated and keeps its last
				// value. Negative offsets, from oldy of -4 or less, clamp to 0.
				if((oldy/4) < 255){
					if((oldy/4) < 0 ){
						rLayout.getBackground().setAlpha(0);
					}else{
						rLayout.getBackground().setAlpha(oldy/4);
					}
				}
			}
		});
        btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});
        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed on to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ll_start:
			// Both branches show an IntentDialog whose left button sends the select request and
			// whose right button does nothing. Only the not-yet-selected branch sets its own
			// message and title.
			if(pref.getIsSelect()){
	    		IntentDialog chongxuandialog = new IntentDialog(this){

					@Override
					public void rightButtonListener() {
					}

					@Override
					public void leftButtonListener() {
						select();
					}
	    			
	    		}; 
	    		chongxuandialog.show();
	    	}else{
	    		IntentDialog dialog = new IntentDialog(this){

					@Override
					public void rightButtonListener() {
						
					}

					@Override
					public void leftButtonListener() {
						select();
					}
	    			
	    		};
	    		dialog.setMsg("确定要选择该训练计划吗?");
	    		dialog.setTitle("—  选择训练计划  —");
	    		dialog.show();
	    	}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking, paired with onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
