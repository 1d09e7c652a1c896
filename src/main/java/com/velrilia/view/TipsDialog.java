/*
 * Shows a one-button notice with a title and a message. The text setters return the dialog so
 * calls can be chained. Pressing the button dismisses the dialog and then calls the optional
 * OnTrpListener set through setOnLoginListener.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public class TipsDialog {
	private Dialog mDialog;
	private OnTrpListener listener;
	private Button btnOk;
	private TextView titleView, msgView;

	public TipsDialog(Activity activity) {
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_tips);
		// Only outside touches are blocked. The back key can still close the dialog, and in that
		// case the listener is not called.
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - (80 * 2);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.tips_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.tips_text_msg);
		btnOk = (Button) mDialog.findViewById(R.id.tips_button_sure);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				if (listener != null) {
					listener.onRegister();
				} else {
					mDialog.dismiss();
				}
			}
		});
	}

	public TipsDialog setTitle(String title) {
		titleView.setText(title);
		return this;
	}

	public TipsDialog setBtnText(String title) {
		btnOk.setText(title);
		return this;
	}

	public TipsDialog setMsg(CharSequence s) {
		msgView.setText(s);
		// LinkMovementMethod lets link spans in the message respond to taps, so a Spanned with URL
		// or clickable spans can be passed here.
		msgView.setMovementMethod(LinkMovementMethod.getInstance());
		return this;
	}

	public void show() {
		mDialog.show();
	}

	public void setOnLoginListener(OnTrpListener onLoginConfirmListener) {
		listener = onLoginConfirmListener;
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public interface OnTrpListener {
		public void onRegister();
	}

}
