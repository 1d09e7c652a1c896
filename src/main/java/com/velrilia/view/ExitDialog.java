/*
 * Shows a logout confirmation dialog. Its cancel button only closes it. Its confirm button opens
 * the login screen and wipes the signed-in state: the cached user summary, the HTTP cookies and
 * the stored preferences. setTitle and setMsg can replace the default texts before show().
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.LoginActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.Client;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.MyPreference;

public class ExitDialog {
	private TextView titleView;
	private TextView msgView;
	private Dialog mDialog;

	private MyPreference pref;

	public ExitDialog(final Activity activity) {
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_warning);
		mDialog.setCanceledOnTouchOutside(false);
		pref = MyPreference.getInstance(activity);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = (Config.getDisplayWidth(activity) - 160);
		// The height is a third of the screen below the status bar; for example, 1920 px with a 60
		// px bar gives 620 px.
		lp.height = (Config.getDisplayHeight(activity) - Config
				.getStatusBarHeight(activity)) / 3;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.warning_text_title);
		msgView = (TextView) mDialog.findViewById(R.id.warning_text_msg);
		titleView.setText("退出登录");
		msgView.setText("确认退出登录？");
		// The layout's retry button is reused as the cancel button.
		Button btn = (Button) mDialog.findViewById(R.id.warning_button_retry);
		btn.setText("取消");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		btn = (Button) mDialog.findViewById(R.id.warning_button_exit);
		btn.setText("确定");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				ActivityUitl.startActivity(activity, LoginActivity.class);
				Config.mUserBrief = null;
				Client.clearCookieStore();
				// Clearing comes before setIsFirst(false), so that flag is kept after the wipe; in
				// the reverse order, clear would erase it again.
				pref.clear();
				pref.setIsFirst(false);
			}
		});
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setMsg(String msg) {
		this.msgView.setText(msg);
	}
	public void show()
	{
		mDialog.show();
	}
}
