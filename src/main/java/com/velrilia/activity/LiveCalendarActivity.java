/*
 * Fetches the live calendar once on creation and shows one section per day that has a live event.
 * getCalendar opens a BufferDialog, installs a Handler and starts the request. The Handler parses
 * the reply with Gson and calls addView for each qualifying day. addView inflates a section,
 * labels it with the date and the weekday from getWeekStr, and sizes its inner ListView with
 * setListViewHeightBasedOnChildren.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.CalendarAdapter;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.CalendarEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LiveCalendarActivity extends Activity{
	private ImageButton ibBack;
	private LayoutInflater layoutInflater;
	private Handler cHandler;
	private RequestManager cRequestManager;
	private BufferDialog mBufferDialog;
	private LinearLayout llAdd;
	private boolean mDestroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_calendar);
		
		initView();
		getCalendar();
	}
	
	@Override
	protected void onDestroy() {
		// Replies that come later are dropped by the handler.
		mDestroyed = true;
		// mBufferDialog is created in getCalendar, which onCreate calls, so it is set by the time
		// onDestroy runs.
		mBufferDialog.dismiss();
		super.onDestroy();
	}
	
	public void initView(){
		ibBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		layoutInflater = getLayoutInflater();
		llAdd = (LinearLayout) findViewById(R.id.ll_calendar_addview);
		
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LiveCalendarActivity.this.finish();
			}
		});
	}
	
	public void getCalendar(){
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();
		cHandler = new Handler(){
			public void handleMessage(Message msg) {
				if (mDestroyed) {
					return;
				}
				switch (msg.what) {
				case RequestManager.MSG_WHAT_LIVE_CALENDAR:
					// Dismissing before the request check closes the dialog on a failed request
					// (-1) as well.
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if(request == -1){
						break;
					}
					String response = data.getString("response");
					LogUtil.d("data", response);
					ResponseManager mResponseManager = new ResponseManager(response);
					try {
						if(!mResponseManager.handleCmd(LiveCalendarActivity.this)){
							if(mResponseManager.getCode() == 0){
								Gson gson = new Gson();
								JsonParser jsonParser = new JsonParser();
								// The raw response is parsed again with Gson to reach
								// data.calendar, separately from ResponseManager.
								JsonObject jsonObject = (JsonObject) jsonParser.parse(response);
								JsonArray jsonArray = jsonObject.getAsJsonObject("data").getAsJsonArray("calendar");
								if ( jsonArray != null && jsonArray.size() != 0) {
									for (int i = 0; i < jsonArray.size(); i++){  
										CalendarEntity entity = gson.fromJson(jsonArray.get(i), CalendarEntity.class);
										// hasLive is compared as the string "true"; days without
										// it get no section, and sections are added in array
										// order.
										if(entity.getHasLive().equals("true")){
											addView(entity);
										}
									}
								}
								
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(LiveCalendarActivity.this, e);
					}
					break;
				}
			};
		};
		
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getLiveCalendar();
	}
	
	public void addView(CalendarEntity entity){
		CalendarAdapter adapter = new CalendarAdapter(LiveCalendarActivity.this, entity.getEntry());
		LinearLayout v = (LinearLayout) layoutInflater.inflate(R.layout.activity_calendar_item, null);
		ListView lView  = (ListView) v.findViewById(R.id.lv_calendar_item);
		TextView tvTime = (TextView) v.findViewById(R.id.tv_calendar_time);
		TextView tvDay = (TextView) v.findViewById(R.id.tv_calendar_day);
		
		String date = entity.getDate();
		// date is expected as yyyyMMdd, so "20240115" becomes "2024-01-15" for both the weekday
		// and the date label.
		tvDay.setText(getWeekStr(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6)));
		tvTime.setText(date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6));
		
		lView.setAdapter(adapter);
		setListViewHeightBasedOnChildren(lView);
		llAdd.addView(v);
		
	}
	
	// 用蔡勒公式由 yyyy-MM-dd 计算星期
	public static String getWeekStr(String string) {
		String weekDate = null;
		String[] str = string.split("-");
		// The year is split into century c and year-of-century y, so 2024 gives c 20 and y 24.
		int c = Integer.valueOf(str[0].substring(0, 2));
		int y = Integer.valueOf(str[0].substring(2, 4));
		int m = Integer.valueOf(str[1]);
		// January and February count as months 13 and 14 of the previous year; for 2000-01-01 y
		// drops to -1, so it wraps to 99 and c drops to 19.
		if (m < 3) {
			y = y - 1;
			m = m + 12;
			if (y < 0) {
				y = 99;
				c = c - 1;
			}
		}
		int d = Integer.valueOf(str[2]);
		// For 2024-01-15: y 23, m 13, c 20, d 15, so W = 23+5+5-40+36+15-1 = 43, and 43 mod 7 = 1,
		// Monday.
		int W = y + y / 4 + c / 4 - 2 * c + 26 * (m + 1) / 10 + d - 1;
		// 百年修正
		W = (W % 7 + 7) % 7;
		// Java's % keeps the sign of a negative sum, which -2*c can cause, so the step above adds
		// 7 to land in 0..6; for example -3 becomes 4. Here 0 maps to Sunday.
		switch (Integer.valueOf(W)) {
		case (0):
			weekDate = "星期日";
			break;
		case (1):
			weekDate = "星期一";
			break;
		case (2):
			weekDate = "星期二";
			break;
		case (3):
			weekDate = "星期三";
			break;
		case (4):
			weekDate = "星期四";
			break;
		case (5):
			weekDate = "星期五";
			break;
		case (6):
			weekDate = "星期六";
			break;
		}
		return weekDate;
	}
	
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    if (listView == null) {
	        return;
	    }
	    // 获取ListView对应的Adapter
	    ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) {
	        return;
	    }

	    int totalHeight = 0;
	    for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
	        // Each row is built without a recycled view and measured with 0 specs, which mean
	        // UNSPECIFIED, so it reports its natural height.
	        View listItem = listAdapter.getView(i, null, listView);
	        listItem.measure(0, 0); // 计算子项View 的宽高
	        totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Adds one divider between each pair of rows; three rows of 50px with a 2px divider give
	    // 150 + 2*2 = 154.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    // listView.getDividerHeight()获取子项间分隔符的高度
	    // params.height设置ListView完全显示需要的高度
	    listView.setLayoutParams(params);
	}
	
}
