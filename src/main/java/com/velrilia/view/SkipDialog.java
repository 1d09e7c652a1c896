/*
 * Shows a non-cancellable dialog with a title, a message and two buttons, and leaves what each
 * button does to a subclass. The constructor builds and sizes the window, keeps the two text
 * views, and sends the left and right clicks to the abstract callbacks. setTitle and setMsg fill
 * in the text, and show displays the dialog.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public abstract class SkipDialog {
	private Dialog mDialog;
	private TextView titleView, msgView;

	public SkipDialog(Activity activity) {
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_skip);
		// Neither the back key nor a touch outside the window closes this dialog.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - 80;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.skip_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.skip_text_msg);

		mDialog.findViewById(R.id.skip_button_right)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click is only forwarded to the subclass; nothing here dismisses the
						// dialog.
						rightButtonListener();
					}
				});

		mDialog.findViewById(R.id.skip_button_left)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						leftButtonListener();
					}
				});
	}

	public abstract void rightButtonListener();

	public abstract void leftButtonListener();

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMsg(String msg) {
		msgView.setText(msg);
	}

	public void show() {
		// Any exception from showing the window is caught and dropped, so show returns normally
		// even when nothing appears.
		try {
			mDialog.show();
		} catch (Exception e) {

		}

	}
}
