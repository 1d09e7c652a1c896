/*
 * Drop-down panel of selectable labels laid out three per row, with three fill methods for
 * different data shapes. setItemt and setItemq take maps keyed "type" and "text"; setItems takes
 * plain strings, each used as both label and type. Each fill call clears and rebuilds the rows and
 * outlines every cell whose type equals current. A tap dismisses the popup first, then hands that
 * cell's type to the listener. The listener is read at tap time, and show anchors the panel below
 * a view.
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
import com.velrilia.util.SystemUtil;

import java.util.List;
import java.util.Map;

public class CourseItemWindow {
	private onItemLisenter mItemLisenter;
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private LinearLayout rootView;

	@SuppressWarnings("deprecation")
	public CourseItemWindow(Activity activity) {
		mActivity = activity;
		rootView = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.course_item_window, null);

		// Screen-wide with height -1 (MATCH_PARENT) and focusable. The BitmapDrawable background
		// lets a touch outside close the popup.
		mPopupWindow = new PopupWindow(rootView,
				SystemUtil.getScreenWidth(activity), -1, true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
	}

	public void setItemt(final List<Map<String, String>> data,
			final String current) {
		// Clearing first makes each fill call replace the earlier rows rather than add to them.
		rootView.removeAllViews();

		// Rows start at 0, 3, 6 and so on, and a cell is filled while its index is inside the
		// list. With 5 maps, the second row fills cells 1 and 2 (4 <= 5 and 5 <= 5) and leaves
		// cell 3 unfilled (6 > 5).
		for (int i = 0; i < data.size(); i += 3) {
			View view1 = mActivity.getLayoutInflater().inflate(
					R.layout.course_item_window_item, null);
			TextView textView1 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text1);
			TextView textView2 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text2);
			TextView textView3 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text3);

			LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.ll_item_1);
			LinearLayout ll2 = (LinearLayout) view1.findViewById(R.id.ll_item_2);
			LinearLayout ll3 = (LinearLayout) view1.findViewById(R.id.ll_item_3);

			if (i + 1 <= data.size()) {
				final Map<String, String> map = data.get(i + 0);
				// Both values are read by key. A map lacking "type" gives a null type, which is
				// never outlined and is passed to the listener as null on tap.
				final String type = map.get("type");
				String text = map.get("text");
				// Appending "" turns a missing text into the word "null" instead of throwing.
				textView1.setText(text + "");

				// A cell is highlighted only when current equals its type. A null type or a null
				// current highlights nothing.
				if (type != null && type.equals(current)) {
					ll1.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}

				// The callback carries only the type, not the label or position, so the listener
				// cannot tell apart two cells that share a type.
				textView1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				// An unfilled cell stays in the layout with a transparent background. It keeps the
				// layout's default text and gets no click listener.
				ll1.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			if (i + 2 <= data.size()) {
				final Map<String, String> map = data.get(i + 1);
				final String type = map.get("type");
				String text = map.get("text");
				textView2.setText(text + "");

				if (type != null && type.equals(current)) {
					ll2.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				textView2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				ll2.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			if (i + 3 <= data.size()) {
				final Map<String, String> map = data.get(i + 2);
				final String type = map.get("type");
				String text = map.get("text");
				textView3.setText(text + "");

				if (type != null && type.equals(current)) {
					ll3.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				textView3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				ll3.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			rootView.addView(view1);
		}
	}

	/**
	 * Takes the same map shape with the same "type" and "text" keys as setItemt, and builds the
	 * same rows, outlines and tap callbacks.
	 */
	public void setItemq(final List<Map<String, String>> data,
			final String current) {
		rootView.removeAllViews();

		for (int i = 0; i < data.size(); i += 3) {
			View view1 = mActivity.getLayoutInflater().inflate(
					R.layout.course_item_window_item, null);
			TextView textView1 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text1);
			TextView textView2 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text2);
			TextView textView3 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text3);

			LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.ll_item_1);
			LinearLayout ll2 = (LinearLayout) view1.findViewById(R.id.ll_item_2);
			LinearLayout ll3 = (LinearLayout) view1.findViewById(R.id.ll_item_3);

			if (i + 1 <= data.size()) {
				final Map<String, String> map = data.get(i + 0);
				// A map without "type" yields null here, which shows no outline and is sent as
				// null on tap.
				final String type = map.get("type");
				String text = map.get("text");
				// A missing "text" value shows as the word "null".
				textView1.setText(text + "");

				// This is an exact match as well.
				if (type != null && type.equals(current)) {
					ll1.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}

				textView1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				// Leftover cells in the last row stay visible but transparent, so the row keeps
				// all three columns.
				ll1.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			if (i + 2 <= data.size()) {
				final Map<String, String> map = data.get(i + 1);
				final String type = map.get("type");
				String text = map.get("text");
				textView2.setText(text + "");

				if (type != null && type.equals(current)) {
					ll2.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				textView2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				ll2.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			if (i + 3 <= data.size()) {
				final Map<String, String> map = data.get(i + 2);
				final String type = map.get("type");
				String text = map.get("text");
				textView3.setText(text + "");

				if (type != null && type.equals(current)) {
					ll3.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				textView3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				ll3.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			rootView.addView(view1);
		}
	}

	/**
	 * Each string is at once the shown label, the value compared with current, and the value sent
	 * to the listener.
	 */
	public void setItems(final List<String> data, final String current) {
		rootView.removeAllViews();

		for (int i = 0; i < data.size(); i += 3) {
			View view1 = mActivity.getLayoutInflater().inflate(
					R.layout.course_item_window_item, null);
			TextView textView1 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text1);
			TextView textView2 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text2);
			TextView textView3 = (TextView) view1
					.findViewById(R.id.course_item_window_item_text3);

			LinearLayout ll1 = (LinearLayout) view1.findViewById(R.id.ll_item_1);
			LinearLayout ll2 = (LinearLayout) view1.findViewById(R.id.ll_item_2);
			LinearLayout ll3 = (LinearLayout) view1.findViewById(R.id.ll_item_3);

			if (i + 1 <= data.size()) {
				final String type = data.get(i + 0);
				// A null entry shows as "null" and, on tap, sends null to the listener.
				textView1.setText(type + "");

				// The highlight again depends on current equaling the string. A null entry or a
				// null current highlights nothing.
				if (type != null && type.equals(current)) {
					ll1.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}

				textView1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				// Same transparent filler as the map-based methods for cells past the end of the
				// list.
				ll1.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			if (i + 2 <= data.size()) {
				final String type = data.get(i + 1);
				textView2.setText(type + "");

				if (type != null && type.equals(current)) {
					ll2.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				textView2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				ll2.setBackgroundColor(Color.parseColor("#00ffffff"));
			}

			if (i + 3 <= data.size()) {
				final String type = data.get(i + 2);
				textView3.setText(type + "");

				if (type != null && type.equals(current)) {
					ll3.setBackgroundResource(R.drawable.biankuang_line_drawable2);
				}
				textView3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						if (mItemLisenter != null) {
							mItemLisenter.onItemSelected(type);
						}
					}
				});
			} else {
				ll3.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			rootView.addView(view1);
		}
	}

	public void setItemLisenter(onItemLisenter itemLisenter) {
		this.mItemLisenter = itemLisenter;
	}

	/**
	 * Receives the type of the tapped cell, which is null when that cell had no type.
	 */
	public interface onItemLisenter {
		public void onItemSelected(String type);
	}

	public void show(View parentView) {
		mPopupWindow.showAsDropDown(parentView);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
