/*
 * Drop-down panel listing GymCity entries three to a row. setItems rebuilds the rows from a list
 * and outlines the entry at the current index. Tapping a name dismisses the popup, then reports
 * the list and that entry's absolute index to the listener. The listener field is read at tap
 * time, so it may be set before or after setItems; show anchors the panel below a given view.
 */
package com.velrilia.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.data.GymCity;
import com.velrilia.util.SystemUtil;

import java.util.List;

public class CityWindow {
	private onItemLisenter mItemLisenter;
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private LinearLayout rootView;

	@SuppressWarnings("deprecation")
	public CityWindow(Activity activity) {
		mActivity = activity;
		rootView = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.course_item_window, null);

		// Full screen width. The -1 is the MATCH_PARENT value for height, and the last argument
		// makes the window focusable.
		mPopupWindow = new PopupWindow(rootView,
				SystemUtil.getScreenWidth(activity), -1, true);
		// A background is set so that touches outside dismiss the popup on older Android versions.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	public void setItems(final List<GymCity> data, final int current) {
		// Clears earlier rows so that repeated calls replace the list instead of stacking.
		rootView.removeAllViews();

		// Each pass fills one row of up to three cells, at indices i, i+1 and i+2. With 7 entries,
		// rows start at 0, 3 and 6. The last row shows only cell 1 (7 <= 7) and hides cells 2 and
		// 3 (8 and 9 exceed 7).
		for (int i = 0; i < data.size(); i += 3) {
			View view = mActivity.getLayoutInflater().inflate(
					R.layout.o2o_district_item, null);

			TextView textView = (TextView) view
					.findViewById(R.id.o2o_district_item_text);
			TextView textView2 = (TextView) view
					.findViewById(R.id.o2o_district_item_text2);
			TextView textView3 = (TextView) view
					.findViewById(R.id.o2o_district_item_text3);

			LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.ll_item_1);
			LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.ll_item_2);
			LinearLayout ll3 = (LinearLayout) view.findViewById(R.id.ll_item_3);

			if (i + 1 <= data.size()) {
				final GymCity c = data.get(i + 0);
				textView.setText(c.getName());
				// Only an entry not marked "disabled" whose absolute index equals current gets the
				// border drawable.
				if ("disabled".equals(c.getStatus())) {
					textView.setTextColor(Color.parseColor("#999999"));
				} else {
					textView.setTextColor(Color.parseColor("#999999"));
					if (i == current) {
						// 当前项
						ll1.setBackgroundResource(R.drawable.biankuang_line_drawable2);
					}
				}
				// The listener receives the absolute list index, not the column: tapping cell 2 of
				// the row that starts at 3 reports 4.
				final int index = i + 0;
				// The tap handler is attached whatever the status, so a disabled entry still
				// reports a selection.
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(data, index);
						}
					}
				});
			} else {
				// GONE removes the cell from the layout, so a short last row shows fewer cells.
				ll1.setVisibility(View.GONE);
			}

			if (i + 2 <= data.size()) {
				final GymCity c = data.get(i + 1);
				textView2.setText(c.getName());
				if ("disabled".equals(c.getStatus())) {
					textView2.setTextColor(Color.parseColor("#999999"));
				} else {
					textView2.setTextColor(Color.parseColor("#999999"));
					if (i + 1 == current) {
						// 当前项
						ll2.setBackgroundResource(R.drawable.biankuang_line_drawable2);
					}
				}
				final int index = i + 1;
				textView2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(data, index);
						}
					}
				});
			} else {
				ll2.setVisibility(View.GONE);
			}

			if (i + 3 <= data.size()) {
				final GymCity c = data.get(i + 2);
				textView3.setText(c.getName());
				if ("disabled".equals(c.getStatus())) {
					textView3.setTextColor(Color.parseColor("#999999"));
				} else {
					textView3.setTextColor(Color.parseColor("#999999"));
					if (i + 2 == current) {
						// 当前项
						ll3.setBackgroundResource(R.drawable.biankuang_line_drawable2);
					}
				}
				final int index = i + 2;
				textView3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(data, index);
						}
					}
				});
			} else {
				ll3.setVisibility(View.GONE);
			}
			rootView.addView(view);
		}
	}

	public void setItemLisenter(onItemLisenter itemLisenter) {
		this.mItemLisenter = itemLisenter;
	}

	/**
	 * Called with the same list passed to setItems and the tapped entry's index into that list.
	 */
	public interface onItemLisenter {
		public void onItemSelected(List<GymCity> data, int index);
	}

	public void show(View parentView) {
		mPopupWindow.showAsDropDown(parentView);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
