/*
 * Builds the timeline card for a completed course and wires its taps. Header areas open
 * TimeLineInfoActivity, the more button opens a share/delete sheet, and the heart toggles a like.
 * getView must run before any of these taps, because the click handlers, delete, share and zan all
 * read the static activity and pref that it sets. Each network action sends its request through
 * RequestManager with a Handler that reads the reply Bundle. A "request" of -1 ends the handling
 * silently. Otherwise ResponseManager.handleCmd gets the first say, and code 0 counts as success.
 */
package com.velrilia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.TimeLineInfoActivity;
import com.velrilia.adapter.TimeLineAddAdapter;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.data.ShareData;
import com.velrilia.entity.CousersEntity;
import com.velrilia.entity.IntentendcourseAttachEntity;
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helper that builds the timeline card for a finished course ("intentendcourse"): the
 * course, its calories and the counted motions. Like IntentendView, every getView call replaces
 * the shared activity and pref used by the click handlers.
 */
public class CourseView {
	/**
	 * delete and zan both use these two fields, and each call replaces them with a new handler and
	 * manager.
	 */
	private static RequestManager cRequestManager;
	private static Handler cHandler;
	/**
	 * The most recent getView call sets this, so every handler and dialog in this class uses that
	 * call's activity.
	 */
	static Activity activity;
	/**
	 * more and zan check login against this preference at tap time, not when the card is built.
	 */
	private static MyPreference pref;

	/**
	 * type is passed on as the "userType" extra, and the value "my" shows the delete row in the
	 * sheet. targets are [name-or-key, value] pairs that motionTargets rewrites before they reach
	 * the adapter.
	 */
	public static View getView(final Activity mActivity, final String type,
			final IntentendcourseAttachEntity entity, final TimeLineEntity uEntity,
			List<String[]> targets, LayoutInflater layoutInflater) {
		// This is assigned before any listener is created, so the handlers below see this
		// activity.
		activity = mActivity;
		pref = MyPreference.getInstance(activity);

		// The card is inflated with no parent, so the caller must add the returned view to its
		// container.
		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.addview_time_line_intentend, null);
		View top = view.findViewById(R.id.top);
		ImageView ivHead = (ImageView) view
				.findViewById(R.id.iv_time_line_intentend_head);
		TextView tvName = (TextView) view
				.findViewById(R.id.tv_time_line_intentend_name);
		TextView tvTime = (TextView) view
				.findViewById(R.id.tv_time_line_intentend_time);
		ImageView ivBg = (ImageView) view
				.findViewById(R.id.iv_timeline_intentend_bg);
		TextView tvActionTitle = (TextView) view
				.findViewById(R.id.tv_time_line_intentend_action_title);
		TextView tvActionName = (TextView) view
				.findViewById(R.id.tv_time_line_intentend_action_name);
		TextView tvCalorie = (TextView) view
				.findViewById(R.id.tv_timeline_action_xiaohao);
		TextView tvDuration = (TextView) view
				.findViewById(R.id.tv_timeline_action_time);
		TextView tvLevel = (TextView) view
				.findViewById(R.id.tv_timeline_action_qiangdu);
		ListView lvTargets = (ListView) view.findViewById(R.id.lv_timeline_add);
		LinearLayout llMore = (LinearLayout) view.findViewById(R.id.ll_more);
		LinearLayout llZan = (LinearLayout) view.findViewById(R.id.ll_zan);
		final ImageView ivZan = (ImageView) view
				.findViewById(R.id.iv_time_line_intentend_zan);
		final TextView tvLikeNum = (TextView) view
				.findViewById(R.id.tv_like_count);
		ImageView ivComment = (ImageView) view.findViewById(R.id.iv_comment);
		TextView tvCommentNum = (TextView) view
				.findViewById(R.id.tv_comment_count);
		TextView tvCommentAll = (TextView) view
				.findViewById(R.id.tv_comment_all);
		LinearLayout llComment = (LinearLayout) view
				.findViewById(R.id.ll_comment);
		TextView tvCommentName = (TextView) view
				.findViewById(R.id.tv_comment_name);
		TextView tvCommentContent = (TextView) view
				.findViewById(R.id.tv_comment_content);

