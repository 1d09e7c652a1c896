/*
 * Dialog that shows the given text and offers a WeChat share. The WeChat button closes the dialog,
 * fetches the image at imgPath as bytes through ImageUitl, then sends a course page link with that
 * thumbnail to the WeChat timeline through WXManager. The close button only dismisses the dialog.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.WXManager;

public class CourseShareDialog {
	private Activity mActivity;
	private Dialog mDialog;
	private TextView tvContent;

	public CourseShareDialog(final Activity activity, final String data,final String id,final String imgPath) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_timelin);
		// Taps outside do not close it; the two buttons below do.
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		// Width is the display width minus 80 pixels, so 1080 becomes 1000; height wraps the
		// content.
		final int width = Config.getDisplayWidth(activity) - 80;
		params.width = width;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(params);

		tvContent = (TextView) mDialog.findViewById(R.id.tv_timeline_shair_content);
		tvContent.setText(data);

		mDialog.findViewById(R.id.share_button_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// The image loads on a worker thread, and the share goes out on the UI thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// msg.obj must hold a byte array, which becomes the share thumbnail.
						byte[] thumbData = (byte[]) msg.obj;
						StringBuffer url = new StringBuffer();
						// For id "42" the link is URL_DOMAIN_API +
						// "/course/view?id=42#from_to_weixin". The dialog's text also serves as
						// the share title.
						url.append(Config.URL_DOMAIN_API + "/course/view" + "?id=" + id); 
						url.append("#from_to_weixin");
						WXManager wXManager = new WXManager();
						wXManager.shareWebPage(mActivity, data, thumbData, url.toString(), "quan");
					}
				};
				ImageUitl.loadBytes60(imgPath, handler);
			}
		});
		mDialog.findViewById(R.id.timeline_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
