/*
 * Builds the timeline card for a "started a training plan" entry and wires up every click on it.
 * getView inflates the card, fills it from a TimeLineEntity and an IntentendAttachEntity, and
 * attaches listeners. Those listeners open TimeLineInfoActivity, toggle a like, or open a bottom
 * action sheet. The like, delete and share paths send a request through a RequestManager and parse
 * the reply in a Handler with ResponseManager. All methods share the static activity and pref
 * fields, which only getView sets, so getView must run before any other method or listener; a
 * later getView call replaces them for earlier cards too.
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
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.ToRLDialog.OnCancelListener;
import com.velrilia.view.ToRLDialog.OnLoginListener;
import com.velrilia.view.ToRLDialog.OnRegisterListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class IntentStartView {
	/**
	 * Activity from the most recent getView call; every listener, dialog, intent, toast and
	 * response handler in this class uses it.
	 */
	static Activity activity;
	/**
	 * Shared by delete and zan; each call replaces both this and cHandler with new instances.
	 */
	private static RequestManager cRequestManager;
	private static Handler cHandler;
	/**
	 * Login state that the more-button listener and zan check before acting.
	 */
	private static MyPreference pref;

	@SuppressWarnings("deprecation")
	public static View getView(Activity mActivity,
			final String type,
			final IntentendAttachEntity entity,
			final TimeLineEntity uEntity,
			LayoutInflater layoutInflater) {
		// Set before any listener is attached, because the anonymous listeners below read these
		// static fields when clicked, not when created.
		activity = mActivity;
		pref = MyPreference.getInstance(mActivity);
		
		
		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.addview_time_line_public, null);
		TextView tvName = (TextView) view
				.findViewById(R.id.tv_time_line_public_name);
		LinearLayout llType = (LinearLayout) view
				.findViewById(R.id.ll_time_line_public_img);
		TextView tvTime = (TextView) view
				.findViewById(R.id.tv_time_line_public_time);
		ImageView ivHead = (ImageView) view
				.findViewById(R.id.iv_time_line_public_head);
		TextView tvTitle = (TextView) view
				.findViewById(R.id.tv_time_line_public_title);
		TextView tvContent = (TextView) view
				.findViewById(R.id.tv_time_line_public_content);
		final TextView tvLikeNum = (TextView) view.findViewById(R.id.tv_like_count);
		final TextView tvCommentNum = (TextView) view.findViewById(R.id.tv_comment_count);
		
		final ImageView ivZan = (ImageView) view.findViewById(R.id.iv_time_line_public_zan);
		
		LinearLayout llZan = (LinearLayout)view.findViewById(R.id.ll_zan);
		LinearLayout llMore = (LinearLayout) view.findViewById(R.id.ll_more);
		
		final LinearLayout llComment = (LinearLayout) view.findViewById(R.id.ll_comment);
		TextView tvCommentName =(TextView) view.findViewById(R.id.tv_comment_name);
		TextView tvCommentContent =(TextView) view.findViewById(R.id.tv_comment_content);
		TextView tvCommentAll =(TextView) view.findViewById(R.id.tv_comment_all);
		
		
		ImageView ivComment = (ImageView)view.findViewById(R.id.iv_comment);
		LinearLayout llUser = (LinearLayout)view.findViewById(R.id.ll_user);
		LinearLayout llTop = (LinearLayout) view.findViewById(R.id.ll_top1);
		
		// The user row is always hidden on this card type.
		llUser.setVisibility(View.GONE);
		
		
		// Logged-in users get the action sheet with share kind "start" and no ContentEntity or
		// course id; everyone else gets the login prompt from Util.
		llMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(pref.getIsLog()){
					more(uEntity, type, "start", null, null, entity);
				}else{
					Util.showLogDialog(activity);
				}
			}
		});
		
		tvCommentNum.setText(uEntity.getCommentSnapshot().getInfoTotal());
		tvLikeNum.setText(uEntity.getLikedNum());
		
		tvName.setText(uEntity.getUserTiny().getName());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// ct holds seconds since the epoch, so it is multiplied by 1000 for Date's milliseconds;
		// for example "1500000000" becomes 1500000000000 ms and is shown as a yyyy-MM-dd day in
		// the device time zone. A non-numeric ct throws NumberFormatException here.
		String sd = sdf.format(new Date(Long.parseLong(uEntity.getCt()) * 1000));
		tvTime.setText(sd);

		tvTitle.setText("开始训练计划");
		
		tvContent.setText(entity.getSourceIntent().getTitle());

		ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + uEntity.getUserTiny().getAvatarUrl(),
				ivHead, ImageUitl.myOptions);

		llType.setBackgroundResource(R.drawable.intent_start);
		
		// The tag stores the liked state as the string "true" or "false". zan reads the tag, not
		// the entity, to choose like or unlike, so the tag and the heart image must always be set
		// together.
		if(uEntity.getIsLiked().equals("true")){
			ivZan.setBackgroundResource(R.drawable.heart_red);
			ivZan.setTag("true");
		}else{
			ivZan.setBackgroundResource(R.drawable.heart_gray);
			ivZan.setTag("false");
		}
		
		// The latest-comment preview is shown only when the snapshot names a last commenter; a
		// null or empty name hides the whole row.
		if (uEntity.getCommentSnapshot().getLastUserName() != null
				&& !uEntity.getCommentSnapshot().getLastUserName().equals("")) {
			llComment.setVisibility(View.VISIBLE);
			tvCommentContent.setText(uEntity.getCommentSnapshot().getLastContent());
			tvCommentName.setText(uEntity.getCommentSnapshot().getLastUserName() + ":");
		} else {
			llComment.setVisibility(View.GONE);
		}
		
		
		// Five areas open the detail screen in "public" mode; only the comment icon below uses
		// intentTo2, which opens it in "edit" mode.
		intentTo(tvCommentAll, uEntity, type);
		
		intentTo(llComment, uEntity, type);
		
		intentTo(llType, uEntity, type);
		
		intentTo(ivHead, uEntity, type);
		
		intentTo(llTop, uEntity, type);
		
		intentTo2(ivComment, uEntity, type);
		
		llZan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				zan(ivZan, tvLikeNum, uEntity);
			}
		});
		
		return view;
	}
	
	/**
	 * Sets a click listener that opens TimeLineInfoActivity with the entry id, "type" = "public"
	 * and the caller's type as "userType", then registers the current activity with
	 * Config.addActivity after starting it.
	 */
	public static void intentTo(View view, final TimeLineEntity uEntity, final String type){
		view.setOnClickListener(new OnClickListener() {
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
	 * Same as intentTo, except the detail screen gets "type" = "edit".
	 */
	public static void intentTo2(View view, final TimeLineEntity uEntity, final String type){
		view.setOnClickListener(new OnClickListener() {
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
	 * 自定义更多
	 */
	@SuppressWarnings("deprecation")
	private static void more(final TimeLineEntity uEntity,final String types, final String type, 
			final ContentEntity entity, final String id, final IntentendAttachEntity end) {
		// Shows a bottom action sheet. types is the caller's user type and controls whether the
		// delete row appears; type chooses the share text. The "my" share reads entity, "course"
		// uses id, and "start" and "end" read end, so the matching argument must be non-null for
		// the chosen kind.
		final Dialog dlg = new Dialog(activity, R.style.Translucent_NoTitle);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.actionsheet, null);
		// A very large minimum width makes the sheet stretch as wide as the dialog window allows.
		layout.setMinimumWidth(10000);

		TextView mContent = (TextView) layout.findViewById(R.id.content);
		// Delete is offered only when the caller's type is "my"; the second option row is always
		// hidden.
		if(types.equals("my"))
			mContent.setVisibility(View.VISIBLE);
		else
			mContent.setVisibility(View.GONE);
		mContent.setText("删除");
		TextView mHidden = (TextView) layout.findViewById(R.id.content2);
		mHidden.setVisibility(View.GONE);
		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);
		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("分享");
		mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An unrecognised share kind shows nothing, but the sheet is still dismissed
				// below.
				if (type.equals("my")) {
					TimeLineShareDialog wbDialog = new TimeLineShareDialog(activity,"我在沸腾时刻更新状态："+ entity.getText(),uEntity.getId());
					wbDialog.show();
				} else if(type.equals("course")){
					share(id);
				} else if (type.equals("start")) {
					TimeLineShareDialog wbDialog = new TimeLineShareDialog(activity,"我在沸腾时刻开启训练计划："+ end.getSourceIntent().getTitle(),uEntity.getId());
					wbDialog.show();
				} else if (type.equals("end")) {
					TimeLineShareDialog wbDialog = new TimeLineShareDialog(activity,"我在沸腾时刻完成训练计划："+ end.getSourceIntent().getTitle(),uEntity.getId());
					wbDialog.show();
				}
				dlg.dismiss();
			}
		});
		mContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In this confirm dialog the register button acts as "confirm" and calls delete,
				// while the login button acts as "cancel", setting Config.needTurn and closing the
				// dialog.
				final ToRLDialog d1 = new ToRLDialog(activity);
				d1.setMsgView("确定要删除该条信息吗？");
				d1.setRegisterButton("确定");
				d1.setLoginButton("取消");
				d1.setOnLoginListener(new OnLoginListener() {
					@Override
					public void onLogin() {
						Config.needTurn = true;
						d1.dismiss();
					}
				});
				d1.setOnRegisterListener(new OnRegisterListener() {
					@Override
					public void onRegister() {
						delete(uEntity.getId());
					}
				});
				d1.show();
				// The sheet closes at once, while the confirm dialog stays open on its own.
				dlg.dismiss();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// The window is pinned to the bottom edge with no horizontal offset. The attributes are
		// pushed with onWindowAttributesChanged before the content is set and the dialog is shown.
		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();
	}
	
	/**
	 * Sends a delete request for the entry. On a reply with code 0 it toasts success and
	 * broadcasts "com.velrilia.update_timeline" so any registered receivers can refresh; any other
	 * code toasts failure. When handleCmd returns true, no toast or broadcast follows.
	 */
	public static void delete(String id) {
		LogUtil.d("id",id);
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_DELETE_TIME_LINE:
					Bundle data = msg.getData();
					// result stays -1 only when the message has no bundle; getInt defaults to 0,
					// so a bundle without a "request" key still goes on to read the response.
					int result = -1;
					if (data != null) {
						result = data.getInt("request", 0);
					}
					if (result != -1) {
						String response = data
								.getString("response");
						LogUtil.d("timeline",response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager.handleCmd(activity)) {
								if (responseManager.getCode() == 0) {
									ToastUtil.showMessage(activity,"删除成功");
									Intent intent = new Intent("com.velrilia.update_timeline");
									activity.sendBroadcast(intent);
								}else{
									ToastUtil.showMessage(activity,"删除失败");
								}
							}
						} catch (ActivityNotFoundException e) {
							// ActivityNotFoundException here is the app's own exception type,
							// thrown by handleCmd and passed to ExceptionHandler with the current
							// activity.
							ExceptionHandler.handleException(activity, e);
						}
					}
					break;
				}
			}
		};
		
		cRequestManager = new RequestManager(cHandler);
		
		cRequestManager.timeLineDel(id);
		
		
	}

	@SuppressLint("HandlerLeak")
	private static void share(String playId){
		
		// A null or empty course id sends no request.
		if(playId==null || playId.isEmpty()){
			return;
		}
		

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what){
				case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
					Bundle data = msg.getData();
					String response = data.getString("response");
					ResponseManager h = new ResponseManager(response);
					try {
						// The share dialog opens only when handleCmd leaves the reply unhandled,
						// the code is 0 and the returned data object has at least one key.
						if (!h.handleCmd(activity)) {
							if(h.getCode() == 0){
								JSONObject json = h.getDate();
								if(json.length()>0){
									ShareData shareData = new ShareData(json);
									ShareDialog dialog = new ShareDialog(activity,shareData,"");
									dialog.show();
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
		
		RequestManager manager = new RequestManager(handler);
			manager.courseShare(playId);	
	}
	
	/**
	 * Toggles the like on an entry for logged-in users; otherwise it shows the login/register
	 * dialog. The new state is applied only after a successful reply, and the previous state comes
	 * from the tag of ivZan.
	 */
	public static void zan(final View ivZan, final TextView tvZan,TimeLineEntity uEntity){
		if(pref.getIsLog()){
			cHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RequestManager.MSG_WHAT_ZAN_TIME_LINE:
						Bundle data = msg.getData();
						int result = -1;
						if (data != null) {
							result = data.getInt("request", 0);
						}
						if (result != -1) {
							String response = data
									.getString("response");
							LogUtil.d("zan",response);
							ResponseManager responseManager = new ResponseManager(
									response);
							try {
								if (!responseManager.handleCmd(activity)) {
									if (responseManager.getCode() == 0) {
										
										// Tag "true" means the entry was liked, so the count is
										// decremented and the heart turned gray, for example "12"
										// becomes "11". Otherwise the count is incremented and the
										// heart turned red. The count text must be an integer
										// string or parseInt throws.
										if(ivZan.getTag().equals("true")){
											tvZan.setText(Integer.parseInt(tvZan.getText().toString())-1+"");
											ivZan.setBackgroundResource(R.drawable.heart_gray);
											ivZan.setTag("false");
											ToastUtil.showMessage(activity,"取消点赞成功");
										}else{
											ivZan.setBackgroundResource(R.drawable.heart_red);
											tvZan.setText(Integer.parseInt(tvZan.getText().toString())+1+"");
											ToastUtil.showMessage(activity,"点赞成功");
											ivZan.setTag("true");
										}
									}else{
										// A non-zero code leaves the heart, tag and count
										// unchanged.
										ToastUtil.showMessage(activity,"操作失败");
									}
								}
							} catch (ActivityNotFoundException e) {
								ExceptionHandler.handleException(activity, e);
							}
						}
						break;
					}
				}
			};
			
			cRequestManager = new RequestManager(cHandler);
			
			cRequestManager.timeLineZan(uEntity.getId());
			
		}else{
			showDialog();
		}
	}
	
	/**
	 * Login and register both set Config.needTurn before opening their screen and register the
	 * current activity with Config.addActivity; cancel does nothing beyond closing the dialog.
	 */
	private static void showDialog(){
		ToRLDialog dialog = new ToRLDialog(activity);
		dialog.setMsgView("请登录或注册成为沸腾时刻用户后继续该操作");
		dialog.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLogin() {
				Config.needTurn = true;
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
		dialog.setOnRegisterListener(new OnRegisterListener() {
			@Override
			public void onRegister() {
				Config.needTurn = true;
				Intent intent = new Intent(activity, RegisterActivity.class);
				activity.startActivity(intent);
				Config.addActivity(activity);
			}
		});
		dialog.setOnCancelListener(new OnCancelListener(){
			@Override
			public void onCancel() {
			}});
		dialog.show();
	}
}
