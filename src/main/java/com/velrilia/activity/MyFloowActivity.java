/*
 * Shows a list of users in one of three modes chosen by the "type" extra: the current user's
 * follows, the people who joined an item given by birthType and birthId, or the people who liked
 * the item given by the "id" extra. Each load shows a BufferDialog and builds a fresh Handler and
 * RequestManager, and the handler parses the reply into UserBriefEntity rows. Those rows go both
 * into list and into the adapter. The join and like modes fetch one page per index as the user
 * scrolls to the bottom. The follow mode loads once and reloads fully when the follow broadcast
 * arrives.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.MyFloowAdapter;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.JoinEntity;
import com.velrilia.entity.UserBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MyFloowActivity extends Activity implements AbsListView.OnScrollListener {
	public static final String TYPE_FLOOW = "floow";
	public static final String TYPE_JOIN = "join";
	public static final String TYPE_Like = "like";
	/**
	 * Mirrors the rows handed to the adapter; item clicks look users up here, so each path that
	 * changes the adapter also changes this list.
	 */
	private ArrayList<UserBriefEntity> list = new ArrayList<UserBriefEntity>();
	private RequestManager cRequestManager;
	private ImageButton ibBack;
	private TextView tvTitle,tvJoin;
	private BufferDialog mBufferDialog;
	private Handler cHandler;
	private PullToRefreshListView mPullToRefreshListView;
	private MyFloowAdapter adapter;
	private ListView lView;
	private String type;
	/**
	 * JoinCount holds the totalNum of the last join or like reply and is shown in the end-of-list
	 * banner.
	 */
	private String birthType,birthId,JoinCount;
	/**
	 * Next page to request in join and like modes; starts at 1 and grows by one after each
	 * non-empty page.
	 */
	private int index = 1;
	private MyBroadCastReceiver receiver;
	private String id;
	/**
	 * Set to true once a page comes back empty or the page cap is reached, which stops further
	 * scroll-triggered loads; set back to false after a non-empty page.
	 */
	private boolean isMore;
	private LinearLayout llJoin;
	/**
	 * listPos and offsetY hold the last scroll position so it can be reapplied after a page is
	 * appended.
	 */
	private int listPos;
	private int offsetY;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfllow);
		type = getIntent().getStringExtra("type");
		// birthId and birthType are read only in join mode, because only getJoinData sends them.
		if(type.equals(TYPE_JOIN)){
			birthId = getIntent().getStringExtra("birthId");
			birthType = getIntent().getStringExtra("birthType");
		}
		// initView must run before any load, since the reply handlers use adapter, lView and the
		// banner views it sets up.
		initView();
		if(type.equals(TYPE_FLOOW)){
			getFloowData();
		}else if(type.equals(TYPE_JOIN)){
			getJoinData();
		}else {
			// In like mode id must be set before getLikeData, which passes it to getLikes.
			id = getIntent().getStringExtra("id");
			getLikeData();
		}
		addListener();
		regReceiver();
	}

	public void initView(){
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_myflloow);
		lView = mPullToRefreshListView.getRefreshableView();
		// Pull gestures are off; paging is driven by onScrollStateChanged instead.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		receiver = new MyBroadCastReceiver();
		ibBack = (ImageButton) findViewById(R.id.btn_lift);
		tvTitle= (TextView) findViewById(R.id.tv_public_title);
		if(type.equals(TYPE_JOIN)){
			tvTitle.setText("参加的人");
		}else if(type.equals(TYPE_FLOOW)){
			tvTitle.setText("我的关注");
		}else{
			tvTitle.setText("点赞的人");
		}
		tvJoin = (TextView) findViewById(R.id.tv_join1);
		llJoin = (LinearLayout) findViewById(R.id.ll_join);
		// The adapter starts without data and is filled by the load methods through add or upDada.
		adapter = new MyFloowAdapter(MyFloowActivity.this, null);
		lView.setAdapter(adapter);
		ibBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}

	public void getFloowData(){
		mBufferDialog= new BufferDialog(MyFloowActivity.this);
		mBufferDialog.show();
		// Each load replaces cHandler and cRequestManager, so only the latest request's handler is
		// kept; this one acts only on MSG_WHAT_MY_FLOOW messages.
		cHandler = new Handler(){
			public void handleMessage(Message message) {
				switch (message.what) {
				case RequestManager.MSG_WHAT_MY_FLOOW:
					mBufferDialog.dismiss();
					// A request value of -1 skips all handling of the reply.
					if(message.getData().getInt("request",0)!=-1){
						String json=message.getData().getString("response");
						LogUtil.d("data", json);	
						ResponseManager response=new ResponseManager(json);
						try {
							// The reply is parsed only when handleCmd returns false.
							if (!response.handleCmd(MyFloowActivity.this)) {
								if (response.getCode()==0) {
									Gson gson = new Gson();
									JsonParser jsonParser=new JsonParser();
									JsonObject jsonObject=(JsonObject) jsonParser.parse(json);  
									JsonArray groups= jsonObject.getAsJsonObject("data").getAsJsonArray("list");
									if(groups!=null&&groups.size()!=0){
										// A new list replaces the field only when the reply has
										// users; an empty reply leaves both list and adapter as
										// they were.
										list = new ArrayList<UserBriefEntity>();
										for (int i = 0; i < groups.size(); i++) {
											UserBriefEntity u = gson.fromJson(groups.get(i), UserBriefEntity.class);
											list.add(u);
										}
										adapter.add(list);
									}
								}
								mBufferDialog.dismiss();
								
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(MyFloowActivity.this,e);
						}
						
					}
					break;

				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getMyFloow();
	}
	
	/**
	 * Requests page index of the join list; replies are appended, so repeated calls build the list
	 * page by page.
	 */
	public void getJoinData(){
		mBufferDialog= new BufferDialog(MyFloowActivity.this);
		mBufferDialog.show();
		cHandler = new Handler(){
			public void handleMessage(Message message) {
				switch (message.what) {
				case RequestManager.MSG_WHAT_JOIN:
					mBufferDialog.dismiss();
					if(message.getData().getInt("request",0)!=-1){
						String json=message.getData().getString("response");
						LogUtil.d("data", json);	
						ResponseManager response=new ResponseManager(json);
						try {
							if (!response.handleCmd(MyFloowActivity.this)) {
								if (response.getCode()==0) {
									Gson gson = new Gson();
									JsonParser jsonParser=new JsonParser();
									JsonObject jsonObject=(JsonObject) jsonParser.parse(json);  
									JsonObject group= jsonObject.getAsJsonObject("data");
									JoinEntity j = gson.fromJson(group, JoinEntity.class);
									// The total is taken from every successful reply, even an
									// empty page, so the banner shows the server's latest count.
									JoinCount = j.getTotalNum();
									// A non-empty page goes into both list and adapter, index
									// advances, and the saved position is reapplied so the view
									// stays where it was. An empty page marks the end and shows
									// the banner with the total.
									if(j.getUserLists()!=null&&j.getUserLists().size()!=0){
										list.addAll(j.getUserLists());
										adapter.add(j.getUserLists());
										index++;
										isMore = false;
										lView.setSelectionFromTop(listPos, offsetY);
									}else{
										isMore = true;
										ToastUtil.showMessage(MyFloowActivity.this, "没有更多了");
										llJoin.setVisibility(View.VISIBLE);
										tvJoin.setText(String.valueOf(JoinCount)+"人参加");
									}
								}
								mBufferDialog.dismiss();
								
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(MyFloowActivity.this,e);
						}
						
					}
					break;

				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getJoin(birthType, birthId,index);
	}
	
	/**
	 * Same paging flow as getJoinData, but it sends id with getLikes and reacts to MSG_WHAT_LIKES.
	 */
	public void getLikeData(){
		mBufferDialog= new BufferDialog(MyFloowActivity.this);
		mBufferDialog.show();
		cHandler = new Handler(){
			public void handleMessage(Message message) {
				switch (message.what) {
				case RequestManager.MSG_WHAT_LIKES:
					mBufferDialog.dismiss();
					if(message.getData().getInt("request",0)!=-1){
						String json=message.getData().getString("response");
						LogUtil.d("data", json);	
						ResponseManager response=new ResponseManager(json);
						try {
							if (!response.handleCmd(MyFloowActivity.this)) {
								if (response.getCode()==0) {
									Gson gson = new Gson();
									JsonParser jsonParser=new JsonParser();
									JsonObject jsonObject=(JsonObject) jsonParser.parse(json);  
									JsonObject group= jsonObject.getAsJsonObject("data");
									JoinEntity j = gson.fromJson(group, JoinEntity.class);
									JoinCount = j.getTotalNum();
									if(j.getUserLists()!=null&&j.getUserLists().size()!=0){
										list.addAll(j.getUserLists());
										adapter.add(j.getUserLists());
										index++;
										isMore = false;
										lView.setSelectionFromTop(listPos, offsetY);
									}else{
										isMore = true;
										ToastUtil.showMessage(MyFloowActivity.this, "没有更多了");
										llJoin.setVisibility(View.VISIBLE);
										tvJoin.setText(String.valueOf(JoinCount)+"人参加");
									}
								}
								mBufferDialog.dismiss();
								
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(MyFloowActivity.this,e);
						}
						
					}
					break;

				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getLikes(id,index);
	}
	
	/**
	 * Repeats the follow request of getFloowData, but it replaces the adapter's rows through
	 * upDada instead of appending them.
	 */
	public void upDate(){
		// Cleared when a successful reply arrives so the reply rebuilds list from scratch. upDada then
		// receives the whole list, even when the reply has no entries.
		mBufferDialog= new BufferDialog(MyFloowActivity.this);
		mBufferDialog.show();
		cHandler = new Handler(){
			public void handleMessage(Message message) {
				switch (message.what) {
				case RequestManager.MSG_WHAT_MY_FLOOW:
					mBufferDialog.dismiss();
					if(message.getData().getInt("request",0)!=-1){
						String json=message.getData().getString("response");
						LogUtil.d("data", json);	
						ResponseManager response=new ResponseManager(json);
						try {
							if (!response.handleCmd(MyFloowActivity.this)) {
								if (response.getCode()==0) {
									Gson gson = new Gson();
									JsonParser jsonParser=new JsonParser();
									JsonObject jsonObject=(JsonObject) jsonParser.parse(json);  
									JsonArray groups= jsonObject.getAsJsonObject("data").getAsJsonArray("list");
									list.clear();
									if(groups!=null&&groups.size()!=0){
										for (int i = 0; i < groups.size(); i++) {
											UserBriefEntity u = gson.fromJson(groups.get(i), UserBriefEntity.class);
											list.add(u);
										}
										adapter.upDada(list);
									}else{
										adapter.upDada(list);
	
									}
								}
								mBufferDialog.dismiss();
								
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(MyFloowActivity.this,e);
						}
						
					}
					break;

				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getMyFloow();
	}
	
	public void addListener(){
		// This activity is the scroll listener, so onScroll and onScrollStateChanged below drive
		// paging and position tracking.
		lView.setOnScrollListener(this);
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(type.equals(TYPE_FLOOW)){
				    Intent intent = new Intent(MyFloowActivity.this,UserTimeLineActivity.class);
					// The row position is one higher than the matching index in list, so position
					// 1 maps to list.get(0). Both modes open the same timeline screen with that
					// user's id.
					intent.putExtra("id", list.get(position-1).getId());
					startActivity(intent);
				}else{
					Intent intent = new Intent(MyFloowActivity.this,UserTimeLineActivity.class);
					intent.putExtra("id", list.get(position-1).getId());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Registers for the follow broadcast through SystemUtil; onDestroy releases the receiver.
	 */
	public void regReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velrilia.un.floow");
		SystemUtil.registerReceiver(this, receiver, intentFilter);
	}
	
	class MyBroadCastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// On the follow screen, the action broadcast triggers a full reload through upDate.
			if(intent.getAction().equals("com.velrilia.un.floow")&&type.equals(TYPE_FLOOW)){
				LogUtil.d("tag", "tag");
				upDate();
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that regReceiver registered, so broadcasts no longer reach a
		// finished activity.
		unregisterReceiver(receiver);
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stores the first visible row on every scroll event for setSelectionFromTop after the
		// next append.
		listPos = firstVisibleItem;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// The top of the first visible child gives the pixel offset that setSelectionFromTop
			// reapplies along with listPos.
			ViewGroup firstVisibleItem=(ViewGroup)lView.getChildAt(0);
			if (firstVisibleItem != null) {
				 offsetY = firstVisibleItem.getTop();
			}
			// A next page loads only when the last row is visible, isMore is false and the mode is
			// not follow. Example: index starts at 1 and reaches 10 after the ninth non-empty
			// page, so at most pages 1 to 9 are fetched; the next bottom scroll takes the else
			// branch and shows the banner.
			if (view.getLastVisiblePosition() == view.getCount() - 1&&!isMore&&!type.equals(TYPE_FLOOW)) {
				if (index < 10) {
					if(type.equals(TYPE_Like)){
						getLikeData();
					}else{
					getJoinData();
					}
	            } else {
	            	 isMore = true;
						ToastUtil.showMessage(MyFloowActivity.this, "没有更多了");
						llJoin.setVisibility(View.VISIBLE);
						tvJoin.setText(String.valueOf(JoinCount)+"人参加");
	            }
	        }
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts analytics session tracking for this screen; onPause ends it, so the two calls
		// stay paired.
		MobclickAgent.onResume(this);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}

}
