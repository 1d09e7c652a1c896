/*
 * Builds and drives a slide-up comment panel for one target set by setBirth (birthType plus
 * birthId). It loads pages of comments through mRequestManager, whose replies arrive on mHandler,
 * and shows them through an anonymous BaseAdapter. The adapter reads two lists filled from the
 * same reply: comments, parsed with org.json into Comment objects, and entities, parsed with Gson
 * into CommentEntity objects that carry photos, so the same index refers to the same row in both.
 * The footer button, the scroll listener and the handler share the paging fields page,
 * pageTotalNum, refreshPageTotal and isConnect. Touch drags move commentLayout's topMargin between
 * 0 (open) and topMargin (closed), and a broadcast calls reset to reload from page 1.
 */
package com.velrilia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.PhotoActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.UserTimeLineActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.Comment;
import com.velrilia.data.UserBrief;
import com.velrilia.entity.CommentEntity;
import com.velrilia.entity.PhotosEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentView {
	/**
	 * Closed position of the panel in pixels; the open panel has a layout topMargin of 0, and
	 * drags are clamped between the two.
	 */
	private int topMargin = 300;
	/**
	 * Next page number to request. It starts at 1 and advances only when a reply for the current
	 * target is applied.
	 */
	private int page = 1;
	/**
	 * Copied from each reply. The scroll listener loads more pages only while this is true.
	 */
	private Boolean refreshPageTotal = false;
	private int pageTotalNum = 1;
	/**
	 * True from the moment a list request is sent until its reply is handled; it blocks
	 * overlapping list requests.
	 */
	private boolean isConnect = false;
	private boolean isOpen = false;
	/**
	 * When false, the touch listener from addListener passes every event to the list and the panel
	 * does not move.
	 */
	private boolean needMove = true;

	private Activity mActivity;
	private RequestManager mRequestManager;
	/**
	 * Built with a null handler, so replies to posted comments are not processed here.
	 */
	private RequestManager sendRequestManager;

	private BaseAdapter mAdapter;
	/**
	 * Adapter rows. Index i matches entities index i, because both are appended from the same
	 * reply and addDescent inserts into both at 0.
	 */
	private List<Comment> comments;
	private String birthId;
	private String birthType;
	/**
	 * Id of the comment being replied to; null means the next send posts a top-level comment.
	 */
	private String parentId;
	private String parentName;
	private MyBroadCastReceiver receiver;
	/**
	 * Adapter index of the top-level row whose descents list gets the local copy of a reply; -1
	 * when no reply target is set.
	 */
	private int parentPosition = -1;

	// view层
	private RelativeLayout theLayout;
	private RelativeLayout commentLayout;
	private ListView commentListView;
	private LinearLayout sendLayout;
	private Button footerButton;
	private Handler mHandler;
	private EditText writeEditText;
	private ArrayList<CommentEntity> entities;
	private String isClick = "false";
	private int count = 0;

	private ToRLDialog toRLDialog;

	/**
	 * Raw Y of the previous touch event. cacheMove holds the last per-event delta, and its sign
	 * decides which way the panel snaps on release.
	 */
	private float cacheY = 0;
	private float cacheMove = 0;

	/**
	 * Clears the paging, reply target and both lists for the current target, then requests page 1
	 * again.
	 */
	public void reset() {
		isClick = "false";
		count = 0;
		page = 1;
		pageTotalNum = 1;
		refreshPageTotal = false;
		// A reply still in flight goes to the old handler, which ignores it.
		if (isConnect) {
			createhandler();
			mRequestManager = new RequestManager(mHandler);
		}
		isConnect = false;
		writeEditText.setHint("此处发表评论...");
		writeEditText.setText("");
		parentId = null;
		parentName = null;
		parentPosition = -1;
		// Fresh lists are assigned rather than cleared. The adapter reads these fields, so the
		// notify call shows an empty list before getComments fetches page 1.
		comments = new ArrayList<Comment>();
		entities = new ArrayList<CommentEntity>();
		mAdapter.notifyDataSetChanged();
		getComments();
		setListener();
	}

	/**
	 * Order matters here. The adapter must exist before init attaches it to the ListView, and the
	 * handler must exist before mRequestManager is built around it. birthType is still null when
	 * init runs, so input starts disabled until setBirth.
	 */
	public CommentView(Activity activity) {
		mActivity = activity;
		createAdapter();
		init();
		setListener();
		createhandler();
		regReceiver();
		mRequestManager = new RequestManager(mHandler);
		sendRequestManager = new RequestManager(null);
		comments = new ArrayList<Comment>();
	}

	@SuppressLint("HandlerLeak")
	private void createhandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// After reset replaces mHandler, a reply that reaches the old handler fails this
				// check and is ignored.
				if (this != mHandler)
					return;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COMMENT_LISTS:
					// The footer is restored to its clickable state before parsing, so a failed or
					// rejected reply still lets the user try again.
					isConnect = false;
					footerButton.setText("点击加载更多");
					try {
						footerButton.setTextColor(mActivity.getResources()
								.getColor(R.color.yellow_100));
					} catch (Exception e) {
					}
					footerButton.setEnabled(true);
					String response = msg.getData().getString("response");
					LogUtil.d("size", entities.size() + "");
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						if (!responseManager.handleCmd(mActivity)) {
							// Only a reply with code 0 is applied. Other codes leave the lists and
							// page unchanged.
							if (responseManager.getCode() == 0) {
								JSONObject datajson = responseManager.getDate();
								String bt = JSONUitl.getString(datajson,
										"birthType");
								String bi = JSONUitl.getString(datajson,
										"birthId");
								try {
									// The reply is applied only if its birthType and birthId match
									// the current ones. A late reply for an earlier
									// setBirth() target is dropped and does not advance page.
									if (bt.equals(birthType)
											&& bi.equals(birthId)) {
										LogUtil.d("msg", "true");
										Gson gson = new Gson();
										JsonParser parser = new JsonParser();
										JsonObject json = (JsonObject) parser.parse(response);
										JsonArray array = json.getAsJsonObject("data")
												.getAsJsonArray("comments");
										// Each array element becomes a CommentEntity in order,
										// while parseCommentData later appends Comment objects
										// from the same array, which keeps both lists at equal
										// length.
										for (int i = 0; i < array.size(); i++) {
											CommentEntity entity = gson.fromJson(array.get(i),
													CommentEntity.class);
											entities.add(entity);
										}
										page++;
										parseCommentData(responseManager
												.getDate());
										mAdapter.notifyDataSetChanged();
										// Example: pageTotalNum is 3. Applying the page 3 reply
										// raises page to 4, 4 > 3, so the footer is disabled and
										// greyed. After the page 1 reply, page 2 ≤ 3 and the
										// footer stays enabled.
										if (page > pageTotalNum) {
											footerButton.setText("没有更多");
											try {
												footerButton
														.setTextColor(mActivity
																.getResources()
																.getColor(
																		R.color.public_text_99));
											} catch (Exception e) {
											}
											footerButton.setEnabled(false);
										}

									}
								} catch (Exception e) {
								}

							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(mActivity, e);
					}
					break;
				}
			}
		};
	}

	/**
	 * Attaches the drag handler to the list. Until this is called, touches only scroll the list. A
	 * true result from commentTouch consumes the event so the list does not scroll.
	 */
	public void addListener() {
		commentListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (needMove)
					return commentTouch(event);
				else
					return false;

			}
		});
	}

	private void init() {
		entities = new ArrayList<CommentEntity>();
		receiver = new MyBroadCastReceiver();
		theLayout = (RelativeLayout) mActivity.getLayoutInflater().inflate(
				R.layout.view_comment, null);
		commentLayout = (RelativeLayout) theLayout
				.findViewById(R.id.comment_layout_comment);
		commentListView = (ListView) theLayout
				.findViewById(R.id.comment_list_comment);
		sendLayout = (LinearLayout) theLayout
				.findViewById(R.id.comment_layout_write_send);
		writeEditText = (EditText) theLayout
				.findViewById(R.id.comment_edit_write);
		footerButton = (Button) mActivity.getLayoutInflater().inflate(
				R.layout.comment_footer, null);
		// A footer tap either shows the no-more state, once page has passed pageTotalNum, or loads
		// the next page. Taps during a pending request do nothing.
		footerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isConnect) {
					if (page > pageTotalNum) {
						footerButton.setEnabled(false);
						try {
							footerButton.setTextColor(mActivity.getResources()
									.getColor(R.color.white_30));
						} catch (Exception e) {
						}
						footerButton.setText("没有更多");
					} else {
						getComments();
					}
				}
			}
		});

		// init runs only from the constructor, before any target is set, so this disables the edit
		// box and send layout until setBirth enables them.
		if (birthType == null || birthType.isEmpty() || birthId == null
				|| birthId.isEmpty()) {
			writeEditText.setEnabled(false);
			sendLayout.setEnabled(false);
		}
		sendLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Users whose Config.UserType is not 1 get the login/register dialog instead of
				// sending.
				if (Config.UserType != 1) {
					showToRegisterDialog();
				} else {
					String content = writeEditText.getText().toString();
					String c = content.trim();
					Log.i("message", "send:" + c);
					// Text that is empty after trimming sends nothing, but the keyboard is still
					// hidden below.
					if (c != null && !c.isEmpty()) {
						count = 0;
						isClick = "false";
						Log.i("message", "send.pid=" + parentId);
						// The post is sent without waiting for a reply. addDescent then inserts a
						// local copy, and it must run before parentId, parentName and
						// parentPosition are cleared, because it reads them to decide where the
						// copy goes.
						sendRequestManager.commentPost(birthType, birthId,
								parentId, c);
						writeEditText.setHint("此处发表评论...");
						writeEditText.setText("");
						addDescent(c);
						parentId = null;
						parentName = null;
						parentPosition = -1;
						Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT)
								.show();
					}
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						View localView = mActivity.getCurrentFocus();
						if (localView != null) {
							// 2 is the value of InputMethodManager.HIDE_NOT_ALWAYS.
							imm.hideSoftInputFromWindow(
									localView.getApplicationWindowToken(), 2);
						}
					}
				}
			}
		});
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		commentListView.addFooterView(footerButton);
		commentListView.setAdapter(mAdapter);
		commentListView.setSelected(false);
		commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// Scroll-triggered loading happens only while the server has set
					// refreshPageTotal and page is at most pageTotalNum. isConnect prevents a second
					// request while one is pending.
					if (refreshPageTotal && page <= pageTotalNum
							&& !isConnect) {
						// totalItemCount includes the footer. Example: 10 rows plus the footer
						// make 11 items; with first visible 6 and 5 visible, 11 ≤ 11 triggers a
						// load.
						if (totalItemCount <= firstVisibleItem + visibleItemCount) {
							getComments();
							Log.i("test", "page" + page);
						}
					}
				}
			}
		});
	}

	/**
	 * Focuses the edit box and opens the keyboard about one second later from a Timer thread; the
	 * timer cancels itself after its single run.
	 */
	public void requestFouse() {
		writeEditText.setFocusable(true);
		writeEditText.setFocusableInTouchMode(true);
		writeEditText.requestFocus();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) writeEditText
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(writeEditText, 0);
				timer.cancel();
			}
		}, 998);
	}

	public void setListener() {
	}

	/**
	 * Returns whether the event is consumed. False lets the ListView scroll normally.
	 */
	private boolean commentTouch(MotionEvent event) {
		int action = event.getAction();
		boolean flag = true;
		switch (action) {
		case MotionEvent.ACTION_UP:
			RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) commentLayout
					.getLayoutParams();
			// A negative last delta means the finger was moving up. The up broadcast is sent, and
			// a panel stopped between the two positions snaps fully open. Example: topMargin 300,
			// released at 120 after moving up, gives 0 and isOpen true.
			if (cacheMove < 0) {
				LogUtil.d("tag", "shang");
				Intent it = new Intent("com.velrilia.hide.comment");
				it.putExtra("type", "up");
				mActivity.sendBroadcast(it);
				if (p2.topMargin > 0 && p2.topMargin < topMargin) {
					p2.topMargin = 0;
					commentLayout.setLayoutParams(p2);
					isOpen = true;
					break;
				}
				flag = false;
			} else {
				LogUtil.d("tag", p2.topMargin + "");
				if (p2.topMargin == 1) {
					Intent it = new Intent("com.velrilia.hide.comment");
					it.putExtra("type", "down");
					mActivity.sendBroadcast(it);
				}
				if (p2.topMargin > 0 && p2.topMargin < topMargin) {
					p2.topMargin = topMargin;
					commentLayout.setLayoutParams(p2);
					isOpen = false;
					break;
				}
				flag = false;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// Only the start point is recorded; the down event itself is consumed.
			cacheY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getRawY();
			// The delta is measured from the previous event, not from the down event. Example:
			// moving from y 500 to y 490 gives -10, and cacheY becomes 490.
			cacheMove = y - cacheY;
			Log.i("message", "y=" + event.getRawY());
			cacheY = y;
			flag = moveComment((int) cacheMove);
			break;
		default:
			break;
		}
		return flag;
	}

	// Slides the comment panel by the drag distance while the list is at its edge;
	// returns whether the touch is consumed.
	private boolean moveComment(int move) {
		boolean flag = true;
		if (commentListView != null && commentListView.getCount() > 0) {
			RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) commentLayout
					.getLayoutParams();
			// A downward drag opens room for the panel to close. This happens only while the panel
			// is above its closed position and the list is scrolled to its very top, with the
			// first child not cut off.
			if (move > 0) {
				if (p1.topMargin < topMargin) {
					int topPosition = commentListView.getFirstVisiblePosition();
					if (topPosition <= 0) {
						View firstView = commentListView.getChildAt(0);
						if (firstView.getTop() >= 0) {
							// Deltas under 5 px do not move the panel but are still consumed.
							// Example: margin 290 plus a move of 20 gives 310, clamped to 300.
							if (Math.abs(move) >= 5) {
								p1.topMargin += move;
								if (p1.topMargin > topMargin)
									p1.topMargin = topMargin;
								commentLayout.setLayoutParams(p1);
							}
							return flag;
						}
					}
					// The panel is not closed but the list is not at its top, so the list scrolls
					// instead.
					flag = false;
				}
			} else {
				int bottomPosition = commentListView.getLastVisiblePosition();
				// When the last item, the footer included, is fully visible, an upward drag is
				// consumed without moving the panel.
				if (bottomPosition >= commentListView.getCount() - 1) {
					View bottomView = commentListView
							.getChildAt(commentListView.getChildCount() - 1);
					if (bottomView.getBottom() <= commentListView.getHeight()) {
						return flag;
					}
				}
				// Otherwise the panel rises while it is below the top. Example: margin 10 plus a
				// move of -20 gives -10, clamped to 0. Once the margin is 0, the list scrolls.
				if (p1.topMargin > 0) {
					if (Math.abs(move) >= 5) {
						p1.topMargin += move;
						if (p1.topMargin < 0)
							p1.topMargin = 0;
						commentLayout.setLayoutParams(p1);
					}
				} else {
					flag = false;
				}
			}
		}
		return flag;
	}

	public View getView() {
		return this.theLayout;
	}

	public int getTopMargin() {
		return topMargin;
	}

	/**
	 * Sets the closed position and places the panel there at once. isOpen is not changed.
	 */
	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
		RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) commentLayout
				.getLayoutParams();
		p1.topMargin = topMargin;
		commentLayout.setLayoutParams(p1);
	}

	/**
	 * Only stores the target and enables input. The lists and page stay as they are; reset clears
	 * them. Replies for a previous target are dropped by the handler's birthType and birthId
	 * check.
	 */
	public void setBirth(String birthType, String birthId) {
		this.birthType = birthType;
		this.birthId = birthId;
		writeEditText.setEnabled(true);
		sendLayout.setEnabled(true);
	}

	/**
	 * Requests the current page for the current target and marks the request pending. Nothing is
	 * sent while no target is set or a request is pending. The reply arrives on mHandler.
	 */
	public void getComments() {
		if (birthType != null && !birthType.isEmpty() && birthId != null
				&& !birthId.isEmpty()) {
			if (!isConnect) {
				footerButton.setEnabled(false);
				try {
					footerButton.setTextColor(mActivity.getResources()
							.getColor(R.color.white_30));
				} catch (Exception e) {
				}
				footerButton.setText("加载中");
				isConnect = true;
				mRequestManager
						.commentLists(birthType, birthId, page + "");
			}
		}
	}

	/**
	 * Updates the paging totals from every applied reply, then appends one Comment per element of
	 * the comments array, with its nested reply list parsed by parseDescents.
	 */
	private void parseCommentData(JSONObject data) {
		refreshPageTotal = JSONUitl.getBoolean(data, "refreshPageTotal");
		pageTotalNum = JSONUitl.getInt(data, "pageTotalNum");
		JSONArray cs = JSONUitl.getJSONArray(data, "comments");
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = JSONUitl.getJSONObject(cs, i);
			Comment comment = new Comment();
			comment.setId(JSONUitl.getString(c, "id"));
			comment.setAtId(JSONUitl.getString(c, "atId"));
			comment.setAtName(JSONUitl.getString(c, "atName"));
			comment.setContent(JSONUitl.getString(c, "content"));
			comment.setUserBrief(new UserBrief(JSONUitl.getJSONObject(c,
					"userBrief")));
			comment.setPostTime(JSONUitl.getString(c, "postTime"));
			comment.setDescentTotal(JSONUitl.getInt(c, "descentTotal"));
			comment.setDescents(parseDescents(JSONUitl.getJSONArray(c,
					"descents")));
			this.comments.add(comment);
		}
		LogUtil.d("size", this.comments.size() + "");
	}

	/**
	 * Builds the reply list for one comment. Reply entries carry no descentTotal and no nested
	 * replies.
	 */
	private List<Comment> parseDescents(JSONArray cs) {
		List<Comment> descents = new ArrayList<Comment>();
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = JSONUitl.getJSONObject(cs, i);
			Comment comment = new Comment();
			comment.setId(JSONUitl.getString(c, "id"));
			comment.setAtId(JSONUitl.getString(c, "atId"));
			comment.setAtName(JSONUitl.getString(c, "atName"));
			comment.setContent(JSONUitl.getString(c, "content"));
			comment.setContent(JSONUitl.getString(c, "content"));
			comment.setUserBrief(new UserBrief(JSONUitl.getJSONObject(c,
					"userBrief")));
			comment.setPostTime(JSONUitl.getString(c, "postTime"));
			descents.add(comment);
		}

		return descents;
	}

	@SuppressLint("HandlerLeak")
	private void createAdapter() {
		mAdapter = new BaseAdapter() {

			public int getCount() {
				// comments is assigned at the end of the constructor, after the adapter is
				// attached, so a null list counts as empty.
				return comments == null ? 0 : comments.size();
			}

			public Object getItem(int position) {
				return comments.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// Recycled row views still show the previous row, so avatar, texts, reply rows and the
			// more button are reset before they are filled.
			public View getView(final int position, View cv, ViewGroup root) {
				View view;
				if (cv == null) {
					LayoutInflater inflater = mActivity.getLayoutInflater();
					view = inflater.inflate(R.layout.comment_item, null);
				} else {
					view = cv;
				}
				final Button replyButton = (Button) view
						.findViewById(R.id.comment_item_button_reply);
				final ImageView avatarView = (ImageView) view
						.findViewById(R.id.comment_item_image_avatar);
				TextView authorTextView = (TextView) view
						.findViewById(R.id.comment_item_text_author);
				TextView contentTextView = (TextView) view
						.findViewById(R.id.comment_item_text_content);
				TextView timeTextView = (TextView) view
						.findViewById(R.id.comment_item_text_time);
				final Button moreButton = (Button) view
						.findViewById(R.id.comment_item_button_more_descents);
				final LinearLayout descentsLayout = (LinearLayout) view
						.findViewById(R.id.comment_item_layout_descents);
				LinearLayout llLayout = (LinearLayout) view.findViewById(R.id.ll_comment);
				LinearLayout llOne = (LinearLayout) view.findViewById(R.id.ll_one);
				ImageView iView1 = (ImageView) view.findViewById(R.id.iv_comment_1);
				ImageView iView2 = (ImageView) view.findViewById(R.id.iv_comment_2);
				ImageView iView3 = (ImageView) view.findViewById(R.id.iv_comment_3);
				ImageView iView4 = (ImageView) view.findViewById(R.id.iv_comment_4);
				ImageView iView5 = (ImageView) view.findViewById(R.id.iv_comment_5);
				avatarView.setImageResource(R.drawable.guest);
				descentsLayout.removeAllViews();
				authorTextView.setText("");
				contentTextView.setText("");
				timeTextView.setText("");
				moreButton.setVisibility(View.GONE);

				final Comment comment = comments.get(position);
				LogUtil.d("position", position + "");
				// Photos come from entities. Up to five image views are shown, and llOne is
				// visible only when there are exactly 5 photos. Example: 3 photos show iView1 to
				// iView3 and hide iView4 and iView5.
				if(position<entities.size()){
					if(!(entities.get(position).getPhotos()==null||entities.get(position).getPhotos().size()==0)){
						
					if(entities.get(position).getPhotos().size()==5){
						llOne.setVisibility(View.VISIBLE);
					}
					else{
						llOne.setVisibility(View.GONE);
					}
						ArrayList<ImageView> iViews = new ArrayList<ImageView>();
						iViews.add(iView1);
						iViews.add(iView2);
						iViews.add(iView3);
						iViews.add(iView4);
						iViews.add(iView5);
						llLayout.setVisibility(View.VISIBLE);
						int size = entities.get(position).getPhotos().size();
						for (int i = 0; i < 5; i++) {
							if (i <= size - 1) {
								iViews.get(i).setVisibility(View.VISIBLE);
							} else {
								iViews.get(i).setVisibility(View.GONE);
							}
						}

						for (int i = 0; i < entities.get(position).getPhotos()
								.size(); i++) {
							final int index = i;
							// Image URLs are Config.URL_DOMAIN_PHOTO followed by the photo's small
							// path. A tap opens PhotoActivity with that small path and type
							// "line".
							ImageUitl.getImageLoader().displayImage(
									Config.URL_DOMAIN_PHOTO
											+ ((PhotosEntity) entities.get(position).getPhotos()
													.get(i)).getSmall(),
									iViews.get(i), ImageUitl.options);
							iViews.get(i).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									Intent intent=new Intent(mActivity, PhotoActivity.class);
									intent.putExtra("type", "line");
									intent.putExtra("url", ((PhotosEntity) entities.get(position).getPhotos().get(index)).getSmall());
									mActivity.startActivity(intent);
								}
							});
						}
					
					}else{
						llLayout.setVisibility(View.GONE);
						llOne.setVisibility(View.GONE);
					}
					
					
					
				}
				authorTextView.setText(comment.getUserBrief().getName());

				String avatarPath = comment.getUserBrief().getAvatarPath();
				String avatarUrl = comment.getUserBrief().getAvatarUrl();
				// A local avatar path takes priority over the remote avatar URL. With neither, the
				// guest image set above stays.
				if (avatarPath != null && !avatarPath.isEmpty()) {
					avatarView.setImageURI(Uri.parse(avatarPath));
				} else if (avatarUrl != null && !avatarUrl.isEmpty()) {

					ImageUitl.getImageLoader().displayImage(
							Config.URL_DOMAIN_PHOTO + avatarUrl, avatarView,
							ImageUitl.options);
				}
				avatarView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(mActivity,
								UserTimeLineActivity.class);
						intent.putExtra("id", comment.getUserBrief().getId());
						mActivity.startActivity(intent);

					}
				});
				contentTextView.setText(comment.getContent());
				timeTextView.setText(Config.parseTime(comment.getPostTime()));

				List<Comment> descents = comment.getDescents();
				final int pPosition = position;
				updateDescents(position, descents, descentsLayout);
				// The more button appears only while fewer reply rows are shown than descentTotal
				// and the comment still reports more replies. Each row builds its own handler, and
				// each tap builds a new RequestManager for this comment's id.
				if (descentsLayout.getChildCount() < comment.getDescentTotal()
						&& comment.hasMoreDescents()) {
					moreButton.setVisibility(View.VISIBLE);
					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case RequestManager.MSG_WHAT_RESPONSE_COMMENT_DESCENTS:
								String response = msg.getData().getString(
										"response");
								ResponseManager responseManager = new ResponseManager(
										response);
								try {
									if (!responseManager.handleCmd(mActivity)) {
										if (responseManager.getCode() == 0) {
											moreButton
													.setVisibility(View.GONE);
											JSONArray decents = JSONUitl
													.getJSONArray(
															responseManager
																	.getDate(),
															"comments");
											List<Comment> cs = parseDescents(decents);
											// The fetched list replaces the comment's replies, and
											// hasMoreDescents becomes false, so later getView
											// calls for this row no longer show the button.
											comment.setDescents(cs);
											comment.setHasMoreDescents(false);
											descentsLayout.removeAllViews();
											updateDescents(pPosition, cs,
													descentsLayout);
										}

									}
								} catch (ActivityNotFoundException e) {
									ExceptionHandler.handleException(mActivity,
											e);
								}
								break;
							}
						}
					};
					final String pId = comment.getId();
					moreButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							(new RequestManager(handler)).commentDescents(pId,
									null);
						}
					});
				}

				final String pId = comment.getId();
				final String pName = comment.getUserBrief().getName();
				// Tapping reply makes this top-level comment the target of the next send. Its
				// adapter position is kept so addDescent can attach the local copy under it.
				replyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (Config.UserType != 1) {
							showToRegisterDialog();
						} else {
							isClick = "true";
							parentId = pId;
							parentName = pName;
							parentPosition = pPosition;
							Log.i("message", "pid=" + pId + "=" + parentId);
							writeEditText.setHint("回复  " + pName + ": ");
							writeEditText.requestFocus();
							writeEditText.setSelection(writeEditText.getText()
									.length());
							InputMethodManager imm = (InputMethodManager) writeEditText
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);

							imm.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				// Rows without an id cannot be replied to, such as comments added locally by
				// addDescent, which sets none; the button is hidden but keeps its space.
				if (pId == null || pId.isEmpty()) {
					replyButton.setEnabled(false);
					replyButton.setVisibility(View.INVISIBLE);
				} else {
					replyButton.setEnabled(true);
					replyButton.setVisibility(View.VISIBLE);
				}
				return view;
			}
		};
	}

	/**
	 * Appends one styled line per reply: author, the reply label, the target name, a colon, the
	 * content, and the post time at 80% size. A tap on a reply line targets that reply, but
	 * parentPosition stays the top-level row, so the local copy is added under the top-level
	 * comment.
	 */
	private void updateDescents(final int pPosition, List<Comment> cs,
			LinearLayout descentsLayout) {
		for (Comment descent : cs) {
			View descentView = mActivity.getLayoutInflater().inflate(
					R.layout.descents_item, null);
			TextView descentTextView = (TextView) descentView
					.findViewById(R.id.descents_item_text_context);
			SpannableStringBuilder sBuilder = new SpannableStringBuilder();
			SpannableString ssAuthor = new SpannableString(descent
					.getUserBrief().getName());
			ssAuthor.setSpan(new ForegroundColorSpan(mActivity.getResources()
					.getColor(R.color.green)), 0, ssAuthor.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableString ssHui = new SpannableString(" 回复 ");
			ssHui.setSpan(new ForegroundColorSpan(mActivity.getResources()
					.getColor(R.color.public_text_38)), 0, ssHui.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableString ssAuthor1 = new SpannableString(descent
					.getAtName());
			ssAuthor1.setSpan(new ForegroundColorSpan(mActivity.getResources()
					.getColor(R.color.public_text_99)), 0, ssAuthor1.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableString ss2 = new SpannableString("：");
			ss2.setSpan(new ForegroundColorSpan(mActivity.getResources()
					.getColor(R.color.public_text_38)), 0, ss2.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableString ss3 = new SpannableString(descent.getContent());
			ss3.setSpan(new ForegroundColorSpan(mActivity.getResources()
					.getColor(R.color.public_text_38)), 0, ss3.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableString ss4 = new SpannableString(
					Config.parseTime(descent.getPostTime()));
			ss4.setSpan(new ForegroundColorSpan(mActivity.getResources()
					.getColor(R.color.public_text_99)), 0, ss4.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss4.setSpan(new RelativeSizeSpan(0.8f), 0, ss4.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sBuilder.append(ssAuthor);
			sBuilder.append(ssHui);
			sBuilder.append(ssAuthor1);
			sBuilder.append(ss2);
			sBuilder.append(ss3);
			sBuilder.append("   ");
			sBuilder.append(ss4);
			descentTextView.setText(sBuilder);
			descentsLayout.addView(descentView);
			descentsLayout.setVisibility(View.VISIBLE);
			final String pId = descent.getId();
			final String pName = descent.getUserBrief().getName();
			descentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Config.UserType != 1) {
						showToRegisterDialog();
					} else {
						isClick = "true";
						parentId = pId;
						parentName = pName;
						parentPosition = pPosition;
						Log.i("message", "pid=" + pId + "=" + parentId);
						writeEditText.setHint("回复  " + pName + ": ");
						writeEditText.requestFocus();
						writeEditText.setSelection(writeEditText.getText()
								.length());
						InputMethodManager imm = (InputMethodManager) writeEditText
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);

						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
			// A reply line without an id keeps its click listener but is disabled.
			if (pId == null || pId.isEmpty()) {
				descentView.setEnabled(false);
			}
		}
	}

	/**
	 * Builds the login/register dialog once and reuses it. Each choice sets Config.needTurn, opens
	 * the matching activity and passes this activity to Config.addActivity.
	 */
	private void showToRegisterDialog() {
		if (toRLDialog == null) {
			toRLDialog = new ToRLDialog(mActivity);
			toRLDialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
				@Override
				public void onLogin() {
					Config.needTurn = true;
					Intent intent = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
					Config.addActivity(mActivity);
				}
			});
			toRLDialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
				@Override
				public void onRegister() {
					Config.needTurn = true;
					Intent intent = new Intent(mActivity,
							RegisterActivity.class);
					mActivity.startActivity(intent);
					Config.addActivity(mActivity);
				}
			});
		}
		toRLDialog.show();
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Snaps the panel to its closed position without animation.
	 */
	public void close() {
		RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) commentLayout
				.getLayoutParams();
		p1.topMargin = topMargin;
		commentLayout.setLayoutParams(p1);
		isOpen = false;
	}

	/**
	 * Shows a just-sent comment at once, before any server reply. The post time is in seconds, as
	 * a string, the same form Config.parseTime receives for server comments.
	 */
	private void addDescent(String content) {
		Comment comment = new Comment();
		comment.setContent(content);
		comment.setUserBrief(Config.mUserBrief);
		long time = System.currentTimeMillis() / 1000;
		comment.setPostTime(time + "");
		// A reply goes to the end of the reply list of the row at parentPosition. A top-level
		// comment is inserted at index 0 together with an empty CommentEntity, so the photo lookup
		// by index stays aligned.
		if (parentId != null && !parentId.isEmpty()) {
			comment.setAtId(parentId);
			comment.setAtName(parentName);
			comments.get(parentPosition).getDescents().add(comment);
		} else {
			comments.add(0, comment);
			entities.add(0, new CommentEntity());
		}
		// The first visible position is saved before the adapter is invalidated and restored
		// afterwards, so the list does not jump.
		int currentp = 0;
		currentp = commentListView.getFirstVisiblePosition();
		mAdapter.notifyDataSetInvalidated();
		commentListView.setSelection(currentp);
	}

	public boolean isNeedMove() {
		return needMove;
	}

	public void setNeedMove(boolean needMove) {
		this.needMove = needMove;
	}

	/**
	 * Called from the constructor. Any broadcast with this action makes the panel reload through
	 * reset.
	 */
	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.updata.update.comment");
		SystemUtil.registerReceiver(mActivity, receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if (action.equals("com.velrilia.updata.update.comment")) {
				LogUtil.d("tag", "isin");
				reset();
			}
		}
	}
}
