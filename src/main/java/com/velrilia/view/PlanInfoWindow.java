/*
 * Shows a full-width pop-up with a plan description and a spring progress bar that animates up to
 * a completion percentage. setItems rebuilds the content and starts a worker thread that runs the
 * shared runnable. That thread raises progressCount with a 1 ms sleep per step and posts each
 * value to the handler, which sets it on progressView on the main thread. The worker reads jindu
 * and progressCount, which setItems writes. So setItems first interrupts and joins any earlier
 * thread and drops its queued messages before resetting them. A tap on the root view dismisses the
 * pop-up.
 */
package com.velrilia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.util.SystemUtil;

public class PlanInfoWindow {

	public interface onItemLisenter {
		void onItemSelected(String planId);
	}

	private PopupWindow mPopupWindow;
	private LinearLayout rootView;
	private Activity mActivity;
	private SpringProgressView progressView;
	private onItemLisenter mItemLisenter;
	@SuppressLint("NewApi")
	Handler handle = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			int i = (Integer) msg.obj;
			switch (msg.what) {
			case 1:
				progressView.setCurrentCount(i);
				break;
			default:
				break;
			}
		};
	};
	private Thread runnable1;
	private int progressCount = 0;
	private String jindu;

	public PlanInfoWindow(Activity activity) {
		super();
		this.mActivity = activity;
		LayoutInflater inflater = activity.getLayoutInflater();
		rootView = (LinearLayout) inflater.inflate(R.layout.window_gymlist, null);
		mPopupWindow = new PopupWindow(rootView, SystemUtil.getScreenWidth(activity),
				LayoutParams.MATCH_PARENT, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	public void setItems(String plan, String jindu) {
		// Stopping the earlier animation first keeps two threads from sharing progressCount and
		// writing to different bars.
		if (runnable1 != null) {
			runnable1.interrupt();
			try {
				runnable1.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Values already queued by the stopped thread would otherwise move the newly inflated bar.
		handle.removeMessages(1);
		progressCount = 0;
		rootView.removeAllViews();
		rootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});
		this.jindu = jindu;
		View view = mActivity.getLayoutInflater().inflate(R.layout.plan_info, null);

		TextView tvJindu = (TextView) view.findViewById(R.id.tv_jindu);
		TextView tvPlan = (TextView) view.findViewById(R.id.tv_plan);
		tvPlan.setText(plan);
		// jindu is shown here as text and later parsed as an int on the worker thread, where a
		// non-numeric value throws.
		tvJindu.setText("(完成" + jindu + "%)");
		progressView = (SpringProgressView) view.findViewById(R.id.spring_progress_view1);
		progressView.setMaxCount(100);
		runnable1 = new Thread(runnable);
		runnable1.start();
		rootView.addView(view);

	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A value of zero still animates slightly: the loop runs while the count is at most 1,
			// so it posts 1 and 2. Otherwise it posts 1 through jindu plus one; for example, "40"
			// posts 1 to 41 against a maximum of 100.
			if (Integer.parseInt(jindu) == 0) {
				while (progressCount <= 1) {
					progressCount++;
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt from setItems lands here during the sleep and ends the run
						// without posting more values.
						return;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = progressCount;
					handle.sendMessage(msg);
				}
			} else {
				while (progressCount <= Integer.parseInt(jindu)) {
					progressCount++;
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = progressCount;
					handle.sendMessage(msg);
				}
			}
		}
	};

	public void setItemLisenter(onItemLisenter itemLisenter) {
		this.mItemLisenter = itemLisenter;
	}

	public void show(View parentView) {
		mPopupWindow.showAsDropDown(parentView);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}

}
