/*
 * Builds a fixed-width warning dialog with a title, a message, a retry button and an exit button,
 * and leaves retry() to subclasses. Each button dismisses the dialog first; retry then calls
 * retry(), while exit finishes the activity passed to the constructor.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public abstract class WarningDialog {
	private Dialog mDialog;
	private TextView titleView;
	private TextView msgView;
	
	public WarningDialog(final Activity activity) {
		mDialog = new Dialog(activity,R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_warning);
		// The back key and outside taps cannot close it, so only the two buttons end the dialog.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		// Width is the display width minus 160; for example, 1080 gives 920. Height follows the
		// content.
		params.width = Config.getDisplayWidth(activity) - 160;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(params);
		
		titleView = (TextView) mDialog.findViewById(R.id.warning_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.warning_text_msg);
		
		View retry = mDialog.findViewById(R.id.warning_button_retry);
		retry.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				retry();
			}
		});
		
		View exit = mDialog.findViewById(R.id.warning_button_exit);
		exit.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				activity.finish();
			}
		});
	}
	
	/**
	 * Runs from the click handler on the UI thread, after the dialog is already dismissed.
	 */
	public abstract void retry();
	
	public void setTitle(String title){
		// Text can be set before or after show(), since the views exist once the constructor
		// returns.
		titleView.setText(title);
	}
	
	public void setMsg(String msg){
		msgView.setText(msg);
	}
	
	public void show(){
		mDialog.show();
	}
}
