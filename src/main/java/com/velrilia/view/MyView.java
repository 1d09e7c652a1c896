/*
 * Inflates a feed row for the user's own post and fills it from a ContentEntity (text, photos) and
 * a TimeLineEntity (author, counts, like state, latest comment). Taps on the text, comments,
 * avatar, header and photos open TimeLineInfoActivity. The more button opens the action sheet in
 * more(), which leads to share dialogs or delete(). The like area calls zan(). Server calls go
 * through RequestManager with a Handler whose reply is parsed by ResponseManager; those handlers
 * read ctivity when they run, so each click resets it first. getBitmap is a separate helper that
 * shrinks bitmaps to 200 px.
 */
package com.velrilia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.velrilia.entity.PhotosEntity;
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

import org.json.JSONObject;

/**
 * Builds one timeline row for the user's own post and handles that row's share, delete and like
 * actions. All state is static. Every getView call replaces ctivity and pref, and click handlers on
 * a row act on the activity that was passed when that row was built.
 */
public class MyView {
	/**
	 * Used by dialogs, toasts and response handlers, which read it when they run rather than when
	 * they are created, so whichever getView or click wrote it last is the one they use.
	 */
	static Activity ctivity;
	/**
	 * Replaced on every delete() or zan() call, so only the latest request and its handler are
	 * held.
	 */
	private static RequestManager cRequestManager;
	private static Handler cHandler;
	/**
	 * Set from the last bitmap passed to getBitmap.
	 */
	private static int mImgWidth;
	private static int mImgHeitht;
	/**
	 * Login preferences looked up for the last activity passed to getView; read by the more and
	 * like clicks.
	 */
	private static MyPreference pref;

	/**
	 * Builds a fresh row on each call. type is sent to the detail screen as userType and also
	 * decides whether the action sheet shows its delete entry, which appears only when type is
	 * "my".
	 */
	public static View getView(final Activity mActivity, final String type,
			final ContentEntity entity, final TimeLineEntity uEntity,
			LayoutInflater layoutInflater) {

		// Must run before the intentTo calls below, which copy ctivity into their click handlers
		// at bind time.
		ctivity = mActivity;
		pref = MyPreference.getInstance(ctivity);
		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.addview_time_line_my, null);

		TextView tvName = (TextView) view
				.findViewById(R.id.tv_time_line_my_name);
		TextView tvTime = (TextView) view
				.findViewById(R.id.tv_time_line_my_time);
		TextView tvContent = (TextView) view
				.findViewById(R.id.tv_time_line_my_content);
		final TextView tvLikeNum = (TextView) view.findViewById(R.id.tv_like_count);
		TextView tvCommentNum = (TextView) view
				.findViewById(R.id.tv_comment_count);

		ImageView ivHead = (ImageView) view
				.findViewById(R.id.iv_time_line_my_head);
		final ImageView ivZan = (ImageView) view
				.findViewById(R.id.iv_time_line_my_zan);

		ImageView ivOnly = (ImageView) view.findViewById(R.id.iv_only_one);

		ImageView ivImg1 = (ImageView) view.findViewById(R.id.iv_much_1);
		ImageView ivImg2 = (ImageView) view.findViewById(R.id.iv_much_2);
		ImageView ivImg3 = (ImageView) view.findViewById(R.id.iv_much_3);
		ImageView ivImg4 = (ImageView) view.findViewById(R.id.iv_much_4);
		ImageView ivImg5 = (ImageView) view.findViewById(R.id.iv_much_5);

