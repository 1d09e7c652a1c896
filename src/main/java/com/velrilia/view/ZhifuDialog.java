/*
 * Shows a non-cancelable payment prompt whose message is given at construction. The close button
 * dismisses the dialog and calls the optional cancel listener. The other button starts PayActivity
 * from the host activity and then dismisses. Title and button text can be read and changed through
 * the get and set pairs.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.PayActivity;
import com.velrilia.config.Config;

public class ZhifuDialog {
	private Activity mActivity;
	private Dialog mDialog;

	private TextView titleView;
	private TextView msgView;
	private ImageButton cancelButton;
	private Button loginButton;

	/**
	 * Stays null until setOnCancelListener runs; only the close button reads it.
	 */
	private OnCancelListener mCancelListener;
	private OnRegisterListener mRegisterListener;
	private OnLoginListener mLoginListener;

	public interface OnCancelListener {
		public void onCancel();
	}

	public void setOnCancelListener(OnCancelListener cancelListener) {
		this.mCancelListener = cancelListener;
	}

	public interface OnRegisterListener {
		public void onRegister();
	}

	public void setOnRegisterListener(OnRegisterListener registerListener) {
		this.mRegisterListener = registerListener;
	}

	public interface OnLoginListener {
		public void onLogin();
	}

	public void setOnLoginListener(OnLoginListener loginListener) {
		this.mLoginListener = loginListener;
	}

	/**
	 * The msg argument is shown at once; the title keeps the layout's text until setTitleView is
	 * called.
	 */
	public ZhifuDialog(Activity activity,String msg) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_pay);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		// Display width minus 160; a 1080-wide display gives 920. Height follows the content.
		params.width = Config.getDisplayWidth(activity) - 160;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(params);

		titleView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_msg);
		msgView.setText(msg);

		cancelButton = (ImageButton) mDialog
				.findViewById(R.id.dialog_rl_imagebutton_cancel);
		loginButton = (Button) mDialog.findViewById(R.id.dialog_rl_button_login);

		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the listener runs, even when no listener is set.
				mDialog.dismiss();
				if (mCancelListener != null) {
					mCancelListener.onCancel();
				}
			}
		});

		// Opens the payment screen from the host activity without going through any listener.
		loginButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent carries no extras, so PayActivity gets no data from this dialog.
				Intent intent = new Intent(mActivity,PayActivity.class);
				mActivity.startActivity(intent);
				// Dismissal comes after startActivity, so the dialog stays up until the new screen
				// has been requested.
				mDialog.dismiss();
			}
		});
	}

	public CharSequence getTitleView() {
		return titleView.getText();
	}

	public void setTitleView(CharSequence title) {
		this.titleView.setText(title);
	}

	public CharSequence getMsgView() {
		return msgView.getText();
	}

	public void setMsgView(CharSequence msg) {
		this.msgView.setText(msg);
	}

	public CharSequence getLoginButton() {
		return loginButton.getText();
	}

	public void setLoginButton(CharSequence loginButton) {
		this.loginButton.setText(loginButton);
	}

	public Activity getActivity() {
		return this.mActivity;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
