/*
 * Shows a list of names in a focusable drop-down PopupWindow, three per row. setItems rebuilds the
 * rows from a list of strings and highlights the entry equal to the current selection. Tapping a
 * name closes the window and, if a listener is set, reports the name and shows it in a toast.
 * show() anchors the window below a given view.
 */
package com.velrilia.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;

import java.util.List;

public class GymlistWindow {
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private onItemLisenter mItemLisenter;
	private LinearLayout rootView;

	public interface onItemLisenter {
		void onItemSelected(String item);
	}
	
	public GymlistWindow(Activity activity) {
		mActivity=activity;
		rootView =(LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.window_gymlist, null);
		// The window is screen-wide, fills the height and takes focus, so touches go to it while
		// it is shown.
		mPopupWindow = new PopupWindow(rootView,
				SystemUtil.getScreenWidth(activity),
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// The empty background drawable is what lets PopupWindow react to outside touches and the
		// back key, so outside taps dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}
	
	// lays the items out three per row; empty cells get a transparent background
	public void setItems(List<String> datas, String selectedItem) {
		// Old rows are removed first, so each call replaces the list rather than adding to it; an
		// empty list leaves the window empty.
		rootView.removeAllViews();
		// Each pass fills one row from indexes i to i+2. With 5 items, the rows start at 0 and 3;
		// in the second row, 3+3 = 6 > 5, so the third cell stays blank.
		for (int i=0;i<datas.size();i+=3) {
			View view = mActivity.getLayoutInflater().inflate(
					R.layout.window_gymlist_item, null);
			final TextView gymName_tv_1=(TextView) view
					.findViewById(R.id.window_gymlist_item_text);
			final TextView gymName_tv_2=(TextView) view
					.findViewById(R.id.window_gymlist_item_text2);
			final TextView gymName_tv_3=(TextView) view
					.findViewById(R.id.window_gymlist_item_text3);
			LinearLayout ll1=(LinearLayout) view.findViewById(R.id.ll_item_1);
			LinearLayout ll2=(LinearLayout) view.findViewById(R.id.ll_item_2);
			LinearLayout ll3=(LinearLayout) view.findViewById(R.id.ll_item_3);
			if (i+1<=datas.size()) {
				final String text =datas.get(i+0);
				gymName_tv_1.setText(text);
				// The selected item is matched exactly.
				if (text.equals(selectedItem)) {
					ll1.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				gymName_tv_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The window closes first; the callback and toast happen only when a
						// listener is set, so with none the tap just closes the window.
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(text);
							ToastUtil.showMessage(mActivity, text);
						}
					}
				});
			}else {
				ll1.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			if (i+2<=datas.size()) {
				final String text =datas.get(i+1);
				gymName_tv_2.setText(text);
				if (text.equals(selectedItem)) {
					ll2.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				gymName_tv_2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(text);
							ToastUtil.showMessage(mActivity, text);
						}
					}
				});
			}else {
				ll2.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			if (i+3<=datas.size()) {
				final String text =datas.get(i+2);
				gymName_tv_3.setText(text);
				if (text.equals(selectedItem)) {
					ll3.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				gymName_tv_3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(text);
							ToastUtil.showMessage(mActivity, text);
						}
					}
				});
			}else {
				ll3.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			rootView.addView(view);
			
		
		}
	}
	public void setItemLisenter(onItemLisenter itemLisenter) {
		this.mItemLisenter = itemLisenter;
	}
	public void show(View parent) {
		mPopupWindow.showAsDropDown(parent);
	}
	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
