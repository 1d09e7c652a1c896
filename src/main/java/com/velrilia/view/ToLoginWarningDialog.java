/*
 * Shows a non-cancellable warning with a title and a message. The cancel button only closes it;
 * the go button closes it and then calls the subclass's abstract go().
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public abstract class ToLoginWarningDialog {
	private Dialog mDialog;
	private TextView titleView, msgView;

	public ToLoginWarningDialog(Activity activity) {
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_to_login_warning);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - (80 * 2);
		// Height is a third of the screen height below the status bar. For a 1920 display with a
		// 60 status bar, that is (1920 - 60) / 3 = 620.
		lp.height = (Config.getDisplayHeight(activity) - Config
				.getStatusBarHeight(activity)) / 3;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.tologin_warning_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.tologin_warning_text_msg);

		mDialog.findViewById(R.id.tologin_warning_button_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});

		mDialog.findViewById(R.id.tologin_warning_button_go)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Dismissal is requested first, so go() runs after the dialog has been
						// asked to close.
						mDialog.dismiss();
						go();
					}
				});
	}

	public abstract void go();


	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMsg(String msg) {
		msgView.setText(msg);
	}

	public void show() {
		mDialog.show();
	}
}
