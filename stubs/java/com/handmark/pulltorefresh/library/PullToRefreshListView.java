// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), an outside library that
// no registry serves as a jar: a small working replacement written from this app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/** A ListView that refreshes on a pull; see PullToRefreshBase. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context, attrs);
		// the library's list holds its pull header, a layout (here empty), as row 0, so rows start at 1
		list.addHeaderView(new FrameLayout(context), null, false);
		return list;
	}

	@Override
	protected boolean isReadyForPull() {
		return isAtTop(getRefreshableView());
	}
}
