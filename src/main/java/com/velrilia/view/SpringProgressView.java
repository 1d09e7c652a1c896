/*
 * Draws a pill-shaped bar. A track spans the whole view, and a fill covers the share of
 * currentCount in maxCount. Each setter triggers a redraw.
 */
package com.velrilia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded progress bar: currentCount out of maxCount, filled from the left.
 */
public class SpringProgressView extends View {
	private static final int TRACK_COLOR = Color.parseColor("#E0E0E0");
	private static final int FILL_COLOR = Color.parseColor("#11C59E");

	private float maxCount = 100;
	private float currentCount = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SpringProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
		invalidate();
	}

	public void setCurrentCount(float currentCount) {
		this.currentCount = currentCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// A corner radius of half the height gives the track and fill fully rounded ends.
		float radius = h / 2;
		paint.setColor(TRACK_COLOR);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// A max or current of zero or below draws only the track, which also avoids dividing by
		// zero.
		if (maxCount > 0 && currentCount > 0) {
			paint.setColor(FILL_COLOR);
			// For example, width 300 with max 100 and current 40 fills 120 px. A current of 150 is
			// clamped to 100 and fills all 300.
			rect.set(0, 0, w * Math.min(currentCount, maxCount) / maxCount, h);
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}
}
