/*
 * Draws a two-state switch from three drawables and keeps its state in checked. Taps go from
 * onTouchEvent to performClick, which flips the state, redraws and calls the listener. setCheck
 * sets the state and redraws without calling the listener.
 */
package com.velrilia.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velrilia.R;

/**
 * An on/off switch: a track drawn on or off, with the thumb at the matching end. A tap flips it
 * and tells the OnChangedListener; setCheck changes it quietly.
 */
public class SlipButton extends View {
	private boolean checked = false;
	private OnChangedListener listener;
	private Drawable onTrack;
	private Drawable offTrack;
	private Drawable thumb;

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		onTrack = getResources().getDrawable(R.drawable.slp_on, null);
		offTrack = getResources().getDrawable(R.drawable.slp_off, null);
		thumb = getResources().getDrawable(R.drawable.slp_bth, null);
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 52dp x 28dp unless the layout fixes the size
		float density = getResources().getDisplayMetrics().density;
		// resolveSize takes the layout's size for an exact spec and the smaller of the two for an
		// at-most spec; at density 3 the default is 156 x 84 pixels.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		Drawable track = checked ? onTrack : offTrack;
		track.setBounds(0, 0, w, h);
		track.draw(canvas);
		int inset = h / 8;
		// The thumb is an h-by-h square at either end, inset by h/8 on each side: for 156 x 84 and
		// checked, inset is 10 and the bounds run from 82,10 to 146,74.
		int left = checked ? w - h : 0;
		thumb.setBounds(left + inset, inset, left + h - inset, h - inset);
		thumb.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Claiming every event, ACTION_DOWN included, is what lets the ACTION_UP reach this view.
		return true;
	}

	@Override
	public boolean performClick() {
		// The state flips before super.performClick, so any OnClickListener already sees the new
		// value.
		checked = !checked;
		invalidate();
		if (listener != null) {
			listener.OnChanged(checked);
		}
		return super.performClick();
	}

	public void setCheck(boolean isChecked) {
		checked = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public interface OnChangedListener {
		public void OnChanged(boolean CheckState);
	}
}
