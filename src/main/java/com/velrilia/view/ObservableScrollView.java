/*
 * Forwards each scroll change, after the base ScrollView has handled it, to at most one listener.
 * Setting a listener replaces the previous one, and null stops the reports.
 */
package com.velrilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change to its OnScrollListener.
 */
public class ObservableScrollView extends ScrollView {
	private OnScrollListener onScrollListener;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public interface OnScrollListener {
		void onScrollChanged(ObservableScrollView v, int x, int y, int oldx, int oldy);
	}
}
