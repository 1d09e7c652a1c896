/*
 * Shows one gym's detail page, whose id arrives as the "id" intent extra. onCreate binds the
 * views, builds a Handler that receives RequestManager responses, requests the detail and
 * registers a broadcast receiver. The detail response fills mGymDetail, the usage counters, the
 * like flags, birthType/birthId and the visitor list. updateView then renders them and re-sets the
 * pager adapter so its two pages (an HTML description in a WebView and a comment list) are rebuilt
 * with the new data. Tapping the booking view sends a gymMake request, and its result code picks
 * the dialog shown; Config.gymDetailNeedRefresh lets onResume fetch again.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.GymDetail;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.TextParser;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CommentView;
import com.velrilia.view.TipsDialog;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "NewApi"})
public class GymDetailActivity extends Activity {
	// 预约结果提示
	private static final String YUDING_EMPTY = "亲，你还不是健身一卡通用户，快去购买一卡通后继续体验吧。";
	// Shown for booking result 3. The braces markup is not displayed as written; it is passed
	// through TextParser.parseText, which builds the CharSequence set on the dialog.
	private static final String YUDING_EXPIRED = "亲，您的健身一卡通已到期，请再次购买后继续使用吧。\n（www.shop.example）\n我有激活码{[[route:order.activate||点击激活]]}";
	// Shown for booking result 4, and also passed through TextParser.parseText before display.
	private static final String YUDING_FROZEN = "您的相关功能已被冻结，请随时联系客服，QQ：123456789。\n我有激活码{[[route:order.activate||点击激活]]}";

	// Avatar slots for the visitor row: the first seven show the first seven visitors, and the
	// eighth only gets the join_more background once there are eight or more visitors.
	private ImageView ivHead1, ivHead2, ivHead3, ivHead4, ivHead5, ivHead6,ivHead7, ivHead8;
	private LinearLayout llBulletin,llUser;
	private TextView tvBulletin;
	private BufferDialog mBufferDialog;

	private ImageButton backButton;
	private View yudingView;
	private View detailView;
	private View commentView;
	WebView webView2;
	private View likeView;
	private TextView likeTextView;
	private ImageView likeImageView;

	private ImageView coverView;
	private TextView tvTitle;
	private TextView tvJoin1;
	private TextView locationView;
	private TextView phoneView;

	private TextView tvDetail;
	private TextView tvComment;

	private Handler mHandler;
	private RequestManager mRequestManager;
	private MyPreference pref;

	private ViewPager mViewPager;
	private MyPagerAdapter adapter;

	private String id;
	private GymDetail mGymDetail;
	private ArrayList<UserTinyEntity> users;

	// Stays -1 until a detail response is handled. updateView compares it with gymTimesMax, and
	// when it is greater or equal (e.g. 5 used of 5) the booking view is greyed and disabled.
	private int timesConsumed = -1;
	private int gymTimesMax;
	
	// birthType and birthId come from the detail response and are passed on to the follow-list
	// screen, the like request and the comment page.
	private String birthType;
	private String birthId;

	// Both are set from the detail response. canLike decides whether the like view gets a click
	// listener, and liked picks the heart image.
	private boolean canLike = false;
	private boolean liked = false;

	private JSONArray gymCourseClassification;
	// Hidden or shown by MyBroadCastReceiver according to the broadcast's "type" extra.
	private LinearLayout lltop;
	// The order matters: initView creates the receiver and adapter, initData creates mBufferDialog
	// and mRequestManager that go() uses, and regReceiver needs the receiver built in initView.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gymdetail);
		initView();
		initData();
		go();
		regReceiver();

	}

	// Sends the detail request and keeps the buffer dialog up until the handler dismisses it.
	// Clearing the refresh flag stops onResume from requesting again unless other code sets it.
	private void go() {
		mRequestManager.gymDetail(id);
		mBufferDialog.show();
		Config.gymDetailNeedRefresh = false;
	}

	// Fetches again only if Config.gymDetailNeedRefresh was set while this screen was in the
	// background.
	@Override
	protected void onResume() {
		super.onResume();
		if (Config.gymDetailNeedRefresh)
			go();
		MobclickAgent.onResume(this);
	}

	// Looks up all views and wires the click listeners. The adapter is attached here before any
	// data exists, so updateView attaches it again once the detail arrives.
	private void initView() {
		pref = MyPreference.getInstance(this);
		lltop=(LinearLayout) findViewById(R.id.ll_top);
		receiver = new MyBroadCastReceiver();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		ivHead1 = (ImageView) findViewById(R.id.iv_user_head);
		ivHead2 = (ImageView) findViewById(R.id.iv_user_head1);
		ivHead3 = (ImageView) findViewById(R.id.iv_user_head2);
		ivHead4 = (ImageView) findViewById(R.id.iv_user_head3);
		ivHead5 = (ImageView) findViewById(R.id.iv_user_head4);
		ivHead6 = (ImageView) findViewById(R.id.iv_user_head5);
		ivHead7 = (ImageView) findViewById(R.id.iv_user_head6);
		ivHead8 = (ImageView) findViewById(R.id.iv_user_head7);
		mViewPager = (ViewPager) findViewById(R.id.gymdetail_viewpager);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvJoin1 = (TextView) findViewById(R.id.tv_join1);
		llBulletin = (LinearLayout) findViewById(R.id.ll_bulletin);
		llUser= (LinearLayout) findViewById(R.id.ll_user);
		tvBulletin = (TextView) findViewById(R.id.tv_bulletin);
		tvDetail = (TextView) findViewById(R.id.tv_gymdetail_layout_detail);
		tvComment = (TextView) findViewById(R.id.tv_gymdetail_layout_comment);

		coverView = (ImageView) findViewById(R.id.gym_list_item_image_cover);
		locationView = (TextView) findViewById(R.id.gym_list_item_text_location);
		phoneView = (TextView) findViewById(R.id.gym_list_item_text_phone);
		yudingView = findViewById(R.id.gym_list_item_layout_yuding);
		detailView = findViewById(R.id.gymdetail_layout_detail);
		commentView = findViewById(R.id.gymdetail_layout_comment);
		backButton = (ImageButton) findViewById(R.id.btn_lift);
		likeView = findViewById(R.id.gym_list_item_layout_like);
		likeTextView = (TextView) findViewById(R.id.gym_list_item_text_like);
		likeImageView = (ImageView) findViewById(R.id.gym_list_item_image_like);

		adapter = new MyPagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// The two tab headers map to pager pages 0 (detail) and 1 (comments). updateState keeps
		// their enabled state and colours in step with the page.
		detailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});

		commentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		yudingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yuding();
			}
		});
		// Opens the visitor list for this gym, identified by birthType/birthId, with type "join".
		llUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(GymDetailActivity.this,MyFloowActivity.class);
				i.putExtra("birthType", birthType);
				i.putExtra("birthId", birthId);
				i.putExtra("type", "join");
				startActivity(i);
			}
		});
	}

	/**
	 * 约课
	 */
	private void yuding() {
		// Anonymous users only get a login/register prompt. Each path sets Config.needTurn and
		// registers this activity with Config.addActivity before starting the login or
		// registration screen.
		if (Config.mUserBrief.isAnon()) {
			final ToRLDialog dialog = new ToRLDialog(this);
			dialog.setMsgView("请先登录");
			dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
				@Override
				public void onLogin() {
					Config.needTurn = true;
					Intent intent = new Intent(GymDetailActivity.this, LoginActivity.class);
					startActivity(intent);
					Config.addActivity(GymDetailActivity.this);
				}
			});
			dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
				@Override
				public void onRegister() {
					Config.needTurn = true;
					Intent intent = new Intent(GymDetailActivity.this, RegisterActivity.class);
					startActivity(intent);
					Config.addActivity(GymDetailActivity.this);
				}
			});
			dialog.show();

		} else if (mGymDetail != null) {
			mBufferDialog.setTitle("");
			mBufferDialog.show();
			// The reply comes back to mHandler as MSG_WHAT_RESPONSE_GYM_MAKE.
			mRequestManager.gymMake(mGymDetail.getId(), "1", null);
		}
	}

	private void initData() {
		mBufferDialog = new BufferDialog(this);
		// The Handler is created on the main thread in onCreate, so view updates in handleMessage
		// run on the UI thread. It branches on msg.what for the two request types this screen
		// sends.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_GYM_DETAIL:
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					// The default is 0 when the key is absent. A value of -1 skips all handling,
					// but the buffer dialog has already been dismissed above.
					int request = data.getInt("request", 0);
					if (request != -1)
					{
						String response = data.getString("response");

						ResponseManager responseManager = new ResponseManager(response);
						try {
							// Fields are only refreshed when handleCmd returns false and the
							// response code is 0. Otherwise the previous values are kept.
							if (!responseManager.handleCmd(GymDetailActivity.this) && responseManager.getCode() == 0) {
								JSONObject jsonData = responseManager.getDate();
								
								JSONObject detail = JSONUitl.getJSONObject(jsonData, "gymDetail");
								mGymDetail = new GymDetail(detail);
								timesConsumed = JSONUitl.getInt(jsonData, "timesConsumed", 10000);
								gymCourseClassification = JSONUitl.getJSONArray(jsonData, "gymCourseClassification");
								gymTimesMax = JSONUitl.getInt(jsonData, "gymTimesMax");
								birthType=JSONUitl.getString(jsonData, "birthType");
								birthId=JSONUitl.getString(jsonData, "birthId");
								canLike = JSONUitl.getBoolean(jsonData, "canLike");
								liked = JSONUitl.getBoolean(jsonData, "liked");

								// The visitors are read by re-parsing the raw response text with
								// Gson at data.visitors.userList, and each element is mapped to a
								// UserTinyEntity. An empty array hides the user row and leaves any
								// earlier users list as it was.
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonObject o = (JsonObject) parser.parse(response);
								JsonArray array = o.getAsJsonObject("data").getAsJsonObject("visitors").getAsJsonArray("userList");
								if (array != null && array.size() != 0) {
									llUser.setVisibility(View.VISIBLE);
									users = new ArrayList<UserTinyEntity>();
									for (int i = 0; i < array.size(); i++) {
										UserTinyEntity e = gson.fromJson(array.get(i), UserTinyEntity.class);
										users.add(e);
									}
								} else {
									llUser.setVisibility(View.GONE);
								}
							}

						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(GymDetailActivity.this, e);
						}
						// Runs even when the response was rejected, so the view is redrawn from
						// whatever state was already held.
						updateView();
					}
					break;

				case RequestManager.MSG_WHAT_RESPONSE_GYM_MAKE:
					mBufferDialog.dismiss();
					data = msg.getData();
					request = data.getInt("request", 0);
					if (request != -1) {
						String response = data.getString("response");

						ResponseManager responseManager = new ResponseManager(response);
						try {
							if (!responseManager.handleCmd(GymDetailActivity.this) && responseManager.getCode() == 0) {
								JSONObject jsonData = responseManager.getDate();
								// Result codes: 0 shows the server's successMsg, 1 asks the user
								// to bind a phone, 2 means no membership card and offers
								// PayActivity, 3 is expired and 4 is frozen. Any other value shows
								// nothing.
								int result = JSONUitl.getInt(jsonData, "result");
								if (result == 0) {
									String successMsg = JSONUitl.getString(jsonData, "successMsg");

									TextParser parser = new TextParser(GymDetailActivity.this);
									CharSequence cs = parser.parseText(successMsg);
									final TipsDialog tipsDialog = new TipsDialog(GymDetailActivity.this);
									parser.setTipsDialog(tipsDialog);
									tipsDialog.setMsg(cs);
									tipsDialog.setTitle("温馨提示");
									tipsDialog.show();
								} else if (result == 1) {
									final ToRLDialog dialog = new ToRLDialog(GymDetailActivity.this);
									dialog.setMsgView("亲，您还未绑定手机号码，请先绑定。");
									dialog.setTitleView("温馨提示");
									// The dialog's button roles are reused: the register button,
									// labelled confirm, opens BindingPhoneActivity, and the login
									// button, labelled cancel, only dismisses.
									dialog.setRegisterButton("确定");
									dialog.setLoginButton("取消");
									dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
										@Override
										public void onLogin() {
											dialog.dismiss();
										}
									});
									dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
										@Override
										public void onRegister() {
											Intent intent = new Intent(GymDetailActivity.this, BindingPhoneActivity.class);
											startActivity(intent);
										}
									});
									dialog.show();
								} else if (result == 2) {
									final TipsDialog tipsDialog = new TipsDialog(GymDetailActivity.this);
									tipsDialog.setTitle("温馨提示");
									// The button labelled to buy is wired through
									// setOnLoginListener, whose onRegister opens PayActivity.
									tipsDialog.setBtnText("去购买");

									TextParser parser = new TextParser(GymDetailActivity.this);
									parser.setTipsDialog(tipsDialog);
									CharSequence cs = parser.parseText(YUDING_EMPTY);
									tipsDialog.setMsg(cs);
									tipsDialog.setOnLoginListener(new TipsDialog.OnTrpListener() {
										@Override
										public void onRegister() {
											Intent intent = new Intent(GymDetailActivity.this, PayActivity.class);
											startActivity(intent);
										}
									});
									tipsDialog.show();
								} else if (result == 3) {
									final TipsDialog tipsDialog = new TipsDialog(GymDetailActivity.this);
									tipsDialog.setTitle("温馨提示");

									TextParser parser = new TextParser(GymDetailActivity.this);
									parser.setTipsDialog(tipsDialog);
									CharSequence cs = parser.parseText(YUDING_EXPIRED);
									tipsDialog.setMsg(cs);
									tipsDialog.show();
								} else if (result == 4) {
									final TipsDialog tipsDialog = new TipsDialog(GymDetailActivity.this);
									tipsDialog.setTitle("温馨提示");

									TextParser parser = new TextParser(GymDetailActivity.this);
									parser.setTipsDialog(tipsDialog);
									CharSequence cs = parser.parseText(YUDING_FROZEN);
									tipsDialog.setMsg(cs);
									tipsDialog.show();
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(GymDetailActivity.this, e);
						}
					}
					break;
				default:
					break;
				}
			}
		};
		// Because this RequestManager gets mHandler, both the detail and booking responses arrive
		// as messages in handleMessage above.
		mRequestManager = new RequestManager(mHandler);
		// id stays null if the intent lacks the extra or reading it throws, and that null is what
		// go() sends.
		try {
			Intent intent = getIntent();
			id = intent.getStringExtra("id");
		} catch (Exception e) {
			id = null;
		}
	}

	// Redraws the page from the fields that the detail response filled. Apart from the join count,
	// mGymDetail-dependent parts are skipped while it is null.
	private void updateView() {
		if (mGymDetail != null)
			tvJoin1.setText(mGymDetail.getVisitorNum() + "人参加");
		// 显示用户数列表
		if (users != null && users.size() != 0) {
			// Each avatar URL is Config.URL_DOMAIN_PHOTO followed by the user's avatarUrl. With 3
			// users, ivHead1 to ivHead3 are loaded and the other slots are left untouched.
			if (users.size() >= 1) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(0).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead1, ImageUitl.myOptions);
			}
			if (users.size() >= 2) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(1).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead2, ImageUitl.myOptions);
			}
			if (users.size() >= 3) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(2).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead3, ImageUitl.myOptions);
			}
			if (users.size() >= 4) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(3).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead4, ImageUitl.myOptions);
			}
			if (users.size() >= 5) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(4).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead5, ImageUitl.myOptions);
			}
			if (users.size() >= 6) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(5).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead6, ImageUitl.myOptions);
			}
			if (users.size() >= 7) {
				StringBuilder builder = new StringBuilder(Config.URL_DOMAIN_PHOTO).append(users.get(6).getAvatarUrl());
				String imgurl = builder.toString();
				ImageUitl.getImageLoader().displayImage(imgurl, ivHead7, ImageUitl.myOptions);
			}
			if (users.size() >= 8) {
				ivHead8.setBackgroundResource(R.drawable.join_more);
			}
		
		}

		if (mGymDetail != null) {
			try {
				// If the comparison throws, the exception is caught and the booking view keeps its
				// current state.
				if (timesConsumed >= gymTimesMax) {
					yudingView.setBackgroundResource(R.color.gray_888888);
					yudingView.setEnabled(false);
				}
			} catch (Exception e) {

			}
			// 公告
			if (mGymDetail.getBulletin() != null && !mGymDetail.getBulletin().equals("")) {
				llBulletin.setVisibility(View.VISIBLE);
				tvBulletin.setText(mGymDetail.getBulletin());
			} else {
				llBulletin.setVisibility(View.GONE);
			}
			
			// 图片
			String url = mGymDetail.getCoverSmall();
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+url, coverView, ImageUitl.options);
			// 标题
			if (mGymDetail.getName().length() > 6)
				tvTitle.setText(mGymDetail.getName().substring(0, 6) + "...");
			else
				tvTitle.setText(mGymDetail.getName());

			// 位置信息
			locationView.setText(mGymDetail.getLocation());
			phoneView.setText(mGymDetail.getPhone());

			// 喜欢
			likeView.setVisibility(View.VISIBLE);
			likeTextView.setText(mGymDetail.getLikedNum() + "");
			if (liked)
				likeImageView.setImageResource(R.drawable.like_selected);
			else
				likeImageView.setImageResource(R.drawable.like_normal);

			// Without canLike no listener is set here, so the view keeps whatever listener and
			// enabled state it had before.
			if (canLike) {
				likeView.setEnabled(true);
				likeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Config.mUserBrief.isAnon()) {
							Util.showLogDialog(GymDetailActivity.this);
						} else {
							// This RequestManager has no handler, so the like response is not
							// processed here. The count is instead shown as likedNum + 1 at once
							// (12 becomes 13), and the view is disabled against a second tap.
							RequestManager mRequestManager = new RequestManager(null);
							mRequestManager.like(birthType,birthId);

							int num = mGymDetail.getLikedNum() + 1;
							likeTextView.setText(num + "");
							likeImageView.setImageResource(R.drawable.like_selected);
							likeView.setEnabled(false);
						}
					}
				});
			}
			// Setting the adapter again makes the pager rebuild both pages, so page 0 reads
			// mGymDetail and page 1 reads birthType/birthId as now loaded.
			mViewPager.setAdapter(adapter);
		}
	}

	// Disables both tabs and then enables only the one that is not current, so tapping the active
	// tab has no effect. The active label turns dark and the other light.
	private void updateState(int currentPage) {
		detailView.setEnabled(false);
		commentView.setEnabled(false);
		switch (currentPage) {
		case 0:
			commentView.setEnabled(true);
			tvDetail.setTextColor(Color.parseColor("#424242"));
			tvComment.setTextColor(Color.parseColor("#BFC3C5"));
			break;

		case 1:
			detailView.setEnabled(true);
			tvDetail.setTextColor(Color.parseColor("#BFC3C5"));
			tvComment.setTextColor(Color.parseColor("#424242"));
			break;
		}
	}

	// Only page selection is used, to keep the tab headers in step when the user swipes.
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int currentPage) {
			updateState(currentPage);

		}
	}

	// Two fixed pages: position 0 is the HTML description and position 1 is the comment list. Each
	// page view is its own key object, which isViewFromObject checks by identity.
	@SuppressLint({ "CutPasteId", "SetJavaScriptEnabled" })
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		// onShowCustomView is left empty, so requests from page content to show a custom view do
		// nothing.
		WebChromeClient m_chromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
			}
		};

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			switch (position) {
			case 0:

				view = getLayoutInflater().inflate(R.layout.gymdetail_webview, null);
				webView2 = (WebView) view.findViewById(R.id.gymdetail_webview);
				webView2.getSettings().setJavaScriptEnabled(true);

				webView2.setWebChromeClient(m_chromeClient);
				// Loads the course intro followed by the detail description as one HTML string
				// with an empty base URL. While mGymDetail is null the call throws and is caught,
				// leaving the page blank until updateView attaches the adapter again.
				try {
					webView2.loadDataWithBaseURL("",
							mGymDetail.getCourseIntro() + mGymDetail.getDetailDesc(),
							"text/html", "UTF-8", "");
				} catch (Exception e) {
				}

				break;
			case 1:
				// The CommentView is sized to fill its container. setBirth runs before getComments
				// so that the comments fetched belong to this gym's birthType/birthId.
				view = getLayoutInflater().inflate(R.layout.gymdetail_comment, null);
				RelativeLayout rLayout = (RelativeLayout) view.findViewById(R.id.comment);
				CommentView mCommentView = new CommentView(GymDetailActivity.this);
				mCommentView.setTopMargin(1);
				rLayout.addView(mCommentView.getView());
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCommentView.getView().getLayoutParams();
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				mCommentView.getView().setLayoutParams(layoutParams);
				mCommentView.reset();
				mCommentView.setBirth(birthType, birthId);
				mCommentView.getComments();
				mCommentView.addListener();
				break;
			}

			container.addView(view);
			return view;
		}

		// Removes the page view that instantiateItem added, since that view is the page's key
		// object.
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}
	}
	// Unregisters the receiver that regReceiver registered through SystemUtil.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	// Reloads the description WebView each time the activity pauses.
	@Override
	protected void onPause() {
		webView2.reload();
		MobclickAgent.onPause(this);
		super.onPause();
	}
	// Created in initView and registered in regReceiver, which onCreate calls after initView.
	private MyBroadCastReceiver receiver;

	// Listens only for the "com.velrilia.hide.comment" action.
	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.hide.comment");
		SystemUtil.registerReceiver(this, receiver, filter);
	}

	// A "type" extra of "up" hides the top bar (lltop), and any other value shows it again.
	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 接受消息
			if (intent.getAction().equals("com.velrilia.hide.comment")) {
				if (intent.getStringExtra("type").equals("up")) {
					lltop.setVisibility(View.GONE);
				} else {
					lltop.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
