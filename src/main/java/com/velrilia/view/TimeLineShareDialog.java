/*
 * Shows text passed in by the caller and offers to share it as a web page link through WXManager,
 * or to close the dialog. Pressing share closes the dialog, makes a thumbnail from a bundled
 * drawable, builds the page URL from the API domain and the given id, and hands text, thumbnail
 * and URL to WXManager.shareWebPage.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.WXManager;

public class TimeLineShareDialog {
	private Activity mActivity;
	private Dialog mDialog;
	private TextView tvContent;

	public TimeLineShareDialog(final Activity activity, final String data,
			final String id) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_timelin);
		// Outside touches are ignored, but the dialog stays cancelable, so the back key still
		// closes it.
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - 80;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		tvContent = ((TextView) mDialog
				.findViewById(R.id.tv_timeline_shair_content));
		tvContent.setText(data);

		mDialog.findViewById(R.id.share_button_weixin)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						Bitmap smap = BitmapFactory.decodeResource(
								mActivity.getResources(), R.drawable.share_label);
						byte[] thumbData;
						thumbData = ImageUitl.BitmapToBytes60(smap);
						// The bitmap is recycled once its bytes have been taken, since only the
						// byte array is passed on.
						if (smap != null) {
							smap.recycle();
						}
						String url;
						StringBuffer sb = new StringBuffer();
						sb.append(Config.URL_DOMAIN_API + "/timeline/view"
								+ "?id=" + id);
						url = sb.toString();
						// For id 42 the URL becomes the API domain followed by
						// /timeline/view?id=42#from_to_weixin.
						url += "#from_to_weixin";
						new WXManager().shareWebPage(mActivity, data, thumbData,
								url, "quan");
					}
				});

		mDialog.findViewById(R.id.timeline_close)
				.setOnClickListener(new View.OnClickListener() {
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
