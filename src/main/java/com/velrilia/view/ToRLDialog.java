/*
 * Offers a choice of register, login or cancel in a non-cancellable dialog. Each button dismisses
 * the dialog first and then calls its own optional listener. When no register or login listener is
 * set, the dialog opens the register or login activity itself, then calls Config.addActivity with
 * the current activity followed by Config.removeAllActivity. Setters and getters change and read
 * the title, message and button labels, and show and dismiss control the window.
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
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.config.Config;

public class ToRLDialog {

	/**
	 * Each listener may be null. Cancel then only closes the dialog, while register and login fall
	 * back to starting their own activities.
	 */
	private OnCancelListener mCancelListener;

	private OnRegisterListener mRegisterListener;

	private OnLoginListener mLoginListener;

	private Activity mActivity;

	private Dialog mDialog;

	private TextView titleView, msgView;

	private Button registerButton, loginButton;

	private ImageButton cancelButton;

	public ToRLDialog(Activity activity) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_register_login);
		mDialog.setCancelable(false);
		// For the user, only the three buttons close this dialog.
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - (80 * 2);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_msg);
		cancelButton = (ImageButton) mDialog
				.findViewById(R.id.dialog_rl_imagebutton_cancel);
		registerButton = (Button) mDialog
				.findViewById(R.id.dialog_rl_button_register);
		loginButton = (Button) mDialog.findViewById(R.id.dialog_rl_button_login);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (mCancelListener != null) {
					mCancelListener.onCancel();
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (mRegisterListener != null) {
					mRegisterListener.onRegister();
				} else {
					// The register screen is started first. The current activity is then passed to
					// Config.addActivity before Config.removeAllActivity runs.
					Intent intent = new Intent(mActivity, RegisterActivity.class);
					mActivity.startActivity(intent);
					Config.addActivity(mActivity);
					Config.removeAllActivity();
				}
			}

		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (mLoginListener != null) {
					mLoginListener.onLogin();
				} else {
					// Same order of calls as the register branch, with the login screen.
					Intent intent = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
					Config.addActivity(mActivity);
					Config.removeAllActivity();
				}
			}

		});
	}

	/**
	 * Despite the parameter's name, this sets the cancel listener.
	 */
	public void setOnCancelListener(OnCancelListener onRegisterListener) {
		mCancelListener = onRegisterListener;
	}

	public void setOnLoginListener(OnLoginListener onLoginListener) {
		mLoginListener = onLoginListener;
	}

	public void setOnRegisterListener(OnRegisterListener onRegisterListener) {
		mRegisterListener = onRegisterListener;
	}

	/**
	 * These accessors read and write the text of the views, not the views themselves.
	 */
	public CharSequence getTitleView() {
		return titleView.getText();
	}

	public void setTitleView(CharSequence text) {
		titleView.setText(text);
	}

	public CharSequence getMsgView() {
		return msgView.getText();
	}

	public void setMsgView(CharSequence text) {
		msgView.setText(text);
	}

	public CharSequence getRegisterButton() {
		return registerButton.getText();
	}

	public void setRegisterButton(CharSequence text) {
		registerButton.setText(text);
	}

	public CharSequence getLoginButton() {
		return loginButton.getText();
	}

	public void setLoginButton(CharSequence text) {
		loginButton.setText(text);
	}

	/**
	 * Returns the activity the dialog was built with, which the default register and login
	 * branches start from.
	 */
	public Activity getActivity() {
		return mActivity;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public interface OnRegisterListener {
		public void onRegister();
	}

	public interface OnLoginListener {
		public void onLogin();
	}

	public interface OnCancelListener {
		public void onCancel();
	}
}
