/*
 * Shows a dialog with retry and cancel choices and leaves to subclasses what retry does. Both
 * buttons dismiss the dialog first. Retry then calls the abstract retry, while cancel finishes the
 * activity given to the constructor. setTitle and setMsg return this, so text can be chained
 * before show.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public abstract class RetryDialog {
	private Dialog 		mDialog;
	private TextView 	titleView;
	private TextView 	msgView;
	private Button 		retryButton;
	private Button 		cancelButton;
	
	public RetryDialog(final Activity acitivity) {
		mDialog = new Dialog(acitivity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_retry);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// Width is the display width minus 160 pixels, and height wraps the content.
		lp.width = Config.getDisplayWidth(acitivity) - 160;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		
		titleView = (TextView) mDialog.findViewById(R.id.retry_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.retry_text_msg);
		retryButton = (Button) mDialog.findViewById(R.id.retry_button_retry);
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				retry();
			}
		});
		cancelButton = (Button) mDialog.findViewById(R.id.retry_button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Cancelling closes the whole screen that owns the dialog, not just the dialog.
				acitivity.finish();
			}
		});
	}

	public RetryDialog setTitle(String title){
		titleView.setText(title);
		return this;
	}
	
	public RetryDialog setMsg(String msg){
		msgView.setText(msg);
		return this;
	}
	
	/**
	 * Called after the dialog has been dismissed, so an implementation may call show again to
	 * offer another attempt.
	 */
	public abstract void retry();
	
	public void show(){
		mDialog.show();
	}
	
}
