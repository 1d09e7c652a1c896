/*
 * Loads one time-line entry by its id and shows it as a card, with its comments underneath.
 * onCreate builds the views, then the Handler with its RequestManager, then sends the request. The
 * reply arrives on the Handler, which either offers a retry or parses the entry and passes it to
 * show. show picks the card view by the entry's type and records the loaded like state in isLiked.
 * finish compares that with the like button's tag and broadcasts "add" or "del" when the state
 * changed.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.entity.ContentEntity;
import com.velrilia.entity.IntentendAttachEntity;
import com.velrilia.entity.IntentendcourseAttachEntity;
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.entity.TypeEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CommentView;
import com.velrilia.view.CourseView;
import com.velrilia.view.IntentStartView;
import com.velrilia.view.IntentendView;
import com.velrilia.view.MyView;
import com.velrilia.view.RetryDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One time-line entry, drawn by the same card views as the lists, with its comments below. Extras:
 * "id" of the entry, "type" ("edit" opens the comment box) and "userType" ("my" or "user", as the
 * list that opened it). A like changed here is told to the lists with "com.velrilia.ref.zan".
 */
@SuppressLint("HandlerLeak")
public class TimeLineInfoActivity extends Activity {
	/**
	 * Sent with the request and echoed in the like broadcast.
	 */
	private String id;
	private String type;
	/**
	 * Passed unchanged to every card view and to the like broadcast.
	 */
	private String userType;

