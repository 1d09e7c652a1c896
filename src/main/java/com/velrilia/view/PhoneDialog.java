/*
 * Builds a dialog that asks for a phone number and passes a valid entry on to a subclass. The
 * constructor wires both buttons, so callers only set the title and message and then call show.
 * Cancel just dismisses. On confirm, an entry of exactly 11 characters is written into the shared
 * user record in Config and announced with a broadcast. The dialog is then dismissed, and only
 * after that does the abstract onSure run.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;

public abstract class PhoneDialog {
	private Activity 	mActivity;
	private Dialog 		mDialog;
	private TextView 	titleView;
	private TextView 	msgView;
	
	public PhoneDialog(final Activity acitivity) {
		mActivity = acitivity;
		mDialog = new Dialog(acitivity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_phone);
		// With both touch-outside and back-key cancelling off, the two buttons are the only ways
		// to close the dialog.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// Width is the display width minus 160 pixels (1080 gives 920), and height follows the
		// content.
		lp.width = Config.getDisplayWidth(acitivity) - 160;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		
		titleView = (TextView) mDialog.findViewById(R.id.dialog_phone_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.dialog_phone_text_msg);
		
		mDialog.findViewById(R.id.dialog_phone_button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		mDialog.findViewById(R.id.dialog_phone_button_sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = ((EditText) mDialog.findViewById(R.id.dialog_phone_edit_number)).getText().toString();
				// Only an entry of exactly 11 characters is stored, closes the dialog and reaches
				// onSure. Any other length keeps it open and shows a toast.
				if (phone.length() == 11) {
					Config.mUserBrief.setPhone(phone);
					Intent intentBroadcast = new Intent();
					// Receivers registered for this action string are notified only after the
					// shared user record already holds the new phone.
					intentBroadcast.setAction("com.velrilia.updata.phone");
					mActivity.sendBroadcast(intentBroadcast);
					mDialog.dismiss();
					onSure(phone);
				} else {
					Toast.makeText(mActivity, "错误的手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void setTitle(String title){
		titleView.setText(title);
	}
	
	public void setMsg(String msg){
		msgView.setText(msg);
	}
	
	/**
	 * Runs after the dialog is dismissed and receives the accepted 11-character string.
	 */
	public abstract void onSure(String number);
	
	public void show(){
		mDialog.show();
	}
	
}
