/*
 * Provides a base for two-button prompts: a subclass supplies what the left and right buttons do,
 * and this class handles layout, texts and closing. Each button closes the dialog before calling
 * its abstract hook. Closing with the back key or an outside touch calls neither hook.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public abstract class IntentDialog {
	private Dialog mDialog;
	private TextView titleView;
	private TextView msgView;

	public IntentDialog(Activity activity) {
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_intent);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// The width is the display width minus 80 px, e.g. 1000 px on a 1080 px screen; the height
		// wraps the content.
		lp.width = (Config.getDisplayWidth(activity) - 80);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.intent_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.intent_text_msg);
		View btn = mDialog.findViewById(R.id.intent_button_right);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the dialog is already closed when the hook runs, a subclass may open
				// another dialog or screen from it.
				mDialog.dismiss();
				rightButtonListener();
			}
		});
		btn = mDialog.findViewById(R.id.intent_button_left);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				leftButtonListener();
			}
		});
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setMsg(String msg) {
		this.msgView.setText(msg);
	}

	public abstract void rightButtonListener();

	public abstract void leftButtonListener();

	public void show() {
		mDialog.show();
	}

}
