/*
 * Binds a list of hot timeline posts to list rows and wires every tap on a row. getView fills a
 * recycled row through ViewHolder, then attaches listeners that open the post detail, the author's
 * timeline, the photo viewer, a bottom action sheet, or send a like request. The entity list is
 * shared by reference with the caller, so add and reMove change the caller's list too. Like
 * requests go through a static Handler and RequestManager that each click replaces and that every
 * instance of the adapter shares.
 */
package com.velrilia.adapter;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.PhotoFragment;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.TimeLineInfoActivity;
import com.velrilia.activity.UserTimeLineActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.ShareData;
import com.velrilia.entity.ContentEntity;
import com.velrilia.entity.HotTimeLineEntity;
import com.velrilia.entity.IntentendAttachEntity;
import com.velrilia.entity.PhotosEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.MyView;
import com.velrilia.view.ShareDialog;
import com.velrilia.view.TimeLineShareDialog;
import com.velrilia.view.ToRLDialog;
import com.velrilia.view.ToRLDialog.OnCancelListener;
import com.velrilia.view.ToRLDialog.OnLoginListener;
import com.velrilia.view.ToRLDialog.OnRegisterListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HotAdapter extends BaseAdapter {
	/**
	 * Backing list for the rows; it is the caller's list object, not a copy, and setEntities never
	 * lets it start out null.
	 */
	private List<HotTimeLineEntity> entities;
	/**
	 * Read only for the login check before a like is sent.
	 */
	private MyPreference pref;
	/**
	 * Static, so the most recent like click across all adapter instances owns the handler that
	 * receives the like response.
	 */
	private static Handler cHandler;
	private static RequestManager cRequestManager;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Never reassigned in this class, so every detail intent and the action sheet receive "user".
	 */
	private String type = "user";

	public HotAdapter(Context context, List<HotTimeLineEntity> refCourse) {
		setEntities(refCourse);
		this.pref = MyPreference.getInstance(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null argument becomes an empty list, so getCount returns 0 instead of failing.
	 */
	public void setEntities(List<HotTimeLineEntity> entities) {
		if (entities != null) {
			this.entities = entities;
		} else {
			this.entities = new ArrayList<HotTimeLineEntity>();
		}
	}

	/**
	 * Appends into the shared list, so the caller's list grows as well, then asks the list view to
	 * redraw.
	 */
	public void add(ArrayList<HotTimeLineEntity> data) {
		entities.addAll(data);
		LogUtil.d("sentitiesize", entities.size() + "");
		notifyDataSetChanged();
	}

	/**
	 * Updates every entry whose id matches, because the loop does not stop at the first hit. With
	 * likedNum "7", "add" stores "8" and isLiked "true". Any other type stores "6" and "false". A
	 * likedNum that is not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	public void refZan(String id, String type) {
		LogUtil.d("id", id);
		LogUtil.d("type", type);
		for (int i = 0; i < entities.size(); i++) {
			if (entities.get(i).getId().equals(id)) {
				if (type.equals("add")) {
					entities.get(i).setLikedNum(
							(Integer.parseInt(entities.get(i).getLikedNum()) + 1) + "");
					entities.get(i).setIsLiked("true");
				} else {
					entities.get(i).setLikedNum(
							(Integer.parseInt(entities.get(i).getLikedNum()) - 1)
									+ "");
					entities.get(i).setIsLiked("false");
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Swaps in the new list without a null check, so callers must pass a non-null list because
	 * getCount and getView read it directly.
	 */
	public void upDada(List<HotTimeLineEntity> refCourse) {
		entities = refCourse;
		notifyDataSetChanged();
	}

	/**
	 * Clears in place, which empties the caller's list object too.
	 */
	public void reMove() {
		entities.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public HotTimeLineEntity getItem(int index) {
		return entities.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means no recycled row is available, so the layout is inflated and its child
		// lookups are cached in a ViewHolder stored as the tag. Recycled rows reuse that holder.
		if (view == null) {
			view = inflater.inflate(R.layout.item_timeline_addview, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) view
					.findViewById(R.id.tv_time_line_my_name);
			holder.tvTime = (TextView) view
					.findViewById(R.id.tv_time_line_my_time);
			holder.tvContent = (TextView) view
					.findViewById(R.id.tv_time_line_my_content);
			holder.tvLikeNum = (TextView) view.findViewById(R.id.tv_like_count);
			holder.tvCommentNum = (TextView) view
					.findViewById(R.id.tv_comment_count);
			holder.ivHead = (ImageView) view
					.findViewById(R.id.iv_time_line_my_head);
			holder.ivZan = (ImageView) view.findViewById(R.id.iv_time_line_my_zan);
			holder.ivOnly = (ImageView) view.findViewById(R.id.iv_only_one);
			holder.ivImg1 = (ImageView) view.findViewById(R.id.iv_much_1);
			holder.ivImg2 = (ImageView) view.findViewById(R.id.iv_much_2);
			holder.ivImg3 = (ImageView) view.findViewById(R.id.iv_much_3);
			holder.ivImg4 = (ImageView) view.findViewById(R.id.iv_much_4);
			holder.ivImg5 = (ImageView) view.findViewById(R.id.iv_much_5);
			holder.llMuch = (LinearLayout) view.findViewById(R.id.ll_much);
			holder.llZan = (LinearLayout) view.findViewById(R.id.ll_zan);
			holder.llMore = (LinearLayout) view.findViewById(R.id.ll_more);
			holder.llComment = (LinearLayout) view.findViewById(R.id.ll_comment);
			holder.tvCommentName = (TextView) view
					.findViewById(R.id.tv_comment_name);
			holder.tvCommentContent = (TextView) view
					.findViewById(R.id.tv_comment_content);
			holder.tvCommentAll = (TextView) view
					.findViewById(R.id.tv_comment_all);
			holder.ivComment = (ImageView) view.findViewById(R.id.iv_comment);
			holder.llUser = (LinearLayout) view.findViewById(R.id.ll_user);
			holder.llTop = (LinearLayout) view.findViewById(R.id.ll_top);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final HotTimeLineEntity uEntity = entities.get(position);
		final ViewHolder zanHolder = holder;
		final ContentEntity entity = uEntity.getContent();

		// The user header block is always hidden in this list. The top area is still used as a tap
		// target for the detail screen.
		holder.llUser.setVisibility(View.GONE);
		holder.llMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The more button checks the anonymous flag in Config. The like button below
				// checks the login flag in MyPreference instead.
				if (Config.mUserBrief.isAnon()) {
					Util.showLogDialog((Activity) context);
				} else {
					// Passes the fixed "user" type as types and "my" as type, so the sheet hides
					// its delete entry and Share takes the "my" branch.
					more(uEntity, type, "my", entity, null, null);
				}
			}
		});

		// 名字
		if (uEntity.getUserTiny().getName() != null
				&& !uEntity.getUserTiny().getName().equals("")) {
			holder.tvName.setText(uEntity.getUserTiny().getName());
		} else {
			// Fallback display name when the author's name is null or empty.
			holder.tvName.setText("沸腾时刻用户");
		}
		// 显示时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 评论数
		holder.tvCommentNum.setText(uEntity.getCommentSnapshot()
				.getInfoTotal());
		// 点赞数
		holder.tvLikeNum.setText(uEntity.getLikedNum());
		// ct holds seconds, so it is multiplied by 1000 to get the milliseconds Date expects. A
		// non-numeric ct makes Long.parseLong throw.
		String sd = sdf.format(new Date(Long.parseLong(uEntity.getCt()) * 1000));
		holder.tvTime.setText(sd);
		holder.tvContent.setText(entity.getText());
		// 是否点赞
		if (uEntity.getIsLiked().equals("true")) {
			holder.ivZan.setBackgroundResource(R.drawable.heart_red);
			holder.ivZan.setTag("true");
		} else {
			holder.ivZan.setBackgroundResource(R.drawable.heart_gray);
			holder.ivZan.setTag("false");
		}
		// 评论
		if (uEntity.getCommentSnapshot().getLastUserName() != null
				&& !uEntity.getCommentSnapshot().getLastUserName().equals("")) {
			// The comment preview shows only when a last commenter name exists. The name gets a
			// trailing colon before the content.
			holder.llComment.setVisibility(View.VISIBLE);
			holder.tvCommentContent.setText(uEntity.getCommentSnapshot()
					.getLastContent());
			holder.tvCommentName.setText(uEntity.getCommentSnapshot()
					.getLastUserName() + ":");
		} else {
			holder.llComment.setVisibility(View.GONE);
		}

		// 头像
		holder.ivHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserTimeLineActivity.class);
				intent.putExtra("id", uEntity.getUserTiny().getId());
				context.startActivity(intent);
			}
		});
		// 点击整体跳转
		intentTo(holder.tvContent, uEntity, type);
		intentTo2(holder.ivComment, uEntity, type);
		intentTo(holder.llComment, uEntity, type);
		intentTo(holder.tvCommentAll, uEntity, type);
		intentTo(holder.llTop, uEntity, type);
		// 加载头像
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + uEntity.getUserTiny().getAvatarUrl(),
				holder.ivHead, ImageUitl.myOptions);

		// 图片数量
		if (entity.getPhotos() == null || entity.getPhotos().size() == 0) {
			holder.llMuch.setVisibility(View.GONE);
			holder.ivOnly.setVisibility(View.GONE);
		} else if (entity.getPhotos().size() == 1) {
			if (holder.llMuch.getVisibility() == View.VISIBLE) {
				holder.llMuch.setVisibility(View.GONE);
			}
			if (holder.ivOnly.getVisibility() == View.GONE) {
				holder.ivOnly.setVisibility(View.VISIBLE);
			}
			// Big URLs go to the viewer, while the row shows the small version.
			final ArrayList<String> urls = new ArrayList<String>();
			for (int i = 0; i < entity.getPhotos().size(); i++) {
				urls.add(((PhotosEntity) entity.getPhotos().get(i)).getBig());
			}
			ImageUitl.getImageLoader().displayImage(
					Config.URL_DOMAIN_PHOTO
							+ ((PhotosEntity) entity.getPhotos().get(0)).getSmall(),
					holder.ivOnly, ImageUitl.photoOptions);
			holder.ivOnly.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PhotoFragment.class);
					intent.putExtra("type", "line");
					intent.putStringArrayListExtra("url", urls);
					context.startActivity(intent);
				}

			});
		} else {
			// Visibility is flipped only when it differs, because a recycled row may have been
			// showing the single-photo view.
			if (holder.llMuch.getVisibility() == View.GONE) {
				holder.llMuch.setVisibility(View.VISIBLE);
			}
			if (holder.ivOnly.getVisibility() == View.VISIBLE) {
				holder.ivOnly.setVisibility(View.GONE);
			}
			ArrayList<ImageView> iViews = new ArrayList<ImageView>();
			iViews.add(holder.ivImg1);
			iViews.add(holder.ivImg2);
			iViews.add(holder.ivImg3);
			iViews.add(holder.ivImg4);
			iViews.add(holder.ivImg5);
			final ArrayList<String> urls = new ArrayList<String>();
			for (int i = 0; i < entity.getPhotos().size(); i++) {
				urls.add(((PhotosEntity) entity.getPhotos().get(i)).getBig());
			}
			// Photo i is drawn into the i-th of the five views, so this loop relies on at most
			// five photos. Every thumbnail opens the viewer with the full URL list.
			for (int i = 0; i < entity.getPhotos().size(); i++) {
				ImageUitl.getImageLoader().displayImage(
						Config.URL_DOMAIN_PHOTO
								+ ((PhotosEntity) entity.getPhotos().get(i)).getSmall(),
						iViews.get(i), ImageUitl.photoOptions);
				iViews.get(i).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								PhotoFragment.class);
						intent.putExtra("type", "line");
						intent.putStringArrayListExtra("url", urls);
						context.startActivity(intent);
					}

				});
			}
		}
		// 点赞
		holder.llZan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When logged out, the login-or-register dialog is shown instead of sending a
				// request.
				if (pref.getIsLog()) {
					// A new handler is built per click and stored in the static field. It captures
					// this row's holder, so the response updates whichever row view that holder
					// belongs to at that moment.
					cHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case RequestManager.MSG_WHAT_ZAN_TIME_LINE:
								Bundle data = msg.getData();
								// A request value of -1 skips all handling. A missing key defaults
								// to 0 and is processed.
								if (data.getInt("request", 0) != -1) {
									String response = data
											.getString("response");
									LogUtil.d("zan", response);
									ResponseManager responseManager = new ResponseManager(
											response);
									try {
										// When handleCmd returns true the response is treated as
										// handled elsewhere and the row is left unchanged.
										if (responseManager
												.handleCmd((Activity) context)) {

										} else {
											if (responseManager.getCode() != 0) {
												ToastUtil.showMessage(context,
														"操作失败");
											} else {
												// The same request is sent whether or not the post
												// is liked. On success the tag picks the direction:
												// "true" lowers the shown count by one and turns the
												// heart gray, otherwise the count rises by one and
												// the heart turns red. Only the views change here,
												// not the entity.
												if (zanHolder.ivZan.getTag()
														.equals("true")) {
													zanHolder.tvLikeNum
															.setText((Integer
																	.parseInt(zanHolder.tvLikeNum
																			.getText()
																			.toString()) - 1)
																	+ "");
													zanHolder.ivZan
															.setBackgroundResource(R.drawable.heart_gray);
													zanHolder.ivZan.setTag("false");
													ToastUtil.showMessage(context,
															"取消点赞成功");
												} else {
													zanHolder.ivZan
															.setBackgroundResource(R.drawable.heart_red);
													zanHolder.tvLikeNum
															.setText((Integer
																	.parseInt(zanHolder.tvLikeNum
																			.getText()
																			.toString()) + 1)
																	+ "");
													ToastUtil.showMessage(context,
															"点赞成功");
													zanHolder.ivZan.setTag("true");
												}
											}

										}
									} catch (ActivityNotFoundException e) {
										ExceptionHandler.handleException(
												context, e);
									}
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
		});

		return view;
	}

	/**
	 * Each call replaces any earlier click listener on the view. After starting the detail screen,
	 * the current activity is registered in Config.
	 */
	public void intentTo(View view, final HotTimeLineEntity uEntity,
			final String type) {
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", "public");
				intent.putExtra("userType", type);
				context.startActivity(intent);
				Config.addActivity((Activity) context);
			}
		});
	}

	/**
	 * Same as intentTo except the detail screen receives "edit" as its type.
	 */
	public void intentTo2(View view, final HotTimeLineEntity uEntity,
			final String type) {
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TimeLineInfoActivity.class);
				intent.putExtra("id", uEntity.getId());
				intent.putExtra("type", "edit");
				intent.putExtra("userType", type);
				context.startActivity(intent);
				Config.addActivity((Activity) context);
			}
		});
	}

	/**
	 * 底部弹出
	 */
	private void more(final HotTimeLineEntity uEntity, final String types,
			final String type, final ContentEntity entity, final String id,
			final IntentendAttachEntity end) {
		final Dialog dlg = new Dialog(context, R.style.Translucent_NoTitle);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionsheet, null);
		// Asks for a minimum width far wider than a screen so the sheet stretches across the whole
		// dialog window.
		layout.setMinimumWidth(10000);

		TextView mContent = (TextView) layout.findViewById(R.id.content);
		LogUtil.d("tyep", types);
		// The delete entry is shown only when types is "my". Its text is set either way.
		if (types.equals("my")) {
			mContent.setVisibility(View.VISIBLE);
		} else {
			mContent.setVisibility(View.GONE);
		}
		mContent.setText("删除");
		TextView mContent2 = (TextView) layout.findViewById(R.id.content2);
		mContent2.setVisibility(View.GONE);

		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);

		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("分享");
		mTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "my" shares the post text. "start" and "end" share the title from end's source
				// intent. "course" fetches share data first. Any other value only closes the
				// sheet.
				if (type.equals("my")) {
					new TimeLineShareDialog((Activity) context, "我在沸腾时刻更新状态：" +  entity.getText(),
							uEntity.getId()).show();
				} else if (type.equals("course")) {
					share(id);
				} else if (type.equals("start")) {
					new TimeLineShareDialog((Activity) context, "我在沸腾时刻开启训练计划："
							+ end.getSourceIntent().getTitle(), uEntity.getId())
							.show();
				} else if (type.equals("end")) {
					new TimeLineShareDialog((Activity) context, "我在沸腾时刻完成训练计划："
							+ end.getSourceIntent().getTitle(), uEntity.getId())
							.show();
				}
				dlg.dismiss();
			}
		});

		mContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In this confirmation dialog the register button carries the confirm label and
				// runs the delete. The login button carries the cancel label, sets needTurn and
				// closes.
				final ToRLDialog d1 = new ToRLDialog((Activity) context);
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
						MyView.delete(uEntity.getId());
					}
				});
				d1.show();
				// The sheet is dismissed right away. The confirmation dialog lives on separately.
				dlg.dismiss();
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		// Bottom gravity pins the sheet to the lower edge. The attributes are applied through
		// onWindowAttributesChanged before the content is set and the dialog shown.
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

	@SuppressLint("HandlerLeak")
	private void share(String playId) {
		// A null or empty id sends nothing and shows no dialog.
		if (playId != null && !playId.isEmpty()) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
						final String response = msg.getData().getString(
								"response");
						final ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// The share dialog opens only when the response was not consumed by
							// handleCmd, the code is 0 and the returned data object has at least
							// one key.
							if (!responseManager.handleCmd((Activity) context)) {
								if (responseManager.getCode() == 0) {
									JSONObject json = responseManager.getDate();
									if (json.length() > 0) {
										ShareData shareData = new ShareData(
												json);
										new ShareDialog((Activity) context,
												shareData, "").show();
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(context, e);
						}
						break;
					}
				}
			};
			RequestManager manager = new RequestManager(handler);
			manager.courseShare(playId);
		}
	}

	/** 未登录时弹出 */
	private void showDialog() {
		// Login and register both set Config.needTurn, open their screen and register the current
		// activity in Config. Cancel does nothing beyond closing.
		final ToRLDialog dialog = new ToRLDialog((Activity) context);
		dialog.setMsgView("请登录或注册成为沸腾时刻用户后继续该操作");
		dialog.setOnLoginListener(new OnLoginListener() {

			@Override
			public void onLogin() {
				Config.needTurn = true;
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
				Config.addActivity((Activity) context);
			}
		});
		dialog.setOnRegisterListener(new OnRegisterListener() {

			@Override
			public void onRegister() {
				Config.needTurn = true;
				Intent intent = new Intent(context, RegisterActivity.class);
				context.startActivity(intent);
				Config.addActivity((Activity) context);
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel() {

			}
		});
		dialog.show();
	}

	/**
	 * Caches each child view of a row so recycled rows skip repeated findViewById calls. It is
	 * stored as the row's tag.
	 */
	class ViewHolder {
		private TextView tvName;
		private TextView tvTime;
		private TextView tvContent;
		private TextView tvLikeNum;
		private TextView tvCommentNum;
		private TextView tvCommentName;
		private TextView tvCommentContent;
		private TextView tvCommentAll;
		private ImageView ivHead;
		private ImageView ivZan;
		private ImageView ivOnly;
		private ImageView ivImg1;
		private ImageView ivImg2;
		private ImageView ivImg3;
		private ImageView ivImg4;
		private ImageView ivImg5;
		private ImageView ivComment;
		private LinearLayout llUser;
		private LinearLayout llMore;
		private LinearLayout llMuch;
		private LinearLayout llZan;
		private LinearLayout llTop;
		private LinearLayout llComment;

	}
}