		LinearLayout llMuch = (LinearLayout) view.findViewById(R.id.ll_much);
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
		LinearLayout llTop = (LinearLayout) view.findViewById(R.id.ll_top);
		// The user block is hidden for this own-post row.
		llUser.setVisibility(View.GONE);
		llMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores this row's activity, because a later getView call may have replaced the
				// static field after this row was built.
				ctivity = mActivity;
				if (pref.getIsLog()) {
					// Passes the row type as types and "my" as type, so sharing always takes the
					// own-status branch; id and end are null because that branch uses neither.
					MyView.more(uEntity, type, "my", entity, null, null);
				} else {
					Util.showLogDialog(ctivity);
				}
			}
		});
		tvName.setText(uEntity.getUserTiny().getName());
		// Formats to the day only, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		tvCommentNum.setText(uEntity.getCommentSnapshot().getInfoTotal());
		tvLikeNum.setText(uEntity.getLikedNum());

		// ct is in seconds
		String sd = sdf.format(new Date(Long.parseLong(uEntity.getCt()) * 1000));
		// Multiplying by 1000 gives the milliseconds Date expects, e.g. ct "90" becomes 90000; a
		// non-numeric ct throws NumberFormatException.
		tvTime.setText(sd);
		tvContent.setText(entity.getText());

		// The tag mirrors the liked state as the string "true" or "false"; zan() reads it to
		// decide between unlike and like.
		if (uEntity.getIsLiked().equals("true")) {
			ivZan.setBackgroundResource(R.drawable.heart_red);
			ivZan.setTag("true");
		} else {
			ivZan.setBackgroundResource(R.drawable.heart_gray);
			ivZan.setTag("false");
		}

		// The comment preview is shown only when the snapshot names a last commenter; a null or
		// empty name hides it.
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
		// The post text opens the detail screen in "public" mode, while the comment icon goes
		// through intentTo2 for "edit" mode.
		intentTo(tvContent, uEntity, type);
		intentTo2(ivComment, uEntity, type);

		intentTo(llComment, uEntity, type);
		intentTo(tvCommentAll, uEntity, type);

		intentTo(ivHead, uEntity, type);
		intentTo(llTop, uEntity, type);
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + uEntity.getUserTiny().getAvatarUrl(),
				ivHead, ImageUitl.options);
		// One photo uses the single large view; two or more fill the five-slot strip in order,
		// photo i going to slot i. No photos hides both.
		if (entity.getPhotos() != null && entity.getPhotos().size() != 0) {
			if (entity.getPhotos().size() == 1) {
				if (llMuch.getVisibility() == View.VISIBLE) {
					llMuch.setVisibility(View.GONE);
				}
				if (ivOnly.getVisibility() == View.GONE) {
					ivOnly.setVisibility(View.VISIBLE);
				}
				ImageUitl.getImageLoader().displayImage(
						Config.URL_DOMAIN_PHOTO
								+ ((PhotosEntity) entity.getPhotos().get(0)).getSmall(), ivOnly,
						ImageUitl.photoOptions);

				intentTo(ivOnly, uEntity, type);
			} else {
				if (llMuch.getVisibility() == View.GONE) {
					llMuch.setVisibility(View.VISIBLE);
				}
				if (ivOnly.getVisibility() == View.VISIBLE) {
					ivOnly.setVisibility(View.GONE);
				}
				ArrayList<ImageView> iViews = new ArrayList<ImageView>();
				iViews.add(ivImg1);
				iViews.add(ivImg2);
				iViews.add(ivImg3);
				iViews.add(ivImg4);
				iViews.add(ivImg5);
				for (int i = 0; i < entity.getPhotos().size(); i++) {
					ImageUitl.getImageLoader().displayImage(
							Config.URL_DOMAIN_PHOTO
									+ ((PhotosEntity) entity.getPhotos().get(i)).getSmall(),
							iViews.get(i), ImageUitl.photoOptions);
					intentTo(iViews.get(i), uEntity, type);
				}

			}
		} else {
			llMuch.setVisibility(View.GONE);
			ivOnly.setVisibility(View.GONE);
		}

		llZan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ctivity = mActivity;
				// Resets ctivity first because zan's toasts and response handling use the static
				// field.
				MyView.zan(ivZan, tvLikeNum, uEntity);
			}
		});
		return view;
	}

	/**
	 * Binds a click that opens TimeLineInfoActivity for uEntity's id with type "public". The
	 * activity is copied into act now, so the click uses the activity current at bind time even if
	 * ctivity changes later; after starting, act is handed to Config.addActivity.
	 */
	public static void intentTo(View view, final TimeLineEntity uEntity,
			final String type) {
		final Activity act = ctivity;
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(act, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", "public");
				intent.putExtra("userType", type);
				act.startActivity(intent);
				Config.addActivity(act);
			}
		});
	}

	/**
	 * Same as intentTo except the detail screen receives type "edit".
	 */
	public static void intentTo2(View view, final TimeLineEntity uEntity,
			final String type) {
		final Activity act = ctivity;
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(act, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", "edit");
				intent.putExtra("userType", type);
				act.startActivity(intent);
				Config.addActivity(act);
			}
		});
	}

	/**
	 * Shows a bottom action sheet with share (the title row), an optional delete entry and cancel.
	 * types controls the delete entry; type picks the share text: "my" uses entity's text, "start"
	 * and "end" use the title of end's source intent, and "course" fetches data via share(id).
	 * Each local branch builds a TimeLineShareDialog with uEntity's id.
	 */
	private static void more(final TimeLineEntity uEntity, String types,
			final String type, final ContentEntity entity, final String id,
			final IntentendAttachEntity end) {

		final Dialog dlg = new Dialog(ctivity, R.style.Translucent_NoTitle);
		LayoutInflater inflater = (LayoutInflater) ctivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.actionsheet, null);
		// The oversized minimum width stretches the sheet across the dialog window.
		layout.setMinimumWidth(10000);
		TextView mContent = (TextView) layout.findViewById(R.id.content);

		LogUtil.d("tyep", types);
		if (types.equals("my")) {
			mContent.setVisibility(View.VISIBLE);
		} else {
			mContent.setVisibility(View.GONE);
		}
		mContent.setText("删除");
		((TextView) layout.findViewById(R.id.content2))
				.setVisibility(View.GONE);
		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);
		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("分享");

		mTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any other type value matches no branch, so the sheet just closes.
				if (type.equals("my")) {
					new TimeLineShareDialog(ctivity, "我在沸腾时刻更新状态："
							+ entity.getText(), uEntity.getId()).show();
				} else if (type.equals("course")) {

					MyView.share(id);
				} else if (type.equals("start")) {
					new TimeLineShareDialog(ctivity, "我在沸腾时刻开启训练计划："
							+ end.getSourceIntent().getTitle(), uEntity.getId())
							.show();
				} else if (type.equals("end")) {
					new TimeLineShareDialog(ctivity, "我在沸腾时刻完成训练计划："
							+ end.getSourceIntent().getTitle(), uEntity.getId())
							.show();
				}
				dlg.dismiss();
			}
		});

		mContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// confirm dialog: the "register" button confirms, the "login" button cancels
				final ToRLDialog d1 = new ToRLDialog(ctivity);
				d1.setMsgView("确定要删除该条信息吗？");
				d1.setRegisterButton("确定");
				d1.setLoginButton("取消");
				d1.setOnLoginListener(new ToRLDialog.OnLoginListener() {
					@Override
					public void onLogin() {
						// Cancelling sets Config.needTurn and closes the confirm dialog without
						// deleting.
						Config.needTurn = true;
						d1.dismiss();
					}
				});
				d1.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
					@Override
					public void onRegister() {
						MyView.delete(uEntity.getId());
					}
				});
				d1.show();
				// The action sheet closes as soon as the confirm dialog opens.
				dlg.dismiss();
			}
		});
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		// Bottom gravity pins the sheet to the lower edge of the screen, with lp.x of 0 leaving it
		// unshifted sideways.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();

	}

	/**
	 * Sends a timeline delete for id. A request value of -1 in the reply bundle skips handling;
	 * otherwise the code is checked only when handleCmd returns false. Code 0 shows a success
	 * toast and broadcasts com.velrilia.update_timeline so listeners can reload; any other code
	 * shows a failure toast. ActivityNotFoundException goes to ExceptionHandler.
	 */
	public static void delete(String id) {
		LogUtil.d("id", id);
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// timeline delete response
				case RequestManager.MSG_WHAT_DELETE_TIME_LINE: {
					Bundle data = msg.getData();
					if (data.getInt("request", 0) == -1)
						break;
					String response = data.getString("response");
					LogUtil.d("timeline", response);
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						if (!responseManager.handleCmd(ctivity)) {

							if (responseManager.getCode() == 0) {
								ToastUtil.showMessage(ctivity, "删除成功");
								Intent intent = new Intent(
										"com.velrilia.update_timeline");
								ctivity.sendBroadcast(intent);

							} else {
								ToastUtil.showMessage(ctivity, "删除失败");
							}

						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(ctivity, e);
					}
				}
					break;
				default:
					break;
				}
			}
		};
		// The handler must exist before the RequestManager that posts replies to it.
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.timeLineDel(id);
	}

	@SuppressLint("HandlerLeak")
	private static void share(String playId) {

		if (playId == null || playId.isEmpty()) {
			return;
		}

		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// course share response
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE: {
					Bundle data = msg.getData();
					String response = data.getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						if (!responseManager.handleCmd(ctivity)) {
							if (responseManager.getCode() == 0) {
								JSONObject json = responseManager.getDate();
								if (json.length() > 0) {
									ShareData shareData = new ShareData(json);
									new ShareDialog(ctivity, shareData, "")
											.show();
								}
							}
						}

					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(ctivity, e);
					}
				}
					break;

				default:
					break;
				}
			}

		};

		RequestManager requestManager = new RequestManager(handler);
		requestManager.courseShare(playId);

	}

	/**
	 * Toggles the like on uEntity when logged in, otherwise shows the login or register prompt.
	 * The same server call serves like and unlike; after a code 0 reply the tag picks the
	 * direction: "true" means liked, so the count drops by one (e.g. "12" to "11"), the heart
	 * turns gray and the tag becomes "false"; otherwise the count rises and the heart turns red.
	 */
	public static void zan(final View ivZan, final TextView tvZan,
			final TimeLineEntity uEntity) {
		if (pref.getIsLog()) {
			cHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// timeline like response
					case RequestManager.MSG_WHAT_ZAN_TIME_LINE: {
						Bundle data = msg.getData();
						if (data.getInt("request", 0) == -1)
							break;
						String response = data.getString("response");
						LogUtil.d("zan", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager.handleCmd(ctivity)) {

								if (responseManager.getCode() == 0) {
									if (ivZan.getTag().equals("true"))

									{
										tvZan.setText(Integer.parseInt(tvZan
												.getText().toString()) - 1
												+ "");
										ivZan.setBackgroundResource(R.drawable.heart_gray);
										ivZan.setTag("false");
										ToastUtil.showMessage(ctivity,
												"取消点赞成功");
									} else {
										ivZan.setBackgroundResource(R.drawable.heart_red);
										tvZan.setText(Integer.parseInt(tvZan
												.getText().toString()) + 1
												+ "");
										ToastUtil.showMessage(ctivity, "点赞成功");
										ivZan.setTag("true");
									}

								} else {
									ToastUtil.showMessage(ctivity, "操作失败");
								}

							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(ctivity, e);
						}
					}
						break;
					default:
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
	 * Prompt for users who are not logged in. Login and register each set Config.needTurn, start
	 * their activity from ctivity and hand ctivity to Config.addActivity; cancel does nothing.
	 */
	private static void showDialog() {
		ToRLDialog dialog = new ToRLDialog(ctivity);
		dialog.setMsgView("请登录或注册成为沸腾时刻用户后继续该操作");
		dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
			@Override
			public void onLogin() {
				Config.needTurn = true;
				Intent intent = new Intent(ctivity, LoginActivity.class);
				ctivity.startActivity(intent);
				Config.addActivity(ctivity);
			}
		});
		dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
			@Override
			public void onRegister() {
				Config.needTurn = true;
				Intent intent = new Intent(ctivity, RegisterActivity.class);
				ctivity.startActivity(intent);
				Config.addActivity(ctivity);
			}
		});
		dialog.setOnCancelListener(new ToRLDialog.OnCancelListener() {
			@Override
			public void onCancel() {
			}
		});
		dialog.show();
	}

	/**
	 * Scales the bitmap to 200x200 when its width exceeds 200, scaling each side separately: a
	 * 400x300 image gets factors 0.5 and about 0.667 and comes out 200x200. Images 200 px wide or
	 * narrower are returned as they are, and null gives null.
	 */
	public static Bitmap getBitmap(Bitmap bmp) {
		if (bmp == null)
			return null;
		mImgWidth = bmp.getWidth();
		mImgHeitht = bmp.getHeight();
		Bitmap bitmap = bmp;
		LogUtil.d("mImgWidth", mImgWidth + "");
		LogUtil.d("mImgHeitht", mImgHeitht + "");

		float scaleWidth = 200, scaleHeight = 200;
		if (mImgWidth > 200) {

			scaleWidth = (float) 200 / mImgWidth;
			scaleHeight = (float) 200 / mImgHeitht;
			LogUtil.d("scaleHeight", scaleHeight + "");
			LogUtil.d("scaleWidth", scaleWidth + "");
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			bitmap = Bitmap.createBitmap(bmp, 0, 0, mImgWidth, mImgHeitht,
					matrix, true);
			// When a new bitmap was made, the input is recycled, so callers must use only the
			// returned bitmap.
			if (bitmap != bmp) {
				bmp.recycle();
			}
		}
		return bitmap;

	}
}
