/*
 * Shows the user's blacklist as a list that loads further pages from the server when scrolled to
 * its end, and removes an entry when another component broadcasts a removal request. onCreate sets
 * up the views, fetches page 1, attaches the scroll listener and registers the receiver. getData
 * and removeBlack each install a fresh Handler and RequestManager, so the most recent request owns
 * cHandler and cRequestManager. The page number, the saved scroll position and the end-of-list
 * flag are shared between the response handler and the scroll callbacks.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.BlackListAdapter;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.UserTinyEntity;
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

public class BlackActivity extends Activity implements OnScrollListener {
	private ImageButton ibBack;
	private TextView tvTitle;
	private ListView lView;
	private BlackListAdapter adapter;
	private Handler cHandler;
	private RequestManager cRequestManager;
	private BufferDialog mBufferDialog;
	
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Next page to request; starts at 1 and grows by one only after a page that returned at least
	 * one user.
	 */
	private int index = 1;
	/**
	 * First visible position and its child's top offset, captured during scrolling and reapplied
	 * after a page is appended.
	 */
	private int listPos;
	private int offsetY;
	/**
	 * Set true when a page comes back empty, after which reaching the bottom shows a toast instead
	 * of requesting again; a non-empty page sets it back to false.
	 */
	private boolean isMore;
	/**
	 * Accumulates every user appended to the adapter across all loaded pages.
	 */
	private ArrayList<UserTinyEntity> users = new ArrayList<UserTinyEntity>();
	private MyBroadCastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
		initView();
		getData();
		addListener();
		regReceiver();
	}
	
	@SuppressWarnings("deprecation")
	public void initView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_black);
		lView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		receiver = new MyBroadCastReceiver();
		ibBack = (ImageButton) findViewById(R.id.btn_lift);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("黑名单");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter starts with no data and receives the screen width in pixels; rows arrive
		// later through adapter.add.
		adapter = new BlackListAdapter(this, null, dm.widthPixels);
		lView.setAdapter(adapter);
		
		ibBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void getData() {
		// Each call shows its own progress dialog and replaces mBufferDialog, which the handler
		// below dismisses when the response arrives.
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();
		cHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				Bundle data;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_BLACK_LIST:
					data = msg.getData();
					// A request value of -1 marks a failed request: the dialog closes and nothing
					// is appended.
					if (data.getInt("request",0) == -1) {
						mBufferDialog.dismiss();
						return;
					}
					String res = data.getString("response");
					LogUtil.d("data", res);
					ResponseManager mResponseManager = new ResponseManager(res);
					try {
						// When handleCmd reports that it dealt with the response, the handler
						// returns before the code check.
						if (mResponseManager.handleCmd(BlackActivity.this)) {
							return;
						}
						final int result = mResponseManager.getCode();
						if (result == 0) {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonObject obj =  (JsonObject) parser.parse(res);
							// Users are read from data.userLists of the raw response; for example,
							// a page with 3 entries appends 3 rows, advances index from 1 to 2 and
							// clears isMore.
							JsonArray users = obj.getAsJsonObject("data").getAsJsonArray("userLists");
							if (null != users && users.size() != 0) {
								ArrayList<UserTinyEntity> datas = new ArrayList<UserTinyEntity>();
								for (int i = 0; i < users.size(); i++) {
									UserTinyEntity user = gson.fromJson(users.get(i), UserTinyEntity.class);
									datas.add(user);
								}
								adapter.add(datas);
								BlackActivity.this.users.addAll(datas);
								index++;
								isMore = false;
								// Reapplies the position and pixel offset saved by the scroll
								// callbacks once the new rows are in the adapter.
								lView.setSelectionFromTop(listPos, offsetY);
							} else {
								isMore = true;
								ToastUtil.showMessage(BlackActivity.this, "没有更多了");
							}
						}
						mBufferDialog.dismiss();
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(BlackActivity.this, e);
					}
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		// The page number is read at call time, so a scroll-triggered call asks for the page after
		// the last non-empty one.
		cRequestManager.blackList(index);
	}
	
	/**
	 * Asks the server to remove the user with this id; on code 0 it drops the row through upDada
	 * and broadcasts com.velrilia.remove.update.black for other listeners.
	 */
	public void removeBlack(final String id) {
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_REMOVE_BLACK_LIST:
					data = msg.getData();
					if (data.getInt("request",0) == -1) {
						mBufferDialog.dismiss();
						ToastUtil.showMessage(BlackActivity.this, "网络错误");
						return;
					}
					String res = data.getString("response");
					LogUtil.d("data", res);
					ResponseManager mResponseManager = new ResponseManager(res);
					try {
						if (mResponseManager.handleCmd(BlackActivity.this)) {
							return;
						}
						final int result = mResponseManager.getCode();
						if (result == 0) {
							adapter.upDada(id);
							Intent mIntent = new Intent("com.velrilia.remove.update.black");
							sendBroadcast(mIntent);
						}
						mBufferDialog.dismiss();
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(BlackActivity.this, e);
					}
					
					break;
				}
			}
		};
		
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.removeBlackList(id);
	}
	
	public void addListener() {
		lView.setOnScrollListener(this);
	}
	
	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.remove.black.list");
		SystemUtil.registerReceiver(this, receiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with regReceiver in onCreate, so the receiver stays registered for the activity's
		// whole lifetime.
		unregisterReceiver(receiver);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.velrilia.remove.black.list".equals(intent.getAction())) {
				// The index extra is an adapter position; a missing extra defaults to 0, the first
				// row, and values outside 0..getCount()-1 are ignored.
				int position = intent.getIntExtra("index", 0);
				if (position < 0 || position >= adapter.getCount()) {
					return;
				}
				UserTinyEntity user = adapter.getItem(position);
				if (user == null) {
					return;
				}
				removeBlack(user.getId());
			}
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only the first visible position is kept here; the pixel offset is taken once scrolling
		// stops.
		listPos = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// getChildAt(0) is the topmost visible row, so its top is the offset later passed
				// to setSelectionFromTop; it is null when the list has no children.
				ViewGroup listItemView = (ViewGroup) lView.getChildAt(0);
				if (null != listItemView) {
					offsetY = listItemView.getTop();
				}
				// Loading starts only when the last item is visible once scrolling is idle; for
				// example, with 20 rows, a last visible position of 19 triggers either a request
				// or the end toast.
				if ((view.getLastVisiblePosition() == view.getCount() -1)) {
					if (isMore) {
						ToastUtil.showMessage(this, "没有更多了");
					} else {
						getData();
					}
				} 
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * 添加APP统计功能
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
