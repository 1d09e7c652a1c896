// Stand-in for hellocharts (lecho.lib.hellocharts): the served jar needs support-v4 23 at run
// time, which no registry serves as a jar, so this is a small working replacement written from
// this app's calls.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.List;

/** A line through its points, straight or curved (cubic). */
public class Line {

	private final List<PointValue> values;
	private int color = Color.DKGRAY;
	private boolean cubic;

	public Line(List<PointValue> values) {
		this.values = values;
	}

	public List<PointValue> getValues() {
		return values;
	}

	public int getColor() {
		return color;
	}

	public Line setColor(int color) {
		this.color = color;
		return this;
	}

	public boolean isCubic() {
		return cubic;
	}

	public Line setCubic(boolean cubic) {
		this.cubic = cubic;
		return this;
	}
}
