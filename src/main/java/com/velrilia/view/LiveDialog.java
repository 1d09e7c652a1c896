/*
 * Wraps a Dialog that shows a user's avatar and name with follow and private-message buttons.
 * Before show(), the caller fills it with setTitleView, setMsgView (the avatar path), setUserId
 * and setIsFloow. The follow button uses userId and isFlow, and the message button hands the title
 * and userId to EditDialog. Both action buttons close this dialog before acting.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class LiveDialog {
	private Dialog mDialog;
	private Activity mActivity;
	private TextView titleView;
	private ImageView ivHead;
	private Button gzButton;
	private Button sxButton;
	private ImageButton cancelButton;

	private String userId;
	private boolean isFlow;
	/**
	 * Shows the live_head drawable when the avatar URI is empty or loading fails; all instances
	 * share these options.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.live_head)
			.showImageOnFail(R.drawable.live_head).build();
	private OnCancelListener mCancelListener;
	private OnLoginListener mLoginListener;
	private OnRegisterListener mRegisterListener;

	/**
	 * Back presses and outside taps cannot dismiss the dialog; only its buttons close it. The
	 * width is the display width minus 160, so a display width of 1080 gives 920.
	 */
	public LiveDialog(Activity activity) {
		this.mActivity = activity;

		this.mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		this.mDialog.setContentView(R.layout.dialog_live);
		this.mDialog.setCancelable(false);
		this.mDialog.setCanceledOnTouchOutside(false);

		android.view.WindowManager.LayoutParams layoutParams = this.mDialog
				.getWindow().getAttributes();
		layoutParams.width = Config.getDisplayWidth(activity) - 160;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.mDialog.getWindow().setAttributes(layoutParams);

		this.titleView = (TextView) this.mDialog
				.findViewById(R.id.dialog_rl_text_title);
		this.ivHead = (ImageView) this.mDialog.findViewById(R.id.iv_user_head);
		this.cancelButton = (ImageButton) this.mDialog
				.findViewById(R.id.dialog_rl_imagebutton_cancel);
		this.gzButton = (Button) this.mDialog
				.findViewById(R.id.dialog_rl_button_guanzhu);
		this.sxButton = (Button) this.mDialog
				.findViewById(R.id.dialog_rl_button_sixin);

		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cancel listener runs after the dismiss, and only if one was set.
				mDialog.dismiss();
				if (mCancelListener != null) {
					mCancelListener.onCancel();
				}
			}
		});

		this.gzButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				guanzhu();
			}
		});
		this.sxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// EditDialog receives the name currently in the title and the stored userId, so
				// both setters must be called before this tap.
				EditDialog dialog = new EditDialog(mActivity);
				dialog.setTitleView(titleView.getText().toString());
				dialog.setUserId(userId);
				dialog.show();
			}
		});
	}

	/**
	 * Sends a follow or unfollow request for userId, depending on the isFlow value set by
	 * setIsFloow; a code-0 reply shows the matching toast. isFlow and the button background are
	 * not changed here, so they keep the state given to setIsFloow.
	 */
	public void guanzhu() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_FLOOW_USER:
					String response = msg.getData().getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						// If handleCmd handles the reply itself, no toast is shown.
						if (!responseManager.handleCmd(mActivity)) {
							if (responseManager.getCode() == 0) {
								if (!isFlow) {
									ToastUtil.showMessage(mActivity, "关注成功");
								} else {
									ToastUtil
											.showMessage(mActivity, "取消关注成功");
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
		if (!isFlow) {
			new RequestManager(handler).fllowUser(userId, "floow");
		} else {
			new RequestManager(handler).fllowUser(userId, "unfllow");
		}

	}

	public void setOnCancelListener(OnCancelListener onCancelListener) {
		this.mCancelListener = onCancelListener;
	}

	public void setOnLoginListener(OnLoginListener onLoginListener) {
		this.mLoginListener = onLoginListener;
	}

	public void setOnRegisterListener(OnRegisterListener onRegisterListener) {
		this.mRegisterListener = onRegisterListener;
	}

	public CharSequence getTitleView() {
		return this.titleView.getText();
	}

	public void setTitleView(CharSequence text) {
		this.titleView.setText(text);
	}

	/**
	 * text is an avatar path appended to Config.URL_DOMAIN_PHOTO, and the image loader puts the
	 * result into ivHead.
	 */
	public void setMsgView(String text) {
		LogUtil.d("url", text);
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + text, this.ivHead, options);
	}

	public void setUserId(String text) {
		this.userId = text;
	}

	/**
	 * text must be non-null. Only exactly "true" marks the user as followed and shows the unfollow
	 * background; any other value shows the follow one.
	 */
	public void setIsFloow(String text) {
		LogUtil.d("isfloow", text);
		if (text.equals("true")) {
			this.gzButton.setBackgroundResource(R.drawable.dialog_quxiao);
			this.isFlow = true;
		} else {
			this.gzButton.setBackgroundResource(R.drawable.dialog_guanzhu);
			this.isFlow = false;
		}
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void show() {
		this.mDialog.show();
	}

	public void dismiss() {
		this.mDialog.dismiss();
	}

	public static interface OnCancelListener {
		public void onCancel();
	}

	public static interface OnLoginListener {
		public void onLogin();
	}

	public static interface OnRegisterListener {
		public void onRegister();
	}
}
