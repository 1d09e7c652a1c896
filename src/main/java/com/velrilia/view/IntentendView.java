/*
 * Builds the timeline card for a completed training plan and wires its actions: taps on the card
 * open TimeLineInfoActivity, the heart toggles a like, and the more button opens a bottom sheet
 * with share and delete. getView must run first because it stores the Activity and MyPreference in
 * static fields that every later click, request handler and dialog reads. Each new getView call
 * therefore redirects the handlers of all earlier cards to the latest Activity. Network actions
 * pair a RequestManager with a Handler that matches one MSG_WHAT code, lets
 * ResponseManager.handleCmd act on the reply first, and only then checks for code 0.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.TimeLineInfoActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.ShareData;
import com.velrilia.entity.ContentEntity;
import com.velrilia.entity.IntentendAttachEntity;
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class IntentendView {
	/**
	 * delete and zan replace these on every call, so only the latest request's handler and manager
	 * are held here.
	 */
	private static RequestManager cRequestManager;
	private static Handler cHandler;
	/**
	 * Set by getView and read when a tap or reply arrives, not when the listener was created.
	 */
	static Activity activity;
	private static MyPreference pref;

	/**
	 * Inflates the card with a null root, fills it from uEntity and entity, and returns it
	 * unattached for the caller to add. type is the viewer's role; it is passed to more() and sent
	 * as the "userType" extra. uEntity's user, comment snapshot, ct, like count and isLiked are
	 * all read without null checks, so each must be set.
	 */
	public static View getView(final Activity mActivity, final String type,
			final IntentendAttachEntity entity, final TimeLineEntity uEntity,
			LayoutInflater layoutInflater) {
		activity = mActivity;
		pref = MyPreference.getInstance(activity);

		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.addview_time_line_public, null);
		TextView tvName = (TextView) view
				.findViewById(R.id.tv_time_line_public_name);
		final LinearLayout llType = (LinearLayout) view
				.findViewById(R.id.ll_time_line_public_img);
		TextView tvTime = (TextView) view
				.findViewById(R.id.tv_time_line_public_time);
		final ImageView ivHead = (ImageView) view
				.findViewById(R.id.iv_time_line_public_head);
		TextView tvTitle = (TextView) view
				.findViewById(R.id.tv_time_line_public_title);
		TextView tvContent = (TextView) view
				.findViewById(R.id.tv_time_line_public_content);
		final TextView tvLikeNum = (TextView) view
				.findViewById(R.id.tv_like_count);
		TextView tvCommentNum = (TextView) view
				.findViewById(R.id.tv_comment_count);
		final ImageView ivZan = (ImageView) view
				.findViewById(R.id.iv_time_line_public_zan);
		LinearLayout llZan = (LinearLayout) view.findViewById(R.id.ll_zan);
		LinearLayout llMore = (LinearLayout) view.findViewById(R.id.ll_more);
		LinearLayout llComment = (LinearLayout) view
				.findViewById(R.id.ll_comment);
		TextView tvCommentName = (TextView) view
				.findViewById(R.id.tv_comment_name);
		TextView tvCommentContent = (TextView) view
				.findViewById(R.id.tv_comment_content);
		TextView tvCommentAll = (TextView) view
				.findViewById(R.id.tv_comment_all);
		ImageView ivComment = (ImageView) view.findViewById(R.id.iv_comment);
		LinearLayout llUser = (LinearLayout) view.findViewById(R.id.ll_user);
		LinearLayout llTop = (LinearLayout) view.findViewById(R.id.ll_top1);
		llUser.setVisibility(View.GONE);
		llMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Guests get the login prompt from Util instead of the sheet.
				if (pref.getIsLog()) {
					// The fixed "end" selects the completed-plan share text in more(). That branch
					// reads only uEntity and entity, so the content entity and course id are
					// passed as null.
					more(uEntity, type, "end", null, null, entity);
				} else {
					Util.showLogDialog(activity);
				}
			}
		});
		tvName.setText(uEntity.getUserTiny().getName());
		tvCommentNum.setText(uEntity.getCommentSnapshot().getInfoTotal());
		tvLikeNum.setText(uEntity.getLikedNum());
		tvName.setText(uEntity.getUserTiny().getName());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// ct holds Unix seconds, and multiplying by 1000 gives the milliseconds Date expects; for
		// example "90" becomes 90000 ms. A non-numeric ct throws NumberFormatException here.
		String sd = sdf.format(new Date(Long.parseLong(uEntity.getCt()) * 1000));
		tvTime.setText(sd);
		tvTitle.setText("完成训练计划");
		tvContent.setText(entity.getSourceIntent().getTitle());
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + uEntity.getUserTiny().getAvatarUrl(),
				ivHead, ImageUitl.myOptions);
		llType.setBackgroundResource(R.drawable.intent_complete);
		// The heart's tag mirrors the liked state as the string "true" or "false". zan() reads
		// this tag to decide whether a successful reply means like or unlike.
		if (uEntity.getIsLiked().equals("true")) {
			ivZan.setBackgroundResource(R.drawable.heart_red);
			ivZan.setTag("true");
		} else {
			ivZan.setBackgroundResource(R.drawable.heart_gray);
			ivZan.setTag("false");
		}
		// The last-comment row is shown only when the snapshot has a non-empty last commenter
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
		// Each call replaces the view's click listener, so a view registered twice keeps the last
		// one. ivComment ends with intentTo2 and opens the detail screen with type "edit"; the
		// other views send "public".
		intentTo(ivComment, uEntity, type);
		intentTo(llType, uEntity, type);
		intentTo(ivComment, uEntity, type);
		intentTo(ivHead, uEntity, type);
		intentTo(llComment, uEntity, type);
		intentTo(tvCommentAll, uEntity, type);
		intentTo(llTop, uEntity, type);
		intentTo2(ivComment, uEntity, type);
		llZan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				zan(ivZan, tvLikeNum, uEntity);
			}
		});
		return view;
	}

	/**
	 * Makes a tap on view open TimeLineInfoActivity for this entry with type "public".
	 * Config.addActivity records the static activity after the launch.
	 */
	public static void intentTo(View view, final TimeLineEntity uEntity,
			final String type) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", "public");
				intent.putExtra("userType", type);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
	}

	/**
	 * Identical to intentTo except that the "type" extra is "edit".
	 */
	public static void intentTo2(View view, final TimeLineEntity uEntity,
			final String type) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(activity, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", "edit");
				intent.putExtra("userType", type);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
	}

	/**
	 * Shows a bottom action sheet. types controls the delete row: "my" shows it, "user" hides it,
	 * and any other value keeps the layout's default. type picks the share branch: "my" reads
	 * entity's text, "course" asks the server through share(id), and "start" or "end" read end's
	 * plan title. Every share tap closes the sheet.
	 */
	private static void more(final TimeLineEntity uEntity, final String types,
			final String type, final ContentEntity entity, final String id,
			final IntentendAttachEntity end) {
		final Dialog dlg = new Dialog(activity, R.style.Translucent_NoTitle);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionsheet, null);
		// A minimum width larger than the screen makes the sheet take the full width the window
		// allows.
		layout.setMinimumWidth(10000);

		TextView mContent = (TextView) layout.findViewById(R.id.content);
		LogUtil.d("type", types);
		if (types.equals("my")) {
			mContent.setVisibility(View.VISIBLE);
		} else if (types.equals("user")) {
			mContent.setVisibility(View.GONE);
		}

		mContent.setText("删除");
		((TextView) layout.findViewById(R.id.content2)).setVisibility(View.GONE);
		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);
		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("分享");
		mTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type.equals("my")) {
					new TimeLineShareDialog(activity, "我在沸腾时刻更新状态："
							+ entity.getText(), uEntity.getId()).show();
				} else if (type.equals("course")) {
					share(id);
				} else if (type.equals("start")) {
					new TimeLineShareDialog(activity,
							"我在沸腾时刻开启训练计划："
									+ end.getSourceIntent().getTitle(),
							uEntity.getId()).show();
				} else if (type.equals("end")) {
					new TimeLineShareDialog(activity,
							"我在沸腾时刻完成训练计划："
									+ end.getSourceIntent().getTitle(),
							uEntity.getId()).show();
				}
				dlg.dismiss();
			}
		});

		mContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete needs a second confirmation. The register-slot button confirms and calls
				// delete(), while the login-slot button only sets Config.needTurn and closes.
				final ToRLDialog d1 = new ToRLDialog(activity);
				d1.setMsgView("确定要删除该条信息吗？");
				d1.setRegisterButton("确定");
				d1.setLoginButton("取消");
				d1.setOnLoginListener(new ToRLDialog.OnLoginListener() {
					@Override
					public void onLogin() {
						Config.needTurn = true;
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
				// The sheet closes at once, but the confirmation dialog stays open.
				dlg.dismiss();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		// Applies the bottom gravity and offsets to the dialog window before content is set and it
		// is shown.
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();
	}

	/**
	 * Deletes a timeline entry. On reply code 0 it broadcasts com.velrilia.update_timeline so
	 * listeners can refresh. Each call replaces the shared cHandler and cRequestManager.
	 */
	public static void delete(String id) {
		LogUtil.d("id", id);
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_DELETE_TIME_LINE:
					Bundle data = msg.getData();
					// A "request" value of -1 stops handling with no toast; the default 0 lets the
					// reply through.
					if (data.getInt("request", 0) == -1) {
						return;
					}
					String response = data.getString("response");
					LogUtil.d("timeline", response);
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						// When handleCmd returns true, the reply has been handled there, so no
						// success or failure toast is shown.
						if (!responseManager.handleCmd(activity)) {
							if (responseManager.getCode() == 0) {
								ToastUtil.showMessage(activity, "删除成功");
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

		cRequestManager = new RequestManager(cHandler);
		cRequestManager.timeLineDel(id);
	}

	@SuppressLint("HandlerLeak")
	private static void share(String playId) {
		if (playId == null || playId.isEmpty()) {
			return;
		}

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
					Bundle data = msg.getData();
					String response;
					response = data.getString("response");

					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						if (!responseManager.handleCmd(activity)) {
							if (responseManager.getCode() == 0) {
								JSONObject json = responseManager.getDate();
								// An empty data object produces no dialog, and a non-zero code is
								// dropped without a message.
								if (json.length() > 0) {
									ShareData shareData = new ShareData(json);
									new ShareDialog(activity, shareData, "")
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
	 * Toggles the like for uEntity. Guests get the login or register dialog; otherwise a like
	 * request is sent and the reply flips the heart. Local state changes only on code 0, and it
	 * relies on ivZan's tag rather than uEntity, so the card keeps its own state between taps.
	 */
	public static void zan(final View ivZan, final TextView tvZan,
			final TimeLineEntity uEntity) {
		if (pref.getIsLog()) {
			cHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RequestManager.MSG_WHAT_ZAN_TIME_LINE:
						Bundle data = msg.getData();
						if (data.getInt("request", 0) == -1) {
							return;
						}
						String response = data.getString("response");
						LogUtil.d("zan", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager.handleCmd(activity)) {
								if (responseManager.getCode() == 0) {
									// The count is parsed from the label and moved by one. For
									// example, tag "true" with "12" shown becomes "11" and tag
									// "false". The label must hold an integer, or parseInt throws.
									if (ivZan.getTag().equals("true")) {
										tvZan.setText(Integer.parseInt(tvZan
												.getText().toString()) - 1
												+ "");
										ivZan.setBackgroundResource(R.drawable.heart_gray);
										ivZan.setTag("false");
										ToastUtil.showMessage(activity, "取消点赞成功");
									} else {
										ivZan.setBackgroundResource(R.drawable.heart_red);
										tvZan.setText(Integer.parseInt(tvZan
												.getText().toString()) + 1
												+ "");
										ToastUtil.showMessage(activity, "点赞成功");
										ivZan.setTag("true");
									}
								} else {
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

			cRequestManager = new RequestManager(cHandler);
			cRequestManager.timeLineZan(uEntity.getId());
		} else {
			showDialog();
		}
	}

	/**
	 * Asks a guest to log in or register. Either choice sets Config.needTurn, opens the matching
	 * activity and records the current one through Config.addActivity; the cancel callback is
	 * empty.
	 */
	private static void showDialog() {
		final ToRLDialog dialog = new ToRLDialog(activity);
		dialog.setMsgView("请登录或注册成为沸腾时刻用户后继续该操作");
		dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {

			@Override
			public void onLogin() {
				Config.needTurn = true;
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
		dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {

			@Override
			public void onRegister() {
				Config.needTurn = true;
				Intent intent = new Intent(activity, RegisterActivity.class);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
		dialog.setOnCancelListener(new com.velrilia.view.ToRLDialog.OnCancelListener() {

			@Override
			public void onCancel() {

			}
		});
		dialog.show();
	}
}
