// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), an outside library that
// no registry serves as a jar: a small working replacement written from this app's calls.
//
// It holds the refreshable view (a ListView or GridView) filling this layout. Dragging down by
// PULL_DP while that view is scrolled to its top, and letting go, is a pull: like setRefreshing(),
// it calls the OnRefreshListener and the view stays refreshing until onRefreshComplete().
// No header is drawn.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Whether a pull from the top refreshes. */
	public enum Mode {
		DISABLED, PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_DP = 64;

	private final T mRefreshableView;
	private final int mTouchSlop;
	private final float mPullDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	/** Y of the touch that may start a pull, or NaN. */
	private float mDownY = Float.NaN;
	private boolean mPulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = PULL_DP * context.getResources().getDisplayMetrics().density;
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(View.NO_ID);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Makes the view this layout holds, from this layout's XML attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its top, so a drag down is a pull. */
	protected abstract boolean isReadyForPull();

	/** Whether the list shows its first item's top edge, or is empty. */
	protected static boolean isAtTop(AbsListView list) {
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getListPaddingTop();
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/** Starts a refresh as a pull does. */
	public final void setRefreshing() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	private boolean canPull() {
		return mMode != Mode.DISABLED && !mRefreshing && isReadyForPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPulling = false;
			mDownY = canPull() ? event.getY() : Float.NaN;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!Float.isNaN(mDownY) && event.getY() - mDownY > mTouchSlop) {
				mPulling = true;
			}
			break;
		default:
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = canPull() ? event.getY() : Float.NaN;
			return !Float.isNaN(mDownY);
		case MotionEvent.ACTION_MOVE:
			return !Float.isNaN(mDownY);
		case MotionEvent.ACTION_UP:
			boolean pulled = !Float.isNaN(mDownY) && event.getY() - mDownY >= mPullDistance;
			mDownY = Float.NaN;
			mPulling = false;
			if (pulled) {
				setRefreshing();
			}
			return pulled;
		case MotionEvent.ACTION_CANCEL:
			mDownY = Float.NaN;
			mPulling = false;
			return false;
		default:
			return false;
		}
	}
}