	private ImageButton backButton;
	private TextView titleView;
	private LinearLayout cardLayout;
	private View cardView;
	private CommentView mCommentView;
	private BufferDialog mBufferDialog;
	private Handler mHandler;
	private RequestManager mRequestManager;
	/** The entry's liked state as loaded, "true" or "false". */
	private String isLiked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timeline_info);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		type = intent.getStringExtra("type");
		userType = intent.getStringExtra("userType");
		initView();
		// Must come before getData, which uses the RequestManager created here.
		createHandler();
		getData();
	}

	private void initView() {
		backButton = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		titleView = (TextView) findViewById(R.id.a_comment_text_title);
		titleView.setText("详情");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBufferDialog = new BufferDialog(this);
		// The card goes into ll_time_line_addview once the entry has arrived, the comments
		// below it.
		cardLayout = (LinearLayout) findViewById(R.id.ll_time_line_addview);
		RelativeLayout rlTimeline = (RelativeLayout) findViewById(R.id.rl_timeline1);
		mCommentView = new CommentView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The comment view is anchored below the card container, so it sits under the card
		// whatever the card's height.
		params.addRule(RelativeLayout.BELOW, R.id.ll_time_line_addview);
		rlTimeline.addView(mCommentView.getView(), params);
		mCommentView.setTopMargin(1);
	}

	private void getData() {
		// The Handler dismisses this dialog when the reply arrives, on success and on failure.
		mBufferDialog.show();
		mRequestManager.getTimeLineInfo(id);
	}

	private void createHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_TIMELINE_FIFO:
					// A reply that lands after the screen began finishing is ignored, dialog
					// dismissal included.
					if (isFinishing()) {
						break;
					}
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					// A request value of -1 marks a failed request; retry calls getData again,
					// which shows the loading dialog anew.
					if (data.getInt("request", 0) == -1) {
						new RetryDialog(TimeLineInfoActivity.this) {
							@Override
							public void retry() {
								getData();
							}
						}.setMsg("获取动态失败").show();
						break;
					}
					String response = data.getString("response");
					LogUtil.d("timeline", response);
					ResponseManager responseManager = new ResponseManager(response);
					try {
						// The entry is shown only when handleCmd returns false and the reply code
						// is 0; any other reply leaves the screen without a card.
						if (!responseManager.handleCmd(TimeLineInfoActivity.this)
								&& responseManager.getCode() == 0) {
							// The Gson tree feeds the entity classes, while the org.json copy is
							// walked key by key for the course targets.
							JsonObject item = ((JsonObject) new JsonParser().parse(response))
									.getAsJsonObject("data").getAsJsonObject("timeline");
							JSONObject tgItem = JSONUitl.getJSONObject(responseManager.getDate(),
									"timeline");
							show(item, tgItem);
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(TimeLineInfoActivity.this, e);
					}
					break;
				default:
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
	}

	/**
	 * Builds the card the way the time-line lists do for the entry's type, then loads its
	 * comments. item and tgItem are the same entry, read by Gson and by org.json.
	 */
	private void show(JsonObject item, JSONObject tgItem) {
		Gson gson = new Gson();
		// TypeEntity is used only for its type, which picks the card kind; TimeLineEntity carries
		// the fields every card and the comments need.
		TypeEntity e = gson.fromJson(item, TypeEntity.class);
		TimeLineEntity uEntity = gson.fromJson(item, TimeLineEntity.class);
		JsonObject content = item.getAsJsonObject("content");
		View card = null;
		// A type matching none of the four branches leaves card null, so no card is added and
		// finish broadcasts nothing.
		if (e.getType().equals("intentendcourse")) {
			JSONObject targetDatas = JSONUitl.getJSONObject(JSONUitl.getJSONObject(
					JSONUitl.getJSONObject(tgItem, "content"), "attach"), "targets");
			List<String[]> targets = new ArrayList<String[]>();
			// Each key of targets becomes one [name, value] pair, in the order the JSONObject
			// yields its keys; a key found in TargetMap shows the mapped name, any other key shows
			// itself.
			for (Iterator<String> it = targetDatas.keys(); it.hasNext();) {
				String key = it.next();
				// Named as the lists name them.
				LocaltionData localtionData = Constants.TargetMap.get(key);
				String name = localtionData != null ? localtionData.getName() : key;
				targets.add(new String[] { name,
						JSONUitl.getString(JSONUitl.getJSONObject(targetDatas, key), "value") });
			}
			IntentendcourseAttachEntity attach = gson.fromJson(
					content.getAsJsonObject("attach"), IntentendcourseAttachEntity.class);
			card = CourseView.getView(this, userType, attach, uEntity, targets,
					getLayoutInflater());
		} else if (e.getType().equals("intentrecord")) {
			IntentendAttachEntity attach = gson.fromJson(content.getAsJsonObject("attach"),
					IntentendAttachEntity.class);
			card = IntentStartView.getView(this, userType, attach, uEntity, getLayoutInflater());
		} else if (e.getType().equals("intentend")) {
			IntentendAttachEntity attach = gson.fromJson(content.getAsJsonObject("attach"),
					IntentendAttachEntity.class);
			card = IntentendView.getView(this, userType, attach, uEntity, getLayoutInflater());
		} else if (e.getType().equals("user")) {
			ContentEntity contentEntity = gson.fromJson(content, ContentEntity.class);
			card = MyView.getView(this, userType, contentEntity, uEntity, getLayoutInflater());
		}
		// Cleared first, so a reply handled again after a retry replaces the card instead of
		// adding a second one.
		cardLayout.removeAllViews();
		cardView = card;
		if (card != null) {
			cardLayout.addView(card);
		}
		// Baseline for finish, which compares the like button's tag with this value to tell
		// whether the user changed the like.
		isLiked = uEntity.getIsLiked();

		// Comments are requested only once the entry has arrived, because they are keyed by its
		// birth type and birth id.
		mCommentView.setBirth(uEntity.getBirthType(), uEntity.getBirthId());
		mCommentView.getComments();
		// With type "edit" the comment box takes focus once the card is in place.
		if ("edit".equals(type)) {
			mCommentView.requestFouse();
		}
	}

	/**
	 * The like button of whichever card is shown keeps its state in its tag.
	 */
	private View findZanView() {
		// Each card layout uses its own like-button id; the first id found in cardView belongs to
		// the card being shown.
		int[] ids = { R.id.iv_time_line_public_zan, R.id.iv_time_line_my_zan,
				R.id.iv_time_line_intentend_zan };
		for (int zanId : ids) {
			View v = cardView.findViewById(zanId);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	@Override
	public void finish() {
		// With no card shown, nothing is compared or broadcast.
		if (cardView != null) {
			View zanView = findZanView();
			// Example: isLiked loaded as "false" and the tag now "true" sends "add"; a tag back at
			// "false" sends nothing, because nothing changed.
			if (zanView != null && zanView.getTag() != null && !zanView.getTag().equals(isLiked)) {
				Intent intent = new Intent("com.velrilia.ref.zan");
				intent.putExtra("userType", userType);
				intent.putExtra("id", id);
				intent.putExtra("type", "true".equals(zanView.getTag()) ? "add" : "del");
				sendBroadcast(intent);
			}
		}
		// The broadcast goes out before the screen closes, so the lists can update their like
		// state.
		super.finish();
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
}
