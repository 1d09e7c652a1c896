/*
 * Shows one detail record, either an intent or a coach, picked by the "type" and "id" extras of
 * the launching Intent. onCreate runs loadData, loadView, loadListener and go in that order. The
 * handler and request manager must exist before go sends the request, and the views must be found
 * before listeners attach to them. go issues the view request and shows the buffer dialog. The
 * reply comes back through mHandler, which dismisses the dialog and, on code 0, parses the payload
 * with getData and fills the screen with updateView, including a CommentView tied to the record's
 * birthType and birthId.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoachDetail;
import com.velrilia.data.IntentDetail;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CommentView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class InformationActivity extends Activity {

	private String id;
	/**
	 * Starts at -1 so a missing "type" extra reaches the -1 case in go and closes the screen.
	 */
	private int type = -1;
	
	private RequestManager mRequestManager;
	private Handler mHandler;
	
	private BufferDialog mBufferDialog;
	private CommentView mCommentView;
	
	private IntentDetail intentDetail;
	private CoachDetail coachDetail;
	private String birthType;
	private String birthId;
	
	private ImageButton backButton;
	private Button titleButton;
	private Button moreButton;
	private ImageView imageView;
	private RelativeLayout contextLayout;
	private Button feedButton;
	
	//TYPE
	public static final int TYPE_INTENT_VIEW = 1;
	/**
	 * These values come in as the "type" extra, and getData and updateView branch on them rather
	 * than on the message kind.
	 */
	public static final int TYPE_COACH_VIEW = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		
		loadData();
		loadView();
		loadListener();
		go();
	}
	
	// Hides the soft keyboard when the screen is touched
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger-down attempts the hide. The catch absorbs failures such as getCurrentFocus
		// returning null when no view holds focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
				if(inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
	        } catch(Exception e) {
	        }
		}
		// The touch still goes to the base class, so normal handling is unchanged.
		return super.onTouchEvent(event);
	}
	
	
	@SuppressLint("HandlerLeak")
	private void loadData() {
		// Built on the UI thread in loadData, so handleMessage runs there and may touch views.
		// Both cases do the same work, because getData and updateView choose by type.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Responses to the view requests
				case RequestManager.MSG_WHAT_RESPONSE_COACH_VIEW: {
					String response = msg.getData().getString("response");
					ResponseManager mResponseManager = new ResponseManager(response);
					// The dialog is dismissed before any checks, so it closes even when handleCmd
					// returns true or the code is non-zero.
					mBufferDialog.dismiss();
					try {
						// The payload is parsed only when handleCmd returns false and the code is
						// 0. Any other outcome leaves the screen as it was.
						if (!mResponseManager.handleCmd(InformationActivity.this)) {
							if (mResponseManager.getCode() == 0) {
								JSONObject date = mResponseManager.getDate();
								getData(date);
								updateView();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(InformationActivity.this, e);
					}
					break;
				}
				case RequestManager.MSG_WHAT_RESPONSE_INTENT_VIEW: {
					String response = msg.getData().getString("response");
					ResponseManager mResponseManager = new ResponseManager(response);
					mBufferDialog.dismiss();
					try {
						if (!mResponseManager.handleCmd(InformationActivity.this)) {
							if (mResponseManager.getCode() == 0) {
								JSONObject date = mResponseManager.getDate();
								getData(date);
								updateView();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(InformationActivity.this, e);
					}
					break;
				}
				
				
				}
			}
		};
		
		mRequestManager = new RequestManager(mHandler);
		
		mBufferDialog = new BufferDialog(this);
		mCommentView = new CommentView(this);
		
		Intent intent = this.getIntent();
		id = intent.getStringExtra("id");
		// A missing extra yields -1.
		type = intent.getIntExtra("type", -1);
	}
	
	private void loadView() {
		backButton = (ImageButton)findViewById(R.id.information_button_back);
		titleButton = (Button)findViewById(R.id.information_button_title);
		moreButton = (Button)findViewById(R.id.information_button_more);
		imageView = (ImageView)findViewById(R.id.information_image_image);
		contextLayout = (RelativeLayout)findViewById(R.id.information_layout_context);
		feedButton = (Button)findViewById(R.id.information_button_feed);
		// Kept hidden until a coach reply whose isFeedAble is true makes it visible.
		feedButton.setVisibility(View.GONE);
	}
	
	private void loadListener() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Waits for the first pre-draw, when the image has a measured height, and uses that height
		// as the comment view's top margin. For example, a 300 px image starts the comments 300 px
		// down. The listener removes itself so this runs once, and returning true lets the draw go
		// ahead.
		imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mCommentView.setTopMargin(imageView.getMeasuredHeight());
				imageView.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		// The view is added first so the parent gives it layout params to cast. Those params are
		// then widened to fill the layout.
		contextLayout.addView(mCommentView.getView());
		RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams)mCommentView.getView().getLayoutParams();
		mLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		mLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		mCommentView.getView().setLayoutParams(mLayoutParams);
	}
	
	private void go() {
		switch (type) {
		// -1 closes the screen at once. A value other than -1, 1 or 2 sends no request and shows
		// no dialog.
		case -1: {
			finish();
			break;
		}
		case TYPE_INTENT_VIEW: {
			mRequestManager.intentView(id);
			mBufferDialog.show();
			break;
		}
		case TYPE_COACH_VIEW: {
			mRequestManager.coachView(id);
			mBufferDialog.show();
			break;
		}
		}
	}
	
	/**
	 * Only the detail object that matches type is built. birthType and birthId are read for both
	 * kinds.
	 */
	private void getData(JSONObject date) {
		switch (type) {
		case TYPE_INTENT_VIEW: {
			intentDetail = new IntentDetail(JSONUitl.getJSONObject(date, "intentDetail"));
			break;
		}
		case TYPE_COACH_VIEW: {
			coachDetail = new CoachDetail(JSONUitl.getJSONObject(date, "coachDetail"));
			break;
		}
		}
		birthType = JSONUitl.getString(date, "birthType");
		birthId = JSONUitl.getString(date, "birthId");
	}
	
	private void updateView() {
		// The comment view is reset, given the new birth keys, and then asked for its comments, in
		// that order, on every successful reply.
		mCommentView.reset();
		mCommentView.setBirth(birthType, birthId);
		mCommentView.getComments();
		switch (type) {
		case TYPE_INTENT_VIEW: {
			titleButton.setText(intentDetail.getTitle());
			// The image address is the photo domain prefix with the cover path appended.
			ImageUitl.mImageLoader.displayImage(Config.URL_DOMAIN_PHOTO+intentDetail.getCoverBigUrl(), imageView);
			// The listener is replaced on each update. It passes the intent's title, detail, id
			// and type 1 to WebActivity.
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InformationActivity.this, WebActivity.class);
					intent.putExtra("title", intentDetail.getTitle());
					intent.putExtra("detail", intentDetail.getDetail());
					intent.putExtra("id", intentDetail.getId());
					intent.putExtra("type", 1);
					InformationActivity.this.startActivity(intent);
					Config.addActivity(InformationActivity.this);
				}
			});
			break;
		}
		case TYPE_COACH_VIEW: {
			// A coach whose type ends with "cloud", such as "xcloud", gets no more button; any
			// other coach shows it.
			if (coachDetail.getType().endsWith("cloud"))	moreButton.setVisibility(View.GONE);
			else moreButton.setVisibility(View.VISIBLE);
			titleButton.setText(coachDetail.getUserBrief().getName());
			ImageUitl.mImageLoader.displayImage(Config.URL_DOMAIN_PHOTO+coachDetail.getCoverBigUrl(), imageView);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InformationActivity.this, WebActivity.class);
					intent.putExtra("title", coachDetail.getUserBrief().getName());
					intent.putExtra("detail", coachDetail.getDetail());
					intent.putExtra("id", coachDetail.getId());
					intent.putExtra("type", 2);
					InformationActivity.this.startActivity(intent);
					Config.addActivity(InformationActivity.this);
				}
			});
			// The feed button is shown only here. Nothing in this class hides it again after it
			// becomes visible.
			if (coachDetail.isFeedAble()) {
				feedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(InformationActivity.this, CoachFeedActivity.class);
						intent.putExtra("coachId", coachDetail.getUserBrief().getId());
						intent.putExtra("coachName", coachDetail.getUserBrief().getName());
						intent.putExtra("userName", Config.mUserBrief.getName());
						InformationActivity.this.startActivity(intent);
						Config.addActivity(InformationActivity.this);
					}
				});
				feedButton.setVisibility(View.VISIBLE);
			}
			break;
		}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press closes an open comment view; only a press with the view closed
		// leaves the screen.
		if (mCommentView.isOpen())	mCommentView.close();
		else super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics calls are paired with onPause to time the page.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
