package com.velrilia.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.velrilia.R;

/**
 * Loading dialog shown while a request runs: a spinner over a short title.
 */
public class BufferDialog {
	private Dialog mDialog;
	private TextView titleView;

	public BufferDialog(Context context) {
		this(context, "正在加载数据");
	}

	public BufferDialog(Context context, String title) {
		mDialog = new Dialog(context, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_buffer);
		mDialog.setCanceledOnTouchOutside(false);
		titleView = (TextView) mDialog.findViewById(R.id.buffer_text_title);
		titleView.setText(title);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Shows the dialog; the back key may close it.
	 */
	public void show() {
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Shows the dialog so that only dismiss() closes it, for work that must finish first.
	 */
	public void show1() {
		mDialog.setCancelable(false);
		mDialog.show();
	}

	public boolean isShow() {
		return mDialog.isShowing();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