		tvName.setText(uEntity.getUserTiny().getName());
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + uEntity.getUserTiny().getAvatarUrl(),
				ivHead, ImageUitl.myOptions);
		// The day is formatted in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// ct is in epoch seconds.
		tvTime.setText(sdf.format(new Date(Long.parseLong(uEntity.getCt()) * 1000)));

		tvActionTitle.setText("完成课程");
		CousersEntity course = entity.getCourseBrief();
		// Without a course brief, the title, level, duration and cover keep whatever the layout
		// gives them.
		if (course != null) {
			tvActionName.setText(course.getTitle());
			// The duration shown below is in whole minutes by integer division: "1830" seconds
			// gives 1830 / 60 = 30, shown as "30min", and anything under 60 shows "0min".
			tvLevel.setText(course.getLevelName());
			// duration is in seconds
			tvDuration.setText(Integer.parseInt(course.getDuration()) / 60 + "min");
			ImageUitl.getImageLoader().displayImage(
					Config.URL_DOMAIN_PHOTO + course.getCoverBigUrl(), ivBg,
					ImageUitl.options);
		}
		// The calorie value is shown as given, with only a unit appended.
		tvCalorie.setText(entity.getCalorie() + "千卡");

		// motionTargets never returns null, so the adapter always gets a list, possibly empty.
		lvTargets.setAdapter(new TimeLineAddAdapter(activity, motionTargets(targets)));
		// This must follow setAdapter, because the height is computed from the adapter's rows.
		setListViewHeight(lvTargets);

		// The counts are shown as the server's strings, and zan later parses the like count back
		// out of this TextView as an integer.
		tvLikeNum.setText(uEntity.getLikedNum());
		tvCommentNum.setText(uEntity.getCommentSnapshot().getInfoTotal());
		// The tag mirrors the liked state; zan reads it when the reply arrives.
		if (uEntity.getIsLiked().equals("true")) {
			ivZan.setBackgroundResource(R.drawable.heart_red);
			ivZan.setTag("true");
		} else {
			ivZan.setBackgroundResource(R.drawable.heart_gray);
			ivZan.setTag("false");
		}
		// The last-comment preview appears only when there is a non-null, non-empty last commenter
		// name.
		if (uEntity.getCommentSnapshot().getLastUserName() != null
				&& !uEntity.getCommentSnapshot().getLastUserName().equals("")) {
			llComment.setVisibility(View.VISIBLE);
			tvCommentContent.setText(uEntity.getCommentSnapshot()
					.getLastContent());
			tvCommentName.setText(uEntity.getCommentSnapshot()
					.getLastUserName() + ":");
		} else {
			llComment.setVisibility(View.GONE);
		}

		// The login check runs on each tap, so logging in after the card is built takes effect
		// without rebuilding it.
		llMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pref.getIsLog()) {
					more(uEntity, type, entity.getPlayId());
				} else {
					Util.showLogDialog(activity);
				}
			}
		});
		// Every tappable area opens the detail screen in "public" mode except the comment icon,
		// which opens it in "edit" mode.
		intentTo(top, uEntity, type, "public");
		intentTo(ivBg, uEntity, type, "public");
		intentTo(ivHead, uEntity, type, "public");
		intentTo(llComment, uEntity, type, "public");
		intentTo(tvCommentAll, uEntity, type, "public");
		intentTo(ivComment, uEntity, type, "edit");
		// The like button passes the card's own icon and count views, so the reply updates this
		// card only.
		llZan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				zan(ivZan, tvLikeNum, uEntity);
			}
		});
		return view;
	}

	/**
	 * The callers name each target through Constants.TargetMap, while TimeLineAddAdapter looks
	 * its first element up in Constants.MotionMap. This gives the adapter MotionMap keys again and
	 * leaves out targets that are not motions, which it could not show.
	 */
	private static List<String[]> motionTargets(List<String[]> targets) {
		// The result holds only MotionMap keys. A null input yields an empty list.
		List<String[]> list = new ArrayList<String[]>();
		if (targets == null) {
			return list;
		}
		// Each target needs at least two elements, since indexes 0 and 1 are read.
		for (String[] target : targets) {
			String key = target[0];
			if (!Constants.MotionMap.containsKey(key)) {
				// For example, if "X" is not a MotionMap key but a TargetMap entry with key K has
				// getName() equal to "X", then key becomes K. There is no break, so when several
				// entries match, the last one iterated wins.
				for (Map.Entry<String, LocaltionData> e : Constants.TargetMap.entrySet()) {
					if (e.getValue().getName().equals(target[0])) {
						key = e.getKey();
					}
				}
			}
			// A target kept here becomes {key, target[1]}. If no mapping leads to a MotionMap key,
			// the target is dropped.
			if (Constants.MotionMap.containsKey(key)) {
				list.add(new String[] { key, target[1] });
			}
		}
		return list;
	}

	/**
	 * The card sits in a scrolling list, so the inner list is made as tall as all its rows.
	 */
	private static void setListViewHeight(ListView listView) {
		// Each row is measured with both specs 0 (UNSPECIFIED), so it reports its natural height.
		// For example, three rows of 40 px with a 2 px divider give 120 + 2 * 2 = 124.
		int totalHeight = 0;
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Passing a null convertView inflates a fresh row on every pass, used only for
			// measuring.
			View item = listView.getAdapter().getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Math.max keeps an empty list at height 0 instead of subtracting one divider.
		params.height = totalHeight
				+ listView.getDividerHeight() * Math.max(0, listView.getAdapter().getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * Opens the detail screen; mode "public" shows the entry, "edit" opens the comment box.
	 */
	private static void intentTo(View view, final TimeLineEntity uEntity,
			final String type, final String mode) {
		// Every tap reads the static activity, so the intent is built from whichever activity the
		// last getView set.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The extras are the entry id, mode as "type", and the card's type as "userType".
				Intent intent = new Intent(activity, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", mode);
				intent.putExtra("userType", type);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
	}

	/**
	 * Bottom sheet: share the course play, and delete for one's own ("my") entries.
	 */
	private static void more(final TimeLineEntity uEntity, final String types,
			final String playId) {
		// A new dialog is built on each tap and is not kept after it is dismissed.
		final Dialog dlg = new Dialog(activity, R.style.Translucent_NoTitle);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionsheet, null);
		// The very large minimum width makes the sheet content ask for more than any window
		// offers, so it spans the full dialog width.
		layout.setMinimumWidth(10000);

		TextView mContent = (TextView) layout.findViewById(R.id.content);
		// "my" shows the delete row and "user" hides it. Any other type leaves the layout's own
		// visibility.
		if (types.equals("my")) {
			mContent.setVisibility(View.VISIBLE);
		} else if (types.equals("user")) {
			mContent.setVisibility(View.GONE);
		}
		// The second content row is hidden, and the title row is reused as the share action.
		mContent.setText("删除");
		((TextView) layout.findViewById(R.id.content2)).setVisibility(View.GONE);
		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);
		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("分享");
		// The sheet closes on tap even when share returns at once because playId is empty.
		mTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share(playId);
				dlg.dismiss();
			}
		});

		// In ToRLDialog, the register button serves as confirm and the login button as cancel. The
		// sheet is dismissed as soon as the confirm dialog appears.
		mContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ToRLDialog d1 = new ToRLDialog(activity);
				d1.setMsgView("确定要删除该条信息吗？");
				d1.setRegisterButton("确定");
				d1.setLoginButton("取消");
				d1.setOnLoginListener(new ToRLDialog.OnLoginListener() {
					@Override
					public void onLogin() {
						d1.dismiss();
					}
				});
				d1.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
					@Override
					public void onRegister() {
						delete(uEntity.getId());
					}
				});
				d1.show();
				dlg.dismiss();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// The window attributes are set before setContentView and show, so the sheet opens at the
		// bottom of the screen.
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();
	}

	/**
	 * Deletes the entry; on code 0 broadcasts com.velrilia.update_timeline.
	 */
	@SuppressLint("HandlerLeak")
	public static void delete(String id) {
		// A Handler created without a looper binds to the calling thread's looper, so delete must
		// be called on a thread that has one, such as the main thread during a click.
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_DELETE_TIME_LINE:
					Bundle data = msg.getData();
					if (data.getInt("request", 0) == -1) {
						return;
					}
					String response = data.getString("response");
					LogUtil.d("timeline", response);
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						// When handleCmd returns true, the reply is left to it and nothing more
						// happens here. Otherwise, code 0 means the entry was deleted.
						if (!responseManager.handleCmd(activity)) {
							if (responseManager.getCode() == 0) {
								ToastUtil.showMessage(activity, "删除成功");
								// The broadcast goes out through the card's activity only on
								// success.
								Intent intent = new Intent(
										"com.velrilia.update_timeline");
								activity.sendBroadcast(intent);
							} else {
								ToastUtil.showMessage(activity, "删除失败");
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(activity, e);
					}
					break;
				}
			}
		};

		// The handler is assigned before the request is sent, so the reply reaches it.
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.timeLineDel(id);
	}

	@SuppressLint("HandlerLeak")
	private static void share(String playId) {
		// With a null or empty playId, no request is sent.
		if (playId == null || playId.isEmpty()) {
			return;
		}

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
					Bundle data = msg.getData();
					if (data.getInt("request", 0) == -1) {
						return;
					}
					ResponseManager responseManager = new ResponseManager(
							data.getString("response"));
					try {
						if (!responseManager.handleCmd(activity)) {
							if (responseManager.getCode() == 0) {
								// The share dialog opens only when the reply data has at least one
								// key. A non-zero code or empty data shows nothing.
								JSONObject json = responseManager.getDate();
								if (json.length() > 0) {
									new ShareDialog(activity, new ShareData(json), "")
											.show();
								}
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(activity, e);
					}
					break;
				}
			}
		};

		new RequestManager(handler).courseShare(playId);
	}

	/**
	 * Toggles the like; icon, tag and count change after a reply with code 0.
	 */
	@SuppressLint("HandlerLeak")
	public static void zan(final View ivZan, final TextView tvZan,
			final TimeLineEntity uEntity) {
		// When logged out, only the login dialog is shown and no request is sent.
		if (pref.getIsLog()) {
			cHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RequestManager.MSG_WHAT_ZAN_TIME_LINE:
						Bundle data = msg.getData();
						if (data.getInt("request", 0) == -1) {
							return;
						}
						ResponseManager responseManager = new ResponseManager(
								data.getString("response"));
						try {
							if (!responseManager.handleCmd(activity)) {
								if (responseManager.getCode() == 0) {
									// The tag records the state before the toggle. For example,
									// tag "true" with count "12" becomes "11", a gray heart and
									// tag "false". Tag "false" with "12" becomes "13", a red heart
									// and tag "true".
									if (ivZan.getTag().equals("true")) {
										tvZan.setText(Integer.parseInt(tvZan
												.getText().toString()) - 1 + "");
										ivZan.setBackgroundResource(R.drawable.heart_gray);
										ivZan.setTag("false");
										ToastUtil.showMessage(activity, "取消点赞成功");
									} else {
										tvZan.setText(Integer.parseInt(tvZan
												.getText().toString()) + 1 + "");
										ivZan.setBackgroundResource(R.drawable.heart_red);
										ivZan.setTag("true");
										ToastUtil.showMessage(activity, "点赞成功");
									}
								} else {
									// A non-zero code leaves the icon, tag and count untouched, so
									// they still match the state before the tap.
									ToastUtil.showMessage(activity, "操作失败");
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(activity, e);
						}
						break;
					}
				}
			};

			// The request carries only the entry id; the server works out whether this is a like
			// or an unlike.
			cRequestManager = new RequestManager(cHandler);
			cRequestManager.timeLineZan(uEntity.getId());
		} else {
			Util.showLogDialog(activity);
		}
	}
}
