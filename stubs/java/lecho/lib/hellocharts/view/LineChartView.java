// Stand-in for hellocharts (lecho.lib.hellocharts): the served jar needs support-v4 23 at run
// time, which no registry serves as a jar, so this is a small working replacement written from
// this app's calls.
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

/**
 * Draws the lines and axes of its LineChartData, scaled so that every point and axis mark fits
 * the view.
 */
public class LineChartView extends View {

	private final float density = getResources().getDisplayMetrics().density;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private LineChartData data;

	// Value range shown and the chart area in pixels, set at each draw.
	private float minX, maxX, minY, maxY;
	private float left, top, right, bottom;

	public LineChartView(Context context) {
		this(context, null);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(3 * density);
		axisPaint.setColor(Color.GRAY);
		axisPaint.setStrokeWidth(density);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
	}

	public void setLineChartData(LineChartData data) {
		this.data = data;
		invalidate();
	}

	/**
	 * Unlike hellocharts' LineChartView, which by default lets the user zoom and scroll the chart
	 * by touch, this stub has no touch handling and only draws.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (data == null || !findRange()) {
			return;
		}
		Axis axisX = data.getAxisXBottom();
		Axis axisY = data.getAxisYLeft();
		float pad = 8 * density;
		float textHeight = textPaint.descent() - textPaint.ascent();
		float labelWidth = 0;
		if (axisY != null) {
			for (AxisValue v : axisY.getValues()) {
				labelWidth = Math.max(labelWidth, textPaint.measureText(label(v.getValue())));
			}
		}
		left = getPaddingLeft() + pad + (axisY != null ? labelWidth + pad : 0);
		top = getPaddingTop() + pad;
		right = getWidth() - getPaddingRight() - pad;
		bottom = getHeight() - getPaddingBottom() - pad - (axisX != null ? textHeight + pad : 0);
		if (right <= left || bottom <= top) {
			return;
		}

		if (axisX != null) {
			canvas.drawLine(left, bottom, right, bottom, axisPaint);
			textPaint.setTextAlign(Paint.Align.CENTER);
			for (AxisValue v : axisX.getValues()) {
				canvas.drawText(label(v.getValue()), toX(v.getValue()), bottom + pad - textPaint.ascent(), textPaint);
			}
		}
		if (axisY != null) {
			canvas.drawLine(left, top, left, bottom, axisPaint);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			for (AxisValue v : axisY.getValues()) {
				float y = toY(v.getValue());
				canvas.drawText(label(v.getValue()), left - pad, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
			}
		}

		for (Line line : data.getLines()) {
			List<PointValue> points = line.getValues();
			if (points == null || points.isEmpty()) {
				continue;
			}
			path.reset();
			float px = 0, py = 0;
			for (int i = 0; i < points.size(); i++) {
				float x = toX(points.get(i).getX());
				float y = toY(points.get(i).getY());
				if (i == 0) {
					path.moveTo(x, y);
				} else if (line.isCubic()) {
					// The curve's control points sit halfway between the two points, each at the
					// height of its own end; hellocharts instead derives cubic control points from
					// a smoothness factor, so curved lines look different here.
					float mid = (px + x) / 2;
					path.cubicTo(mid, py, mid, y, x, y);
				} else {
					path.lineTo(x, y);
				}
				px = x;
				py = y;
			}
			linePaint.setColor(line.getColor());
			canvas.drawPath(path, linePaint);
			pointPaint.setColor(line.getColor());
			for (PointValue p : points) {
				// The dot radius here is fixed at 4 dp; hellocharts takes it from each Line, where
				// it defaults to 6 dp.
				canvas.drawCircle(toX(p.getX()), toY(p.getY()), 4 * density, pointPaint);
			}
		}
	}

	/** Sets the value range to hold every point and axis mark; false when there is none. */
	private boolean findRange() {
		minX = minY = Float.MAX_VALUE;
		maxX = maxY = -Float.MAX_VALUE;
		for (Line line : data.getLines()) {
			if (line.getValues() == null) {
				continue;
			}
			for (PointValue p : line.getValues()) {
				includeX(p.getX());
				includeY(p.getY());
			}
		}
		if (data.getAxisXBottom() != null) {
			for (AxisValue v : data.getAxisXBottom().getValues()) {
				includeX(v.getValue());
			}
		}
		if (data.getAxisYLeft() != null) {
			for (AxisValue v : data.getAxisYLeft().getValues()) {
				includeY(v.getValue());
			}
		}
		if (minX > maxX || minY > maxY) {
			return false;
		}
		if (minX == maxX) {
			minX -= 1;
			maxX += 1;
		}
		if (minY == maxY) {
			minY -= 1;
			maxY += 1;
		}
		return true;
	}

	private void includeX(float x) {
		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x);
	}

	private void includeY(float y) {
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
	}

	private float toX(float x) {
		return left + (x - minX) / (maxX - minX) * (right - left);
	}

	private float toY(float y) {
		return bottom - (y - minY) / (maxY - minY) * (bottom - top);
	}

	private static String label(float value) {
		return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
	}
}
