/*
 * Shows two tabs over one layout: private letter sessions, loaded page by page into a
 * LetterAdapter as the user scrolls to the bottom, and a feed inbox, built and paged once the
 * right tab is tapped. Each request builds a fresh Handler, stores it in mHandler and hands it to
 * a new RequestManager, so responses update the shared lists and page counters on the main thread.
 * A broadcast receiver maps an item index in list to a user id to toggle the blacklist or open a
 * conversation, reloading letters from page 1 after blacklist changes.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.LetterAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.FeedDetail;
import com.velrilia.entity.LetterListEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedListActivity extends Activity implements
		OnScrollListener {

	private ListView inboxListView;
	private BaseAdapter inboxAdapter;
	/**
	 * Feeds gathered across pages; the response handler appends to it and the inbox adapter reads
	 * it by position.
	 */
	private List<FeedDetail> feedDetails = new ArrayList<FeedDetail>();

	private RequestManager mRequestManager;
	/**
	 * Feed requests go through this separate manager, which initData creates, so initData must run
	 * before getFeedList.
	 */
	private RequestManager mFeedRequestManager;
	private Handler mHandler;

	private Button inboxFooterButton;
	private ImageButton backImageButton;

	private TextView tvLeft, tvRight;

	// 是否正在获取动态
	private boolean isGetFeeding = false;
	/**
	 * Next feed page to ask for; inboxTotalPage starts at 1 so page 1 can be requested before the
	 * server's totalPage is known.
	 */
	private int inboxCurrentPage = 1;
	private int inboxTotalPage = 1;
	private LinearLayout llLeft, llRight;
	private Button btnBlack;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView lvLetter;
	private BufferDialog mBufferDialog;
	/**
	 * Next letter page to request; a value of 1 also tells the handler an empty response means
	 * there are no sessions at all.
	 */
	private int index = 1;
	/**
	 * Set true when a letter page comes back empty; after that, reaching the bottom only shows a
	 * toast instead of requesting.
	 */
	private boolean isMore;
	/**
	 * Blocks overlapping letter requests while the scroll listener keeps reaching the bottom.
	 */
	private boolean isGettingLetter = false;
	private LetterAdapter adapter;
	/**
	 * Mirrors the adapter's rows in the same order, so an index from a broadcast resolves to the
	 * same entity.
	 */
	private ArrayList<LetterListEntity> list = new ArrayList<LetterListEntity>();

	/**
	 * listPos and offsetY record the first visible row and its top offset, restored after a page
	 * is appended so the list does not jump.
	 */
	private int listPos;
	private LinearLayout llNone;

	private MyBroadCastReceiver receiver;

	private int offsetY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedlist);

		// Runs before initView assigns lvLetter and adapter; this works because the handler's
		// messages on the main looper are dispatched only after onCreate returns.
		getLetter();
		initView();
		addListener();
		regReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {

		llNone = (LinearLayout) this.findViewById(R.id.ll_letter_none);
		// Created here because regReceiver, called later in onCreate, registers this instance.
		receiver = new MyBroadCastReceiver();
		btnBlack = (Button) findViewById(R.id.btn_black);
		mPullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.lv_letter);
		lvLetter = mPullToRefreshListView.getRefreshableView();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		adapter = new LetterAdapter(this, null, dm.widthPixels);
		lvLetter.setAdapter(adapter);
		// Pull-to-refresh is off; letter paging comes from onScrollStateChanged instead.
		mPullToRefreshListView.setMode(Mode.DISABLED);
		inboxListView = (ListView) findViewById(R.id.feedlist_list_inbox);
		tvLeft = (TextView) findViewById(R.id.tv_left);
		tvRight = (TextView) findViewById(R.id.tv_right);
		backImageButton = (ImageButton) findViewById(R.id.fl_button_back);
		llLeft = (LinearLayout) this.findViewById(R.id.fl_buton_inbox);
		llRight = (LinearLayout) this.findViewById(R.id.fl_button_effluent);
		inboxFooterButton = (Button) getLayoutInflater().inflate(
				R.layout.feedlist_footer, null);
		// Footer is added before initFeed sets an adapter, as older ListView versions require.
		inboxListView.addFooterView(inboxFooterButton);
		llLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llLeft.setBackgroundResource(R.drawable.timeline_lift_yes);
				llRight.setBackgroundResource(R.drawable.timeline_right_no);
				tvLeft.setTextColor(Color.WHITE);
				tvRight.setTextColor(Color.parseColor("#383838"));
				inboxListView.setVisibility(View.GONE);
				lvLetter.setVisibility(View.VISIBLE);

			}
		});
		llRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap builds a new handler, request manager and adapter over the same
				// feedDetails, so feeds already loaded stay listed.
				initData();
				initFeed();
				llLeft.setBackgroundResource(R.drawable.timeline_lift_no);
				llRight.setBackgroundResource(R.drawable.timeline_right_yes);
				tvLeft.setTextColor(Color.parseColor("#383838"));
				tvRight.setTextColor(Color.WHITE);
				inboxListView.setVisibility(View.VISIBLE);
				lvLetter.setVisibility(View.GONE);
			}
		});
		backImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FeedListActivity.this.finish();

			}
		});
		inboxFooterButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// getFeedList ignores this while a request is pending and disables the footer once
				// past the last page.
				getFeedList(inboxCurrentPage);
			}
		});
	}

	public void initFeed() {
		inboxAdapter = new BaseAdapter() {

			// Inflates a fresh row on every call; the click listener captures this row's detail to
			// pass to FeedDetailActivity.
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(
						R.layout.feedlist_item, null);
				TextView title = (TextView) view
						.findViewById(R.id.feedlist_item_text_title);
				TextView from = (TextView) view
						.findViewById(R.id.feedlist_item_text_from);
				TextView time = (TextView) view
						.findViewById(R.id.feedlist_item_text_time);
				LinearLayout llItem = (LinearLayout) view
						.findViewById(R.id.ll_feed_item);
				ImageView ivHead = (ImageView) view
						.findViewById(R.id.iv_user_head);
				try {
					final FeedDetail detail = feedDetails.get(position);
					// Only "user" feeds load an avatar from the photo domain plus the user's
					// avatar path; any other type shows a fixed system head and title.
					if (detail.getType().equals("user")) {
						ImageUitl
								.getImageLoader()
								.displayImage(
										Config.URL_DOMAIN_PHOTO
												+ feedDetails.get(position)
														.getUserBrief()
														.getAvatarUrl(),
										ivHead, options);
						title.setText(detail.getTitle());
					} else {
						title.setText("您有一条系统消息");
						ivHead.setBackgroundResource(R.drawable.feed_system_head);

					}
					from.setText(detail.getFrom());
					time.setText(Config.parseTime(detail.getStart()));
					llItem.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(FeedListActivity.this,
									FeedDetailActivity.class);
							intent.putExtra("feedDetail", detail);
							startActivity(intent);
							Config.addActivity(FeedListActivity.this);
						}
					});

				} catch (Exception e) {
					// A feed missing expected fields is logged and the partly filled row is still
					// returned.
					Log.e("FeedListActivity", "getView", e);
				}
				return view;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return feedDetails.get(position);
			}

			public int getCount() {
				return null == feedDetails ? 0 : feedDetails.size();
			}
		};
		inboxListView.setAdapter(inboxAdapter);
		inboxListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.i("test", "onScroll");
				if (isGetFeeding) {
					return;
				}
				int lastItem = inboxListView.getLastVisiblePosition();
				// The footer counts as a row, so lastItem can pass size - 1; with 10 feeds the
				// footer sits at 10 and 10 >= 9 requests the next page. With no feeds, size - 1 is
				// -1, so the first callback requests page 1.
				if (feedDetails != null && lastItem >= feedDetails.size() - 1) {
					getFeedList(inboxCurrentPage);
				}
			}
		});
	}

	public void getLetter() {
		// Dismisses a dialog left by an earlier call, since reloads after blacklist changes call
		// this again.
		if (mBufferDialog != null) {
			mBufferDialog.dismiss();
		}
		isGettingLetter = true;
		mBufferDialog = new BufferDialog(FeedListActivity.this);
		mBufferDialog.show();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_LEETER_LIST:
					// The dialog and flag are cleared before the response is checked, so a failed
					// request (request == -1) still lets a later scroll retry.
					mBufferDialog.dismiss();
					isGettingLetter = false;
					Bundle bundleInbox = msg.getData();
					if (bundleInbox.getInt("request", 0) != -1) {
						String str = bundleInbox.getString("response");
						ResponseManager rManager = new ResponseManager(str);
						try {
							// When handleCmd returns true the response was treated as a command
							// and the list is not touched.
							if (!rManager.handleCmd(FeedListActivity.this)) {
								if (rManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject data = (JsonObject) parser
											.parse(str);
									JsonObject jaData = data
											.getAsJsonObject("data");
									JsonArray array = jaData
											.getAsJsonArray("sessionLists");
									// An empty page on page 1 swaps the list for the empty view;
									// on later pages it only marks that nothing more remains.
									if (array == null || array.size() == 0) {
										if (index == 1) {
											lvLetter.setVisibility(View.GONE);
											llNone.setVisibility(View.VISIBLE);
										}
										isMore = true;
										ToastUtil.showMessage(
												FeedListActivity.this, "没有更多了");
										return;
									}
									ArrayList<LetterListEntity> letter = new ArrayList<LetterListEntity>();
									for (int i = 0; i < array.size(); i++) {
										LetterListEntity entity = gson
												.fromJson(array.get(i),
														LetterListEntity.class);
										letter.add(entity);
									}
									// Adapter and list are appended together so broadcast indices
									// stay valid for both.
									adapter.add(letter);
									list.addAll(letter);
									// The page index advances only after a non-empty page, so the
									// same page is never skipped.
									index++;
									isMore = false;
									lvLetter.setSelectionFromTop(listPos,
											offsetY);
								}

							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									FeedListActivity.this, e);
						}
					}

					break;

				}
			}

		};
		mRequestManager = new RequestManager(mHandler);
		mRequestManager.getLetter(index);
	}

	public void addBlack(String id) {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_ADD_BLACK:
					Bundle bundleAdd = msg.getData();
					if (bundleAdd.getInt("request", 0) != -1) {
						String str = bundleAdd.getString("response");
						ResponseManager rManager = new ResponseManager(str);
						try {
							if (!rManager.handleCmd(FeedListActivity.this)) {
								if (rManager.getCode() == 0) {
									// Resets paging and empties both collections before reloading
									// from page 1, so no session appears twice.
									index = 1;
									list.clear();
									adapter.clear();
									isMore = false;
									getLetter();
									ToastUtil.showMessage(
											FeedListActivity.this,
											"已加入黑名单，您将无法接收对方信息");
								} else {
									ToastUtil.showMessage(
											FeedListActivity.this, "加入黑名单失败");
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									FeedListActivity.this, e);
						}
					}

					break;

				}
			}

		};
		mRequestManager = new RequestManager(mHandler);
		mRequestManager.addBlack(id);
	}

	public void removeBlack(String id) {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_REMOVE_BLACK_LIST:
					Bundle bundleRemove = msg.getData();
					if (bundleRemove.getInt("request", 0) != -1) {
						String str = bundleRemove.getString("response");
						LogUtil.d("data", str);
						ResponseManager rManager = new ResponseManager(str);
						try {
							if (!rManager.handleCmd(FeedListActivity.this)) {
								if (rManager.getCode() == 0) {
									index = 1;
									list.clear();
									adapter.clear();
									isMore = false;
									getLetter();
								} else {
									ToastUtil.showMessage(
											FeedListActivity.this, "移出黑名单失败");
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									FeedListActivity.this, e);
						}
					}

					break;

				}
			}

		};
		mRequestManager = new RequestManager(mHandler);
		mRequestManager.removeBlackList(id);
	}

	private void initData() {

		// This handler reacts only to feed list responses; anything else falls to default.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// 获取收件箱响应
				case RequestManager.MSG_WHAT_RESPONSE_FEED_LISTS:
					// Footer is re-enabled before the result code is checked, so a failed load can
					// be retried by tapping it.
					isGetFeeding = false;
					inboxFooterButton.setText("点击加载更多");
					inboxFooterButton.setEnabled(true);
					final String str = msg.getData().getString("response");
					ResponseManager rManager = new ResponseManager(str);
					try {
						// The result of handleCmd is ignored here, unlike in the letter handler;
						// the code is checked either way.
						rManager.handleCmd(FeedListActivity.this);
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(FeedListActivity.this,
								e);
					}
					if (rManager.getCode() != 0) {
						ToastUtil.showMessage(FeedListActivity.this, "加载失败");
						return;
					}
					// Page counter moves only on success, so a failed page is requested again.
					inboxCurrentPage++;
					ToastUtil.showMessage(FeedListActivity.this, "加载成功");
					JSONObject dateJsonObject = rManager.getDate();
					// Integer.valueOf throws if totalPage is not a number string.
					inboxTotalPage = Integer.valueOf(JSONUitl.getString(
							dateJsonObject, "totalPage"));
					JSONArray feedsJsonArray = JSONUitl.getJSONArray(
							dateJsonObject, "feeds");
					for (int i = 0; i < feedsJsonArray.length(); i++) {
						JSONObject feedJson = JSONUitl.getJSONObject(
								feedsJsonArray, i);
						FeedDetail feedDetail = new FeedDetail(feedJson);
						feedDetails.add(feedDetail);
					}
					inboxAdapter.notifyDataSetChanged();
					// Example: with totalPage 3, the third page raises inboxCurrentPage to 4,
					// which exceeds 3 and disables the footer.
					if (inboxCurrentPage > inboxTotalPage) {
						inboxFooterButton.setText("没有更多");
						inboxFooterButton.setEnabled(false);
					}

					break;

				default:
					break;
				}

			}

		};

		mFeedRequestManager = new RequestManager(mHandler);
	}

	private void getFeedList(int page) {
		if (isGetFeeding) {
			return;
		}
		// Before the first response inboxTotalPage is 1, so only page 1 can pass this check.
		if (page > inboxTotalPage) {
			inboxFooterButton.setText("没有更多");
			inboxFooterButton.setEnabled(false);
			return;
		}

		// Flag is set before sending so scroll callbacks during the load return early.
		isGetFeeding = true;
		mFeedRequestManager.feedLists(page);
		inboxFooterButton.setText("加载中");
		inboxFooterButton.setEnabled(false);
	}

	public void addListener() {
		// The activity itself handles scrolling of the letter list, recording position and paging.
		lvLetter.setOnScrollListener(this);
		btnBlack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedListActivity.this,
						BlackActivity.class);
				startActivity(intent);

			}
		});

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		listPos = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// 0 is the idle scroll state, so saving the offset and paging happen only once scrolling
		// stops.
		if (scrollState == 0) {
			// First child's top offset is saved for restoring after the next append; there is no
			// child when the list is empty.
			ViewGroup layout = (ViewGroup) lvLetter.getChildAt(0);
			if (layout != null)
				offsetY = layout.getTop();

			// At the bottom, requests the next letter page unless the last page came back empty or
			// a request is still pending.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (isMore) {
					ToastUtil.showMessage(this, "没有更多了");
				} else if (!isGettingLetter) {
					getLetter();
				}
			}
		}
	}

	/**
	 * Shared by all feed rows: the default head is shown when the avatar URI is empty or loading
	 * fails.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.live_head) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.live_head) // 设置图片加载/解码过程中错误时候显示的图片
			.build(); // 创建配置过得DisplayImageOption对象

	/**
	 * Needs receiver from initView; the three actions match the branches in onReceive.
	 */
	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.black.add");
		filter.addAction("com.velrilia.letter.click");
		filter.addAction("com.velrilia.remove.update.black");
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in regReceiver.
		unregisterReceiver(receiver);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.velrilia.black.add")) {
				// The extra is a position in list, defaulting to 0; the string "true" in
				// getInBlacklist chooses removal, any other value chooses adding.
				int position = intent.getIntExtra("index", 0);
				if (list.get(position).getInBlacklist().equals("true")) {
					removeBlack(list.get(position).getToUserTiny().getId());
				} else {
					addBlack(list.get(position).getToUserTiny().getId());
				}
			} else if (intent.getAction().equals("com.velrilia.letter.click")) {
				// Updates the tapped row through the adapter, then opens the conversation with
				// that session's user id.
				adapter.update(intent.getIntExtra("index", 0));
				Intent letterIntent = new Intent(FeedListActivity.this,
						LetterActivity.class);
				letterIntent.putExtra(
						"id",
						list.get(intent.getIntExtra("index", 0)).getToUserTiny()
								.getId());
				startActivity(letterIntent);
			} else if (intent.getAction().equals(
					"com.velrilia.remove.update.black")) {
				// Same reset and reload as after a blacklist change made on this screen.
				index = 1;
				list.clear();
				adapter.clear();
				isMore = false;
				getLetter();
			}
		}

	}
}
