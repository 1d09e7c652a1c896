/*
 * Builds a popup menu that drops down below an anchor view and sends the user to other screens or
 * dialogs. The constructor reads Config.UserType once: value 1 inflates the full menu with an exit
 * item, and any other value inflates the anonymous menu with register and login items. It then
 * looks up the item views, builds the popup and attaches one click listener per item. Each
 * listener closes the popup before it opens its target, and most of them also pass the host
 * activity to Config.addActivity.
 */
package com.velrilia.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velrilia.R;
import com.velrilia.activity.BodyDataActivity;
import com.velrilia.activity.ChooseActivity;
import com.velrilia.activity.FeedListActivity;
import com.velrilia.activity.GuideActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.activity.UserSettingActivity;
import com.velrilia.config.Config;
import com.velrilia.util.ActivityUitl;

public class MenuWindow {
	private LinearLayout avatarLayout;
	private LinearLayout intentLayout;
	private LinearLayout infoLayout;
	private LinearLayout beforeLayout;
	private RelativeLayout feedLayout;
	private LinearLayout exitLayout;
	
	private LinearLayout loginLayout;
	private LinearLayout registerLayout;

	private PopupWindow mPopupWindow;
	private Activity mActivity;
	private View parentView;

	/**
	 * Passed unchanged as the "id" extra when the body data screen is opened.
	 */
	private String birthId;
	private ImageView dotImageView;
	
	/**
	 * Both the layout choice here and the listener branch in setLinstener test Config.UserType, so
	 * the type must not change between the two steps.
	 */
	@SuppressWarnings("deprecation")
	public MenuWindow(Activity activity, View parentView,String birthId) {
		this.mActivity = activity;
		this.parentView = parentView;
		this.birthId=birthId;
		View view;
		if(Config.UserType==1)
			view=activity.getLayoutInflater().inflate(R.layout.window_menu, null);
		else
			view=activity.getLayoutInflater().inflate(R.layout.window_menu_anon, null);
		avatarLayout = (LinearLayout) view.findViewById(R.id.menu_layout_avatar);
		intentLayout = (LinearLayout) view.findViewById(R.id.menu_layout_intent);
		infoLayout = (LinearLayout) view.findViewById(R.id.menu_layout_info);
		beforeLayout = (LinearLayout) view.findViewById(R.id.menu_layout_before);
		feedLayout = (RelativeLayout) view.findViewById(R.id.menu_layout_feed);
		dotImageView = (ImageView) view.findViewById(R.id.menu_image_feed);
		// Config.feedCount is read only at construction, so a count of 3 shows the dot and 0 hides
		// it, with no space kept. A later change to the count does not update an open menu.
		if (Config.feedCount > 0) {
			dotImageView.setVisibility(View.VISIBLE);
		} else {
			dotImageView.setVisibility(View.GONE);
		}
		
		if(Config.UserType==1){
			exitLayout = (LinearLayout) view.findViewById(R.id.menu_layout_exit);
		}else{
			registerLayout = (LinearLayout) view.findViewById(R.id.menu_layout_register);
			loginLayout = (LinearLayout) view.findViewById(R.id.menu_layout_login);
		}
		avatarLayout = (LinearLayout) view.findViewById(R.id.menu_layout_avatar);
		intentLayout = (LinearLayout) view.findViewById(R.id.menu_layout_intent);
		exitLayout = (LinearLayout) view.findViewById(R.id.menu_layout_exit);
		// The true argument makes the popup focusable, so it takes key events such as back while
		// shown.
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup on older platform versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		setLinstener();
	}

	private void setLinstener() {
		avatarLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(mActivity, UserSettingActivity.class);
				mActivity.startActivity(intent);
				Config.addActivity(mActivity);
			}
		});

		intentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				new IntentDialog(mActivity) {

					@Override
					public void rightButtonListener() {

					}

					// Only the left button does anything here; it opens the choice screen with
					// canCancel set.
					@Override
					public void leftButtonListener() {

						Intent intent = new Intent(mActivity,ChooseActivity.class);
						intent.putExtra("canCancel", true);
						mActivity.startActivity(intent);
						Config.addActivity(mActivity);
					}
				}.show();
			}
		});

		infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(mActivity, GuideActivity.class);
				intent.putExtra("canCancel", true);
				mActivity.startActivity(intent);
				Config.addActivity(mActivity);
			}
		});

		beforeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(mActivity, BodyDataActivity.class);
				// The body data screen is opened with type false and the stored birthId. It is
				// started for a result with request code 1, so the host activity receives it in
				// onActivityResult under code 1.
				intent.putExtra("type", false);
				intent.putExtra("id", birthId);
				mActivity.startActivityForResult(intent,
						1);
				Config.addActivity(mActivity);
			}
		});

		feedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(mActivity, FeedListActivity.class);
				mActivity.startActivity(intent);
				Config.addActivity(mActivity);
			}
		});

		// Only the views for the chosen layout were looked up for these items, so the branch must
		// match the constructor's UserType test.
		if(Config.UserType==1){
			exitLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					new ExitDialog(mActivity).show();
				}
			});
		}else{
			registerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					// Unlike the other items, register and login open through ActivityUitl and do
					// not call Config.addActivity.
					ActivityUitl.startActivity(mActivity, RegisterActivity.class);
				}
			});
			
			loginLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					// Login is not opened at once; the warning dialog opens it only when go()
					// runs.
					new ToLoginWarningDialog(mActivity) {
						
						@Override
						public void go() {
							ActivityUitl.startActivity(mActivity, LoginActivity.class);
						}
					}.show();
				}
			});
		}
		
	}

	public void show() {
		// Places the popup just below the anchor view given to the constructor.
		mPopupWindow.showAsDropDown(parentView);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}

}
